/*
 * Drives a treadmill run from the phone, with the run state held in static fields of GVariable and
 * RefreshDataTask that this screen reads and resets. A press on the switch first goes through
 * switchTouch, which can block it for a missing connection, the first-use safety notice or the
 * safe-lock password. A press that gets through checks the box, and switchListener then starts a
 * three-second countdown in downCountHandler, which sets the goal and marks the run started at
 * zero. Any uncheck, by the user or by a broadcast, uploads the run and resets the shared state,
 * while runReceiver refreshes the figures from broadcasts.
 */
package com.zalvavex.phone.treadmill.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvavex.phone.treadmill.HkApplication;
import com.zalvavex.phone.treadmill.R;
import com.zalvavex.phone.treadmill.bean.PlanStep;
import com.zalvavex.phone.treadmill.config.GVariable;
import com.zalvavex.phone.treadmill.db.PreferenceUtil;
import com.zalvavex.phone.treadmill.dialog.CountDownDialog;
import com.zalvavex.phone.treadmill.dialog.FaultDialog;
import com.zalvavex.phone.treadmill.dialog.InputSafePasswordDialog;
import com.zalvavex.phone.treadmill.dialog.SafeNotifyDialog;
import com.zalvavex.phone.treadmill.network.HttpUtil;
import com.zalvavex.phone.treadmill.network.Urls;
import com.zalvavex.phone.treadmill.receiver.RefreshDataTask;
import com.zalvavex.phone.treadmill.tts.Speach;
import com.zalvavex.phone.treadmill.util.AliIconUtil;
import com.zalvavex.phone.treadmill.util.PlayUtil;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

/**
 * The run screen: a quick run, a goal (MODE 1 distance in metres, 2 time in minutes, 3 calories in
 * kcal) or a plan's steps (MODE 4, 5 heart-rate drive). The switch starts and stops the run by the
 * rules of MediaPlayActivity's; RefreshDataTask counts it and ends it at the goal.
 */
public class PlayActivity extends Activity implements View.OnClickListener {
	private TextView text_time_minute, text_time_second, text_distance, text_heat, text_xinlv;
	private TextView run_speed, run_gradient;
	private CheckBox button_switch;
	/**
	 * Read once in onCreate from "is_speach", default on; it decides whether each count and prompt
	 * is spoken.
	 */
	private boolean isSpeach;

	/**
	 * Counts down by posting msg.what - 1 after one second. The values 3, 2 and 1 update the
	 * dialog, 0 starts the run, and any negative value only closes the dialog.
	 */
	private Handler downCountHandler = new Handler() {
		// Kept across messages so each count updates the same dialog; a new one is made only when
		// none is showing.
		CountDownDialog countDownDialog;

		@Override
		public void handleMessage(Message msg) {
			if (msg.what < 0) {
				if (countDownDialog != null) {
					countDownDialog.cancel();
				}
				return;
			}
			if (isSpeach) {
				Speach.TTSPlay(msg.what == 0 ? getString(R.string.play_start) : String.valueOf(msg.what));
			}
			if (msg.what == 0) {
				countDownDialog.cancel();
				// Clearing faultCode here means an old code does not make runReceiver open the
				// fault dialog on the next switch broadcast.
				GVariable.faultCode = 0;
				// setGoal runs before isStart is set, so MODE and the goal are in place by the
				// time the run counts as started.
				setGoal();
				GVariable.isStart = true;
				// isStart is already true, so the switchListener call this triggers starts no
				// second countdown.
				button_switch.setChecked(true);
				return;
			}
			if (countDownDialog == null || !countDownDialog.isShowing()) {
				countDownDialog = new CountDownDialog(PlayActivity.this, String.valueOf(msg.what));
				countDownDialog.show();
			}
			countDownDialog.setCount(String.valueOf(msg.what));
			sendEmptyMessageDelayed(msg.what - 1, 1000);
		}
	};

