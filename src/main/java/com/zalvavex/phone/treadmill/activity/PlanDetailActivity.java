/*
 * Shows the stages of one sports plan, chosen by the id and name extras it was started with, and
 * launches a run of its playable part. getPlanDetailList requests detailPlan for page 1. On
 * success it builds mPlayPlan from the playTreadmill object and one PlanInfo per detailPlans
 * entry. Each step's calorie is computed from the member's weight with BleUtil.getHeat. The start
 * button does nothing until mPlayPlan exists; once it does, it passes the plan's time, distance,
 * heat, stop time and step list to PlayActivity.
 */
package com.zalvavex.phone.treadmill.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvavex.phone.treadmill.HkApplication;
import com.zalvavex.phone.treadmill.R;
import com.zalvavex.phone.treadmill.adapter.PlanDetailGridAdapter;
import com.zalvavex.phone.treadmill.bean.MemberInfo;
import com.zalvavex.phone.treadmill.bean.PlanInfo;
import com.zalvavex.phone.treadmill.bean.PlanStep;
import com.zalvavex.phone.treadmill.config.GVariable;
import com.zalvavex.phone.treadmill.dialog.LoadingDialog;
import com.zalvavex.phone.treadmill.network.HttpUtil;
import com.zalvavex.phone.treadmill.network.Urls;
import com.zalvavex.phone.treadmill.receiver.RefreshDataTask;
import com.zalvavex.phone.treadmill.util.AliIconUtil;
import com.zalvavex.phone.treadmill.util.BleUtil;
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
 * 计划详情
 */
