/*
 * Shows a titled message with OK and cancel buttons and calls AlertListener.alert only when OK is
 * tapped. The constructor stores the title and text and turns off closing by a tap outside. The
 * text views do not exist until the layout is set, so initView copies both strings into them after
 * setContentView. Either button dismisses the dialog.
 */
package com.zalvavex.phone.treadmill.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.zalvavex.phone.treadmill.R;

public class UpdateDialog extends Dialog implements View.OnClickListener {
   
    private String title;
    private String content;
    private AlertListener listener;

    private TextView tv_title;
    private TextView btn_ok;
    private TextView btn_cancel;

    public UpdateDialog(Activity activity,AlertListener lisener,String title,String content) {
        super(activity, R.style.MyDialog2);
        this.listener = lisener;
        this.content = content;
        this.title = title;
        // Only outside touches are turned off here, so the back key can still cancel the dialog.
        this.setCanceledOnTouchOutside(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View contentView = getLayoutInflater().inflate(R.layout.update_dialog, null);
        setContentView(contentView);
        initView();
    }

    private void initView() {
    	TextView contentlab = (TextView) findViewById(R.id.content_lab);
    	contentlab.setText(content);
       tv_title = (TextView) findViewById(R.id.tv_title);
       btn_ok = (TextView) findViewById(R.id.btn_ok);
       btn_ok.setOnClickListener(this);
       btn_cancel = (TextView) findViewById(R.id.btn_cancel);
       btn_cancel.setOnClickListener(this);
       
       tv_title.setText(title);
    }

    public void onClick(View view) {
        switch(view.getId()) {
            case R.id.btn_ok:
                // A null listener is allowed here, and OK then only closes the dialog.
                if(listener != null){
                	listener.alert();
                }
                dismiss();
                break;
            case R.id.btn_cancel:
            	dismiss();
                break;
            default:
                break;
        }
    }

	public interface AlertListener {
		public void alert();
	}
}
