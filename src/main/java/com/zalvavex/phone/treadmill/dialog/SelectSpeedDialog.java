/*
 * Shows a panel of eight speed choices and reports the one tapped through a SpeedListener
 * callback. onCreate inflates the layout, wires each choice to the shared onClick, and schedules
 * the dialog to cancel itself after two seconds. A tap passes the listener ten times the number in
 * the tapped view's id, then dismisses the dialog.
 */
package com.zalvavex.phone.treadmill.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;

import com.zalvavex.phone.treadmill.R;

public class SelectSpeedDialog extends Dialog implements View.OnClickListener {
   
    private SpeedListener mSpeedListener;

    /**
     * The listener is used without a null check in onClick, so it must be non-null or a tap throws
     * NullPointerException.
     */
    public SelectSpeedDialog(Activity activity,SpeedListener lisener) {
        super(activity, R.style.MyDialog2);
        this.mSpeedListener = lisener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View contentView = getLayoutInflater().inflate(R.layout.select_speed_dialog, null);
        setContentView(contentView);
        initView();
        // A Handler built without a Looper binds to the thread running onCreate, the main thread
        // here, so cancel() runs there. It fires 2000 ms after creation whether or not a choice
        // was made, and cancel() also notifies any cancel listener set on the dialog.
        Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				cancel();
			}
		}, 2000);
    }

    /**
     * Every id looked up here must exist in select_speed_dialog, because each result is used at
     * once and a missing view would throw NullPointerException.
     */
    private void initView() {
       LinearLayout layout_speed_2 = (LinearLayout) findViewById(R.id.layout_speed_2);
        layout_speed_2.setOnClickListener(this);
        LinearLayout layout_speed_4 =(LinearLayout) findViewById(R.id.layout_speed_4);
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

    public void onClick(View view) {
        switch(view.getId()) {
            // Example: layout_speed_2 reports 20 and layout_speed_15 reports 150. The listener is
            // called before dismiss, so it runs while the dialog is still showing.
            case R.id.layout_speed_2:
                mSpeedListener.speed(20);
                dismiss();
                break;
            case R.id.layout_speed_4:
            	mSpeedListener.speed(40);
                dismiss();
                break;
            case R.id.layout_speed_6:
            	mSpeedListener.speed(60);
                dismiss();
                break;
            case R.id.layout_speed_8:
            	mSpeedListener.speed(80);
                dismiss();
                break;
            case R.id.layout_speed_10:
            	mSpeedListener.speed(100);
                dismiss();
                break;
            case R.id.layout_speed_12:
                mSpeedListener.speed(120);
                dismiss();
                break;
            case R.id.layout_speed_14:
                mSpeedListener.speed(140);
                dismiss();
                break;
            case R.id.layout_speed_15:
                mSpeedListener.speed(150);
                dismiss();
            default:
                break;
        }
    }

	public interface SpeedListener {
		public void speed(int speed);
	}
}
