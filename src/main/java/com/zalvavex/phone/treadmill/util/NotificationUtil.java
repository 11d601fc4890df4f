/*
 * Posts one notification that opens the launcher activity when tapped. The ID is fixed, so each
 * call replaces the previous notification instead of adding another.
 */
package com.zalvavex.phone.treadmill.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.zalvavex.phone.treadmill.R;
import com.zalvavex.phone.treadmill.activity.LauncherActivity;

public class NotificationUtil {
    public static void showNotification(Context mContext, String title,String text) {

        NotificationManager notificationManager = (NotificationManager) mContext
                .getSystemService(Context.NOTIFICATION_SERVICE);

        Intent i = new Intent(mContext, LauncherActivity.class);
        // NEW_TASK lets a non-activity context start the activity; CLEAR_TOP reuses an existing
        // launcher instance and drops activities above it.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // CANCEL_CURRENT discards any earlier matching PendingIntent with request code 0 before
        // creating this one.
        PendingIntent contentIntent = PendingIntent.getActivity(
                mContext, 0, i, PendingIntent.FLAG_CANCEL_CURRENT);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
                mContext);
        mBuilder.setContentTitle(title)
                .setContentText(text)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentIntent(contentIntent)
                .setNumber(22).setOngoing(false).setPriority(Notification.PRIORITY_MAX).setAutoCancel(true)
                .setOnlyAlertOnce(true);
        Notification noti = mBuilder.build();
        // Notification更新的时候即当ID相同时，不会重新提示
        int ID = 1;
        notificationManager.notify(ID, noti);
    }
}
