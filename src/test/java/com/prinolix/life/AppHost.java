package com.prinolix.life;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.prinolix.life.activity.MainActivity;
import com.prinolix.life.btdevice.BTservice;
import com.prinolix.life.btdevice.StandInWatch;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as Android would, in Robolectric: Bluetooth on and the stand-in watch in range,
 * BTservice created and bound to MainActivity, which is launched.
 */
public class AppHost {
	public static final String WATCH_ADDRESS = "00:11:22:33:44:55";

	public final Application app = RuntimeEnvironment.getApplication();
	public final SharedPreferences prefs = app.getSharedPreferences("com.prinolix.life.cookoo", Context.MODE_PRIVATE);
	public final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
	public final StandInWatch watch;
	public BTservice service;

	/** Bluetooth on, the watch in range and, when lastWatch is set, saved as the last device. */
	public AppHost(boolean lastWatch) {
		// the app's static state starts afresh, as in a new process
		BTservice.inServiceMode = false;
		BTservice.canToggleBTOn = false;
		MainActivity.mConnected = false;
		shadowOf(adapter).setEnabled(true);
		watch = new StandInWatch(WATCH_ADDRESS);
		if (lastWatch) {
			prefs.edit().putString(MainActivity.LAST_CONNECTED_DEVICE, WATCH_ADDRESS).commit();
		}
	}

	/** Creates BTservice, launches MainActivity and lets the app run until it waits. */
	public AppHost start() {
		service = Robolectric.buildService(BTservice.class).create().get();
		Intent intent = new Intent(app, BTservice.class);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BTservice.class), service.onBind(intent));
		Robolectric.buildActivity(MainActivity.class).setup();
		idle();
		return this;
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The actions that the app has broadcast, in order. */
	public List<String> broadcasts() {
		List<String> actions = new ArrayList<String>();
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			actions.add(intent.getAction());
		}
		return actions;
	}
}
