/*
 * Stores runs for a new account on StubServer and logs in by writing its token to the preferences.
 * It then opens HistoryRecordChartActivity, reads back the time, distance and heat charts and two
 * totals, and clicks the tabs that switch between charts. A second test clicks a tab straight
 * after setup, before any data arrive.
 */
package com.zalvavex.phone.treadmill.xinlv;

import android.view.View;
import android.widget.TextView;

import com.zalvavex.phone.treadmill.HkApplication;
import com.zalvavex.phone.treadmill.R;
import com.zalvavex.phone.treadmill.TestUtil;
import com.zalvavex.phone.treadmill.db.PreferenceUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import lecho.lib.hellocharts.model.AxisValue;
import lecho.lib.hellocharts.model.Line;
import lecho.lib.hellocharts.model.LineChartData;
import lecho.lib.hellocharts.model.PointValue;
import lecho.lib.hellocharts.view.LineChartView;
import stub.server.RunMethods;
import stub.server.StubServer;
import stub.server.Store;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class HistoryRecordChartActivityTest {

	/**
	 * Pairs each bottom-axis label with the y of the point at the same index, so it expects one
	 * label for each point of the first line.
	 */
	private static List<String> points(LineChartView chart) {
		List<String> points = new ArrayList<String>();
		LineChartData data = chart.getLineChartData();
		List<AxisValue> labels = data.getAxisXBottom().getValues();
		Line line = data.getLines().get(0);
		for (int i = 0; i < line.getValues().size(); i++) {
			PointValue value = line.getValues().get(i);
			points.add(new String(labels.get(i).getLabelAsChars()) + "=" + value.getY());
		}
		return points;
	}

	@Test
	public void chartsDrawEachDayOfRunsAndTabsSwitch() throws Exception {
		Store store = StubServer.get().store;
		Store.Account account;
		synchronized (store) {
			// nanoTime mod 100000000 gives up to 8 digits after 137, so each run of the test makes
			// a fresh account.
			account = store.addAccount("137" + System.nanoTime() % 100000000, "pw");
			JSONObject holder = account.members.get(0);
			RunMethods.addRun(holder, LocalDate.of(2025, 5, 1), 20, 2500, 150, null);
			RunMethods.addRun(holder, LocalDate.of(2025, 5, 1), 10, 1500, 90, null);
			RunMethods.addRun(holder, LocalDate.of(2025, 5, 2), 30, 4000, 260, "7");
			RunMethods.addRun(holder, LocalDate.of(2025, 5, 3), 1, 50, 3, null);
			RunMethods.addRun(holder, LocalDate.of(2025, 5, 4), 25, 3200, 200, null);
		}
		// The token is written before the activity is built, so its first request is made for this
		// account.
		PreferenceUtil.setString(HkApplication.application, "key_token", account.token);
		final HistoryRecordChartActivity activity = Robolectric.buildActivity(HistoryRecordChartActivity.class).setup().get();
		final LineChartView time = (LineChartView) activity.findViewById(R.id.chart_history_time);
		// Waits until the time chart has a bottom axis, that is, until data have been put into it.
		TestUtil.waitFor(() -> time.getLineChartData().getAxisXBottom() != null);
		// Runs on the same day are summed. The first day's 20 + 10 minutes give 30, its 2500 +
		// 1500 give 4.0 on the distance chart (a factor of 1000, as 3200 giving 3.2 also shows),
		// and its 150 + 90 heat gives 240. The second day's run with the extra "7" and the third
		// day's short run give no point.
		assertEquals(List.of("05-01=30.0", "05-04=25.0"), points(time));
		LineChartView distance = (LineChartView) activity.findViewById(R.id.chart_history_distance);
		assertEquals(List.of("05-01=4.0", "05-04=3.2"), points(distance));
		LineChartView heat = (LineChartView) activity.findViewById(R.id.chart_history_heat);
		assertEquals(List.of("05-01=240.0", "05-04=200.0"), points(heat));
		// These totals equal the first day's summed distance and heat.
		assertEquals("4000", ((TextView) activity.findViewById(R.id.text_distance)).getText().toString());
		assertEquals("240", ((TextView) activity.findViewById(R.id.text_heat)).getText().toString());

		// Each tab click shows its own chart and hides the one shown before.
		activity.findViewById(R.id.rb_distance).performClick();
		assertEquals(View.GONE, time.getVisibility());
		assertEquals(View.VISIBLE, distance.getVisibility());
		activity.findViewById(R.id.rb_heat).performClick();
		assertEquals(View.GONE, distance.getVisibility());
		assertEquals(View.VISIBLE, heat.getVisibility());
		activity.findViewById(R.id.rb_time).performClick();
		assertEquals(View.VISIBLE, time.getVisibility());
		assertEquals(View.GONE, heat.getVisibility());
	}

	@Test
	public void tabsSwitchBeforeAnyRecordIsThere() {
		HistoryRecordChartActivity activity = Robolectric.setupActivity(HistoryRecordChartActivity.class);
		activity.findViewById(R.id.rb_distance).performClick();
		assertEquals(View.GONE, activity.findViewById(R.id.chart_history_time).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.chart_history_distance).getVisibility());
	}
}
