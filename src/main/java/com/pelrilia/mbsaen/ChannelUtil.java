/*
 * Bridges Android code and the Unity player: static helpers send JSON results, events and Lua
 * snippets to the Unity object NativeObject through UnitySendMessage, read the channel id from
 * manifest meta-data, show toasts on the UI thread and schedule local notifications. Scheduling
 * builds a broadcast Intent for AndroidNotificator and registers it with AlarmManager. That
 * receiver calls ShowNotification again for daily alarms, so the two classes form a loop whose
 * only shared state is the Intent extras. The current Unity activity serves as context wherever
 * none is passed in.
 */
package com.pelrilia.mbsaen;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.pelrilia.mbsaen.android.AndroidNotificator;
import com.unity3d.player.UnityPlayer;

import java.util.Calendar;
import java.util.TimeZone;

public class ChannelUtil extends AppCompatActivity {
    public static Activity GetActivity(){return UnityPlayer.currentActivity;}
    public static void Log(String message) {
        Log.d("Unity", message);
    }
    /**
     * ManifestMetaData.getString calls toString on the value, so numeric meta-data comes back in
     * its decimal form.
     */
    public static String GetChannel() {return ManifestMetaData.getString(GetActivity(), "IU_CHANNEL_ID");}

    public static void AndroidCallback(String method, Result result) {
        // Mutates the caller's Result by adding the method name, then sends the whole JSON text; a
        // fresh Result with "Login" carries the keys success=true and method="Login".
        result.put("method", method);

        UnityPlayer.UnitySendMessage("NativeObject", "NativeCallback", result.toString());
    }

    public static void ExitMainGame(){
        UnityPlayer.UnitySendMessage("NativeObject", "ExitMainGame", "");
    }

