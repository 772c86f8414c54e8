/*
 * Stand-in for the watch, the Bluetooth LE device that the app links to, played through
 * Robolectric's Bluetooth shadows. It offers the watch's services and characteristics (writable,
 * notifying), takes the app's GATT connection a moment after it is asked for, as over the air,
 * reports the link to the Bluetooth manager, accepts bonding, records every value written to it, in
 * order, answers each write a moment later, and sends values on a characteristic as the watch would.
 * It holds none of the app's logic.
 */
package com.prinolix.life.btdevice;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothManager;

public class StandInWatch implements ShadowBluetoothDevice.BluetoothGattConnectionInterceptor {
	public final BluetoothDevice device;
	private final List<BluetoothGattService> services = new ArrayList<BluetoothGattService>();
	private final List<String> written = new ArrayList<String>();
	private final Handler air = new Handler(Looper.getMainLooper());
	private BluetoothGatt gatt;
	private BluetoothGattCallback app;
	private boolean refuseNextWrite;

	public StandInWatch(String address) {
		device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
		shadowOf(device).setGattConnectionInterceptor(this);
		offer(BTserviceAttributes.CDP_SERVICE_CHAR, BTserviceAttributes.CLIENT_CHARACTERISTIC_CONFIG,
				BTserviceAttributes.CLIENT_CHARACTERISTIC_CONFIG2);
		offer(BTserviceAttributes.CDP_SERVICE_IMMEDIATE_ALERT_UUID, BTserviceAttributes.ALERT_LEVEL_CHARACTERISTIC_UUID);
		offer(BTserviceAttributes.CDP_OAD_SERVICE_UUID, BTserviceAttributes.CDP_OAD_CHAR_UUID2);
		offer(BTserviceAttributes.CDP_SERVICE_DEVICE_INFO_UUID, BTserviceAttributes.DEVICE_FIRMWARE_INFO,
				BTserviceAttributes.DEVICE_MODEL_NUM, BTserviceAttributes.DEVICE_SOFTWARE_REV,
				BTserviceAttributes.DEVICE_HARDWARE_REV);
	}

	private void offer(UUID service, UUID... characteristics) {
		BluetoothGattService gattService = new BluetoothGattService(service, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		for (UUID uuid : characteristics) {
			gattService.addCharacteristic(new BluetoothGattCharacteristic(uuid,
					BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
							| BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
					BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE));
		}
		services.add(gattService);
	}

	@Override
	public void onNewGattConnection(BluetoothGatt newGatt) {
		gatt = newGatt;
		app = shadowOf(gatt).getGattCallback();
		shadowOf(gatt).setGattCallback(new Link());
		for (BluetoothGattService service : services) {
			shadowOf(gatt).addDiscoverableService(service);
			for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
				shadowOf(gatt).allowCharacteristicNotification(characteristic);
			}
		}
		air.post(gatt::connect);
	}

	/** The values written to the watch, in order, each as hex bytes ("0B 01 01"). */
	public List<String> written() {
		return written;
	}

	/** The watch refuses the next value written to it, and records nothing for it. */
	public void refuseNextWrite() {
		refuseNextWrite = true;
	}

	public boolean isConnected() {
		return gatt != null && shadowOf(gatt).isConnected();
	}

	/** The watch sends a value on one of its characteristics. */
	public void send(UUID characteristic, byte... value) {
		for (BluetoothGattService service : services) {
			BluetoothGattCharacteristic found = service.getCharacteristic(characteristic);
			if (found != null) {
				found.setValue(value);
				app.onCharacteristicChanged(gatt, found);
			}
		}
	}

	/** The watch drops the link, as when it goes out of range or restarts. */
	public void dropLink() {
		shadowOf(gatt).notifyDisconnection(device.getAddress());
	}

	/** Passes the link's events to the app, as the watch and the Bluetooth stack see them. */
	private class Link extends BluetoothGattCallback {
		@Override
		public void onConnectionStateChange(final BluetoothGatt link, final int status, final int newState) {
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				shadowOf(device).setCreatedBond(true);
				ShadowBluetoothManager manager = shadowOf(RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class));
				manager.addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, device);
			} else {
				ShadowBluetoothManager.reset();
			}
			// a closed GATT client hears nothing more
			air.post(() -> {
				if (!shadowOf(link).isClosed()) {
					app.onConnectionStateChange(link, status, newState);
				}
			});
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt link, int status) {
			app.onServicesDiscovered(link, status);
		}

		@Override
		public void onCharacteristicWrite(final BluetoothGatt link, final BluetoothGattCharacteristic characteristic, int status) {
			StringBuilder hex = new StringBuilder();
			for (byte b : characteristic.getValue()) {
				hex.append(hex.length() > 0 ? " " : "").append(String.format("%02X", b));
			}
			final int answer = refuseNextWrite ? BluetoothGatt.GATT_WRITE_NOT_PERMITTED : status;
			refuseNextWrite = false;
			if (answer == BluetoothGatt.GATT_SUCCESS) {
				written.add(hex.toString());
			}
			air.post(() -> {
				if (!shadowOf(link).isClosed()) {
					app.onCharacteristicWrite(link, characteristic, answer);
				}
			});
		}
	}
}
