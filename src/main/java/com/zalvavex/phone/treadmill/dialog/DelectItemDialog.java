/*
 * Asks to confirm deleting the item at the position given at construction and reports that
 * position to DelectListener on confirm; cancel only closes.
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
public class DelectItemDialog extends Dialog implements OnClickListener{
	

	private DelectListener mDelectListener;//创建监听对象
	private TextView btn_ok;
	private TextView btn_cancle;
	private int mPosition;
	public DelectItemDialog(Activity activity,int position,DelectListener delectListener){
		super(activity, R.style.MyDialog2);
		mDelectListener = delectListener;
		mPosition = position;
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LayoutInflater inflater = getLayoutInflater();
		// Uses the same layout as ComDelectDialog but sets no title or content, leaving them as
		// the layout defines them.
		View contentView = inflater.inflate(R.layout.com_delect_member_dialog, null);
		setContentView(contentView);
		
		initView();
		
	}
	/**
	 * 初始控件
	 */
	private void initView() {		
		btn_ok = (TextView) findViewById(R.id.btn_ok);
		btn_ok.setOnClickListener(this);
		
		btn_cancle = (TextView) findViewById(R.id.btn_cancle);
		btn_cancle.setOnClickListener(this);
		

	}
	@Override
	public void onClick(View v) {
		 switch (v.getId()) {
		 case R.id.btn_ok://确定按钮
			 // The position is handed back exactly as stored, without being checked against any
			 // list.
			 mDelectListener.delect(mPosition);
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
		void delect(int position);
	}
}
