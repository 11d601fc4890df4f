package com.zalvavex.phone.treadmill.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.zalvavex.phone.treadmill.R;
import com.zalvavex.phone.treadmill.util.NotificationUtil;

/**
 * Shows the usage notification for the NOTIFY action only. Any other action is just logged.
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

}
