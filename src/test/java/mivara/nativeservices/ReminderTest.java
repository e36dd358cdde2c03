/*
 * Checks the reminder path. Util schedules an RTC_WAKEUP repeating alarm whose PendingIntent is
 * aimed at AlarmReceiver with the channel id as its action, and stores the texts in default shared
 * preferences. When the alarm fires, the receiver posts a notification built from those stored
 * values. The tests fire alarms through ShadowAlarmManager and pump the main looper so the
 * broadcast is handled before notifications are read.
 */
package mivara.nativeservices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ReminderTest {
    private Application context;
    private ShadowAlarmManager alarms;
    private NotificationManager notificationManager;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        alarms = shadowOf(context.getSystemService(AlarmManager.class));
        notificationManager = context.getSystemService(NotificationManager.class);
    }

    /**
     * Fails unless exactly one alarm is scheduled. This is how the tests show that a new schedule
     * replaces the old one instead of adding another.
     */
    private ScheduledAlarm onlyAlarm() {
        List<ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
        assertEquals(1, scheduled.size());
        return scheduled.get(0);
    }

    /**
     * Reads the trigger time's hour in the default time zone.
     */
    private static int hourOf(ScheduledAlarm alarm) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(alarm.triggerAtTime);
        return calendar.get(Calendar.HOUR_OF_DAY);
    }

    private List<Notification> fire() {
        alarms.fireAlarm(onlyAlarm());
        // The broadcast reaches AlarmReceiver through the main looper, so idling delivers it
        // before the notifications are read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(notificationManager).getAllNotifications();
    }

    @Test
    public void dailyReminderSetsOneRepeatingAlarm() {
        Util.StartRepeatDayNotification(context, "tiles_daily", 20, 15, "Tiles", "Come back");
        ScheduledAlarm alarm = onlyAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        // Repeats once a day; the first trigger falls in hour 20, the hour argument.
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);
        assertEquals(20, hourOf(alarm));
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(AlarmReceiver.class.getName(), fired.getComponent().getClassName());
        assertEquals("tiles_daily", fired.getAction());
        // The notification text is stored for the receiver to read when the alarm fires.
        assertEquals("Come back", PreferenceManager.getDefaultSharedPreferences(context).getString("notify_content", null));

        // Scheduling the same id again keeps the very same alarm object rather than adding a
        // second one.
        Util.StartRepeatDayNotification(context, "tiles_daily", 20, 15, "Tiles", "Come back");
        assertSame(alarm, onlyAlarm());

        // A different id still leaves only one alarm, now in hour 21 and with the new action.
        Util.StartRepeatDayNotification(context, "tiles_evening", 21, 15, "Tiles", "Come back");
        assertEquals(21, hourOf(onlyAlarm()));
        assertEquals("tiles_evening", shadowOf(onlyAlarm().operation).getSavedIntent().getAction());
    }

    @Test
    public void intervalReminderRepeatsEveryInterval() {
        Util.StartRepeatTimeNotification(context, "tiles_time", 8, 0, 15, "Tiles", "Come back");

        assertEquals(AlarmManager.RTC_WAKEUP, onlyAlarm().type);
        // The last number counts minutes: 15 becomes 900000 ms.
        assertEquals(15 * 60_000, onlyAlarm().interval);
    }

    @Test
    public void firedAlarmShowsOneNotificationThatOpensTheGame() {
        Util.StartRepeatDayNotification(context, "tiles_daily", 20, 15, "Tiles", "Come back");
        fire();
        // Rescheduling with a new title between fires changes the title of the next notification.
        Util.StartRepeatDayNotification(context, "tiles_daily", 20, 15, "Tiles!", "Come back");
        List<Notification> shown = fire();

        // Still one notification after two fires: the second replaces the first.
        assertEquals(1, shown.size());
        Notification notification = shown.get(0);
        assertEquals("Tiles!", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Come back", notification.extras.getString(Notification.EXTRA_TEXT));
        // The channel id is the id given when scheduling.
        assertEquals("tiles_daily", notification.getChannelId());
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(DeepLinkActivity.class.getName(), tap.getComponent().getClassName());
        // The channel was registered once, with the first title.
        assertEquals(1, notificationManager.getNotificationChannels().size());
        assertEquals("Tiles", notificationManager.getNotificationChannel("tiles_daily").getName());
    }

    @Test
    public void withNoStoredValuesTheResourcesAreUsed() {
        // A broadcast sent straight to the receiver, with no action and nothing scheduled or
        // stored, exercises the defaults.
        context.sendBroadcast(new Intent(context, AlarmReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();

        Notification notification = shadowOf(notificationManager).getAllNotifications().get(0);
        assertEquals(context.getString(R.string.notify_channel_name), notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(context.getString(R.string.notify_channel_description), notification.extras.getString(Notification.EXTRA_TEXT));
        // Without an action, the package name serves as the channel id.
        assertEquals(context.getPackageName(), notification.getChannelId());
    }

    @Test
    public void everyInstallReplacesItsNotification() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Each of thirty rounds clears storage and notifications, schedules afresh and fires
        // twice.
        for (int start = 0; start < 30; start++) {
            preferences.edit().clear().commit();
            notificationManager.cancelAll();
            Util.StartRepeatDayNotification(context, "tiles_daily", 20, 15, "Tiles", "Come back");
            fire();

            // The second fire must replace the first notification, so exactly one remains in every
            // round.
            assertEquals(1, fire().size());
        }
    }
}
