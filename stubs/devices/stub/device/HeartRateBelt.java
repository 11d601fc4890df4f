/*
 * Stand-in for the heart-rate belt, on Robolectric's Bluetooth shadows, as service/BleHeartRateService reads
 * it: the Heart Rate service (0x180D) with the measurement characteristic (0x2A37, notify) and a writable
 * 0xFFF2. Once the app has switched the notifications on, it notifies measurements in the form the app
 * decodes: flags 0x10 (8-bit rate and one RR interval), the rate, the RR interval in 1/1024 s.
 */
package stub.device;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

public class HeartRateBelt {

	private static final UUID SERVICE = UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb");
	private static final UUID MEASUREMENT = UUID.fromString("00002a37-0000-1000-8000-00805f9b34fb");
	private static final UUID TX = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
	private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	public final BluetoothDevice device;
	private final BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
	private final BluetoothGattCharacteristic measurement = new BluetoothGattCharacteristic(MEASUREMENT,
			BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);

	public HeartRateBelt(String address) {
		device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
		shadowOf(device).setName("HeartRate");
		measurement.addDescriptor(new BluetoothGattDescriptor(CCCD,
				BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
		service.addCharacteristic(measurement);
		service.addCharacteristic(new BluetoothGattCharacteristic(TX, BluetoothGattCharacteristic.PROPERTY_WRITE,
				BluetoothGattCharacteristic.PERMISSION_WRITE));
	}

	/** Takes the app's latest connection: the link comes up and the app finds the services. */
	public void acceptConnection() {
		BluetoothGatt gatt = gatt();
		shadowOf(gatt).addDiscoverableService(service);
		shadowOf(gatt).notifyConnection(device.getAddress());
	}

	/** Notifies one measurement, if the app has switched the notifications on; true if it was sent. */
	public boolean notifyHeartRate(int bpm) {
		if (!Arrays.equals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, measurement.getDescriptor(CCCD).getValue())) {
			return false;
		}
		int rr = 60 * 1024 / bpm;
		measurement.setValue(new byte[] { 0x10, (byte) bpm, (byte) rr, (byte) (rr >> 8) });
		BluetoothGatt gatt = gatt();
		shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, measurement);
		return true;
	}

	private BluetoothGatt gatt() {
		List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
		return gatts.get(gatts.size() - 1);
	}
}
