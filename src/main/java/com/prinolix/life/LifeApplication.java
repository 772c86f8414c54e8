/*
 * Starts the push SDK when the process starts, passing it this app and PushReceiver.
 */
package com.prinolix.life;

import android.app.Application;

import re.notifica.Notificare;

public class LifeApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		Notificare.shared().launch(this, PushReceiver.class);
	}
}
