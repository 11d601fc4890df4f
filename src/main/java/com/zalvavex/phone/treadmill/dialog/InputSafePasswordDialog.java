/*
 * Collects a password in a masked single-line field. Cancel only closes the dialog and never calls
 * the listener. OK closes it and passes the typed text untrimmed, even when empty.
 */
package com.zalvavex.phone.treadmill.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.zalvavex.phone.treadmill.R;

/**
 * Asks for the safe-lock password; OK hands the text to the listener, which checks it.
 */
public class InputSafePasswordDialog extends Dialog implements View.OnClickListener {
	private String mTitle;
	private InputListener mInputListener;
	private EditText edit_text_input;

	public InputSafePasswordDialog(Activity context, String title, InputListener inputListener) {
		super(context, R.style.MyDialog2);
		mTitle = title;
		mInputListener = inputListener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.input_dialog);
		((TextView) findViewById(R.id.tv_title)).setText(mTitle);
		edit_text_input = (EditText) findViewById(R.id.edit_text_input);
		// TYPE_TEXT_VARIATION_PASSWORD only takes effect combined with TYPE_CLASS_TEXT; together
		// they mask the characters as they are typed.
		edit_text_input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		findViewById(R.id.btn_ok).setOnClickListener(this);
		findViewById(R.id.btn_cancle).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Both buttons dismiss first. The EditText keeps its content after dismissal, so reading
		// it on the next line still returns the typed text.
		dismiss();
		if (v.getId() == R.id.btn_ok) {
			mInputListener.input(edit_text_input.getText().toString());
		}
	}

	public interface InputListener {
		void input(String str);
	}
}
