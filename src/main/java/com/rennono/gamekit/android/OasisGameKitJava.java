/*
 * Gives Java callers a static front over the Kotlin OasisGameKit singleton, and every method
 * delegates to OasisGameKit.INSTANCE. Where the Kotlin call returns a result object, that object
 * and the Java OasisCallback are handed to PromiseUtil.convertCallback; plain getters, setters and
 * UI calls forward directly. Three sub-kits are wrapped once in Java proxy classes and cached in
 * static fields, so repeated getter calls return the same proxy. Cloud game setup adapts a Java
 * callback interface into a Kotlin function.
 */
package com.rennono.gamekit.android;

import android.app.Activity;
import android.app.Application;

import com.rennono.gamekit.android.converjava.BackgroundEventsProxy;
import com.rennono.gamekit.android.converjava.CloudGamePreparedCallBack;
import com.rennono.gamekit.android.converjava.KtplayProxy;
import com.rennono.gamekit.android.converjava.OasisCallback;
import com.rennono.gamekit.android.converjava.PlugProxy;
import com.rennono.gamekit.android.converjava.PromiseUtil;
import com.rennono.gamekit.android.utils.RewardedAdCallback;
import com.rennono.gamekit.entities.ConnectPlatform;
import com.rennono.gamekit.entities.Friend;
import com.rennono.gamekit.entities.GameRole;
import com.rennono.gamekit.entities.Player;
import com.rennono.gamekit.entities.RevealedPlatform;
import com.rennono.gamekit.entities.SdkChannelInfo;
import com.rennono.gamekit.entities.SdkReleaseInfo;
import com.rennono.gamekit.entities.ShareContent;
import com.rennono.gamekit.entities.SocialPlatform;
import com.rennono.gamekit.entities.StoreProductInfo;
import com.rennono.gamekit.entities.SurveyList;
import com.rennono.gamekit.globals.Language;
import com.rennono.gamekit.payment.entities.PurchaseResult;
import com.rennono.gamekit.tracking.TrackingKit;

import java.util.List;
import java.util.Map;

import kotlin.Unit;

public class OasisGameKitJava {
    /**
     * Cached proxies stay null until their getter first runs. Each wraps the object the singleton
     * returned at that moment and is never replaced afterwards.
     */
    private static PlugProxy plugProxy;
    private static KtplayProxy ktplayProxy;
    private static BackgroundEventsProxy backgroundEventsProxy;

    /**
     * Builds the proxy on the first call and returns that same instance on later calls, so the
     * underlying background-events object is fetched from the singleton only once.
     */
    public static BackgroundEventsProxy getBackgroundEvents() {
        if (backgroundEventsProxy == null) {
            backgroundEventsProxy = new BackgroundEventsProxy(OasisGameKit.INSTANCE.getBackgroundEvents());
        }
        return backgroundEventsProxy;
    }


    /**
     * Same lazy caching as getBackgroundEvents, here for the KtPlay wrapper.
     */
    public static KtplayProxy getKtPlay() {
        if (ktplayProxy == null) {
            ktplayProxy = new KtplayProxy(OasisGameKit.INSTANCE.getKtPlay());
        }
        return ktplayProxy;
    }

    public static PlugProxy getPlug() {
        if (plugProxy == null) {
            plugProxy = new PlugProxy(OasisGameKit.INSTANCE.getPlug());
        }
        return plugProxy;
    }

    public static void setCurrentLanguage(Language language) {
        OasisGameKit.INSTANCE.setCurrentLanguage(language);
    }

    /**
     * The boxed Boolean is passed through unchanged, so a null reaches the Kotlin side as is.
     */
    public static void setDebug(Boolean isDebug) {
        OasisGameKit.INSTANCE.setDebug(isDebug);
    }

    public static Language getCurrentLanguage() {
        return OasisGameKit.INSTANCE.getCurrentLanguage();
    }

    public static Double getPurchasedReachedLevelMoney() {
        return OasisGameKit.INSTANCE.getPurchasedReachedLevelMoney();
    }

