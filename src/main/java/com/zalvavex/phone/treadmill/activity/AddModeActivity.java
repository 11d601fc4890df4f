/*
 * Edits a custom treadmill plan of up to 12 steps, each holding minutes, a speed in tenths and a
 * slope. The radio group picks which of the three current values the plus and minus buttons
 * change, and a long press repeats the change every 50 ms through operationHandler until the
 * finger lifts. "Add step" copies the current values into mItemList, which the list adapter
 * shares. An incoming "planInfo"/"position" pair switches to editing. Submit names the plan,
 * returns totals to the caller as the activity result, sends an add or edit request to the server,
 * and finishes after the response.
 */
package com.zalvavex.phone.treadmill.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvavex.phone.treadmill.HkApplication;
import com.zalvavex.phone.treadmill.R;
import com.zalvavex.phone.treadmill.adapter.CustomAddPlanListAdapter;
import com.zalvavex.phone.treadmill.bean.MemberInfo;
import com.zalvavex.phone.treadmill.bean.PlanInfo;
import com.zalvavex.phone.treadmill.bean.PlanStep;
import com.zalvavex.phone.treadmill.config.GVariable;
import com.zalvavex.phone.treadmill.db.PreferenceUtil;
import com.zalvavex.phone.treadmill.dialog.LoadingDialog;
import com.zalvavex.phone.treadmill.network.HttpUtil;
import com.zalvavex.phone.treadmill.network.Urls;
import com.zalvavex.phone.treadmill.util.AliIconUtil;
import com.zalvavex.phone.treadmill.util.CalorieUtils;
import com.zalvavex.phone.treadmill.util.LogUtil;
import com.zalvavex.phone.treadmill.util.PhotoUtil;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.net.URI;
import java.util.ArrayList;
import java.util.Calendar;

import org.apache.http.Header;
import org.json.JSONObject;

