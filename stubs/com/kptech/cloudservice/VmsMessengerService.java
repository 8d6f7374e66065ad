/*
 * Stand-in for the cloud-phone host's messenger service (package com.kptech.cloudservice, action
 * com.kptech.vms.VmsMessengerService), which is another program on a cloud phone. It lets
 * CloudMsgManager and CloudGame run here: a client registers and gets an auth token, then each
 * request it sends (envelope {"c","t","p","d"}, d = {"id","action","send"}) is answered through its
 * callback with {"d": {"id","action","receive","status":{"code","msg"}}}. The "player's device" is
 * this device: get_micro_device_info answers with its facts. There is no Google account, no
 * Facebook and no store app here, so login, payment, share and store-page requests report
 * failure (code -1); google_pay_finish has nothing to finish and succeeds.
 */
package com.kptech.cloudservice;

import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;

import com.kptech.vms.aidl.IVmsMessenger;
import com.kptech.vms.aidl.IVmsMessengerCallback;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class VmsMessengerService extends Service {
    private static final String TAG = "VmsMessengerService";

    /** Registered clients by the auth token issued to them. */
    private final Map<String, IVmsMessengerCallback> clients = new HashMap<>();

    private final IVmsMessenger.Stub binder = new IVmsMessenger.Stub() {
        @Override
        public void register(String packageName, IVmsMessengerCallback callback) throws RemoteException {
            byte[] bytes = new byte[16];
            new SecureRandom().nextBytes(bytes);
            String auth = Base64.encodeToString(bytes, Base64.NO_WRAP);
            synchronized (clients) {
                clients.put(auth, callback);
            }
            Log.i(TAG, "register " + packageName);
            callback.onAuthSucc(auth);
        }

        @Override
        public void unregister(IVmsMessengerCallback callback) {
            synchronized (clients) {
                clients.values().remove(callback);
            }
        }

        @Override
        public void send(String auth, String msg) throws RemoteException {
            IVmsMessengerCallback callback;
            synchronized (clients) {
                callback = auth == null ? null : clients.get(auth);
            }
            if (callback == null) {
                Log.w(TAG, "send refused: unknown auth");
                return;
            }
            String reply = answer(msg);
            if (reply != null) {
                callback.onMessageReceived(reply);
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /** Builds the reply to one client envelope, or null when it carries no request. */
    String answer(String envelope) {
        try {
            JSONObject outer = new JSONObject(envelope);
            if (!outer.has("d")) {
                return null;
            }
            JSONObject request = new JSONObject(outer.getString("d"));
            String action = request.getString("action");
            JSONObject receive = new JSONObject();
            int code = 0;
            String message = "ok";
            switch (action) {
                case "get_micro_device_info":
                    receive.put("os_version", Build.VERSION.RELEASE);
                    receive.put("manufacturer", Build.MANUFACTURER);
                    receive.put("device_model", Build.MODEL);
                    receive.put("device_brand", Build.BRAND);
                    String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
                    receive.put("android_id", androidId == null ? "" : androidId);
                    receive.put("ad_id", "");
                    receive.put("language", Locale.getDefault().toLanguageTag());
                    break;
                case "google_pay_finish":
                    break;
                case "google_login":
                case "google_pay_get_products_info":
                case "google_pay":
                case "google_pay_acknowledge":
                case "google_pay_consume":
                    code = -1;
                    message = "No Google account or Play billing on this device";
                    break;
                case "facebook_login":
                case "facebook_share":
                    code = -1;
                    message = "Facebook is not installed on this device";
                    break;
                case "show_google_pay_app_detail":
                case "show_google_pay_app_review":
                    code = -1;
                    message = "Google Play is not installed on this device";
                    break;
                default:
                    code = -1;
                    message = "Unknown action " + action;
            }
            JSONObject status = new JSONObject();
            status.put("code", code);
            status.put("msg", message);
            JSONObject data = new JSONObject();
            data.put("id", request.getInt("id"));
            data.put("action", action);
            data.put("receive", receive);
            data.put("status", status);
            JSONObject reply = new JSONObject();
            reply.put("d", data);
            return reply.toString();
        } catch (JSONException e) {
            Log.w(TAG, "malformed message: " + e.getMessage());
            return null;
        }
    }
}
