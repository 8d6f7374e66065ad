/*
 * Robolectric tests of the local-notification path. ChannelUtil.ShowNotification schedules an
 * AlarmManager alarm whose intent targets the AndroidNotificator receiver, and the tests take that
 * intent and pass it to the receiver's onReceive as the system would. Shadowed alarm and
 * notification managers show what was scheduled, delivered and posted. zoneWhereMinuteIs picks a
 * time zone in which the current clock falls at a chosen minute, and each test starts from the
 * Unity activity set up in startGame.
 */
package com.pelrilia.mbsaen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.pelrilia.mbsaen.android.AndroidNotificator;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;
import java.util.TimeZone;

/** The local-notification job as the game calls it: ChannelUtil schedules, AndroidNotificator posts. */
@RunWith(RobolectricTestRunner.class)
public class LocalNotificationTest {
    private Application app;
    private ShadowAlarmManager alarms;

    @Before
    public void startGame() {
        // Runs the Unity activity through create, start and resume, so the game is up as it is
        // when it calls ChannelUtil.
        Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        app = RuntimeEnvironment.getApplication();
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    /** A zone in which the clock now shows hour:minute for some hour; returns {zone id, hour}. */
    private static Object[] zoneWhereMinuteIs(int minute) {
        // Worked case: at 13:25 UTC minuteOfDay is 805; for minute 10 the offset is -15, the zone
        // GMT-00:15 shows 13:10, and the hour is 790 / 60 = 13. The offset stays within -59..59
        // minutes, so the returned hour is always the current UTC hour.
        long minuteOfDay = System.currentTimeMillis() / 60000 % 1440;
        long offset = minute - minuteOfDay % 60;
        int hour = (int) ((minuteOfDay + offset + 1440) % 1440 / 60);
        String zone = String.format("GMT%s%02d:%02d", offset < 0 ? "-" : "+", 0, Math.abs(offset));
        return new Object[]{zone, hour};
    }

    private Intent scheduledIntent() {
        // Idles the main looper first, so scheduling work posted there has run before the alarm is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertNotNull("an alarm is scheduled", alarm);
        return shadowOf(alarm.operation).getSavedIntent();
    }

    /** The next alarm's intent, as it is delivered; no alarm is left scheduled. */
    private Intent deliveredIntent() {
        Intent intent = scheduledIntent();
        // Cancelling every alarm means that the next alarm found after onReceive is one the
        // receiver scheduled itself.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms())
            ((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).cancel(alarm.operation);
        return intent;
    }

    @Test
    public void showNotificationSchedulesTheReceiverAtTheHourInTheZone() {
        ChannelUtil.ShowNotification("Energy", "Your energy is full", 1000, 7, 20, "Asia/Tokyo", false);
        shadowOf(Looper.getMainLooper()).idle();

        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        Calendar at = Calendar.getInstance(TimeZone.getTimeZone("Asia/Tokyo"));
        at.setTimeInMillis(alarm.triggerAtTime);
        assertEquals(20, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(0, at.get(Calendar.MINUTE));
        // The 20:00 Tokyo time is the next one ahead, not one already past.
        assertTrue(alarm.triggerAtTime > System.currentTimeMillis());
        Intent intent = scheduledIntent();
        assertEquals(AndroidNotificator.class.getName(), intent.getComponent().getClassName());
        assertEquals("Energy", intent.getStringExtra("title"));
    }

    @Test
    public void aNewScheduleUnderTheSameCodeCarriesTheNewText() {
        ChannelUtil.ShowNotification("Energy", "Your energy is full", 1000, 7, 20, "UTC", true);
        // Both calls use code 7; the next scheduled alarm carries the second call's title and
        // hour.
        ChannelUtil.ShowNotification("Stamina", "Your stamina is full", 1000, 7, 21, "UTC", true);
        assertEquals("Stamina", scheduledIntent().getStringExtra("title"));
        assertEquals(21, scheduledIntent().getIntExtra("hour", 0));
    }

    @Test
    public void deliveryInsideTheWindowPostsAndOutsidePostsNothingButBothScheduleTheNextDay() {
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Object[] inside = zoneWhereMinuteIs(10);
        // At minute 10 of the chosen hour the delivery falls inside the half hour the receiver
        // posts in; minute 40, used further down, falls outside it.
        ChannelUtil.ShowNotification("Energy", "Your energy is full", 1000, 7, (int) inside[1], (String) inside[0], true);
        Intent delivered = deliveredIntent();
        // The alarm fires after the game has been closed: no Unity activity exists.
        Activity game = UnityPlayer.currentActivity;
        // Saved here and restored after onReceive, so later steps see the game's activity again.
        UnityPlayer.currentActivity = null;

        // Delivered with no Unity activity, the receiver is still expected to post and reschedule.
        new AndroidNotificator().onReceive(app, delivered);
        shadowOf(Looper.getMainLooper()).idle();
        UnityPlayer.currentActivity = game;

        Notification posted = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Energy", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Your energy is full", posted.extras.getString(Notification.EXTRA_TEXT));
        long nextDay = alarms.peekNextScheduledAlarm().triggerAtTime;
        // The receiver's next alarm is the delivered intent's targetTime less 30 minutes
        // (1,800,000 ms), and it must lie more than 23 hours ahead, that is, on the next day.
        assertEquals(delivered.getLongExtra("targetTime", 0) - 30 * 60000, nextDay);
        assertTrue(nextDay > System.currentTimeMillis() + 23 * 3600000L);
        // Delivered within the half hour the receiver shows notifications in.
        assertEquals(30 * 60000, alarms.peekNextScheduledAlarm().getWindowLengthMs());

        // Clearing leaves no posted notification, so the outside case is judged from zero.
        AndroidNotificator.ClearNotification();
        assertEquals(0, shadowOf(notifications).size());

        Object[] outside = zoneWhereMinuteIs(40);
        ChannelUtil.ShowNotification("Late", "too late", 1000, 8, (int) outside[1], (String) outside[0], true);
        Intent late = deliveredIntent();
        new AndroidNotificator().onReceive(app, late);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, shadowOf(notifications).size());
        assertNotNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void aOneOffDeliveryPostsAndSchedulesNothingMore() {
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Object[] inside = zoneWhereMinuteIs(10);
        ChannelUtil.ShowNotification("Gift", "A gift waits", 1000, 9, (int) inside[1], (String) inside[0], false);
        Intent delivered = deliveredIntent();

        new AndroidNotificator().onReceive(app, delivered);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, shadowOf(notifications).size());
        // Without repeat, the delivery leaves no alarm behind.
        assertNull(alarms.peekNextScheduledAlarm());
    }

    @Test(expected = IllegalArgumentException.class)
    public void aNegativeDelayIsRefused() {
        ChannelUtil.ShowNotification("t", "c", -1, 1, 20, "UTC", false);
    }

    @Test
    public void cancelAndOpenAlarmTimerDisableAndEnableTheReceiver() {
        ComponentName receiver = new ComponentName(app, AndroidNotificator.class);
        AndroidNotificator.CancelAlarmTimer(app, 7);
        // Cancelling disables the AndroidNotificator component in the package manager and opening
        // enables it again; only the component state is checked.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, app.getPackageManager().getComponentEnabledSetting(receiver));
        AndroidNotificator.OpenAlarmTimer(app, 7);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.getPackageManager().getComponentEnabledSetting(receiver));
    }
}
