package com.pelrilia.mbsaen.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.webkit.WebView;
import com.pelrilia.mbsaen.host.Host;
import com.rennono.gamekit.android.OasisGameKitJava;
import com.rennono.gamekit.android.converjava.OasisCallback;
import com.rennono.gamekit.entities.GameRole;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.experimental.LazyApplication;

/** The role the game sets and the server keeps, purchases and the product catalog. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class PurchaseJobTest {
    private Host host;

    @After public void stop() { if (host != null) host.server.stop(); }

    @Test public void roleAndPurchaseJobs() throws Exception {
        host = new Host();
        host.run("call OASUtil.LoginJNI");
        host.run("tap gamekit_quick_play"); host.waitFor(1500);
        // a purchase without a role is refused before any order
        host.run("call OASUtil.PurchaseJNI {\"productId\":\"gem_60\",\"extend\":\"order-7\"}"); host.waitFor(800);
        assertTrue(host.console(), host.console().contains("Purchase 付款失败currentGameRole is null"));
        // set role info; the server's role list holds it
        host.run("call OASUtil.SetRoleInfoJNI {\"serverId\":\"s1\",\"serverName\":\"One\",\"roleId\":\"r9\",\"roleName\":\"Hero\",\"level\":3}");
        host.waitFor(1000);
        List<GameRole> roles = new ArrayList<>();
        OasisGameKitJava.fetchGameRoleList(new OasisCallback<List<GameRole>>() {
            @Override public void onSuccess(List<GameRole> result) { roles.addAll(result); }
            @Override public void onFailure(Throwable throwable) { }
            @Override public void eventually() { }
        });
        host.waitFor(1000);
        assertEquals(1, roles.size());
        assertEquals("r9", roles.get(0).getRoleID());
        assertEquals("Hero", roles.get(0).getRoleName());
        assertEquals(3, roles.get(0).getLevel());
        // with a role the payment screen lists the server's channels; through Google Play the order ends unpaid here
        host.run("call OASUtil.PurchaseJNI {\"productId\":\"gem_60\",\"extend\":\"order-7\"}"); host.waitFor(1000);
        assertEquals("GameKitPaymentChannelActivity", host.foregroundActivity().getClass().getSimpleName());
        assertTrue(host.screen(), host.screen().contains("\"Google Play\"") && host.screen().contains("\"Web payment\""));
        ((View) host.find("Google Play").getParent()).performClick(); host.waitFor(2000);
        assertEquals("order-7", com.pelrilia.mbsaen.android.OASUtil.GetExtendValue());
        assertTrue(host.console(), host.console().contains("Purchase 付款失败no store receipt"));
        assertEquals("UnityPlayerActivity", host.foregroundActivity().getClass().getSimpleName());
        // through Web payment the order opens on the server's pay page; paid there (its Pay button posts back) and closed, it is delivered
        host.run("call OASUtil.PurchaseJNI {\"productId\":\"gem_60\",\"extend\":\"order-8\"}"); host.waitFor(1000);
        ((View) host.find("Web payment").getParent()).performClick(); host.waitFor(1500);
        assertEquals("GameKitWebActivity", host.foregroundActivity().getClass().getSimpleName());
        String pay = Shadows.shadowOf((WebView) host.find("webView")).getLastLoadedUrl();
        assertTrue(pay, pay.contains("/page/pay?") && pay.contains("order_id=o"));
        HttpURLConnection form = (HttpURLConnection) new URL(pay).openConnection();
        form.setDoOutput(true);
        form.getOutputStream().write("go=1".getBytes());
        assertTrue(new String(form.getInputStream().readAllBytes()).contains("Paid."));
        host.run("back"); host.waitFor(2000);
        assertTrue(host.console(), host.console().contains("Purchase 付款状态PURCHASED---DELIVERED"));
        // product catalog: a bad count is refused by the glue, a good one goes to billing, unavailable here
        host.run("call OASUtil.GetProductDataJNI []");
        assertTrue(host.console().contains("{\"success\":false,\"errorCode\":1,\"errorMessage\":\"GetProductData invalid param, get 0 skus."));
        host.run("call OASUtil.GetProductDataJNI [\"gem_60\",\"gem_300\"]"); host.waitFor(1500);
        assertTrue(host.console(), host.console().contains("{\"success\":false,\"errorCode\":2,"));
    }
}
