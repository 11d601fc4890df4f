/*
 * Collects one line of free text under a caller-supplied title and passes it to an OptListener
 * when OK is tapped. The text is forwarded as typed, with no checks, so an empty string can reach
 * the listener; cancel closes the dialog without any callback.
 */
package com.zalvavex.phone.treadmill.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.zalvavex.phone.treadmill.R;

public class InputDialog extends Dialog implements View.OnClickListener {
	/** 回调对象 */
	private OptListener mOptListener;
	/** 标题 */
	private String mTitle = "";
	private EditText edit_text_input;
	private TextView tv_title, btn_ok, btn_cancle;

	public InputDialog(Activity context, String title, OptListener optListener) {
		super(context, R.style.MyDialog2);
		mOptListener = optListener;
		mTitle = title;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		View view = getLayoutInflater().inflate(R.layout.input_dialog, null);
		setContentView(view);
		initView();

	}

	private void initView() {
		tv_title = (TextView) findViewById(R.id.tv_title);
		// The title is applied here, once, when the dialog's view is built on first show.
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
			// Reads the field at tap time, so the listener gets a plain String rather than the
			// editable text.
			mOptListener.input(edit_text_input.getText().toString());
			dismiss();
			break;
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
