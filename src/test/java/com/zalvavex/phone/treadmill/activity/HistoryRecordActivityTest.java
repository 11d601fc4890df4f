/*
 * Checks the run-history list. It stores thirteen runs for a fresh member through the same HTTP
 * client the app uses, then opens the history screen and reads its rows from the list adapter. It
 * scrolls the list to the end so the second page loads, and it reads the paging parameter from the
 * stub server's last request. A second test stores ten runs straight into the stub store and hands
 * the failure-and-retry check to a helper shared with the plans tests.
 */
package com.zalvavex.phone.treadmill.activity;

import android.widget.ListView;
import android.widget.TextView;

import com.zalvavex.phone.treadmill.R;
import com.zalvavex.phone.treadmill.TestUtil;
import com.zalvavex.phone.treadmill.bean.MemberInfo;
import com.zalvavex.phone.treadmill.config.GVariable;
import com.zalvavex.phone.treadmill.network.HttpUtil;
import com.zalvavex.phone.treadmill.network.Urls;
import com.zalvavex.phone.treadmill.view.ComListViewFooter;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.time.LocalDate;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

import stub.server.RunMethods;
import stub.server.StubServer;
import stub.server.Store;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class HistoryRecordActivityTest {

	@Test
	public void listPagesThroughTheRecordedRuns() throws Exception {
		// The stub store is shared by every test and by the server's threads, so adding the
		// account is done under its lock.
		Store store = StubServer.get().store;
		MemberInfo member = new MemberInfo();
		synchronized (store) {
			// The phone number is "136" followed by up to eight digits of the nano clock, which
			// keeps it apart from accounts made by earlier tests; the new member's msgToken
			// becomes the id used in every record request.
			member.setId(store.addAccount("136" + System.nanoTime() % 100000000, "pw").members.get(0).getString("msgToken"));
		}
		// The history screen reads the current member from this static, so it has to be set before
		// the activity is built.
		GVariable.currentMember = member;
		final AtomicInteger stored = new AtomicInteger();
		// Each run uses i for the time, i*100 for the distance and i*10 for the calorie; run 13
		// therefore has time 13, distance 1300 and calorie 130.
		for (int i = 1; i <= 13; i++) {
			RequestParams params = new RequestParams();
			params.put("msgToken", member.getId());
			params.put("method", "record");
			params.put("time", i);
			params.put("distance", i * 100);
			params.put("calorie", i * 10);
			HttpUtil.get(Urls.address, params, new JsonHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
					stored.incrementAndGet();
				}
			});
			final int sent = i;
			// Waiting for each answer before sending the next request makes the server store the
			// runs in the order of i.
			TestUtil.waitFor(() -> stored.get() == sent);
		}

		HistoryRecordActivity activity = Robolectric.buildActivity(HistoryRecordActivity.class).setup().get();
		final ListView list = (ListView) activity.findViewById(R.id.history_listview);
		// Eleven rows are ten runs plus the footer: the first page holds runs 13 down to 4, newest
		// first.
		TestUtil.waitFor(() -> list.getAdapter().getCount() == 11);
		HashMap<?, ?> newest = (HashMap<?, ?>) list.getAdapter().getItem(0);
		assertEquals("13", newest.get("time"));
		assertEquals("1300", newest.get("distance"));
		assertEquals("130", newest.get("calorie"));

		// Selecting row 10, the footer, scrolls to the end of the list, and that is what asks for
		// the next page; idling the looper lets the request go out.
		list.setSelection(10);
		ShadowLooper.idleMainLooper();
		// Fourteen rows are all thirteen runs plus the footer, so row 12 is run 1, whose distance
		// is 100.
		TestUtil.waitFor(() -> list.getAdapter().getCount() == 14);
		assertEquals("100", ((HashMap<?, ?>) list.getAdapter().getItem(12)).get("distance"));
		assertEquals("2", StubServer.get().last("listRecord").get("page"));
		// The footer is the row after the last run (index 13), and once no page is left its first
		// child shows the all-loaded text.
		ComListViewFooter footer = (ComListViewFooter) list.getAdapter().getView(13, null, list);
		assertEquals(activity.getString(R.string.list_all_loaded), ((TextView) footer.getChildAt(0)).getText().toString());
	}

	@Test
	public void aFailedPageIsRequestedAgain() throws Exception {
		JSONObject member = PlansTest.newMember();
		for (int i = 1; i <= 10; i++) {
			// Ten runs dated today fill exactly one page for the retry helper to request again.
			RunMethods.addRun(member, LocalDate.now(), i, i * 100, i * 10, null);
		}
		PlansTest.pageAgainAfterAFailure(HistoryRecordActivity.class, R.id.history_listview);
	}
}
