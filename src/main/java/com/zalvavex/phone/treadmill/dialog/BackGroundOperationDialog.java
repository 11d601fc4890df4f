/*
 * Asks the user to choose between confirm, delete and cancel, reports the choice through an
 * OperationListener and then closes; the delete button is hidden when the dialog is built with
 * isDefault true.
 */
package com.zalvavex.phone.treadmill.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.zalvavex.phone.treadmill.R;

@SuppressLint("ClickableViewAccessibility")
public class BackGroundOperationDialog extends Dialog implements OnClickListener{
	
	
	private OperationListener mOperationListener;//创建监听对象
	private boolean mIsDefault = false;
	public BackGroundOperationDialog(Context context,OperationListener operationListener,boolean isDefault){
		super(context, R.style.MyDialog2);
		mOperationListener = operationListener;

		mIsDefault = isDefault;
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LayoutInflater inflater = getLayoutInflater();
		View contentView = inflater.inflate(R.layout.background_operation_dialog, null);
		setContentView(contentView);

		initView();
	}
	/**
	 * 初始控件
	 */
	private void initView() {
		TextView btn_ok = (TextView) findViewById(R.id.btn_ok);
		TextView btn_delect = (TextView) findViewById(R.id.btn_delect);
		TextView btn_cancle = (TextView) findViewById(R.id.btn_cancle);
		btn_ok.setOnClickListener(this);
		// The hidden delete button still gets its click listener below, but cannot be tapped while
		// it is gone.
		if (mIsDefault) {
			btn_delect.setVisibility(View.GONE);
		}
		btn_delect.setOnClickListener(this);
		btn_cancle.setOnClickListener(this);
		
		

	}
	@Override
	public void onClick(View v) {
		 // Each button calls the listener before dismissing, so the listener runs while the dialog
		 // is still showing; the listener is not null-checked, so one must be supplied.
		 switch (v.getId()) {
		 case R.id.btn_ok://确定设置按钮
			  mOperationListener.ok();
			 dismiss();
			 break;
		 case R.id.btn_delect:
			 mOperationListener.delect();
			 dismiss();
			 break;
		case R.id.btn_cancle://取消设置按钮
			mOperationListener.cancel();
			dismiss();
			break;
		 default:
			 break;
		 }
		
	}
	public interface OperationListener{
     void ok();
     void delect();
     void cancel();
	}
}
