/*
 * Runs a bound, sticky Android service that keeps one BLE GATT link to a peripheral. connect()
 * opens the link, onConnectionStateChange bonds if needed and starts service discovery, and
 * onServicesDiscovered then takes one of two paths: normally it captures the data and alert
 * characteristics and enables notifications, and in service mode it streams a binary asset to the
 * update characteristic. Incoming notifications pass through broadcastUpdate, which renders the
 * bytes as spaced hex, acts on device requests such as ringing or silencing the phone, and
 * rebroadcasts them as ACTION_DATA_AVAILABLE. Writes and reads go through FIFO queues, where only
 * the head is started and each completion callback starts the next, and the static NotifHandler
 * turns phone notifications into queued commands. Adapter state broadcasts, the saved last device
 * and the canTriggerReconnection and canToggleBTOn flags together drive automatic reconnection,
 * including turning the adapter off and on when a device is stuck.
 */
package com.prinolix.life.btdevice;

import android.app.Notification;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import com.prinolix.life.Manifest;
import com.prinolix.life.R;
import com.prinolix.life.activity.MainActivity;
import com.prinolix.life.notification.NotifCategories;
import com.prinolix.life.notification.NotifListenerService;
import com.prinolix.life.utilities.DevInfo;
import com.prinolix.life.utilities.IOUtil;

import java.lang.reflect.Method;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * Static fields such as CDPcharacteristic, OADcharacteristic, inServiceMode and canToggleBTOn are
 * read by the static NotifHandler and by other classes, so they describe the current connection
 * rather than a particular instance.
 */
public class BTservice extends Service {
	private final static String TAG = BTservice.class.getSimpleName();
	/**
	 * Extras read by the ACTION_PERFORM_CONNECT branch of btServiceReceiver and passed unchanged
	 * to connect(address, type).
	 */
	public static final String EXTRA_CONNECTION_TYPE = "extra_connection_type";
	public static final String EXTRA_DEVICE_ADDRESS = "extra_device_address";
	public static final String ACTION_PERFORM_CONNECT = "com.prinolix.life.PERFORM_CONNECT";
	public static final String ACTION_CANCEL_CONNECTION = "com.prinolix.life.CANCEL_CONNECTION";
	/**
	 * Device messages are matched with String.contains against the spaced upper-case hex text
	 * built in broadcastUpdate. Bytes C0 03 render as "C0 03 ", which matches FIND_MY_PHONE
	 * wherever that pair appears in the data.
	 */
	public static final String FIND_MY_PHONE = "C0 03";
	public static final String SILENCE_MY_PHONE = "C1 00";
	public static final String BD_ADDRESS_RESPONSE = "C3 04";
	public static final String ACTION_UPDATE_DEVICE = "com.prinolix.btdevice.ACTION_UPDATE_DEVICE";
	public static final String ACTION_GATT_BAD_LINK_KEY = "com.prinolix.life.BAD_LINK";
	public static final String ACTION_CYCLE_BLUETOOTH="com.prinolix.life.CYCLE_BLUETOOTH";
	public static final String ACTION_GATT_BAD_CONNECTION = "com.prinolix.btdevice.ACTION_GATT_BAD_CONNECTION";
	public static final String ACTION_GATT_DISCONNECTED = "com.prinolix.btdevice.ACTION_GATT_DISCONNECTED";
	
	public static final String ACTION_DISCOVERY_FINISHED = "android.bluetooth.adapter.action.DISCOVERY_FINISHED";
	public static final String ACTION_PAIRING_REQUEST = "android.bluetooth.device.action.PAIRING_REQUEST";
	
	// broadcast receiver actions 
	private static final String STATE_CHANGED = "android.bluetooth.adapter.action.STATE_CHANGED";
	private static final String STATE_EXTRA = "android.bluetooth.adapter.extra.STATE";
	
	public static final String  ACTION_DATA_AVAILABLE = "com.prinolix.btdevice.ACTION_DATA_AVAILABLE";
	public static final String EXTRA_DATA = "com.prinolix.btdevice.EXTRA_DATA";
	/**
	 * Set in onServicesDiscovered and used as write targets by NotifHandler, the update request
	 * and doDeviceUpdate; close and clearExistingConnection do not reset them.
	 */
	public static BluetoothGattCharacteristic CDPcharacteristic;
	public static BluetoothGattCharacteristic ImmediateAlertService;
	public static BluetoothGattCharacteristic OADcharacteristic;
	/**
	 * Instance through which the static NotifHandler queues its writes.
	 */
	public static BTservice temp_staticBTservice=null;

	/**
	 * Set by initialize(), so getBtGatt, getBtManager and getInstance reflect this service only
	 * after initialize has run; until then getBtGatt returns null.
	 */
	private static BTservice mThis = null;
	private BluetoothManager mBluetoothManager;
	private BluetoothAdapter mBluetoothAdapter;
	private BluetoothGatt mBluetoothGatt;
	private String mBluetoothDeviceAddress;
	/**
	 * Gates automatic reconnection after a disconnect. connect and a connected callback set it,
	 * while cancelConnectionAttempt and clearExistingConnection clear it so the disconnected
	 * callback falls through to close.
	 */
	private volatile boolean canTriggerReconnection=false;
	public static String DEVICE_MODEL_NUM=null;
	public static String DEVICE_SOFTWARE_REV=null;
	public static String DEVICE_HARDWARE_REV=null;
	public static String DEVICE_FIRMWARE_REV=null;
	public static final String DIRECT_CONNECT="direct_connect";
	/**
	 * Set by connect when it disables the adapter to reset a stuck link. The STATE_OFF branch of
	 * btServiceReceiver then re-enables Bluetooth once and clears it, and a disconnect without
	 * reconnection also clears it.
	 */
	public static volatile boolean canToggleBTOn=false;
	public static final String AUTO_CONNECT="auto_connect";
	private static final String BOND_STATE_CHANGED = "android.bluetooth.device.action.BOND_STATE_CHANGED";
	public static final String ACTION_DEVICE_OOR = "com.prinolix.btdevice.ACTION_DEVICE_OOR";
	public static final String ACTION_GATT_CONNECTING = "com.prinolix.btdevice.ACTION_GATT_CONNECTING";	
	public static final String ACTION_GATT_CONNECTED = "com.prinolix.btdevice.ACTION_GATT_CONNECTED";
	public static final String ACTION_GATT_SERVICES_DISCOVERED = "com.prinolix.btdevice.ACTION_GATT_SERVICES_DISCOVERED";
	public static final String ACTION_UUID = "android.bluetooth.device.action.UUID";
	public static final String ACTION_GATT_DEVICE_NOT_FOUND = "com.prinolix.btdevice.DEVICE_NOT_FOUND";
	/**
	 * True while a device update is under way. It is set by the update request or the device's OAD
	 * acknowledgement, makes NotifHandler skip writes, makes onServicesDiscovered run
	 * doDeviceUpdate, and makes a disconnect unpair and reconnect. doDeviceUpdate clears it when
	 * done.
	 */
	public static volatile boolean inServiceMode=false;
	
