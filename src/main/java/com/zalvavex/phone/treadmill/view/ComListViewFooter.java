/*
 * Shows one centred line of text as the last row of a paged list, and setState picks between the
 * loading and the all-loaded string.
 */
package com.zalvavex.phone.treadmill.view;

import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalvavex.phone.treadmill.R;

/**
 * The footer row of a paged list: state 0 while more is loading, 1 once everything is loaded.
 */
public class ComListViewFooter extends LinearLayout {

	private final TextView text;

	public ComListViewFooter(Context context) {
		super(context);
		setGravity(Gravity.CENTER);
		// Turns 12 density-independent pixels into pixels; for example, 12 × 2.0 = 24 px at
		// density 2, and the cast drops any fraction.
		int padding = (int) (12 * getResources().getDisplayMetrics().density);
		setPadding(padding, padding, padding, padding);
		text = new TextView(context);
		addView(text);
		// The footer starts with the loading text, and any state other than 1 also shows it.
		setState(0);
	}

	public void setState(int state) {
		text.setText(state == 1 ? R.string.list_all_loaded : R.string.list_loading);
	}
}
