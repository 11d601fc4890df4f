/*
 * Lists the member's sports plans in a grid, fetched once from the server when the screen is
 * created. onCreate wires the views and an adapter over mItemList, then calls getMyPlanList, which
 * sends a listOrderPlan request. On success it appends one SportsPlan per returned entry and
 * refreshes the adapter; if there are no entries it shows the empty-state layout instead. Tapping
 * a plan opens PlanDetailActivity with the plan's id and name, which that screen uses as its
 * request channel and its title.
 */
package com.zalvavex.phone.treadmill.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvavex.phone.treadmill.HkApplication;
import com.zalvavex.phone.treadmill.R;
import com.zalvavex.phone.treadmill.adapter.MyPlanGridAdapter;
import com.zalvavex.phone.treadmill.bean.MemberInfo;
import com.zalvavex.phone.treadmill.bean.SportsPlan;
import com.zalvavex.phone.treadmill.config.GVariable;
import com.zalvavex.phone.treadmill.dialog.LoadingDialog;
import com.zalvavex.phone.treadmill.network.HttpUtil;
import com.zalvavex.phone.treadmill.network.Urls;
import com.zalvavex.phone.treadmill.util.AliIconUtil;
import com.zalvavex.phone.treadmill.util.LogUtil;
import com.zalvavex.phone.treadmill.util.PhotoUtil;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.net.URI;
import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 我的运动计划
 */
public class MySportsPlanActivity extends Activity implements
		OnClickListener {
	protected static final String TAG = "MySportsPlanActivity";

	private TextView button_add_plan;
	
	private LinearLayout layout_no_plan;

	private GridView my_plan_gridview;
	/**
	 * The adapter is built over this same list, so entries added here appear only after
	 * notifyDataSetChanged is called.
	 */
	private ArrayList<SportsPlan> mItemList = new ArrayList<SportsPlan>();

	private MyPlanGridAdapter mAdapter;
	/**
	 * Reads the tapped SportsPlan back from the adapter; PlanDetailActivity reads the "id" extra
	 * as its channelId request parameter and "name" as its title.
	 */
	private OnItemClickListener mItemClick = new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			SportsPlan plan = (SportsPlan) parent.getAdapter().getItem(
					position);
			Intent intent = new Intent(MySportsPlanActivity.this,
					PlanDetailActivity.class);
			intent.putExtra("id", plan.getId());
			intent.putExtra("name", plan.getName());
			startActivity(intent);
		}
	};
	/**
	 * Set to true before each request and cleared by either response callback; the delayed check
	 * posted in onFinish shows a timeout toast only while it is still true.
	 */
	private boolean isTimeOut = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_sports_plan_activity);

		System.gc();
		PhotoUtil.setBackground(this);
		initAliIcon();
		layout_no_plan = (LinearLayout) findViewById(R.id.layout_no_plan);
		button_add_plan = (TextView) findViewById(R.id.button_add_plan);
		TextPaint textPaint = button_add_plan.getPaint();
		// setFlags replaces every existing paint flag with underline alone, which is why
		// anti-aliasing is switched back on in the next step.
		textPaint.setFlags(Paint.UNDERLINE_TEXT_FLAG);
		textPaint.setAntiAlias(true);
		button_add_plan.setOnClickListener(this);
		my_plan_gridview = (GridView) findViewById(R.id.my_plan_gridview);
		mAdapter = new MyPlanGridAdapter(this, mItemList);
		my_plan_gridview.setAdapter(mAdapter);
		my_plan_gridview.setOnItemClickListener(mItemClick);
		// Called once per creation, so mItemList is only ever appended to and never cleared.
		getMyPlanList();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * 初始化阿里图标
	 */
	private void initAliIcon() {
		TextView button_back = (TextView) findViewById(R.id.button_back);
		button_back.setOnClickListener(this);
		AliIconUtil.initIcon(this, button_back);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_back:
			this.finish();
			break;
		case R.id.button_add_plan:
			Intent intent = new Intent(this, SportsPlanActivity.class);
			startActivity(intent);
			// Finishing here means pressing back from SportsPlanActivity does not return to this
			// list.
			this.finish();
			break;
		}
	}

	private void getMyPlanList() {
		// An empty token is sent when GVariable.currentMember is null.
		String msgToken = "";
		MemberInfo curMember = GVariable.currentMember;
		if (curMember != null) {
			msgToken = curMember.getId();
		}

		RequestParams params = new RequestParams();
		String requestId = HkApplication.application.getAppId();
		params.put("requestId", requestId);
		params.put("msgToken", msgToken);
		params.put("method", "listOrderPlan");
		if (HkApplication.isEn(this)) {
			params.put("language", "en");
		}
		final LoadingDialog loading = new LoadingDialog(this);
		loading.show();
		isTimeOut = true;
		HttpUtil.get(Urls.address, params,
				new JsonHttpResponseHandler() {
					@Override
					public void setRequestURI(URI requestURI) {
						LogUtil.i(TAG, "getMyPlanList/setRequestURI",
								requestURI.toString());
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						isTimeOut = false;
						LogUtil.i(TAG, "getMyPlanList/onSuccess",
								response.toString());
						JSONObject result = response.optJSONObject("result");
						String error = response.optString("error");
						// optString yields an empty string for a missing key and the text "null"
						// for a JSON null, so both count as no error and parsing goes ahead.
						if (!TextUtils.isEmpty(error) && !error.equals("null")) {
							Toast.makeText(MySportsPlanActivity.this, error,
									Toast.LENGTH_LONG).show();
						} else {
							JSONArray listPlan = result != null ? result
									.optJSONArray("listPlan") : null;
							// A missing result, a missing listPlan or an empty array all lead to
							// the no-plan layout being shown.
							if (listPlan != null && listPlan.length() != 0) {
								for (int i = 0; i < listPlan.length(); i++) {
									JSONObject planJSON = listPlan
											.optJSONObject(i);
									SportsPlan sportsPlan = new SportsPlan();
									sportsPlan.setId(planJSON.optString("id"));
									sportsPlan.setName(planJSON
											.optString("name"));
									sportsPlan.setDistance(planJSON
											.optString("allDistance"));
									sportsPlan
											.setEffect(planJSON.optString("effect"));
									sportsPlan.setUserNum(planJSON
											.optString("userNumber"));
									sportsPlan.setUrl(planJSON
											.optString("titleImg"));
									mItemList.add(sportsPlan);
								}
								mAdapter.notifyDataSetChanged();
							} else {
								layout_no_plan.setVisibility(View.VISIBLE);
							}
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						isTimeOut = false;
						if (MySportsPlanActivity.this != null) {
							Toast.makeText(MySportsPlanActivity.this,
									R.string.datafail, Toast.LENGTH_SHORT)
									.show();
						}
					};

					@Override
					public void onFinish() {
						super.onFinish();
						// onFinish follows either onSuccess or onFailure, so the loading dialog is
						// cancelled in both cases.
						if (this != null && loading.isShowing()) {
							loading.cancel();
						}
						Handler handler = new Handler();
						// After 2000 ms, isTimeOut is still true only if neither onSuccess nor
						// onFailure ran for this request, and only then does the timeout toast
						// appear.
						handler.postDelayed(new Runnable() {
							public void run() {
								// warn if no response arrived within the delay
								if (isTimeOut) {
									if (MySportsPlanActivity.this != null) {
										Toast.makeText(
												MySportsPlanActivity.this,
												R.string.networktimeout,
												Toast.LENGTH_SHORT).show();
									}
								}
							}
						}, 2000);
					};
				});
	}

}
