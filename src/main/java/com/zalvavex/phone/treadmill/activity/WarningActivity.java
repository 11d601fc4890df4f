/*
 * Shows a disclaimer screen. While it is created, it loads the treadmill's max speed, min speed
 * and max slope from preferences into GVariable globals, with defaults of 150, 10 and 15, and sets
 * the current speed to that minimum. The agree button opens MainActivity and finishes this screen.
 * The privacy button opens InstructionsActivity with a page address and title chosen by language.
 * The back key exits only when pressed twice within two seconds: isExit and mHandler together keep
 * track of that window.
 */
package com.zalvavex.phone.treadmill.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvavex.phone.treadmill.HkApplication;
import com.zalvavex.phone.treadmill.R;
import com.zalvavex.phone.treadmill.config.GVariable;
import com.zalvavex.phone.treadmill.db.PreferenceUtil;

/**
 * 应用开始前的免责声明界面
 */
public class WarningActivity extends Activity implements View.OnClickListener {
	TextView button_yinsi;
	private boolean isExit = false; // 退出标志

	/** 延时重置退出标志 **/
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			isExit = false;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		System.gc();
		setContentView(R.layout.warning_activity);

		ImageView button_ok = (ImageView) findViewById(R.id.button_ok);
		button_ok.setOnClickListener(this);

		// 初始化全局跑步机调速最大最小速度、最大坡度限制
		GVariable.MAX_SPEED = PreferenceUtil.getInt(this, "key_max_speed", 150);
		GVariable.MIN_SPEED = PreferenceUtil.getInt(this, "key_min_speed", 10);
		GVariable.MAX_GRADIENT = PreferenceUtil.getInt(this, "key_max_slope", 15);
		
		// 初始化速度为最小速度
		GVariable.speed = GVariable.MIN_SPEED;

		// 隐私说明按钮
		button_yinsi = (TextView) findViewById(R.id.button_yinsi);
		button_yinsi.setOnClickListener(this);
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_ok:
			// 点击免责声明的同意按钮，进入主界面
			Intent intent = new Intent(WarningActivity.this, MainActivity.class);
			startActivity(intent);
			// Finishing removes this screen from the back stack, so back from MainActivity does
			// not return to the disclaimer.
			finish();
			break;
		case R.id.button_yinsi:
			intent = new Intent(WarningActivity.this, InstructionsActivity.class);
			// The English setting chooses the English page and title; any other language gets the
			// Chinese ones.
			if (HkApplication.isEn(WarningActivity.this)) {
				intent.putExtra("url", "http://www.treadmill-vendor.example/wm/369963.jhtml");
				intent.putExtra("title", "Privacy statement");
			} else {
				intent.putExtra("url", "http://www.treadmill-vendor.example/wm/368468.jhtml");
				intent.putExtra("title", "隐私说明");
			}
			startActivity(intent);
		default:
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/* 点击返回键，退出页面 **/
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		boolean result;

		// The back key is always consumed here and never reaches the default handling; other keys
		// are passed to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			confirmExit();
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}

		return result;
	}

	/** 退出确认提示 **/
	private void confirmExit() {
		if (!isExit) { // 第一次执行退出，给出提示
			isExit = true;

			// 显示退出的提示语
			Toast.makeText(this, R.string.closeapp, Toast.LENGTH_SHORT).show();

			// 开启一个延时器，2秒后发送一个空消息，处理isExit
			// 既，在2秒之内按两次退出则真正退出应用
			mHandler.sendEmptyMessageDelayed(0, 2000);
		} // 第二次执行退出
		else {
			// 完全退出应用
			HkApplication.application.exitApp();
		}
	}
}