public class PlanDetailActivity extends Activity implements
		OnClickListener {
	protected static final String TAG = "PlanDetailActivity";

	private ImageView button_start;

	private GridView plan_detail_gridview;
	private ArrayList<PlanInfo> mItemList = new ArrayList<PlanInfo>();
	private PlanDetailGridAdapter mGridAdapter;

	/**
	 * Stays null until a successful response contains playTreadmill; onClick ignores the start
	 * button while it is null.
	 */
	private PlanInfo mPlayPlan;

	/**
	 * Set to true before the request and cleared by onSuccess or onFailure; the delayed check in
	 * onFinish reads it.
	 */
	private boolean isTimeOut = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.plan_detail_activity_new);

		System.gc();
		PhotoUtil.setBackground(this);
		initIcon();

		TextView text_title = (TextView) findViewById(R.id.text_title);
		text_title.setText(getIntent().getStringExtra("name"));
		button_start = (ImageView) findViewById(R.id.button_start);
		plan_detail_gridview = (GridView) findViewById(R.id.plan_detail_gridview);
		mGridAdapter = new PlanDetailGridAdapter(this, mItemList);
		plan_detail_gridview.setAdapter(mGridAdapter);

		button_start.setOnClickListener(this);

		// Only page 1 is requested, and its entries are appended to mItemList rather than
		// replacing it.
		getPlanDetailList(1);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	private void initIcon() {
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
		case R.id.button_start:
			if (mPlayPlan != null) {
				// The mode is set on the static field and also passed as the MODE extra before
				// PlayActivity starts.
				RefreshDataTask.MODE = 4;
				Intent intent = new Intent(this, PlayActivity.class);
				intent.putExtra("MODE", 4);
				// The title joins the plan name from the intent and the stage title with a colon,
				// for example "Plan:Stage".
				intent.putExtra("planTitle",
						getIntent().getStringExtra("name") + ":"
								+ mPlayPlan.getName());
				intent.putExtra("id", mPlayPlan.getId());
				int distance = mPlayPlan.getDistance();
				// Integer division first drops the last digit, then division by 100f gives two
				// decimals: 12345 becomes 1234, then "12.34".
				distance /= 10;
				intent.putExtra("time",
						String.valueOf(mPlayPlan.getTime()));
				intent.putExtra("distance",
						String.valueOf((distance / 100f)));
				// Integer division, so a heat of 45678 is sent as "45". This heat is the step
				// total set at the end of parsing, not planCalorie.
				intent.putExtra("heat",
						String.valueOf(mPlayPlan.getHeat() / 1000));
				intent.putExtra("stopTime",
						mPlayPlan.getStopTime());

				intent.putParcelableArrayListExtra("runList",
						mPlayPlan.getPlanList());
				startActivity(intent);
			}
			break;
		}
	}

	private void getPlanDetailList(int page) {
		String msgToken = "";
		MemberInfo curMember = GVariable.currentMember;
		if (curMember != null) {
			msgToken = curMember.getId();
		}

		RequestParams params = new RequestParams();
		String requestId = HkApplication.application.getAppId();
		params.put("requestId", requestId);
		params.put("msgToken", msgToken);
		params.put("method", "detailPlan");
		params.put("page", page);
		params.put("channelId",
				getIntent().getStringExtra("id"));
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
						LogUtil.i(TAG, "getPlanDetailList/setRequestURI",
								requestURI.toString());
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						// This default weight is used for calorie calculation when there is no
						// member or the member's weight is empty. A weight that is not numeric
						// makes parseFloat throw.
						float weigth = 60;
						MemberInfo curMenber = GVariable.currentMember;
						if (curMenber != null
								&& !TextUtils.isEmpty(curMenber.getWeight())) {
							weigth = Float.parseFloat(curMenber.getWeight());
						}
						isTimeOut = false;
						LogUtil.i(TAG, "getPlanDetailList/onSuccess",
								response.toString());
						JSONObject result = response.optJSONObject("result");
						String error = response.optString("error");
						// optString gives the text "null" for a JSON null, so it is treated like
						// an empty error string.
						if (!TextUtils.isEmpty(error) && !error.equals("null")) {
							Toast.makeText(PlanDetailActivity.this, error,
									Toast.LENGTH_LONG).show();
						} else {
							if (result != null) {
								JSONObject playTreadmill = result
										.optJSONObject("playTreadmill");
								LogUtil.i(TAG, "getPlanDetailList/onSuccess",
										String.valueOf(playTreadmill));
								if (playTreadmill != null) {
									mPlayPlan = new PlanInfo();
									mPlayPlan.setId(getIntent().getStringExtra(
											"id"));
									mPlayPlan.setName(playTreadmill
											.optString("title"));
									// Parsed as a float then truncated, so "30.5" becomes 30. A
									// missing key yields an empty string, which parseFloat rejects
									// with a NumberFormatException.
									float planTime = Float
											.parseFloat(playTreadmill
													.optString("planTime"));
									mPlayPlan.setTime((int) planTime);

									mPlayPlan
											.setDistance((int) Float
													.parseFloat(playTreadmill
															.optString("planDistance")));
									mPlayPlan.setHeat((int) Float
											.parseFloat(playTreadmill
													.optString("planCalorie")));
									mPlayPlan.setStopTime((int) Float
											.parseFloat(playTreadmill
													.optString("stopTime")));

									JSONArray stepArr = playTreadmill
											.optJSONArray("detailPlayTreadmills");
									float allHeat = 0;
									for (int j = 0; j < stepArr.length(); j++) {
										JSONObject stepJSON = stepArr
												.optJSONObject(j);
										PlanStep step = new PlanStep();
										// Speed is stored in tenths, so 6.5 becomes 65; time is
										// truncated to an int and slope is read as an int.
										float speed = (float) stepJSON
												.optDouble("speed");
										float time = (float) stepJSON
												.optDouble("time");
										float slope = stepJSON
												.optInt("slope");
										step.setTime((int) (time));
										step.setSpeed((int) (speed * 10));
										step.setSlope((int) (slope));
										// Each step's calorie uses the weight chosen above and is
										// added to allHeat.
										float heat = BleUtil.getHeat(step,
												weigth);
										allHeat += heat;
										step.setCalorie(heat);
										mPlayPlan.getPlanList().add(step);
									}
									// Overwrites the heat parsed from planCalorie above, so the
									// summed step calories are what PlayActivity receives.
									mPlayPlan.setHeat((int) allHeat);

								}
								// Each detailPlans entry becomes one grid item with its own step
								// list. The step array key here is the singular
								// detailPlayTreadmill, unlike detailPlayTreadmills above.
								JSONArray detailPlans = result
										.optJSONArray("detailPlans");
								for (int i = 0; i < detailPlans.length(); i++) {
									JSONObject planJSON = detailPlans
											.optJSONObject(i);
									PlanInfo info = new PlanInfo();
									info.setName(planJSON.optString("title"));
									info.setTime(planJSON.optInt("time"));
									info.setDistance(planJSON
											.optInt("distance"));
									info.setIsRun(planJSON.optString("isRun"));
									JSONArray stepArr = planJSON
											.optJSONArray("detailPlayTreadmill");
									float heat = 0;
									for (int j = 0; j < stepArr.length(); j++) {
										JSONObject stepJSON = stepArr
												.optJSONObject(j);
										PlanStep step = new PlanStep();
										float speed = (float) stepJSON
												.optDouble("speed");
										// Unlike the playTreadmill steps, time and slope are read
										// directly as ints here.
										step.setTime(stepJSON.optInt("time"));
										step.setSpeed((int) (speed * 10));
										step.setSlope(stepJSON.optInt("slope"));
										float calorie = BleUtil.getHeat(step,
												weigth);
										heat += calorie;
										step.setCalorie(calorie);
										info.getPlanList().add(step);
									}
									// The stage's heat is the sum of its step calories, truncated
									// to an int.
									info.setHeat((int) heat);
									mItemList.add(info);
								}
								// Refreshes the grid once, after every stage has been added.
								mGridAdapter.notifyDataSetChanged();
							}
						}

					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						// Clearing the flag stops the delayed check from also showing a timeout
						// toast after the failure toast.
						isTimeOut = false;
						if (PlanDetailActivity.this != null) {
							Toast.makeText(PlanDetailActivity.this,
									R.string.datafail, Toast.LENGTH_SHORT)
									.show();
						}
					};

					@Override
					public void onFinish() {
						super.onFinish();
						if (this != null && loading.isShowing()) {
							loading.cancel();
						}
						Handler handler = new Handler();
						// The toast appears after 2000 ms only if neither response callback
						// cleared isTimeOut.
						handler.postDelayed(new Runnable() {
							public void run() {
								// warn if no response arrived within the delay
								if (isTimeOut) {
									if (PlanDetailActivity.this != null) {
										Toast.makeText(
												PlanDetailActivity.this,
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
