/*
 * Tests seed preferences and the stub account before setting up SettingActivity, then judge its
 * effect from preferences, visible views and the activities it starts. The safe-lock switch is
 * driven with raw touch events through touch, while the other switches use performClick. tearDown
 * closes every screen StartTest opened, so none outlives its test.
 */
package com.zalvavex.phone.treadmill.activity;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvavex.phone.treadmill.HkApplication;
import com.zalvavex.phone.treadmill.R;
import com.zalvavex.phone.treadmill.TestUtil;
import com.zalvavex.phone.treadmill.config.GVariable;
import com.zalvavex.phone.treadmill.db.PreferenceUtil;
import com.zalvavex.phone.treadmill.service.BluetoothScaleService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import stub.server.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Settings: the switches, the weight unit, the rows and logging out. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	@After
	public void tearDown() throws InterruptedException {
		StartTest.closeScreens();
	}

	/**
	 * Sends one event at (5, 5) inside the view, with the down time equal to the event time. It
	 * then runs the main looper, so anything the listener posts has happened before the caller
	 * asserts.
	 */
	private static void touch(View view, int action) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 5, 5, 0));
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void eachSwitchIsSavedAndTheSafeLockAsksForAPasswordFirst() {
		HkApplication app = HkApplication.application;
		// Starts with no password and the lock off, so the first tap must refuse to switch the
		// lock on.
		PreferenceUtil.setString(app, "key_safe_lock_pwd", "");
		PreferenceUtil.setBoolean(app, "is_safe_lock", false);
		Activity settings = Robolectric.setupActivity(SettingActivity.class);
		int[] switches = { R.id.update_app_button, R.id.remember_password_button, R.id.switch_speach_button,
				R.id.message_notify_button };
		String[] keys = { "auto_check_update", "is_remember_password", "is_speach", "message_notify" };
		for (int i = 0; i < switches.length; i++) {
			CompoundButton button = settings.findViewById(switches[i]);
			boolean before = button.isChecked();
			button.performClick();
			// The default passed is the old state, so a key that was never written would read back
			// unchanged and fail the check.
			assertEquals(keys[i], !before, PreferenceUtil.getBoolean(app, keys[i], before));
		}

		CompoundButton lock = settings.findViewById(R.id.safe_lock_button);
		// A down then an up make one tap on the lock switch.
		touch(lock, MotionEvent.ACTION_DOWN);
		touch(lock, MotionEvent.ACTION_UP);
		// With no password, the tap opens the set-password screen for a result, and both the
		// switch and its flag stay off.
		assertEquals(".activity.SetSafePasswordActivity", shadowOf(settings).getNextStartedActivityForResult().intent
				.getComponent().getShortClassName());
		assertFalse(lock.isChecked());
		assertFalse(PreferenceUtil.getBoolean(app, "is_safe_lock", false));
		// Once a password is stored, the same tap turns the lock on and saves the flag.
		PreferenceUtil.setString(app, "key_safe_lock_pwd", "1234");
		touch(lock, MotionEvent.ACTION_DOWN);
		touch(lock, MotionEvent.ACTION_UP);
		assertTrue(lock.isChecked());
		assertTrue(PreferenceUtil.getBoolean(app, "is_safe_lock", false));
	}

	@Test
	public void theUnitChosenChangesWhatTheWeighInShows() throws Exception {
		Store.Account account = LoginTest.account();
		// Gives the first member a target of 60 while the unit is still kg.
		account.members.get(0).put("targetWeight", "60");
		PreferenceUtil.setString(HkApplication.application, "key_unit", "kg");
		Activity settings = Robolectric.setupActivity(SettingActivity.class);
		settings.findViewById(R.id.layout_unit).performClick();
		ListView units = ShadowDialog.getLatestDialog().findViewById(R.id.unit_listview);
		// Item 1 of the unit list is lb. The choice shows at once and is saved.
		units.performItemClick(null, 1, 1);
		assertEquals("lb", ((TextView) settings.findViewById(R.id.text_unit)).getText().toString());
		assertEquals("lb", PreferenceUtil.getString(settings, "key_unit", ""));

		HeartRateRunTest.serve(BluetoothScaleService.class);
		Activity weigh = StartTest.open(WeightActuateActivity.class);
		TextView weight = weigh.findViewById(R.id.set_weight);
		// The weigh screen fills this field asynchronously, so the test polls until the 60 appears
		// converted to pounds.
		TestUtil.waitFor(() -> weight.getText().toString().equals("132.2lb"));
	}

	@Test
	public void rowsOpenTheirScreensAndLogoutClearsTheAccount() throws Exception {
		// An empty token means signed out. That hides the logout button and makes the password row
		// open login.
		PreferenceUtil.setString(HkApplication.application, "key_token", "");
		Activity settings = Robolectric.setupActivity(SettingActivity.class);
		assertEquals(View.GONE, settings.findViewById(R.id.logout_button).getVisibility());
		int[] rows = { R.id.layout_instructions, R.id.layout_set_bg, R.id.layout_about_us, R.id.layout_modify_pwd,
				R.id.layout_safe_lock };
		String[] screens = { ".activity.InstructionsActivity", ".activity.SetBackGroundActivity",
				".activity.AboutActivity", ".activity.LoginActivity", ".activity.ModifySafePasswordActivity" };
		// Set before the loop so the safe-lock row opens ModifySafePasswordActivity.
		PreferenceUtil.setString(settings, "key_safe_lock_pwd", "1234");
		for (int i = 0; i < rows.length; i++) {
			settings.findViewById(rows[i]).performClick();
			assertEquals(screens[i], StartTest.opened(settings));
		}

		// After LoginTest.account, the same password row opens ModifyPasswordActivity instead of
		// login.
		LoginTest.account();
		Activity home = StartTest.home();
		settings = Robolectric.setupActivity(SettingActivity.class);
		settings.findViewById(R.id.layout_modify_pwd).performClick();
		assertEquals(".activity.ModifyPasswordActivity", StartTest.opened(settings));
		// Logout finishes both home and settings, empties the member state and the token, and
		// opens login.
		settings.findViewById(R.id.logout_button).performClick();
		assertTrue(home.isFinishing());
		assertTrue(settings.isFinishing());
		assertEquals(null, GVariable.currentMember);
		assertTrue(GVariable.memberList.isEmpty());
		// The default "x" lets the check tell a token reset to an empty string apart from a
		// removed key.
		assertEquals("", PreferenceUtil.getString(settings, "key_token", "x"));
		assertEquals(".activity.LoginActivity", StartTest.opened(settings));
	}
}
