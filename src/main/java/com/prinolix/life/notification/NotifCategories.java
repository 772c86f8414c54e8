package com.prinolix.life.notification;

/**
 * The apps whose notifications reach the watch, by category; BTservice.NotifHandler sorts them by
 * their index here.
 */
public class NotifCategories {

	public static final String[] AndroidNotifCategories = {
		"com.google.android.gm",			// 0 e-mail
		"com.android.phone",				// 1 calls, missed calls and voicemail
		"com.android.mms",					// 2 text messages
		"com.android.deskclock",			// 3 alarm clock
		"com.google.android.calendar",		// 4 calendar
		"com.facebook.katana",				// 5 social
		"com.twitter.android",				// 6 social
		"com.facebook.orca",				// 7 social
		"com.google.android.apps.plus",		// 8 social
		"com.instagram.android",			// 9 social
		"com.whatsapp",						// 10 messaging, written as private
		"com.google.android.talk",			// 11 written as 20 63
		"com.skype.raider",					// 12 not passed along
		"com.android.calendar",				// 13 stock calendar
		"com.android.email"					// 14 stock e-mail
	};

	// categories let through: 0x2 e-mail, 0x8 calls, 0x20 private, 0x80 schedule and alarms,
	// 0x200 social, 0x400 the 20 63 category
	public static int EnabledCategoryBitMask = 0x2 | 0x8 | 0x20 | 0x80 | 0x200 | 0x400;
}
