/*
 * Stand-in for the treadmill's BLE module (it advertises as "ESLinker"), which cannot be had here.
 * A plain device on Robolectric's Bluetooth shadows: a service FFF0 with FFF1 (notify, CCCD 2902) and
 * FFF2 (write). It answers the app's opening frame 08 01 01 once per link, on the plain path with
 * 08 04 01 00 00 01, or on the challenge path with 08 03 a a^F5 a^DE, and accepts the answer
 * 08 03 c c^F5 c^42 (c = a^DE) with 08 02 00 00. It keeps the speed (01 01 v) and slope (04 01 g) it is
 * sent and reports in frames of the same shape: 01 speed, 04 slope, 03 start/stop, 02 a fault code.
 * Everything it sends reaches the app on the main looper, as a notification of FFF1, only while the
 * link is up and the app has turned notifications on.
 */
package stub.device;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class Treadmill {
	public static final String NAME = "ESLinker";
	public static final String ADDRESS = "0C:E5:11:00:00:01";
	private static final UUID SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
	private static final UUID RX = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
	private static final UUID TX = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
	private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	public final String address;
	private final BluetoothDevice device;
	private final Handler main = new Handler(Looper.getMainLooper());
	private final List<byte[]> frames = new ArrayList<byte[]>();
	private Integer challenge;
	private int speed, slope, links;
	private boolean answered, accepted;
	private BluetoothGatt gatt;
	private BluetoothGattCallback app;
	private BluetoothGattCharacteristic rx;

	public Treadmill() {
		this(ADDRESS);
	}

	public Treadmill(String address) {
		this.address = address;
		device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
		ShadowBluetoothDevice shadow = Shadow.extract(device);
		shadow.setName(NAME);
		shadow.setGattConnectionInterceptor(this::link);
	}

	/** Answers the handshake on the challenge path with challenge byte a. */
	public Treadmill challenge(int a) {
		challenge = a;
		return this;
	}

	/** Hands one advertisement to every LE scan the app runs. */
	public void advertise() {
		byte[] name = NAME.getBytes(StandardCharsets.US_ASCII);
		byte[] record = new byte[5 + name.length];
		record[0] = 2;
		record[1] = 0x01;
		record[2] = 0x06;
		record[3] = (byte) (name.length + 1);
		record[4] = 0x09;
		System.arraycopy(name, 0, record, 5, name.length);
		ShadowBluetoothAdapter adapter = Shadow.extract(BluetoothAdapter.getDefaultAdapter());
		for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(adapter.getLeScanCallbacks())) {
			callback.onLeScan(device, -50, record);
		}
	}

	public void reportSpeed(int tenths) {
		speed = tenths;
		send(0x01, 0x01, tenths);
	}

	public void reportSlope(int value) {
		slope = value;
		send(0x04, 0x01, value);
	}

	public void reportStart(boolean running) {
		send(0x03, 0x01, running ? 1 : 0);
	}

	public void reportFault(int code) {
		send(0x02, 0x01, code);
	}

	/** Loses the link, as when the treadmill is switched off or out of reach. */
	public void dropLink() {
		main.post(() -> {
			ShadowBluetoothGatt shadow = Shadow.extract(gatt);
			shadow.notifyDisconnection(address);
		});
	}

	/** The frames the app wrote, oldest first. */
	public synchronized List<byte[]> frames() {
		return new ArrayList<byte[]>(frames);
	}

	/** The last speed set, in tenths of km/h. */
	public synchronized int speed() {
		return speed;
	}

	public synchronized int slope() {
		return slope;
	}

	/** How many times the app has opened a GATT link to it. */
	public synchronized int links() {
		return links;
	}

	private synchronized void link(BluetoothGatt newGatt) {
		final ShadowBluetoothGatt shadow = Shadow.extract(newGatt);
		BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(RX,
				BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
		notify.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
		service.addCharacteristic(notify);
		service.addCharacteristic(new BluetoothGattCharacteristic(TX, BluetoothGattCharacteristic.PROPERTY_WRITE
				| BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE));
		shadow.addDiscoverableService(service);
		shadow.allowCharacteristicNotification(notify);
		app = shadow.getGattCallback();
		shadow.setGattCallback(new Relay(app));
		gatt = newGatt;
		rx = notify;
		answered = false;
		accepted = false;
		links++;
		main.post(() -> {
			if (!shadow.isClosed()) {
				shadow.notifyConnection(address);
			}
		});
	}

	/** A frame the app wrote (on whichever thread it wrote from). */
	private synchronized void received(byte[] frame) {
		frames.add(frame);
		if (Arrays.equals(frame, new byte[]{0x08, 0x01, 0x01}) && !answered) {
			answered = true;
			if (challenge == null) {
				send(0x08, 0x04, 0x01, 0x00, 0x00, 0x01);
			} else {
				send(0x08, 0x03, challenge, challenge ^ 0xF5, challenge ^ 0xDE);
			}
		} else if (frame.length == 5 && frame[0] == 0x08 && frame[1] == 0x03 && challenge != null && !accepted) {
			int c = challenge ^ 0xDE;
			if (Arrays.equals(frame, bytes(0x08, 0x03, c, c ^ 0xF5, c ^ 0x42))) {
				accepted = true;
				send(0x08, 0x02, 0x00, 0x00);
			}
		} else if (frame.length == 3 && frame[0] == 0x01 && frame[1] == 0x01) {
			speed = frame[2] & 0xFF;
		} else if (frame.length == 3 && frame[0] == 0x04 && frame[1] == 0x01) {
			slope = frame[2] & 0xFF;
		}
	}

	private void send(int... values) {
		final byte[] frame = bytes(values);
		main.post(() -> {
			BluetoothGatt to;
			BluetoothGattCallback callback;
			BluetoothGattCharacteristic characteristic;
			synchronized (Treadmill.this) {
				to = gatt;
				callback = app;
				characteristic = rx;
			}
			if (to == null || !((ShadowBluetoothGatt) Shadow.extract(to)).isConnected()
					|| !Arrays.equals(characteristic.getDescriptor(CCCD).getValue(),
					BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
				return;
			}
			characteristic.setValue(frame);
			callback.onCharacteristicChanged(to, characteristic, frame);
		});
	}

	private static byte[] bytes(int... values) {
		byte[] frame = new byte[values.length];
		for (int i = 0; i < values.length; i++) {
			frame[i] = (byte) values[i];
		}
		return frame;
	}

	/** Passes the shadow's callbacks on to the app's, and hands the device what the app writes. */
	private class Relay extends BluetoothGattCallback {
		private final BluetoothGattCallback app;

		Relay(BluetoothGattCallback app) {
			this.app = app;
		}

		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			app.onConnectionStateChange(gatt, status, newState);
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			app.onServicesDiscovered(gatt, status);
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			app.onDescriptorWrite(gatt, descriptor, status);
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			received(characteristic.getValue().clone());
			app.onCharacteristicWrite(gatt, characteristic, status);
		}
	}
}
