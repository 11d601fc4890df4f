/*
 * Bound service that owns one GATT connection to a heart-rate sensor and relays it as broadcasts.
 * A client binds through LocalBinder and calls initialize, then connect. On connection the GATT
 * callback starts service discovery; findService then enables notifications on the measurement
 * characteristic and keeps the FFF2 characteristic for WriteValue. Connection changes and
 * discovery go out as the ACTION_GATT_* broadcasts, and each non-empty read or notified value goes
 * out as ACTION_DATA_AVAILABLE with its raw bytes in EXTRA_DATA. mBluetoothGatt is shared by the
 * callback and the public methods; disconnect or unbind closes it and sets it to null, after which
 * the calls that need it return early.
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
import android.os.Binder;
import android.os.IBinder;

import com.zalvavex.phone.treadmill.xinlv.HLog;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class BleHeartRateService extends Service{
	// Intent传递
	public final static String ACTION_GATT_CONNECTED = 
			"com.zalvavex.bluetooth.heartrate.ACTION_GATT_CONNECTED";
	public final static String ACTION_GATT_DISCONNECTED = 
			"com.zalvavex.bluetooth.heartrate.ACTION_GATT_DISCONNECTED";
	public final static String ACTION_GATT_SERVICES_DISCOVERED = 
			"com.zalvavex.bluetooth.heartrate.ACTION_GATT_SERVICES_DISCOVERED";
	public final static String ACTION_DATA_AVAILABLE = 
			"com.zalvavex.bluetooth.heartrate.ACTION_DATA_AVAILABLE";
	/**
	 * Key for the raw byte array in ACTION_DATA_AVAILABLE intents; broadcastData never sends that
	 * action without it.
	 */
	public final static String EXTRA_DATA = 
			"com.zalvavex.bluetooth.heartrate.EXTRA_DATA";
	private static final String TAG = "BleHeartRateService";
	//services
	private static final UUID UUID_ISSC_CHAR_NX=UUID.fromString("00002a37-0000-1000-8000-00805f9b34fb");
	/**
	 * 0x180D is the standard Heart Rate service and 0x2A37 above it is its Heart Rate Measurement
	 * characteristic; findService searches only this service.
	 */
	private static final UUID UUID_HEART_RATE_SERVICE=UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb");
	/**
	 * Taken as the write target only inside the heart-rate service and only if it offers either
	 * write property.
	 */
	private static final UUID UUID_ISSC_CHAR_TX=UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
	/**
	 * Writing ENABLE_NOTIFICATION_VALUE to this descriptor makes the sensor start sending
	 * notifications.
	 */
	private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID
			.fromString("00002902-0000-1000-8000-00805f9b34fb");
	
	private BluetoothManager mBluetoothManager;
	private BluetoothAdapter mBluetoothAdapter;
	private BluetoothGatt mBluetoothGatt;
	/**
	 * Both are set by findService and are not cleared on disconnect; WriteValue also checks
	 * mBluetoothGatt, so nothing is written once the client is closed.
	 */
	public BluetoothGattCharacteristic mNotifyCharacteristic;
	public BluetoothGattCharacteristic mWriteCharacteristic;
	
	/**
	 * Last RSSI stored by onReadRemoteRssi; it stays 0 until the first update_rssi result arrives.
	 */
	private int ble_rssi = 0;
	
	private final BluetoothGattCallback mGattCallback =
			new BluetoothGattCallback() {
			
				// MAIN BLE 状态
				@Override
				public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
					String intentAction;
					HLog.i(TAG, "mGattCallback", "status="+status+"//newState="+newState);
					if (newState == BluetoothProfile.STATE_CONNECTED) {
						intentAction = ACTION_GATT_CONNECTED;
						// Discovery is asynchronous: the logged boolean only says the request was
						// queued, and the result arrives in onServicesDiscovered.
						HLog.i(TAG, "mGattCallback", "discoverServices="+mBluetoothGatt.discoverServices());
						broadcastUpdate(intentAction);//发送广播
					} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
						intentAction = ACTION_GATT_DISCONNECTED;
						// Closing frees the client, so a later connect builds a new one;
						// mBluetoothGatt is already null when receivers get the disconnect
						// broadcast.
						mBluetoothGatt.close();
						mBluetoothGatt = null;
						HLog.i(TAG, "mGattCallback", "Disconnected from GATT server.");
						broadcastUpdate(intentAction);
					}
				}

				// 发现服务
				@Override
				public void onServicesDiscovered(BluetoothGatt gatt, int status) {
					HLog.w(TAG, "onServicesDiscovered", "status="+status);
					// A failed discovery is not retried and sends no SERVICES_DISCOVERED
					// broadcast; only the device's cached UUIDs are checked, for logging.
					if (status == BluetoothGatt.GATT_SUCCESS) {
						findService();						
					} else {
						//发现服务失败
						if (mBluetoothGatt.getDevice().getUuids()==null) {
							HLog.w(TAG, "onServicesDiscovered", "mBluetoothGatt.getDevice().getUuids() == null");
						}					
					}
				}

				// Result of a characteristic read operation
				// Read CallBack
				@Override
				public void onCharacteristicRead(BluetoothGatt gatt,
						BluetoothGattCharacteristic characteristic,
						int status) {
					HLog.w(TAG, "onCharacteristicRead", "characteristic="+Arrays.toString(characteristic.getValue()));
					// Reads and notifications take the same path, so receivers cannot tell a read
					// reply from a notification.
					broadcastData(ACTION_DATA_AVAILABLE, characteristic);
				}
				// Characteristic notification
				// Read CallBack				
				@Override
				public void onCharacteristicChanged(BluetoothGatt gatt,
						BluetoothGattCharacteristic characteristic) {
					broadcastData(ACTION_DATA_AVAILABLE, characteristic);
				}
				//Callback triggered as a result of a characteristic write operation
				@Override
				public void onCharacteristicWrite(BluetoothGatt gatt,
						BluetoothGattCharacteristic characteristic, int status) {
					HLog.i(TAG, "onCharacteristicWrite", "characteristic= "+Arrays.toString(characteristic.getValue()));
				}
				//Callback reporting the result of a descriptor read operation.
				@Override
				public void onDescriptorRead(BluetoothGatt gatt,
						BluetoothGattDescriptor descriptor, int status) {
					HLog.e(TAG, "onDescriptorRead", "onDescriptorRead");
				}
	
				//Callback indicating the result of a descriptor write operation.
				@Override
				public void onDescriptorWrite(BluetoothGatt gatt,
						BluetoothGattDescriptor descriptor, int status) {
					HLog.e(TAG, "onDescriptorWrite", "onDescriptorWrite");
				}
	
				//Callback reporting the RSSI for a remote device connection.
				@Override
				public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
					ble_rssi = rssi;
					HLog.i(TAG, "onReadRemoteRssi", "ble_rssi="+ble_rssi);
				}
	
				//Callback invoked when a reliable write transaction has been completed.
				@Override
				public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
					HLog.e(TAG, "onReliableWriteCompleted", "a="+status);
				}
				};
				
	public void WriteValue(byte[] value) {
		BluetoothGattCharacteristic characteristic = mWriteCharacteristic;			
		if ( mWriteCharacteristic == null) {
			HLog.w(TAG, "WriteValue", "mWriteCharacteristic == null");
			return;
		}
		if (mBluetoothGatt == null) {
			HLog.w(TAG, "WriteValue", "mBluetoothGatt == null");
			return;
		}
		final int charaProp = characteristic.getProperties();
		// Write-without-response is used when the characteristic offers it; otherwise the default
		// acknowledged write is used.
		if ((charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) > 0) {
			characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
		} else {
			characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
		}
		// The bytes are staged on the shared characteristic object and then sent; the write
		// completes later in onCharacteristicWrite.
		characteristic.setValue(value);
		mBluetoothGatt.writeCharacteristic(characteristic);
	}
	
	public void findService(){
		if (mBluetoothGatt == null) {
			HLog.d(TAG,"findService","mBluetoothGatt==null");
			return;
		}
		// Every service is walked, but characteristics are searched only in the 0x180D service.
		List<BluetoothGattService> gattServices = mBluetoothGatt.getServices();
		for (int i=0; i < gattServices.size(); i++) {
			BluetoothGattService gattService = gattServices.get(i);
			HLog.d(TAG, "findService", "gattService.getUuid()="+gattService.getUuid());
			if (UUID_HEART_RATE_SERVICE.equals(gattService.getUuid())) {
				List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
				for (int j=0; j < gattCharacteristics.size(); j++) {
					BluetoothGattCharacteristic gattCharacteristic = gattCharacteristics.get(j);
					
					final int charaProperty = gattCharacteristic.getProperties();
					if (UUID_ISSC_CHAR_NX.equals(gattCharacteristic.getUuid())) {
						HLog.i(TAG, "findService", "UUID_ISSC_CHAR_NX="+gattCharacteristic.getUuid().toString());
						if ((charaProperty & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
							//如果该characteristic支持notify，则保存该characteristic
							mNotifyCharacteristic = gattCharacteristic;
							// Enabling locally is not enough: the descriptor write that follows
							// tells the sensor to notify, and its values then arrive in
							// onCharacteristicChanged.
							mBluetoothGatt.setCharacteristicNotification(gattCharacteristic, true);
							BluetoothGattDescriptor descriptor =
									gattCharacteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
							descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
							mBluetoothGatt.writeDescriptor(descriptor);
						}
					} else if (UUID_ISSC_CHAR_TX.equals(gattCharacteristic.getUuid())) {						
						if ((charaProperty & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0 ||
								(charaProperty & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) > 0) {
							//如果该characteristic支持write， 则保存该characteristic
							HLog.i(TAG, "findService", " UUID_ISSC_CHAR_TX="+gattCharacteristic.getUuid().toString());
							mWriteCharacteristic = gattCharacteristic;
							// SERVICES_DISCOVERED is sent only after a writable FFF2
							// characteristic is stored, so a sensor without one never reports
							// discovery even if notifications were enabled.
							broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED);
						}
					}
				}
			}
		}
	}	

	private void broadcastUpdate(final String action) {
		final Intent intent = new Intent(action);
		sendBroadcast(intent);
	}
	
	public int getRSSI() {
		return ble_rssi;
	}
	
	/**
	 * Asks for the signal strength asynchronously; getRSSI returns it only after onReadRemoteRssi
	 * has stored it.
	 */
	public void update_rssi() {
		if (mBluetoothGatt != null)
		mBluetoothGatt.readRemoteRssi();
	}	

	// Broadcasts the characteristic value when it is not empty
	private void broadcastData(final String action, final BluetoothGattCharacteristic characteristic) {
		final Intent intent = new Intent(action);
		byte[] data = characteristic.getValue();
		// Null or empty values are dropped with no broadcast, so each ACTION_DATA_AVAILABLE
		// carries at least one byte.
		if (data != null && data.length > 0) {
			intent.putExtra(EXTRA_DATA, data);
			sendBroadcast(intent);
		}		
	}
	
	public class LocalBinder extends Binder {
		public BleHeartRateService getService(){
			return BleHeartRateService.this;
		}
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}
	
	/**
	 * Unbinding closes the GATT client, so a client that binds again must call connect again.
	 */
	@Override
	public boolean onUnbind(Intent intent){
		close();
		return super.onUnbind(intent);
	}
	
	private final IBinder mBinder = new LocalBinder();
	
	/**
	 * Must run before connect, which returns false while mBluetoothAdapter is null; the manager is
	 * fetched once and reused on later calls.
	 */
	public boolean initialize(){
		if (mBluetoothManager == null) {
			mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
			if (mBluetoothManager == null) {
				HLog.e(TAG, " initialize()", "Unable to initialize BluetoothManager.");
				return false;
			}
		}
		mBluetoothAdapter = mBluetoothManager.getAdapter();
		if (mBluetoothAdapter == null){
			HLog.e(TAG, " initialize()", "Unable to obtain a BluetoothAdapter.");
			return false;
		}
		return true;
	}
	
	// Connect Remote Device
	public boolean connect(final String address){
		HLog.w(TAG, "connect", "address="+address);
		if(mBluetoothAdapter == null || address == null){
			HLog.w(TAG, "connect", "BluetoothAdapter not initialized or unspecified address.");
			return false;
		}
	
		// For a malformed address, getRemoteDevice throws IllegalArgumentException rather than
		// returning null.
		final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
		if (device == null) {
			HLog.w(TAG, "connect", "Device not found.  Unable to connect.");
			return false;
		}
	
		// 连接 GATT
		if( mBluetoothGatt != null){
			mBluetoothGatt.close();
			mBluetoothGatt = null;
		}
		
		// Any earlier client was closed just above, so only one GATT connection is kept;
		// autoConnect false asks for a direct connection now instead of waiting for the device to
		// appear.
		mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
		HLog.w(TAG, "connect", " device.getBondState()="+device.getBondState());
		// true only means the request was made; the outcome arrives in onConnectionStateChange.
		return true;
	}
	
	public void disconnect(){
		if (mBluetoothAdapter == null || mBluetoothGatt == null) {
			HLog.w(TAG, "disconnect()", "BluetoothAdapter not initialized");
			return;
		}
		// The disconnect is asynchronous; the client is closed and set to null when
		// onConnectionStateChange reports the disconnected state.
		mBluetoothGatt.disconnect();
	}
	
	public void close(){
		if(mBluetoothGatt != null){
			mBluetoothGatt.close();
			mBluetoothGatt = null;
		}
	}
	
	public void readCharacteristic(BluetoothGattCharacteristic characteristic) {
		if (mBluetoothAdapter == null || mBluetoothGatt == null) {
			HLog.w(TAG, "readCharacteristic", "BluetoothAdapter not initialized");
			return;
		}
		mBluetoothGatt.readCharacteristic(characteristic);
	}
	
	public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled){
		if ( mBluetoothAdapter == null || mBluetoothGatt == null) {
			HLog.w(TAG, "setCharacteristicNotification", "BluetoothAdapter not initialized");
			return;
		}
		mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);
	}
	
	public List<BluetoothGattService> getSupportedGattServices(){
		// Returns null, not an empty list, when there is no GATT client.
		if( mBluetoothGatt == null) return null;
		
		return mBluetoothGatt.getServices();
	}
	
}
