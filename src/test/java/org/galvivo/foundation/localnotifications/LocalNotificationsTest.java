/*
 * Checks that LocalNotifications.schedule sets a wake-up alarm aimed at AlarmReceiver and that the
 * fired alarm posts the notification. Also checks that scheduled ids persist in a store that can
 * be cancelled one id at a time or all at once. The store's cached id set is cleared between
 * steps, so count() has to read the ids back from storage.
 */
package org.galvivo.foundation.localnotifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.galvivo.GameHost;
import org.galvivo.foundation.Log;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationsTest {

    private static ShadowAlarmManager alarms(Context context) {
        return shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
    }

    private static void restartStore() {
        // Nulling storedIds makes the store reload, which shows the ids outlive its in-memory
        // copy.
        GameHost.reset("org.galvivo.foundation.localnotifications.NotificationStore", "storedIds", null);
    }

    @Test
    public void scheduledNotificationIsPostedWhenItsAlarmFires() {
        Activity activity = GameHost.start().get();
        LocalNotifications.schedule("daily", "Title", "Text", 123456789L);

        ShadowAlarmManager.ScheduledAlarm alarm = alarms(activity).peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        // The trigger time is passed through unchanged, as a wall-clock wake-up time.
        assertEquals(123456789L, alarm.triggerAtTime);
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(AlarmReceiver.class.getName(), fired.getComponent().getClassName());
        assertEquals(1, LocalNotifications.count());

        alarms(activity).fireAlarm(alarm);
        // The idle lets the work the fired alarm put on the main looper finish before the
        // notification is looked up.
        shadowOf(android.os.Looper.getMainLooper()).idle();

        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posted with the schedule id as its tag and 0 as its notification id.
        Notification notification = shadowOf(manager).getNotification("daily", 0);
        assertEquals("Title", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Text", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(org.galvivo.generated.foundation.R.mipmap.ic_stat_notify, notification.getSmallIcon().getResId());
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(activity.getClass().getName(), tap.getComponent().getClassName());
        // Tapping reopens the activity with data made of PROTOCOL_NOTIFICATION followed by the id,
        // here "daily".
        assertEquals(LocalNotifications.PROTOCOL_NOTIFICATION + "daily", tap.getDataString());
        // The posted id leaves the store, so count drops back to 0.
        assertEquals(0, LocalNotifications.count());
    }

    @Test
    public void idsAreKeptInAPrivateFileAndCancelledOneByOneOrAll() {
        Activity activity = GameHost.start().get();
        LocalNotifications.schedule("a", null, "Text", 1000L);
        LocalNotifications.schedule("b", "B", "Text", 2000L);
        LocalNotifications.schedule("c", "C", "Text", 3000L);
        // Rescheduling b replaces its entry and alarm, so three ids and three alarms remain, not
        // four.
        LocalNotifications.schedule("b", "B", "Later", 4000L);
        assertEquals(3, LocalNotifications.count());
        assertEquals(3, alarms(activity).getScheduledAlarms().size());
        // The first alarm belongs to a, whose null title is replaced by a default one.
        assertEquals("Galvivo Plugins", shadowOf(alarms(activity).getScheduledAlarms().get(0).operation).getSavedIntent()
                .getStringExtra(LocalNotifications.KEY_TITLE));

        restartStore();
        // Still 3 after the reload, so the ids were written out, not only kept in memory.
        assertEquals(3, LocalNotifications.count());

        // Cancelling removes both the id and its alarm.
        LocalNotifications.cancel("b");
        restartStore();
        assertEquals(2, LocalNotifications.count());
        assertEquals(2, alarms(activity).getScheduledAlarms().size());

        Log.setLevel(Log.LEVEL_DEBUG);
        // Each remaining id is logged at debug level, followed by a separator line.
        LocalNotifications.logStoredNotificationIds();
        Log.setLevel(Log.LEVEL_ERRORS_ONLY);
        assertEquals(Arrays.asList("[Debug] a", "[Debug] c", "[Debug] -------"), GameHost.logs(LocalNotifications.TAG));

        // Clears every id and every alarm.
        LocalNotifications.cancelAll();
        restartStore();
        assertEquals(0, LocalNotifications.count());
        assertTrue(alarms(activity).getScheduledAlarms().isEmpty());
    }
}
