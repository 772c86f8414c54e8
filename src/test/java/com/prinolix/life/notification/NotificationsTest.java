/*
 * Checks what NotifListenerService makes the app write to a connected watch as notifications come
 * and go. post and remove act as the system: they change the listener's active notifications first
 * and then call its callback, so the counts sent match what shows. In the values written here, the
 * last byte is the number of that app's notifications still showing.
 */
package com.prinolix.life.notification;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.media.AudioManager;
import android.service.notification.StatusBarNotification;

import com.prinolix.life.AppHost;
import com.prinolix.life.btdevice.BTservice;
import com.prinolix.life.btdevice.BTserviceAttributes;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
	private static final String EMAIL = NotifCategories.AndroidNotifCategories[0];
	private static final String PHONE = NotifCategories.AndroidNotifCategories[1];

	private AppHost host;
	private NotifListenerService listener;

	@Before
	public void startWithTheWatchConnected() {
		host = new AppHost(true).start();
		listener = Robolectric.buildService(NotifListenerService.class).create().get();
		// Drops what start-up wrote, so each test sees only its own writes.
		host.watch.written().clear();
	}

	/** The system posts a notification and tells the listener. */
	private StatusBarNotification post(String packageName, int id, int icon) {
		Notification notification = new Notification();
		notification.icon = icon;
		String key = shadowOf(listener).addActiveNotification(packageName, id, notification);
		// Reads the notification back by its key to get the StatusBarNotification the listener
		// would receive.
		StatusBarNotification sbn = listener.getActiveNotifications(new String[] { key })[0];
		listener.onNotificationPosted(sbn);
		return sbn;
	}

	/** The notification goes, and the system tells the listener. */
	private void remove(StatusBarNotification sbn) {
		// The notification is cancelled before the callback, so it is no longer counted.
		listener.cancelNotification(sbn.getKey());
		listener.onNotificationRemoved(sbn);
	}

	@Test
	public void emailCountsReachTheWatch() {
		StatusBarNotification first = post(EMAIL, 1, 0);
		StatusBarNotification second = post(EMAIL, 2, 0);
		remove(first);
		remove(second);
		AppHost.idle();

		// The count rises to 2 and falls back to 0 as the two e-mails come and go.
		assertEquals(asList("0B 01 01", "0B 01 02", "0B 01 01", "0B 01 00"), host.watch.written());
	}

	@Test
	public void aRefusedWriteDoesNotHoldUpTheNext() {
		host.watch.refuseNextWrite();
		post(EMAIL, 1, 0);
		post(EMAIL, 2, 0);
		AppHost.idle();

		// The refused first write leaves nothing recorded, and the second write, with a count of
		// 2, still goes through.
		assertEquals(asList("0B 01 02"), host.watch.written());
	}

	@Test
	public void missedAndIncomingCallsAreToldApart() {
		post(PHONE, 1, android.R.drawable.stat_notify_missed_call);
		post(PHONE, 2, android.R.drawable.sym_call_incoming);
		AppHost.idle();

		// The missed call and the incoming call get different second bytes, and the second write
		// counts both phone notifications.
		assertEquals(asList("0B 04 01", "0B 03 02"), host.watch.written());
		assertTrue(NotifListenerService.acceptTelephony);
	}

	@Test
	public void nothingIsWrittenForOtherAppsDisabledCategoriesServiceModeOrNoWatch() {
		post("com.example.other", 1, 0);

		// The category mask is static, so it is put back even if post fails.
		NotifCategories.EnabledCategoryBitMask &= ~0x2;
		try {
			post(EMAIL, 2, 0);
		} finally {
			NotifCategories.EnabledCategoryBitMask |= 0x2;
		}

		BTservice.inServiceMode = true;
		post(EMAIL, 3, 0);
		BTservice.inServiceMode = false;

		host.app.sendBroadcast(new Intent(BTservice.ACTION_CANCEL_CONNECTION));
		AppHost.idle();
		post(EMAIL, 4, 0);

		assertEquals(asList(), host.watch.written());
	}

	@Test
	public void silenceMyPhoneSilencesTheCallUntilItEnds() {
		AudioManager audio = host.app.getSystemService(AudioManager.class);
		audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
		StatusBarNotification call = post(PHONE, 1, android.R.drawable.sym_call_incoming);
		host.watch.written().clear();

		// The watch asks for silence: the ringer goes silent and the call alert is cleared with a
		// count of 0.
		host.watch.send(BTserviceAttributes.CLIENT_CHARACTERISTIC_CONFIG, (byte) 0xC1, (byte) 0x00);
		AppHost.idle();

		assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
		assertEquals(asList("0B 03 00"), host.watch.written());
		assertFalse(NotifListenerService.acceptTelephony);

		remove(call);
		// Ending the call restores the ringer mode saved under audio and removes that key.
		assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
		assertFalse(host.prefs.contains("audio"));
	}
}