    public static void setPurchasedReachedLevelMoney(Double money) {
        OasisGameKit.INSTANCE.setPurchasedReachedLevelMoney(money);
    }

    public static Player getCurrentPlayer() {
        return OasisGameKit.INSTANCE.getCurrentPlayer();
    }

    /**
     * Forwards unchanged to preInitialize. Boxed Boolean isSandbox means a null value is passed
     * through as is.
     */
    public static void preInitialize(
            Application context,
            Boolean isSandbox,
            Language initialLanguage) {
        OasisGameKit.INSTANCE.preInitialize(
                context,
                isSandbox,
                initialLanguage);
    }

    /**
     * Takes the same three arguments as preInitialize and forwards them in the same order to the
     * full initialization.
     */
    public static void initialize(
            Application context,
            Boolean isSandbox,
            Language initialLanguage
    ) {
        OasisGameKit.INSTANCE.initialize(
                context,
                isSandbox,
                initialLanguage);
    }

    public static void showPlayerCenter(Activity context) {
        OasisGameKit.INSTANCE.showPlayerCenter(context);
    }


    public static void showFloatingEntry(Activity context) {
        OasisGameKit.INSTANCE.showFloatingEntry(context);
    }

    public static void hideFloatingEntry() {
        OasisGameKit.INSTANCE.hideFloatingEntry();
    }

    /**
     * Starts login in Kotlin and hands the returned result, together with the callback, to
     * PromiseUtil.convertCallback, which is where the callback gets invoked. Every callback-style
     * method below follows this pattern.
     */
    public static void login(Activity context, OasisCallback<Player> callback) {
        PromiseUtil.INSTANCE.convertCallback(OasisGameKit.INSTANCE.login(context), callback);
    }

    public static void relogin(Activity context, OasisCallback<Player> callback) {
        PromiseUtil.INSTANCE.convertCallback(OasisGameKit.INSTANCE.relogin(context), callback);
    }

    public static void switchAccount(OasisCallback<Player> callback) {
        PromiseUtil.INSTANCE.convertCallback(OasisGameKit.INSTANCE.switchAccount(), callback);
    }

    public static void fetchProductCatalog(List<String> productCodes, OasisCallback<List<StoreProductInfo>> callback) {
        PromiseUtil.INSTANCE.convertCallback(OasisGameKit.INSTANCE.fetchProductCatalog(productCodes), callback);
    }

    /**
     * Product code and extension string go to the Kotlin purchase call unchanged. The
     * PurchaseResult reaches the caller only through the callback.
     */
    public static void purchase(String productCode, String extension, OasisCallback<PurchaseResult> callback) {
        PromiseUtil.INSTANCE.convertCallback(OasisGameKit.INSTANCE.purchase(
                productCode,
                extension
        ), callback);
    }

    public static void connect(Activity activity, ConnectPlatform type, OasisCallback<Player> callback) {
        PromiseUtil.INSTANCE.convertCallback(OasisGameKit.INSTANCE.connect(activity, type), callback);
    }

    public static TrackingKit getTrackingKit() {
        return OasisGameKit.INSTANCE.getTrackingKit();
    }

    public static void fetchFriends(SocialPlatform platform, OasisCallback<List<Friend>> callback) {
        PromiseUtil.INSTANCE.convertCallback(OasisGameKit.INSTANCE.fetchFriends(platform), callback);
    }

    public static void showFeedback(Activity activity) {
        OasisGameKit.INSTANCE.showFeedback(activity);
    }

    public static void showCustomerService(Activity activity) {
        OasisGameKit.INSTANCE.showCustomerService(activity);
    }

    public static SdkReleaseInfo getReleaseInfo() {
        return OasisGameKit.INSTANCE.getReleaseInfo();
    }

    /**
     * Unit as the callback type means success carries no payload, only completion.
     */
    public static void share(Activity context, ShareContent[] content, OasisCallback<Unit> callback) {
        PromiseUtil.INSTANCE.convertCallback(OasisGameKit.INSTANCE.share(context, content), callback);
    }


