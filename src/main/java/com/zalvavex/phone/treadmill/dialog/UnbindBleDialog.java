/*
 * Asks the user to confirm an unbind and calls UnbindListener.unbind only when the OK view is
 * tapped. onCreate inflates the layout and wires both buttons to onClick. The cancel button just
 * closes the dialog without notifying the listener.
 */
package com.zalvavex.phone.treadmill.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.zalvavex.phone.treadmill.R;

public class UnbindBleDialog extends Dialog implements View.OnClickListener {
   

    private UnbindListener mUnbindListener;

    private TextView btn_ok;
    private TextView btn_cancle;

    public UnbindBleDialog(Activity activity,UnbindListener lisener) {
        super(activity, R.style.MyDialog2);
        this.mUnbindListener = lisener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View contentView = getLayoutInflater().inflate(R.layout.unbind_ble_dialog, null);
        setContentView(contentView);
        initView();
    }

    private void initView() {
       btn_ok = (TextView) findViewById(R.id.btn_ok);
       btn_ok.setOnClickListener(this);
       btn_cancle = (TextView) findViewById(R.id.btn_cancle);
       btn_cancle.setOnClickListener(this);
    }

    public void onClick(View view) {
        switch(view.getId()) {
            case R.id.btn_ok:
                // The listener has no null check here, so the constructor must receive a non-null
                // one. The callback runs before the dialog closes.
                mUnbindListener.unbind();
                dismiss();
                break;
            case R.id.btn_cancle:
            	dismiss();
            default:
                break;
        }
    }

	public interface UnbindListener {
		public void unbind();
	}
}
