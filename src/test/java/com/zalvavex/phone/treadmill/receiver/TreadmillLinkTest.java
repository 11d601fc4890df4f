/*
 * Runs the app's treadmill link against a Treadmill device object and watches two outputs. One is
 * the broadcasts the app sends, counted per action by a receiver on the application; the other is
 * the frames the app writes, read from treadmill.frames(). Tests connect either through
 * ScanTreadmillDevice or straight through TreadmillLink, then send reports from the treadmill side
 * or set GVariable fields that the app reads. Broadcasts are delivered on the main looper, so the
 * counts change only while it runs, and every test ends with TreadmillLink.reset().
 */
package com.zalvavex.phone.treadmill.receiver;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.zalvavex.phone.treadmill.TestUtil;
import com.zalvavex.phone.treadmill.config.GVariable;
import com.zalvavex.phone.treadmill.service.ScanTreadmillDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import stub.device.Treadmill;
import stub.device.TreadmillLink;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TreadmillLinkTest {
	private Application app;
	private final Map<String, Integer> received = new HashMap<String, Integer>();

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		IntentFilter filter = new IntentFilter();
		for (String action : new String[]{"com.zalvavex.treadmill.connected", "com.zalvavex.treadmill.disconnected",
				"com.zalvavex.receive.speed", "com.zalvavex.receive.slope", "com.zalvavex.treadmill.start.switch"}) {
			filter.addAction(action);
		}
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// merge puts 1 for the first arrival of an action and adds 1 for each later one.
				received.merge(intent.getAction(), 1, Integer::sum);
			}
		}, filter);
	}

	@After
	public void tearDown() throws InterruptedException {
		TreadmillLink.reset();
	}

	/** How many times the app's broadcast arrived (on the main thread, where the screens get them). */
	private int sent(String action) {
		Integer count = received.get(action);
		// An action that never arrived gives 0 instead of unboxing a null.
		return count == null ? 0 : count;
	}

	/** The frames the app writes to the treadmill during the next ms milliseconds. */
	private static List<byte[]> framesDuring(Treadmill treadmill, long ms) throws InterruptedException {
		int from = treadmill.frames().size();
		long end = System.currentTimeMillis() + ms;
		// Idles the main looper every 10 ms so the work the app posts there keeps running for the
		// whole window. Counting from the starting size keeps only the frames added after the call
		// began.
		while (System.currentTimeMillis() < end) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(10);
		}
		List<byte[]> frames = treadmill.frames();
		return frames.subList(from, frames.size());
	}

	private static boolean has(List<byte[]> frames, int... frame) {
		byte[] wanted = new byte[frame.length];
		for (int i = 0; i < frame.length; i++) {
			wanted[i] = (byte) frame[i];
		}
		for (byte[] f : frames) {
			// Whole frames are compared, so a frame that only starts with the wanted bytes does
			// not match.
			if (Arrays.equals(f, wanted)) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void scanFindsTheTreadmillAndConnectsOnThePlainHandshake() {
		Treadmill treadmill = new Treadmill();
		final List<String> found = new ArrayList<String>();
		new ScanTreadmillDevice(app, new ScanTreadmillDevice.SearchListener() {
			@Override
			public void setStatus(String status) {
			}

			@Override
			public void setNewOrOld(boolean newDevice) {
			}

			@Override
			public void setAddress(String address) {
				// As MainActivity.scanTreadmillDevice does
				found.add(address);
				GVariable.treadmillDevice = address;
				if (GVariable.bluetoothLeService != null) {
					GVariable.bluetoothLeService.connect(GVariable.treadmillDevice);
				} else {
					TreadmillLink.bind();
				}
			}
		});
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// A device named Body-Scale is offered first to every registered scan callback, with an
		// empty scan record. found ends up holding only the treadmill's address, so that device is
		// passed over.
		BluetoothDevice scale = adapter.getRemoteDevice("0C:5C:A1:E0:00:01");
		shadowOf(scale).setName("Body-Scale");
		for (BluetoothAdapter.LeScanCallback callback : shadowOf(adapter).getLeScanCallbacks()) {
			callback.onLeScan(scale, -40, new byte[0]);
		}
		// Two advertisements still give one setAddress call, as the found list shows.
		treadmill.advertise();
		treadmill.advertise();

		TestUtil.waitFor(() -> sent("com.zalvavex.treadmill.connected") == 1);
		assertTrue(GVariable.isConnected);
		assertEquals(List.of(Treadmill.ADDRESS), found);
		// No scan callback is left registered once the treadmill has been found.
		assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
		List<byte[]> frames = treadmill.frames();
		assertArrayEquals(new byte[]{0x08, 0x01, 0x01}, frames.get(0));
		assertArrayEquals(new byte[]{0x08, 0x04, 0x01, 0x00, 0x00, 0x01}, frames.get(1));
	}

	@Test
	public void connectsOnTheChallengePathAfterTheAppStartedAgain() throws InterruptedException {
		TreadmillLink.connect(new Treadmill());
		// The app exits (its handshake thread ends) and starts again in the same process.
		TreadmillLink.reset();
		// With challenge(0x10) the app answers with the frame 08 03 CE 3B 8C and never writes the
		// plain 08 04 frame seen in the first test. The connected count reaches 2, one for each
		// connect.
		Treadmill treadmill = new Treadmill().challenge(0x10);
		TreadmillLink.connect(treadmill);
		assertTrue(has(treadmill.frames(), 0x08, 0x03, 0xCE, 0x3B, 0x8C));
		assertFalse(has(treadmill.frames(), 0x08, 0x04, 0x01, 0x00, 0x00, 0x01));
		TestUtil.waitFor(() -> sent("com.zalvavex.treadmill.connected") >= 2);
	}

	@Test
	public void commandsSendSpeedAndSlopeOnlyWhileRunningInThePlayerAndStopOnAFault() throws InterruptedException {
		Treadmill treadmill = new Treadmill();
		TreadmillLink.connect(treadmill);
		treadmill.reportSpeed(0);
		treadmill.reportSlope(0);
		// reportSpeed and reportSlope write GVariable.speed and gradient, as
		// reportsReachGVariableAndTheirBroadcasts shows. The targets are therefore set only after
		// both reports have landed; set earlier, they would be overwritten with 0.
		TestUtil.waitFor(() -> GVariable.isReceiveSpeed && GVariable.isReceiveSlope);
		GVariable.speed = 150;
		GVariable.gradient = 3;
		GVariable.isStart = true;

		// Started, but not in the player: zeros, each of speed and slope about once a second.
		List<byte[]> frames = framesDuring(treadmill, 1500);
		// About one speed frame and one slope frame a second gives 3 frames in 1.5 s, and the
		// range 2 to 4 leaves room for timing. Byte 0 is 0x01 or 0x04, the same as the frames that
		// has() looks for.
		assertTrue(frames.size() + " frames", frames.size() >= 2 && frames.size() <= 4);
		for (byte[] frame : frames) {
			assertTrue(Arrays.toString(frame), frame[0] == 0x01 || frame[0] == 0x04);
			assertEquals(0, frame[2]);
		}
		assertTrue(has(frames, 0x01, 0x01, 0x00) && has(frames, 0x04, 0x01, 0x00));

		GVariable.isInPlayer = true;
		TestUtil.waitFor(() -> treadmill.speed() == 150 && treadmill.slope() == 3);

		GVariable.faultCode = 4;
		// The first 600 ms are dropped so that frames already under way when the fault was set are
		// not judged. After that only the zero-speed frame 01 01 00 may come, and no slope frames
		// at all.
		framesDuring(treadmill, 600);
		frames = framesDuring(treadmill, 1100);
		assertTrue(frames.size() >= 2);
		for (byte[] frame : frames) {
			assertArrayEquals(new byte[]{0x01, 0x01, 0x00}, frame);
		}
	}

	@Test
	public void reportsReachGVariableAndTheirBroadcasts() {
		Treadmill treadmill = new Treadmill();
		TreadmillLink.connect(treadmill);
		treadmill.reportSpeed(150);
		treadmill.reportSlope(7);
		TestUtil.waitFor(() -> GVariable.isReceiveSpeed && GVariable.isReceiveSlope);
		assertEquals(150, GVariable.speed);
		assertEquals(7, GVariable.gradient);
		assertEquals(1, sent("com.zalvavex.receive.speed"));
		assertEquals(1, sent("com.zalvavex.receive.slope"));

		treadmill.reportStart(true);
		TestUtil.waitFor(() -> GVariable.isStart);
		treadmill.reportFault(0);
		treadmill.reportFault(9);
		TestUtil.waitFor(() -> GVariable.faultCode == 9);
		assertFalse(GVariable.isStart);
		assertEquals(2, sent("com.zalvavex.treadmill.start.switch"));

		GVariable.faultCode = 0;
		// Each start report, true or false, adds one start.switch broadcast, so these two bring
		// the count from 2 to 4.
		treadmill.reportStart(true);
		treadmill.reportStart(false);
		TestUtil.waitFor(() -> sent("com.zalvavex.treadmill.start.switch") == 4);
		assertFalse(GVariable.isStart);
	}

	@Test
	public void reconnectsToTheStoredTreadmillWithOneCommandStream() throws InterruptedException {
		Treadmill treadmill = new Treadmill();
		TreadmillLink.connect(treadmill);
		// dropLink ends the link from the treadmill side. The app's reconnect to the stored
		// address then makes links() 2.
		treadmill.dropLink();
		TestUtil.waitFor(() -> sent("com.zalvavex.treadmill.disconnected") == 1);
		TestUtil.waitFor(() -> sent("com.zalvavex.treadmill.connected") == 2);
		assertTrue(GVariable.isConnected);
		assertEquals(2, treadmill.links());
		// One command stream still, not one per handshake.
		List<byte[]> frames = framesDuring(treadmill, 1500);
		assertTrue(frames.size() + " frames", frames.size() >= 2 && frames.size() <= 4);
	}
}
