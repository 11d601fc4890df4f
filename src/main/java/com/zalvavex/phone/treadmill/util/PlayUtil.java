/*
 * Maps speeds to one of five icon bands and splits a count of seconds into the run-time texts that
 * RefreshDataTask broadcasts.
 */
package com.zalvavex.phone.treadmill.util;

import com.zalvavex.phone.treadmill.R;

import java.util.Locale;

/**
 * Helpers of the run screens: the speed bands of the step icons and the run time texts.
 */
public class PlayUtil {

	private static final int[] STEP_ICONS = { R.drawable.step_icon_0, R.drawable.step_icon_1,
			R.drawable.step_icon_2, R.drawable.step_icon_3, R.drawable.step_icon_4 };

	/** The band of a speed in tenths of km/h: 0 for an empty step, then 1 (walk) to 4 (fast run). */
	public static int getSpeedBlock(int speed) {
		// Example: 49 gives band 1, 50 gives band 2, and 110 or more gives band 4.
		if (speed <= 0) {
			return 0;
		} else if (speed < 50) {
			return 1;
		} else if (speed < 80) {
			return 2;
		} else if (speed < 110) {
			return 3;
		}
		return 4;
	}

	public static int getStepIcon(int block) {
		// block must be 0 to 4, the range getSpeedBlock returns; any other value throws
		// ArrayIndexOutOfBoundsException.
		return STEP_ICONS[block];
	}

	/** Hours and minutes of a run time in seconds, "hh:mm". */
	public static String formateMinute(int second) {
		// Example: 3725 seconds gives "01:02", and formateSecond gives "05" for the same count.
		return String.format(Locale.US, "%02d:%02d", second / 3600, second / 60 % 60);
	}

	/** The seconds of a run time, "ss". */
	public static String formateSecond(int second) {
		return String.format(Locale.US, "%02d", second % 60);
	}
}
