package com.pelrilia.mbsaen.android;

import android.app.Application;

import com.facebook.FacebookSdk;
import com.google.firebase.FirebaseApp;
import com.rennono.gamekit.android.OasisGameKitJava;
import com.rennono.gamekit.globals.Language;

/**
 * The game's application: starts the SDK before the first activity is created, so that its lifecycle
 * callbacks see that activity.
 */
public class GameApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        // Firebase's start-up provider has done this on a device; a host that creates no providers
        // before the application (Robolectric) has not, and the SDK reads Firebase at start.
        if (FirebaseApp.getApps(this).isEmpty()) FirebaseApp.initializeApp(this);
        // Facebook's start-up provider (facebook-core's FacebookInitProvider) is not in this manifest; the
        // SDK's Facebook login, share and friends need Facebook started (the manifest's app id and token).
        if (!FacebookSdk.isInitialized()) FacebookSdk.sdkInitialize(this);
        OasisGameKitJava.initialize(this, BuildConfig.DEBUG, Language.ENGLISH);
    }
}
