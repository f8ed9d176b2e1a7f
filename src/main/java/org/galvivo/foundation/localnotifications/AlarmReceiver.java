/*
 * Receives the alarm broadcast scheduled by LocalNotifications and turns it into a status-bar
 * notification. It reads the id, title, text and activity class name from the intent extras and
 * drops the id from NotificationStore. It then builds a notification that opens that activity when
 * tapped.
 */
package org.galvivo.foundation.localnotifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import org.galvivo.foundation.Log;

public class AlarmReceiver extends BroadcastReceiver // Alarm receiver must be public
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        String id = intent.getStringExtra(LocalNotifications.KEY_ID);
        String title = intent.getStringExtra(LocalNotifications.KEY_TITLE);
        String text = intent.getStringExtra(LocalNotifications.KEY_TEXT);
        String activityClassName = intent.getStringExtra(LocalNotifications.KEY_ACTIVITY_CLASS_NAME);

        // The id is removed before anything can fail, so a fired alarm no longer counts as pending
        // even when no notification is shown.
        NotificationStore.remove(context, id);

        Class<?> activityClass;
        try
        {
            activityClass = Class.forName(activityClassName);
        }
        catch (ClassNotFoundException e)
        {
            Log.e(LocalNotifications.TAG, "Failed to show notification with id '%s' because activity class '%s' is not found", id, activityClassName);
            return;
        }

        int iconId;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            // Return right icon id for version >= 5.0 if 'ic_stat_notify' icon in 'mipmap' exists
            iconId = context.getResources().getIdentifier(LocalNotifications.ICON_SMALL_RES_ID, LocalNotifications.ICON_SMALL_RES_TYPE, context.getPackageName());
        }
        else
        {
            iconId = context.getApplicationInfo().icon;
        }
        // decodeResource gives null when the icon can't be decoded as a bitmap; the check below
        // then leaves the large icon unset.
        Bitmap largeIcon =  BitmapFactory.decodeResource(context.getResources(), context.getApplicationInfo().icon);

        Intent notificationIntent = new Intent(context, activityClass);
        // The id in the data URI keeps each notification's PendingIntent separate, because request
        // code 0 is shared and extras don't count when intents are matched.
        notificationIntent.setData(Uri.parse(LocalNotifications.PROTOCOL_NOTIFICATION + id));
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        NotificationCompat.Builder nb = new NotificationCompat.Builder(context)
                .setContentIntent(contentIntent)
                .setTicker(title)
                .setContentTitle(title)
                .setContentText(text)
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true);

        // getIdentifier returns 0 when the named resource is absent, so in that case no small icon
        // is set.
        if (iconId > 0)
        {
            nb.setSmallIcon(iconId);
        }
        if (largeIcon != null)
        {
            nb.setLargeIcon(largeIcon);
        }

        Notification notification = nb.build();

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Because the id is used as the tag, a new notification with the same id replaces the one
        // already shown.
        notificationManager.notify(id, 0, notification);
    }
}
