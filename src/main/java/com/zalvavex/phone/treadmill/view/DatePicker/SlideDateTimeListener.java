package com.zalvavex.phone.treadmill.view.DatePicker;

import java.util.Date;

/**
 * 
 * 监听器
 *
 */
public abstract class SlideDateTimeListener {

	/**
	 * Called when the user selected a date
	 * 
	 * @param date
	 *            The date the user selected
	 */
	public abstract void onDateTimeSet(Date date);

	/**
	 * Called when the dialog was canceled
	 */
	public void onDateTimeCancel() {
	}

}
