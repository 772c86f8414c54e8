/*
 * Robolectric tests that drive the app's push handling from GCM intent to visible result. Each
 * test builds GCM intents, and deliver sends them through the app's receiver into PushService and
 * drains the loopers so that all resulting work has run. The assertions then read three records
 * Robolectric keeps: broadcast intents in send order on the shadow application, log lines by tag
 * through ShadowLog, and notifications on the shadowed NotificationManager, keyed by tag and id.
 */
package re.notifica.push.gcm;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import com.prinolix.life.Manifest;
import com.prinolix.life.R;
import com.prinolix.life.activity.MainActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
	/**
	 * JUnit creates a new instance for each test method, so these fields are read again for every
	 * test.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	private final NotificationManager notifications = app.getSystemService(NotificationManager.class);

	/** GCM broadcasts its intent to the app; its receiver starts PushService, which handles it on its own thread. */
	private void deliver(Intent gcmIntent) {
		// Receivers must hold C2D_MESSAGE to get this broadcast, and the package and category
		// confine it to the app.
		app.sendBroadcast(gcmIntent.addCategory("com.prinolix.life").setPackage("com.prinolix.life"), Manifest.permission.C2D_MESSAGE);
		// Running the main looper lets the receiver run; the service start it asks for is only
		// recorded, so the next line builds PushService from that recorded intent.
		shadowOf(Looper.getMainLooper()).idle();
		// startCommand hands the intent to the IntentService's worker looper; idling every looper
		// then runs onHandleIntent, and the final main-looper idle runs whatever the worker posted
		// back.
		Robolectric.buildService(PushService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
		for (Looper looper : ShadowLooper.getAllLoopers()) {
			shadowOf(looper).idle();
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * A null sound still puts a null "sound" extra; the second test relies on this.
	 */
	private static Intent message(String id, String alert, String sound) {
		return new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("id", id).putExtra("alert", alert)
				.putExtra("sound", sound).putExtra("campaign", "winter");
	}

	/**
	 * ShadowLog keeps every line for the whole test, so repeated deliveries add to the same list.
	 */
	private static List<String> logs(String tag) {
		List<String> messages = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			messages.add(item.msg);
		}
		return messages;
	}

	@Test
	public void messageReachesTheReceiverAndShowsANotification() {
		deliver(message("n1", "Hello", "default"));

		// Index 0 is the GCM intent that deliver sent, so index 1 is the first broadcast sent
		// while handling it.
		Intent received = shadowOf(app).getBroadcastIntents().get(1);
		assertEquals("re.notifica.intent.action.NotificationReceived", received.getAction());
		assertEquals("winter", received.getStringExtra("campaign"));
		assertEquals(asList("Notification n1 received: Hello"), logs("PushReceiver"));
		// The message id is the notification's tag, so a second message with id n1 replaces this
		// one.
		Notification shown = shadowOf(notifications).getNotification("n1", 0);
		assertEquals("Prinolix Life", shadowOf(shown).getContentTitle());
		assertEquals("Hello", shadowOf(shown).getContentText());
		assertEquals(Notification.DEFAULT_SOUND, shown.defaults & Notification.DEFAULT_SOUND);

		// Three deliveries with two ids leave two notifications: n1 replaced, plus n2.
		deliver(message("n1", "Hello again", "cookoo"));
		deliver(message("n2", "Other", "no-such-sound"));

		assertEquals(2, shadowOf(notifications).size());
		assertEquals("Hello again", shadowOf(shadowOf(notifications).getNotification("n1", 0)).getContentText());
		// A known sound name becomes a raw-resource URI; the unknown name for n2 leaves sound
		// null.
		assertEquals("android.resource://com.prinolix.life/" + R.raw.cookoo, shadowOf(notifications).getNotification("n1", 0).sound.toString());
		assertNull(shadowOf(notifications).getNotification("n2", 0).sound);
	}

	@Test
	public void tappingOpensTheAppAndDismissingIsReported() throws Exception {
		deliver(message("n1", "Hello", null));
		Notification shown = shadowOf(notifications).getNotification("n1", 0);

		// Firing the PendingIntent only queues it; idling the main looper delivers it.
		shown.contentIntent.send();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(logs("PushReceiver").contains("Notification n1 opened: Hello"));
		assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

		shown.deleteIntent.send();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(logs("BaseIntentReceiver").contains("Notification deleted: n1"));
	}

	@Test
	public void registrationIsReportedAndErrorsAreIgnored() {
		Intent registration = new Intent("com.google.android.c2dm.intent.REGISTRATION");
		// Copying the template keeps each delivery's extras apart.
		deliver(new Intent(registration).putExtra("registration_id", "device-1"));
		assertEquals(asList("Registered for push messages as device-1"), logs("PushReceiver"));

		app.sendBroadcast(new Intent("re.notifica.intent.action.RegistrationFinished").setClass(app, com.prinolix.life.PushReceiver.class));
		deliver(new Intent(registration).putExtra("error", "SERVICE_NOT_AVAILABLE"));

		// Broadcasts are recorded in send order, so index 4 is the fifth: it comes after both
		// delivered GCM intents, the RegistrationFinished broadcast and one more.
		Intent error = shadowOf(app).getBroadcastIntents().get(4);
		assertEquals("re.notifica.intent.action.Error", error.getAction());
		assertEquals("SERVICE_NOT_AVAILABLE", error.getStringExtra("re.notifica.intent.extra.ErrorMessage"));
		// The error adds no line under PushReceiver, so only the registration line remains.
		assertEquals(1, logs("PushReceiver").size());
	}
}
