/*
 * Turns Notificare broadcasts into typed callbacks. onReceive matches the intent action against
 * four action strings and calls the matching hook with values pulled from the extras. Subclasses
 * implement the received, opened and registration hooks, and the deleted hook has a logging
 * default.
 */
package re.notifica.push.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public abstract class BaseIntentReceiver extends BroadcastReceiver {
	
	private static final String TAG = "BaseIntentReceiver";
		
	abstract public void onNotificationReceived(String alert, String notificationId, Bundle extras);
	abstract public void onNotificationOpened(String alert, String notificationId, Bundle extras);
	
	/**
	 * The default only logs; override it to react when a notification is dismissed.
	 */
	public void onNotificationDeleted(String notificationId) {
		Log.i(TAG, "Notification deleted, please override onNotificationDeleted if you want to receive these intents");
	}
	
	abstract public void onRegistrationFinished(String deviceId);
	
	@Override
	public final void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		Log.d(TAG, "onReceive: " + action);
		if (action.equals("re.notifica.intent.action.NotificationReceived")) {
			String alert = intent.getStringExtra("re.notifica.intent.extra.Alert");
			String notificationId = intent.getStringExtra("re.notifica.intent.extra.NotificationId");
			Log.d(TAG, "Notification received: " + alert);
			// The whole bundle is passed on, so it still holds the Alert and NotificationId
			// entries besides any custom keys.
			Bundle extras = intent.getExtras();
			this.onNotificationReceived(alert, notificationId, extras);
		} else if (action.equals("re.notifica.intent.action.NotificationOpened")) {
			String alert = intent.getStringExtra("re.notifica.intent.extra.Alert");
			String notificationId = intent.getStringExtra("re.notifica.intent.extra.NotificationId");
			Log.d(TAG, "Notification opened: " + intent.getStringExtra("re.notifica.intent.extra.NotificationId"));
			Bundle extras = intent.getExtras();
			this.onNotificationOpened(alert, notificationId, extras);
		} else if (action.equals("re.notifica.intent.action.NotificationDeleted")) {
			String notificationId = intent.getStringExtra("re.notifica.intent.extra.NotificationId");
			Log.d(TAG, "Notification deleted: " + notificationId);
			this.onNotificationDeleted(notificationId);
		} else if (action.equals("re.notifica.intent.action.RegistrationFinished")) {
			String deviceId = intent.getStringExtra("re.notifica.intent.extra.DeviceId");
			// A registration broadcast without a device id is dropped without calling the hook.
			if (deviceId != null) this.onRegistrationFinished(deviceId);
		}		
	}


}
