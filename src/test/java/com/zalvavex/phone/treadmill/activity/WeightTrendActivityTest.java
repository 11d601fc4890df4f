/*
 * Checks the weight trend screen against a stub member of 175 cm, age 30 and target 68 kg with
 * three weighings. It covers the day, week and month charts of weight and BMI, the body figures
 * shown beside them, the pound conversion, and the refusal when nobody is logged in. logIn() makes
 * a fresh member current before each test, and the screen then requests its data from the stub
 * server. show() waits until the last detailWeight request has the wanted type and the weight
 * chart has the wanted number of labels; only then are values read.
 */
package com.zalvavex.phone.treadmill.activity;

import android.widget.TextView;

import com.zalvavex.phone.treadmill.HkApplication;
import com.zalvavex.phone.treadmill.R;
import com.zalvavex.phone.treadmill.TestUtil;
import com.zalvavex.phone.treadmill.bean.MemberInfo;
import com.zalvavex.phone.treadmill.config.GVariable;
import com.zalvavex.phone.treadmill.db.PreferenceUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;


import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import lecho.lib.hellocharts.model.AxisValue;
import lecho.lib.hellocharts.model.LineChartData;
import lecho.lib.hellocharts.model.PointValue;
import lecho.lib.hellocharts.view.LineChartView;
import stub.server.StubServer;
import stub.server.Store;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WeightTrendActivityTest {

	/** A member of 175 cm, 30 years, target 68 kg, with three weighings (newest first, as the server keeps them). */
	static MemberInfo weighedMember() throws Exception {
		Store store = StubServer.get().store;
		JSONObject member;
		synchronized (store) {
			// The store is shared with the stub server's thread, so it is changed under its lock;
			// the nanoTime suffix gives each call a new phone number.
			member = store.addAccount("139" + System.nanoTime() % 100000000, "pw").members.get(0);
			member.put("height", "175").put("age", "30").put("gender", "男").put("waistline", "80").put("hipline", "95")
					.put("targetWeight", "68");
			JSONArray records = new JSONArray();
			records.put(new JSONObject().put("id", "r3").put("date", "2025-03-12").put("time", "08:00").put("weight", "72.0"));
			records.put(new JSONObject().put("id", "r2").put("date", "2025-03-10").put("time", "08:00").put("weight", "73.0"));
			records.put(new JSONObject().put("id", "r1").put("date", "2025-02-20").put("time", "08:00").put("weight", "74.0"));
			member.put("appListWeightResult", new JSONObject().put("listRecordWeight", records));
		}
		MemberInfo info = new MemberInfo();
		// Only the id, taken from the stored member's msgToken, and a nickname are set locally;
		// every figure the tests check comes from the server copy.
		info.setId(member.getString("msgToken"));
		info.setNick("Ann");
		return info;
	}

	private WeightTrendActivity activity;

	@Before
	public void logIn() throws Exception {
		GVariable.currentMember = weighedMember();
		PreferenceUtil.setString(HkApplication.application, "key_unit", "kg");
	}

	private List<String> labels(int chart) {
		List<String> labels = new ArrayList<String>();
		LineChartData data = ((LineChartView) activity.findViewById(chart)).getLineChartData();
		for (AxisValue value : data.getAxisXBottom().getValues()) {
			labels.add(new String(value.getLabelAsChars()));
		}
		return labels;
	}

	private List<Float> points(int chart) {
		// Idles a second first so that pending main-looper work has run before the points are
		// read.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		List<Float> points = new ArrayList<Float>();
		for (PointValue value : ((LineChartView) activity.findViewById(chart)).getLineChartData().getLines().get(0).getValues()) {
			points.add(value.getY());
		}
		return points;
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private void show(final String type, final int size) {
		// Both conditions are needed: the request type shows which view was asked for, and the
		// label count shows that its answer has been drawn.
		TestUtil.waitFor(() -> type.equals(StubServer.get().last("detailWeight").get("type")) && labels(R.id.chart_weight).size() == size);
	}

	@Test
	public void dayWeekAndMonthViewsDrawWeightAndBmiWithBodyFigures() {
		activity = Robolectric.buildActivity(WeightTrendActivity.class).setup().get();
		show("day", 3);
		// The server keeps the newest weighing first; the chart puts the oldest on the left.
		assertEquals(List.of("2025-02-20", "2025-03-10", "2025-03-12"), labels(R.id.chart_weight));
		assertEquals(List.of(74.0f, 73.0f, 72.0f), points(R.id.chart_weight));
		// BMI is weight over 1.75² = 3.0625: 74 → 24.16, 73 → 23.84, 72 → 23.51, shown to one
		// decimal.
		assertEquals(List.of(24.2f, 23.8f, 23.5f), points(R.id.chart_bmi));
		// The view's top, 76, sits above the heaviest weighing, 74.
		assertEquals(76.0f, ((LineChartView) activity.findViewById(R.id.chart_weight)).getMaximumViewport().top, 0.01f);
		assertEquals("72.0", text(R.id.text_change_weight));
		// The latest weight, 72, minus the target, 68.
		assertEquals("4.0kg", text(R.id.text_to_target));
		assertEquals("BMI      23.5", text(R.id.text_bmi));
		// Figures from the latest weighing: 18.9% matches 1.2×23.51 + 0.23×30 − 10.8 − 5.4 ≈
		// 18.91, the ratio is 80 / 95 ≈ 0.84, and 1669 matches 10×72 + 6.25×175 − 5×30 + 5 =
		// 1668.75.
		assertEquals("Body fat：18.9%", text(R.id.text_tizhilv_num));
		assertEquals("Normal", text(R.id.text_tizhilv_state));
		assertEquals(R.drawable.st_normal, shadowOf(activity.findViewById(R.id.text_tizhilv_state).getBackground()).getCreatedFromResId());
		assertEquals("Waist-hip ratio: 0.84", text(R.id.text_yaotun_num));
		assertEquals("Basal metabolism: 1669kcal", text(R.id.text_daixie_num));

		activity.findViewById(R.id.chart_week_rb).performClick();
		show("week", 2);
		// Each week is labelled by its first day; the two weighings in the same week, 73 and 72,
		// average to 72.5, while the earlier one stays 74.
		assertEquals(List.of("2025-02-17", "2025-03-10"), labels(R.id.chart_bmi));
		assertEquals(List.of(74.0f, 72.5f), points(R.id.chart_weight));

		activity.findViewById(R.id.chart_year_rb).performClick();
		// the week view also has two labels: wait for the month's own
		TestUtil.waitFor(() -> List.of("2025-02", "2025-03").equals(labels(R.id.chart_weight)));
	}

	@Test
	public void inPoundsTheWeightsAreConverted() {
		PreferenceUtil.setString(HkApplication.application, "key_unit", "lb");
		activity = Robolectric.buildActivity(WeightTrendActivity.class).setup().get();
		show("day", 3);
		// Kilograms times about 2.2046: 74 → 163.1, 73 → 160.9, 72 → 158.7; BMI is unchanged by
		// the unit.
		assertEquals(List.of(163.1f, 160.9f, 158.7f), points(R.id.chart_weight));
		assertEquals(List.of(24.2f, 23.8f, 23.5f), points(R.id.chart_bmi));
		assertEquals("158.7", text(R.id.text_change_weight));
		assertEquals("lb", text(R.id.text_change_unit));
	}

	@Test
	public void notLoggedInRefusesWithItsMessage() {
		GVariable.currentMember = null;
		// Counting the stub server's requests shows that the screen sends none when no member is
		// current, even after three seconds.
		int before = StubServer.get().requests.size();
		activity = Robolectric.buildActivity(WeightTrendActivity.class).setup().get();
		assertEquals(activity.getString(R.string.pleaselogin), ShadowToast.getTextOfLatestToast());
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		assertEquals(before, StubServer.get().requests.size());
	}
}
