/*
 * Owns the app's single BLE GATT connection to the treadmill and exposes it to clients through
 * LocalBinder. initialize must succeed before connect. After connect, the callback starts service
 * discovery, and findService enables notifications on RX and stores TX for WriteValue. Every GATT
 * event becomes a broadcast, which the service's own receiver handles; it is registered in
 * onCreate and removed in onDestroy. Incoming frames travel as byte arrays in EXTRA_DATA, and
 * unbinding closes the GATT.
 */
package com.zalvavex.phone.treadmill.service;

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
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import com.zalvavex.phone.treadmill.receiver.GattUpdateReceiver;
import com.zalvavex.phone.treadmill.util.LogUtil;

import java.util.UUID;

/**
 * Bound service for the treadmill. It turns GATT callbacks into broadcasts under the treadmill
 * action names, which its GattUpdateReceiver handles: handshake, reports and reconnects.
 */
public class BluetoothTreadmillService extends Service {
	/**
	 * Sender and receiver share these action names through the filter built in onCreate; renaming
	 * either side breaks delivery.
	 */
	public final static String ACTION_GATT_CONNECTED = "com.zalvavex.bluetooth.treadmill.ACTION_GATT_CONNECTED";
	public final static String ACTION_GATT_DISCONNECTED = "com.zalvavex.bluetooth.treadmill.ACTION_GATT_DISCONNECTED";
	public final static String ACTION_GATT_SERVICES_DISCOVERED = "com.zalvavex.bluetooth.treadmill.ACTION_GATT_SERVICES_DISCOVERED";
	public final static String ACTION_DATA_AVAILABLE = "com.zalvavex.bluetooth.treadmill.ACTION_DATA_AVAILABLE";
	public final static String EXTRA_DATA = "com.zalvavex.bluetooth.treadmill.EXTRA_DATA";
	private static final String TAG = "BluetoothTreadmillService";

