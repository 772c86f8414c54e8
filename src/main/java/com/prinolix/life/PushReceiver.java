/*
 * Handles push events from the SDK's base receiver. Arrivals and registrations are only logged,
 * while opening a notification brings MainActivity up. It takes its context from Notificare, so
 * launch must already have run.
 */
package com.prinolix.life;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.prinolix.life.activity.MainActivity;

import re.notifica.Notificare;
import re.notifica.push.gcm.BaseIntentReceiver;

/**
 * The app's receiver of push messages: a tapped notification opens the app.
 */
public class PushReceiver extends BaseIntentReceiver {
	private final static String TAG = PushReceiver.class.getSimpleName();

	@Override
	public void onNotificationReceived(String alert, String notificationId, Bundle extras) {
		Log.i(TAG, "Notification " + notificationId + " received: " + alert);
	}

	@Override
	public void onNotificationOpened(String alert, String notificationId, Bundle extras) {
		Log.i(TAG, "Notification " + notificationId + " opened: " + alert);
		Context context = Notificare.shared().getApplicationContext();
		Intent intent = new Intent(context, MainActivity.class);
		// The application context is not an activity, so starting an activity from it needs a new
		// task.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	@Override
	public void onRegistrationFinished(String deviceId) {
		Log.i(TAG, "Registered for push messages as " + deviceId);
	}
}
