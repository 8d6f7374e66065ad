package com.pelrilia.mbsaen.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pelrilia.mbsaen.host.Host;
import com.rennono.gamekit.globals.Globals;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.experimental.LazyApplication;

/** The core's other prompts as the server triggers them: blocks, agreement, activation, real name, anti-addiction. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class PromptMoreJobTest {
    private Host host;

    @After public void stop() { if (host != null) host.server.stop(); }

    private String page() {
        return Shadows.shadowOf((android.webkit.WebView) host.find("webView")).getLastLoadedUrl();
    }

    private int logins() {
        return host.console().split("\"uid\":\"p1001\"").length - 1;
    }

    private void relogin() throws Exception {
        host.run("call OASUtil.SwitchUserJNI");
        host.run("tap gamekit_quick_play"); host.waitFor(2000);
    }

    @Test public void morePrompts() throws Exception {
        host = new Host(Jobs.config("agreementRequired", true));
        // the agreement is required first: its terms page opens, and agreeing lets the login through
        host.run("call OASUtil.LoginJNI");
        host.run("tap gamekit_quick_play"); host.waitFor(1500);
        host.run("tap gamekit_confirm_agreement_check_user_parent"); host.waitFor(500);
        assertTrue(page(), page().contains("/page/terms?"));
        host.run("back");
        host.run("tap gamekit_confirm_agreement_check_all");
        host.run("tap gamekit_confirm_agree"); host.waitFor(1500);
        assertEquals(1, logins());
        // a blocked device, then a blocked address: the prompt's support button opens the feedback page
        host.admin("{\"op\":\"block_device\",\"device_id\":\"" + Globals.INSTANCE.getClientInfo().getDeviceId() + "\"}");
        relogin();
        assertTrue(host.screen(), host.screen().contains("\"This device has been blocked.\""));
        host.run("tap Contact support"); host.waitFor(500);
        assertTrue(page(), page().contains("/page/feedback?") && page().contains("type=device_block&exp_token="));
        host.run("back");
        host.admin("{\"op\":\"unblock\"}");
        host.admin("{\"op\":\"block_ip\",\"ip\":\"127.0.0.1\"}");
        host.run("tap gamekit_quick_play"); host.waitFor(2000);
        assertTrue(host.screen(), host.screen().contains("\"Your network address has been blocked.\""));
        host.run("tap Contact support"); host.waitFor(500);
        assertTrue(page(), page().contains("type=ip_block"));
        host.run("back");
        host.admin("{\"op\":\"unblock\"}");
        host.run("tap gamekit_quick_play"); host.waitFor(2000);
        assertEquals(2, logins());
        // a deactivated account is reactivated from its prompt, then logs in
        host.admin("{\"op\":\"deactivate\",\"player_id\":\"p1001\"}");
        relogin();
        host.run("tap gamekit_account_activate"); host.waitFor(2000);
        // a guest's every third login brings the connect notice; playing on lets the login through
        host.run("tap Play now"); host.waitFor(1000);
        assertEquals(3, logins());
        // the activation prompt has closed
        for (android.app.Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs())
            assertFalse(d.isShowing() && d.findViewById(com.oasis.sdk.R.id.gamekit_account_activate) != null);
        // real-name verification before the login completes
        host.admin("{\"op\":\"require_real_name\",\"player_id\":\"p1001\"}");
        relogin();
        host.run("type input_realname_name \u5f20\u4e09");
        host.run("type input_realname_id 110101199001011237");
        host.run("tap gamekit_submit"); host.waitFor(2000);
        assertEquals(4, logins());
        // anti-addiction: the warning is a toast, the limit an exit prompt (its OK ends the process)
        host.admin("{\"op\":\"anti_addiction_warning\",\"player_id\":\"p1001\",\"message\":\"Ten minutes left.\"}");
        relogin();
        assertTrue(org.robolectric.shadows.ShadowToast.showedToast("Ten minutes left."));
        assertEquals(5, logins());
        host.admin("{\"op\":\"anti_addiction\",\"player_id\":\"p1001\",\"message\":\"Time is up for today.\"}");
        relogin();
        host.run("tap Play now"); host.waitFor(1500);
        assertTrue(host.screen(), host.screen().contains("\"Time is up for today.\""));
        assertEquals(5, logins());
    }
}
