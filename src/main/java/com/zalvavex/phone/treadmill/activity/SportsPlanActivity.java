/*
 * Shows training plans in two grids, theme training and functional rehab, and a radio group shows
 * one grid at a time. Each time a tab is chosen, its page-1 list is fetched from Urls.address with
 * a method name, and the backing list is refilled in place before the adapter is notified. Tapping
 * an item in either grid opens PlanDetailActivity with that plan's id and name. Each request shows
 * its own loading dialog, which is closed in onFinish, or in onDestroy if the screen closes first.
 * The theme request also keeps a flag that a delayed check reads to report a timeout.
 */
package com.zalvavex.phone.treadmill.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvavex.phone.treadmill.HkApplication;
import com.zalvavex.phone.treadmill.R;
import com.zalvavex.phone.treadmill.adapter.SportsPlanGridAdapter;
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
 * 运动课程Activity
 */
public class SportsPlanActivity extends Activity implements View.OnClickListener {
	protected static final String TAG = "SportsPlanActivity";
	// 视图
	private RadioGroup plan_radiogroup; // 课程方案切换

	/**
	 * Only one of the two grids is visible at a time; switchPlanListener flips their visibility.
	 */
	private GridView plan_them_gridview; // 主题训练列表
	private GridView plan_function_gridview; // 功能康复方案

	// 适配器
	private SportsPlanGridAdapter themAdapter; // 主题训练adapter
	private SportsPlanGridAdapter functionAdapter; // 功能康复适配器

