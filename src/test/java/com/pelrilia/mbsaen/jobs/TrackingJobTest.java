package com.pelrilia.mbsaen.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelrilia.mbsaen.host.Host;
import com.rennono.gamekit.android.OasisGameKitJava;
import com.rennono.gamekit.globals.Language;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

/** Tracking and Adjust events, the language, the advertising id. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class TrackingJobTest {
    private Host host;

    @After public void stop() { if (host != null) host.server.stop(); }

    @Test public void trackingLanguageAndAdIdJobs() throws Exception {
        host = new Host(Jobs.config("agreementRequired", true));
        host.run("call OASUtil.LoginJNI");
        host.run("tap gamekit_quick_play"); host.waitFor(1500);
        host.run("tap gamekit_confirm_agreement_check_all");
        host.run("tap gamekit_confirm_agree"); host.waitFor(1500);
        // the login and the game's event are tracked and kept for the event log
        assertTrue(host.console().contains("[GameKit][AdjustService-save] event=sdk_login,"));
        host.run("call OASUtil.LogAdjustEventJNI level_up"); host.waitFor(500);
        assertTrue(host.console().contains("[GameKit][AdjustService-save] event=level_up,"));
        assertTrue(host.console().contains("print('LogEvent(eventName:level_up, trackType:16')"));
        // the SDK's own events name the player who is logged in now, not the one before the agreement
        host.run("call OASUtil.ShareJNI {\"text\":\"hi\",\"link\":\"http://127.0.0.1/x\",\"shareType\":\"facebook\"}"); host.waitFor(500);
        host.run("back");
        java.util.regex.Matcher share = java.util.regex.Pattern.compile("firebase -> LogEvent -> share_button -> .*").matcher(host.console());
        assertTrue(share.find());
        assertTrue(share.group(), share.group().contains("player_id=p1001"));
        // the language the game sets is the SDK's, and its pages are asked for in it
        host.run("call OASUtil.SetLanguageJNI CHINESE_TRADITIONAL");
        assertEquals(Language.CHINESE_TRADITIONAL, OasisGameKitJava.getCurrentLanguage());
        host.run("call OASUtil.ContactCustomerServiceJNI"); host.waitFor(500);
        android.webkit.WebView web = (android.webkit.WebView) host.find("webView");
        String url = org.robolectric.Shadows.shadowOf(web).getLastLoadedUrl();
        assertTrue(url, url.contains("lang=tw"));
        host.run("back");
        // no advertising id without Play services: the glue answers with an empty one
        host.run("call OASUtil.getAdId"); host.waitFor(500);
        assertTrue(host.console().contains("print('getAdId=')"));
    }
}
