/*
 * Asks for a whole-number target and passes it to an OptListener only when it passes a range
 * check, using the R.string.inputtime text as its error toast. Unlike the other goal dialogs, the
 * test is written as the accept condition, with the toast in the else branch. Valid text is
 * forwarded as read and closes the dialog, while invalid text leaves it open.
 */
package com.zalvavex.phone.treadmill.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvavex.phone.treadmill.R;

public class InputDialog_GoalSettingMode_Time extends Dialog implements
		View.OnClickListener {
	/** 回调对象 */
	private OptListener mOptListener;
	/** 标题 */
	private String mTitle = "";
	private EditText edit_text_input;
	private TextView tv_title, btn_ok, btn_cancle;
	private Activity mActivity;

	public InputDialog_GoalSettingMode_Time(Activity context, String title,
			OptListener optListener) {
		super(context, R.style.MyDialog2);
		this.mActivity = context;
		mOptListener = optListener;
		mTitle = title;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		View view = getLayoutInflater().inflate(R.layout.input_dialog_time,
				null);
		setContentView(view);
		initView();

	}

	private void initView() {
		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setText(mTitle);
		edit_text_input = (EditText) findViewById(R.id.edit_text_input);
		btn_ok = (TextView) findViewById(R.id.btn_ok);
		btn_ok.setOnClickListener(this);
		btn_cancle = (TextView) findViewById(R.id.btn_cancle);
		btn_cancle.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_ok:
			String inputText = edit_text_input.getText().toString();
			/**
			 * warning:输无效值时，提示
			 * 
			 * */
			if (!TextUtils.isEmpty(inputText)
					&& Integer.parseInt(inputText) >= 1
					&& !inputText.startsWith("0")) {
				mOptListener.input(inputText);
				dismiss();
				break;
			} else {
				Toast.makeText(mActivity, R.string.inputtime,
						Toast.LENGTH_SHORT).show();
				// Breaking here keeps the dialog open for a corrected entry.
				break;
			}

		case R.id.btn_cancle:
			dismiss();
			break;

		default:
			break;
		}
	}

	public interface OptListener {
		void input(String content);
	}

}
