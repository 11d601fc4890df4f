/*
 * Sets up process-wide state when the app starts. It stores itself in a static field so other
 * classes can call getAppId and the other instance methods without a context. It initialises the
 * image loader once, before any screen displays images, and schedules or clears the usage
 * reminder. It also replaces the process's handler for uncaught errors. The static helpers isEn
 * and options need no instance, and exitApp finishes whatever GVariable.activityList holds.
 */
package com.zalvavex.phone.treadmill;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Process;
import android.provider.Settings;

import com.zalvavex.phone.treadmill.activity.BugReportActivity;
import com.zalvavex.phone.treadmill.config.GVariable;
import com.zalvavex.phone.treadmill.db.PreferenceUtil;
import com.zalvavex.phone.treadmill.receiver.NotifyUserReceiver;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Locale;

/**
 * The application: keeps itself in {@link #application}, sets up the image loader and the usage reminder.
 */
public class HkApplication extends Application {

	/**
	 * Set in onCreate, which runs before any activity of the process is created; null until then.
	 */
	public static HkApplication application;

	@Override
	public void onCreate() {
		super.onCreate();
		application = this;
		// ImageLoader must be initialised before display calls use it; the default configuration
		// is built from this context.
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
		// The reminder follows the saved "message_notify" choice, which is true when nothing has
		// been saved yet.
		NotifyUserReceiver.setReminder(this, PreferenceUtil.getBoolean(this, "message_notify", true));
		// An uncaught error opens the bug report with its stack trace, and this process ends.
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread thread, Throwable ex) {
				// The stack trace is printed into a string so it can travel as the "error" extra.
				StringWriter trace = new StringWriter();
				ex.printStackTrace(new PrintWriter(trace));
				Intent intent = new Intent(HkApplication.this, BugReportActivity.class);
				intent.putExtra("error", trace.toString());
				// NEW_TASK is needed because the start comes from the application context, not
				// from an activity.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
				Process.killProcess(Process.myPid());
			}
		});
	}

	/** True when the device language is English; requests then carry language=en. */
	public static boolean isEn(Context context) {
		// Only the language part of the locale is compared, so en_GB and en_US both give true and
		// zh_CN gives false.
		Locale locale = context.getResources().getConfiguration().locale;
		return "en".equals(locale.getLanguage());
	}

	/** Display options that show defaultImageRes while loading, for an empty url and on failure. */
	public static DisplayImageOptions options(int defaultImageRes) {
		return new DisplayImageOptions.Builder().showImageOnLoading(defaultImageRes)
				.showImageForEmptyUri(defaultImageRes).showImageOnFail(defaultImageRes)
				.cacheInMemory(true).cacheOnDisk(true).build();
	}

	/** The client id sent as requestId: the device's Android id. */
	public String getAppId() {
		// Settings.Secure.getString gives null when the value is missing; an empty string is
		// returned instead, so request params never carry null.
		String id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		return id == null ? "" : id;
	}

	/**
	 * Looks up this app's own package with no extra flags. If the lookup fails, an empty
	 * PackageInfo is returned whose fields, such as versionName, are null, so callers must check
	 * them.
	 */
	public PackageInfo getPackageInfo() {
		try {
			return getPackageManager().getPackageInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			return new PackageInfo();
		}
	}

	/** Finishes every open activity and ends the process. */
	public void exitApp() {
		for (Activity activity : GVariable.activityList) {
			activity.finish();
		}
		// Emptied after the finish calls so the list keeps no finished activities.
		GVariable.activityList.clear();
		System.exit(0);
	}
}