    public static void CallLua(String luaFC) {
        UnityPlayer.UnitySendMessage("NativeObject", "NativeCallLua", luaFC);
    }
    public static void LuaPrint(String luaFC)
    {
        // Backslashes are doubled before quotes are escaped; in the reverse order the backslash
        // just added before a quote would be doubled and the quote would end the Lua string early.
        // Example: it's becomes print('it\'s').
        String lua = String.format("print('%s')",luaFC.replace("\\", "\\\\").replace("'", "\\'"));
        UnityPlayer.UnitySendMessage("NativeObject","NativeCallLua",lua);
    }
    public static String postToast(String message){
        Activity activity = GetActivity();
        // The toast is created on the UI thread since this may be called from another thread; the
        // method returns the empty string at once, before the toast appears.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
            }
        });
        return "";
    }

    public static void AndroidEvent(String method, Result result) {
        // Works like AndroidCallback but tags the Result with an event key and delivers it to
        // NativeEvent.
        result.put("event", method);

        UnityPlayer.UnitySendMessage("NativeObject", "NativeEvent", result.toString());
    }
    public static void BackToUnity()
    {
        UnityPlayer.UnitySendMessage("NativeObject", "BackToUnity", "");
    }

    public static void ShowNotification(final String pTitle, final String pContent, final int pDelaySecond, final int pRequestCode, final int pHour,final String pTimeZone, final boolean pIsDailyLoop)
            throws IllegalArgumentException{
        // Uses the current Unity activity as context; if that is null the call does nothing once
        // the delay check passes.
        ShowNotification(GetActivity(), pTitle, pContent, pDelaySecond, pRequestCode, pHour, pTimeZone, pIsDailyLoop);
    }

    /**
     * pDelaySecond is passed straight to AlarmManager as milliseconds, not seconds; the receiver
     * passes 86400 * 1000 for one day. The receiver passes its own context, as no Unity activity
     * may exist when the alarm fires.
     */
    public static void ShowNotification(final Context pContext, final String pTitle, final String pContent, final int pDelaySecond, final int pRequestCode, final int pHour,final String pTimeZone, final boolean pIsDailyLoop)
            throws IllegalArgumentException{
        // The delay check runs before the null-context check, so a negative delay throws even when
        // nothing would be scheduled; the delay itself is used only by the pre-KitKat repeating
        // branch.
        if(pDelaySecond < 0){
            throw new IllegalArgumentException("The param: pDelaySecond < 0");
        }
        // Without a context to schedule from, the call silently does nothing.
        if(pContext == null)return;

        // Scheduling is posted to the main looper, so this method returns before the alarm is set,
        // failures inside the Runnable never reach the caller, and times are read when the
        // Runnable runs.
        new Handler(pContext.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                final long currentMilliSecond = System.currentTimeMillis();

                // An unrecognised zone id makes TimeZone fall back to GMT.
                Calendar targetCal = Calendar.getInstance(TimeZone.getTimeZone(pTimeZone));
                targetCal.setTimeInMillis(System.currentTimeMillis());
                targetCal.set(Calendar.HOUR_OF_DAY, pHour);
                targetCal.set(Calendar.MINUTE, 0);
                targetCal.set(Calendar.SECOND, 0);
                targetCal.set(Calendar.MILLISECOND, 0);
                long targetMilliSecond = targetCal.getTimeInMillis();
                // The target is pHour:00 today in that zone, moved to tomorrow once passed.
                // Example: at 21:10 with pHour 20 it becomes tomorrow 20:00, with pHour 22 today
                // 22:00; at exactly 20:00:00.000 it stays today because the test is strict.
                if(currentMilliSecond > targetMilliSecond){
                    targetCal.add(Calendar.DATE, 1);
                    targetMilliSecond = targetCal.getTimeInMillis();
                }
                // targetTime marks pHour:30, the end of the window the receiver checks with
                // ComparisonTime; a daily alarm is delivered within that window.
                targetCal.set(Calendar.MINUTE, 30);
                long targetTime = targetCal.getTimeInMillis();

                // The receiver reads title, content, requestCode, hour, timeZone and isDailyLoop
                // from these extras to show the notification and schedule the next one.
                Intent intent = new Intent(pContext, AndroidNotificator.class);
                intent.putExtra("appname", "com.pelrilia.mbsaen.android");
                intent.putExtra("title", pTitle);
                intent.putExtra("content", pContent);
                intent.putExtra("requestCode", pRequestCode);
                intent.putExtra("hour", pHour);
                intent.putExtra("targetTime", targetTime);
                intent.putExtra("timeZone", pTimeZone);
                intent.putExtra("isDailyLoop", pIsDailyLoop);
                intent.setAction("UNITY_NOTIFICATOR");
                PendingIntent alarmIntent;
                // From Android S a PendingIntent must declare its mutability, hence FLAG_MUTABLE
                // there.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
                    // pRequestCode identifies the PendingIntent, so scheduling again with the same
                    // code replaces the earlier alarm and its extras.
                    alarmIntent = PendingIntent.getBroadcast(pContext, pRequestCode, intent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                }else{
                    alarmIntent = PendingIntent.getBroadcast(pContext, pRequestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                }
                AlarmManager alarm = (AlarmManager) pContext.getSystemService(Context.ALARM_SERVICE);
                if(pIsDailyLoop){
                    // The window length, targetTime minus targetMilliSecond, is 1,800,000 ms, the
                    // same half hour in which ComparisonTime lets the receiver show the
                    // notification.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
                        // setWindow fires once between pHour:00 and pHour:30; the loop is kept
                        // going by the receiver rescheduling itself.
                        alarm.setWindow(AlarmManager.RTC_WAKEUP, targetMilliSecond, targetTime - targetMilliSecond, alarmIntent);
                    }
                    else{
                        // Before KitKat a repeating alarm is used instead, with pDelaySecond as
                        // its interval in milliseconds.
                        alarm.setRepeating(AlarmManager.RTC_WAKEUP, targetMilliSecond, pDelaySecond, alarmIntent);
                    }
                }
                else{
                    // One-off alarms fire exactly at pHour:00; from M they are allowed to fire
                    // while the device idles in Doze.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                        alarm.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, targetMilliSecond, alarmIntent);
                    else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
                        alarm.setExact(AlarmManager.RTC_WAKEUP, targetMilliSecond, alarmIntent);
                    }else{
                        alarm.set(AlarmManager.RTC_WAKEUP, targetMilliSecond, alarmIntent);
                    }
                }
            }
        });
    }
}
