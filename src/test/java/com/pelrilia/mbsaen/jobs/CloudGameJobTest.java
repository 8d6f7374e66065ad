package com.pelrilia.mbsaen.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;
import com.kptech.cloudservice.VmsMessengerService;
import com.pelrilia.mbsaen.host.Host;
import com.rennono.gamekit.android.OasisGameKitJava;
import com.rennono.gamekit.android.utils.cloud.entity.MicroDeviceInfo;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

/**
 * The game on a cloud phone: it sets up the cloud game, whose host app (the stand-in service, another
 * program there) reports the player's device; the game's calls made meanwhile wait for it.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class CloudGameJobTest {
    private Host host;

    @After public void stop() { if (host != null) host.server.stop(); }

    private void front(String name) {
        assertEquals(host.screen(), name, host.foregroundActivity().getClass().getSimpleName());
    }

    @Test public void cloudGameSetupAndPreparedRun() throws Exception {
        host = new Host();
        Intent bind = new Intent("com.kptech.vms.VmsMessengerService").setPackage("com.kptech.cloudservice");
        shadowOf(host.app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.kptech.cloudservice", VmsMessengerService.class.getName()),
                Robolectric.setupService(VmsMessengerService.class).onBind(bind));
        MicroDeviceInfo[] setUp = new MicroDeviceInfo[1], ran = new MicroDeviceInfo[1];
        OasisGameKitJava.setupCloudGame(host.app, info -> setUp[0] = info);
        // the game logs in while the cloud client connects: the login waits for the player's device
        host.call("OASUtil.LoginJNI", null);
        assertNull(setUp[0]);
        front("UnityPlayerActivity");
        host.waitFor(800);
        assertEquals(Build.MODEL, setUp[0].getDeviceModel());
        front("GameKitFragmentLoginActivity");
        // Google sign-in asks the cloud host, which has no Google account: its answer ends the wait
        // and the player picks again
        host.run("tap gamekit_login_style_selector_google"); host.waitFor(500);
        front("GameKitFragmentLoginActivity");
        assertNull(host.screen(), host.foregroundDialog());
        assertFalse(host.console().contains("OASCallback\""));
        host.run("tap gamekit_quick_play"); host.waitFor(1500);
        front("UnityPlayerActivity");
        assertTrue(host.console(), host.console().contains("{\"success\":true,\"uid\":\"p1001\",\"session\""));
        // the client is prepared: a prepared run gets the same device info at once
        OasisGameKitJava.runCloudGamePrepared(host.foregroundActivity(), info -> ran[0] = info);
        assertSame(setUp[0], ran[0]);
    }
}