	private CompoundButton.OnCheckedChangeListener switchListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if (isChecked) {
				// When the run is already going, for example when runReceiver or onCreate checks
				// the box to match isStart, no countdown starts.
				if (!GVariable.isStart) {
					downCountHandler.sendEmptyMessageDelayed(3, 50);
				}
			} else {
				// Messages are cleared first, then -1 is sent so the handler closes a countdown
				// dialog that may still be showing.
				downCountHandler.removeCallbacksAndMessages(null); // a stop during the countdown ends it
				downCountHandler.sendEmptyMessage(-1);
				// Must come before resetRun, which zeroes the seconds, distance and calories read
				// here. Minutes are whole: 119 seconds gives 1 and 59 gives 0.
				uploadData(RefreshDataTask.mCountSecond / 60, (int) GVariable.distance, GVariable.getCalorie());
				// Also clears isStart, so the next check of the box starts a new countdown.
				resetRun();
				showData(PlayUtil.formateMinute(0), PlayUtil.formateSecond(0), "0", "0");
			}
		}
	};

	private View.OnTouchListener switchTouch = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Only the press is examined; returning false lets the CheckBox handle the gesture and
			// toggle itself.
			if (event.getAction() != MotionEvent.ACTION_DOWN) {
				return false;
			}
			// Without a connection the press is consumed by returning true, so the box never
			// toggles.
			if (!GVariable.isConnected) {
				if (isSpeach) {
					Speach.TTSPlay(getString(R.string.connectmachine));
				}
				Toast.makeText(PlayActivity.this, R.string.connectmachine, Toast.LENGTH_SHORT).show();
				return true;
			}
			// Stopping needs none of the checks below; the touch passes through and the box
			// unchecks.
			if (button_switch.isChecked()) {
				return false;
			}
			// The flag is cleared before the notice is shown, so the notice appears only on the
			// very first start and the press is consumed.
			if (PreferenceUtil.getBoolean(PlayActivity.this, "is_first_use", true)) {
				PreferenceUtil.setBoolean(PlayActivity.this, "is_first_use", false);
				new SafeNotifyDialog(PlayActivity.this, getString(R.string.saftwarn), new SafeNotifyDialog.OptListener() {
					@Override
					public void ok() {
						// Choosing ok opens the safe password setup instead of starting the run.
						startActivityForResult(new Intent(PlayActivity.this, SetSafePasswordActivity.class), 0);
					}

					@Override
					public void cancel() {
						// Dismissing the notice checks the box from code, which skips switchTouch
						// and starts the countdown through switchListener.
						button_switch.setChecked(true);
					}
				}).show();
				return true;
			}
			// With the safe lock on, the press is consumed and the box is checked only when the
			// entry equals the saved "key_safe_lock_pwd"; a wrong entry leaves the run stopped.
			if (PreferenceUtil.getBoolean(PlayActivity.this, "is_safe_lock", false)) {
				new InputSafePasswordDialog(PlayActivity.this, getString(R.string.safelock),
						new InputSafePasswordDialog.InputListener() {
							@Override
							public void input(String str) {
								if (PreferenceUtil.getString(PlayActivity.this, "key_safe_lock_pwd", "").equals(str)) {
									button_switch.setChecked(true);
								} else {
									Toast.makeText(PlayActivity.this, R.string.passwordnotcorrect, Toast.LENGTH_LONG).show();
								}
							}
						}).show();
				return true;
			}
			return false;
		}
	};

	private BroadcastReceiver runReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Data broadcasts carry the four figures already formatted as strings.
			if ("com.zalvavex.base.data".equals(action)) {
				showData(intent.getStringExtra("minute"), intent.getStringExtra("second"),
						intent.getStringExtra("distance"), intent.getStringExtra("heat"));
			} else if ("com.zalvavex.treadmill.start.switch".equals(action)) {
				// A nonzero fault opens the dialog unless GVariable.isFaultDialog is set; ok
				// clears the code, sends the back-to-home broadcast and closes this screen.
				if (GVariable.faultCode != 0 && !GVariable.isFaultDialog) {
					new FaultDialog(PlayActivity.this, GVariable.faultCode, new FaultDialog.ClickListener() {
						@Override
						public void ok() {
							GVariable.faultCode = 0;
							sendBroadcast(new Intent("com.zalvavex.back.to.home"));
							finish();
						}
					}).show();
				}
				// Keeps the box in step with GVariable.isStart; an uncheck here runs
				// switchListener, which uploads and resets the run.
				button_switch.setChecked(GVariable.isStart);
			}
			// Runs for every registered action, including the speed and slope actions that have no
			// branch of their own.
			run_speed.setText(GVariable.getSpeed());
			run_gradient.setText(String.valueOf(GVariable.gradient));
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Marks the run screen as open; onDestroy clears it again.
		GVariable.isInPlayer = true;
		isSpeach = PreferenceUtil.getBoolean(this, "is_speach", true);
		setContentView(R.layout.play_activity);
		TextView button_back = (TextView) findViewById(R.id.button_back);
		button_back.setOnClickListener(this);
		AliIconUtil.initIcon(this, button_back);
		String title = getIntent().getStringExtra("planTitle");
		if (title != null) {
			((TextView) findViewById(R.id.play_title)).setText(title);
		}
		text_time_minute = (TextView) findViewById(R.id.text_time_minute);
		text_time_second = (TextView) findViewById(R.id.text_time_second);
		text_distance = (TextView) findViewById(R.id.text_distance);
		text_heat = (TextView) findViewById(R.id.text_heat);
		text_xinlv = (TextView) findViewById(R.id.text_xinlv);
		run_speed = (TextView) findViewById(R.id.run_speed);
		run_gradient = (TextView) findViewById(R.id.run_gradient);
		findViewById(R.id.speed_add).setOnClickListener(this);
		findViewById(R.id.speed_reduce).setOnClickListener(this);
		findViewById(R.id.slope_add).setOnClickListener(this);
		findViewById(R.id.slope_reduce).setOnClickListener(this);
		button_switch = (CheckBox) findViewById(R.id.button_switch);
		button_switch.setOnCheckedChangeListener(switchListener);
		button_switch.setOnTouchListener(switchTouch);
		// The listener is attached first, so this may run it; with isStart true the box checks
		// without a countdown, and with false the box stays unchecked and nothing fires.
		button_switch.setChecked(GVariable.isStart);
		// Fills the screen from the shared counters before the first broadcast arrives.
		showData(PlayUtil.formateMinute(RefreshDataTask.mCountSecond), PlayUtil.formateSecond(RefreshDataTask.mCountSecond),
				String.valueOf((int) GVariable.distance), String.valueOf(GVariable.getCalorie()));

		IntentFilter filter = new IntentFilter("com.zalvavex.base.data");
		filter.addAction("com.zalvavex.receive.speed");
		filter.addAction("com.zalvavex.receive.slope");
		filter.addAction("com.zalvavex.treadmill.start.switch");
		// Registered for the whole life of the screen and unregistered in onDestroy.
		registerReceiver(runReceiver, filter);
	}

	@Override
	protected void onDestroy() {
		// Leaving the screen ends any run: pending countdown messages are dropped and the shared
		// state is reset, with no upload.
		unregisterReceiver(runReceiver);
		downCountHandler.removeCallbacksAndMessages(null);
		resetRun();
		GVariable.isInPlayer = false;
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_back:
			finish();
			break;
		case R.id.speed_add:
			// Speed moves one step at a time within MIN_SPEED and MAX_SPEED, and gradient within 0
			// and MAX_GRADIENT; only the shared values change here.
			GVariable.speed = Math.min(GVariable.speed + 1, GVariable.MAX_SPEED);
			break;
		case R.id.speed_reduce:
			GVariable.speed = Math.max(GVariable.speed - 1, GVariable.MIN_SPEED);
			break;
		case R.id.slope_add:
			GVariable.gradient = Math.min(GVariable.gradient + 1, GVariable.MAX_GRADIENT);
			break;
		case R.id.slope_reduce:
			GVariable.gradient = Math.max(GVariable.gradient - 1, 0);
			break;
		}
		run_speed.setText(GVariable.getSpeed());
		run_gradient.setText(String.valueOf(GVariable.gradient));
	}

	/** Hands the goal or the plan of the intent to RefreshDataTask as the run starts. */
	private void setGoal() {
		Intent intent = getIntent();
		// A missing or unknown MODE matches no case, so no goal or plan is set.
		RefreshDataTask.MODE = intent.getIntExtra("MODE", 0);
		switch (RefreshDataTask.MODE) {
		case 1:
			// Goals arrive as string extras and are parsed here; a missing or non-numeric value
			// throws.
			RefreshDataTask.setGoal(Float.parseFloat(intent.getStringExtra("distance")));
			break;
		case 2:
			// Time mode passes the minutes as a stop time instead of a goal.
			RefreshDataTask.setStopTime(Integer.parseInt(intent.getStringExtra("time")));
			break;
		case 3:
			RefreshDataTask.setGoal(Float.parseFloat(intent.getStringExtra("heat")));
			break;
		case 4:
		case 5:
			// Both plan modes take the steps as a parcelable list under "runList" and an int
			// "stopTime" extra, which defaults to 0.
			RefreshDataTask.setPlan(intent.<PlanStep>getParcelableArrayListExtra("runList"));
			RefreshDataTask.setStopTime(intent.getIntExtra("stopTime", 0));
			break;
		}
	}

	/**
	 * Returns every shared run value to idle, including MODE and the stop time, so nothing of this
	 * run carries into the next.
	 */
	private void resetRun() {
		GVariable.isStart = false;
		GVariable.calorie = 0;
		GVariable.distance = 0;
		GVariable.speed = GVariable.MIN_SPEED;
		GVariable.gradient = 0;
		RefreshDataTask.mCountSecond = 0;
		RefreshDataTask.setStopTime(0);
		RefreshDataTask.MODE = 0;
	}

	private void showData(String minute, String second, String distance, String heat) {
		text_time_minute.setText(minute);
		text_time_second.setText(second);
		text_distance.setText(distance);
		text_heat.setText(heat);
		// Heart rate, speed and gradient are always read from GVariable, not passed in.
		text_xinlv.setText(String.valueOf(GVariable.heartRate));
		run_speed.setText(GVariable.getSpeed());
		run_gradient.setText(String.valueOf(GVariable.gradient));
	}

	/** Sends the run (minutes, metres, kcal) with method record; a run under a minute is not kept. */
	private void uploadData(int time, int distance, int calorie) {
		// Any call blocks further calls for five seconds through the shared isUpload flag.
		if (GVariable.isUpload) {
			return;
		}
		GVariable.isUpload = true;
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				GVariable.isUpload = false;
			}
		}, 5000);
		// The lock is taken before this check, so a dropped run still blocks uploads for five
		// seconds. A missing member, zero distance or zero calories also drop the run.
		if (GVariable.currentMember == null || time == 0 || distance == 0 || calorie == 0) {
			return;
		}
		RequestParams params = new RequestParams();
		// requestId is the device id and msgToken is the member's id; channelId is the "id" extra
		// this screen was started with.
		params.put("requestId", HkApplication.application.getAppId());
		params.put("msgToken", GVariable.currentMember.getId());
		params.put("method", "record");
		params.put("channelId", getIntent().getStringExtra("id"));
		params.put("time", time);
		params.put("distance", distance);
		params.put("calorie", calorie);
		if (HkApplication.isEn(this)) {
			params.put("language", "en");
		}
		// The reply is not examined.
		HttpUtil.get(Urls.address, params, new JsonHttpResponseHandler());
	}
}
