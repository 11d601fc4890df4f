/*
 * Drives the time, distance and heat goal modes and the single-run plan mode from their entry
 * screens into PlayActivity against a stub treadmill, and checks that each run stops exactly at
 * its goal. Each test takes the Intent the entry screen would start, builds PlayActivity from it
 * by hand, and advances the run with PlayActivityTest.tick on a RefreshDataTask bound to that
 * activity. setUp connects a fresh stub treadmill before every test. tearDown resets the static
 * TreadmillLink so no connection carries into the next test.
 */
package com.zalvavex.phone.treadmill.activity;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.zalvavex.phone.treadmill.R;
import com.zalvavex.phone.treadmill.TestUtil;
import com.zalvavex.phone.treadmill.config.GVariable;
import com.zalvavex.phone.treadmill.receiver.RefreshDataTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import stub.device.Treadmill;
import stub.device.TreadmillLink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RunModesTest {

	/**
	 * The connected stub device. The single-run test polls its speed and slope to see which plan
	 * step the app has sent.
	 */
	private Treadmill treadmill;

	@Before
	public void setUp() throws Exception {
		PlayActivityTest.freshRun();
		treadmill = PlayActivityTest.connect();
	}

	@After
	public void tearDown() throws InterruptedException {
		TreadmillLink.reset();
	}

	/** Enters text in the goal dialog that the image opens and presses OK; returns the dialog. */
	private static Dialog enterGoal(GoalSettingModeActivity activity, int image, String text) {
		activity.findViewById(image).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.edit_text_input)).setText(text);
		dialog.findViewById(R.id.btn_ok).performClick();
		// Runs the work the click posted to the main looper, such as a toast or the start of the
		// next activity, before the caller asserts on it.
		ShadowLooper.idleMainLooper();
		return dialog;
	}

	@Test
	public void goalEntriesAreRefusedWhenEmptyWithLeadingZeroOrUnderTheMinimum() {
		GoalSettingModeActivity activity = Robolectric.setupActivity(GoalSettingModeActivity.class);
		// Each row holds a goal image, the prompt whose toast must appear, and entries to refuse:
		// an empty one, one with a leading zero, and one under the minimum. For example, 99 is
		// refused for distance, while the next test accepts 100.
		Object[][] cases = { { R.id.time, R.string.inputtime, new String[] { "", "05", "0" } },
				{ R.id.meter, R.string.inputdistance, new String[] { "", "0100", "99" } },
				{ R.id.heat, R.string.inputkcal, new String[] { "", "010", "9" } } };
		for (Object[] c : cases) {
			for (String text : (String[]) c[2]) {
				// Cleared for every entry, so the latest toast can only come from this entry.
				ShadowToast.reset();
				Dialog dialog = enterGoal(activity, (Integer) c[0], text);
				assertTrue(text, dialog.isShowing());
				assertEquals(activity.getString((Integer) c[1]), ShadowToast.getTextOfLatestToast());
				// A refused entry leaves the dialog open, so it is closed by hand before the next
				// case.
				dialog.dismiss();
			}
		}
		// None of the refused entries may have started PlayActivity.
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void goalRunsEndAtTheirGoal() {
		GoalSettingModeActivity goals = Robolectric.setupActivity(GoalSettingModeActivity.class);
		// goal image, entry, extra, MODE, seconds to reach it at 9 km/h (2.5 m/s, 70 kg: 11.7 kcal/min)
		Object[][] cases = { { R.id.time, "1", "time", 2, 60 }, { R.id.meter, "100", "distance", 1, 40 },
				{ R.id.heat, "10", "heat", 3, 52 } };
		for (Object[] c : cases) {
			// An accepted entry closes the dialog and starts PlayActivity, with the entry under
			// the row's extra key and the row's MODE number.
			assertFalse(enterGoal(goals, (Integer) c[0], (String) c[1]).isShowing());
			Intent intent = shadowOf(goals).getNextStartedActivity();
			assertEquals(c[1], intent.getStringExtra((String) c[2]));
			assertEquals(c[3], intent.getIntExtra("MODE", 0));
			PlayActivity activity = Robolectric.buildActivity(PlayActivity.class, intent).setup().get();
			assertTrue(((TextView) activity.findViewById(R.id.play_title)).getText().toString().contains((String) c[1]));
			RefreshDataTask task = new RefreshDataTask(activity);
			PlayActivityTest.startRun(activity);
			// Set after startRun, so every tick moves the run at the speed the row's seconds were
			// worked out for.
			GVariable.speed = 90;
			int seconds = (Integer) c[4];
			// One tick short of the goal the run is still on, and the next tick ends it. For
			// example, 100 m at 2.5 m/s takes 40 ticks, and 10 kcal at 11.7 kcal/min needs about
			// 51.3 s, so it is first reached on the 52nd tick.
			PlayActivityTest.tick(task, seconds - 1);
			assertTrue(GVariable.isStart);
			PlayActivityTest.tick(task, 1);
			assertFalse(GVariable.isStart);
			// Ending the run also turns the start/stop switch off.
			assertFalse(((CheckBox) activity.findViewById(R.id.button_switch)).isChecked());
		}
	}

	@Test
	public void singleRunPlanComesFromTheServerAndRunsThroughItsSteps() {
		SingleRunActivity list = Robolectric.setupActivity(SingleRunActivity.class);
		GridView grid = (GridView) list.findViewById(R.id.single_run_gridview);
		// The plan list arrives from the stub server asynchronously, so the test polls the grid
		// until all three plans are in.
		TestUtil.waitFor(() -> grid.getAdapter().getCount() == 3);
		View cell = grid.getAdapter().getView(0, null, grid);
		assertEquals("Warm-up", ((TextView) cell.findViewById(R.id.custom_plan_name)).getText().toString());
		grid.performItemClick(cell, 0, 0);
		Intent intent = shadowOf(list).getNextStartedActivity();
		// Choosing a plan starts PlayActivity in MODE 4.
		assertEquals(4, intent.getIntExtra("MODE", 0));
		PlayActivity activity = Robolectric.buildActivity(PlayActivity.class, intent).setup().get();
		RefreshDataTask task = new RefreshDataTask(activity);
		PlayActivityTest.startRun(activity);
		PlayActivityTest.tick(task, 1);
		// The first tick sends the plan's first step to the device. That write is asynchronous, so
		// the test polls the stub until it lands.
		TestUtil.waitFor(() -> treadmill.speed() == 30 && treadmill.slope() == 0);
		// After 60 more ticks, 61 in all, the second step is on the device.
		PlayActivityTest.tick(task, 60);
		TestUtil.waitFor(() -> treadmill.speed() == 50 && treadmill.slope() == 2);
		// With 58 more ticks, 119 in all, the run is still on. The 120th tick ends it.
		PlayActivityTest.tick(task, 58);
		assertTrue(GVariable.isStart);
		PlayActivityTest.tick(task, 1);
		assertFalse(GVariable.isStart);
	}
}
