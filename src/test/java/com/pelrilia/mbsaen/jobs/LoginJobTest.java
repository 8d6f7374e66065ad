package com.pelrilia.mbsaen.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelrilia.mbsaen.host.Host;
import com.rennono.gamekit.android.activity.GameKitDialogUtilsActivity;
import com.rennono.gamekit.utils.PromiseInterface;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowToast;

/** Login, registration, login history and account switching, as Unity starts them. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class LoginJobTest {
    private Host host;

    @After public void stop() { if (host != null) host.server.stop(); }

    private void front(String name) {
        assertEquals(host.screen(), name, host.foregroundActivity().getClass().getSimpleName());
    }

    private void codeLogin() throws Exception {
        host.run("tap gamekit_forgot_password");
        host.run("tap verification_code_button");
        host.run("tap Send code"); host.waitFor(800);
        Jobs.typeCode(host, "gamekit_verificationcode");
        host.run("tap gamekit_submit"); host.waitFor(1500);
    }

    /** One app run, as on a device: the SDK's state carries from one job to the next. */
    @Test public void loginJobs() throws Exception {
        host = new Host(Jobs.config("email_registration_verify_allowed", true), Jobs.config("twitter_allowed", true));
        // guest login
        host.run("call OASUtil.LoginJNI");
        host.run("tap gamekit_quick_play"); host.waitFor(1500);
        front("UnityPlayerActivity");
        assertTrue(host.console(), host.console().contains("{\"success\":true,\"uid\":\"p1001\",\"session\""));
        assertTrue(host.console().contains("\"platform\":\"device\",\"method\":\"OASCallback\""));
        // switch account to a new email account registered with a code; an empty field is refused first
        host.run("call OASUtil.SwitchUserJNI");
        host.run("tap gamekit_login_with_email");
        host.run("tap gamekit_submit");
        assertEquals("Please enter a valid email address.", ShadowToast.getTextOfLatestToast());
        // refusing the agreement on the way to registering is a refusal the caller hears of
        host.run("tap gamekit_register");
        host.run("tap gamekit_confirm_disagree");
        assertEquals(PromiseInterface.PromiseState.REJECTED, GameKitDialogUtilsActivity.Companion.getConfirmAgreementPromise().getState());
        front("GameKitFragmentLoginActivity");
        host.run("tap gamekit_register");
        host.run("tap gamekit_confirm_agreement_check_all");
        host.run("tap gamekit_confirm_agree");
        host.run("type gamekit_input_email code@x.io");
        host.run("tap Send code"); host.waitFor(800);
        Jobs.typeCode(host, "gamekit_verificationcode");
        host.run("tap gamekit_submit"); host.waitFor(1500);
        // a new account without a password is asked for one; it may go back without
        front("GameKitSetPasswordActivity");
        host.run("back");
        front("UnityPlayerActivity");
        assertTrue(host.console(), host.console().contains("\"uid\":\"p1002\""));
        assertTrue(host.console().contains("\"event\":\"OASSwitchUser\""));
        // email and password: a wrong password is refused
        host.run("call OASUtil.SwitchUserJNI");
        host.run("tap gamekit_login_with_email");
        host.run("type gamekit_input_email code@x.io");
        host.run("type gamekit_input_password Wrong1234");
        host.run("tap gamekit_submit"); host.waitFor(1000);
        assertEquals("Wrong account or password.", ShadowToast.getTextOfLatestToast());
        front("GameKitFragmentLoginActivity");
        // email code login
        codeLogin();
        front("UnityPlayerActivity");
        assertTrue(host.console().split("OASSwitchUser").length > 2);
        // the token expired: the prompt, then the login history logs in again
        host.admin("{\"op\":\"expire_tokens\"}");
        host.run("call OASUtil.LoginJNI"); host.waitFor(1500);
        host.run("tap Log in");
        assertEquals(host.screen(), "code@x.io", ((android.widget.TextView) host.find("gamekit_login_history_account")).getText().toString());
        host.run("tap gamekit_submit");
        assertEquals("code@x.io", ((android.widget.EditText) host.find("gamekit_input_email")).getText().toString());
        codeLogin();
        front("UnityPlayerActivity");
        assertTrue(host.console().split("OASCallback\"").length > 2);
        // a third-party button ends in its sign-in stand-in's failure
        com.rennono.gamekit.android.entity.PackageSettings.INSTANCE.put("twitter_consumer_key", "game-key");
        host.run("call OASUtil.SwitchUserJNI");
        int switches = host.console().split("OASSwitchUser").length;
        host.run("tap gamekit_login_style_selector_twitter"); host.waitFor(1000);
        front("GameKitFragmentLoginActivity");
        assertEquals(switches, host.console().split("OASSwitchUser").length);
    }
}
