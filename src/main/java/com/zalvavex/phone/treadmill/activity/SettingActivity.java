/*
 * Settings screen that shows five boolean preferences as switches, lets the user pick a weight
 * unit, opens related screens and logs out. Preferences are the shared state: onCreate and
 * onResume read them into the views, and onCheckedChanged and the unit dialog write them back.
 * While no safe-lock password is stored, a touch listener swallows touches on the safe-lock switch
 * and opens SetSafePasswordActivity instead. onResume re-reads is_safe_lock so the switch shows
 * what that screen saved. Logout clears global member state and the stored token before returning
 * to LoginActivity.
 */
package com.zalvavex.phone.treadmill.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalvavex.phone.treadmill.HkApplication;
import com.zalvavex.phone.treadmill.R;
import com.zalvavex.phone.treadmill.config.GVariable;
import com.zalvavex.phone.treadmill.db.PreferenceUtil;
import com.zalvavex.phone.treadmill.dialog.ComSelectDialog;
import com.zalvavex.phone.treadmill.receiver.NotifyUserReceiver;
import com.zalvavex.phone.treadmill.util.AliIconUtil;
import com.zalvavex.phone.treadmill.util.PhotoUtil;
import com.zalvavex.phone.treadmill.view.button.SwitchButton;

import java.util.ArrayList;

public class SettingActivity extends Activity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener{

	private static final String TAG = "SettingActivity";
	
