package com.pelrilia.mbsaen.jobs;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;
import com.pelrilia.mbsaen.host.Host;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

/** The language the game sets: the SDK's screens show their texts in it. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class LanguageJobTest {
    private Host host;

    @After public void stop() { if (host != null) host.server.stop(); }

    /** Sets the language, opens the login screen and returns the text of one of its buttons. */
    private String loginScreenIn(String language, String button) throws Exception {
        host.run("call OASUtil.SetLanguageJNI " + language);
        host.run("call OASUtil.LoginJNI"); host.waitFor(300);
        String text = ((TextView) host.find(button)).getText().toString();
        host.run("back"); host.waitFor(300);
        return text;
    }

    @Test public void loginScreenFollowsTheLanguage() throws Exception {
        host = new Host();
        assertEquals("電子郵件", loginScreenIn("CHINESE_TRADITIONAL", "gamekit_login_with_email"));
        assertEquals("邮箱", loginScreenIn("ChineseSimplified", "gamekit_login_with_email"));
        assertEquals("游客登录", loginScreenIn("ChineseSimplified", "gamekit_quick_play"));
        assertEquals("Email", loginScreenIn("ENGLISH", "gamekit_login_with_email"));
    }
}
