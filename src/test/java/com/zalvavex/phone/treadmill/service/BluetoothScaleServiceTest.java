/*
 * Checks BluetoothScaleService's two weight paths and its debug datagrams. Every test starts with
 * the adapter on, initializeB() done and a scan running. A Scale device object then either
 * advertises a weight, which comes back as com.crg.BLE_WEIGHT, or connects over GATT and notifies
 * one, which comes back as com.crg.ble_service_weight. The last two tests bind the UDP socket that
 * receives the debug lines, read those lines, and reply to them.
 */
package com.zalvavex.phone.treadmill.service;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import com.zalvavex.phone.treadmill.HkApplication;
import com.zalvavex.phone.treadmill.TestUtil;
import com.zalvavex.phone.treadmill.util.udpsender;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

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

	/**
	 * Searches from the end, so the latest broadcast of the action is returned. When there is
	 * none, the error lists every action that was sent, to show what came instead.
	 */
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
		// Idling the main looper runs whatever the scan callback posted there before the broadcast
		// is looked for.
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

	/** The debug datagrams' receiver, on this machine (treadmill.udp.host) at the service's port. */
	private static DatagramSocket debugHost() throws IOException {
		// Port 7002 is fixed, so the bind fails if another socket holds it. The 10 s timeout makes
		// receive throw instead of hanging when no line comes.
		DatagramSocket host = new DatagramSocket(7002, InetAddress.getByName("127.0.0.1"));
		host.setSoTimeout(10000);
		return host;
	}

	private static String receive(DatagramSocket host, DatagramPacket packet) throws IOException {
		host.receive(packet);
		// Only the received length is decoded, using GB2312.
		return new String(packet.getData(), 0, packet.getLength(), "GB2312");
	}

	@Test
	public void debugLinePushedWhileAReplyIsAwaitedIsSent() throws Exception {
		try (DatagramSocket host = debugHost()) {
			DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
			// The initializeB() in startScanning ran before this socket was bound, so its line
			// cannot be read here; calling it again gives a line that can be.
			service.initializeB();
			assertEquals("BluetoothScaleService.initializeB()", receive(host, packet));
			// The host never answers the first line, so this second line is sent while that reply
			// is still awaited.
			service.connect(null);
			assertEquals("BluetoothScaleService.connect().start", receive(host, packet));
		}
	}

	@Test
	public void replyToADebugLineReachesTheListenerAsSent() throws Exception {
		List<String> replies = new CopyOnWriteArrayList<String>();
		// udpsender.getInstance() returns one shared object, so the listener is cleared in finally
		// and cannot reach later tests.
		udpsender.getInstance().set_listenser(replies::add);
		try (DatagramSocket host = debugHost()) {
			DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
			service.initializeB();
			receive(host, packet);
			// The reply is sent back to the address and port the debug line came from.
			host.send(new DatagramPacket(new byte[] { 'O', 'K' }, 2, packet.getSocketAddress()));
			TestUtil.waitFor(() -> !replies.isEmpty());
			assertEquals("OK", replies.get(0));
		} finally {
			udpsender.getInstance().set_listenser(null);
		}
	}
}
