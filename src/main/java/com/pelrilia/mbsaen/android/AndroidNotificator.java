/*
 * Handles the broadcast that ChannelUtil schedules with AlarmManager: for a daily alarm it first
 * schedules the next day, then shows a notification only while the current time lies in the half
 * hour after the chosen hour. Notification ids come from a static counter that ClearNotification
 * uses to cancel them all and reset. Tapping a notification sends a broadcast to
 * NotifivationReceiver, and the receiver component itself can be disabled or enabled to stop or
 * resume delivery.
 */
package com.pelrilia.mbsaen.android;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import com.pelrilia.mbsaen.ChannelUtil;
import com.unity3d.player.UnityPlayer;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Receives the scheduled alarm, reschedules a daily one for the next day, then shows the notification.
 */
public class AndroidNotificator extends BroadcastReceiver {

    /**
     * Next notification id: it starts at 0 in each process, rises by one per notification shown
     * and is reset by ClearNotification.
     */
    static private int m_nLastID = 0;

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle extras = intent.getExtras();

        // requestCode and hour are unboxed from Integer, so a missing key throws here.
        String title = (String)extras.get("title");
        String content = (String)extras.get("content");
        int requestCode = (int)extras.get("requestCode");
        int hour = (int)extras.get("hour");

        // Rescheduling comes first so the daily chain continues even when this firing shows
        // nothing; a one-off notification is not scheduled again.
        if (extras.getBoolean("isDailyLoop"))
            ChannelUtil.ShowNotification(context, title, content, 86400 * 1000, requestCode, hour, (String)extras.get("timeZone"), true);

        // Outside the window nothing is shown: for hour 20, a delivery at 20:45 returns here while
        // one at 20:10 goes on.
        if(ComparisonTime(hour,(String) extras.get("timeZone")))return;

        PackageManager manager = context.getPackageManager();
        ApplicationInfo info = null;
        // If the package lookup throws, the method returns without showing a notification.
        try {
            info = manager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
        } catch (Exception ex) {
            ex.printStackTrace();
            return;
        }

        // A tap delivers UNITY_NOTIFRECEIVE to NotifivationReceiver; the alarm's requestCode also
        // keys this PendingIntent.
        Intent notiIntent = new Intent(context, NotifivationReceiver.class);
        notiIntent.setAction("UNITY_NOTIFRECEIVE");
        PendingIntent pi = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
            pi = PendingIntent.getBroadcast(context, requestCode, notiIntent, PendingIntent.FLAG_MUTABLE);
        }else{
            pi = PendingIntent.getBroadcast(context, requestCode, notiIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel id is the package name, the same id the channel below is created with on O
        // and later; auto-cancel dismisses the notification on tap.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, context.getPackageName())
                .setContentTitle(title)
                .setContentText(content)
                .setSmallIcon(R.drawable.tankicon)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.tankicon))
                .setContentIntent(pi)
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true)
                .setOngoing(false);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose id already exists leaves its importance unchanged, so
            // calling this for every notification keeps the user's settings.
            NotificationChannel channel = new NotificationChannel(context.getPackageName(), "会话类型", NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
            builder.setChannelId(context.getPackageName());
        }
        // notify with an id still showing replaces that notification; the counter moves on
        // afterwards, so ids run 0, 1, 2 and it stays one past the last id used.
        notificationManager.notify(m_nLastID, builder.build());
        m_nLastID++;
    }

    public static void ClearNotification() {
        NotificationManager notificationManager = (NotificationManager) UnityPlayer.currentActivity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancels every id from the counter down to 0, one more than were issued, then numbering
        // restarts at 0.
        for(int index = m_nLastID; index >= 0; --index)
            notificationManager.cancel(index);

        m_nLastID = 0;
    }

    static public void CancelAlarmTimer(Context context, int requestCode) {
        // Disables the whole receiver component, named by class in the fixed package, so no alarm
        // reaches onReceive until OpenAlarmTimer enables it; DONT_KILL_APP keeps the running app
        // alive.
        ComponentName receiver = new ComponentName("com.pelrilia.mbsaen.android", AndroidNotificator.class.getName());
        PackageManager pm = context.getPackageManager();
        pm.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
    }

    static public void OpenAlarmTimer(Context context, int requestCode) {
        // Re-enables the receiver that CancelAlarmTimer disabled.
        ComponentName receiver = new ComponentName("com.pelrilia.mbsaen.android", AndroidNotificator.class.getName());
        PackageManager pm = context.getPackageManager();
        pm.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
    }

    // Returns false only while the current time lies in [pHour:00, pHour:30) of the given time zone
    static public Boolean ComparisonTime(int pHour,String pTimeZone){
        final long currentMillis = System.currentTimeMillis();
        Calendar targetCal = Calendar.getInstance(TimeZone.getTimeZone(pTimeZone));
        targetCal.setTimeInMillis(System.currentTimeMillis());
        targetCal.set(Calendar.HOUR_OF_DAY, pHour);
        targetCal.set(Calendar.MINUTE, 0);
        targetCal.set(Calendar.SECOND, 0);
        targetCal.set(Calendar.MILLISECOND, 0);
        long targetMilliSecond = targetCal.getTimeInMillis();
        targetCal.set(Calendar.MINUTE, 30);
        long targetTime = targetCal.getTimeInMillis();

        // Example: for hour 20, 20:10 gives false and 20:30:00.000 gives true; the window always
        // falls on the current date in the given zone.
        if(currentMillis >= targetMilliSecond && currentMillis < targetTime)
            return false;
        return true;
    }
}
