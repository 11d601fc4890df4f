/*
 * A bound Android service that finds nearby BLE scales and turns their data into weight
 * broadcasts. Callers bind, call initializeB so the adapter is set, and then start scanLeDevice.
 * The scan callback chooses between two paths. In one, advertising data is decoded by the
 * ParseLeAdvData instance built in onCreate, which reports back through the handler. In the other,
 * a GATT connection is opened, services are discovered, findService enables notifications, and
 * each notification is decoded by parseALiWeight. The single mBluetoothGatt field is shared by
 * every path, so only one GATT connection exists at a time; it is cleared when the disconnected
 * callback runs or when close is called.
 */
package com.zalvavex.phone.treadmill.service;

import android.annotation.SuppressLint;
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
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.zalvavex.phone.treadmill.bluetooth.ParseLeAdvData;
import com.zalvavex.phone.treadmill.util.LogUtil;
import com.zalvavex.phone.treadmill.util.udpsender;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class BluetoothScaleService extends Service {

	private final static String TAG = "BluetoothScaleService";

	private BluetoothManager mBluetoothManager;
	private BluetoothAdapter mBluetoothAdapter;
	private BluetoothGatt mBluetoothGatt;

	/**
	 * Address passed to the last connectGatt made by connectBle. It is empty when there is none,
	 * and it is reset by any connection-state change other than connected.
	 */
	private String connectAddress = "";
	/**
	 * Stays null until onCreate runs; the scan callback uses it without a check.
	 */
	private ParseLeAdvData ble = null;

	/**
	 * The no-argument Handler binds to the looper of the thread that creates the service, so
	 * broadcasts from the parser are sent from that thread.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Only messages whose what is 11 are acted on; of their data, only the weight value is
			// re-broadcast.
			if (msg.what == 11) {
				Bundle bundle = msg.getData();
				float BLEWeight = bundle.getFloat("BLEWeight");
				int lock = bundle.getInt("lock");

				Intent intent = new Intent("com.crg.BLE_WEIGHT");
				intent.putExtra("BLEWeight", BLEWeight);
				sendBroadcast(intent);
			}
		};
	};

	
	private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
			
			String name = device.getName();
			String address = device.getAddress();
			// connectBle and getRemoteDevice expect a colon-separated address, so unnamed devices
			// and malformed addresses are dropped here.
			if (name == null || address == null || !address.contains(":")) {
				return;
			}
			
			// An exact name match (ignoring case) always goes the GATT route; its readings then
			// arrive as notifications handled by parseALiWeight.
			if (name.equalsIgnoreCase("Ali_HK_Scal")) {
				connectBle(address);
			} else {
				// For a substring name match, the reading is taken from manufacturer-specific
				// advertising data when present. Without that data it falls back to a GATT
				// connection. Records of 20 bytes or more are ignored.
				if (name.contains("Body-Scale")) {
					byte[] records = ble.adv_report_parse(ParseLeAdvData.BLE_GAP_AD_TYPE_MANUFACTURER_SPECIFIC_DATA, scanRecord);
					if (records == null) {
						connectBle(address);
					} else {
						if (records.length < 20) {
							ble.ParseData(records);
							// Once the advertisement has been decoded, any GATT connection is
							// dropped because it is not needed for this reading.
							close();
						}
					}

				}
			}

		}

	};

	/**
	 * Time of the last connection attempt, in epoch milliseconds. Starting at 0 lets the first
	 * connectBle call pass the throttle.
	 */
	long lastConnectTime = 0;

	/**
	 * Requires initializeB to have set mBluetoothAdapter. If the adapter is off, it is only
	 * switched on and no scan starts, so the caller must call again once Bluetooth is enabled.
	 */
	public void scanLeDevice(boolean enable) {
		Log.i(TAG, "scanLeDevice...enable=" + enable);
		
		
		if (enable) {
			if (mBluetoothAdapter.isEnabled()) {
				mBluetoothAdapter.startLeScan(mLeScanCallback);
			} else {
				mBluetoothAdapter.enable();
			}

		} else {
			mBluetoothAdapter.stopLeScan(mLeScanCallback);
		}
	}

	/**
	 * Connect to the GATT server hosted on the Bluetooth LE device. 蓝牙已经搜索到设备后
	 * 连接到该设备
	 * 
	 * @param address
	 *            The device address of the destination device.
	 * @return Return true if the connection is initiated successfully. The
	 *         connection result is reported asynchronously through the
	 *         {@code BluetoothGattCallback#onConnectionStateChange(android.bluetooth.BluetoothGatt, int, int)}
	 *         callback.
	 */
	public boolean connectBle(String address) {
		boolean ret = false;
		if (address == null || !address.contains(":")) {
			return ret;
		}
		// Scan callbacks repeat for the same device, so attempts are throttled to one per 2000 ms.
		// Example: after an attempt at time T, a call at T+1500 returns false and does nothing,
		// while one at T+2100 proceeds. The timestamp is updated before the later checks, so a
		// failed attempt also restarts the window.
		if (System.currentTimeMillis() - lastConnectTime > 2000) {
			lastConnectTime = System.currentTimeMillis();
			// The disconnect is asynchronous. mBluetoothGatt stays set until the disconnected
			// callback clears it, so the check below returns false this round, and a later attempt
			// after the callback can connect to the new address.
			if (!address.equals(connectAddress)) {
				disconnect();
			}
			final BluetoothDevice device = mBluetoothAdapter == null ? null : mBluetoothAdapter.getRemoteDevice(address);
			if (mBluetoothAdapter == null) {
				Log.w(TAG, "connectBle BluetoothAdapter == null");
				return ret;
			}

			if (device == null) {
				Log.w(TAG, "connectBle Device not found.  Unable to connect.");
				return ret;
			} else {
				// Only one GATT connection is kept, so an existing one blocks any new one.
				if (mBluetoothGatt != null) {
					Log.w(TAG, "connectBlet mBluetoothGatt!=null");
					return ret;
				}
				connectAddress = address;
				// autoConnect is false, so this is a direct connection attempt. Its result arrives
				// in onConnectionStateChange.
				mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
				Log.w(TAG, "connectBle mBluetoothGatt......end");
				ret = true;
			}

		}

		return ret;
	}

	/**
	 * True as soon as connectGatt has been issued, even before the link is actually up.
	 */
	public boolean isConnected() {
		return mBluetoothGatt == null ? false : true;
	}

	public final static String ACTION_GATT_CONNECTED = "com.zalvavex.bluetooth.scale.ACTION_GATT_CONNECTED";
	public final static String ACTION_GATT_DISCONNECTED = "com.zalvavex.bluetooth.scale.ACTION_GATT_DISCONNECTED";
	public final static String ACTION_GATT_SERVICES_DISCOVERED = "com.zalvavex.bluetooth.scale.ACTION_GATT_SERVICES_DISCOVERED";
	public final static String ACTION_DATA_AVAILABLE = "com.zalvavex.bluetooth.scale.ACTION_DATA_AVAILABLE";
	public final static String EXTRA_DATA = "com.zalvavex.bluetooth.scale.EXTRA_DATA";

	private static final UUID UUID_ISSC_CHAR_RX = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
	private static final UUID UUID_ISSC_CHAR_TX = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
	/**
	 * The standard Client Characteristic Configuration descriptor, which must be written to make
	 * the device send notifications.
	 */
	private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	private final static UUID CLIENT_CHARACTERISTIC_ALI = UUID.fromString("00002a9c-0000-1000-8000-00805f9b34fb");

	/**
	 * Runs after successful service discovery and walks every characteristic of every service,
	 * acting on three UUIDs. Field assignments persist across connections.
	 */
	public void findService() {
		Log.w(TAG, "BluetoothScaleService findService ---->");
		if (mBluetoothGatt == null) {
			LogUtil.d(TAG, "findService", "mBluetoothGatt==null");
			return;
		}
		List<BluetoothGattService> gattServices = mBluetoothGatt.getServices();
		for (int i = 0; i < gattServices.size(); i++) {
			BluetoothGattService gattService = gattServices.get(i);
			List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
			for (int j = 0; j < gattCharacteristics.size(); j++) {
				BluetoothGattCharacteristic gattCharacteristic = gattCharacteristics.get(j);
				int charaProp = gattCharacteristic.getProperties();
				if (UUID_ISSC_CHAR_RX.equals(gattCharacteristic.getUuid())) {
					LogUtil.i(TAG, "findService", "UUID_ISSC_CHAR_RX=" + gattCharacteristic.getUuid().toString());
					// Notifications need both the local setCharacteristicNotification call and the
					// enable value written to the device's configuration descriptor.
					if ((charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
						mNotifyCharacteristic = gattCharacteristic;
						mBluetoothGatt.setCharacteristicNotification(gattCharacteristic, true);
						BluetoothGattDescriptor descriptor = gattCharacteristic
								.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
						descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
						mBluetoothGatt.writeDescriptor(descriptor);
					}
				} else if (UUID_ISSC_CHAR_TX.equals(gattCharacteristic.getUuid())) {
					if (((charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0)
							|| (charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) > 0) {
						LogUtil.i(TAG, "findService", " UUID_ISSC_CHAR_TX=" + gattCharacteristic.getUuid().toString());
						mWriteCharacteristic = gattCharacteristic;
						// The services-discovered broadcast is sent only once a writable TX
						// characteristic is stored, so listeners can then call WriteValue.
						broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED);
					}
				} else if (CLIENT_CHARACTERISTIC_ALI.equals(gattCharacteristic.getUuid())) {
					// For this UUID, notification is enabled locally only, with no descriptor
					// write. An initial read is also requested; its value arrives in
					// onCharacteristicRead and is broadcast as raw bytes.
					mNotifyCharacteristic = gattCharacteristic;
					if (mNotifyCharacteristic != null) {
						mBluetoothGatt.setCharacteristicNotification(mNotifyCharacteristic, true);
						mNotifyCharacteristic = null;
						Log.w(TAG, "mNotifyCharacteristic != null");
					}

					mBluetoothGatt.readCharacteristic(gattCharacteristic);
					Log.w(TAG, "readCharacteristic...");

				}
			}
		}

	}

	private void broadcastUpdate(final String action) {
		final Intent intent = new Intent(action);
		sendBroadcast(intent);
	}
	
	/**
	 * Asynchronous; the value arrives in onReadRemoteRssi, which only logs it.
	 */
	public void update_rssi(){
		if(mBluetoothGatt != null){
			mBluetoothGatt.readRemoteRssi();
		}
	}

	/**
	 * Sends nothing when the characteristic value is null or empty.
	 */
	private void broadcastData(final String action, final BluetoothGattCharacteristic characteristic) {
		final Intent intent = new Intent(action);
		byte[] data = characteristic.getValue();
		if (data != null && data.length > 0) {
			intent.putExtra(EXTRA_DATA, data);
			sendBroadcast(intent);
		}
	}

	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			LogUtil.i(TAG, "mGattCallback", "status=" + status + "//newState=" + newState);

			Log.w(TAG, "status=" + status + "//newState=" + newState);
			
			udpsender.getInstance().push("203.0.113.1", 7002, "BluetoothScaleService.onConnectionStateChange().newState=" + newState);

			// Connecting starts service discovery, whose result leads through onServicesDiscovered
			// to findService.
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				String intentAction = ACTION_GATT_CONNECTED;
				LogUtil.i(TAG, "mGattCallback", "discoverServices=" + gatt.discoverServices());
				broadcastUpdate(intentAction);
				udpsender.getInstance().push("203.0.113.1", 7002, "BluetoothScaleServiceBluetoothProfile.STATE_CONNECTED");
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				connectAddress = "";
				String intentAction = ACTION_GATT_DISCONNECTED;
				// Closing and clearing the field here is what lets connectBle open a new
				// connection afterwards.
				gatt.close();
				mBluetoothGatt = null;
				LogUtil.i(TAG, "mGattCallback", "Disconnected from GATT server.");
				broadcastUpdate(intentAction);
				udpsender.getInstance().push("203.0.113.1", 7002, "BluetoothScaleServiceBluetoothProfile.STATE_DISCONNECTED");
			} else {
				// Connecting and disconnecting states only clear the address; the GATT object is
				// kept.
				connectAddress = "";
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			LogUtil.w(TAG, "onServicesDiscovered", "status=" + status);

			Log.w(TAG, "onServicesDiscovered   State=" + status);

			// A failed discovery is not retried; the connection stays open without notifications.
			if (status == BluetoothGatt.GATT_SUCCESS) {
				findService();
			} else {
				if (gatt.getDevice().getUuids() == null) {
					LogUtil.w(TAG, "onServicesDiscovered", "mBluetoothGatt.getDevice().getUuids() == null");
					return;
				}
			}
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			LogUtil.w(TAG, "onCharacteristicRead", "characteristic=" + Arrays.toString(characteristic.getValue()));
			broadcastData(ACTION_DATA_AVAILABLE, characteristic);
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			Log.w(TAG, "onCharacteristicChanged------>");
			// Every enabled notification, whatever its characteristic, goes to parseALiWeight,
			// which filters by length and header.
			byte[] wei = characteristic.getValue();
			parseALiWeight(wei);
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			LogUtil.i(TAG, "onCharacteristicWrite", "characteristic= " + Arrays.toString(characteristic.getValue()));

		}

		@Override
		public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor bd, int status) {
			Log.e(TAG, "onDescriptorRead");

		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor bd, int status) {
			Log.e(TAG, "onDescriptorWrite");

		}

		@Override
		public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
			LogUtil.i(TAG, "onReadRemoteRssi", "ble_rssi=" + rssi);
		}

		@Override
		public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
			LogUtil.e(TAG, "onReliableWriteCompleted", "a=" + status);
		}
	};

	/**
	 * Lets clients in the same process call the service's public methods directly.
	 */
	public class LocalBinder extends Binder {
		public BluetoothScaleService getService() {
			return BluetoothScaleService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	/**
	 * Drops any GATT connection once all clients have unbound.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		close();

		return super.onUnbind(intent);
	}

	private final IBinder mBinder = new LocalBinder();

	/**
	 * Must succeed before scanLeDevice, connect or connectBle. Repeated calls keep the manager but
	 * fetch the adapter again.
	 */
	public boolean initializeB() {

		Log.w(TAG, "initializeB");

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
		} else {
			udpsender.getInstance().push("203.0.113.1", 7002, "BluetoothScaleService.initializeB()");
			return true;
		}

	}

	/**
	 * Unlike connectBle, this has no time throttle and does not update connectAddress. Any
	 * existing GATT is closed at once rather than disconnected.
	 */
	public boolean connect(String address) {
		LogUtil.w(TAG, "connect", "address=" + address);
		udpsender.getInstance().push("203.0.113.1", 7002, "BluetoothScaleService.connect().start");
		Log.w(TAG, "connect------>address=" + address);

		if (mBluetoothAdapter == null || address == null) {
			Log.w(TAG, "BluetoothAdapter not initialized or unspecified address.");
			return false;
		}

		final BluetoothDevice device = (address == null || !address.contains(":")) ? null
				: mBluetoothAdapter.getRemoteDevice(address);
		if (device == null) {
			Log.w(TAG,  "Device not found.  Unable to connect.");
			return false;
		}
		
		if (mBluetoothGatt != null) {
			Log.w(TAG, "mBluetoothGatt------>");
			mBluetoothGatt.close();
			mBluetoothGatt = null;
		} 

		udpsender.getInstance().push("203.0.113.1", 7002, "BluetoothScaleService.connect()");

		mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
		LogUtil.w(TAG, "connect", " device.getBondState()=" + device.getBondState());

		Log.w(TAG, " device.getBondState()=" + device.getBondState());
		return true;
	}

	@Override
	public void onCreate() {
		// The parser gets the handler, so its decoded advertising readings are delivered to
		// handleMessage.
		ble = new ParseLeAdvData(handler);

		Log.w(TAG, " onCreate ---->");
	}

	public void onDestory() {
		Log.w(TAG, "BluetoothScaleService onDestory ---->");
	}

	/**
	 * Only asks for a disconnect; mBluetoothGatt is cleared later in the disconnected callback.
	 */
	public void disconnect() {
		if (mBluetoothAdapter == null || mBluetoothGatt == null) {
			Log.w(TAG, "BluetoothAdapter not initialized");
			return;
		}
		mBluetoothGatt.disconnect();
	}

	/**
	 * Unlike disconnect, this clears mBluetoothGatt immediately, so a new connection can be
	 * started straight away.
	 */
	public void close() {
		if (mBluetoothGatt != null) {
			mBluetoothGatt.disconnect();
		}
		if (mBluetoothGatt == null) {
			return;
		}
		mBluetoothGatt.close();

		mBluetoothGatt = null;
	}

	public void readCharacteristic(BluetoothGattCharacteristic characteristic) {
		if (mBluetoothAdapter == null || mBluetoothGatt == null) {
			Log.w(TAG, "BluetoothAdapter not initialized");
			return;
		}
		mBluetoothGatt.readCharacteristic(characteristic);
	}

	public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
		if (mBluetoothAdapter == null || mBluetoothGatt == null) {
			Log.w(TAG, "BluetoothAdapter not initialized");
			return;
		}
		mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);
	}

	public List<BluetoothGattService> getSupportedGattServices() {
		return mBluetoothGatt == null ? null : mBluetoothGatt.getServices();
	}

	/**
	 * Set by findService and not cleared when the connection ends. WriteValue checks
	 * mBluetoothGatt separately before using them.
	 */
	public BluetoothGattCharacteristic mNotifyCharacteristic;
	public BluetoothGattCharacteristic mWriteCharacteristic;

	public void WriteValue(byte[] value) {
		BluetoothGattCharacteristic characteristic = mWriteCharacteristic;
		if (characteristic == null) {
			LogUtil.w(TAG, "WriteValue", "mWriteCharacteristic == null");
			return;
		}

		final BluetoothGatt gatt = mBluetoothGatt;
		if (gatt == null) {
			LogUtil.w(TAG, "WriteValue", "mBluetoothGatt == null");
			return;
		}

		final int charaProp = characteristic.getProperties();

		// Uses a write without response when the characteristic supports it; otherwise it uses the
		// default acknowledged write.
		if ((charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) > 0) {
			characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
		} else {
			characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
		}

		characteristic.setValue(value);

		mBluetoothGatt.writeCharacteristic(characteristic);
	};

	/**
	 * 解析电子秤发过来的体重数据.
	 * 
	 */
	public void parseALiWeight(byte[] value) {

		// Only 20-byte packets starting with 0x03 0x06 are decoded. The weight is an unsigned
		// little-endian 16-bit value in bytes 11–12, in hundredths. Example: byte 11 = 0x10 and
		// byte 12 = 0x27 give 0x2710 = 10000, which becomes 100.00; the largest value is 655.35.
		if (value != null && value.length == 20) {
			if (value[0] == 0x03 && value[1] == 0x06) {

				int hundredths = value[11] & 0xFF | ((value[12] & 0xFF) << 8);
				float weight = hundredths / 100f;
				Log.w(TAG, "weight =" + weight);

				Intent intent = new Intent("com.crg.ble_service_weight");
				intent.putExtra("bweight", weight);
				sendBroadcast(intent);
			}
		}

	}
}
