/*
 * Schedules, cancels and counts one-shot local notifications keyed by a string id. schedule
 * records the id in NotificationStore and sets an AlarmManager alarm whose broadcast reaches
 * AlarmReceiver. cancel and cancelAll rebuild the same PendingIntent to stop the alarm and then
 * update the store. count and logStoredNotificationIds read only the store, so they reflect ids
 * that were scheduled and have not yet fired or been cancelled.
 */
package org.galvivo.foundation.localnotifications;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.galvivo.foundation.Foundation;
import org.galvivo.foundation.Log;

import java.util.ArrayList;

/**
 * Wrapper for AlarmManager
 */
public final class LocalNotifications
{
    public static final String TAG = "LocalNotifications";

    public static final String KEY_ID = "id";
    public static final String KEY_TITLE = "Title";
    public static final String KEY_TEXT = "Text";
    public static final String KEY_ACTIVITY_CLASS_NAME = "ActivityClassName";

    public static final String ICON_SMALL_RES_ID = "ic_stat_notify";
    public static final String ICON_SMALL_RES_TYPE = "mipmap";

    public static final String PROTOCOL_NOTIFICATION = "hiveLN://";
    public static final String PROTOCOL_ALARM = "hiveLNAlarm://";

    public static void schedule(String id, String title, String text, long triggerAtMillis)
    {
        Activity activity = Foundation.getRootActivity();

        // A null title falls back to the app label; if that lookup throws, the error is dropped
        // and the title stays null.
        if (title == null)
        {
            try
            {
                title = activity.getResources().getString(activity.getApplicationContext().getApplicationInfo().labelRes);
            }
            catch (Throwable e)
            {
            }
        }
        NotificationStore.add(activity, id);

        Intent intent = new Intent(activity, AlarmReceiver.class);
        // The alarm URI is what makes each id's alarm a distinct PendingIntent; cancelAlarm builds
        // it the same way so that it matches.
        intent.setData(Uri.parse(LocalNotifications.PROTOCOL_ALARM + id));
        intent.putExtra(LocalNotifications.KEY_ID, id);
        intent.putExtra(LocalNotifications.KEY_TITLE, title);
        intent.putExtra(LocalNotifications.KEY_TEXT, text);
        intent.putExtra(LocalNotifications.KEY_ACTIVITY_CLASS_NAME, activity.getClass().getName());
        PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        AlarmManager am = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        // Cancelling first drops any alarm already set for this id, so scheduling the same id
        // again replaces its time.
        am.cancel(pendingIntent); // cancel previous
        // triggerAtMillis is wall-clock epoch time, and RTC_WAKEUP fires the alarm even while the
        // device sleeps.
        am.set(AlarmManager.RTC_WAKEUP, triggerAtMillis, pendingIntent);
    }

    private static void cancelAlarm(String id, boolean removeStored)
    {
        Activity activity = Foundation.getRootActivity();

        // Extras are left out because PendingIntent matching ignores them; the component and the
        // data URI alone find the scheduled alarm.
        Intent intent = new Intent(activity, AlarmReceiver.class);
        intent.setData(Uri.parse(LocalNotifications.PROTOCOL_ALARM + id));
        PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        if (pendingIntent != null)
        {
            AlarmManager am = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
            am.cancel(pendingIntent);

            if (removeStored)
            {
                NotificationStore.remove(activity, id);
            }
        }
    }

    public static void cancel(String id)
    {
        cancelAlarm(id, true);
    }

    public static void cancelAll()
    {
        Activity activity = Foundation.getRootActivity();
        {
            ArrayList<String> ids = NotificationStore.getIds(activity);
            for (String id : ids)
            {
                // Store removal waits for clear below, because removing inside cancelAlarm would
                // change the cached list this loop is iterating over.
                cancelAlarm(id, false);
            }
        }
        NotificationStore.clear(activity);
    }

    public static int count()
    {
        Activity activity = Foundation.getRootActivity();
        ArrayList<String> ids = NotificationStore.getIds(activity);
        return ids.size();
    }

    public static void logStoredNotificationIds()
    {
        Activity activity = Foundation.getRootActivity();
        ArrayList<String> ids = NotificationStore.getIds(activity);
        for (String id : ids)
        {
            Log.d(TAG, id);
        }
        Log.d(TAG, "-------");
    }

}
