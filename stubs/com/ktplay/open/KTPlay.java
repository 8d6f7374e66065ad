/*
 * Stand-in for the KTPlay community SDK (com.ktplay.open.KTPlay), which is not published on any registry.
 * A community service with no community: start and the listeners are kept, show does nothing visible and logs, no reward is ever dispatched.
 */
package com.ktplay.open;

import android.app.Activity;
import android.util.Log;

import java.util.List;

/**
 * Setters and start only store their argument in static fields under the class lock; only show
 * reads any back, the key and language for its log, so no listener is ever called.
 */
public final class KTPlay {
    private static final String TAG = "KTPlay";
    private static String appKey;
    private static String language;
    private static OnSoundStartListener soundStartListener;
    private static OnSoundStopListener soundStopListener;
    private static OnActivityStatusChangedListener activityStatusChangedListener;
    private static OnAppearListener appearListener;
    private static OnDisappearListener disappearListener;
    private static OnDispatchRewardsListener dispatchRewardsListener;

    private KTPlay() {
    }

    /**
     * The activity and secret are dropped, unlike the real SDK, which starts its service with
     * them.
     */
    public static synchronized void startWithAppKey(Activity activity, String key, String secret) {
        appKey = key;
        Log.i(TAG, "startWithAppKey " + key);
    }

    public static synchronized void setLanguage(String preferred, String alternate) {
        language = preferred;
    }

    public static synchronized void show() {
        Log.i(TAG, "show (app key " + appKey + ", language " + language + "): no community here, nothing shown");
    }

    public static synchronized void setOnSoundStartListener(OnSoundStartListener listener) {
        soundStartListener = listener;
    }

    public static synchronized void setOnSoundStopListener(OnSoundStopListener listener) {
        soundStopListener = listener;
    }

    public static synchronized void setOnActivityStatusChangedListener(OnActivityStatusChangedListener listener) {
        activityStatusChangedListener = listener;
    }

    public static synchronized void setOnAppearListener(OnAppearListener listener) {
        appearListener = listener;
    }

    public static synchronized void setOnDisappearListener(OnDisappearListener listener) {
        disappearListener = listener;
    }

    public static synchronized void setOnDispatchRewardsListener(OnDispatchRewardsListener listener) {
        dispatchRewardsListener = listener;
    }

    public interface OnSoundStartListener {
        void onSoundStart();
    }

    public interface OnSoundStopListener {
        void onSoundStop();
    }

    public interface OnActivityStatusChangedListener {
        void onActivityChanged(boolean hasNewActivity);
    }

    public interface OnAppearListener {
        void onAppear();
    }

    public interface OnDisappearListener {
        void onDisappear();
    }

    public interface OnDispatchRewardsListener {
        void onDispatchRewards(RewardsModel model);
    }

    /** The rewards the community hands a game user. */
    public interface RewardsModel {
        String getGameUserId();

        String getKtUserId();

        String getMessageId();

        List<?> getItems();
    }
}