public class AddModeActivity extends Activity implements View.OnClickListener{
	protected static final String TAG = "AddModeActivity";
	private EditText plan_name;
	private RadioGroup rg_set_plan;
	private RadioButton rb_custom_time,rb_custom_speed,rb_custom_gradient;
	private ImageView button_add,button_add_item,button_reduce;
	private ImageView button_submit;
	/**
	 * Shared with CustomAddPlanListAdapter; every change to it is followed by notifyDataSetChanged
	 * so the list stays in step.
	 */
	private ArrayList<PlanStep> mItemList = new ArrayList<PlanStep>();
	private CustomAddPlanListAdapter mAdapter;
	private ListView custom_add_plan_listview;
	/**
	 * Non-null only when editing; a non-empty id on it makes submitPlan send an edit instead of an
	 * add.
	 */
	private PlanInfo mPlanInfo;
	/**
	 * Set by a long press; the click that arrives on release then stops the repetition instead of
	 * stepping once more.
	 */
	private boolean haveLongClick = false;
	/**
	 * Selects what add/reduce change: 0 time, 1 speed, 2 gradient.
	 */
	private int MODE=0;
	/**
	 * Step length in minutes, kept between 1 and 30 by add/reduce.
	 */
	private int mTime = 1;
	/**
	 * Speed in tenths, kept within MIN_SPEED..MAX_SPEED and shown divided by 10, so 35 displays as
	 * 3.5.
	 */
	private int mSpeed = GVariable.MIN_SPEED;
	private int mGradient = 0;
	/**
	 * Index echoed back in the result so the caller can tell which plan was edited; -1 when the
	 * intent carries none.
	 */
	private int mPosition = 0;
	private RadioGroup.OnCheckedChangeListener mCheckedChange = new RadioGroup.OnCheckedChangeListener() {
		
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			if(checkedId == R.id.rb_custom_time){
				MODE = 0;
			}else if(checkedId == R.id.rb_custom_speed){
				MODE = 1;
			}else if(checkedId == R.id.rb_custom_gradient){
				MODE = 2;
			}
		}
	};
	
	
	
	private View.OnLongClickListener mLongClick = new View.OnLongClickListener() {
		
		@Override
		public boolean onLongClick(View v) {
			// Returning false leaves the long press unconsumed, so lifting the finger still
			// delivers onClick, which ends the repetition.
			haveLongClick = true;
			// The message's what is the button id, so the handler knows whether to add or reduce.
			operationHandler.sendEmptyMessage(v.getId());
			return false;
		}
	};
	
	// 长按时每50毫秒重复增加或减少
	private Handler operationHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// a finger slid off the button brings no click to stop the repeat, so it ends once the button is let go
			if(!findViewById(msg.what).isPressed()){
				haveLongClick = false;
				return;
			}
			if(msg.what == R.id.button_add){
				add();
			}else{
				reduce();
			}
			// Requeues the same id every 50 ms while the button stays pressed; holding for one
			// second gives about 20 steps.
			operationHandler.sendEmptyMessageDelayed(msg.what, 50);
		}
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_mode_activity);
		System.gc();
		PhotoUtil.setBackground(this);
		initIcon();
		plan_name = (EditText) findViewById(R.id.plan_name);
		rg_set_plan = (RadioGroup) findViewById(R.id.rg_set_plan);
		rb_custom_time = (RadioButton) findViewById(R.id.rb_custom_time);
		rb_custom_speed = (RadioButton) findViewById(R.id.rb_custom_speed);
		rb_custom_gradient = (RadioButton) findViewById(R.id.rb_custom_gradient);
		
		button_add = (ImageView) findViewById(R.id.button_add);
		button_add_item = (ImageView) findViewById(R.id.button_add_item);
		button_reduce = (ImageView) findViewById(R.id.button_reduce);
		button_submit = (ImageView) findViewById(R.id.button_submit);
		custom_add_plan_listview = (ListView) findViewById(R.id.custom_add_plan_listview);
		rg_set_plan.setOnCheckedChangeListener(mCheckedChange);
		button_add.setOnClickListener(this);
		button_add_item.setOnClickListener(this);
		button_reduce.setOnClickListener(this);
		button_submit.setOnClickListener(this);
		button_add.setOnLongClickListener(mLongClick);
		button_reduce.setOnLongClickListener(mLongClick);
		
		rb_custom_time.setText(String.valueOf(mTime));
		rb_custom_speed.setText(String.valueOf(mSpeed/10f));
		rb_custom_gradient.setText(String.valueOf(mGradient));
		mAdapter = new CustomAddPlanListAdapter(this, mItemList);
		custom_add_plan_listview.setAdapter(mAdapter);
		initData();
	}
	

	@Override
	protected void onDestroy() {
		// Drops pending repeat messages so add/reduce cannot run on a destroyed activity.
		operationHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}
	private void initIcon(){
		TextView button_back = (TextView) this.findViewById(R.id.button_back);
		button_back.setOnClickListener(this);
		AliIconUtil.initIcon(this, button_back);
	}
	private void initData() {
		// When a plan is passed in, its name and steps prefill the editor.
		mPlanInfo = getIntent().getParcelableExtra("planInfo");
		mPosition = getIntent().getIntExtra("position", -1);
		if(mPlanInfo!=null){
			plan_name.setText(mPlanInfo.getName());
			mItemList.addAll(mPlanInfo.getPlanList());
			mAdapter.notifyDataSetChanged();
		}
	}


	private void addStep(){
		PlanStep planStep = new PlanStep();
		planStep.setTime(mTime);
		planStep.setSpeed(mSpeed);
		planStep.setSlope(mGradient);
		mItemList.add(planStep);
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_back:
			finish();
			break;
		case R.id.button_add:  //增加
			if(!haveLongClick){
				add();
			}else{
				haveLongClick = false;
				operationHandler.removeMessages(R.id.button_add);
			}
			break;
		case R.id.button_add_item: //添加一个模式
			// At most 12 steps; the 13th attempt only shows a toast.
			if(mItemList.size()<12){
				addStep();
			}else{
				Toast.makeText(this, R.string.limit, Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.button_reduce: //减少
			if(!haveLongClick){
				reduce();
			}else{
				haveLongClick = false;
				operationHandler.removeMessages(R.id.button_reduce);
			}
			break;
		case R.id.button_submit: //保存
			submit();
			break;
		}
		
	}

	/**
	 * An empty step list only toasts. A blank name becomes "year.month.day-n", where n is a
	 * per-day counter kept in preferences under the date prefix, so the third unnamed plan of a
	 * day ends in "-3". The result is set before the network call, so the caller receives it even
	 * if the upload fails.
	 */
	private void submit() {
		if(mItemList.size()==0){
			Toast.makeText(this, R.string.scheme, Toast.LENGTH_SHORT).show();
		}else{
			String name = plan_name.getText().toString();
			if(TextUtils.isEmpty(name)){
				Calendar calendar = Calendar.getInstance();
				int year = calendar.get(Calendar.YEAR);
				int month = calendar.get(Calendar.MONTH);
				int day = calendar.get(Calendar.DAY_OF_MONTH);
				StringBuilder builder = new StringBuilder();
				builder.append(calendar.get(Calendar.YEAR)).append(".")
						.append(calendar.get(Calendar.MONTH) + 1).append(".")
						.append(calendar.get(Calendar.DAY_OF_MONTH));
				String titlePrefix = builder.toString();
				int existDay = PreferenceUtil.getInt(this, titlePrefix, 0);
				builder.append("-" + (existDay + 1));
				PreferenceUtil.setInt(this, titlePrefix, existDay + 1);
				name = builder.toString();
			}
			Intent intent = new Intent();
			intent.putExtra("name", name);
			intent.putExtra("planInfo", getPlanInfo());
			intent.putExtra("position", mPosition);
			intent.putParcelableArrayListExtra("stepList", mItemList);
			setResult(Activity.RESULT_OK, intent);
			submitPlan(name);
		}
	}

	/**
	 * Returns {total minutes, total metres, total calories}. Distance per step is minutes × speed
	 * tenths × 100 / 60; for example 5 minutes at 60 (6.0) gives 500 m. Each += truncates to int,
	 * and calories are added only when the current member has a positive weight.
	 */
	private int[] getPlanInfo() {
		int totalTime = 0;
		int totalDistance = 0;
		int totalHeat = 0;
		MemberInfo curMember = GVariable.currentMember;
		float weight = 0;
		if(curMember!=null && !TextUtils.isEmpty(curMember.getWeight())){
			 weight = Float.parseFloat(curMember.getWeight());
		}
		for (int i =0;i< mItemList.size(); i++) {
			PlanStep planStep = mItemList.get(i);
			int time = planStep.getTime();
			totalTime += time;
			//米
			totalDistance+= (time * planStep.getSpeed()*100f/60);
			if(weight>0){
				// The calorie routine takes seconds and the real speed, so minutes are multiplied
				// by 60 and the tenths divided by 10.
				totalHeat += CalorieUtils.calculateCalorieBySecond(weight, time*60, planStep.getSpeed()/10f, planStep.getSlope());
			}
		}
		return new int[]{totalTime,totalDistance,totalHeat};
	}

	private void add() {
		if(MODE == 0){
			if(mTime<30){
				mTime++;
				rb_custom_time.setText(String.valueOf(mTime));
			}
		}else if(MODE == 1){
			if(mSpeed < GVariable.MAX_SPEED){
				mSpeed ++ ;
				rb_custom_speed.setText(String.valueOf(mSpeed/10f));
			}
		}else{
			if(mGradient < GVariable.MAX_GRADIENT){
				mGradient ++ ;
				rb_custom_gradient.setText(String.valueOf(mGradient));
			}
		}
	}
	private void reduce() {
		if(MODE == 0){
			if(mTime>1){
				mTime--;
				rb_custom_time.setText(String.valueOf(mTime));
			}
		}else if(MODE == 1){
			if(mSpeed > GVariable.MIN_SPEED){
				mSpeed --;
				rb_custom_speed.setText(String.valueOf(mSpeed/10f));
			}
		}else{
			if(mGradient > 0){
				mGradient --;
				rb_custom_gradient.setText(String.valueOf(mGradient));
			}
		}
	}

	/**
	 * Starts true for each request and is cleared by either onSuccess or onFailure; if it is still
	 * true 200 ms after onFinish, a timeout toast is shown.
	 */
	private boolean isTimeOut = true;
	private void submitPlan(final String name){
		String msgToken = "";
		MemberInfo curMember = GVariable.currentMember;
		if(curMember!=null){
			msgToken = curMember.getId();
		}
		RequestParams params = new RequestParams();
		String requestId = HkApplication.application.getAppId();
		params.put("requestId", requestId);
		// msgToken is the current member's id, or empty when no member is set.
		params.put("msgToken", msgToken);

		//languge
		if(HkApplication.isEn(this)){
			params.put("language", "en");
			
		}
		if(mPlanInfo!=null && !TextUtils.isEmpty(mPlanInfo.getId())){
			params.put("id", mPlanInfo.getId());
			params.put("method", "editCustomizedPlan");
		}else{
			params.put("method", "addCustomizedPlan");
		}
		
		// 标题 计划名称
		params.put("title",name);
		// 每个阶段的时长(分钟)、速度、斜率
		for (int i = 0; i < mItemList.size(); i++) {
			final PlanStep planStep = mItemList.get(i);
			
			Log.i(TAG, "step.getTime()="+planStep.getTime());
			Log.i(TAG, "step.getSpeed() / 10f="+planStep.getSpeed() / 10f);
			Log.i(TAG, "step.getSlope()="+planStep.getSlope());
			
			// Step fields are numbered from 1 (attr_1t, attr_1s, attr_1f …), and speed is sent as
			// a decimal, so 35 is sent as 3.5.
			params.put("attr_" + (i + 1) + "t", planStep.getTime());
			params.put("attr_" + (i + 1) + "s", planStep.getSpeed() / 10f);
			params.put("attr_" + (i + 1) + "f", planStep.getSlope());
		}
		final LoadingDialog loadingDialog = new LoadingDialog(this);
		loadingDialog.show();
		isTimeOut = true;
		HttpUtil.get(Urls.address, params, new JsonHttpResponseHandler() {
			/**
			 * 获取网络的真实路径
			 */
			@Override
			public void setRequestURI(URI requestURI) {
				LogUtil.i(TAG, "getModeData/setRequestURI",
						requestURI.toString());
			}

			/**
			 * 调用成功
			 */
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				isTimeOut = false;
				JSONObject json = response.optJSONObject("result");
				String error = response.optString("error");
				// An empty error or the literal text "null" counts as success, and the server's
				// result info is shown.
				if(TextUtils.isEmpty(error) || error.equals("null")){
					Toast.makeText(AddModeActivity.this, json != null ? json.optString("info") : "", Toast.LENGTH_LONG).show();
				}else{
					Toast.makeText(AddModeActivity.this, error, Toast.LENGTH_LONG).show();
				}
				
			}

			/**
			 * 调用失败
			 */
			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, JSONObject errorResponse) {
				isTimeOut = false;
				if (AddModeActivity.this != null) {
					Toast.makeText(AddModeActivity.this, R.string.updatefailed,
							Toast.LENGTH_SHORT).show();
				}
			}

			/**
			 * 调用结束(无论成功与否)
			 */
			@Override
			public void onFinish() {
				// Closes the loading dialog, then after 200 ms shows a timeout toast if no success
				// or failure callback ran, and finishes the activity in every case.
				super.onFinish();
				if (AddModeActivity.this != null) {
					if (loadingDialog.isShowing()) {
						loadingDialog.cancel();
					}
					
				}
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						if (AddModeActivity.this != null) {
							if (isTimeOut) {
								Toast.makeText(AddModeActivity.this, R.string.networktimeout,
										Toast.LENGTH_SHORT).show();
							}
							finish();
						}
					}
				}, 200);
			}
		});
	}
}
