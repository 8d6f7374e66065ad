package com.pelrilia.mbsaen.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pelrilia.mbsaen.host.Host;
import com.rennono.gamekit.android.OasisGameKit;
import com.rennono.gamekit.android.OasisGameKitJava;
import com.rennono.gamekit.android.activity.GameKitGetFriendsActivity;
import com.rennono.gamekit.android.converjava.OasisCallback;
import com.rennono.gamekit.entities.Friend;
import com.rennono.gamekit.entities.ShareContent;
import com.rennono.gamekit.entities.SocialPlatform;
import com.rennono.gamekit.utils.PromiseInterface;
import java.util.ArrayList;
import java.util.List;
import kotlin.Unit;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

/** Facebook login and bind, share, friends: each ends in its platform's answer, which has no service here. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class SocialJobTest {
    private Host host;

    @After public void stop() { if (host != null) host.server.stop(); }

    private void front(String name) {
        assertEquals(host.screen(), name, host.foregroundActivity().getClass().getSimpleName());
    }

    /** Asks the SDK for the platform's friends (the glue has no method for it); returns what its callback said. */
    private List<String> friends(SocialPlatform platform) throws Exception {
        List<String> said = new ArrayList<>();
        OasisGameKitJava.fetchFriends(platform, new OasisCallback<List<Friend>>() {
            @Override public void onSuccess(List<Friend> list) { said.add("friends " + list.size()); }
            @Override public void onFailure(Throwable e) { said.add(e.getMessage()); }
            @Override public void eventually() { }
        });
        host.waitFor(500);
        return said;
    }

    @Test public void socialJobs() throws Exception {
        host = new Host();
        // Facebook login: Facebook's login screen ends at once, as the host starts activities with no
        // calling package, and reports a cancel; the player stays on the login screen
        host.run("call OASUtil.LoginJNI");
        host.run("tap gamekit_login_style_selector_facebook"); host.waitFor(800);
        front("GameKitFragmentLoginActivity");
        assertFalse(host.console().contains("OASCallback"));
        host.run("tap gamekit_quick_play"); host.waitFor(1500);
        // binding Facebook ends the same way, and the game hears of its failure
        host.run("call OASUtil.BindFacebookJNI"); host.waitFor(800);
        assertTrue(host.console(), host.console().contains("{\"success\":true,\"isOk\":\"false\",\"method\":\"OASBindAccountCallback\"}"));
        front("UnityPlayerActivity");
        // share to Twitter without its app: its sign-in fails and the game gets the share's failure
        host.run("call OASUtil.ShareJNI {\"text\":\"hi\",\"link\":\"http://127.0.0.1/x\",\"shareType\":\"twitter\"}"); host.waitFor(800);
        assertTrue(host.console(), host.console().contains("{\"success\":false,\"id\":1,\"shareType\":\"twitter\",\"errorInfo\":\"java.lang.Throwable: twitter cancel\",\"method\":\"OASShareCallBack\"}"));
        front("UnityPlayerActivity");
        // share to Facebook: its share dialog shows; closing it is a cancel, and the game gets the share's failure
        host.run("call OASUtil.ShareJNI {\"text\":\"Join me\",\"link\":\"http://127.0.0.1/g\",\"shareType\":\"facebook\"}"); host.waitFor(500);
        assertTrue(host.screen(), host.screen().startsWith("dialog WebDialog"));
        host.run("back"); host.waitFor(500);
        assertTrue(host.console(), host.console().contains("{\"success\":false,\"id\":1,\"shareType\":\"facebook\",\"errorInfo\":\"java.lang.Throwable: User cancel\",\"method\":\"OASShareCallBack\"}"));
        front("UnityPlayerActivity");
        // friends: Facebook's sign-in ends as the login's did, VK's sign-in page is left with back, another platform or none is refused
        assertEquals(List.of("get friends fail"), friends(SocialPlatform.FACEBOOK));
        List<String> vk = friends(SocialPlatform.VK);
        front("VKWebViewAuthActivity");
        host.run("back"); host.waitFor(500);
        assertEquals(List.of("get friends fail"), vk);
        front("UnityPlayerActivity");
        assertEquals(List.of("Unsupported platform"), friends(SocialPlatform.TWITTER));
        PromiseInterface<List<Friend>> none = GameKitGetFriendsActivity.Companion.startSelf(host.foregroundActivity(), null);
        host.waitFor(300);
        assertEquals(PromiseInterface.PromiseState.REJECTED, none.getState());
        front("UnityPlayerActivity");
        // several contents: the chooser shows, and back on it is a cancel
        PromiseInterface<Unit> shared = OasisGameKit.INSTANCE.share(host.foregroundActivity(),
                new ShareContent[]{new ShareContent(SocialPlatform.FACEBOOK), new ShareContent(SocialPlatform.TWITTER)});
        host.waitFor(300);
        front("GameKitShareActivity");
        host.run("back"); host.waitFor(300);
        assertEquals(PromiseInterface.PromiseState.REJECTED, shared.getState());
        front("UnityPlayerActivity");
    }
}
