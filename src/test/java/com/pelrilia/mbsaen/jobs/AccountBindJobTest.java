package com.pelrilia.mbsaen.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import com.pelrilia.mbsaen.host.Host;
import com.rennono.gamekit.android.OasisGameKit;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowToast;

/** Phone login with a code, setting and changing the password, binding email, phone and a platform. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class AccountBindJobTest {
    private Host host;

    @After public void stop() { if (host != null) host.server.stop(); }

    private void front(String name) {
        assertEquals(host.screen(), name, host.foregroundActivity().getClass().getSimpleName());
    }

    /** Sends a code to the address in the field, types it and submits. */
    private void submitWithCode() throws Exception {
        host.run("tap Send code"); host.waitFor(800);
        Jobs.typeCode(host, "gamekit_verificationcode");
        host.run("tap gamekit_submit"); host.waitFor(1500);
    }

    /** Taps the linked-accounts row of this platform. */
    private void row(String platform) throws Exception {
        ((View) host.find(platform).getParent().getParent()).performClick();
        host.waitFor(800);
    }

    private void guestLogin() throws Exception {
        host.run("call OASUtil.SwitchUserJNI");
        host.run("tap gamekit_quick_play"); host.waitFor(1500);
    }

    @Test public void accountJobs() throws Exception {
        host = new Host(Jobs.config("twitter_allowed", true));
        com.rennono.gamekit.android.entity.PackageSettings.INSTANCE.put("twitter_consumer_key", "game-key");
        List<Object> connected = new ArrayList<>();
        OasisGameKit.INSTANCE.getBackgroundEvents().getPlayerConnected().listen(e -> { connected.add(e); return kotlin.Unit.INSTANCE; });
        // phone login with a code: a new account is asked for a password
        host.run("call OASUtil.LoginJNI");
        host.run("tap gamekit_login_with_phone");
        host.run("tap gamekit_login_code");
        host.run("tap gamekit_confirm_agreement_check_all");
        host.run("tap gamekit_confirm_agree");
        host.run("type gamekit_phonenumber 2015550123");
        submitWithCode();
        front("GameKitSetPasswordActivity");
        host.run("type gamekit_input_password Abc12345");
        host.run("type gamekit_input_password_verify Abc12345");
        host.run("tap gamekit_submit"); host.waitFor(1000);
        front("UnityPlayerActivity");
        assertTrue(host.console(), host.console().contains("{\"success\":true,\"uid\":\"p1001\""));
        // the player center changes the password: a wrong current one is refused
        host.run("call OASUtil.ShowPersonalCenterJNI");
        host.run("tap personalCenter_changePassword");
        host.run("type gamekit_old_password Wrong999");
        host.run("type gamekit_new_password New12345");
        host.run("type gamekit_verify_password New12345");
        host.run("tap Submit"); host.waitFor(800);
        assertEquals("The current password is wrong.", ShadowToast.getTextOfLatestToast());
        host.run("type gamekit_old_password Abc12345");
        host.run("tap Submit"); host.waitFor(800);
        assertEquals("Password changed.", ShadowToast.getTextOfLatestToast());
        front("GameKitPersonalCenterActivity");
        // bind an email with a code from the linked accounts; the game hears of it
        host.run("tap personalCenter_connect"); host.waitFor(800);
        row("Email");
        host.run("type gamekit_input_email bind@x.io");
        submitWithCode();
        front("GameKitAccountInfoActivity");
        assertTrue(host.screen(), host.screen().contains("\"bind@x.io\""));
        assertEquals(1, connected.size());
        // a platform bind ends in its sign-in stand-in's failure
        row("Twitter");
        front("GameKitAccountInfoActivity");
        assertEquals(1, connected.size());
        host.run("back");
        host.run("back");
        // the login screen's reset password page; the bound email signs in with the new password
        host.run("call OASUtil.SwitchUserJNI");
        host.run("tap gamekit_login_with_email");
        host.run("tap gamekit_forgot_password");
        host.run("tap reset_password_button"); host.waitFor(500);
        String page = Shadows.shadowOf((android.webkit.WebView) host.find("webView")).getLastLoadedUrl();
        assertTrue(page, page.contains("/page/forgot_password?"));
        host.run("back");
        host.run("type gamekit_input_email bind@x.io");
        host.run("type gamekit_input_password New12345");
        host.run("tap gamekit_submit"); host.waitFor(1500);
        front("UnityPlayerActivity");
        assertTrue(host.console().contains("\"uid\":\"p1001\",\"session\""));
        assertTrue(host.console(), host.console().contains("\"event\":\"OASSwitchUser\""));
        // a guest's third login brings the connect notice; it binds a phone on the bind screen
        guestLogin();
        guestLogin();
        guestLogin();
        host.run("tap gamekit_immediate_association"); host.waitFor(800);
        host.run("tap gamekit_login_with_phone_layout");
        host.run("type gamekit_phonenumber 2015550124");
        submitWithCode();
        front("GameKitSetPasswordActivity");
        host.run("back"); host.waitFor(500);
        front("UnityPlayerActivity");
        assertEquals(2, connected.size());
        assertEquals(3, host.console().split("\"uid\":\"p1002\"").length - 1);
    }
}
