/*
 * Reserves, lists and cancels local pushes through MainActivity.procNativeCommands, then checks
 * the alarms ShadowAlarmManager recorded. It also checks the notification
 * LocalNotificationReceiver posts when given an alarm's saved intent. scheduledIds asks for the
 * schedule and reads the id array the engine is handed.
 */
package jp.co.mellenex.grimms;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import stubs.ShadowNative;

@RunWith(RobolectricTestRunner.class)
public class LocalPushTest
{
    /**
     * Schedule JSON. The test expects month 4 to land in Calendar.APRIL, so the month here counts
     * from 1 while Calendar's constants count from 0.
     */
    private static final String AT = "{\"year\":2031,\"month\":4,\"day\":5,\"hour\":6,\"minute\":7,\"second\":8,"
            + "\"title_text\":\"Stamina full\",\"time_text\":\"06:07\"}";
    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity activity;
    private ShadowAlarmManager alarms;

    @Before
    public void setUp()
    {
        ShadowNative.clear();
        activity = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup().get();
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    /**
     * Each call issues a fresh REQUEST_LOCAL_PUSH_SCHEDULE and returns args[0] of the newest
     * notifyLocalPushScheduledIDList call, so it reflects the ids at that moment.
     */
    private int[] scheduledIds()
    {
        activity.procNativeCommands(MainActivity.Commands.REQUEST_LOCAL_PUSH_SCHEDULE);
        return (int[]) ShadowNative.last("notifyLocalPushScheduledIDList").args[0];
    }

    @Test
    public void reservedAlarmShowsNotificationAndDropsId()
    {
        activity.procNativeCommands(MainActivity.Commands.RESERVE_LOCAL_PUSH, 7, AT);
        // Reserving the same id twice must still leave it listed once.
        activity.procNativeCommands(MainActivity.Commands.RESERVE_LOCAL_PUSH, 7, AT);
        assertArrayEquals(new int[] {7}, scheduledIds());

        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        Calendar at = Calendar.getInstance();
        at.set(2031, Calendar.APRIL, 5, 6, 7, 8);
        // Compared in whole seconds because Calendar.getInstance() keeps the current milliseconds,
        // which set() leaves untouched.
        assertEquals(at.getTimeInMillis() / 1000, alarm.getTriggerAtMs() / 1000);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());

        // Plays the alarm firing: the intent saved in the alarm's PendingIntent goes straight to
        // the receiver.
        new LocalNotificationReceiver().onReceive(app, shadowOf(alarm.operation).getSavedIntent());
        List<Notification> shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(1, shown.size());
        // The title is the app name and the text is title_text; time_text is not checked.
        assertEquals(app.getString(R.string.app_name), shadowOf(shown.get(0)).getContentTitle());
        assertEquals("Stamina full", shadowOf(shown.get(0)).getContentText());
        // Once the notification is shown, its id must be gone from the schedule.
        assertArrayEquals(new int[0], scheduledIds());
    }

    @Test
    public void cancelRemovesAlarmAndId()
    {
        activity.procNativeCommands(MainActivity.Commands.RESERVE_LOCAL_PUSH, 3, AT);
        activity.procNativeCommands(MainActivity.Commands.RESERVE_LOCAL_PUSH, 5, AT);
        // Cancelling 3 leaves a single alarm, and its scheduleID extra shows that it belongs to 5.
        activity.procNativeCommands(MainActivity.Commands.CANCEL_LOCAL_PUSH, 3);

        assertArrayEquals(new int[] {5}, scheduledIds());
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals(5, shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent().getIntExtra("scheduleID", 0));
    }
}
