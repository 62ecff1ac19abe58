/*
 * Creates an event and stores its number and user id 2 in the profile preferences, then drives the
 * Rewards screen. A check-in adds 10 coins and records today's date in the event's backend
 * document. It also schedules tomorrow's reminder, whose alarm posts a notification keyed by the
 * tag "checkIn-" plus tomorrow's date. A second check-in the same day is refused twice: by the
 * screen from the local record, and, once that record is removed, by the backend from the stored
 * checkedIn date.
 */
package com.mivedor.quinceanera.Rewards;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.widget.TextView;

import com.google.firebase.firestore.LocalStore;
import com.mivedor.quinceanera.R;
import com.mivedor.quinceanera.TestSupport;
import com.squareup.picasso.PicassoProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class RewardsTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private String eventNumber;

    @Before
    public void organizer() {
        Robolectric.setupContentProvider(PicassoProvider.class);
        // The event number returned here is written into the profile preferences that the Rewards
        // screen reads.
        eventNumber = TestSupport.createEvent("idAbout").get("eventNumber").toString();
        context.getSharedPreferences("profile", Context.MODE_PRIVATE).edit()
                .putString("eventNumber", eventNumber).putInt("userId", 2).apply();
    }

    @Test
    public void checkInAddsCoinsOnceADayAndRemindsTomorrow() {
        Rewards rewards = Robolectric.buildActivity(Rewards.class).setup().get();
        TestSupport.run(500);
        TextView balance = rewards.findViewById(R.id.balance);
        // The balance starts at zero, and the rate line shows 100 coins per dollar.
        assertEquals("0 coins", balance.getText().toString());
        assertEquals("100 coins = 1$", ((TextView) rewards.findViewById(R.id.rateTitle)).getText().toString());

        rewards.findViewById(R.id.checkInButton).performClick();
        TestSupport.run(500);
        // The same yyyy-MM-dd format is used for the stored checkedIn date.
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        assertEquals("10 coins", balance.getText().toString());
        Map<String, Object> stored = LocalStore.current().read("backend/event" + eventNumber);
        // 0 coins plus one check-in of 10 gives 10, read back as a Long.
        assertEquals(10L, stored.get("coins"));
        assertEquals(today, stored.get("checkedIn"));

        // tomorrow's reminder is scheduled a day ahead and, when it fires, shows its text
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_YEAR, 1);
        String tomorrow = new SimpleDateFormat("yyyy-MM-dd").format(calendar.getTime());
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm reminder = alarms.peekNextScheduledAlarm();
        // The trigger time is converted from milliseconds to whole seconds from now.
        long inSeconds = (reminder.getTriggerAtMs() - System.currentTimeMillis()) / 1000;
        // 86400 s is one day, with 60 s of tolerance.
        assertEquals(86400, inSeconds, 60);
        alarms.fireAlarm(reminder);
        TestSupport.run(100);
        // The notification id is the hashCode of "checkIn-" plus tomorrow's date, which is the tag
        // of the scheduled reminder.
        Notification posted = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(("checkIn-" + tomorrow).hashCode());
        assertEquals("Check in today and get your coins!", shadowOf(posted).getContentText().toString());

        // a second try the same day is refused on the screen ...
        rewards.findViewById(R.id.checkInButton).performClick();
        // The refusal comes before any write, so the balance label stays at 10.
        TestSupport.run(500);
        assertEquals("You have already checked in today, come back tomorrow!", TestSupport.toast());
        assertEquals("10 coins", balance.getText().toString());

        // ... and by the backend, for a device that does not know of the check-in yet
        context.getSharedPreferences("profile", Context.MODE_PRIVATE).edit().remove("checkedIn" + eventNumber).apply();
        // With the local "checkedIn" key removed, this new screen has only the backend's checkedIn
        // date to refuse the second check-in.
        Rewards other = Robolectric.buildActivity(Rewards.class).setup().get();
        other.findViewById(R.id.checkInButton).performClick();
        TestSupport.run(500);
        assertEquals("You have already checked in today, come back tomorrow!", TestSupport.toast());
        assertEquals("10 coins", ((TextView) other.findViewById(R.id.balance)).getText().toString());
        // The stored coins are unchanged, so the backend did not add a second reward.
        assertEquals(10L, LocalStore.current().read("backend/event" + eventNumber).get("coins"));
    }
}
