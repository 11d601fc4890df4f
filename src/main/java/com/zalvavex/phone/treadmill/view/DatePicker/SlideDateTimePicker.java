/*
 * Builder gathers a FragmentManager, a listener, a start moment and a 12/24-hour flag into one
 * picker. show() copies these into a new PickerDialogFragment and shows it under TAG. The fragment
 * fills its DatePicker and TimePicker from the start moment, and one click handler serves both OK
 * and Cancel. OK builds a Date from both pickers, hands it to the listener and dismisses. Cancel
 * and Back both pass through onCancel, so the cancel callback comes from one place.
 */
package com.zalvavex.phone.treadmill.view.DatePicker;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.zalvavex.phone.treadmill.R;

import java.util.Calendar;
import java.util.Date;

/**
 * 日期时间选择器: a dialog with a date and a time picker on the given FragmentManager. OK hands
 * the picked moment to SlideDateTimeListener.onDateTimeSet, Cancel or Back call
 * onDateTimeCancel. Made with {@link Builder}.
 */
public class SlideDateTimePicker {
	public static final String TAG = "SlideDateTimePicker";

	private FragmentManager mFragmentManager;
	private SlideDateTimeListener mListener;
	private Date mInitialDate;
	private boolean mIs24HourTime;

	/**
	 * Only Builder calls this constructor, so every picker is made through it.
	 */
	private SlideDateTimePicker(FragmentManager fragmentManager) {
		mFragmentManager = fragmentManager;
	}

	public void show() {
		PickerDialogFragment fragment = new PickerDialogFragment();
		fragment.listener = mListener;
		// A start moment that was never set becomes the time of this show() call, not of build().
		fragment.initialDate = mInitialDate == null ? new Date() : mInitialDate;
		fragment.is24HourTime = mIs24HourTime;
		fragment.show(mFragmentManager, TAG);
	}

	/**
	 * Each setter writes straight into the one picker made in the constructor, and build() returns
	 * that same object, so setters called after build() still change it.
	 */
	public static class Builder {
		private SlideDateTimePicker mPicker;

		public Builder(FragmentManager fragmentManager) {
			mPicker = new SlideDateTimePicker(fragmentManager);
		}

		public Builder setListener(SlideDateTimeListener listener) {
			mPicker.mListener = listener;
			return this;
		}

		public Builder setInitialDate(Date initialDate) {
			mPicker.mInitialDate = initialDate;
			return this;
		}

		public Builder setIs24HourTime(boolean is24HourTime) {
			mPicker.mIs24HourTime = is24HourTime;
			return this;
		}

		public SlideDateTimePicker build() {
			return mPicker;
		}
	}

	public static class PickerDialogFragment extends DialogFragment implements View.OnClickListener {
		/**
		 * show() sets these plain fields just before the fragment is shown.
		 */
		SlideDateTimeListener listener;
		Date initialDate = new Date();
		boolean is24HourTime;
		private DatePicker datePicker;
		private TimePicker timePicker;

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			Dialog dialog = super.onCreateDialog(savedInstanceState);
			// This removes the dialog's title bar, and it runs before any content is set, as
			// requestWindowFeature requires.
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			return dialog;
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View view = inflater.inflate(R.layout.slide_date_time_picker, container, false);
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(initialDate);
			datePicker = (DatePicker) view.findViewById(R.id.date_picker);
			// Calendar.MONTH is zero-based and DatePicker takes months the same way, so the value
			// passes through unchanged; for example, March is 2 in both.
			datePicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
					calendar.get(Calendar.DAY_OF_MONTH));
			timePicker = (TimePicker) view.findViewById(R.id.time_picker);
			timePicker.setIs24HourView(is24HourTime);
			// HOUR_OF_DAY is always 0–23, and is24HourTime only changes how the picker displays
			// it.
			timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
			timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
			view.findViewById(R.id.date_time_ok).setOnClickListener(this);
			view.findViewById(R.id.date_time_cancel).setOnClickListener(this);
			return view;
		}

		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.date_time_ok) {
				Calendar calendar = Calendar.getInstance();
				// This starts from the current moment and overwrites year through second with the
				// pickers' values, setting the second to 0.
				calendar.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(),
						timePicker.getCurrentHour(), timePicker.getCurrentMinute(), 0);
				// A picker built without setListener just closes.
				if (listener != null) {
					listener.onDateTimeSet(calendar.getTime());
				}
				dismiss();
			} else {
				// cancel() runs onCancel below, so the Cancel button reports in the same way as
				// Back.
				getDialog().cancel();
			}
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			super.onCancel(dialog);
			if (listener != null) {
				listener.onDateTimeCancel();
			}
		}
	}
}
