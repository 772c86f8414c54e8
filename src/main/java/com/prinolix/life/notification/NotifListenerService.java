package com.prinolix.life.notification;

import android.content.SharedPreferences;
import android.media.AudioManager;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import com.prinolix.life.btdevice.BTservice;

/**
 * Hands each notification that is posted or removed on the phone to BTservice.NotifHandler, with
 * the number of notifications of its app that still show.
 */
public class NotifListenerService extends NotificationListenerService {
	private static final String PHONE_PACKAGE = NotifCategories.AndroidNotifCategories[1];

	// true while a notification of the phone app shows
	public static volatile boolean acceptTelephony = false;
	private static StatusBarNotification callNotification = null;

	@Override
	public void onNotificationPosted(StatusBarNotification sbn) {
		if (PHONE_PACKAGE.equals(sbn.getPackageName())) {
			callNotification = sbn;
			acceptTelephony = true;
		}
		BTservice.NotifHandler(sbn, true, countNotifications(sbn.getPackageName()));
	}

	@Override
	public void onNotificationRemoved(StatusBarNotification sbn) {
		int remaining = countNotifications(sbn.getPackageName());
		if (PHONE_PACKAGE.equals(sbn.getPackageName())) {
			// the call is over: put back the ringer mode that the watch silenced
			SharedPreferences prefs = getSharedPreferences("com.prinolix.life.cookoo", MODE_PRIVATE);
			if (prefs.contains("audio")) {
				((AudioManager) getSystemService(AUDIO_SERVICE)).setRingerMode(prefs.getInt("audio", AudioManager.RINGER_MODE_NORMAL));
				prefs.edit().remove("audio").commit();
			}
			acceptTelephony = remaining > 0;
		}
		BTservice.NotifHandler(sbn, remaining > 0, remaining);
	}

	private int countNotifications(String packageName) {
		int count = 0;
		for (StatusBarNotification active : getActiveNotifications()) {
			if (packageName.equals(active.getPackageName())) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Clears the call alert on the watch, once the watch has silenced the phone.
	 */
	public static void cancelAlert() {
		if (callNotification != null) {
			BTservice.NotifHandler(callNotification, false, 0);
		}
		acceptTelephony = false;
	}
}
