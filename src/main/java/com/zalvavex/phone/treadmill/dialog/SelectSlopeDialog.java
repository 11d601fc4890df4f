/*
 * Offers eight tappable rows that each map to a fixed slope value passed to SlopeListener.solpe,
 * then closes. If nothing is picked, the dialog cancels itself two seconds after its view is
 * created. Both a row tap and the timer end the dialog, but only a row tap fires the callback.
 */
package com.zalvavex.phone.treadmill.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;

import com.zalvavex.phone.treadmill.R;

public class SelectSlopeDialog extends Dialog implements View.OnClickListener {

	private SlopeListener mSlopeListener;

	public SelectSlopeDialog(Activity context, SlopeListener slopeListener) {
		super(context, R.style.MyDialog2);
		mSlopeListener = slopeListener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		View view = getLayoutInflater().inflate(R.layout.select_slope_dialog, null);
		setContentView(view);
		initView();
		// closes the dialog automatically after two seconds
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				cancel();
			}
		}, 2000);
	}

	private void initView() {
		// The ids read speed but their values are handed to solpe as slopes, and all eight rows
		// share this dialog as their click listener.
		LinearLayout layout_speed_2 = (LinearLayout) findViewById(R.id.layout_speed_2);
		layout_speed_2.setOnClickListener(this);

		LinearLayout layout_speed_4 = (LinearLayout) findViewById(R.id.layout_speed_4);
		layout_speed_4.setOnClickListener(this);

		LinearLayout layout_speed_6 = (LinearLayout) findViewById(R.id.layout_speed_6);
		layout_speed_6.setOnClickListener(this);

		LinearLayout layout_speed_8 = (LinearLayout) findViewById(R.id.layout_speed_8);
		layout_speed_8.setOnClickListener(this);

		LinearLayout layout_speed_10 = (LinearLayout) findViewById(R.id.layout_speed_10);
		layout_speed_10.setOnClickListener(this);

		LinearLayout layout_speed_12 = (LinearLayout) findViewById(R.id.layout_speed_12);
		layout_speed_12.setOnClickListener(this);

		LinearLayout layout_speed_14 = (LinearLayout) findViewById(R.id.layout_speed_14);
		layout_speed_14.setOnClickListener(this);

		LinearLayout layout_speed_15 = (LinearLayout) findViewById(R.id.layout_speed_15);
		layout_speed_15.setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		// Each case passes the number in its row id, for example layout_speed_14 gives solpe(14);
		// the values run from 2 to 14 in steps of 2, then 15.
		case R.id.layout_speed_2:
			mSlopeListener.solpe(2);
			dismiss();
			break;
		case R.id.layout_speed_4:
			mSlopeListener.solpe(4);
			dismiss();
			break;
		case R.id.layout_speed_6:
			mSlopeListener.solpe(6);
			dismiss();
			break;

		case R.id.layout_speed_8:
			mSlopeListener.solpe(8);
			dismiss();
			break;
		case R.id.layout_speed_10:
			mSlopeListener.solpe(10);
			dismiss();
			break;

		case R.id.layout_speed_12:
			mSlopeListener.solpe(12);
			dismiss();
			break;
		case R.id.layout_speed_14:
			mSlopeListener.solpe(14);
			dismiss();
			break;

		case R.id.layout_speed_15:
			mSlopeListener.solpe(15);
			dismiss();
			break;

		default:
			break;
		}
	}

	public interface SlopeListener {
		void solpe(int slope);
	}

}
