/*
 * Mutable statics shared across the process by activities, services, dialogs and the run timer.
 * The run fields are advanced once a second by RefreshDataTask. The link fields follow the
 * Bluetooth service, and the account fields hold the signed-in member.
 */
package com.zalvavex.phone.treadmill.config;

import android.app.Activity;

import com.zalvavex.phone.treadmill.bean.MemberInfo;
import com.zalvavex.phone.treadmill.service.BluetoothTreadmillService;

import java.util.ArrayList;
import java.util.Locale;

/**
 * The app's shared state: the treadmill's limits, the current run, the link and the account.
 * Speeds are in tenths of km/h.
 */
public class GVariable {

	/* Treadmill limits, loaded from the settings by WarningActivity */
	public static int MAX_SPEED = 150;
	public static int MIN_SPEED = 10;
	public static int MAX_GRADIENT = 15;

	/* The current run */
	public static int speed = MIN_SPEED;
	public static int gradient = 0;
	/**
	 * Metres run so far; RefreshDataTask adds speed / 36 on each tick.
	 */
	public static float distance = 0;
	/**
	 * Kilocalories as a float, so fractions of a kcal add up across ticks.
	 */
	public static float calorie = 0;
	public static int heartRate = 0;
	public static boolean isStart = false;
	public static boolean isInPlayer = false;
	public static int faultCode = 0;
	/**
	 * Set in FaultDialog.onCreate and cleared by its dismiss listener.
	 */
	public static boolean isFaultDialog = false;
	public static boolean isUpload = false;

	/* The treadmill link */
	public static String treadmillDevice = "";
	public static BluetoothTreadmillService bluetoothLeService;
	public static boolean isConnected = false;
	public static boolean isReceiveSpeed = false;
	public static boolean isReceiveSlope = false;
	public static boolean change = false;
	public static int commandIndex = 0;
	public static boolean isExit = false;

	/* The account */
	public static MemberInfo currentMember = null;
	public static ArrayList<MemberInfo> memberList = new ArrayList<MemberInfo>();
	public static int curPageIndex = 0;

	public static ArrayList<Activity> activityList = new ArrayList<Activity>();

	/** The speed in km/h with one decimal, e.g. "1.0". */
	public static String getSpeed() {
		// Example: speed 85 gives 8.5f and the text "8.5". Locale.US keeps the decimal separator a
		// dot on every device.
		return String.format(Locale.US, "%.1f", speed / 10f);
	}

	/** The calories of the run, in whole kcal. */
	public static int getCalorie() {
		// Truncates rather than rounds, so 12.9 kcal reads as 12.
		return (int) calorie;
	}
}
