package com.pelrilia.mbsaen.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlarmManager;
import android.content.Context;
import com.pelrilia.mbsaen.ChannelUtil;
import com.pelrilia.mbsaen.host.Host;
import com.rennono.gamekit.android.OasisGameKitJava;
import com.rennono.gamekit.payment.entities.PayChannelType;
import java.util.Calendar;
import java.util.TimeZone;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowAlarmManager;

/** The server's pages the game opens (support, feedback, survey), channel and release info, a daily notification. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class PagesJobTest {
    private Host host;

    @After public void stop() { if (host != null) host.server.stop(); }

    /** The address the web screen loaded; the screen is closed again. */
    private String page() throws Exception {
        host.waitFor(500);
        assertEquals("GameKitWebActivity", host.foregroundActivity().getClass().getSimpleName());
        String url = Shadows.shadowOf((android.webkit.WebView) host.find("webView")).getLastLoadedUrl();
        host.run("back");
        return url;
    }

    @Test public void pagesJobs() throws Exception {
        host = new Host();
        host.run("call OASUtil.LoginJNI");
        host.run("tap gamekit_quick_play"); host.waitFor(1500);
        String token = "player_token=" + OasisGameKitJava.getCurrentPlayer().getPlayerToken();
        // customer service from the glue, feedback and a survey from the SDK's calls
        host.run("call OASUtil.ContactCustomerServiceJNI");
        String url = page();
        assertTrue(url, url.contains("/page/customer_service?") && url.contains(token));
        OasisGameKitJava.showFeedback(host.foregroundActivity());
        url = page();
        assertTrue(url, url.contains("/page/feedback?") && url.contains("type=suggest") && url.contains(token));
        OasisGameKitJava.showSurvey(host.foregroundActivity(), "s1");
        url = page();
        assertTrue(url, url.contains("/page/survey?") && url.contains("extension=s1"));
        // channel and release info
        assertEquals("official", ChannelUtil.GetChannel());
        assertEquals(PayChannelType.GOOGLE, OasisGameKitJava.getSdkChannelInfo().getChannel());
        assertEquals("7.17.16", OasisGameKitJava.getReleaseInfo().getVersion());
        // a daily local notification at 20:00 in the given zone, within the half hour the receiver shows, the push type as its code
        host.run("call OASUtil.ShowNotification {\"pushType\":\"3\",\"hour\":\"20\",\"title\":\"Energy\",\"content\":\"Full\",\"timeZone\":\"UTC\"}");
        ShadowAlarmManager.ScheduledAlarm alarm = Shadows.shadowOf((AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
        Calendar at = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        at.setTimeInMillis(alarm.triggerAtTime);
        assertEquals(20, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(1800000L, alarm.getWindowLengthMs());
        assertEquals(3, Shadows.shadowOf(alarm.operation).getSavedIntent().getIntExtra("requestCode", -1));
    }
}
