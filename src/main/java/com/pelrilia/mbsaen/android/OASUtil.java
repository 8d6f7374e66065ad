/*
 * Bridges calls from the Lua side of the game to the OasisGameKitJava SDK. Each static ...JNI
 * entry posts work to the activity's UI thread, where the shared instance from SharedUtil() calls
 * the SDK. Results go back as a Result passed to AndroidCallback or AndroidEvent under a fixed
 * name such as "OASCallback", usually after a CallLua print; some paths only log or print to Lua.
 * JSON arguments are parsed through Param and read with optString/optInt defaults, so missing keys
 * become empty strings or zero. Two static fields keep state between calls: the extend value of
 * the last purchase and the advertising id read in the background.
 */
package com.pelrilia.mbsaen.android;

import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import com.rennono.gamekit.android.OasisGameKitJava;
import com.rennono.gamekit.android.converjava.OasisCallback;
import com.rennono.gamekit.android.utils.RewardedAdCallback;
import com.rennono.gamekit.entities.ConnectPlatform;
import com.rennono.gamekit.entities.GameRole;
import com.rennono.gamekit.entities.Player;
import com.rennono.gamekit.entities.ShareContent;
import com.rennono.gamekit.entities.SocialPlatform;
import com.rennono.gamekit.entities.StoreProductInfo;
import com.rennono.gamekit.globals.Language;
import com.rennono.gamekit.payment.entities.PurchaseResult;
import com.rennono.gamekit.tracking.TrackingKit;
import com.pelrilia.mbsaen.ChannelUtil;
import com.pelrilia.mbsaen.Param;
import com.pelrilia.mbsaen.Result;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OASUtil extends ChannelUtil
{
    /**
     * The one shared instance; it stays null until SharedUtil() first runs, and every JNI wrapper
     * goes through SharedUtil().
     */
    public static OASUtil util;
    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static OASUtil SharedUtil()
    {
        if (OASUtil.util==null)
        {
            OASUtil.util = new OASUtil();
        }
        return OASUtil.util;
    }
    
    public void Init()
    {

    }
    
    
    // MARK: Login
    public static void LoginJNI()
    {
        // Posts the login to the activity's UI thread, so this JNI call returns at once and the
        // outcome reaches Lua later through the callback.
        ChannelUtil.GetActivity().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                SharedUtil().Login();
            }
        });
    }
    /**
     * Log tag for all logging in this class; it is protected, so subclasses such as OASUtil_Korean
     * use it too.
     */
    protected static final String TAG = "OASGame";
    public void Login()
    {
        // On success the player id, token and platform name go to the "OASCallback" handler as
        // uid, session and platform; on failure the error is only logged, so Lua gets no reply on
        // that path.
        OasisGameKitJava.login(
                this.GetActivity(),
                new OasisCallback<Player>() {
                    @Override
                    public void onSuccess(Player player) {
                        Log.d(TAG, "login success " + player.getPlayerId());
                        Result result = new Result();
                        result.put("uid", player.getPlayerId());
                        result.put("session", player.getPlayerToken());
                        result.put("platform", player.getPlatform().getPlatform());
                        // The Lua print runs before the Result is delivered, so it shows up first
                        // in the Lua log.
                        CallLua("print('OASCallback')");
                        AndroidCallback("OASCallback", result);
                    }

                    @Override
                    public void onFailure(Throwable e) {
                        Log.d(TAG, "login onFail " + e.getMessage());
                    }

                    @Override
                    public void eventually() {

                    }
                });
    }
    
    // MARK: SwitchUser
    
    public static void SwitchUserJNI()
    {
        ChannelUtil.GetActivity().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                SharedUtil().SwitchUser();
            }
        });
    }
    public void SwitchUser()
    {
        // Sends the same three fields as Login, but through AndroidEvent under "OASSwitchUser"
        // rather than AndroidCallback; a failure is only logged.
        OasisGameKitJava.switchAccount(new OasisCallback<Player>() {
            @Override
                public void onSuccess(Player player) {
                Log.d(TAG, "switch success " + player.getPlayerId());
                Result result = new Result();
                result.put("uid", player.getPlayerId());
                result.put("session", player.getPlayerToken());
                result.put("platform", player.getPlatform().getPlatform());
                CallLua("print('OASSwitchUser')");
                AndroidEvent("OASSwitchUser", result);
            }

            @Override
            public void onFailure(Throwable e) {
                Log.d(TAG, "switch onFail " + e.getMessage());
            }

            @Override
            public void eventually() {

            }
        });

    }
    
    // MARK: BindFacebook
    
    public static void BindFacebookJNI()
    {
        ChannelUtil.GetActivity().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                SharedUtil().ConnectPlatform();
            }
        });
    }
    public void ConnectPlatform()
    {
        // The platform is fixed to Facebook. Unlike Login, both outcomes reply to
        // "OASBindAccountCallback", with isOk set to the string "true" or "false" rather than a
        // boolean.
        OasisGameKitJava.connect(
                this.GetActivity(),
                ConnectPlatform.FACEBOOK,
                new OasisCallback<Player>() {
                    @Override
                    public void onSuccess(Player player) {
                        Log.d(TAG, "connect success " + player.getPlayerId());
                        Result result = new Result();
                        result.put("isOk", "true");
                        CallLua("print('OASBindAccountCallback')");
                        AndroidCallback("OASBindAccountCallback", result);
                    }

                    @Override
                    public void onFailure(Throwable e) {
                        Log.d(TAG, "connect onFail " + e.getMessage());
                        Result result = new Result();
                        result.put("isOk", "false");
                        CallLua("print('OASBindAccountCallback')");
                        AndroidCallback("OASBindAccountCallback", result);
                    }

                    @Override
                    public void eventually() {

                    }
                });

    }

    // MARK: ShowPersonalCenter
    
    public static void ShowPersonalCenterJNI()
    {
        ChannelUtil.GetActivity().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                SharedUtil().ShowPersonalCenter();
            }
        });
    }
    /**
     * serverId, serverName, roleId and roleName default to "", and level and vipLevel default to
     * 0. For example, {"roleId":"7","level":12} sets role "7" at level 12 with empty names and VIP
     * level 0.
     */
    private void SetRoleInfo(final String jsonRoleInfo)
    {
        ChannelUtil.LuaPrint(String.format("[Java] SetRoleInfo %s", jsonRoleInfo));
        JSONObject jsonData = new Param(jsonRoleInfo).getJSONObject();
        String serverId = jsonData.optString("serverId", "");
        String serverName = jsonData.optString("serverName", "");
        // Server type and gender are fixed here and ignore anything in the JSON.
        GameRole.ServerType serverType = GameRole.ServerType.ALL;
        String roleId = jsonData.optString("roleId", "");
        String roleName = jsonData.optString("roleName", "");
        int roleLevel = jsonData.optInt("level", 0);
        int roleVIPLevel = jsonData.optInt("vipLevel", 0);
        int roleGender  = 0;
        OasisGameKitJava.setGameRole(roleId, roleName, serverId,serverName,serverType,roleLevel,roleVIPLevel,roleGender);
    }
    public static void SetRoleInfoJNI(final String jsonRoleInfo)
    {
        ChannelUtil.GetActivity().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                SharedUtil().SetRoleInfo(jsonRoleInfo);
            }
        });
    }
    public void ShowPersonalCenter()
    {
        OasisGameKitJava.showPlayerCenter(this.GetActivity());
    }
    
    // MARK: ContactCustomerService
    
    public static void ContactCustomerServiceJNI()
    {
        ChannelUtil.GetActivity().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                SharedUtil().ContactCustomerService();
            }
        });
    }
    public void ContactCustomerService()
    {
        OasisGameKitJava.showCustomerService(this.GetActivity());
    }
    
    
    
    public static void ShowOGJNI()
    {
        ChannelUtil.GetActivity().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                SharedUtil().ShowOG();
            }
        });
    }
    public void ShowOG()
    {
        OasisGameKitJava.showFloatingEntry(this.GetActivity());
    }
    
    public static void HideOGJNI()
    {
        ChannelUtil.GetActivity().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                SharedUtil().HideOG();
            }
        });
    }
    /**
     * Takes no activity, unlike ShowOG.
     */
    public void HideOG()
    {
        OasisGameKitJava.hideFloatingEntry();
    }
    /**
     * Passes null for the event parameters, so only the name and the tracking target reach the
     * SDK.
     */
    public void LogEvent(final String eventName,final int trackType)
    {
        OasisGameKitJava.getTrackingKit().logEvent(eventName,null,trackType);
    }

    public static void LogAdjustEventJNI(final String eventName)
    {
        ChannelUtil.GetActivity().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // Always targets TrackingKit.ADJUST; the Lua print that follows echoes the name
                // and the numeric type.
                SharedUtil().LogEvent(eventName,TrackingKit.ADJUST);
                CallLua(String.format("print('LogEvent(eventName:%s, trackType:%d')",eventName,TrackingKit.ADJUST));
            }
        });
    }
    /**
     * Set as a side effect inside Purchase. It is null until the first Purchase, and after that
     * holds the last purchase's "extend" value, or "" if that key was missing.
     */
    private static String _extendValue;
    public static String GetExtendValue()
    {
        return _extendValue;
    }
    
    /**
     * The purchase outcome is only printed to Lua; nothing is returned through AndroidCallback.
     */
    public void Purchase(final String jsonParam)
    {
        ChannelUtil.LuaPrint(String.format("[Java] Purchase %s", jsonParam));
        JSONObject jsonData = new Param(jsonParam).getJSONObject();
        String productId = jsonData.optString("productId", "");
        // The assignment stores extend in _extendValue and passes the same value to the SDK, so
        // GetExtendValue reflects this purchase before the SDK replies. A missing productId is
        // sent as "".
        OasisGameKitJava.purchase(productId, (_extendValue = jsonData.optString("extend", "")),
                new OasisCallback<PurchaseResult>() {
                    @Override
                    public void onSuccess(final PurchaseResult purchaseResult) {
                        // The print is posted to the UI thread instead of running on the thread
                        // that delivered the callback.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Prints the purchase status and the delivery status joined by
                                // "---".
                                ChannelUtil.LuaPrint(String.format("[Java] Purchase %s", "付款状态"+purchaseResult.getPurchaseStatus()+"---"+purchaseResult.getDeliveryStatus()));
                            }
                        });
                    }

                    @Override
                    public void onFailure(final Throwable throwable) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ChannelUtil.LuaPrint(String.format("[Java] Purchase %s", "付款失败"+throwable.getMessage()));
                            }
                        });
                    }

                    @Override
                    public void eventually() {

                    }
                });
    }
    public static void PurchaseJNI(final String jsonParam){
        ChannelUtil.GetActivity().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                SharedUtil().Purchase(jsonParam);
            }
        });
    }
    /**
     * Starts as "" and changes only when a background lookup in getAdId accepts an id.
     */
    private static String _adId = "";
    /**
     * Returns whatever _adId already holds, which starts as "". The thread it starts reads the
     * advertising id in the background and stores it for a later call.
     */
    public static String getAdId()
    {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // getAdvertisingIdInfo blocks and must not run on the main thread, so it runs
                    // on a new thread. Any exception is printed and leaves _adId unchanged.
                    AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(GetActivity());
                    // Stores the id only when limited ad tracking is off, the id is non-null and
                    // it differs from the listed constant; otherwise the earlier value stays.
                    if (!info.isLimitAdTrackingEnabled() && info.getId() != null
                            && !"00000000-0000-0000-0000-000000000000".equals(info.getId())) {
                        _adId = info.getId();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();

        // Logs exactly the value that is about to be returned.
        ChannelUtil.CallLua(String.format("print('getAdId=%s')", _adId));
        return _adId;
    }
    
    /**
     * Upper limit on the number of product ids in one GetProductData request.
     */
    private static final int MAX_SKU_NUM = 15;
    /**
     * Reports errors to "OASCallback" with a code: 1 for a bad id count, 2 for an SDK failure, 3
     * for an exception while parsing or starting the fetch.
     */
    public static void GetProductData(final String jsonParam) {
        Log.d(TAG, String.format("[Java] GetProductData param = %s", jsonParam));
        try
        {
            JSONArray jsonArray = new JSONArray(jsonParam);
            int num = jsonArray.length();
            // Rejects the request before the SDK is called. For example, [] gives 0 ids and a
            // 16-element array gives 16; both reply with Result(1, message).
            if(num <= 0 || num > MAX_SKU_NUM)
            {
                String errorMessage = String.format("GetProductData invalid param, get %d skus. param: %s", num, jsonParam);
                Log.e(TAG, errorMessage);
                AndroidCallback("OASCallback", new Result(1, errorMessage));
                return;
            }
            List<String> productList = new ArrayList<String>(num);
            for(int i = 0; i < num; ++i)
            {
                productList.add(jsonArray.getString(i));
            }
            OasisGameKitJava.fetchProductCatalog(productList, new OasisCallback<List<StoreProductInfo>>() {
                @Override
                public void onSuccess(List<StoreProductInfo> productInfos) {
                    Result result = new Result();
                    JSONObject jsonPrices = new JSONObject();
                    // Builds one JSON object that maps each product id to its price. If an id
                    // appears twice, JSONObject.put keeps the last price. A failed put is printed,
                    // and that product is left out.
                    for(int i=0;i<productInfos.size();i++) {
                        Log.d(TAG, String.format("ProductInfo:%s", productInfos.get(i).toString()));
                        try {
                            jsonPrices.put(productInfos.get(i).getProductId(), productInfos.get(i).getPrice());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    String strPrices = jsonPrices.toString();
                    Log.d(TAG, String.format("getProductData success! %s", strPrices));
                    // The prices are stored as a JSON string under "products", so the receiver has
                    // to decode that string a second time.
                    result.put("products", strPrices);
                    Log.d(TAG, String.format("getProductData result  %s", result.toString()));
                    AndroidCallback("OASCallback", result);

                }

                @Override
                public void onFailure(Throwable throwable) {
                    Log.e(TAG, String.format("getProductData error:%s",throwable));
                    // Replies with code 2 and the exception's toString text.
                    AndroidCallback("OASCallback", new Result(2, throwable.toString()));
                }

                @Override
                public void eventually() {

                }
            });
        }
        catch (Exception e)
        {
            // Catches a malformed JSON array or any other exception thrown before the fetch is
            // handed to the SDK, and replies with code 3.
            String errorMessage = String.format("GetProductData exception: %s param: %s", e.getMessage(), jsonParam);
            Log.e(TAG, errorMessage);
            AndroidCallback("OASCallback", new Result(3, errorMessage));
        }
    }
    
    public static void GetProductDataJNI(final String jsonParam)
    {
        GetActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // GetProductData is static, yet it is reached through SharedUtil(); the call here
                // only moves it onto the UI thread.
                SharedUtil().GetProductData(jsonParam);
            }
        });
    }
    public static void SetLanguage(final String languageName)
    {
        Log.i(TAG, String.format("SetLanguage:%s",languageName ));
        // The name is looked up by Language.Companion.getEnumByName, and that lookup decides what
        // an unknown name maps to.
        OasisGameKitJava.setCurrentLanguage(Language.Companion.getEnumByName(languageName));
    }
    public static void SetLanguageJNI(final String languageName)
    {
        GetActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SharedUtil().SetLanguage(languageName);
            }
        });
    }
    /**
     * Unlike the other JNI entries, this parses the JSON and starts sharing on the calling thread,
     * with no runOnUiThread.
     */
    public static void ShareJNI(final String jsonParam)
    {
        JSONObject jsonData = new Param(jsonParam).getJSONObject();
        final String text = jsonData.optString("text", "");
        final String imgPath = jsonData.optString("imgPath", "");
        final String link = jsonData.optString("link", "");
        final String shareType = jsonData.optString("shareType", "");
        ChannelUtil.LuaPrint(String.format("OASGame  text:%s  imgPath:%s   link:%s   type:%s",text,imgPath,link,shareType));
        // Any shareType not listed below, including "", keeps this FACEBOOK default.
        SocialPlatform social = SocialPlatform.FACEBOOK;
        if("facebook".equals(shareType))
            social = SocialPlatform.FACEBOOK;
        else  if("whatsapp".equals(shareType))
            social = SocialPlatform.FACEBOOK;
        else  if("wechat".equals(shareType))
            social = SocialPlatform.FACEBOOK;
        else  if("instagram".equals(shareType))
            social = SocialPlatform.INSTAGRAM;
        else  if("line".equals(shareType))
            social = SocialPlatform.LINE;
        else if("twitter".equals(shareType))
            social = SocialPlatform.TWITTER;
        ShareContent content = new ShareContent(social);
        content.setImagePath(imgPath);
        content.setUrl(link);
        content.setText(text);
        // Passes an array holding one item. Both outcomes reply to "OASShareCallBack" with a
        // success flag, the fixed id 1 and the requested shareType; a failure also puts the
        // Throwable itself under errorInfo.
        OasisGameKitJava.share(GetActivity(), new ShareContent[]{
                content
        }, new OasisCallback() {
            @Override
            public void onSuccess(Object o) {
                Log.d(TAG, "share onSuccess !");
                Result result = new Result();
                result.put("success", true);
                result.put("id", 1);
                result.put("shareType", shareType);
                CallLua("print('OASShareCallBack')");
                AndroidCallback("OASShareCallBack", result);
            }

            @Override
            public void onFailure(Throwable throwable) {
                Log.d(TAG, "share onFailure !");
                Result result = new Result();
                result.put("success", false);
                result.put("id", 1);
                result.put("shareType", shareType);
                result.put("errorInfo", throwable);
                CallLua("print('OASShareCallBack')");
                AndroidCallback("OASShareCallBack", result);
            }

            @Override
            public void eventually() {

            }
        });
    }
    public static void ShowRewardedAdJNI(final String jsonParam)
    {
        GetActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SharedUtil().ShowRewardedAd(jsonParam);
            }
        });
    }
    public void ShowRewardedAd(final String jsonParam)
    {
        Log.e("unity", String.format("-----------ShowRewardedAd jsonParam  %s", jsonParam));
        ChannelUtil.LuaPrint(String.format("[Java] ShowRewardedAd %s", jsonParam));
        JSONObject jsonData = new Param(jsonParam).getJSONObject();
        String extend = jsonData.optString("extend", "");
        // The placement name is fixed to "Admob-android" and extend defaults to "". Every ad event
        // is only logged, so Lua is never told about a load, a failure or a reward from this
        // method.
        OasisGameKitJava.showRewardedAd("Admob-android",extend , new RewardedAdCallback() {
            @Override
            public void onRewardedAdLoaded() {
                Log.d(TAG, "sonRewardedAdLoaded !");
            }

            @Override
            public void onRewardedAdFailed(String s) {
                Log.d(TAG, String.format("onRewardedAdFailed ! %s",s));
            }

            @Override
            public void onRewardedAdOpened() {
                Log.d(TAG, "onRewardedAdOpened !");
            }

            @Override
            public void onRewardedAdClosed() {
                Log.d(TAG, "onRewardedAdClosed !");
            }

            @Override
            public void onRewardedAdReward() {
                Log.d(TAG, "onRewardedAdReward !");
            }
        });
    }
    /**
     * Runs on the caller's thread. A missing pushType or hour stays "", which Integer.parseInt
     * rejects with a NumberFormatException that is not caught here; the other fields default to
     * "".
     */
    public static void ShowNotification(final String jsonParam)
    {
        JSONObject jsonData = new Param(jsonParam).getJSONObject();
        String pushType = jsonData.optString("pushType", "");
        String hour = jsonData.optString("hour", "");
        String title = jsonData.optString("title", "");
        String content = jsonData.optString("content", "");
        String timeZone = jsonData.optString("timeZone", "");
        ChannelUtil.ShowNotification(title,content,86400000,Integer.parseInt(pushType),Integer.parseInt(hour),timeZone,true);
    }
}
