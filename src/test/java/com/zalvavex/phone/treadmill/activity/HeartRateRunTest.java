/*
 * Robolectric tests of the heart-rate run, with a Scale object as the Bluetooth LE heart-rate
 * device. bluetoothOn makes the shadow phone report LE support and an enabled adapter. serve
 * registers a created BleHeartRateService, so the app's bindService reaches a real instance. One
 * test checks that home stops retrying an unreachable device and unbinds when it closes. The other
 * follows a rate from its notification to the screen and into the run it starts.
 */
package com.zalvavex.phone.treadmill.activity;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.TextView;

import com.zalvavex.phone.treadmill.R;
import com.zalvavex.phone.treadmill.bean.PlanStep;
import com.zalvavex.phone.treadmill.config.GVariable;
import com.zalvavex.phone.treadmill.db.PreferenceUtil;
import com.zalvavex.phone.treadmill.service.BleHeartRateService;
import com.zalvavex.phone.treadmill.xinlv.XinLvDriverActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import stub.device.Scale;
import stub.server.Store;
import stub.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The heart-rate run: the live rate of the device bound as the scale, and the run it starts. */
@RunWith(RobolectricTestRunner.class)
public class HeartRateRunTest {

	/** A phone with Bluetooth LE, switched on. */
	static void bluetoothOn() {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
	}

	/** Bluetooth on, and bindService(service) binds a real, created instance of it. */
	static <T extends Service> T serve(Class<T> service) {
		bluetoothOn();
		Application app = RuntimeEnvironment.getApplication();
		// The service is created first, and the binder it returns for this intent is what
		// bindService hands back for an equal intent.
		T instance = Robolectric.buildService(service).create().get();
		Intent intent = new Intent(app, service);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, service),
				instance.onBind(intent));
		return instance;
	}

	@After
	public void tearDown() throws InterruptedException {
		StartTest.closeScreens();
		// xinlvConnect is static and outlives the test, so it is cleared together with the
		// screens.
		MainActivity.xinlvConnect = false;
	}

	@Test
	public void homeStopsReconnectingTheHeartRateDeviceAndUnbindsItsServiceWhenItCloses() throws Exception {
		serve(BleHeartRateService.class);
		Scale away = new Scale("C8:FD:19:00:00:22");
		// Only the address is saved, and this Scale is never made to advertise or accept a
		// connection.
		PreferenceUtil.setString(RuntimeEnvironment.getApplication(), "key_device_scale", away.device.getAddress());
		StartTest.home().findViewById(R.id.xinlv_mode).performClick();
		// the device is out of reach: home tries it again every 5 s
		ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
		// Counts the gatts made in 6 s of tries every 5 s. After closing, 11 s would allow two
		// more tries, and none may appear.
		int tries = shadowOf(away.device).getBluetoothGatts().size();
		StartTest.closeScreens();
		ShadowLooper.idleMainLooper(11, TimeUnit.SECONDS);
		assertEquals(tries, shadowOf(away.device).getBluetoothGatts().size());
		// Closing home leaves exactly one unbound service connection.
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
	}

	@Test
	public void heartRateShowsAndOkStartsTheRunOnlyWithARateInRange() throws Exception {
		serve(BleHeartRateService.class);
		Scale scale = new Scale("C8:FD:19:00:00:21");
		Store.Account account = StubServer.get().store.addAccount(SignUpAndPasswordTest.newPhone(), "pass");
		// Age 30 sets the ceiling used below: 180 − 30 = 150.
		account.members.get(0).put("weight", "70").put("age", "30");
		LoginTest.login(account.mobile, "pass");
		// the heart rate comes from the device the user binds as the scale on My page
		MyPageTest.bind(Robolectric.setupActivity(MyActivity.class), R.id.layout_scale, scale::advertise);

		// The intent of the started screen is captured first. The connection is accepted while
		// home runs, so xinlvConnect is true before the screen is built.
		Activity home = StartTest.home();
		home.findViewById(R.id.xinlv_mode).performClick();
		Intent open = shadowOf(home).getNextStartedActivity();
		ShadowLooper.idleMainLooper();
		scale.acceptConnection();
		ShadowLooper.idleMainLooper();
		assertTrue(MainActivity.xinlvConnect);
		Activity driver = Robolectric.buildActivity(XinLvDriverActivity.class, open).setup().get();
		assertEquals(View.VISIBLE, driver.findViewById(R.id.treadmill_connected).getVisibility());

		assertTrue(scale.notifyHeartRate(72));
		ShadowLooper.idleMainLooper();
		assertEquals("72", ((TextView) driver.findViewById(R.id.text_xinlv)).getText().toString());
		assertEquals(72, GVariable.heartRate);
		// 72 ≤ 150, so OK starts the run.
		driver.findViewById(R.id.btn_ok).performClick();
		Intent run = shadowOf(driver).getNextStartedActivity();
		assertEquals(".activity.PlayActivity", run.getComponent().getShortClassName());
		assertEquals(5, run.getIntExtra("MODE", 0));
		ArrayList<PlanStep> steps = run.getParcelableArrayListExtra("runList");
		assertEquals(12, steps.size());
		assertEquals(60, steps.get(1).getSpeed());

		// over the fat-burning ceiling (180 - age)
		scale.notifyHeartRate(151);
		ShadowLooper.idleMainLooper();
		// Older intents are cleared, so the null check below sees only this click.
		shadowOf(driver).clearNextStartedActivities();
		driver.findViewById(R.id.btn_ok).performClick();
		// 151 is above 150, so OK shows the asserted toast and starts nothing.
		assertEquals("心率异常", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(driver).getNextStartedActivity());
	}
}
