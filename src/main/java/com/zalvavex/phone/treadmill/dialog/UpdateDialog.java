package com.zalvavex.phone.treadmill.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalvavex.phone.treadmill.R;

public class UpdateDialog extends Dialog implements View.OnClickListener {
   
    private String title;
    private String content;
    private AlertListener listener;

    private TextView tv_title;
    private TextView btn_ok;
    private TextView btn_cancel;

    /**
     * Title and content are only read once, in initView during onCreate. Changing them after the
     * dialog is created has no effect on the screen.
     */
    public UpdateDialog(Activity activity,AlertListener lisener,String title,String content) {
        super(activity, R.style.MyDialog2);
        this.listener = lisener;
        this.content = content;
        this.title = title;
        // Touches outside do not close it, so the user has to use a button or the back key.
        this.setCanceledOnTouchOutside(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View mContentView = this.getLayoutInflater().inflate(R.layout.update_dialog, (ViewGroup)null);
        this.setContentView(mContentView);
        this.initView();
    }

    private void initView() {
    	TextView contentlab = (TextView)this.findViewById(R.id.content_lab);
    	contentlab.setText(content);
       this.tv_title = (TextView)this.findViewById(R.id.tv_title);
       this.btn_ok = (TextView)this.findViewById(R.id.btn_ok);
       this.btn_ok.setOnClickListener(this);
       this.btn_cancel = ((TextView)this.findViewById(R.id.btn_cancel));
       this.btn_cancel.setOnClickListener(this);
       
       this.tv_title.setText(title);
    }

    public void onClick(View view) {
        switch(view.getId()) {
            case R.id.btn_ok:
                // A null listener is allowed; OK then just closes the dialog.
                if(listener != null){
                	listener.alert();
                }
                this.dismiss();
                break;
            case R.id.btn_cancel:
            	this.dismiss();
                break;
            default:
                break;
        }
    }

	public interface AlertListener {
		public void alert();
	}
}