	/**
	 * RX is the characteristic the treadmill notifies on and TX the one commands are written to;
	 * findService matches both by UUID.
	 */
	private static final UUID UUID_ISSC_CHAR_RX = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
	private static final UUID UUID_ISSC_CHAR_TX = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
	/**
	 * The standard Client Characteristic Configuration descriptor; writing
	 * ENABLE_NOTIFICATION_VALUE to it makes the peripheral actually send notifications.
	 */
	private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	private BluetoothManager mBluetoothManager;
	private BluetoothAdapter mBluetoothAdapter;
	/**
	 * Null whenever no connection is open. It is set by connect and cleared both by close and by
	 * the disconnect callback.
	 */
	private BluetoothGatt mBluetoothGatt;
	/**
	 * Not cleared on disconnect, but WriteValue also needs a non-null GATT, so writes stop once
	 * the link drops.
	 */
	private BluetoothGattCharacteristic mWriteCharacteristic;
	private final GattUpdateReceiver mGattUpdateReceiver = new GattUpdateReceiver();
	private final IBinder mBinder = new LocalBinder();

	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			LogUtil.i(TAG, "mGattCallback", "status=" + status + "//newState=" + newState);
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				// Discovery starts before CONNECTED is broadcast; its result arrives later in
				// onServicesDiscovered.
				LogUtil.i(TAG, "mGattCallback", "discoverServices=" + gatt.discoverServices());
				broadcastUpdate(ACTION_GATT_CONNECTED);
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				// The GATT is closed on every disconnect, whether requested or not, so
				// reconnecting always needs a new connect call.
				gatt.close();
				mBluetoothGatt = null;
				broadcastUpdate(ACTION_GATT_DISCONNECTED);
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			LogUtil.w(TAG, "onServicesDiscovered", "status=" + status);
			// A failed discovery broadcasts nothing, so SERVICES_DISCOVERED never arrives for this
			// connection.
			if (status == BluetoothGatt.GATT_SUCCESS) {
				findService(gatt);
			}
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			byte[] data = characteristic.getValue();
			// Each notification is one frame from the treadmill.
			if (data != null && data.length > 0) {
				// Null or empty values are dropped, so receivers never get a zero-length frame.
				Intent intent = new Intent(ACTION_DATA_AVAILABLE);
				intent.putExtra(EXTRA_DATA, data);
				sendBroadcast(intent);
			}
		}
	};

	/**
	 * Turns on notifications of the RX characteristic and keeps the TX one. SERVICES_DISCOVERED is
	 * sent once TX is there, since the handshake starts writing on it.
	 */
	private void findService(BluetoothGatt gatt) {
		// Walks every characteristic of every service, so a matching UUID in more than one service
		// is acted on each time.
		for (BluetoothGattService gattService : gatt.getServices()) {
			for (BluetoothGattCharacteristic gattCharacteristic : gattService.getCharacteristics()) {
				int charaProp = gattCharacteristic.getProperties();
				if (UUID_ISSC_CHAR_RX.equals(gattCharacteristic.getUuid())
						&& (charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
					// Both steps are needed. setCharacteristicNotification only enables delivery
					// on the phone; the descriptor write tells the treadmill to start sending.
					gatt.setCharacteristicNotification(gattCharacteristic, true);
					BluetoothGattDescriptor descriptor = gattCharacteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
					descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
					gatt.writeDescriptor(descriptor);
				} else if (UUID_ISSC_CHAR_TX.equals(gattCharacteristic.getUuid())
						&& ((charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0
						|| (charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) > 0)) {
					mWriteCharacteristic = gattCharacteristic;
					// Broadcast each time a suitable TX characteristic is found; the descriptor
					// write started for RX may still be pending at that moment.
					broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED);
				}
			}
		}
	}

	private void broadcastUpdate(final String action) {
		sendBroadcast(new Intent(action));
	}

	/**
	 * Lets clients in the same process call the service's methods directly once bound.
	 */
	public class LocalBinder extends Binder {
		public BluetoothTreadmillService getService() {
			return BluetoothTreadmillService.this;
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		IntentFilter filter = new IntentFilter();
		filter.addAction(ACTION_GATT_CONNECTED);
		filter.addAction(ACTION_GATT_DISCONNECTED);
		filter.addAction(ACTION_GATT_SERVICES_DISCOVERED);
		filter.addAction(ACTION_DATA_AVAILABLE);
		// The export flag exists from API 33 on. NOT_EXPORTED makes this receiver ignore
		// broadcasts from other apps, while the service's own broadcasts still arrive.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(mGattUpdateReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(mGattUpdateReceiver, filter);
		}
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(mGattUpdateReceiver);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Closing on unbind ties the link's lifetime to the last bound client.
		close();
		return super.onUnbind(intent);
	}

	public boolean initialize() {
		// The manager is looked up once, but the adapter is fetched again on every call.
		if (mBluetoothManager == null) {
			mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
			if (mBluetoothManager == null) {
				LogUtil.e(TAG, "initialize", "Unable to initialize BluetoothManager.");
				return false;
			}
		}
		mBluetoothAdapter = mBluetoothManager.getAdapter();
		if (mBluetoothAdapter == null) {
			LogUtil.e(TAG, "initialize", "Unable to obtain a BluetoothAdapter.");
			return false;
		}
		return true;
	}

	/**
	 * Drops any open GATT and starts one direct attempt; the result comes as a broadcast.
	 */
	public boolean connect(String address) {
		LogUtil.w(TAG, "connect", "address=" + address);
		// Returns false until initialize has succeeded or when no address is given. An address
		// that is not a valid Bluetooth address makes getRemoteDevice throw
		// IllegalArgumentException.
		if (mBluetoothAdapter == null || address == null) {
			return false;
		}
		BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
		// Closing first keeps at most one GATT open at a time.
		close();
		// autoConnect false makes one direct attempt that gives up after a timeout, instead of
		// waiting for the device to appear.
		mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
		return true;
	}

	public void close() {
		if (mBluetoothGatt != null) {
			mBluetoothGatt.close();
			mBluetoothGatt = null;
		}
	}

	/**
	 * Called from the handshake thread and the command timer. Does nothing without an open GATT
	 * and a TX characteristic.
	 */
	public void WriteValue(byte[] value) {
		// Both fields are copied into locals so a disconnect on the callback thread cannot null
		// them between the check and the write.
		BluetoothGattCharacteristic characteristic = mWriteCharacteristic;
		BluetoothGatt gatt = mBluetoothGatt;
		if (characteristic == null || gatt == null) {
			LogUtil.w(TAG, "WriteValue", "not connected");
			return;
		}
		// Uses write without response when the characteristic allows it; otherwise it uses a write
		// the treadmill acknowledges.
		if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) > 0) {
			characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
		} else {
			characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
		}
		characteristic.setValue(value);
		gatt.writeCharacteristic(characteristic);
	}
}
