/*
 * Shows the member's custom treadmill plans in a grid whose last cell is a blank PlanInfo that
 * opens AddModeActivity. The list starts with only that blank cell. A listCustomizedPlan request
 * to Urls.address then rebuilds mItemList and re-appends the blank cell at the end. Tapping a plan
 * starts PlayActivity in mode 4 with its totals and steps, and long-pressing opens
 * EditCustomPlanDialog to edit through AddModeActivity or to delete, either locally or through
 * deleteCustomizedPlan. Results from AddModeActivity patch the list in place and then trigger a
 * reload.
 */
package com.zalvavex.phone.treadmill.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvavex.phone.treadmill.HkApplication;
import com.zalvavex.phone.treadmill.R;
import com.zalvavex.phone.treadmill.adapter.CustomGridAdapter;
import com.zalvavex.phone.treadmill.bean.MemberInfo;
import com.zalvavex.phone.treadmill.bean.PlanInfo;
import com.zalvavex.phone.treadmill.bean.PlanStep;
import com.zalvavex.phone.treadmill.config.GVariable;
import com.zalvavex.phone.treadmill.dialog.EditCustomPlanDialog;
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
 * 自定义模式界面
 * 
 * @ClassName: CustomModeActivity
 */
public class CustomModeActivity extends Activity implements
		View.OnClickListener {

	/** The Constant TAG. */
	private static final String TAG = "CustomModeActivity";
	/** 自定义表格视图 */
	private GridView custom_mode_gridview;
	/** 自定义表格视图适配器 */
	private CustomGridAdapter mCustomGridAdapter;
	/** 数据源 */
	private ArrayList<PlanInfo> mItemList = new ArrayList<PlanInfo>();
	/**
	 * Set to true when a list request starts and to false in onSuccess or onFailure. A delayed
	 * check in onFinish reads it to decide whether to show the timeout toast.
	 */
	private boolean isTimeOut = true;
	/**
	 * Plays the same role for delete requests, so a list request and a delete request don't clear
	 * each other's flag.
	 */
	private boolean isDelectTimeOut = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.custom_mode_activity);
		System.gc();
		PhotoUtil.setBackground(this);
		initIcon();
		custom_mode_gridview = (GridView) findViewById(R.id.custom_mode_gridview);
		// The adapter wraps mItemList itself, so any later change to the list needs only
		// notifyDataSetChanged. It is attached before initGridView and getCustomList, which both
		// notify it.
		mCustomGridAdapter = new CustomGridAdapter(this, mItemList);
		custom_mode_gridview.setAdapter(mCustomGridAdapter);
		custom_mode_gridview.setOnItemClickListener(mItemClick);
		custom_mode_gridview.setOnItemLongClickListener(mLongClick);
		initGridView();
		getCustomList(1);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * 图标初始化
	 */
	private void initIcon() {
		TextView button_back = (TextView) findViewById(R.id.button_back);
		button_back.setOnClickListener(this);
		AliIconUtil.initIcon(this, button_back);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_back: // 返回
			finish();
			break;
		}
	}

	/**
	 * 初始化
	 */
	private void initGridView() {
		// Leaves only the blank add-plan entry, so the grid shows that cell while the server list
		// is still loading.
		mItemList.clear();
		mItemList.add(new PlanInfo());
		mCustomGridAdapter.notifyDataSetChanged();
	}

	/**
	 * 点击事件监听
	 */
	private AdapterView.OnItemClickListener mItemClick = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			LogUtil.i(TAG, "onItemClick", "size=" + mItemList.size());
			LogUtil.i(TAG, "onItemClick", "position=" + position);
			// the last cell is the "add plan" entry
			if (position == mItemList.size() - 1) {
				Intent intent = new Intent(CustomModeActivity.this,
						AddModeActivity.class);
				startActivityForResult(intent, 1);
			} else {
				PlanInfo cPlan = mItemList.get(position);
				Intent intent = new Intent(CustomModeActivity.this,
						PlayActivity.class);
				intent.putExtra("MODE", 4);
				intent.putExtra("planTitle", cPlan.getName());
				intent.putExtra("id", cPlan.getId());
				// Distance is sent as a two-decimal string: 12345 becomes 1234 by integer
				// division, then 12.34.
				int distance = cPlan.getDistance() / 10;
				intent.putExtra("time", String.valueOf(cPlan.getTime()));
				intent.putExtra("distance", String.valueOf(distance / 100f));
				// Dividing by 1000 undoes the scaling applied when the list was loaded, so a
				// calorie value of 50, stored as 50000, is passed as "50".
				intent.putExtra("heat", String.valueOf(cPlan.getHeat() / 1000));
				intent.putParcelableArrayListExtra("runList", cPlan.getPlanList());
				CustomModeActivity.this.startActivity(intent);
			}

		}
	};

	/**
	 * 长按点击事件监听
	 */
	private AdapterView.OnItemLongClickListener mLongClick = new AdapterView.OnItemLongClickListener() {

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				final int position, long id) {
			// The add cell has no edit or delete. Returning false leaves this long press
			// unconsumed, while returning true below consumes it.
			if (position == mItemList.size() - 1) {
				return false;
			}
			EditCustomPlanDialog dialog = new EditCustomPlanDialog(
					CustomModeActivity.this, position, new EditCustomPlanDialog.SelectListener() {

						@Override
						public void edit(final int position) {
							PlanInfo cPlan = mItemList.get(position);
							Intent intent = new Intent(CustomModeActivity.this,
									AddModeActivity.class);
							intent.putExtra("planInfo", cPlan);
							intent.putExtra("position", position);
							// Request code 2 tells onActivityResult to replace this entry, and the
							// position comes back through the result intent.
							CustomModeActivity.this.startActivityForResult(intent, 2);
						}

						@Override
						public void delect(final int position) {
							PlanInfo cPlan = mItemList.get(position);
							// A plan with no id exists only in this list, so it is removed
							// without a server call.
							if (!TextUtils.isEmpty(cPlan.getId())) {
								// The entry is removed only after the server answers without an
								// error.
								delectCustomPlan(cPlan.getId(), position);
							} else {
								mItemList.remove(position);
								mCustomGridAdapter.notifyDataSetChanged();
							}
						}
					});
			dialog.show();
			return true;
		}

	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			if(requestCode == 1) {
				ArrayList<PlanStep> planList = data
						.getParcelableArrayListExtra("stepList");
				String name = data.getStringExtra("name");
				// planInfo holds time, distance and heat, in that order.
				int[] planInfo = data.getIntArrayExtra("planInfo");
				PlanInfo plan = new PlanInfo();
				plan.setName(name);
				plan.setTime(planInfo[0]);
				plan.setDistance(planInfo[1]);
				plan.setHeat(planInfo[2]);
				plan.setPlanList(planList);
				int size = mItemList.size();
				// Inserting at size - 1 keeps the add cell last. With two plans plus the add cell
				// (size 3), the new plan goes to index 2 and the add cell moves to index 3.
				mItemList.add(size - 1, plan);
				mCustomGridAdapter.notifyDataSetChanged();
			}
			if(requestCode == 2) {
				ArrayList<PlanStep> planList = data
						.getParcelableArrayListExtra("stepList");
				String name = data.getStringExtra("name");
				// -1 means no position came back, and in that case the list is left unchanged.
				int position = data.getIntExtra("position", -1);
				int[] planInfo = data.getIntArrayExtra("planInfo");
				PlanInfo plan = new PlanInfo();
				plan.setName(name);
				plan.setTime(planInfo[0]);
				plan.setDistance(planInfo[1]);
				plan.setHeat(planInfo[2]);
				plan.setPlanList(planList);
				if (position != -1) {
					// The edited plan keeps the id of the entry it replaces, so a later delete
					// still sends that id to the server.
					plan.setId(mItemList.get(position).getId());
					mItemList.remove(position);
					mItemList.add(position, plan);
					mCustomGridAdapter.notifyDataSetChanged();
				}
			}
			// the server has stored the plan by now: reload it with its id, so that it is edited and deleted there
			getCustomList(1);
		}
	}

	/**
	 * 
	 * 获取自定义计划列表
	 * 
	 * @param page
	 */
	private void getCustomList(int page) {
		// With no current member, the token is sent as an empty string.
		String msgToken = "";
		MemberInfo curMember = GVariable.currentMember;
		if (curMember != null) {
			msgToken = curMember.getId();
		}
		RequestParams params = new RequestParams();
		String requestId = HkApplication.application.getAppId();
		params.put("requestId", requestId);
		params.put("msgToken", msgToken);
		params.put("method", "listCustomizedPlan");
		params.put("page", page);
		// The language parameter is added only when HkApplication.isEn returns true.
		if (HkApplication.isEn(this)) {
			params.put("language", "en");
		}
		final LoadingDialog loadingDialog = new LoadingDialog(this);
		loadingDialog.show();
		// Reset at each request so the flag reflects only the latest call.
		isTimeOut = true;
		HttpUtil.get(Urls.address, params, new JsonHttpResponseHandler() {
			@Override
			public void setRequestURI(URI requestURI) {
				LogUtil.i(TAG, "getCustomList/setRequestURI",
						requestURI.toString());
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				isTimeOut = false;
				JSONObject result = response.optJSONObject("result");
				String error = response.optString("error");
				// An error field that is empty or holds the literal text "null" is treated as
				// success.
				if (!TextUtils.isEmpty(error) && !error.equals("null")) {
					Toast.makeText(CustomModeActivity.this, error,
							Toast.LENGTH_LONG).show();
				} else {
					// A missing result or listPlan leaves the current list, including its add
					// cell, untouched.
					JSONArray listPlan = result != null ? result.optJSONArray("listPlan") : null;
					if (listPlan != null) {
						// The list is rebuilt from scratch, which drops any entries that exist
						// only locally as well as the old add cell.
						mItemList.clear();
						LogUtil.i(TAG, "getCustomList", "size="
								+ mItemList.size());
						for (int i = 0; i < listPlan.length(); i++) {
							JSONObject planJSON = listPlan.optJSONObject(i);
							Log.i(TAG, "11111");
							PlanInfo info = new PlanInfo();
							info.setId(planJSON.optString("id"));
							info.setName(planJSON.optString("name"));
							info.setTime(Integer.parseInt(planJSON
									.optString("time")));

							info.setDistance(Integer.parseInt(planJSON
									.optString("distance")));
							// Calories are stored multiplied by 1000, the inverse of the division
							// in mItemClick.
							info.setHeat(Integer.parseInt(planJSON
									.optString("calorie")) * 1000);

							JSONObject playTreadmill = planJSON
									.optJSONObject("playTreadmill");
							// Plans without a playTreadmill object are not added to the grid.
							if (playTreadmill != null) {
								JSONArray stepArr = playTreadmill
										.optJSONArray("detailPlayTreadmills");
								for (int j = 0; j < stepArr.length(); j++) {
									JSONObject stepJSON = stepArr
											.optJSONObject(j);
									PlanStep step = new PlanStep();
									float speed = Float.parseFloat(stepJSON
											.optString("speed"));
									step.setTime(Integer.parseInt(stepJSON
											.optString("time")));
									// Speed is kept as tenths in an int, so 5.5 becomes 55 and the
									// cast truncates any further decimals.
									step.setSpeed((int) (speed * 10));
									step.setSlope(Integer.parseInt(stepJSON
											.optString("slope")));
									info.getPlanList().add(step);
								}
								Log.i(TAG, "222");
								mItemList.add(info);
							}

						}
						LogUtil.i(TAG, "PlanInfo",
								"size=" + mItemList.size());
						// Re-appends the blank add cell after the loaded plans, which the click
						// listeners rely on through position == size - 1.
						mItemList.add(new PlanInfo());
						mCustomGridAdapter.notifyDataSetChanged();
					}
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, JSONObject errorResponse) {
				isTimeOut = false;
				if (CustomModeActivity.this != null) {
					Toast.makeText(CustomModeActivity.this, R.string.datafail,
							Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onFinish() {
				super.onFinish();
				// Closes the loading dialog whether the request succeeded or failed.
				if (this != null) {
					if (loadingDialog.isShowing()) {
						loadingDialog.cancel();
					}
				}
				// After two seconds, shows a timeout toast only if neither onSuccess nor onFailure
				// has cleared isTimeOut by then.
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {

					@Override
					public void run() {
						if (isTimeOut) {
							if (CustomModeActivity.this != null) {
								Toast.makeText(CustomModeActivity.this,
										R.string.networktimeout,
										Toast.LENGTH_SHORT).show();
							}
						}
					}
				}, 2000);
			}

		});
	}

	/**
	 * 
	 * 删除自定义计划
	 * 
	 * @param id
	 * @param position
	 */
	private void delectCustomPlan(String id, final int position) {
		String msgToken = "";
		MemberInfo curMember = GVariable.currentMember;
		if (curMember != null) {
			msgToken = curMember.getId();
		}
		// Builds the same request as getCustomList, with method deleteCustomizedPlan and the plan
		// id in place of a page.
		RequestParams params = new RequestParams();
		String requestId = HkApplication.application.getAppId();
		params.put("requestId", requestId);
		params.put("msgToken", msgToken);
		params.put("method", "deleteCustomizedPlan");
		params.put("id", id);
		if (HkApplication.isEn(this)) {
			params.put("language", "en");
		}
		final LoadingDialog loadingDialog = new LoadingDialog(this);
		loadingDialog.show();
		isDelectTimeOut = true;
		HttpUtil.get(Urls.address, params, new JsonHttpResponseHandler() {
			@Override
			public void setRequestURI(URI requestURI) {
				LogUtil.i(TAG, "getCustomList/setRequestURI",
						requestURI.toString());
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				isDelectTimeOut = false;
				JSONObject result = response.optJSONObject("result");
				String error = response.optString("error");
				if (!TextUtils.isEmpty(error) && !error.equals("null")) {
					Toast.makeText(CustomModeActivity.this, error,
							Toast.LENGTH_LONG).show();
				} else {
					// position is the index captured when the dialog opened, and the entry is
					// dropped only on an error-free response.
					mItemList.remove(position);
					mCustomGridAdapter.notifyDataSetChanged();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, JSONObject errorResponse) {
				isDelectTimeOut = false;
				if (CustomModeActivity.this != null) {
					Toast.makeText(CustomModeActivity.this, R.string.datafail,
							Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onFinish() {
				super.onFinish();
				if (this != null) {
					if (loadingDialog.isShowing()) {
						loadingDialog.cancel();
					}
				}
				// Same two-second timeout check as in getCustomList, driven by isDelectTimeOut
				// instead.
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {

					@Override
					public void run() {
						if (isDelectTimeOut) {
							if (CustomModeActivity.this != null) {
								Toast.makeText(CustomModeActivity.this,
										R.string.networktimeout,
										Toast.LENGTH_SHORT).show();
							}
						}
					}
				}, 2000);
			}

		});
	}
}
