/*
 * Schedules two reminders through UiHelper, then cancels one of them and a tag that was never
 * scheduled. It checks that the stored tag list and the alarm manager both hold only the remaining
 * reminder. Firing that alarm posts a notification whose id is the hashCode of the tag, with the
 * title and text given at scheduling.
 */
package com.mivedor.quinceanera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class ReminderNotificationsTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final UiHelper ui = new UiHelper();

    @Test
    public void aScheduledReminderFiresWithItsTextAndACancelledOneDoesNot() {
        context.getSharedPreferences("profile", Context.MODE_PRIVATE).edit().putString("eventNumber", "40000001").apply();
        // The third argument is the delay in seconds, and the fourth is the tag that later cancels
        // it and keys the notification.
        ui.scheduleNotification("Party", "It starts in ten minutes", 600, "party", context);
        ui.scheduleNotification("Photos", "Upload your photos", 1200, "photos", context);
        ui.cancelNotification("photos", context);
        // a reminder that was never scheduled (Rewards cancels today's check-in one on each visit)
        ui.cancelNotification("checkIn-2020-01-01", context);

        // Cancelling removes the tag from the stored list, and cancelling an unknown tag adds
        // nothing and does not fail.
        assertEquals(Collections.singletonList("party"), ui.getStringList("scheduledNotifications", context));
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // The alarm is due about 600 s from now, within 60 s of tolerance for the time the test
        // takes.
        assertEquals(600, (alarm.getTriggerAtMs() - System.currentTimeMillis()) / 1000, 60);
        alarms.fireAlarm(alarm);
        TestSupport.run(100);

        ShadowNotificationManager notifications = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
        // The notification is looked up by the tag's hashCode, the id the fired alarm posts under.
        Notification shown = notifications.getNotification("party".hashCode());
        assertEquals("Party", shadowOf(shown).getContentTitle().toString());
        assertEquals("It starts in ten minutes", shadowOf(shown).getContentText().toString());
        assertNull(notifications.getNotification("photos".hashCode()));
        assertEquals(1, notifications.size());
    }
}
