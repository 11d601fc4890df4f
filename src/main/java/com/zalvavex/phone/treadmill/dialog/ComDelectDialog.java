/*
 * Shows a confirm-delete prompt with a caller-supplied title and text; confirming calls
 * DelectListener.delect and closes, while cancelling only closes.
 */
package com.zalvavex.phone.treadmill.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.zalvavex.phone.treadmill.R;

@SuppressLint("ClickableViewAccessibility")
public class ComDelectDialog extends Dialog implements OnClickListener{
	

	private DelectListener mDelectListener;//创建监听对象
	private TextView btn_ok;
	private TextView btn_cancle;
	private String mTitle;
	private String mContent;
	public ComDelectDialog(Activity activity,String title,String content,DelectListener delectListener){
		super(activity, R.style.MyDialog2);
		mDelectListener = delectListener;
		mTitle = title;
		mContent = content;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LayoutInflater inflater = getLayoutInflater();
		View contentView = inflater.inflate(R.layout.com_delect_member_dialog, null);
		setContentView(contentView);
		
		initView();
		
	}
	/**
	 * 初始控件
	 */
	private void initView() {
		TextView tv_title = (TextView) findViewById(R.id.tv_title);
		TextView text_content = (TextView) findViewById(R.id.text_content);
		// Title and content are applied once in onCreate from the values given to the constructor.
		tv_title.setText(mTitle);
		text_content.setText(mContent);
		btn_ok = (TextView) findViewById(R.id.btn_ok);
		btn_ok.setOnClickListener(this);
		
		btn_cancle = (TextView) findViewById(R.id.btn_cancle);
		btn_cancle.setOnClickListener(this);
		

	}
	@Override
	public void onClick(View v) {
		 switch (v.getId()) {
		 case R.id.btn_ok://确定按钮
			 // The listener is called before dismiss and is not null-checked, so one must be
			 // supplied.
			 mDelectListener.delect();
			 dismiss();
			 break;
		case R.id.btn_cancle://取消按钮
			dismiss();
			break;
		 default:
			 break;
		 }
		
	}
	public interface DelectListener{
		void delect();
	}
}
