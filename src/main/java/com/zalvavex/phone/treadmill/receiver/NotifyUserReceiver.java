package com.zalvavex.phone.treadmill.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.zalvavex.phone.treadmill.R;
import com.zalvavex.phone.treadmill.util.NotificationUtil;

/**
 * Shows the usage notification for the NOTIFY action only. Any other action is just logged.
 * setReminder keeps the daily alarm that sends NOTIFY.
 */
public class NotifyUserReceiver extends BroadcastReceiver{
	public static final String NOTIFY="com.zalvavex.phone.treadmill.notify.user";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action=intent.getAction();

		Log.i("NotifyUserReceiver", "NotifyUserReceiver="+action);
		
		if(NOTIFY.equals(action)){
			NotificationUtil.showNotification(context,
					context.getString(R.string.notify_use_title),
					context.getString(R.string.notify_use_content));
		}
	}

	/** While the usage reminder is on, one inexact alarm a day broadcasts NOTIFY here; off cancels it. */
	public static void setReminder(Context context, boolean on) {
		AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		PendingIntent reminder = PendingIntent.getBroadcast(context, 0,
				new Intent(NOTIFY).setClass(context, NotifyUserReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);
		if (on) {
			alarms.setInexactRepeating(AlarmManager.RTC, System.currentTimeMillis() + AlarmManager.INTERVAL_DAY,
					AlarmManager.INTERVAL_DAY, reminder);
		} else {
			alarms.cancel(reminder);
		}
	}

}
