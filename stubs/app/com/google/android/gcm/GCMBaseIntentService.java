/*
 * Stand-in for GCMBaseIntentService, the base service of Google Cloud Messaging's client library,
 * which no package registry serves. Like the library's, it is an IntentService that hands the
 * intents of GCM to its subclass: a message to onMessage; a registration with its id to
 * onRegistered, an unregistration to onUnregistered, and an error to onError.
 */
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {

	protected GCMBaseIntentService() {
		super("GCMBaseIntentService");
	}

	protected abstract String[] getSenderIds(Context context);

	protected abstract void onMessage(Context context, Intent intent);

	protected abstract void onError(Context context, String errorId);

	protected abstract void onRegistered(Context context, String registrationId);

	protected abstract void onUnregistered(Context context, String registrationId);

	@Override
	protected final void onHandleIntent(Intent intent) {
		Context context = getApplicationContext();
		String action = intent.getAction();
		if ("com.google.android.c2dm.intent.RECEIVE".equals(action)) {
			onMessage(context, intent);
		} else if ("com.google.android.c2dm.intent.REGISTRATION".equals(action)) {
			String registrationId = intent.getStringExtra("registration_id");
			String unregistered = intent.getStringExtra("unregistered");
			String error = intent.getStringExtra("error");
			if (error != null) {
				onError(context, error);
			} else if (unregistered != null) {
				onUnregistered(context, unregistered);
			} else if (registrationId != null) {
				onRegistered(context, registrationId);
			}
		}
	}
}
