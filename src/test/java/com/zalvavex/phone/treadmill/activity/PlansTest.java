/*
 * Tests the plan screens: the catalogue's theme and function tabs, intelligent plans, plan detail,
 * the run that orders a plan, and the completed plans list with its paging footer. Other tests
 * check how these screens handle error or empty replies, an unreachable server and a destroyed
 * screen. Helpers create members on the server and redirect the app's requests by swapping the
 * static Urls.address. Because that address and GVariable are static, every redirect is put back
 * in a finally block, and tearDown resets the treadmill link. Several helpers are package-visible
 * statics.
 */
package com.zalvavex.phone.treadmill.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.zalvavex.phone.treadmill.HkApplication;
import com.zalvavex.phone.treadmill.R;
import com.zalvavex.phone.treadmill.TestUtil;
import com.zalvavex.phone.treadmill.bean.MemberInfo;
import com.zalvavex.phone.treadmill.bean.PlanStep;
import com.zalvavex.phone.treadmill.config.GVariable;
import com.zalvavex.phone.treadmill.network.Urls;
import com.zalvavex.phone.treadmill.receiver.RefreshDataTask;

import androidx.test.platform.app.InstrumentationRegistry;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import stub.device.Treadmill;
import stub.device.TreadmillLink;
import stub.server.RunMethods;
import stub.server.Store;
import stub.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlansTest {

	/** A member of a new account on the stand-in server, made the current one; returns its entry there. */
	static JSONObject newMember() throws Exception {
		Store store = StubServer.get().store;
		JSONObject stored;
		// Holds the store's monitor while the account is added, so this does not interleave with
		// other code that locks the same store.
		synchronized (store) {
			// The phone number is "137" followed by nanoTime modulo 100000000, without zero
			// padding. For example, nanoTime 123456789012 gives "13756789012". members.get(0) is
			// the account's first member.
			stored = store.addAccount("137" + System.nanoTime() % 100000000, "pw").members.get(0);
		}
		MemberInfo member = new MemberInfo();
		// The member's msgToken becomes the app member's id, which the app sends back to the
		// server as its token.
		member.setId(stored.getString("msgToken"));
		member.setWeight("70");
		GVariable.currentMember = member;
		return stored;
	}

	static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/** Points the app's requests at address (e.g. a port where nothing listens) until the returned one is put back. */
	static String reroute(String address) {
		// The previous address is returned so callers can restore it in a finally block.
		String was = Urls.address;
		Urls.address = address;
		return was;
	}

	/**
	 * Opens the screen in touch mode, as on a phone, and waits for the first page of its list, then scrolls to the
	 * footer while the next page fails and again: the page is asked for once more and the footer says all is loaded.
	 */
	static void pageAgainAfterAFailure(Class<? extends Activity> screen, int listId) {
		// Set before the activity is built, so its views start out in touch mode.
		InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
		Activity activity = Robolectric.setupActivity(screen);
		final ListView list = (ListView) activity.findViewById(listId);
		// 11 is a first page of ten rows plus the footer row at position 10.
		TestUtil.waitFor(() -> list.getCount() == 11);
		// Clears earlier toasts so the check below sees only the toast from the failed page.
		ShadowToast.reset();
		String address = reroute("http://127.0.0.1:1/");
		try {
			// Selecting position 10, the footer, is what asks for the next page.
			list.setSelection(10);
			ShadowLooper.idleMainLooper();
			TestUtil.waitFor(() -> activity.getString(R.string.datafail).equals(ShadowToast.getTextOfLatestToast()));
		} finally {
			// Restored in finally, so a timed-out wait does not leave later tests pointed at the
			// dead port.
			Urls.address = address;
		}
		// The same selection, now with the real address, asks for page 2 again. With only ten
		// entries the page is empty and the footer turns to "all loaded".
		list.setSelection(10);
		ShadowLooper.idleMainLooper();
		// getView with no convertView builds a fresh footer for the current state, and its first
		// child holds the status text.
		TextView footer = (TextView) ((ViewGroup) list.getAdapter().getView(10, null, list)).getChildAt(0);
		TestUtil.waitFor(() -> activity.getString(R.string.list_all_loaded).equals(footer.getText().toString()));
	}

	/** Taps the grid's cell and returns the intent of the plan detail screen it opens. */
	private static Intent tap(Activity activity, GridView grid, int position) {
		// The position is passed as both the position and the row id.
		grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(PlanDetailActivity.class.getName(), intent.getComponent().getClassName());
		return intent;
	}

	@After
	public void tearDown() throws InterruptedException {
		TreadmillLink.reset();
	}

	@Test
	public void catalogueTabsAndIntelligentPlansListTheirCoursesAndOpenTheirDetail() {
		// The catalogue is loaded with no current member.
		GVariable.currentMember = null;
		SportsPlanActivity catalogue = Robolectric.setupActivity(SportsPlanActivity.class);
		final GridView theme = (GridView) catalogue.findViewById(R.id.plan_them_gridview);
		final GridView function = (GridView) catalogue.findViewById(R.id.plan_function_gridview);
		TestUtil.waitFor(() -> theme.getAdapter().getCount() == 2);
		View cell = theme.getAdapter().getView(1, null, theme);
		assertEquals("Fat burn", text(cell, R.id.plan_name));
		assertEquals("Effect: Burns fat", text(cell, R.id.plan_effect));
		assertEquals("Distance: 2409m", text(cell, R.id.plan_distance));
		assertEquals("Users: 120", text(cell, R.id.user_number));

		// The function tab hides the theme grid and shows the function grid, which loads its own
		// two courses.
		catalogue.findViewById(R.id.plan_function_rb).performClick();
		assertEquals(View.GONE, theme.getVisibility());
		assertEquals(View.VISIBLE, function.getVisibility());
		TestUtil.waitFor(() -> function.getAdapter().getCount() == 2);
		// Tapping cell 1 passes that course's id "f2" and name to the detail screen.
		Intent detail = tap(catalogue, function, 1);
		assertEquals("f2", detail.getStringExtra("id"));
		assertEquals("Back rehab", detail.getStringExtra("name"));

		IntelligentPlanActivity intelligent = Robolectric.setupActivity(IntelligentPlanActivity.class);
		final GridView suggested = (GridView) intelligent.findViewById(R.id.intelligent_plan_gridview);
		// The intelligent plan screen lists one suggested course, whose id is "i1".
		TestUtil.waitFor(() -> suggested.getAdapter().getCount() == 1);
		assertEquals("i1", tap(intelligent, suggested, 0).getStringExtra("id"));
	}

	@Test
	public void planDetailStartsTheNextSessionWhoseStepsRunAndTheRunOrdersThePlan() throws Exception {
		// freshRun resets the run statics and makes a new member current, and the treadmill is
		// connected before any screen is built.
		PlayActivityTest.freshRun();
		Treadmill treadmill = PlayActivityTest.connect();
		MySportsPlanActivity mine = Robolectric.setupActivity(MySportsPlanActivity.class);
		final View noPlan = mine.findViewById(R.id.layout_no_plan);
		// The new member has no plan, so the no-plan layout shows; adding a plan opens the
		// catalogue and finishes this screen.
		TestUtil.waitFor(() -> noPlan.getVisibility() == View.VISIBLE);
		mine.findViewById(R.id.button_add_plan).performClick();
		assertEquals(SportsPlanActivity.class.getName(), shadowOf(mine).getNextStartedActivity().getComponent().getClassName());
		assertTrue(mine.isFinishing());

		// The detail screen for course t2 is opened directly with the extras the catalogue would
		// pass.
		Intent open = new Intent(HkApplication.application, PlanDetailActivity.class).putExtra("id", "t2").putExtra("name", "Fat burn");
		PlanDetailActivity detail = Robolectric.buildActivity(PlanDetailActivity.class, open).setup().get();
		final GridView sessions = (GridView) detail.findViewById(R.id.plan_detail_gridview);
		TestUtil.waitFor(() -> sessions.getAdapter().getCount() == 2);
		View day2 = sessions.getAdapter().getView(1, null, sessions);
		assertEquals("Day 2", text(day2, R.id.custom_plan_name));
		assertEquals("20", text(day2, R.id.custom_time));
		assertEquals("2.16", text(day2, R.id.custom_distance));
		// Session 0, not yet run, is drawn with plan_detail_item_bg. After the run below it is
		// drawn with plan_detail_item_run_bg.
		assertEquals(R.drawable.plan_detail_item_bg,
				shadowOf(sessions.getAdapter().getView(0, null, sessions).findViewById(R.id.layout_plan_info).getBackground()).getCreatedFromResId());

		detail.findViewById(R.id.button_start).performClick();
		Intent play = shadowOf(detail).getNextStartedActivity();
		// The run intent carries "Fat burn:Day 1" as its title, the course id, time "2", distance
		// "0.24" and the steps. Step 1 has speed 85.
		assertEquals(4, play.getIntExtra("MODE", 0));
		assertEquals("Fat burn:Day 1", play.getStringExtra("planTitle"));
		assertEquals("t2", play.getStringExtra("id"));
		assertEquals("2", play.getStringExtra("time"));
		assertEquals("0.24", play.getStringExtra("distance"));
		ArrayList<PlanStep> steps = play.getParcelableArrayListExtra("runList");
		assertEquals(85, steps.get(1).getSpeed());

		PlayActivity run = Robolectric.buildActivity(PlayActivity.class, play).setup().get();
		// The task is built by hand and driven by tick, so the test decides when each second
		// passes.
		RefreshDataTask task = new RefreshDataTask(run);
		PlayActivityTest.startRun(run);
		// The first tick applies step 0 (speed 60, slope 0), and 60 more ticks reach step 1 (speed
		// 85, slope 2).
		PlayActivityTest.tick(task, 1);
		TestUtil.waitFor(() -> treadmill.speed() == 60 && treadmill.slope() == 0);
		PlayActivityTest.tick(task, 60);
		TestUtil.waitFor(() -> treadmill.speed() == 85 && treadmill.slope() == 2);
		// 1 + 60 + 59 = 120 ticks, and by then the session has ended on its own, so isStart is
		// false.
		PlayActivityTest.tick(task, 59);
		assertFalse(GVariable.isStart);
		final String token = GVariable.currentMember.getId();
		// Other tests also post records, so the wait is for the last record to carry this member's
		// token. Its channelId is the course id t2.
		TestUtil.waitFor(() -> StubServer.get().last("record") != null && token.equals(StubServer.get().last("record").get("msgToken")));
		assertEquals("t2", StubServer.get().last("record").get("channelId"));

		// Reopening My Plans now lists the one course the run ordered.
		mine = Robolectric.setupActivity(MySportsPlanActivity.class);
		final GridView ordered = (GridView) mine.findViewById(R.id.my_plan_gridview);
		TestUtil.waitFor(() -> ordered.getAdapter().getCount() == 1);
		assertEquals("Distance: 2409m", text(ordered.getAdapter().getView(0, null, ordered), R.id.plan_distance));
		open = tap(mine, ordered, 0);
		detail = Robolectric.buildActivity(PlanDetailActivity.class, open).setup().get();
		final GridView again = (GridView) detail.findViewById(R.id.plan_detail_gridview);
		TestUtil.waitFor(() -> again.getAdapter().getCount() == 2);
		// Session 0 is now drawn as run, and Start moves on to Day 2.
		assertEquals(R.drawable.plan_detail_item_run_bg,
				shadowOf(again.getAdapter().getView(0, null, again).findViewById(R.id.layout_plan_info).getBackground()).getCreatedFromResId());
		detail.findViewById(R.id.button_start).performClick();
		assertEquals("Fat burn:Day 2", shadowOf(detail).getNextStartedActivity().getStringExtra("planTitle"));
	}

	@Test
	public void completedPlansPageByTheListFooter() throws Exception {
		JSONObject member = newMember();
		// one run completes the one-session course f1; t1 has three sessions and stays open
		RunMethods.addRun(member, LocalDate.now(), 30, 2000, 100, "t1");
		// Run i lasts i minutes, and the list shows the newest first: row 0 shows the last run
		// (11min), and row 10, after paging, shows the first (1min).
		for (int i = 1; i <= 11; i++) {
			RunMethods.addRun(member, LocalDate.now(), i, 1000, 50, "f1");
		}
		CompletePlanActivity activity = Robolectric.setupActivity(CompletePlanActivity.class);
		final ListView list = (ListView) activity.findViewById(R.id.complete_listview);
		// 11 entries give a first page of ten rows plus the footer.
		TestUtil.waitFor(() -> list.getAdapter().getCount() == 11);
		View newest = list.getAdapter().getView(0, null, list);
		assertEquals("Program: Knee care walk", text(newest, R.id.text_plan_name));
		assertEquals("Total time: 11min", text(newest, R.id.text_total_time));

		// Selecting the footer asks for page 2. That page holds one row, so the footer moves to
		// position 11 and says all is loaded.
		list.setSelection(10);
		ShadowLooper.idleMainLooper();
		TestUtil.waitFor(() -> list.getAdapter().getCount() == 12);
		assertEquals("2", StubServer.get().last("listComplishedPlan").get("page"));
		assertEquals("Total time: 1min", text(list.getAdapter().getView(10, null, list), R.id.text_total_time));
		View footer = list.getAdapter().getView(11, null, list);
		assertEquals(activity.getString(R.string.list_all_loaded), ((TextView) ((ViewGroup) footer).getChildAt(0)).getText().toString());
	}

	@Test
	public void aCatalogueReplyWithNeitherErrorNorResultKeepsTheScreen() {
		FeedBackAndBugReportTest.answeringEmpty(() -> {
			SportsPlanActivity catalogue = Robolectric.setupActivity(SportsPlanActivity.class);
			// Reads the activity's private field istThemTimeOut by reflection and waits for it to
			// be false.
			TestUtil.waitFor(() -> !ReflectionHelpers.<Boolean>getField(catalogue, "istThemTimeOut"));
		});
	}

	@Test
	public void functionPlansReloadedWithAnErrorOrWithoutAResultLeaveAnEmptyGrid() throws Exception {
		GVariable.currentMember = null;
		// "busy" answers with an error message and "empty" with an empty error; both go to the
		// same reload below.
		StubServer.get().registerPath("busy", (type, body) -> new JSONObject().put("error", "Busy"));
		StubServer.get().registerPath("empty", (type, body) -> new JSONObject().put("error", ""));
		SportsPlanActivity catalogue = Robolectric.setupActivity(SportsPlanActivity.class);
		final GridView function = (GridView) catalogue.findViewById(R.id.plan_function_gridview);
		// For each path, the function courses are first loaded normally. The test then switches to
		// the theme tab, redirects to the path and clicks the function tab again to reload.
		for (String path : new String[] { "busy", "empty" }) {
			catalogue.findViewById(R.id.plan_function_rb).performClick();
			TestUtil.waitFor(() -> function.getCount() == 2);
			catalogue.findViewById(R.id.plan_them_rb).performClick();
			// The trailing "?" makes whatever the app appends to the address read as a query, so
			// every request lands on the registered path.
			String address = reroute(StubServer.get().base + path + "?");
			try {
				catalogue.findViewById(R.id.plan_function_rb).performClick();
				TestUtil.waitFor(() -> function.getCount() == 0);
			} finally {
				Urls.address = address;
			}
			((RadioGroup) catalogue.findViewById(R.id.plan_radiogroup)).clearCheck();
		}
	}

	@Test
	public void theLoadingDialogClosesWithTheCatalogueWhileItsRequestRuns() throws Exception {
		CountDownLatch reply = new CountDownLatch(1);
		// The reply is held until the latch opens, for at most 30 seconds, so the request is still
		// running when the screen is destroyed.
		StubServer.get().registerPath("held", (type, body) -> {
			reply.await(30, TimeUnit.SECONDS);
			return new JSONObject().put("error", "Busy");
		});
		String address = reroute(StubServer.get().base + "held?");
		try {
			ActivityController<SportsPlanActivity> catalogue = Robolectric.buildActivity(SportsPlanActivity.class).setup();
			Dialog loading = ShadowDialog.getLatestDialog();
			// Destroying the catalogue while the request runs must close the loading dialog.
			catalogue.pause().stop().destroy();
			assertFalse(loading.isShowing());
		} finally {
			// Opening the latch in finally releases the held server thread even when the test
			// fails.
			reply.countDown();
			Urls.address = address;
		}
	}

	@Test
	public void aFailedPageOfCompletedPlansIsRequestedAgain() throws Exception {
		JSONObject member = newMember();
		// Ten entries fill exactly the first page, so page 2 comes back empty once the server is
		// reachable again.
		for (int i = 1; i <= 10; i++) {
			RunMethods.addRun(member, LocalDate.now(), i, 1000, 50, "f1");
		}
		pageAgainAfterAFailure(CompletePlanActivity.class, R.id.complete_listview);
	}
}
