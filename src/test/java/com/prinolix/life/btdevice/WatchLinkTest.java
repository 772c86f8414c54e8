/*
 * Drives the app's Bluetooth link to the watch in Robolectric. Each test starts the app through
 * AppHost, acts as the user, the system or the watch, and runs the main looper with idle. It then
 * checks the broadcasts, the watch's writes and the saved address. Broadcast lists include the
 * tests' own intents, because the shadow records every broadcast.
 */
package com.prinolix.life.btdevice;

import static com.prinolix.life.AppHost.WATCH_ADDRESS;
import static com.prinolix.life.AppHost.idle;
import static com.prinolix.life.btdevice.BTservice.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;

import com.prinolix.life.AppHost;
import com.prinolix.life.R;
import com.prinolix.life.activity.MainActivity;
import com.prinolix.life.utilities.IOUtil;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class WatchLinkTest {

	private static Intent bluetoothState(int state) {
		return new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state);
	}

	@Test
	public void startConnectsToTheLastWatch() {
		AppHost host = new AppHost(true).start();

		assertSame(host.service, BTservice.temp_staticBTservice);
		// The connected broadcast comes only after services are discovered.
		assertEquals(asList(ACTION_GATT_CONNECTING, ACTION_GATT_SERVICES_DISCOVERED, ACTION_GATT_CONNECTED), host.broadcasts());
		assertTrue(MainActivity.mConnected);
		assertTrue(host.watch.isConnected());
		assertEquals(BluetoothDevice.BOND_BONDED, host.watch.device.getBondState());
		// The static fields then hold the command characteristic and the Alert Level
		// characteristic.
		assertEquals(BTserviceAttributes.CLIENT_CHARACTERISTIC_CONFIG, CDPcharacteristic.getUuid());
		assertEquals(BTserviceAttributes.ALERT_LEVEL_CHARACTERISTIC_UUID, ImmediateAlertService.getUuid());
	}

	@Test
	public void connectRequestSavesTheWatch() {
		AppHost host = new AppHost(false).start();
		assertFalse(host.watch.isConnected());

		// With no saved watch, nothing connects until a request names an address, and the app then
		// saves that address.
		host.app.sendBroadcast(new Intent(ACTION_PERFORM_CONNECT).putExtra(EXTRA_DEVICE_ADDRESS, WATCH_ADDRESS));
		idle();

		assertEquals(WATCH_ADDRESS, host.prefs.getString(MainActivity.LAST_CONNECTED_DEVICE, null));
		assertTrue(host.watch.isConnected());
		assertTrue(MainActivity.mConnected);
	}

	@Test
	public void connectWithoutAddressOrBluetoothFindsNoDevice() {
		AppHost host = new AppHost(false).start();

		// A request without an address, and a direct connect while the adapter is off, each give a
		// not-found broadcast.
		host.app.sendBroadcast(new Intent(ACTION_PERFORM_CONNECT));
		idle();
		shadowOf(host.adapter).setEnabled(false);
		assertFalse(host.service.connect(WATCH_ADDRESS, DIRECT_CONNECT));

		assertEquals(asList(ACTION_PERFORM_CONNECT, ACTION_GATT_DEVICE_NOT_FOUND, ACTION_GATT_DEVICE_NOT_FOUND), host.broadcasts());
		assertFalse(host.watch.isConnected());
	}

	@Test
	public void cancelForgetsTheWatchAndDropsTheLink() {
		AppHost host = new AppHost(true).start();

		host.app.sendBroadcast(new Intent(ACTION_CANCEL_CONNECTION));
		idle();

		// The address is forgotten as well, so a later start does not reconnect.
		assertFalse(host.prefs.contains(MainActivity.LAST_CONNECTED_DEVICE));
		assertNull(BTservice.getBtGatt());
		assertFalse(host.watch.isConnected());
	}

	@Test
	public void lostLinkToTheBondedWatchIsMadeAgain() {
		AppHost host = new AppHost(true).start();
		shadowOf(host.app).clearBroadcastIntents();

		// Losing the link to the bonded watch makes the app connect again without being asked.
		host.watch.dropLink();
		idle();

		assertEquals(asList(ACTION_GATT_DISCONNECTED, ACTION_GATT_CONNECTING, ACTION_GATT_SERVICES_DISCOVERED, ACTION_GATT_CONNECTED),
				host.broadcasts());
		assertTrue(host.watch.isConnected());
	}

	@Test
	public void bluetoothOffClosesTheLinkAndOnMakesItAgain() {
		AppHost host = new AppHost(true).start();

		// Bluetooth goes off: the stack drops the link, then says so
		shadowOf(host.adapter).setEnabled(false);
		host.watch.dropLink();
		host.app.sendBroadcast(bluetoothState(BluetoothAdapter.STATE_OFF));
		idle();
		assertNull(BTservice.getBtGatt());
		assertFalse(MainActivity.mConnected);

		shadowOf(host.adapter).setEnabled(true);
		// Turning Bluetooth on again is enough for the app to reconnect.
		host.app.sendBroadcast(bluetoothState(BluetoothAdapter.STATE_ON));
		idle();
		assertTrue(host.watch.isConnected());
		assertTrue(MainActivity.mConnected);
	}

	@Test
	public void watchHeldByAnotherConnectionCyclesBluetooth() {
		AppHost host = new AppHost(false).start();
		shadowOf(host.app.getSystemService(BluetoothManager.class)).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED,
				host.watch.device);

		// While the watch is held elsewhere, the connect fails and the app turns Bluetooth off.
		// The off broadcast then makes it turn Bluetooth on again and clear its toggle flag.
		assertFalse(host.service.connect(WATCH_ADDRESS, DIRECT_CONNECT));
		assertFalse(host.adapter.isEnabled());

		host.app.sendBroadcast(bluetoothState(BluetoothAdapter.STATE_OFF));
		idle();
		assertTrue(host.adapter.isEnabled());
		assertFalse(BTservice.canToggleBTOn);
	}

	@Test
	public void findMyPhoneRingsAtFullVolumeAndIsBroadcastInHex() {
		AppHost host = new AppHost(true).start();
		AudioManager audio = host.app.getSystemService(AudioManager.class);
		// A low music volume makes the raise to maximum visible.
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
		// Registers the raw sound resource with the shadow player so it can be prepared and
		// played.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://com.prinolix.life/" + R.raw.cookoo),
				new ShadowMediaPlayer.MediaInfo(300, 0));
		List<MediaPlayer> players = new ArrayList<MediaPlayer>();
		List<Integer> volumes = new ArrayList<Integer>();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> {
			players.add(player);
			volumes.add(audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		});
		shadowOf(host.app).clearBroadcastIntents();

		host.watch.send(BTserviceAttributes.CLIENT_CHARACTERISTIC_CONFIG, (byte) 0xC0, (byte) 0x03);

		Intent data = shadowOf(host.app).getBroadcastIntents().get(0);
		assertEquals(ACTION_DATA_AVAILABLE, data.getAction());
		// Data is broadcast as uppercase hex with a space after each byte.
		assertEquals("C0 03 ", data.getStringExtra(EXTRA_DATA));
		assertTrue(players.get(0).isPlaying());
		// The player was created at full music volume, and the volume is back at 3 while the
		// player still plays.
		assertEquals(asList(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)), volumes);
		assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
	}

	@Test
	public void c4DropsTheLink() {
		AppHost host = new AppHost(true).start();

		// A lone C4 byte from the watch makes the app drop the link.
		host.watch.send(BTserviceAttributes.CLIENT_CHARACTERISTIC_CONFIG, (byte) 0xC4);

		assertFalse(host.watch.isConnected());
	}

	@Test
	public void updateStreamsTheFirmwareImageToTheWatch() throws Exception {
		AppHost host = new AppHost(true).start();

		host.app.sendBroadcast(new Intent(ACTION_UPDATE_DEVICE));
		idle();
		// The request first writes only the update command and enters service mode.
		assertEquals(asList(BTserviceAttributes.OAD_Init), host.watch.written());
		assertTrue(BTservice.inServiceMode);

		// The image goes out only once the link is dropped, and service mode ends after it.
		host.watch.dropLink();
		idle();

		// 5-byte packets while a whole one remains, then the rest one byte at a time
		List<String> written = host.watch.written();
		StringBuilder image = new StringBuilder(BTserviceAttributes.OAD_Init);
		for (byte b : IOUtil.readFile(host.app.getAssets().open("01_04_0009.bin"))) {
			image.append(String.format(" %02X", b));
		}
		// Joined with spaces, the writes equal the command followed by every image byte in hex, so
		// no byte is skipped, repeated or reordered.
		assertEquals(image.toString(), String.join(" ", written));
		assertEquals(asList("01 02 03 04 05", "06 07 08 09 0A"), written.subList(1, 3));
		// After the last whole packet, 1F 20 21 22 23, the two bytes left go out as 24 and 25.
		assertEquals(asList("1F 20 21 22 23", "24", "25"), written.subList(written.size() - 3, written.size()));
		assertFalse(BTservice.inServiceMode);
	}
}