	/**
	 * Characteristics with this UUID get integer parsing in broadcastUpdate instead of hex text.
	 */
	private static final UUID CDP_DATA_CONTROL_POINT = BTserviceAttributes.CLIENT_CHARACTERISTIC_CONFIG2;
	
	/**
	 * Only the head write is on air. It starts when the queue grows to one entry and advances in
	 * onCharacteristicWrite. This queue must stay the same length as writeValueQueue, since both
	 * are added to, polled and cleared together.
	 */
	private Queue<BluetoothGattCharacteristic> characteristicWriteQueue = new LinkedList<BluetoothGattCharacteristic>();
	// the value of each queued write, since queued writes to one characteristic share its object
	private Queue<byte[]> writeValueQueue = new LinkedList<byte[]>();
	/**
	 * Pending reads follow the same head-in-flight rule and advance in onCharacteristicRead.
	 */
	private Queue<BluetoothGattCharacteristic> characteristicReadQueue = new LinkedList<BluetoothGattCharacteristic>();
	SharedPreferences prefs=null;
	
	/**
	 * Connection statuses that make onConnectionStateChange disconnect at once instead of
	 * discovering services; the log lines print them in decimal, 0x85 as 133 and 0x8d as 141.
	 */
	public static final int BAD_LINK_KEY=0x85;
	public static final int GATT_ENCRYPED_NO_MITM=0x8d;
	
	/**
	 * Restart timer, created in connect only when the DevInfo check passes. It is cancelled
	 * whenever connect starts over or a connection state change arrives.
	 */
	private DumpConnectionTimer dumpConn=null;
	private HandlerThread thread=null;
	
