/*
 * Shows a three-button popup for one custom plan entry and reports the user's choice through a
 * SelectListener callback. The position given to the constructor is stored and handed back
 * unchanged to edit or delect, so the caller can tell which entry was picked. The edit and delect
 * buttons close the dialog after their callback, and cancel closes it with no callback.
 */
package com.zalvavex.phone.treadmill.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.zalvavex.phone.treadmill.R;

public class EditCustomPlanDialog extends Dialog implements View.OnClickListener {

	private SelectListener mSelectListener;
	private ImageView button_cancel, button_edit, button_delect;
	/**
	 * Index of the entry this dialog acts on, fixed for the dialog's lifetime.
	 */
	private int mPosition;

	public EditCustomPlanDialog(Activity context, int position, SelectListener selectListener) {
		super(context, R.style.MyDialog2);
		mSelectListener = selectListener;
		this.mPosition = position;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		View view = getLayoutInflater().inflate(R.layout.edit_custom_plan_dialog, null);
		setContentView(view);
		initView();
	}

	private void initView() {
		button_cancel = (ImageView) findViewById(R.id.button_cancel);
		button_cancel.setOnClickListener(this);

		button_edit = (ImageView) findViewById(R.id.button_edit);
		button_edit.setOnClickListener(this);

		button_delect = (ImageView) findViewById(R.id.button_delect);
		button_delect.setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.button_delect:
			// The listener runs before dismiss, while the dialog is still open.
			mSelectListener.delect(mPosition);
			dismiss();
			break;
		case R.id.button_cancel:
			dismiss();
			break;
		case R.id.button_edit:
			mSelectListener.edit(mPosition);
			dismiss();
			break;
		default:
			break;
		}
	}

	public interface SelectListener {
		void edit(int position);
		void delect(int position);
	}

}
