package com.pelrilia.mbsaen.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import com.pelrilia.mbsaen.host.Host;
import com.rennono.gamekit.android.OasisGameKitJava;
import com.rennono.gamekit.android.converjava.OasisCallback;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

/** Runtime permission requests, the app review and the app's store page. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class DeviceJobTest {
    private Host host;
    private final List<String> outcomes = new ArrayList<>();

    @After public void stop() { if (host != null) host.server.stop(); }

    private OasisCallback<Object> record() {
        return new OasisCallback<Object>() {
            @Override public void onSuccess(Object result) { outcomes.add("granted"); }
            @Override public void onFailure(Throwable throwable) { outcomes.add(throwable.getMessage()); }
            @Override public void eventually() { }
        };
    }

    @Test public void deviceJobs() throws Exception {
        host = new Host();
        host.waitFor(1000);
        Activity game = host.foregroundActivity();
        // with a guide the explanation comes first; the player agrees and the device grants
        OasisGameKitJava.requestPermission(game, new String[]{Manifest.permission.CAMERA}, true, new String[]{"The camera takes your avatar."}, record());
        host.waitFor(300);
        assertTrue(host.screen(), host.screen().contains("The camera takes your avatar."));
        host.run("tap OK");
        host.answerPermissions(true);
        // without a guide the device asks at once; a refusal names the permission
        OasisGameKitJava.requestPermission(game, new String[]{Manifest.permission.RECORD_AUDIO}, false, new String[0], record());
        host.waitFor(300);
        host.answerPermissions(false);
        assertEquals(List.of("granted", "Permission denied: " + Manifest.permission.RECORD_AUDIO), outcomes);
        assertEquals(game, host.foregroundActivity());
        // app review and app detail through Play: with no Play Store on this device, both end in an error in the log
        OasisGameKitJava.showAppReview(true);
        OasisGameKitJava.showAppDetail();
        host.waitFor(1500);
        assertTrue(host.console(), host.console().contains("Review Error(-1): The Play Store app is either not installed"));
        assertTrue(host.console(), host.console().contains("GoogleMarket Intent not found"));
    }
}
