package com.pelrilia.mbsaen.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelrilia.mbsaen.host.Host;
import com.rennono.gamekit.android.activity.GameKitBindDialogActivity;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

/** The core's prompts as the server triggers them. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class PromptJobTest {
    private Host host;

    @After public void stop() { if (host != null) host.server.stop(); }

    private String prompt() throws Exception {
        host.run("call OASUtil.SwitchUserJNI");
        host.run("tap gamekit_quick_play"); host.waitFor(2000);
        return host.screen();
    }

    @Test public void serverPrompts() throws Exception {
        host = new Host();
        host.run("call OASUtil.LoginJNI");
        host.run("tap gamekit_quick_play"); host.waitFor(1500);
        // a guest's third login brings the connect notice; back while it is still coming up closes it, and the login goes through
        prompt();
        host.run("call OASUtil.SwitchUserJNI");
        host.run("tap gamekit_quick_play");
        for (int i = 0; i < 100 && !(host.foregroundActivity() instanceof GameKitBindDialogActivity); i++) host.waitFor(20);
        assertTrue(host.screen(), host.foregroundActivity() instanceof GameKitBindDialogActivity);
        host.run("back"); host.waitFor(1000);
        assertEquals(3, host.console().split("\"uid\":\"p1001\"").length - 1);
        assertEquals("UnityPlayerActivity", host.foregroundActivity().getClass().getSimpleName());
        // the operator blocks the player: the next login is refused with the block prompt
        host.admin("{\"op\":\"block_player\",\"player_id\":\"p1001\"}");
        assertTrue(prompt(), host.screen().contains("\"This account has been suspended.\""));
        host.run("tap Close");
        assertEquals(3, host.console().split("\"uid\":\"p1001\"").length - 1);
        // the player asked for deletion: the next login shows the deletion notice
        host.admin("{\"op\":\"unblock\"}");
        host.admin("{\"op\":\"request_deletion\",\"player_id\":\"p1001\"}");
        assertTrue(prompt(), host.screen().contains("This account is scheduled for deletion"));
    }
}
