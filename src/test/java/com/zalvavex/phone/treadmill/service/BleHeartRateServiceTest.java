/*
 * Connects BleHeartRateService to a Scale device object by its address and lets the scale accept
 * the connection and notify a heart rate of 150. It then reads the broadcasts that Robolectric
 * recorded on the application and checks the connected, services-discovered and data actions,
 * along with the bytes of the data extra.
 */
package com.zalvavex.phone.treadmill.service;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import com.zalvavex.phone.treadmill.HkApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import stub.device.Scale;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BleHeartRateServiceTest {

	@Test
	public void scaleConnectsAndItsHeartRateIsBroadcast() {
		// The adapter is switched on before initialize(), whose result is asserted to be true.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		BleHeartRateService service = Robolectric.setupService(BleHeartRateService.class);
		assertTrue(service.initialize());
		Scale scale = new Scale("C8:FD:19:00:00:10");
		assertTrue(service.connect(scale.device.getAddress()));
		scale.acceptConnection();
		assertTrue(scale.notifyHeartRate(150));

		List<String> actions = new ArrayList<String>();
		Intent data = null;
		for (Intent intent : shadowOf(HkApplication.application).getBroadcastIntents()) {
			actions.add(intent.getAction());
			// The loop keeps the last data broadcast, so a later notification would replace an
			// earlier one.
			if (BleHeartRateService.ACTION_DATA_AVAILABLE.equals(intent.getAction())) {
				data = intent;
			}
		}
		assertTrue(actions.containsAll(List.of(BleHeartRateService.ACTION_GATT_CONNECTED,
				BleHeartRateService.ACTION_GATT_SERVICES_DISCOVERED, BleHeartRateService.ACTION_DATA_AVAILABLE)));
		assertArrayEquals(new byte[] { 0x10, (byte) 150, (byte) 153, 1 }, data.getByteArrayExtra(BleHeartRateService.EXTRA_DATA));
	}
}
