/*
 * Contact screen with two actions besides back: a row that opens the company website through
 * ACTION_VIEW, and a feedback row. onCreate applies the shared background and passes the back
 * button and both arrow views to AliIconUtil.initIcon. It then registers this activity as the
 * click listener for the back button and the two rows, and onClick dispatches on the view id.
 */
package com.zalvavex.phone.treadmill.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalvavex.phone.treadmill.R;
import com.zalvavex.phone.treadmill.db.PreferenceUtil;
import com.zalvavex.phone.treadmill.util.AliIconUtil;
import com.zalvavex.phone.treadmill.util.PhotoUtil;

@SuppressWarnings("deprecation")
public class ContactUsActivity extends Activity implements OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contactus_activity);

		System.gc();
		
		PhotoUtil.setBackground(this);

		initAliIcon();

		TextView text_guanwang = (TextView) findViewById(R.id.text_guanwang);
		text_guanwang.setOnClickListener(this);

		RelativeLayout layout_feedback = (RelativeLayout) findViewById(R.id.layout_feedback);
		layout_feedback.setOnClickListener(this);
	}
	
	private void initAliIcon() {
		TextView button_back = (TextView) findViewById(R.id.button_back);
		AliIconUtil.initIcon(this, button_back);
		button_back.setOnClickListener(this);

		TextView feedback_right_arrow = (TextView) findViewById(R.id.feedback_right_arrow);
		AliIconUtil.initIcon(this, feedback_right_arrow);
		
		TextView text_guanwang_right_arrow = (TextView) findViewById(R.id.text_guanwang_right_arrow);
		AliIconUtil.initIcon(this, text_guanwang_right_arrow);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_back:
			finish();
			break;
		case R.id.text_guanwang:
			 // The website is opened with a plain ACTION_VIEW Intent, so an app outside this one
			 // shows it, and this screen stays underneath.
			 Uri uri = Uri.parse("http://www.company.example");  
	         Intent viewIntent = new Intent(Intent.ACTION_VIEW, uri);  
	         startActivity(viewIntent);
			break;
		case R.id.layout_feedback:
			// 如果用户已经登陆，则直接跳转到意见反馈页面，如果没有登陆，则跳转到登陆页面
			String token = PreferenceUtil.getString(this, "key_token", "");
			// Login state is judged only by a non-empty stored key_token. LoginActivity is started
			// with isResult set to true, through startActivity rather than startActivityForResult,
			// so no result comes back here.
			if (TextUtils.isEmpty(token)) {
				Intent intent = new Intent(this,  LoginActivity.class);
				intent.putExtra("isResult", true);
				startActivity(intent);
			} else {
				Intent intent = new Intent(this,  FeedBackActivity.class);
				startActivity(intent);
			}
			break;
		}
	}
}
