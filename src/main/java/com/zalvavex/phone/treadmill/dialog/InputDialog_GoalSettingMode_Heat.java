/*
 * Asks for a whole-number target and passes it to an OptListener only when it passes a range
 * check, using the R.string.inputkcal text as its error toast. A rejected value shows the toast
 * and leaves the dialog open for another try; an accepted value is forwarded as the original
 * string and closes the dialog. The Activity is kept separately to serve as the toast's context.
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

public class InputDialog_GoalSettingMode_Heat extends Dialog implements
		View.OnClickListener {
	/** 回调对象 */
	private OptListener mOptListener;
	/** 标题 */
	private String mTitle = "";
	private EditText edit_text_input;
	private TextView tv_title, btn_ok, btn_cancle;
	private Activity mActivity;

	public InputDialog_GoalSettingMode_Heat(Activity context, String title,
			OptListener optListener) {
		super(context, R.style.MyDialog2);
		mOptListener = optListener;
		mTitle = title;
		this.mActivity=context;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		View view = getLayoutInflater().inflate(R.layout.input_dialog_heat,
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
			// warning:输无效值时，提示
			if (TextUtils.isEmpty(inputText)
					|| Integer.parseInt(inputText) < 10
					|| inputText.startsWith("0")) {
				Toast.makeText(mActivity, R.string.inputkcal, Toast.LENGTH_SHORT).show();
				// Breaking here keeps the dialog open for a corrected entry.
				break;
			} else {
				mOptListener.input(edit_text_input.getText().toString());
				dismiss();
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
