/*
 * Stand-in for the Bluetooth body scale ("Body-Scale"), on Robolectric's Bluetooth shadows, as
 * service/BluetoothScaleService reads it. It advertises a weight in its manufacturer data (a 7-byte "KH"
 * frame) to every scan that is running; advertising without that data makes the app connect over GATT,
 * where it offers the FFF1 notify and FFF2 write characteristics and, once the app has switched the
 * notifications on, notifies a weight frame (03 06 ..., hundredths of a kg in bytes 11 and 12).
 * The app reads the one device bound as the scale (key_device_scale) for the heart rate too, as
 * service/BleHeartRateService does: so it also offers the Heart Rate service (0x180D) with the measurement
 * characteristic (0x2A37, notify) and a writable 0xFFF2, and notifies measurements: flags 0x10 (8-bit rate
 * and one RR interval), the rate, the RR interval in 1/1024 s.
 */
package stub.device;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

public class Scale {

	public static final String NAME = "Body-Scale";
	private static final UUID SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
	private static final UUID RX = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
	private static final UUID TX = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
	private static final UUID HEART_RATE = UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb");
	private static final UUID MEASUREMENT = UUID.fromString("00002a37-0000-1000-8000-00805f9b34fb");
	private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	public final BluetoothDevice device;
	private final BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
	private final BluetoothGattCharacteristic rx = new BluetoothGattCharacteristic(RX,
			BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
	private final BluetoothGattService heartRate = new BluetoothGattService(HEART_RATE,
			BluetoothGattService.SERVICE_TYPE_PRIMARY);
	private final BluetoothGattCharacteristic measurement = new BluetoothGattCharacteristic(MEASUREMENT,
			BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);

	public Scale(String address) {
		device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
		shadowOf(device).setName(NAME);
		rx.addDescriptor(new BluetoothGattDescriptor(CCCD,
				BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
		service.addCharacteristic(rx);
		service.addCharacteristic(new BluetoothGattCharacteristic(TX, BluetoothGattCharacteristic.PROPERTY_WRITE,
				BluetoothGattCharacteristic.PERMISSION_WRITE));
		measurement.addDescriptor(new BluetoothGattDescriptor(CCCD,
				BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
		heartRate.addCharacteristic(measurement);
		heartRate.addCharacteristic(new BluetoothGattCharacteristic(TX, BluetoothGattCharacteristic.PROPERTY_WRITE,
				BluetoothGattCharacteristic.PERMISSION_WRITE));
	}

	/** One advertisement carrying the weight: the raw value counts twentieths of a kg. */
	public void advertise(float kg) {
		int raw = Math.round(kg * 20);
		byte high = (byte) (raw >> 8), low = (byte) raw;
		scanned(new byte[] { 0x02, 0x01, 0x06, 0x08, (byte) 0xFF, 0x4B, 0x48, 0x02, 0x00, high, low,
				(byte) (0x02 + high + low), 0x00 });
	}

	/** One advertisement without manufacturer data: the app is to connect. */
	public void advertise() {
		scanned(new byte[] { 0x02, 0x01, 0x06, 0x00 });
	}

	private void scanned(byte[] record) {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		for (BluetoothAdapter.LeScanCallback callback : new ArrayList<BluetoothAdapter.LeScanCallback>(
				shadowOf(adapter).getLeScanCallbacks())) {
			callback.onLeScan(device, -60, Arrays.copyOf(record, 31));
		}
	}

	/** Takes the app's latest connection: the link comes up and the app finds the services. */
	public void acceptConnection() {
		BluetoothGatt gatt = gatt();
		shadowOf(gatt).addDiscoverableService(service);
		shadowOf(gatt).addDiscoverableService(heartRate);
		shadowOf(gatt).notifyConnection(device.getAddress());
	}

	/** Notifies a weight, if the app has switched the notifications on; true if it was sent. */
	public boolean notifyWeight(float kg) {
		int hundredths = Math.round(kg * 100);
		byte[] frame = new byte[20];
		frame[0] = 0x03;
		frame[1] = 0x06;
		frame[11] = (byte) hundredths;
		frame[12] = (byte) (hundredths >> 8);
		return send(rx, frame);
	}

	/** Notifies one heart-rate measurement, if the app has switched those notifications on; true if it was sent. */
	public boolean notifyHeartRate(int bpm) {
		int rr = 60 * 1024 / bpm;
		return send(measurement, new byte[] { 0x10, (byte) bpm, (byte) rr, (byte) (rr >> 8) });
	}

	/** Notifies the value on the latest connection, if the app has switched the characteristic's notifications on. */
	private boolean send(BluetoothGattCharacteristic characteristic, byte[] value) {
		if (!Arrays.equals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, characteristic.getDescriptor(CCCD).getValue())) {
			return false;
		}
		characteristic.setValue(value);
		BluetoothGatt gatt = gatt();
		shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic);
		return true;
	}

	private BluetoothGatt gatt() {
		List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
		return gatts.get(gatts.size() - 1);
	}
}
