/*
 * Stand-in for the KTPlay community SDK (com.ktplay.open.KTAccountManager), which is not published on any registry.
 * Nobody is logged in, and logging in fails: there is no community service to log in to.
 */
package com.ktplay.open;

import android.util.Log;

public final class KTAccountManager {
    private KTAccountManager() {
    }

    public static boolean isLoggedIn() {
        return false;
    }

    /** Null: nobody is logged in. */
    public static KTUser currentAccount() {
        return null;
    }

    public static void logout() {
    }

    public static void loginWithGameUser(String gameUserId, KTLoginListener listener) {
        Log.i("KTAccountManager", "loginWithGameUser " + gameUserId + ": no community service");
        listener.onLoginResult(false, "login failed", null, new KTError("no KTPlay community service here"));
    }

    public interface KTLoginListener {
        void onLoginResult(boolean success, String message, String userId, KTError error);
    }
}
