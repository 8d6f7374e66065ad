package com.pelrilia.mbsaen.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.opengl.GLSurfaceView;
import android.view.ViewGroup;
import android.widget.TextView;
import com.pelrilia.mbsaen.host.Host;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.experimental.LazyApplication;

/** The player center and its pages, binding, customer service, the floating entry. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class PlayerCenterJobTest {
    private Host host;

    @After public void stop() { if (host != null) host.server.stop(); }

    private String front() {
        return host.foregroundActivity().getClass().getSimpleName();
    }

    private String page() {
        return Shadows.shadowOf((android.webkit.WebView) host.find("webView")).getLastLoadedUrl();
    }

    @Test public void playerCenterJobs() throws Exception {
        host = new Host();
        host.run("call OASUtil.LoginJNI");
        host.run("tap gamekit_quick_play"); host.waitFor(1500);
        host.run("call OASUtil.SetRoleInfoJNI {\"serverId\":\"s1\",\"serverName\":\"One\",\"roleId\":\"r9\",\"roleName\":\"Hero\"}");
        // the floating entry shows over the game and hides again
        host.run("call OASUtil.ShowOGJNI"); host.waitFor(500);
        assertTrue(host.screen().contains("floatingEntryView FloatingEntryView"));
        host.run("call OASUtil.HideOGJNI"); host.waitFor(500);
        assertFalse(host.screen().contains("floatingEntryView"));
        // the player center shows the player and the role
        host.run("call OASUtil.ShowPersonalCenterJNI");
        assertEquals("GameKitPersonalCenterActivity", front());
        assertEquals("ID:p1001", ((TextView) host.find("gamekit_personal_text_uid")).getText().toString());
        assertEquals("Hero", ((TextView) host.find("gamekit_personal_text_rolename")).getText().toString());
        // the GPU probe the screen put under its content is gone once the screen shows
        ViewGroup content = host.foregroundActivity().findViewById(android.R.id.content);
        assertFalse(content.getChildAt(content.getChildCount() - 1) instanceof GLSurfaceView);
        // its pages: pay history, connected platforms, account deletion and support on the server's pages
        host.run("tap personalCenter_chargeHistory"); host.waitFor(800);
        assertEquals("GameKitPayHistoryActivity", front());
        host.run("back");
        host.run("tap personalCenter_connect"); host.waitFor(800);
        assertEquals("GameKitAccountInfoActivity", front());
        assertTrue(host.screen(), host.screen().contains("\"DEVICE\""));
        host.run("back");
        String token = "player_token=" + com.rennono.gamekit.android.OasisGameKit.INSTANCE.getCurrentPlayer().getPlayerToken();
        host.run("tap personalCenter_account_deletion"); host.waitFor(500);
        assertTrue(page(), page().contains("/page/account_deletion?") && page().contains(token));
        host.run("back");
        host.run("tap personalCenter_custom_service"); host.waitFor(500);
        assertTrue(page(), page().contains("/page/customer_service?") && page().contains(token));
        host.run("back");
        assertEquals("GameKitPersonalCenterActivity", front());
        // the game closes and the player starts it again in the same process: the entry shows over the new game
        host.run("back");
        host.run("back");
        assertNull(host.foregroundActivity());
        host.app.startActivity(host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName())
                .addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK));
        host.waitFor(500);
        assertEquals("UnityPlayerActivity", front());
        host.run("call OASUtil.ShowOGJNI"); host.waitFor(500);
        assertTrue(host.screen(), host.screen().contains("floatingEntryView FloatingEntryView"));
    }
}
