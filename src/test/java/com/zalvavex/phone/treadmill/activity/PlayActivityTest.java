/*
 * Tests the run screen, PlayActivity, against a Treadmill from stub.device. It covers speed and
 * slope commands reaching the belt, the upload of a finished run, the start rules (connection,
 * safety notice, safe-lock password), fault handling, and switching off during the countdown. Time
 * is driven by hand: the main looper is idled for the 3-2-1 countdown, and RefreshDataTask.run is
 * called once per second through tick. setUp calls freshRun so each test starts from the same
 * static run state. tearDown resets the treadmill link.
 */
package com.zalvavex.phone.treadmill.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.zalvavex.phone.treadmill.HkApplication;
import com.zalvavex.phone.treadmill.R;
import com.zalvavex.phone.treadmill.TestUtil;
import com.zalvavex.phone.treadmill.bean.MemberInfo;
import com.zalvavex.phone.treadmill.config.GVariable;
import com.zalvavex.phone.treadmill.db.PreferenceUtil;
import com.zalvavex.phone.treadmill.receiver.RefreshDataTask;
import com.zalvavex.phone.treadmill.tts.Speach;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import stub.device.Treadmill;
import stub.device.TreadmillLink;
import stub.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlayActivityTest {

	/**
	 * The server entry of the member that freshRun makes current. The quick start test reads the
	 * uploaded distance from it.
	 */
	private static JSONObject member;

	/** The run state the app keeps in statics as a fresh start has it, a member of the server logged in, the notice seen. */
	static void freshRun() throws Exception {
		// These statics outlive a test, so a previous run's start flag, fault, speed or counters
		// would otherwise carry into this one.
		GVariable.isStart = false;
		GVariable.faultCode = 0;
		GVariable.isFaultDialog = false;
		GVariable.isUpload = false;
		GVariable.speed = GVariable.MIN_SPEED;
		GVariable.gradient = 0;
		GVariable.distance = 0;
		GVariable.calorie = 0;
		RefreshDataTask.mCountSecond = 0;
		RefreshDataTask.MODE = 0;
		RefreshDataTask.setStopTime(0);
		// The phone number is "138" plus nanoTime modulo 100000000, as newMember does with "137",
		// but without locking the store.
		member = StubServer.get().store.addAccount("138" + System.nanoTime() % 100000000, "pw").members.get(0);
		GVariable.currentMember = new MemberInfo();
		GVariable.currentMember.setId(member.getString("msgToken"));
		GVariable.currentMember.setWeight("70");
		// Text-to-speech is started here so tests can read what was spoken through
		// ShadowTextToSpeech.
		Speach.initTts(HkApplication.application);
		// With is_first_use false the safety notice is skipped.
		// startRulesConnectionSafetyNoticeAndSafeLock sets it true to see the notice.
		PreferenceUtil.setBoolean(HkApplication.application, "is_first_use", false);
	}

	/** Connects the stand-in treadmill as the app's start does. */
	static Treadmill connect() {
		Treadmill treadmill = new Treadmill();
		TreadmillLink.connect(treadmill);
		return treadmill;
	}

	static void touch(View view) {
		long now = SystemClock.uptimeMillis();
		// A real down/up pair 10 ms apart is sent instead of performClick, so touch listeners on
		// the view run; idling afterwards runs what they post.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, 1, 1, 0));
		ShadowLooper.idleMainLooper();
	}

	/** Touches the switch and lets the 3-2-1 countdown run. */
	static void startRun(PlayActivity activity) {
		touch(activity.findViewById(R.id.button_switch));
		// Four seconds covers the three one-second countdown steps with a margin.
		ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
		assertTrue(GVariable.isStart);
	}

	/** Runs the one-second task as MainActivity's timer would, n times. */
	static void tick(RefreshDataTask task, int n) {
		for (int i = 0; i < n; i++) {
			task.run();
			// Each tick is followed by idling, so what the task posts to the main thread runs
			// before the next second.
			ShadowLooper.idleMainLooper();
		}
	}

	@Before
	public void setUp() throws Exception {
		freshRun();
	}

	@After
	public void tearDown() throws InterruptedException {
		TreadmillLink.reset();
	}

	@Test
	public void quickStartRunsAtTheSetSpeedAndSlopeAndUploadsTheRun() throws Exception {
		Treadmill treadmill = connect();
		PlayActivity activity = Robolectric.setupActivity(PlayActivity.class);
		RefreshDataTask task = new RefreshDataTask(activity);
		startRun(activity);
		ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
		assertEquals("Start running, please watch your step", tts.getLastSpokenText());
		// 70 speed increments show "8.0" on screen while the treadmill reports 80, and two slope
		// increments give slope 2.
		for (int i = 0; i < 70; i++) {
			activity.findViewById(R.id.speed_add).performClick();
		}
		activity.findViewById(R.id.slope_add).performClick();
		activity.findViewById(R.id.slope_add).performClick();
		assertEquals("8.0", ((TextView) activity.findViewById(R.id.run_speed)).getText().toString());
		TestUtil.waitFor(() -> treadmill.speed() == 80 && treadmill.slope() == 2);
		// 61 ticks are one minute and one second, so the seconds field shows "01" and the distance
		// shows 135.
		tick(task, 61);
		assertEquals("01", ((TextView) activity.findViewById(R.id.text_time_second)).getText().toString());
		assertEquals("135", ((TextView) activity.findViewById(R.id.text_distance)).getText().toString());
		// Touching the switch again stops the run. The belt returns to 0, the server stores
		// distance 135, and the record's time is "1".
		touch(activity.findViewById(R.id.button_switch));
		assertFalse(GVariable.isStart);
		TestUtil.waitFor(() -> treadmill.speed() == 0 && "135".equals(member.optString("distance")));
		assertEquals("1", StubServer.get().last("record").get("time"));
		// After the upload the on-screen distance is reset to 0.
		assertEquals("0", ((TextView) activity.findViewById(R.id.text_distance)).getText().toString());
	}

	@Test
	public void startRulesConnectionSafetyNoticeAndSafeLock() {
		PreferenceUtil.setBoolean(HkApplication.application, "is_first_use", true);
		PlayActivity activity = Robolectric.setupActivity(PlayActivity.class);
		CheckBox button_switch = (CheckBox) activity.findViewById(R.id.button_switch);
		// Without a connection the touch only shows the connect toast: the switch stays off and no
		// dialog opens.
		touch(button_switch);
		assertEquals(activity.getString(R.string.connectmachine), ShadowToast.getTextOfLatestToast());
		assertFalse(button_switch.isChecked());
		assertEquals(0, ShadowDialog.getShownDialogs().size());

		connect();
		touch(button_switch);
		Dialog notice = ShadowDialog.getLatestDialog();
		assertEquals(activity.getString(R.string.saftwarn), ((TextView) notice.findViewById(R.id.text_content)).getText().toString());
		// OK on the safety notice opens the safe-password screen, where "1234" is set. The switch
		// is still off afterwards, so setting the lock does not start a run.
		notice.findViewById(R.id.btn_ok).performClick();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		SetSafePasswordActivity set = Robolectric.buildActivity(SetSafePasswordActivity.class, intent).setup().get();
		((TextView) set.findViewById(R.id.old_password)).setText("1234");
		((TextView) set.findViewById(R.id.new_password)).setText("1234");
		set.findViewById(R.id.submit_button).performClick();
		assertTrue(set.isFinishing());
		assertFalse(button_switch.isChecked());

		// The wrong password "4321" shows passwordnotcorrect and leaves the switch off. "1234"
		// then checks it, and the wrong attempt's toast is still the latest.
		String[] passwords = { "4321", "1234" };
		for (String password : passwords) {
			touch(button_switch);
			Dialog lock = ShadowDialog.getLatestDialog();
			((TextView) lock.findViewById(R.id.edit_text_input)).setText(password);
			lock.findViewById(R.id.btn_ok).performClick();
			ShadowLooper.idleMainLooper();
		}
		assertTrue(button_switch.isChecked());
		assertEquals(activity.getString(R.string.passwordnotcorrect), ShadowToast.getTextOfLatestToast());
		// 50 ms lets the countdown dialog appear before its numbers are read.
		ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
		Dialog countDown = ShadowDialog.getLatestDialog();
		TextView count = (TextView) countDown.findViewById(R.id.count_down_num);
		ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
		// Each second shows and speaks the next number, and isStart stays false until the dialog
		// closes after "1".
		for (String number : new String[] { "3", "2", "1" }) {
			assertEquals(number, count.getText().toString());
			assertEquals(number, tts.getLastSpokenText());
			assertFalse(GVariable.isStart);
			ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		}
		assertFalse(countDown.isShowing());
		assertTrue(GVariable.isStart);
	}

	@Test
	public void treadmillFaultShowsFaultDialogWhoseOkClearsItAndLeaves() {
		Treadmill treadmill = connect();
		PlayActivity activity = Robolectric.setupActivity(PlayActivity.class);
		startRun(activity);
		// Fault code 3 stops the run, unchecks the switch and shows play_fault filled in with 3.
		treadmill.reportFault(3);
		TestUtil.waitFor(() -> GVariable.isFaultDialog);
		assertFalse(GVariable.isStart);
		assertFalse(((CheckBox) activity.findViewById(R.id.button_switch)).isChecked());
		Dialog fault = ShadowDialog.getLatestDialog();
		assertEquals(activity.getString(R.string.play_fault, 3), ((TextView) fault.findViewById(R.id.text_content)).getText().toString());
		// OK on the fault dialog clears faultCode and isFaultDialog and finishes the run screen.
		fault.findViewById(R.id.btn_ok).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(0, GVariable.faultCode);
		assertFalse(GVariable.isFaultDialog);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void switchingOffDuringTheCountdownKeepsTheBeltStopped() {
		connect();
		PlayActivity activity = Robolectric.setupActivity(PlayActivity.class);
		CheckBox button_switch = (CheckBox) activity.findViewById(R.id.button_switch);
		touch(button_switch);
		// After one second of countdown, a second touch switches off. Idling four more seconds
		// passes where the countdown would have ended, and the belt still never starts.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		Dialog countDown = ShadowDialog.getLatestDialog();
		touch(button_switch);
		ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
		assertFalse(GVariable.isStart);
		assertFalse(button_switch.isChecked());
		assertFalse(countDown.isShowing());
	}
}
