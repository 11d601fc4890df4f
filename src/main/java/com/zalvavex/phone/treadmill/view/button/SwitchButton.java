/*
 * A CompoundButton that shows the switch_button drawable and can be clicked, so a tap toggles the
 * checked state and reports it.
 */
package com.zalvavex.phone.treadmill.view.button;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CompoundButton;

import com.zalvavex.phone.treadmill.R;

/**
 * An on/off switch of the settings: a tap toggles it and reports to its OnCheckedChangeListener;
 * the picture shows the state.
 */
public class SwitchButton extends CompoundButton {

	public SwitchButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		// setClickable(true) lets a tap reach CompoundButton's toggle.
		setButtonDrawable(R.drawable.switch_button);
		setClickable(true);
	}
}