	private final int WAIT_BEFORE_RESTART = 20;
	private volatile boolean mBusy=false;
	/**
	 * Number of asset bytes doDeviceUpdate packs into each write to OADcharacteristic.
	 */
	private final int MAX_MTU_SIZE = 5;
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i(TAG, "Received start id " + startId + ": " + intent);
		// We want this service to continue running until it is explicitly
		// stopped, so return sticky.
		return START_STICKY;
	}
	
	@Override
	public void onCreate() {
		// Holds the last connected device address under MainActivity.LAST_CONNECTED_DEVICE and the
		// saved ringer mode under "audio".
		prefs=getSharedPreferences("com.prinolix.life.cookoo",Context.MODE_PRIVATE);
		
		// Start a handler thread with background priority.
		thread = new HandlerThread("ServiceStartArguments", Process.THREAD_PRIORITY_BACKGROUND);
		thread.start();
		
		IntentFilter filter = new IntentFilter();
		// the app's own requests, taken only from senders that hold its signature permission
		IntentFilter requests = new IntentFilter();
		
		// Intent filters
		filter.addAction(STATE_CHANGED);
		requests.addAction(ACTION_PERFORM_CONNECT);
		requests.addAction(ACTION_CANCEL_CONNECTION);
		requests.addAction(ACTION_UPDATE_DEVICE);
		filter.addAction(BOND_STATE_CHANGED);
		
		// Dynamically register the BroadcastReceivers used
		registerReceiver(btServiceReceiver, filter);
		// Connect, cancel and update requests are accepted only from senders holding the
		// WATCH_LINK permission. The system adapter state and bond broadcasts use the open filter,
		// and both registrations share btServiceReceiver.
		registerReceiver(btServiceReceiver, requests, Manifest.permission.WATCH_LINK, null);
		
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// A single unregisterReceiver call removes every filter registered for btServiceReceiver,
		// covering both registrations.
		unregisterReceiver(btServiceReceiver);
		thread.quit();
	}
	
	private void broadcastUpdate(final String action) {
		final Intent intent = new Intent(action);
		sendBroadcast(intent);
	}
	
	/**
	 * Builds the ACTION_DATA_AVAILABLE broadcast for a changed characteristic. For anything other
	 * than the control point, handleConnectedRequests acts on the data first. A null or empty
	 * value still sends the broadcast, only without EXTRA_DATA.
	 */
	private void broadcastUpdate(final BluetoothGattCharacteristic characteristic) {
		final Intent intent = new Intent(ACTION_DATA_AVAILABLE);
		
		// Special handling for the CDP data control point characteristic.
		if (CDP_DATA_CONTROL_POINT.equals(characteristic.getUuid())) {
			// The integer width comes from bit 0x01 of the characteristic's properties: set means
			// 16-bit unsigned and clear means 8-bit. Either way the value is read at byte offset
			// 1, after the first byte.
			int flag = characteristic.getProperties();
			int format = -1;
			if ((flag & 0x01) != 0) {
				format = BluetoothGattCharacteristic.FORMAT_UINT16;
				Log.d(TAG, "CDP DATA format UINT16.");
			} else {
				format = BluetoothGattCharacteristic.FORMAT_UINT8;
				Log.d(TAG, "CDP DATA format UINT8.");
			}
			final int heartRate = characteristic.getIntValue(format, 1);
			Log.d(TAG, String.format("Received heart rate: %d", heartRate));
			intent.putExtra(EXTRA_DATA, String.valueOf(heartRate));
		} else {
			// For all other characteristics, writes the data formatted in HEX.
			final byte[] data = characteristic.getValue();
			
			if (data != null && data.length > 0) {
				final StringBuilder stringBuilder = new StringBuilder(data.length);
				for (byte byteChar : data) {
					// Each byte becomes two upper-case hex digits and a space, so {0x0B, 0xC4}
					// yields "0B C4 ". Because tokens are space-separated, a two-digit pattern
					// such as "C4" can only match a whole byte.
					stringBuilder.append(String.format("%02X ", byteChar));
				}
				
				Log.d(TAG, "Extra string in BTservice: " + stringBuilder.toString());
				// Runs synchronously before the broadcast is sent, so the three- and five-second
				// waits in handleConnectedRequests delay ACTION_DATA_AVAILABLE by that long.
				handleConnectedRequests(stringBuilder.toString());
				
				intent.putExtra(EXTRA_DATA, stringBuilder.toString());
				
			}
			
		}
		
		sendBroadcast(intent);
	}
	
	/**
	 * Handles requests sent by the connected device.
	 * 
	 * @param response
	 */
	private void handleConnectedRequests(final String response) {
		// Find my phone action
		if (response.contains(FIND_MY_PHONE)) {
			
			// The branches are tried in order and the first contained pattern wins, so data
			// holding both C0 03 and C4 only rings the phone. Ringing raises the music stream to
			// its maximum, starts the bundled sound, waits three seconds on this thread and then
			// restores the saved volume.
			final AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			final int originalVolume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
			am.setStreamVolume(AudioManager.STREAM_MUSIC, am.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
			
			MediaPlayer mp = MediaPlayer.create(getApplicationContext(), R.raw.cookoo);
			// the player is released once the sound has played
			mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer player) {
					player.release();
				}
			});
			
			mp.start();
			
			try {
				// The volume is restored after this fixed wait whether or not the sound has
				// finished; the completion listener releases the player separately.
				Thread.sleep(3000);
			} catch (InterruptedException ex) {
				ex.printStackTrace();
			}
			
			am.setStreamVolume(AudioManager.STREAM_MUSIC, originalVolume, 0);
			

		} else if (response.contains(SILENCE_MY_PHONE)) {
			// Silencing happens only while NotifListenerService.acceptTelephony is set. The ringer
			// mode in effect before silencing is committed under "audio", and the current alert is
			// cancelled.
			if (NotifListenerService.acceptTelephony) {
				AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
				int originalMode = am.getRingerMode();
				
				am.setRingerMode(AudioManager.RINGER_MODE_SILENT);
				SharedPreferences.Editor edit=prefs.edit();
				edit.putInt("audio", originalMode);
				edit.commit();
				NotifListenerService.cancelAlert();

			}
		}else if(response.contains(BD_ADDRESS_RESPONSE)){
			// the address response is ignored
			
		}else if(response.contains(BTserviceAttributes.OAD_Ack)){
			// device is being updated
			Log.d(TAG, "device entered service mode");
			// Makes the next service discovery run doDeviceUpdate instead of the normal setup.
			inServiceMode=true;
			
		}else if(response.contains("C4")){
			// Any C4 byte makes the service wait five seconds and then drop the link, which leads
			// into the disconnected branch of onConnectionStateChange.
			try{
				Thread.sleep(5000);
			}catch(Exception ex){
				ex.printStackTrace();
			}
			disconnect();
		}
	}
	
	/**
	 * Actions are matched with contains, except the bond change, which uses equals and is only
	 * logged.
	 */
	private final BroadcastReceiver btServiceReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Log.d(TAG, "action was " + action);
			
			if (action.contains(STATE_CHANGED)) {
				Log.d(TAG, "bt state was changed  " + action);
				if (intent.hasExtra(STATE_EXTRA)) {
					if (intent.getIntExtra(STATE_EXTRA, 0) == BluetoothAdapter.STATE_ON) {
						Log.d(TAG, "bluetooth switched on, trying to reconnect");
						try{
							// Waits five seconds, then reconnects to mBluetoothDeviceAddress. If
							// no address was kept, connect broadcasts ACTION_GATT_DEVICE_NOT_FOUND
							// and returns false.
							Thread.sleep(5000);
						}catch (Exception ex) {
							ex.printStackTrace();
						}
						connect(mBluetoothDeviceAddress, AUTO_CONNECT);
					} else if (intent.getIntExtra(STATE_EXTRA, 0) == BluetoothAdapter.STATE_OFF) {
						// With the adapter off, the GATT object is closed and listeners are told
						// of the disconnect. If connect turned Bluetooth off to reset a stuck
						// link, it is turned back on here, which later reaches the STATE_ON branch
						// and reconnects.
						close();
						broadcastUpdate(ACTION_GATT_DISCONNECTED);
						Log.d(TAG, "bluetooth switched off.  can toggle bt on: " + canToggleBTOn);
						if (canToggleBTOn) {
							Log.d(TAG, "switching bt back on");
							if (!mBluetoothAdapter.isEnabled()) {
								mBluetoothAdapter.enable();
							}
							canToggleBTOn=false;
						}
						
					}
				}
				
			} else if (action.contains(ACTION_PERFORM_CONNECT)) {
				Log.d(TAG, "received a connection request");
				// Either extra may be missing; a null address makes connect report
				// ACTION_GATT_DEVICE_NOT_FOUND.
				final String address = intent.getStringExtra(EXTRA_DEVICE_ADDRESS);
				final String type = intent.getStringExtra(EXTRA_CONNECTION_TYPE);
				connect(address, type);
			} else if (action.contains(ACTION_CANCEL_CONNECTION)) {
				//based on this broadcast, we will cancel the gatt connection
				cancelConnectionAttempt();
			} else if (action.contains(ACTION_UPDATE_DEVICE)) {
				Log.d(TAG, "received update device request");
				// Sends the update request through the String overload, which needs
				// CDPcharacteristic and MainActivity.mConnected. inServiceMode is set whether or
				// not that write was queued.
				writeCharacteristic(BTservice.CDPcharacteristic, BTserviceAttributes.OAD_Init, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
				inServiceMode=true;
			}else if(action.equals(BOND_STATE_CHANGED)){
				Log.d(TAG, "bond state change changed");
			}
		}
	};
	
	/*******************************************************
	 * BEGINNING OF BTLE SERVICE
	 **********************************************************/
	// Various callback methods defined by the BLE API.
	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		// Every state change cancels the restart timer first, so a late timer cannot tear down a
		// link that has just reported in.
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			
			Log.d(TAG, "on connection state change hit newState??: " + newState + "   Status: "+status);
			//cancel the dump connection timer
			cancelDumpConnTimer();
			
			
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				canTriggerReconnection=true;
				// A connected link with either listed status is dropped at once; the disconnected
				// callback that follows decides whether to reconnect.
				if(status==GATT_ENCRYPED_NO_MITM){
					Log.w(TAG, "received error 141");
					disconnect();
				}
				else if(status==BAD_LINK_KEY){
					Log.w(TAG, "received error 133");
					disconnect();
				}else{
					
					broadcastUpdate(ACTION_GATT_CONNECTING);
					Log.d(TAG, "Connected to GATT server. Connected device was: "+gatt.getDevice().getAddress());
					
					// An unbonded device is asked to bond before discovery starts. Discovery
					// starts either way, and its result arrives in onServicesDiscovered.
					int bond_state=mBluetoothGatt.getDevice().getBondState();
					Log.d(TAG, "checking bond state: " + bond_state);
					
					if(bond_state==BluetoothDevice.BOND_NONE){
						mBluetoothGatt.getDevice().createBond();
					}			
					
					// Attempts to discover services after successful connection.
					
					Log.d(TAG, "result of start discover services:  " + mBluetoothGatt.discoverServices());
					
				}
				
				
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				// Pending operations belong to the dropped link, so all three queues are emptied
				// together, which keeps the write and value queues aligned.
				characteristicWriteQueue.clear();
				writeValueQueue.clear();
				characteristicReadQueue.clear();
				
				Log.d(TAG, "Disconnected from GATT server");
				
				disconnect();
				broadcastUpdate(ACTION_GATT_DISCONNECTED);
				Log.d(TAG, "checking bond state on disconnect: " + mBluetoothGatt.getDevice().getBondState());
				
				// After an update, the bond is removed and the same address is connected again.
				// Otherwise reconnection needs the adapter on, a bonded device and
				// canTriggerReconnection. Any other case closes the GATT object and clears
				// canToggleBTOn.
				if(inServiceMode){
					// service mode has completed: unpair the device and connect to it again
					unpairDevice(mBluetoothGatt.getDevice());
					connect(mBluetoothDeviceAddress, "");
				}else
					if(mBluetoothAdapter.getState()==BluetoothAdapter.STATE_ON&&
							(mBluetoothGatt.getDevice().getBondState()==BluetoothDevice.BOND_BONDED)&&canTriggerReconnection){
						
						
					 	// Waits two seconds on the callback thread before connect. When no GATT
					 	// device is connected, connect then reuses the kept GATT object for the
					 	// same address.
					 	Log.d(TAG, "attempting a reconnection");			 	
					 	delayRequest();
					 	Log.d(TAG, "connection attempt result " + connect(mBluetoothDeviceAddress,""));
					 	
					 } else{
					 	Log.d(TAG, "closing connection");
					 	close();
					 	canToggleBTOn=false;
					 }

			} else {
				Log.d(TAG, "Unknown state found was: " + newState);
			}
		}

		// On each finished or failed write, the head of both queues is dropped. The next entry
		// then gets its own saved value back before it is written, because several queued entries
		// can be the same characteristic object and would otherwise all carry the last value set.
		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			Log.d(TAG, "onCharacteristicWrite() status: " + status);
			// executed if one of our Characteristics has been written, or its write has failed
			//we remove the written object from the queue, and then perform the next write operation with its own value
			characteristicWriteQueue.poll();
			writeValueQueue.poll();
			Log.d(TAG, "characteristic queue size in onCharacteristicWrite was " + characteristicWriteQueue.size());
			if (characteristicWriteQueue.size() > 0) {
				characteristicWriteQueue.element().setValue(writeValueQueue.element());
				mBluetoothGatt.writeCharacteristic(characteristicWriteQueue.element());
			}
		}
		
		// Queues the update asset to OADcharacteristic as no-response writes of MAX_MTU_SIZE
		// bytes, and sends the tail that cannot fill a packet one byte per write. inServiceMode is
		// cleared at the end even if reading the asset failed.
		private void doDeviceUpdate(){
			Log.d(TAG, "preparing to do device upgrade");
			long startTime=System.currentTimeMillis();
			try{
				// The whole asset is loaded into memory before any write is queued.
				byte[] bytearray= IOUtil.readFile(getResources().getAssets().open("01_04_0009.bin"));
				
				byte[] mtu_array_send=new byte[MAX_MTU_SIZE];
				int cnt=0;
				// cnt counts the bytes in the current packet. With 12 bytes, bytes 0 to 4 and 5 to
				// 9 go out as two 5-byte packets. At i = 10, 12 - 10 + 0 = 2 is below 5, so bytes
				// 10 and 11 go out singly.
				for(int i=0;i<bytearray.length;i++){

						// the packet being collected starts at i-cnt
						if((bytearray.length-i+cnt)<mtu_array_send.length){
							// fewer bytes left than a full packet: send them one at a time
							byte[] lastbyte=new byte[1];
							lastbyte[0]=bytearray[i];
							
							// Each call queues through the byte[] overload, so whenever more than
							// ten writes are pending it also calls disconnect.
							writeCharacteristic(BTservice.OADcharacteristic,lastbyte,BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
							
						}
						else{
							mtu_array_send[cnt]= bytearray[i];
                             //a full packet has been collected, so send it
							if(cnt==(mtu_array_send.length)-1){
								writeCharacteristic(BTservice.OADcharacteristic,mtu_array_send,BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);

								// the next packet starts with the next byte
								cnt=-1;
								// A fresh array holds the next packet, so the array just passed to
								// writeCharacteristic is not refilled.
								mtu_array_send=new byte[MAX_MTU_SIZE];
							}
						}
						
					
					// Turns the -1 set after a full packet into 0. In the single-byte tail it
					// keeps counting, which holds length - i + cnt constant, so every remaining
					// byte stays in the tail branch.
					cnt++;
				}	
				
			}catch(Exception ex){
				ex.printStackTrace();
			}
			
			
			long finishTime=System.currentTimeMillis();
			Log.d(TAG, "oad finished.  total time was : "+(finishTime-startTime));

			inServiceMode=false;
		}
		
		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			Log.d(TAG, "onDescriptorWrite()");
		}
		
		@Override
		public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
			Log.d(TAG, "gatt:  " + gatt + "   rssi:  " + rssi + "    status:   " + status);

		}
		
		// removes the bond through the hidden removeBond() method
		private void unpairDevice(BluetoothDevice device) {
		    try {
		        // removeBond is looked up by reflection and invoked with no arguments; any
		        // failure, including a missing method, is only logged.
		        Method m = device.getClass().getMethod("removeBond", (Class[]) null);
		        m.invoke(device, (Object[]) null);
		    } catch (Exception e) {
		        Log.e(TAG, e.toString());
		    }
		}
		
		// Only a GATT_SUCCESS status does anything beyond logging. ACTION_GATT_SERVICES_DISCOVERED
		// is sent first, then either the update or the normal setup runs on this callback.
		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			Log.d(TAG, "on services discovered status: " + status);
			if (status == BluetoothGatt.GATT_SUCCESS) {
				broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED);
				BluetoothGattCharacteristic cdp_characteristic = null;
				if(inServiceMode){
					Log.d(TAG, "device is in service mode");
					
					try{
						// A missing update service or characteristic throws here and is caught, so
						// the update never starts and inServiceMode stays set.
						BluetoothGattService service = gatt.getService(BTserviceAttributes.CDP_OAD_SERVICE_UUID);
						BluetoothGattCharacteristic oadchar=service.getCharacteristic(BTserviceAttributes.CDP_OAD_CHAR_UUID2);
						Log.d(TAG, "got oad characteristic");
						OADcharacteristic=oadchar;
						gatt.setCharacteristicNotification(OADcharacteristic, true);
						delayRequest();
						// Notifications are enabled locally, then after a two-second pause the
						// whole asset is queued synchronously on this callback.
						doDeviceUpdate();
						
					}catch(Exception ex){
						ex.printStackTrace();
						Log.w(TAG, "null oad char");
					}
				
					
				}else if (status == BluetoothGatt.GATT_SUCCESS) {
					Log.d(TAG, "device is not in service mode");
					//enable notifications
					try {
						// A missing service or characteristic throws and is caught, so
						// CDPcharacteristic and ImmediateAlertService can keep values from an
						// earlier connection.
						BluetoothGattService service = gatt.getService(BTserviceAttributes.CDP_SERVICE_CHAR);
						BluetoothGattService immediatealert_service = gatt
								.getService(BTserviceAttributes.CDP_SERVICE_IMMEDIATE_ALERT_UUID);

						cdp_characteristic = service.getCharacteristic(BTserviceAttributes.CLIENT_CHARACTERISTIC_CONFIG);
						CDPcharacteristic = cdp_characteristic;
						ImmediateAlertService = immediatealert_service.getCharacteristic(BTserviceAttributes.ALERT_LEVEL_CHARACTERISTIC_UUID);

						Log.d(TAG, "got characteristics");
					} catch (Exception ex) {
						ex.printStackTrace();
					}
					// cdp_characteristic is still null when the lookup failed, so notifications
					// are skipped; ACTION_GATT_CONNECTED is sent either way.
					boolean notificationsOn = cdp_characteristic != null && gatt.setCharacteristicNotification(cdp_characteristic, true);
					Log.d(TAG, "notifications enabled? " + notificationsOn);
					broadcastUpdate(ACTION_GATT_CONNECTED);
				}
			} else {
				Log.d(TAG, "onServicesDiscovered received status: " + status);
			}
		}
		
    // Blocks the calling thread for two seconds to space requests to the device.
    private void delayRequest(){
    	try{
    		Thread.sleep(2000);
    	}catch(Exception ex){
    		ex.printStackTrace();
    	}
    			
    }
	    
	    // Queues four reads from the device information service, with two-second pauses between
	    // them. Nothing happens when the service is absent, and each result is only logged by
	    // onCharacteristicRead.
	    public void readDeviceFirmwareInfo(){
	    	BluetoothGattService service = mBluetoothGatt.getService(BTserviceAttributes.CDP_SERVICE_DEVICE_INFO_UUID);
	    	if (service != null) {
	    		
	    		BluetoothGattCharacteristic b = service.getCharacteristic(BTserviceAttributes.DEVICE_FIRMWARE_INFO);
	    		
	    		readCharacteristic(b);
	    		delayRequest();
	    		
	    		b= service.getCharacteristic(BTserviceAttributes.DEVICE_MODEL_NUM);
	    		readCharacteristic(b);
	    		delayRequest();
	    		
	    		Log.d(TAG, "reading device firmware info");
	    		b= service.getCharacteristic(BTserviceAttributes.DEVICE_SOFTWARE_REV);
	    		readCharacteristic(b);	    	
	    		
	    		
	    		delayRequest();
	    		
	    		b= service.getCharacteristic(BTserviceAttributes.DEVICE_HARDWARE_REV);
	    		readCharacteristic(b);
	    	}
	    }
 
	    
	    // A read starts immediately only when the queue was empty; otherwise onCharacteristicRead
	    // starts it once the reads ahead of it finish.
	    public void readCharacteristic(final BluetoothGattCharacteristic characteristic) {
	    	if (mBluetoothAdapter == null || mBluetoothGatt == null) {
	    		Log.w(TAG, "BluetoothAdapter not initialized or device not connected");
	    		return;
	    	}
	    	characteristicReadQueue.add(characteristic);
	    	if (characteristicReadQueue.size() == 1)
	    		mBluetoothGatt.readCharacteristic(characteristic);
	    }
	    
	    // The value is logged as text, with characters outside 0x20 to 0x7E removed by
	    // NON_VALID_CHARS.
	    @Override
	    public void onCharacteristicRead (BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status){
	    	Log.d(TAG, "onCharacteristicRead status was " + status + " " + String.valueOf(characteristic.getStringValue(0)).replaceAll(NON_VALID_CHARS, ""));
	    	// a failed read leaves the queue too, so that the next read is made
	    	characteristicReadQueue.poll();
	    	if (characteristicReadQueue.size() > 0)
	    		mBluetoothGatt.readCharacteristic(characteristicReadQueue.element());
	    }
	    
		// Every notification or indication goes to broadcastUpdate, which acts on device requests
		// and also rebroadcasts the data.
		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			Log.d("BTservice", "onCharacteristicChanged(), Yes a characteristic Changed here as the result of a notification: [" + characteristic.getStringValue(0) + "],["
					+ characteristic.getStringValue(1) + "],[" + characteristic.getStringValue(2) + "]");

			broadcastUpdate(characteristic);
		}
	};
	/*******************************************************
	 * END OF BTLE SERVICE
	 **********************************************************/
	
	private final IBinder mBinder = new LocalBinder();
	
	/**
	 * Returned from onBind so clients in the same process can call this service directly, starting
	 * with initialize.
	 */
	public class LocalBinder extends Binder {
		public BTservice getService() {
			return BTservice.this;
		}
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	/**
	 * Unbinding drops the link and then releases the GATT object.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		disconnect();
		close();
		return super.onUnbind(intent);
	}

	/**
	 * Must run before connect, disconnect and the reads and writes, all of which return early
	 * while mBluetoothAdapter is null. Returns false if the system offers no Bluetooth manager or
	 * adapter.
	 */
	public boolean initialize() {
		mThis = this;
		if (mBluetoothManager == null) {
			mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
			if (mBluetoothManager == null) {
				Log.e(TAG, "Unable to initialize BluetoothManager.");
				return false;
			}
		}
		
		mBluetoothAdapter = mBluetoothManager.getAdapter();
		if (mBluetoothAdapter == null) {
			Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
			return false;
		}
		
		return true;
	}
	
	/**
	 * Forgets the saved device, then clears canTriggerReconnection before dropping the link, so
	 * the disconnected callback closes instead of reconnecting.
	 */
	public void cancelConnectionAttempt(){
		SharedPreferences.Editor edit=prefs.edit();
		if(prefs.contains(MainActivity.LAST_CONNECTED_DEVICE)){
			edit.remove(MainActivity.LAST_CONNECTED_DEVICE);
			edit.commit();
		}
		canTriggerReconnection=false;
		disconnect();
		close();
	}
	
	/**
	 * Unlike cancelConnectionAttempt, this keeps the saved preference. It forgets
	 * mBluetoothDeviceAddress, so the next connect cannot reuse the GATT object, resets the cached
	 * device info strings, and then pauses one second.
	 */
	public void clearExistingConnection(){
		canTriggerReconnection=false;
		disconnect();
		close();
		mBluetoothDeviceAddress=null;
		
		//reset all static global variables
		DEVICE_MODEL_NUM=null;
		DEVICE_SOFTWARE_REV=null;
		DEVICE_HARDWARE_REV=null;
		DEVICE_FIRMWARE_REV=null;
		try{
			Thread.sleep(1000);
		}catch(Exception e){
			Log.w(TAG, "thread was interrupted");
		}
		
	}
	
	
	/**
	 * Returns true when a GATT connection was started or resumed and false when it could not be;
	 * the outcome of the link itself arrives later in onConnectionStateChange. The system's GATT
	 * connection state for the address picks the path: disconnected starts a connection, and any
	 * other state turns the adapter off to reset it.
	 */
	public boolean connect(String address,String type){
		characteristicWriteQueue.clear();
		writeValueQueue.clear();
		cancelDumpConnTimer();
		// The stale device is removed in this editor but committed only together with the new
		// address in the disconnected branch; on the other return paths the editor is never
		// committed.
		SharedPreferences.Editor edit=prefs.edit();
		if(prefs.contains(MainActivity.LAST_CONNECTED_DEVICE)){
			edit.remove(MainActivity.LAST_CONNECTED_DEVICE);	
		}
		
		canTriggerReconnection=true;
		Log.d(TAG, "trying to connect with address: "+address);
		
		int numDevices=numConnectedDevices();
		Log.d(TAG, "number of connected devices "+numDevices);
		
		// A missing adapter, a null address or disabled Bluetooth is reported as
		// ACTION_GATT_DEVICE_NOT_FOUND.
		if (mBluetoothAdapter == null || address == null ||mBluetoothAdapter.isEnabled()==false) {
			broadcastUpdate(ACTION_GATT_DEVICE_NOT_FOUND);
			Log.e(TAG, "BluetoothAdapter not initialized for addr: " + address);
			return false;
		}
		final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
		int connectionState=mBluetoothManager.getConnectionState(device, android.bluetooth.BluetoothGatt.GATT);


		/**
		 * CONNECTION_STATE_CONNECTING         = 1;
    	 * CONNECTION_STATE_DISCONNECTED       = 0;
    	 * CONNECTION_STATE_DISCONNECTING      = 3;
    	 */
		if(connectionState==BluetoothGatt.STATE_DISCONNECTED){
			
			edit.putString(MainActivity.LAST_CONNECTED_DEVICE, device.getAddress());
			edit.commit();

			// Any connected GATT device is cleared first. This also resets canTriggerReconnection
			// to false until the new link reports connected.
			if(numDevices>0){
				Log.w(TAG, "disconnecting from previously connected devices");
				clearExistingConnection();
				
			}
			
			// Arms the ten-second restart timer. If no connection state change cancels it, it
			// tears the attempt down and connects again.
			if(DevInfo.isSamsung()){
				dumpConn=new DumpConnectionTimer(10);
			}
		

			// Previously connected device.  Try to reconnect.
			if (mBluetoothDeviceAddress != null && address.equals(mBluetoothDeviceAddress)&& mBluetoothGatt != null) {
				// With the same address and a kept GATT object, the object is reused through
				// BluetoothGatt.connect() instead of a new one being opened.
				Log.d(TAG,"Re-use GATT connection");
				if (mBluetoothGatt.connect()) {
					return true;
				} else {
					Log.w(TAG, "GATT re-connect failed.");
					return false;
				}
			}
			if (device == null) {
				Log.w(TAG, "Device not found.  Unable to connect.");
				return false;
			}
			// We want to directly connect to the device, so we are setting the autoConnect
			// parameter to false.
			Log.d(TAG, "Create a new GATT connection.");
			// autoConnect is false, so the stack makes a direct attempt, and every later event
			// goes to mGattCallback.
			mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
			mBluetoothDeviceAddress = address;
		}else{
			// In any state other than disconnected, Bluetooth is turned off and canToggleBTOn is
			// set. The STATE_OFF branch then turns it back on, and the STATE_ON branch retries
			// with mBluetoothDeviceAddress five seconds later.
			mBluetoothAdapter.disable();
			canToggleBTOn=true;
			Log.w(TAG, "device was in connection state "+connectionState+". restarting bt.");
			return false;

		}
		return true;
	}
	
	/**
	 * One-shot timer made per connection attempt; its task runs once, after the given number of
	 * seconds, on the Timer's own thread.
	 */
	private class DumpConnectionTimer{
		Timer timer=new Timer();
		public DumpConnectionTimer(int file_mgmt_timer){
			timer.schedule(new RestartTimer(), file_mgmt_timer*1000);
		}
		
		class RestartTimer extends TimerTask{
			@Override
			public void run(){
					// Runs when no state change arrived in time. The attempt is dropped and
					// closed, mBusy is cleared, and connect is called again for the same address,
					// which may arm a new timer.
					Log.w(TAG, "dumping connection");
					disconnect();
					close();
					mBusy=false;
					connect(mBluetoothDeviceAddress, "");
					timer.cancel();
					timer.purge();
				
			}
		}
		
		
	}
	
	/**
	 * Cancelling only stops the pending task; dumpConn keeps pointing at the cancelled timer until
	 * the next attempt replaces it.
	 */
	private void cancelDumpConnTimer(){
		try{
		if(dumpConn!=null){
			dumpConn.timer.cancel();
			dumpConn.timer.purge();
		}
		}catch(Exception ex){
			ex.printStackTrace();
			Log.w(TAG, "there was no restart timer");
		}
	}
	

    /**
     * Asks the stack to drop the link only when the device is not reported as disconnected. It
     * does not close the GATT object, so close must follow when the link will not be reused.
     */
    public void disconnect() {
        if (mBluetoothAdapter == null || mBluetoothDeviceAddress == null) {
            Log.w(TAG, "disconnect: BluetoothAdapter not initialized");
            return;
        } 
        
        final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(mBluetoothDeviceAddress);
		int connectionState=mBluetoothManager.getConnectionState(device, android.bluetooth.BluetoothGatt.GATT);
		
		/**
		 * CONNECTION_STATE_CONNECTING         = 1;
    	 * CONNECTION_STATE_DISCONNECTED       = 0;
    	 * CONNECTION_STATE_DISCONNECTING      = 3;
    	 */
		
		if(mBluetoothGatt!=null){
			Log.i(TAG, "disconnect");
			if(connectionState!=BluetoothGatt.STATE_DISCONNECTED){
				mBluetoothGatt.disconnect();
			}else{
				Log.w(TAG, "Attempt to disconnect in state: "+connectionState);
			}
	    	
		}
    }

    /**
     * A null GATT object throws inside the try and is only logged. The field is set to null in
     * every case, which makes getBtGatt return null and NotifHandler skip writes.
     */
    public void close() {
        Log.i(TAG, "close");
        try{
        	mBluetoothGatt.close();
        }catch(Exception ex){
        	Log.w(TAG, "gatt was null");
        }finally{
        	mBluetoothGatt = null;
        }
       
    }
	
	public static BluetoothGatt getBtGatt() {
		return mThis != null ? mThis.mBluetoothGatt : null;
	}
	
	public static BluetoothManager getBtManager() {
		return mThis.mBluetoothManager;
	}
	
	public static BTservice getInstance() {
		return mThis;
	}
	
	
	/**
	 * Polls mBusy every 10 ms for about i milliseconds and returns true if it went false in time.
	 * With i = 100 the counter starts at 10 and allows up to nine sleeps; if mBusy stays true, the
	 * counter reaches 0 and the result is false. Any i below 20 leaves no iterations and returns
	 * false.
	 */
	public boolean waitIdle(int i) {
        i /= 10;
        while (--i > 0) {
            if (mBusy) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                	e.printStackTrace();
                }
            } else {
                break;
            }
        }
        return i > 0;
    }
	
	/**
	 * Returns 0 when this service has no GATT object; otherwise it returns the size of the
	 * system's list of GATT-connected devices, not just this service's link.
	 */
	public int numConnectedDevices(){
		int count=0;
		if(mBluetoothGatt!=null){
			List<BluetoothDevice> devList=mBluetoothManager.getConnectedDevices(BluetoothGatt.GATT);
			count=devList.size();
		}
		return count;
	}
	
	/**
	 * Parses space-separated hex tokens into bytes, so "0B 01 05" gives {0x0B, 0x01, 0x05}. Each
	 * token is read as base 16, so a decimal count of 12 appended by NotifHandler is sent as 0x12.
	 * A token that is not hex throws NumberFormatException.
	 */
	byte[] stringToByte(String values) {
		String[] strValues = values.split("\\s+"); // split by whitespace
		byte[] bytes = new byte[strValues.length];
		int i = 0;
		for (String strValue : strValues) {
			bytes[i] = (byte) Integer.parseInt(strValue, 16);
			Log.d("BYTES", "TO BYTES ARRAY: " + bytes[i]);
			i++;
		}
		return bytes;
	}
	
	private static final String NON_VALID_CHARS = "[^\\x20-\\x7E]+"; // matches all non-printable characters
	
	/**
	 * Queues the characteristic with the value already set on it and forces no-response writes. It
	 * returns true once the write is queued, even if the write only starts later.
	 */
	public boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
		if (mBluetoothAdapter == null || mBluetoothGatt == null) {
			Log.w(TAG, "BluetoothAdapter not initialized or device not connected");
			return false;
		}
		
		characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
		characteristicWriteQueue.add(characteristic);
		writeValueQueue.add(characteristic.getValue());
		Log.d(TAG, "characteristic queue size in writeCharacteristic was " + characteristicWriteQueue.size());
		if (characteristicWriteQueue.size() == 1)
			mBluetoothGatt.writeCharacteristic(characteristic);
		return true;
	}
	
	/**
	 * Sets the write type and value, then queues the pair. When more than ten writes are pending
	 * it calls disconnect, but the new entry stays queued.
	 */
	public void writeCharacteristic(BluetoothGattCharacteristic characteristic,byte[] val,Integer writeType) {
		if (mBluetoothAdapter == null || mBluetoothGatt == null) {
			Log.w(TAG, "BluetoothAdapter not initialized or device not connected");
			return;
		}
		
		characteristic.setWriteType(writeType);
		characteristic.setValue(val);
		characteristicWriteQueue.add(characteristic);
		writeValueQueue.add(characteristic.getValue());
		Log.d(TAG, "characteristic queue size in writeCharacteristic was " + characteristicWriteQueue.size());
		if(characteristicWriteQueue.size()>10){
			// too many pending writes: drop the connection
			disconnect();
		}
		if (characteristicWriteQueue.size() == 1)
			mBluetoothGatt.writeCharacteristic(characteristic);
	}
	
	// write will succeed only if the following are true

	public void writeCharacteristic(BluetoothGattCharacteristic characteristic, String Val, Integer writeType) {
		// A null write type falls back to default writes. The write is dropped unless the adapter
		// and GATT object exist and MainActivity.mConnected is true.
		if (characteristic != null) {
			if (writeType == null)
				writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT;
			
			if (mBluetoothAdapter == null || mBluetoothGatt == null||MainActivity.mConnected==false) {
				Log.w(TAG, "BluetoothAdapter not initialized or device not connected");
				return;
			}
			
			characteristic.setWriteType(writeType);
			byte byte_array[] = stringToByte(Val);
			Log.d(TAG, "Characteristic values we are writing?: " + Val);
			
			characteristic.setValue(byte_array);
			characteristicWriteQueue.add(characteristic);
			writeValueQueue.add(characteristic.getValue());
			Log.d(TAG, "characteristic queue size in writeCharacteristic was " + characteristicWriteQueue.size());
			if (characteristicWriteQueue.size() == 1)
				mBluetoothGatt.writeCharacteristic(characteristic);
		} else {
			Log.d(TAG, "characteristic is null, write withing BTservice() was not performed.");
		}
	}
	
	/**
	 * Maps a posted or removed notification to a command on CDPcharacteristic by finding its
	 * package in NotifCategories.AndroidNotifCategories. The matching index picks the command, and
	 * a bit of EnabledCategoryBitMask must be set for it. Nothing is sent while the GATT object is
	 * null or an update is running.
	 */
	public static void NotifHandler(StatusBarNotification sbn, boolean add_or_remove, int notif_count) {
		String packagename = sbn.getPackageName();
		Notification notification = sbn.getNotification();

		Log.d(TAG, "notif handler package name: " + packagename + " What are the contents of notification?: "
				+ notification.describeContents() + "   icon:  " + notification.icon);

		if(getBtGatt()!=null&&inServiceMode==false){
			int i;
			for (i = 0; i < NotifCategories.AndroidNotifCategories.length; i++) {
	
				Log.d(TAG, "package names: " + NotifCategories.AndroidNotifCategories[i]);
				// When add_or_remove is false the count sent is "00"; otherwise notif_count is
				// appended as decimal text and later parsed as hex by stringToByte.
				String count = "00";
	
				if (add_or_remove) {
					// we are setting the count as some number if add or remove are true
					count = String.valueOf(notif_count);
	
				}
	
				// The loop continues after a match, so a package name listed at several indices
				// triggers each matching case.
				if (packagename.equals(NotifCategories.AndroidNotifCategories[i])) {
	
					switch (i) {
					case 0: {
						if ((NotifCategories.EnabledCategoryBitMask & 0x2) >= 1) {
							temp_staticBTservice.writeCharacteristic(BTservice.CDPcharacteristic, "0B 01 " + count,
									BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
							Log.d("category", "Email category: " + sbn.getPackageName());
						}
						break;
					}
					case 7: {
						if ((NotifCategories.EnabledCategoryBitMask & 0x200) >= 1) {
							temp_staticBTservice.writeCharacteristic(BTservice.CDPcharacteristic, "0B 09 " + count,
									BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
						}
						break;
					}
					case 1: {
						
						Log.d("notification_logic", "Icon Was: " + notification.icon);
						// For this entry the icon decides between two commands: the listed
						// missed-call and voicemail icons send one, and any other icon sends the
						// other.
						if ((NotifCategories.EnabledCategoryBitMask & 0x8) >= 1) {
							// missed calls and voicemail are recognized by the icon ID
							if (notification.icon == android.R.drawable.stat_notify_missed_call
									|| notification.icon == 0x7f020082
									|| notification.icon == android.R.drawable.stat_notify_voicemail) {
	
								Log.d("CALL_MISSED or voicemail", "missed call icon write here? : " + count);
								temp_staticBTservice.writeCharacteristic(BTservice.CDPcharacteristic, "0B 04 " + count,
										BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
							} else {
								temp_staticBTservice.writeCharacteristic(BTservice.CDPcharacteristic, "0B 03 " + count,
										BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
							}
						}
						break;
					}
					case 2: {
						if ((NotifCategories.EnabledCategoryBitMask & 0x20) >= 1) {
							temp_staticBTservice.writeCharacteristic(BTservice.CDPcharacteristic, "0B 05 " + count,
									BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
							Log.d(TAG, "private category");
						}
						break;
					}
					case 3: {
						Log.d(TAG, "found alarm category");
						if ((NotifCategories.EnabledCategoryBitMask & 0x80) >= 1) {
							temp_staticBTservice.writeCharacteristic(BTservice.CDPcharacteristic, "0B FC " + count,
									BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
						}
						break;
					}
					case 4: {
						if ((NotifCategories.EnabledCategoryBitMask & 0x80) >= 1) {
							temp_staticBTservice.writeCharacteristic(BTservice.CDPcharacteristic, "0B 07 " + count,
									BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
						}
						break;
					}
					
					case 5: {
						// Indices 5 to 9 share bit 0x200 and the same command, and index 10 is
						// also gated by 0x200, so that one bit enables all six.
						if ((NotifCategories.EnabledCategoryBitMask & 0x200) >= 1) {
							temp_staticBTservice.writeCharacteristic(BTservice.CDPcharacteristic, "0B 09 " + count,
									BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
						}
						break;
					}
					case 6: {
						if ((NotifCategories.EnabledCategoryBitMask & 0x200) >= 1) {
							temp_staticBTservice.writeCharacteristic(BTservice.CDPcharacteristic, "0B 09 " + count,
									BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
						}
						break;
					}
					case 8: {
						if ((NotifCategories.EnabledCategoryBitMask & 0x200) >= 1) {
							temp_staticBTservice.writeCharacteristic(BTservice.CDPcharacteristic, "0B 09 " + count,
									BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
						}
						break;
					}
					case 9: {
						if ((NotifCategories.EnabledCategoryBitMask & 0x200) >= 1) {
							temp_staticBTservice.writeCharacteristic(BTservice.CDPcharacteristic, "0B 09 " + count,
									BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
						}
						break;
					}
					case 10: {
						Log.d(TAG, "found a maii");
						if ((NotifCategories.EnabledCategoryBitMask & 0x200) >= 1) {
							Log.d(TAG, "maii will be changed");
							temp_staticBTservice.writeCharacteristic(BTservice.CDPcharacteristic, "0B 05 " + count,
									BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
						}
						break;
					}
					
					case 11: {
						if ((NotifCategories.EnabledCategoryBitMask & 0x400) >= 1) {
							// This command is sent without the count.
							temp_staticBTservice.writeCharacteristic(BTservice.CDPcharacteristic, "20 63",
									BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);							
						}
						break;
					}
					case 13: {
						if ((NotifCategories.EnabledCategoryBitMask & 0x80) >= 1) {
							Log.d(TAG, "android calendar will be changed");
							temp_staticBTservice.writeCharacteristic(BTservice.CDPcharacteristic, "0B 07 " + count,
									BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
						}
						break;
					}
					case 14: {						
						if ((NotifCategories.EnabledCategoryBitMask & 0x2) >= 1) {
							Log.d(TAG, "android email will be changed");
							temp_staticBTservice.writeCharacteristic(BTservice.CDPcharacteristic, "0B 01 " + count,
									BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
						}
						break;
					}	
					// Index 12 and any index above 14 end up here.
					default:
						// categories without a handler are not passed along
						Log.d(TAG, "no match found for " + i);
						break;
					} // end of switch statement
	
				}
			}
		}else{
			Log.d(TAG, "gatt was unavailable or in service mode");
		}
	}
	
}
