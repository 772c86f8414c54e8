/*
 * Receives GCM events and relays each one as a broadcast to the app's Notificare intent receiver.
 * A push message has its alert, id and sound keys renamed to namespaced extras, is broadcast as
 * NotificationReceived, and is then shown as a status-bar notification. Tapping that notification
 * sends NotificationOpened and dismissing it sends NotificationDeleted, both to the same receiver.
 * Registration ids go out as RegistrationFinished and errors as Error, while unregistration is
 * only logged.
 */
package re.notifica.push.gcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;

import java.util.Properties;

import re.notifica.Notificare;
import re.notifica.support.v4.app.NotificationCompat;

public class PushService extends GCMBaseIntentService {

	private static final String TAG = "PushService";

	@Override
	protected String[] getSenderIds(Context context) {
		final Properties properties = Notificare.shared().getProperties();

		// A single sender id taken from the gcmSender property; if that property is absent, the
		// array holds one null.
		String[] senderIds = { properties.getProperty("gcmSender") }; 
		return senderIds;
	}

	@Override
	protected void onError(Context context, String errorId) {
		Log.d(TAG, "onError: " + errorId);
		
		Intent errorIntent = new Intent(Notificare.shared()
				.getApplicationContext(), Notificare.shared().getIntentReceiver());
		errorIntent.setAction("re.notifica.intent.action.Error");
		
		errorIntent.putExtra("re.notifica.intent.extra.ErrorMessage", errorId);

		sendBroadcast(errorIntent);
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		Log.d(TAG, "onMessage: " + intent.getExtras().toString());
		
		Bundle extras = new Bundle();
		// Every key is copied with getStringExtra, which yields null for a value that is not a
		// String, so only String payload values survive. Example: alert=Hi, id=abc, foo=bar
		// becomes the Alert and NotificationId extras plus foo=bar unchanged.
		for (String key : intent.getExtras().keySet()) {
			if (key.equals("alert")) {
				extras.putString("re.notifica.intent.extra.Alert", intent.getStringExtra("alert"));
			} else if (key.equals("id")) {
				extras.putString("re.notifica.intent.extra.NotificationId", intent.getStringExtra("id"));
			} else if (key.equals("sound")) {
				extras.putString("re.notifica.intent.extra.Sound", intent.getStringExtra("sound"));
			} else {
				extras.putString(key, intent.getStringExtra(key));
			}
		}
		
		Intent notificationReceivedIntent = new Intent(
				Notificare.shared().getApplicationContext(),
				Notificare.shared().getIntentReceiver());
		notificationReceivedIntent
				.setAction("re.notifica.intent.action.NotificationReceived");
		notificationReceivedIntent.putExtras(extras);
		sendBroadcast(notificationReceivedIntent);

		// generateNotification changes the action of the intent it is given to NotificationOpened,
		// so it is given a copy: the broadcast keeps its own, whenever it is delivered.
		generateNotification(context, new Intent(notificationReceivedIntent));
		
	}

	@Override
	protected void onRegistered(Context context, String registrationId) {
		Log.d(TAG, "onRegistered: " + registrationId);

		Intent registrationIntent = new Intent(
				Notificare.shared().getApplicationContext(),
				Notificare.shared().getIntentReceiver());
		registrationIntent.setAction("re.notifica.intent.action.RegistrationFinished");
		// The GCM registration id is sent as the device id that BaseIntentReceiver passes to
		// onRegistrationFinished.
		registrationIntent.putExtra("re.notifica.intent.extra.DeviceId", registrationId);

		sendBroadcast(registrationIntent);

	}

	@Override
	protected void onUnregistered(Context context, String registrationId) {
		Log.d(TAG, "onUnregistered: " + registrationId);
	}

	private void generateNotification(Context context, Intent intent) {
		int icon = context.getApplicationInfo().icon;
		long when = System.currentTimeMillis();

		boolean autoCancel = Notificare.shared().getAutoCancel();

		intent.setAction("re.notifica.intent.action.NotificationOpened");

		// The request code comes from the notification sequence, so intents with different codes
		// stay separate. With FLAG_UPDATE_CURRENT, an existing matching one has its extras
		// replaced instead.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, Notificare.shared().getNotificationSequence(), intent, PendingIntent.FLAG_UPDATE_CURRENT );
		
		Intent deleteIntent = new Intent(context, Notificare.shared().getIntentReceiver());
		deleteIntent.setAction("re.notifica.intent.action.NotificationDeleted");
		// The delete intent carries only the notification id, not the alert or custom extras.
		deleteIntent.putExtra("re.notifica.intent.extra.NotificationId", intent.getStringExtra("re.notifica.intent.extra.NotificationId"));
		
		PendingIntent deletePendingIntent = PendingIntent.getBroadcast(context, Notificare.shared().getNotificationSequence(), deleteIntent, PendingIntent.FLAG_UPDATE_CURRENT );
		
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
				.setAutoCancel(autoCancel)
				.setSmallIcon(icon)
				.setContentTitle(Notificare.shared().getApplicationName())
				.setContentText(intent.getStringExtra("re.notifica.intent.extra.Alert"))
				.setWhen(when)
				.setContentIntent(pendingIntent)
				.setDeleteIntent(deletePendingIntent)
				.setTicker(intent.getStringExtra("re.notifica.intent.extra.Alert"));

		if (intent.getStringExtra("re.notifica.intent.extra.Sound") != null) {
			// The value default selects the system sound. Any other value is taken as a raw
			// resource name: for example, chime resolves to res/raw/chime and is set through an
			// android.resource URI. A name with no matching resource gives id 0, and no sound is
			// set.
			if (intent.getStringExtra("re.notifica.intent.extra.Sound").equals("default")) {
				builder.setDefaults(Notification.DEFAULT_SOUND);
			} else {
				// Look up a custom sound among the app's raw resources
				int id = context.getResources().getIdentifier(
						intent.getStringExtra("re.notifica.intent.extra.Sound"),
						"raw", context.getPackageName());

				if (id != 0) {
					Uri sound = Uri.parse("android.resource://"
							+ context.getPackageName() + "/" + id);
					builder.setSound(sound);
				}
			}
		}

		NotificationManager manager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// Notifications are keyed by the notification id as tag with id 0, so a later message with
		// the same id replaces the one shown instead of adding another.
		manager.notify(intent.getStringExtra("re.notifica.intent.extra.NotificationId"), 0, builder.build());

	}

}
