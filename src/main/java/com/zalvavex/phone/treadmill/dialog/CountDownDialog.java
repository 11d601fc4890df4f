/*
 * Shows one line of text, first the given title and later each value passed to setCount, and
 * swallows every key press so keys cannot close it.
 */
package com.zalvavex.phone.treadmill.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.zalvavex.phone.treadmill.R;

public class CountDownDialog extends Dialog{
	private TextView count_down_num;
	private String mTitle;
	public CountDownDialog(Activity activity,String title){
		super(activity, R.style.CountDownDialog);
		mTitle = title;
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LayoutInflater inflater = getLayoutInflater();
		View contentView = inflater.inflate(R.layout.count_down_dialog, null);
		setContentView(contentView);		
		initView();
	}
	private void initView() {
		
		count_down_num = (TextView) findViewById(R.id.count_down_num);
		count_down_num.setText(mTitle);
	}
	/**
	 * count_down_num is assigned in onCreate, so this may only be called after the dialog has been
	 * shown; before that it throws a NullPointerException.
	 */
	public void setCount(String count){
		count_down_num.setText(count);
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true consumes every key, Back included.
		return true;
	}
}