	private SwitchButton message_notify_button;// 消息提醒开关
	private SwitchButton update_app_button;// 更新提醒开关
	private SwitchButton remember_password_button;// 记住密码开关
	private SwitchButton safe_lock_button;// 安全锁开关
	private TextView text_unit;
	private SwitchButton switch_speach_button;// 语音开关
	private Button logout_button;// 退出登录按钮
	/**
	 * Reads the stored password on every touch event, so the gate lifts as soon as
	 * SetSafePasswordActivity saves one.
	 */
	private View.OnTouchListener mOnTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			String pwd = PreferenceUtil.getString(SettingActivity.this, "key_safe_lock_pwd", "");
			switch (v.getId()){
				case R.id.safe_lock_button:
					switch (event.getAction()){
						case MotionEvent.ACTION_DOWN:
							// Returning true for DOWN and MOVE consumes the gesture, so the switch
							// cannot toggle while no password is stored.
							if(TextUtils.isEmpty(pwd)){
								return true;
							}
							break;
						case MotionEvent.ACTION_UP:
							// On UP the password screen is opened for result with request code 0,
							// and the touch is still consumed. When a password is present, every
							// case falls through to return false and the switch handles the touch
							// itself.
							if(TextUtils.isEmpty(pwd)){
								Intent intent = new Intent(SettingActivity.this, SetSafePasswordActivity.class);
								startActivityForResult(intent, 0);
								return true;
							}
							break;
						case MotionEvent.ACTION_MOVE:
							if(TextUtils.isEmpty(pwd)){
								return true;
							}
							break;
					}
					break;
			}
			return false;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		System.gc();
		setContentView(R.layout.setting_activity);
		initAliIcon();
		message_notify_button = (SwitchButton) findViewById(R.id.message_notify_button);
		update_app_button = (SwitchButton) findViewById(R.id.update_app_button);
		remember_password_button = (SwitchButton) findViewById(R.id.remember_password_button);
		switch_speach_button = (SwitchButton) findViewById(R.id.switch_speach_button);
		safe_lock_button = (SwitchButton) findViewById(R.id.safe_lock_button);
		message_notify_button.setOnCheckedChangeListener(this);
		update_app_button.setOnCheckedChangeListener(this);
		remember_password_button.setOnCheckedChangeListener(this);
		switch_speach_button.setOnCheckedChangeListener(this);
		safe_lock_button.setOnCheckedChangeListener(this);
		logout_button = (Button) findViewById(R.id.logout_button);
		logout_button.setOnClickListener(this);
		text_unit = (TextView) findViewById(R.id.text_unit);
		// The unit label defaults to "kg" when nothing is stored. The dialog callback keeps this
		// text and the key_unit preference in step.
		text_unit.setText(PreferenceUtil.getString(this, "key_unit", "kg"));
		initSwitchButton();
		initButtonLayout();
	}
	
	@Override
	protected void onResume(){
		super.onResume();
		System.gc();
		PhotoUtil.setBackground(this);
		// The logout button is shown only while a token is stored, so it is hidden before login
		// and after logout.
		String msgToken = PreferenceUtil.getString(this, "key_token", "");
		if(TextUtils.isEmpty(msgToken)){
			logout_button.setVisibility(View.GONE);
		}else{
			logout_button.setVisibility(View.VISIBLE);
		}
		// Re-read on every resume because SetSafePasswordActivity may have turned the lock on
		// while this screen was paused.
		boolean safeLock = PreferenceUtil.getBoolean(this, "is_safe_lock", false);
		if(safeLock){
			safe_lock_button.setChecked(true);
		}else{
			safe_lock_button.setChecked(false);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * 初始化开关控件
	 */
	private void initSwitchButton() {
		// Defaults used when a key is unset: message_notify true, auto_check_update true,
		// is_remember_password false, is_speach true, is_safe_lock false.
		boolean isMessageNotify = PreferenceUtil.getBoolean(this, "message_notify", true);
		if(isMessageNotify){
			message_notify_button.setChecked(true);
		}else{
			message_notify_button.setChecked(false);
		}
		boolean isCheckAppAuto = PreferenceUtil.getBoolean(this,
				"auto_check_update", true);
		if (isCheckAppAuto) {
			update_app_button.setChecked(true);
		} else {
			update_app_button.setChecked(false);
		}
		boolean isRememberPwd = PreferenceUtil.getBoolean(this,
				"is_remember_password", false);
		if(isRememberPwd){
			remember_password_button.setChecked(true);
		}else{
			remember_password_button.setChecked(false);
		}
		boolean isSpeach = PreferenceUtil
				.getBoolean(this, "is_speach", true);
		if(isSpeach){
			switch_speach_button.setChecked(true);
		}else{
			switch_speach_button.setChecked(false);
		}
		boolean safeLock = PreferenceUtil
				.getBoolean(this, "is_safe_lock", false);
		if(safeLock){
			safe_lock_button.setChecked(true);
		}else{
			safe_lock_button.setChecked(false);
		}

		// Touch gating is added only to the safe-lock switch; the other switches toggle freely.
		safe_lock_button.setOnTouchListener(mOnTouchListener);
	}

	private void initAliIcon() {
		TextView button_back = (TextView) findViewById(R.id.button_back);
		button_back.setOnClickListener(this);
		AliIconUtil.initIcon(this, button_back);

		TextView unit_right_arrow = (TextView) findViewById(R.id.unit_right_arrow);// 体重单位
		TextView modify_pwd_right_arrow = (TextView) findViewById(R.id.modify_pwd_right_arrow);// 修改密码
		TextView instructions_right_arrow = (TextView) findViewById(R.id.instructions_right_arrow);// 使用指南
		TextView set_bg_right_arrow = (TextView) findViewById(R.id.set_bg_right_arrow);// 设置背景图片
		TextView about_us_right_arrow = (TextView) findViewById(R.id.about_us_right_arrow);// 关于我们
		TextView safe_lock_right_arrow = (TextView) findViewById(R.id.safe_lock_right_arrow);
		AliIconUtil.initIcon(this, unit_right_arrow);
		AliIconUtil.initIcon(this, modify_pwd_right_arrow);
		AliIconUtil.initIcon(this, instructions_right_arrow);
		AliIconUtil.initIcon(this, set_bg_right_arrow);
		AliIconUtil.initIcon(this, about_us_right_arrow);
		AliIconUtil.initIcon(this, safe_lock_right_arrow);
	}

	/**
	 * 初始化按钮Layout
	 */
	private void initButtonLayout() {
		RelativeLayout layout_unit = (RelativeLayout) findViewById(R.id.layout_unit);// 体重单位
		layout_unit.setOnClickListener(this);
		RelativeLayout layout_modify_pwd = (RelativeLayout) findViewById(R.id.layout_modify_pwd);// 修改密码
		layout_modify_pwd.setOnClickListener(this);
		RelativeLayout layout_instructions = (RelativeLayout) findViewById(R.id.layout_instructions);// 使用指南
		layout_instructions.setOnClickListener(this);
		RelativeLayout layout_set_bg = (RelativeLayout) findViewById(R.id.layout_set_bg);// 设置背景图片
		layout_set_bg.setOnClickListener(this);
		RelativeLayout layout_about_us = (RelativeLayout) findViewById(R.id.layout_about_us);// 关于我们
		layout_about_us.setOnClickListener(this);
		RelativeLayout layout_safe_lock = (RelativeLayout)findViewById(R.id.layout_safe_lock);
		layout_safe_lock.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Read once per click, but only the layout_modify_pwd case uses it.
		String msgToken = PreferenceUtil.getString(this, "key_token", "");
		switch (v.getId()) {
		case R.id.button_back:
			finish();
			break;
		case R.id.layout_instructions:
			// intent is declared in this case and reused by later cases. They share the switch
			// block's scope and assign it before use.
			Intent intent = new Intent(this, InstructionsActivity.class);
			// HkApplication.isEn chooses between the English and the Chinese guide page and title.
			if(HkApplication.isEn(this)){
				intent.putExtra("url", "http://www.fitness-maker.example/wm/17322.jhtml?language=en");
				intent.putExtra("title", "User guidline");
			}else{
				intent.putExtra("url", "http://www.fitness-maker.example/wm/17322.jhtml?language=cn");
				intent.putExtra("title", "用户指南");
			}
			startActivity(intent);
			break;
		case R.id.layout_safe_lock:
			String pwd = PreferenceUtil.getString(this, "key_safe_lock_pwd", "");
			// An empty stored password means no lock has been set, so the setup screen opens;
			// otherwise the change screen opens. This row starts setup with startActivity, not for
			// a result as the switch's touch path does.
			if(TextUtils.isEmpty(pwd)){
				Intent safeIntent = new Intent(this, SetSafePasswordActivity.class);
				startActivity(safeIntent);
			}else{
				intent = new Intent(this, ModifySafePasswordActivity.class);
				startActivity(intent);
			}
			break;
		case R.id.layout_unit://体重单位
			ArrayList<String> itemList = new ArrayList<String>();
			itemList.add("kg");
			itemList.add("lb");
			// Preselects the current unit to match the order of itemList: index 1 when the label
			// reads "lb", otherwise index 0 for "kg".
			int index = 0;
			if (text_unit.getText().toString().equals("lb")) {
				index = 1;
			}
			final ComSelectDialog selectDialog = new ComSelectDialog(this,
					getResources().getString(R.string.selectumit), itemList, index, "",
					new ComSelectDialog.SelectListener() {
						@Override
						public void unitName(String name) {
							text_unit.setText(name);
							PreferenceUtil.setString(SettingActivity.this, "key_unit", name);
						}
					});
			selectDialog.show();
			break;
		case R.id.layout_set_bg:
			intent = new Intent(this, SetBackGroundActivity.class);
			startActivity(intent);
			break;
		case R.id.layout_modify_pwd://修改密码
			// Without a token, the user is sent to LoginActivity with isResult set to true instead
			// of the password-change screen.
			if (TextUtils.isEmpty(msgToken)) {
				intent = new Intent(this,LoginActivity.class);
				intent.putExtra("isResult", true);
				startActivity(intent);
			} else {
				intent = new Intent(this, ModifyPasswordActivity.class);
				startActivity(intent);
			}
			break;
		case R.id.layout_about_us://关于我们
			intent = new Intent(this, AboutActivity.class);
			startActivity(intent);
			break;
		case R.id.logout_button://退出登录
			// Finishes every tracked activity except this one. This activity finishes itself last,
			// after LoginActivity is started.
			for (int i = 0; i < GVariable.activityList.size(); i++) {
				Activity activity = GVariable.activityList.get(i);
				if (!activity.equals(this)) {
					activity.finish();
				}
			}
			// Clears the in-memory session: current member, member list, page index and calorie
			// total.
			GVariable.currentMember = null;
			GVariable.memberList.clear();
			GVariable.curPageIndex = 0;
			GVariable.calorie= 0;
			// Broadcasts the MainActivity.MAINACTIVITY_UPDATE action so receivers registered for
			// it can refresh after logout.
			Intent intentBroadcast = new Intent();
	        intentBroadcast.setAction(MainActivity.MAINACTIVITY_UPDATE);
	        sendBroadcast(intentBroadcast);
			// Emptying key_token is what makes onResume hide the logout button and makes onClick
			// treat the user as logged out.
			PreferenceUtil.setString(this, "key_token", "");// 登出时把令牌设置为空
			Intent intent2 = new Intent(this, LoginActivity.class);
			startActivity(intent2);
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Each switch writes its checked state to its own preference key. These are the same keys
		// initSwitchButton and onResume read.
		switch (buttonView.getId()) {
		case R.id.safe_lock_button:
			PreferenceUtil.setBoolean(this, "is_safe_lock", isChecked);
			break;
		case R.id.switch_speach_button:
			PreferenceUtil.setBoolean(this, "is_speach", isChecked);
			break;
		case R.id.update_app_button:
			PreferenceUtil.setBoolean(this, "auto_check_update", isChecked);
			break;
		case R.id.message_notify_button:
			PreferenceUtil.setBoolean(this, "message_notify", isChecked);
			// Besides storing the flag, the message switch calls NotifyUserReceiver.setReminder
			// with the new state.
			NotifyUserReceiver.setReminder(this, isChecked);
			break;
		case R.id.remember_password_button:
			PreferenceUtil.setBoolean(this, "is_remember_password", isChecked);
			break;
		default:
			break;
		}
	}
}
