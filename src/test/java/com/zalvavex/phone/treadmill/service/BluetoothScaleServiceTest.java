package com.zalvavex.phone.treadmill.service;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import com.zalvavex.phone.treadmill.HkApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import stub.device.Scale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BluetoothScaleServiceTest {

	private BluetoothScaleService service;

	@Before
	public void startScanning() {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		service = Robolectric.setupService(BluetoothScaleService.class);
		assertTrue(service.initializeB());
		service.scanLeDevice(true);
	}

	private static List<String> broadcasts() {
		List<String> actions = new ArrayList<String>();
		for (Intent intent : shadowOf(HkApplication.application).getBroadcastIntents()) {
			actions.add(intent.getAction());
		}
		return actions;
	}

	private static Intent broadcast(String action) {
		List<Intent> intents = shadowOf(HkApplication.application).getBroadcastIntents();
		for (int i = intents.size() - 1; i >= 0; i--) {
			if (action.equals(intents.get(i).getAction())) {
				return intents.get(i);
			}
		}
		throw new AssertionError("no broadcast " + action + " in " + broadcasts());
	}

	@Test
	public void weightFromTheAdvertisementIsBroadcast() {
		new Scale("C8:FD:19:00:00:01").advertise(72.5f);
		ShadowLooper.idleMainLooper();
		assertEquals(72.5f, broadcast("com.crg.BLE_WEIGHT").getFloatExtra("BLEWeight", 0), 0.001f);
	}

	@Test
	public void weightNotifiedOverGattIsBroadcast() {
		Scale scale = new Scale("C8:FD:19:00:00:02");
		scale.advertise();
		scale.acceptConnection();
		assertTrue(broadcasts().contains(BluetoothScaleService.ACTION_GATT_CONNECTED));
		assertTrue(broadcasts().contains(BluetoothScaleService.ACTION_GATT_SERVICES_DISCOVERED));
		assertTrue(scale.notifyWeight(66.72f));
		assertEquals(66.72f, broadcast("com.crg.ble_service_weight").getFloatExtra("bweight", 0), 0.001f);
	}
}