	// 数据
	private ArrayList<SportsPlan> themItemList = new ArrayList<SportsPlan>();// 主题训练数据
	private ArrayList<SportsPlan> functionItemList = new ArrayList<SportsPlan>();// 功能康复数据
	private LoadingDialog loadingDialog; // the last loading dialog shown; onDestroy closes it if its request still runs

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sports_plan_activity);
		System.gc();
		// 加载皮肤
		PhotoUtil.setBackground(SportsPlanActivity.this);

		initAliIcon(); // 加载按钮图标

		// 查找视图
		plan_radiogroup = (RadioGroup) findViewById(R.id.plan_radiogroup);
		// The listener runs only when the checked button changes, so onCreate starts the first
		// theme load directly rather than through it.
		plan_radiogroup.setOnCheckedChangeListener(switchPlanListener);
		plan_them_gridview = (GridView) findViewById(R.id.plan_them_gridview);
		plan_function_gridview = (GridView) findViewById(R.id.plan_function_gridview);

		// 设置适配器
		themAdapter = new SportsPlanGridAdapter(this, themItemList);
		// Each adapter receives the list that its matching request later fills.
		functionAdapter = new SportsPlanGridAdapter(this, functionItemList);
		plan_them_gridview.setAdapter(themAdapter);
		plan_them_gridview.setOnItemClickListener(themItemClick);
		plan_function_gridview.setAdapter(functionAdapter);
		plan_function_gridview.setOnItemClickListener(functionItemClick);

		// 加载运动课程
		getThemPlanList(1);
	}

	@Override
	protected void onDestroy() {
		// a request still running would leave its loading dialog behind the closed screen
		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.cancel();
		}
		super.onDestroy();
	}

	/** 加载阿里网页图标字体 */
	private void initAliIcon() {
		TextView button_back = (TextView) findViewById(R.id.button_back);
		button_back.setOnClickListener(this);
		// 字体
		AliIconUtil.initIcon(this, button_back);
	}

	/** 点击事件 **/
	public void onClick(View v) {
		// Only the back button is registered with this listener, so every other id falls through
		// to default.
		switch (v.getId()) {
		case R.id.button_back:
			finish();
			break;

		default:
			break;
		}
	}

	/** 运动方案radioButton点击监听 **/
	private RadioGroup.OnCheckedChangeListener switchPlanListener = new RadioGroup.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			// Switching tabs always reloads page 1 of the chosen list, so returning to a tab
			// fetches it again.
			switch (checkedId) {
			case R.id.plan_them_rb:
				plan_them_gridview.setVisibility(View.VISIBLE);
				plan_function_gridview.setVisibility(View.GONE);
				// 加载主题训练
				getThemPlanList(1);
				break;
			case R.id.plan_function_rb:
				plan_them_gridview.setVisibility(View.GONE);
				plan_function_gridview.setVisibility(View.VISIBLE);
				// 加载功能康复
				getFunctionPlanList(1);
				break;
			default:
				break;
			}
		}
	};

	/** 主题训练列表项点击监听 **/
	private AdapterView.OnItemClickListener themItemClick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// 这里的position不是相对于数据来说的，所以另外查找数据
			SportsPlan sportsPlan = (SportsPlan) parent.getAdapter().getItem(
					position);

			// 进入计划详情Activity
			Intent intent = new Intent(SportsPlanActivity.this,
					PlanDetailActivity.class);
			intent.putExtra("id", sportsPlan.getId());
			intent.putExtra("name", sportsPlan.getName());
			startActivity(intent);
		}
	};

	/** 功能训练列表项点击监听 **/
	private AdapterView.OnItemClickListener functionItemClick = new AdapterView.OnItemClickListener() {
		// This works like the theme listener; the tapped grid's own adapter supplies the item, so
		// it reads from the function list.
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// 这里的position不是相对于数据来说的，所以另外查找数据
			SportsPlan sportsPlan = (SportsPlan) parent.getAdapter().getItem(
					position);
			// 进入计划详情Activity
			Intent intent = new Intent(SportsPlanActivity.this,
					PlanDetailActivity.class);
			intent.putExtra("id", sportsPlan.getId());
			intent.putExtra("name", sportsPlan.getName());
			startActivity(intent);
		}
	};

	/**
	 * This is set true when a theme request starts and set false when its onSuccess or onFailure
	 * runs; onFinish reads it two seconds later to decide on the timeout toast. The function
	 * request never touches it.
	 */
	private boolean istThemTimeOut = true; // 是否网络请求超时

	/** 加载主题训练 **/
	private void getThemPlanList(int page) {

		// 获取用户ID
		String msgToken = "";
		// With no logged-in member, msgToken is sent as an empty string.
		MemberInfo member = GVariable.currentMember;
		if (member != null) {
			msgToken = member.getId();
		}

		RequestParams params = new RequestParams();
		String requestId = HkApplication.application.getAppId();
		params.put("requestId", requestId);
		params.put("msgToken", msgToken);
		// The method value selects which list the server returns; every caller passes page 1.
		params.put("method", "listTrainPlan");
		params.put("page", page);
		// The language parameter is added only for English; otherwise it is left out entirely.
		if (HkApplication.isEn(this)) {
			params.put("language", "en");
		}

		final LoadingDialog loadingDialog = new LoadingDialog(SportsPlanActivity.this);
		loadingDialog.show();
		// Each call creates a new dialog, and the field keeps only the most recent one, so
		// onDestroy can close only that dialog.
		this.loadingDialog = loadingDialog;

		// 网络请求
		istThemTimeOut = true;
		HttpUtil.get(Urls.address, params, new JsonHttpResponseHandler() {

			@Override
			public void setRequestURI(URI requestURI) {
				LogUtil.i(TAG, "getThemPlanList/setRequestURI", requestURI
						.toString());
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				
				istThemTimeOut = false;// 请求已返回，不算超时

				LogUtil.i(TAG, "getThemPlanList/onSuccess", response.toString());
				// 解析数据
				JSONObject result = response.optJSONObject("result");
				String error = response.optString("error");

				// optString returns an empty string when "error" is absent and the text "null"
				// when it is JSON null; both count as no error, and any other text is shown to the
				// user.
				if (!TextUtils.isEmpty(error) && !error.equals("null")) {
					Toast.makeText(SportsPlanActivity.this, error,
							Toast.LENGTH_LONG).show();
				} else {
					// If result or its listPlan is missing, nothing is cleared, so the grid keeps
					// the items from the previous load.
					JSONArray listPlan = result != null ? result.optJSONArray("listPlan") : null;
					if (listPlan != null) {
						// 清除上一页加载的数据
						themItemList.clear();

						// 再次解析数据中的的每个对象
						for (int i = 0; i < listPlan.length(); i++) {
							JSONObject sportsObj = listPlan.optJSONObject(i);
							LogUtil.i(TAG, "getThemPlanList/onSuccess",
									sportsObj.toString());

							// 实例化，并开始赋值
							SportsPlan s = new SportsPlan();

							// Every field is copied as a string, and a missing key yields an empty
							// string. The server keys userNumber and titleImg feed userNum and
							// url.
							s.setId(sportsObj.optString("id"));
							s.setName(sportsObj.optString("name"));
							s.setDistance(sportsObj.optString("distance"));
							s.setEffect(sportsObj.optString("effect"));
							s.setUserNum(sportsObj.optString("userNumber"));
							s.setUrl(sportsObj.optString("titleImg"));

							themItemList.add(s);
						}

						// 通知适配器，数据有修改
						themAdapter.notifyDataSetChanged();
					}
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, JSONObject errorResponse) {
				
				istThemTimeOut = false;// 请求已返回，不算超时
				
				// 网络请求不成功
				if (SportsPlanActivity.this != null) {
					// The user sees only a generic failure toast; the status code and the error
					// body are not shown.
					Toast.makeText(SportsPlanActivity.this, R.string.datafail,
							Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onFinish() {
				// onFinish runs after both success and failure, so the dialog is closed on either
				// path.
				super.onFinish();
				// 请求结束后，移除LoadingDialog
				if (SportsPlanActivity.this != null) {
					if (loadingDialog.isShowing()) {
						loadingDialog.cancel();
					}
				}
				
				// The Handler binds to the looper of the thread running onFinish and posts the
				// check two seconds later.
				Handler mHandler = new Handler();
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						// For example, after a normal reply onSuccess sets the flag false, so no
						// toast appears. If onFinish arrives without either overridden callback
						// having run, the flag is still true and the timeout toast shows two
						// seconds after the dialog closes.
						if (istThemTimeOut && SportsPlanActivity.this != null) {
							Toast.makeText(SportsPlanActivity.this, R.string.networktimeout,
									Toast.LENGTH_SHORT).show();
						}
					}
				}, 2000);
			}
		});

	}

	/** 加载功能康复 **/
	private void getFunctionPlanList(int page) {

		// 获取用户ID
		String msgToken = "";
		MemberInfo member = GVariable.currentMember;
		if (member != null) {
			msgToken = member.getId();
		}

		RequestParams params = new RequestParams();
		String requestId = HkApplication.application.getAppId();
		params.put("requestId", requestId);
		params.put("msgToken", msgToken);
		// This request matches the theme request except for the method name, and it has no timeout
		// flag or delayed check.
		params.put("method", "listFunctionPlan");
		params.put("page", page);
		if (HkApplication.isEn(this)) {
			params.put("language", "en");
		}

		final LoadingDialog loadingDialog = new LoadingDialog(
				SportsPlanActivity.this);
		loadingDialog.show();
		this.loadingDialog = loadingDialog;

		// 网络请求
		HttpUtil.get(Urls.address, params, new JsonHttpResponseHandler() {

			@Override
			public void setRequestURI(URI requestURI) {
				LogUtil.i(TAG, "getFunctionPlanList/setRequestURI",
						requestURI.toString());
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				LogUtil.i(TAG, "getFunctionPlanList/onSuccess", response
						.toString());
				// The list is emptied before the error check, so an error reply or a missing
				// listPlan leaves no items, and the grid is told at once.
				functionItemList.clear();
				functionAdapter.notifyDataSetChanged();
				// 解析数据
				JSONObject result = response.optJSONObject("result");
				String error = response.optString("error");

				if (!TextUtils.isEmpty(error) && !error.equals("null")) {
					Toast.makeText(SportsPlanActivity.this, error,
							Toast.LENGTH_LONG).show();
				} else {
					JSONArray listPlan = result != null ? result.optJSONArray("listPlan") : null;
					// Here the list was already cleared above, so a missing listPlan leaves the
					// grid empty rather than stale.
					if (listPlan != null) {
						// 再次解析数据中的的每个对象
						for (int i = 0; i < listPlan.length(); i++) {
							JSONObject sportsObj = listPlan.optJSONObject(i);

							// 实例化，并开始赋值
							SportsPlan s = new SportsPlan();

							s.setId(sportsObj.optString("id"));
							s.setName(sportsObj.optString("name"));
							s.setDistance(sportsObj.optString("distance"));
							s.setEffect(sportsObj.optString("effect"));
							s.setUserNum(sportsObj.optString("userNumber"));
							s.setUrl(sportsObj.optString("titleImg"));

							functionItemList.add(s);
						}

						// 通知适配器，数据有修改
						functionAdapter.notifyDataSetChanged();
					}
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, JSONObject errorResponse) {
				// 网络请求不成功
				if (SportsPlanActivity.this != null) {
					Toast.makeText(SportsPlanActivity.this, R.string.datafail,
							Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onFinish() {
				super.onFinish();
				// 请求结束后，移除LoadingDialog
				if (SportsPlanActivity.this != null) {
					// The dialog is closed on both success and failure.
					if (loadingDialog.isShowing()) {
						loadingDialog.cancel();
					}
				}
			}
		});
	}
}
