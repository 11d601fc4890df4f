/*
 * Drives the start-up screens under Robolectric: the splash's timed and tapped jump to the
 * disclaimer, the disclaimer's two buttons, home's press-back-twice exit, and the daily usage
 * reminder with its switch. Screens opened through open() go into one shared static list.
 * closeScreens() runs after every test here and is also called by WeighInTest; it destroys those
 * screens, which stops their repeating timers before the next test, and resets TreadmillLink.
 * opened() takes the next started intent off the queue, so each call sees only screens started
 * since the previous call.
 */
package com.zalvavex.phone.treadmill.activity;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.widget.ImageView;

import com.zalvavex.phone.treadmill.HkApplication;
import com.zalvavex.phone.treadmill.R;
import com.zalvavex.phone.treadmill.TestHkApplication;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import stub.device.TreadmillLink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Splash, disclaimer and home's exit; the usage reminder. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	/**
	 * Shared by every caller of open(), including other test classes; only closeScreens() empties
	 * it, so a screen stays here until that call.
	 */
	private static final List<ActivityController<?>> screens = new ArrayList<ActivityController<?>>();

	/** A screen that closeScreens() ends, with its timers (home's one-second task, the weigh-in's scan). */
	static <T extends Activity> T open(Class<T> screen) {
		// setup() runs the activity through create, start and resume, so its timers are already
		// running when it is returned.
		ActivityController<T> controller = Robolectric.buildActivity(screen).setup();
		screens.add(controller);
		return controller.get();
	}

	static Activity home() {
		return open(MainActivity.class);
	}

	static void closeScreens() throws InterruptedException {
		// Destroying through each controller runs the screen's onDestroy in the order the screens
		// were opened; clearing afterwards keeps a later call from destroying a screen twice.
		for (ActivityController<?> screen : screens) {
			screen.destroy();
		}
		screens.clear();
		TreadmillLink.reset();
	}

	@After
	public void tearDown() throws InterruptedException {
		closeScreens();
	}

	/** The screen the activity opened last. */
	static String opened(Activity activity) {
		// getNextStartedActivity removes the intent it returns, so a second call with no new start
		// gives null; the tests rely on that to show that no second jump happened.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		// Only the class name relative to the app package is compared, for example
		// ".activity.WarningActivity".
		return intent == null ? null : intent.getComponent().getShortClassName();
	}

	private static int picturePixel(Activity splash) {
		ImageView image = splash.findViewById(R.id.launcher_image);
		// The top-left pixel acts as a fingerprint of the picture shown; a different pixel means
		// the picture was swapped.
		return ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(0, 0);
	}

	@Test
	public void splashChangesItsPictureAndOpensTheDisclaimerAfterThreeSecondsOrAtOnceOnATap() {
		Activity splash = Robolectric.setupActivity(LauncherActivity.class);
		int first = picturePixel(splash);
		// Half of the three seconds: the picture has already changed but nothing is opened yet;
		// the second 1.5 s completes the delay and the disclaimer opens.
		ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
		assertTrue(first != picturePixel(splash));
		assertNull(opened(splash));
		ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
		assertEquals(".activity.WarningActivity", opened(splash));

		splash = Robolectric.setupActivity(LauncherActivity.class);
		// A tap opens the disclaimer at once; idling the full three seconds afterwards must start
		// nothing more, because opened() already took the tap's intent.
		splash.findViewById(R.id.launcher_imagee).performClick();
		assertEquals(".activity.WarningActivity", opened(splash));
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		assertNull("the timed jump is cancelled", opened(splash));
	}

	@Test
	public void splashClosesWhenItHasOpenedTheDisclaimer() {
		Activity splash = Robolectric.setupActivity(LauncherActivity.class);
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		assertEquals(".activity.WarningActivity", opened(splash));
		assertTrue("back from the disclaimer does not return to it", splash.isFinishing());
	}

	@Test
	public void disclaimerOpensHomeOrThePrivacyPageAndBackTwiceOnHomeExits() {
		Activity warning = Robolectric.setupActivity(WarningActivity.class);
		warning.findViewById(R.id.button_yinsi).performClick();
		Intent page = shadowOf(warning).getNextStartedActivity();
		assertEquals(".activity.InstructionsActivity", page.getComponent().getShortClassName());
		assertEquals("http://www.treadmill-vendor.example/wm/369963.jhtml", page.getStringExtra("url"));
		warning.findViewById(R.id.button_ok).performClick();
		assertEquals(".activity.MainActivity", opened(warning));
		assertTrue(warning.isFinishing());

		Activity home = home();
		int exits = TestHkApplication.exits;
		// The first press only shows the toast. The 2.5 s idle lets the 2 s window lapse, so the
		// next press again only counts as a first press and does not exit.
		home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(home.getString(R.string.closeapp), ShadowToast.getTextOfLatestToast());
		ShadowLooper.idleMainLooper(2500, TimeUnit.MILLISECONDS);
		home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("a press after the 2 s window starts over", exits, TestHkApplication.exits);
		// This third press falls inside the window opened by the second, so it exits and the
		// counter grows by exactly one.
		home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(exits + 1, TestHkApplication.exits);
	}

	@Test
	public void usageReminderIsADailyAlarmWhileItsSwitchIsOnAndItsTapOpensTheApp() throws Exception {
		Context app = HkApplication.application;
		// the app has started with the switch on (absent)
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		// The reminder repeats every AlarmManager.INTERVAL_DAY, once a day.
		assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
		// Firing the alarm and idling the main looper lets the reminder post notification 1.
		alarms.fireAlarm(alarm);
		ShadowLooper.idleMainLooper();
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = shadowOf(manager).getNotification(1);
		assertEquals(app.getString(R.string.notify_use_title), shadowOf(notification).getContentTitle());
		assertEquals(app.getString(R.string.notify_use_content), shadowOf(notification).getContentText());
		// Sending the notification's content intent starts the app at its splash screen, recorded
		// on the application's shadow.
		notification.contentIntent.send();
		assertEquals(LauncherActivity.class.getName(),
				shadowOf(HkApplication.application).getNextStartedActivity().getComponent().getClassName());

		Activity settings = Robolectric.setupActivity(SettingActivity.class);
		// Exactly one reminder alarm exists; tapping the settings switch turns the reminder off
		// and cancels the alarm.
		assertEquals(1, alarms.getScheduledAlarms().size());
		settings.findViewById(R.id.message_notify_button).performClick();
		assertEquals(0, alarms.getScheduledAlarms().size());
	}
}