    /**
     * Equivalent to getTrackingKit().logEvent. trackType is forwarded as an int with no check
     * here.
     */
    public static void logEvent(String eventName, Map<String, Object> eventInfo, int trackType) {
        OasisGameKit.INSTANCE.getTrackingKit().logEvent(eventName, eventInfo, trackType);
    }

    public static int getCustomerUnreadQuantity() {
        return OasisGameKit.INSTANCE.getCustomerUnreadQuantity();
    }

    public static void showSurvey(Activity activity, String hashId) {
        OasisGameKit.INSTANCE.showSurvey(activity, hashId);
    }

    public static SurveyList getSurveyList() {
        return OasisGameKit.INSTANCE.getSurveyList();
    }

    public static SdkChannelInfo getSdkChannelInfo() {
        return OasisGameKit.INSTANCE.getSdkChannelInfo();
    }


    /**
     * Passes all eight role fields by position, so the argument order must match the Kotlin
     * setGameRole signature exactly.
     */
    public static void setGameRole(
            String roleId,
            String roleName,
            String serverId,
            String serverName,
            GameRole.ServerType serverType,
            int level,
            int vipLevel,
            int coins) {
        OasisGameKit.INSTANCE.setGameRole(
                roleId,
                roleName,
                serverId,
                serverName,
                serverType,
                level,
                vipLevel,
                coins
        );
    }

    /**
     * Unlike the callback-style methods above, the RewardedAdCallback goes straight to Kotlin
     * without PromiseUtil conversion.
     */
    public static void showRewardedAd(
            String adName,
            String extensionParam,
            RewardedAdCallback callback) {

        OasisGameKit.INSTANCE.showRewardedAd(
                adName,
                extensionParam,
                callback
        );
    }

    public static void fetchGameRoleList(OasisCallback<List<GameRole>> callback) {
        PromiseUtil.INSTANCE.convertCallback(
                OasisGameKit.INSTANCE.fetchGameRoleList()
                , callback);
    }

    /**
     * Uses a raw OasisCallback, so the result type delivered to it is not checked at compile time.
     * showRationale and rationaleMessage are forwarded as given.
     */
    public static void requestPermission(Activity context, String[] permissions, Boolean showRationale,
                                         String[] rationaleMessage, OasisCallback callback) {
        PromiseUtil.INSTANCE.convertCallback(
                OasisGameKit.INSTANCE.requestPermission(context, permissions, showRationale, rationaleMessage)
                , callback);
    }

    public static void showScreenRecord(Activity context) {
        OasisGameKit.INSTANCE.showScreenRecord(context);
    }

    public static void hideScreenRecord() {
        OasisGameKit.INSTANCE.hideScreenRecord();
    }


    public static void showAppReview(Boolean inApp) {
        OasisGameKit.INSTANCE.showAppReview(inApp);
    }

    public static void showAppDetail() {
        OasisGameKit.INSTANCE.showAppDetail();
    }


    public static void fetchConnectedPlatforms(OasisCallback<List<RevealedPlatform>> callback) {
        PromiseUtil.INSTANCE.convertCallback(OasisGameKit.INSTANCE.fetchConnectedPlatforms(), callback);
    }

    /**
     * Wraps the Java callback in a Kotlin function lambda. The lambda must return Unit.INSTANCE
     * because, seen from Java, a Kotlin function returning Unit returns an object.
     */
    public static void setupCloudGame(Application context, CloudGamePreparedCallBack callback) {
        OasisGameKit.INSTANCE.setupCloudGame(context, (info) -> {
            callback.onSuccess(info);
            return Unit.INSTANCE;
        });
    }

    /**
     * Same adapter as setupCloudGame, but bound to an Activity instead of the Application.
     */
    public static void runCloudGamePrepared(Activity activity, CloudGamePreparedCallBack callback) {
        OasisGameKit.INSTANCE.runCloudGamePrepared(activity, (info) -> {
            callback.onSuccess(info);
            return Unit.INSTANCE;
        });
    }
}
