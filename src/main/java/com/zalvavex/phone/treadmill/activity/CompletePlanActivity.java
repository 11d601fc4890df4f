/*
 * Lists the current member's completed training plans in a ListView and loads them from the server
 * page by page as the user scrolls. onCreate sets up the list with a footer view and an adapter
 * bound to completeListData, then requests page 1. Each response appends rows to that same list
 * and refreshes the adapter. The scroll listener asks for the next page when the footer comes into
 * view. It uses isLoading to avoid overlapping requests and isLoadOver to stop once a short or
 * empty page has arrived; both flags are shared between the scroll callback and the response
 * handlers.
 */
package com.zalvavex.phone.treadmill.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvavex.phone.treadmill.HkApplication;
import com.zalvavex.phone.treadmill.R;
import com.zalvavex.phone.treadmill.adapter.CompletePlanListAdapter_New;
import com.zalvavex.phone.treadmill.bean.MemberInfo;
import com.zalvavex.phone.treadmill.config.GVariable;
import com.zalvavex.phone.treadmill.network.HttpUtil;
import com.zalvavex.phone.treadmill.network.Urls;
import com.zalvavex.phone.treadmill.util.AliIconUtil;
import com.zalvavex.phone.treadmill.util.LogUtil;
import com.zalvavex.phone.treadmill.util.PhotoUtil;
import com.zalvavex.phone.treadmill.view.ComListViewFooter;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class CompletePlanActivity extends Activity implements OnClickListener {

	protected static final String TAG = "CompletePlanActivity";

	/**
	 * Rows shown by the adapter, one map per plan keyed by the JSON field names. The adapter holds
	 * this same list, so it must be changed in place and followed by notifyDataSetChanged.
	 */
	private ArrayList<HashMap<String, String>> completeListData = new ArrayList<HashMap<String, String>>();
	private ComListViewFooter mComListViewFooter;
	private CompletePlanListAdapter_New mCompletePlanListAdapter;
	private ListView complete_listview;
	/**
	 * Set once a page returns fewer than 10 plans or no listPlan array; after that, scrolling
	 * never requests more.
	 */
	private boolean isLoadOver = false;
	/**
	 * True while a scroll-triggered request is running. Both the success and the failure callbacks
	 * clear it, so the next page can be requested.
	 */
	private boolean isLoading = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.complete_plan_activity);
		System.gc();
		PhotoUtil.setBackground(this);
		initAliIcon();
		complete_listview = (ListView) findViewById(R.id.complete_listview);
		mComListViewFooter = new ComListViewFooter(this);
		// The footer is added before setAdapter. It counts in the totalItemCount that the scroll
		// listener sees, and the page arithmetic there relies on that extra item.
		complete_listview.addFooterView(mComListViewFooter);
		mCompletePlanListAdapter = new CompletePlanListAdapter_New(this, completeListData);
		complete_listview.setAdapter(mCompletePlanListAdapter);
		complete_listview.setOnScrollListener(mOnScrollListener);
		getCompletePlanList(1);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	private void initAliIcon() {
		TextView button_back = (TextView) findViewById(R.id.button_back);
		button_back.setOnClickListener(this);
		AliIconUtil.initIcon(this, button_back);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_back:
			finish();
			break;
		}
	}

	/**
	 * Fetches one page of completed plans, sending the current member's id as msgToken. With no
	 * member set, an empty token is sent.
	 */
	private void getCompletePlanList(int page) {
		String msgToken = "";
		MemberInfo curMember = GVariable.currentMember;
		if (curMember != null) {
			msgToken = curMember.getId();
		}
		RequestParams params = new RequestParams();
		String requestId = HkApplication.application.getAppId();
		params.put("requestId", requestId);
		params.put("msgToken", msgToken);
		params.put("method", "listComplishedPlan");
		params.put("page", page);
		if(HkApplication.isEn(this)){
			params.put("language", "en");
		}
		HttpUtil.get(Urls.address, params, new JsonHttpResponseHandler() {
			public void setRequestURI(URI requestURI) {
				LogUtil.i(TAG, "getCompletePlanList/setRequestURI", requestURI.toString());
			}

			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				LogUtil.i(TAG, "getCompletePlanList/onSuccess", response.toString());
				isLoading = false;
				JSONObject result = response.optJSONObject("result");
				// A response without a result object returns early and leaves isLoadOver
				// unchanged. totalItemCount then stays the same, so a later scroll requests the
				// same page again.
				if(result == null){
					return;
				}
				JSONArray listPlan = result.optJSONArray("listPlan");
				if(listPlan == null){
					isLoadOver = true;
					mComListViewFooter.setState(1);
				}else{
					// Ten is the page size the code assumes: a page of fewer than 10 entries marks
					// the end, but its rows are still appended below.
					if(listPlan.length() < 10){
						isLoadOver = true;
						mComListViewFooter.setState(1);
					}
					for (int i = 0; i < listPlan.length(); i++) {
						JSONObject planJSON = listPlan.optJSONObject(i);
						HashMap<String,String> map = new HashMap<String,String>();
						map.put("id", planJSON.optString("id"));
						map.put("startDate", planJSON.optString("startDate"));
						map.put("distance", planJSON.optString("distance"));
						map.put("time", planJSON.optString("time"));
						map.put("count", planJSON.optString("count"));
						map.put("effect", planJSON.optString("effect"));
						map.put("completedPercent", planJSON.optString("completedPercent"));
						map.put("name", planJSON.optString("name"));
						map.put("allTime", planJSON.optString("allTime"));
						map.put("titleImg", planJSON.optString("titleImg"));
						map.put("allCalorie", planJSON.optString("allCalorie"));
						map.put("calorie", planJSON.optString("calorie"));
						completeListData.add(map);
					}
					mCompletePlanListAdapter.notifyDataSetChanged();
				}
			} 

			// Only the flag is reset here; isLoadOver stays false, so further scrolling retries
			// the same page.
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				isLoading = false;
				if (CompletePlanActivity.this != null) {
					Toast.makeText(CompletePlanActivity.this, R.string.datafail, Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	private OnScrollListener mOnScrollListener = new OnScrollListener() {
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
		}
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			// lastVisibleItem equal to totalItemCount means the last item, the footer, is on
			// screen.
			int lastVisibleItem = firstVisibleItem + visibleItemCount;
			if (lastVisibleItem == totalItemCount) {
				// The >= 10 check stops an empty or short first list from triggering loads.
				// isLoading blocks repeat requests while onScroll keeps firing during one request.
				if(lastVisibleItem >= 10 && !isLoadOver && !isLoading){
					isLoading = true;
					// totalItemCount includes the footer. With 10 plans loaded it is 11, and 11 /
					// 10 + 1 requests page 2; with 20 plans, 21 / 10 + 1 gives page 3.
					getCompletePlanList(totalItemCount / 10 + 1);
				}
			}
		}
	};
}
