/*
 * Starts the Bluetooth service and binds to it. Once bound, it has the service reconnect to the
 * watch saved under LAST_CONNECTED_DEVICE, if there is one. It follows the link through GATT
 * connect and disconnect broadcasts and keeps the result in the static mConnected, which other
 * code reads without going through the activity. The receiver is registered before the service
 * starts, so no connect broadcast is missed.
 */
package com.prinolix.life.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.prinolix.life.btdevice.BTservice;

/**
 * The app's start: starts and binds BTservice, and connects again to the last watch.
 */
public class MainActivity extends Activity {
	private final static String TAG = MainActivity.class.getSimpleName();
	public static final String LAST_CONNECTED_DEVICE = "last_connected_device";
	public static volatile boolean mConnected = false;

	private BTservice mBTservice;

	private final ServiceConnection mServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName componentName, IBinder service) {
			Log.d(TAG, "BTservice bound");
			mBTservice = ((BTservice.LocalBinder) service).getService();
			// If Bluetooth can't be set up, the static service reference stays unset and no
			// reconnect is tried.
			if (!mBTservice.initialize()) {
				Log.e(TAG, "Unable to initialize Bluetooth");
				return;
			}
			BTservice.temp_staticBTservice = mBTservice;

			String address = getSharedPreferences("com.prinolix.life.cookoo", Context.MODE_PRIVATE)
					.getString(LAST_CONNECTED_DEVICE, null);
			// A null address means no watch was saved or it was forgotten, so nothing connects.
			if (address != null) {
				Log.d(TAG, "connecting to the last watch " + address);
				mBTservice.connect(address, BTservice.AUTO_CONNECT);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			mBTservice = null;
		}
	};

	private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			// Any other action leaves the flag as it is.
			if (BTservice.ACTION_GATT_CONNECTED.equals(action)) {
				mConnected = true;
			} else if (BTservice.ACTION_GATT_DISCONNECTED.equals(action)) {
				mConnected = false;
			}
			Log.d(TAG, action + ", connected: " + mConnected);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		IntentFilter filter = new IntentFilter();
		filter.addAction(BTservice.ACTION_GATT_CONNECTED);
		filter.addAction(BTservice.ACTION_GATT_DISCONNECTED);
		registerReceiver(mGattUpdateReceiver, filter);

		Intent intent = new Intent(this, BTservice.class);
		// The service is started as well as bound, so it keeps running after onDestroy unbinds it.
		startService(intent);
		bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mGattUpdateReceiver);
		unbindService(mServiceConnection);
	}
}
