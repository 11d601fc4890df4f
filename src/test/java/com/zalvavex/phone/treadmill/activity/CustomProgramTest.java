/*
 * Robolectric tests of the custom-program grid and its editor against StubServer. They store, run,
 * add, edit and delete programs, and check both the intents the grid starts and the parameters the
 * server received. The grid always ends with one extra add cell, so its count is the number of
 * programs + 1. Editors are built by hand from the captured startActivityForResult intent. Their
 * result goes back through receiveResult, which makes the grid read the list again.
 */
package com.zalvavex.phone.treadmill.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvavex.phone.treadmill.R;
import com.zalvavex.phone.treadmill.TestUtil;
import com.zalvavex.phone.treadmill.bean.PlanInfo;
import com.zalvavex.phone.treadmill.bean.PlanStep;
import com.zalvavex.phone.treadmill.config.GVariable;
import com.zalvavex.phone.treadmill.network.HttpUtil;
import com.zalvavex.phone.treadmill.network.Urls;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import stub.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CustomProgramTest {

	private CustomModeActivity custom;
	private GridView grid;

	/** Opens the custom programs and waits for the list with this many programs. */
	private void open(final int programs) {
		// Waits for the count including the add cell and, when programs > 0, for the first program
		// to have an id.
		custom = Robolectric.setupActivity(CustomModeActivity.class);
		grid = (GridView) custom.findViewById(R.id.custom_mode_gridview);
		TestUtil.waitFor(() -> grid.getAdapter().getCount() == programs + 1
				&& (programs == 0 || ((PlanInfo) grid.getAdapter().getItem(0)).getId() != null));
	}

	private String name(int position) {
		// Builds the cell's view fresh from the adapter instead of reading what the grid already
		// shows.
		return PlansTest.text(grid.getAdapter().getView(position, null, grid), R.id.custom_plan_name);
	}

	private void click(Activity activity, int id, int times) {
		for (int i = 0; i < times; i++) {
			activity.findViewById(id).performClick();
		}
	}

	/** Runs the program editor that the last startActivityForResult opened, then hands its result back. */
	private AddModeActivity editor(IntentForResult started) {
		return Robolectric.buildActivity(AddModeActivity.class, started.intent).setup().get();
	}

	/**
	 * Resets the toast so the wait sees only this save's toast. The 200 ms idle lets delayed
	 * main-looper work run before waiting for the editor to finish. The editor's result code and
	 * intent then go to the grid as if the editor had returned.
	 */
	private Map<String, String> save(AddModeActivity editor, IntentForResult started, String method) {
		ShadowToast.reset();
		editor.findViewById(R.id.button_submit).performClick();
		TestUtil.waitFor(() -> StubServer.get().last(method) != null && ShadowToast.getLatestToast() != null);
		ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
		TestUtil.waitFor(editor::isFinishing);
		assertEquals("Saved", ShadowToast.getTextOfLatestToast());
		shadowOf(custom).receiveResult(started.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
		return StubServer.get().last(method);
	}

	private Dialog longPress(int position) {
		// Calls the grid's long-click listener directly, with a null view and the position as id,
		// and returns the dialog it shows.
		grid.getOnItemLongClickListener().onItemLongClick(grid, null, position, position);
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void programsAreAddedRunEditedAndDeletedOnTheServer() throws Exception {
		PlansTest.newMember();
		GVariable.currentMember.setWeight("");
		// Stores a program before the grid opens: one step of 5, 6.5 and 2 under attr_1t, attr_1s
		// and attr_1f, owned by the current member's id.
		RequestParams params = new RequestParams();
		params.put("msgToken", GVariable.currentMember.getId());
		params.put("method", "addCustomizedPlan");
		params.put("title", "Kept");
		params.put("attr_1t", 5);
		params.put("attr_1s", 6.5f);
		params.put("attr_1f", 2);
		final AtomicBoolean stored = new AtomicBoolean();
		HttpUtil.get(Urls.address, params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				stored.set(true);
			}
		});
		// The server must have answered before the grid's first load, so the program is in the
		// list.
		TestUtil.waitFor(stored::get);
		open(1);
		assertEquals("Kept", name(0));

		// a tap on the program runs it
		grid.performItemClick(null, 0, 0);
		Intent play = shadowOf(custom).getNextStartedActivity();
		assertEquals(PlayActivity.class.getName(), play.getComponent().getClassName());
		assertEquals(4, play.getIntExtra("MODE", 0));
		assertEquals("Kept", play.getStringExtra("planTitle"));
		assertEquals("5", play.getStringExtra("time"));
		// The numbers match the stored step: 6.5 × 5 / 60 ≈ 0.5417 shows as "0.54", and speed 65
		// is 6.5 × 10.
		assertEquals("0.54", play.getStringExtra("distance"));
		ArrayList<PlanStep> steps = play.getParcelableArrayListExtra("runList");
		assertEquals(65, steps.get(0).getSpeed());
		assertEquals(2, steps.get(0).getSlope());

		// a tap on the last cell adds one: values within the limits, at most 12 steps, a dated default name
		grid.performItemClick(null, 1, 1);
		IntentForResult started = shadowOf(custom).getNextStartedActivityForResult();
		// The add cell starts the editor with request code 1, while editing below uses 2.
		assertEquals(1, started.requestCode);
		AddModeActivity editor = editor(started);
		editor.findViewById(R.id.button_submit).performClick();
		// Saving with no steps yet is refused with the scheme toast.
		assertEquals(editor.getString(R.string.scheme), ShadowToast.getTextOfLatestToast());
		// Taps past the limits stop at them: 40 taps up leave time at 30, 200 leave speed at 15.0
		// and 20 leave gradient at 15.
		click(editor, R.id.button_reduce, 1);
		click(editor, R.id.button_add, 40);
		editor.findViewById(R.id.rb_custom_speed).performClick();
		click(editor, R.id.button_reduce, 1);
		click(editor, R.id.button_add, 200);
		editor.findViewById(R.id.rb_custom_gradient).performClick();
		click(editor, R.id.button_add, 20);
		assertEquals("30", ((TextView) editor.findViewById(R.id.rb_custom_time)).getText().toString());
		assertEquals("15.0", ((TextView) editor.findViewById(R.id.rb_custom_speed)).getText().toString());
		assertEquals("15", ((TextView) editor.findViewById(R.id.rb_custom_gradient)).getText().toString());
		// Gradient goes back to 0 and time to 30 − 28 = 2, so each added step is 2 min at 15.0
		// with gradient 0.
		click(editor, R.id.button_reduce, 20);
		editor.findViewById(R.id.rb_custom_time).performClick();
		click(editor, R.id.button_reduce, 28);
		// The thirteenth add is refused with the limit toast, which leaves 12 steps.
		click(editor, R.id.button_add_item, 13);
		assertEquals(editor.getString(R.string.limit), ShadowToast.getTextOfLatestToast());
		ListView stepList = (ListView) editor.findViewById(R.id.custom_add_plan_listview);
		assertEquals(12, stepList.getAdapter().getCount());
		Map<String, String> sent = save(editor, started, "addCustomizedPlan");
		Calendar today = Calendar.getInstance();
		// The default name is year.month.day-1, with Calendar's zero-based month plus one and no
		// zero padding.
		String dated = today.get(Calendar.YEAR) + "." + (today.get(Calendar.MONTH) + 1) + "." + today.get(Calendar.DAY_OF_MONTH) + "-1";
		assertEquals(dated, sent.get("title"));
		assertEquals("2", sent.get("attr_12t"));
		assertEquals("15.0", sent.get("attr_12s"));
		assertEquals("0", sent.get("attr_12f"));
		// the list is read again, so the new program has its id and is edited on the server
		TestUtil.waitFor(() -> ((PlanInfo) grid.getAdapter().getItem(1)).getId() != null);
		assertEquals(dated, name(1));
		// The cell shows the total time, 12 steps × 2 = 24.
		assertEquals("24", PlansTest.text(grid.getAdapter().getView(1, null, grid), R.id.custom_time));

		// edit: a new name and one step fewer
		longPress(1).findViewById(R.id.button_edit).performClick();
		started = shadowOf(custom).getNextStartedActivityForResult();
		// Long press then Edit opens the same editor with request code 2, loaded with the
		// program's 12 steps.
		assertEquals(2, started.requestCode);
		editor = editor(started);
		stepList = (ListView) editor.findViewById(R.id.custom_add_plan_listview);
		assertEquals(12, stepList.getAdapter().getCount());
		// Deletes the first step with its row's button, so 11 steps × 2 give the 22 below.
		stepList.getAdapter().getView(0, null, stepList).findViewById(R.id.button_delect).performClick();
		((TextView) editor.findViewById(R.id.plan_name)).setText("Hills");
		assertEquals("editCustomizedPlan", save(editor, started, "editCustomizedPlan").get("method"));
		// Reopening reads the list from the server, so the new name and time are what the server
		// kept.
		open(2);
		assertEquals("Hills", name(1));
		assertEquals("22", PlansTest.text(grid.getAdapter().getView(1, null, grid), R.id.custom_time));

		// delete after the confirmation
		Dialog confirm = longPress(1);
		confirm.findViewById(R.id.button_delect).performClick();
		// Confirming closes the dialog, and the grid drops to 1 program plus the add cell.
		assertFalse(confirm.isShowing());
		TestUtil.waitFor(() -> grid.getAdapter().getCount() == 2);
		// A fresh load shows the deletion reached the server, leaving only the program stored
		// first.
		open(1);
		assertEquals("Kept", name(0));
	}

	@Test
	public void anEditedProgramKeepsItsIdWhenTheListIsNotReadAgain() throws Exception {
		PlansTest.newMember();
		open(0);
		// With no programs, position 0 is the add cell.
		grid.performItemClick(null, 0, 0);
		IntentForResult started = shadowOf(custom).getNextStartedActivityForResult();
		AddModeActivity editor = editor(started);
		// Adds one step with the editor's starting values.
		click(editor, R.id.button_add_item, 1);
		save(editor, started, "addCustomizedPlan");
		TestUtil.waitFor(() -> ((PlanInfo) grid.getAdapter().getItem(0)).getId() != null);
		String id = ((PlanInfo) grid.getAdapter().getItem(0)).getId();

		longPress(0).findViewById(R.id.button_edit).performClick();
		started = shadowOf(custom).getNextStartedActivityForResult();
		editor = editor(started);
		ShadowToast.reset();
		editor.findViewById(R.id.button_submit).performClick();
		TestUtil.waitFor(() -> "Saved".equals(ShadowToast.getTextOfLatestToast()));
		// PlansTest.reroute changes Urls.address and returns the old value, which finally restores
		// so later tests reach StubServer. Here the list reload caused by the result fails, as the
		// datafail toast shows.
		String address = PlansTest.reroute("http://127.0.0.1:1/");
		try {
			shadowOf(custom).receiveResult(started.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
			TestUtil.waitFor(() -> custom.getString(R.string.datafail).equals(ShadowToast.getTextOfLatestToast()));
		} finally {
			Urls.address = address;
		}
		// The reload failed, yet the program keeps the id it had before the edit.
		assertEquals(id, ((PlanInfo) grid.getAdapter().getItem(0)).getId());
	}

	@Test
	public void aLongPressSlidOffTheButtonStopsChangingTheValue() {
		AddModeActivity editor = Robolectric.setupActivity(AddModeActivity.class);
		View add = editor.findViewById(R.id.button_add);
		TextView time = (TextView) editor.findViewById(R.id.rb_custom_time);
		// Holds + at (1,1) for a second so repeats change the time. It then moves to (−500, −500),
		// outside the button, before the release, and another second must leave the value as it
		// was.
		add.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		add.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, -500, -500, 0));
		add.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, -500, -500, 0));
		String held = time.getText().toString();
		assertNotEquals("1", held);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals(held, time.getText().toString());
	}
}
