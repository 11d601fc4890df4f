package com.zalvavex.phone.treadmill.activity;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvavex.phone.treadmill.HkApplication;
import com.zalvavex.phone.treadmill.R;
import com.zalvavex.phone.treadmill.TestUtil;
import com.zalvavex.phone.treadmill.bean.MemberInfo;
import com.zalvavex.phone.treadmill.bean.PlanStep;
import com.zalvavex.phone.treadmill.config.GVariable;
import com.zalvavex.phone.treadmill.receiver.RefreshDataTask;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.time.LocalDate;
import java.util.ArrayList;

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
		synchronized (store) {
			stored = store.addAccount("137" + System.nanoTime() % 100000000, "pw").members.get(0);
		}
		MemberInfo member = new MemberInfo();
		member.setId(stored.getString("msgToken"));
		member.setWeight("70");
		GVariable.currentMember = member;
		return stored;
	}

	static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/** Taps the grid's cell and returns the intent of the plan detail screen it opens. */
	private static Intent tap(Activity activity, GridView grid, int position) {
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

		catalogue.findViewById(R.id.plan_function_rb).performClick();
		assertEquals(View.GONE, theme.getVisibility());
		assertEquals(View.VISIBLE, function.getVisibility());
		TestUtil.waitFor(() -> function.getAdapter().getCount() == 2);
		Intent detail = tap(catalogue, function, 1);
		assertEquals("f2", detail.getStringExtra("id"));
		assertEquals("Back rehab", detail.getStringExtra("name"));

		IntelligentPlanActivity intelligent = Robolectric.setupActivity(IntelligentPlanActivity.class);
		final GridView suggested = (GridView) intelligent.findViewById(R.id.intelligent_plan_gridview);
		TestUtil.waitFor(() -> suggested.getAdapter().getCount() == 1);
		assertEquals("i1", tap(intelligent, suggested, 0).getStringExtra("id"));
	}

	@Test
	public void planDetailStartsTheNextSessionWhoseStepsRunAndTheRunOrdersThePlan() throws Exception {
		PlayActivityTest.freshRun();
		Treadmill treadmill = PlayActivityTest.connect();
		MySportsPlanActivity mine = Robolectric.setupActivity(MySportsPlanActivity.class);
		final View noPlan = mine.findViewById(R.id.layout_no_plan);
		TestUtil.waitFor(() -> noPlan.getVisibility() == View.VISIBLE);
		mine.findViewById(R.id.button_add_plan).performClick();
		assertEquals(SportsPlanActivity.class.getName(), shadowOf(mine).getNextStartedActivity().getComponent().getClassName());
		assertTrue(mine.isFinishing());

		Intent open = new Intent(HkApplication.application, PlanDetailActivity.class).putExtra("id", "t2").putExtra("name", "Fat burn");
		PlanDetailActivity detail = Robolectric.buildActivity(PlanDetailActivity.class, open).setup().get();
		final GridView sessions = (GridView) detail.findViewById(R.id.plan_detail_gridview);
		TestUtil.waitFor(() -> sessions.getAdapter().getCount() == 2);
		View day2 = sessions.getAdapter().getView(1, null, sessions);
		assertEquals("Day 2", text(day2, R.id.custom_plan_name));
		assertEquals("20", text(day2, R.id.custom_time));
		assertEquals("2.16", text(day2, R.id.custom_distance));
		assertEquals(R.drawable.plan_detail_item_bg,
				shadowOf(sessions.getAdapter().getView(0, null, sessions).findViewById(R.id.layout_plan_info).getBackground()).getCreatedFromResId());

		detail.findViewById(R.id.button_start).performClick();
		Intent play = shadowOf(detail).getNextStartedActivity();
		assertEquals(4, play.getIntExtra("MODE", 0));
		assertEquals("Fat burn:Day 1", play.getStringExtra("planTitle"));
		assertEquals("t2", play.getStringExtra("id"));
		assertEquals("2", play.getStringExtra("time"));
		assertEquals("0.24", play.getStringExtra("distance"));
		ArrayList<PlanStep> steps = play.getParcelableArrayListExtra("runList");
		assertEquals(85, steps.get(1).getSpeed());

		PlayActivity run = Robolectric.buildActivity(PlayActivity.class, play).setup().get();
		RefreshDataTask task = new RefreshDataTask(run);
		PlayActivityTest.startRun(run);
		PlayActivityTest.tick(task, 1);
		TestUtil.waitFor(() -> treadmill.speed() == 60 && treadmill.slope() == 0);
		PlayActivityTest.tick(task, 60);
		TestUtil.waitFor(() -> treadmill.speed() == 85 && treadmill.slope() == 2);
		PlayActivityTest.tick(task, 59);
		assertFalse(GVariable.isStart);
		final String token = GVariable.currentMember.getId();
		TestUtil.waitFor(() -> StubServer.get().last("record") != null && token.equals(StubServer.get().last("record").get("msgToken")));
		assertEquals("t2", StubServer.get().last("record").get("channelId"));

		mine = Robolectric.setupActivity(MySportsPlanActivity.class);
		final GridView ordered = (GridView) mine.findViewById(R.id.my_plan_gridview);
		TestUtil.waitFor(() -> ordered.getAdapter().getCount() == 1);
		assertEquals("Distance: 2409m", text(ordered.getAdapter().getView(0, null, ordered), R.id.plan_distance));
		open = tap(mine, ordered, 0);
		detail = Robolectric.buildActivity(PlanDetailActivity.class, open).setup().get();
		final GridView again = (GridView) detail.findViewById(R.id.plan_detail_gridview);
		TestUtil.waitFor(() -> again.getAdapter().getCount() == 2);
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
		for (int i = 1; i <= 11; i++) {
			RunMethods.addRun(member, LocalDate.now(), i, 1000, 50, "f1");
		}
		CompletePlanActivity activity = Robolectric.setupActivity(CompletePlanActivity.class);
		final ListView list = (ListView) activity.findViewById(R.id.complete_listview);
		TestUtil.waitFor(() -> list.getAdapter().getCount() == 11);
		View newest = list.getAdapter().getView(0, null, list);
		assertEquals("Program: Knee care walk", text(newest, R.id.text_plan_name));
		assertEquals("Total time: 11min", text(newest, R.id.text_total_time));

		list.setSelection(10);
		ShadowLooper.idleMainLooper();
		TestUtil.waitFor(() -> list.getAdapter().getCount() == 12);
		assertEquals("2", StubServer.get().last("listComplishedPlan").get("page"));
		assertEquals("Total time: 1min", text(list.getAdapter().getView(10, null, list), R.id.text_total_time));
		View footer = list.getAdapter().getView(11, null, list);
		assertEquals(activity.getString(R.string.list_all_loaded), ((TextView) ((ViewGroup) footer).getChildAt(0)).getText().toString());
	}
}
