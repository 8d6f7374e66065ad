package com.pelrilia.mbsaen.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelrilia.mbsaen.host.Host;
import com.rennono.gamekit.android.OasisGameKit;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** Rewarded ad, PLUG forum and KTPlay: the modules the SDK sets up when the server's config allows them. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class AdsCommunityJobTest {
    private Host host;

    @After public void stop() { if (host != null) host.server.stop(); }

    private static boolean logged(String tag, String start) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(l -> l.msg.startsWith(start));
    }

    @Test public void adsAndCommunityJobs() throws Exception {
        // the server's config allows the modules; they are set up once it arrives
        host = new Host(Jobs.config("admob_ad_allowed", true), Jobs.config("plug_allowed", true), Jobs.config("ktplay_allowed", true));
        for (int i = 0; i < 100 && !logged("PlugUtil", "init"); i++) host.waitFor(100);
        assertTrue(logged("MobileAds", "initialize"));
        assertTrue(logged("KTPlay", "startWithAppKey mbsaenktplaykey"));
        // the rewarded ad ends in the ad service's load error
        host.run("call OASUtil.ShowRewardedAdJNI {\"extend\":\"ad-1\"}"); host.waitFor(500);
        assertTrue(host.console().contains("print('[Java] ShowRewardedAd {\"extend\":\"ad-1\"}')"));
        assertTrue(logged("OASGame", "onRewardedAdFailed ! No ad to show for Admob-android"));
        // the PLUG forum opens in the community module
        host.run("call OASUtil_Korean.ShowPlugJNI true");
        assertTrue(logged("PlugUtil", "show, widget when closed: true"));
        // KTPlay (no glue method; the SDK's facade) needs a role; with one, the player is signed in to
        // the community, which has no service here
        OasisGameKit.INSTANCE.getKtPlay().show(); host.settle();
        assertEquals("Please enter the game with a character before opening the forum.", ShadowToast.getTextOfLatestToast());
        host.run("call OASUtil.LoginJNI");
        host.run("tap gamekit_quick_play"); host.waitFor(1500);
        host.run("call OASUtil.SetRoleInfoJNI {\"serverId\":\"s1\",\"serverName\":\"One\",\"roleId\":\"r9\",\"roleName\":\"Hero\"}");
        host.waitFor(500);
        OasisGameKit.INSTANCE.getKtPlay().show();
        assertTrue(logged("KTAccountManager", "loginWithGameUser mbsaen_p1001"));
    }
}
