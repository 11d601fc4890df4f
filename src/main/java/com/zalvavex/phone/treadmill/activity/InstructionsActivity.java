/*
 * Shows a web page in an in-app WebView with a back button that closes the screen. Both the title
 * text and the address come from the starting intent, so the caller must supply the "url" extra.
 */
package com.zalvavex.phone.treadmill.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.zalvavex.phone.treadmill.R;

/**
 * A web page: shows the "title" extra in the title bar and loads the "url" extra.
 */
public class InstructionsActivity extends Activity implements View.OnClickListener {

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.web_page_activity);
		findViewById(R.id.button_back).setOnClickListener(this);
		TextView web_title = (TextView) findViewById(R.id.web_title);
		web_title.setText(getIntent().getStringExtra("title"));
		WebView web_view = (WebView) findViewById(R.id.web_view);
		// Scripts on the loaded page run; the lint warning for this is suppressed on onCreate.
		web_view.getSettings().setJavaScriptEnabled(true);
		// Links open in this page rather than in a browser.
		web_view.setWebViewClient(new WebViewClient());
		web_view.loadUrl(getIntent().getStringExtra("url"));
	}

	@Override
	public void onClick(View v) {
		// Only the back button is given this listener, so any click here closes the screen.
		finish();
	}
}
