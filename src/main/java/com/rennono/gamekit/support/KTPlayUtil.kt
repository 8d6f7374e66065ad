/*
 * Opens the KTPlay community overlay for the current game player, bridging the SDK's callbacks
 * into GameKit. show() is the entry point. It starts the SDK with the key and secret from package
 * settings, sets the language, and routes sound start and stop to the background playback events.
 * It then makes sure the KTPlay account matches a game user id built from the game code and player
 * id, and only after that shows the UI. Rewards dispatched by KTPlay go to baseGameKit for
 * verification, while the other public methods just forward appear, disappear and status callbacks
 * to caller-supplied lambdas.
 */
package com.rennono.gamekit.support

import android.app.Activity
import com.ktplay.open.KTAccountManager
import com.ktplay.open.KTPlay
import com.rennono.gamekit.android.entity.PackageSettings
import com.rennono.gamekit.android.utils.ActivityUtil
import com.rennono.gamekit.android.utils.GameKitBridge
import com.rennono.gamekit.events.PlaybackFinishedEvent
import com.rennono.gamekit.events.PlaybackStartedEvent
import com.rennono.gamekit.globals.Language
import com.rennono.gamekit.logging.mdebug
import com.rennono.gamekit.logging.merror

class KTPlayUtil {
    companion object {
        /**
         * The SDK is started only when both the key and the secret settings are non-empty, and the
         * reward listener is registered only in that case. The failure log masks the secret,
         * printing "***" when one is present and nothing when it is missing.
         */
        private fun startWithAppKey(activity: Activity) {
            val appID = PackageSettings.get("ktplay_app_key")
            val appSecret = PackageSettings.get("ktplay_app_secret")
            if (appID.isNotEmpty() && appSecret.isNotEmpty()) {
                KTPlay.startWithAppKey(activity, appID, appSecret)
                setRewardListener()
            } else {
                merror("Ktplay init fail. appID=$appID, secret=${if (appSecret.isEmpty()) "" else "***"}")
            }
        }

        private fun updateLanguage() {
            // Traditional Chinese is mapped explicitly to "zh-TW", and every other language uses
            // its own lang value. A missing bridge or language yields null, which leaves the
            // KTPlay language untouched.
            val lang =
                if (GameKitBridge.baseGameKit?.currentLanguage === Language.CHINESE_TRADITIONAL)
                    "zh-TW" else
                    GameKitBridge.baseGameKit?.currentLanguage?.lang

            merror("Ktplay updateLanguage $lang")
            if (lang != null) {
                KTPlay.setLanguage(lang, "")
            }
        }

        fun show() {
            val activity = ActivityUtil.currentActivity
            if (activity != null) {
                // Start and language setup run again on every call, so a language change in the
                // game is applied the next time the overlay opens.
                startWithAppKey(activity)
                updateLanguage()
                KTPlay.setOnSoundStartListener {
                    GameKitBridge.backgroundEvents?.playbackStarted?.notify(
                        PlaybackStartedEvent(
                            true
                        )
                    )
                }
                KTPlay.setOnSoundStopListener {
                    GameKitBridge.backgroundEvents?.playbackFinished?.notify(
                        PlaybackFinishedEvent()
                    )
                }
                // For example, game_code "abc" with player id "42" gives "abc_42", and with no
                // current player the id becomes "abc_".
                val gameUserId = "${PackageSettings.get("game_code")}_${
                    GameKitBridge.baseGameKit?.currentPlayer?.playerId ?: ""
                }"
                // The overlay is shown only once the KTPlay account's game user id equals this id.
                // A different logged-in user is logged out and logged back in as the current
                // player.
                if (KTAccountManager.isLoggedIn()) {
                    val account = KTAccountManager.currentAccount()

                    if (account.gameUserId != gameUserId) {
                        KTAccountManager.logout()
                        // The UI appears only in the success branch. A failed login logs the error
                        // description when one is supplied and shows nothing.
                        KTAccountManager.loginWithGameUser(gameUserId) { success, msg, userId, error ->
                            if (success) {
                                mdebug("ktplay login success $msg")
                                KTPlay.show()
                            } else {
                                if (error != null) {
                                    mdebug("ktplay login fail ${error.description}")
                                }
                            }
                        }
                    } else {
                        KTPlay.show()
                    }
                } else {
                    // When nobody is logged in, this takes the same login-then-show path as the
                    // mismatch case.
                    KTAccountManager.loginWithGameUser(gameUserId) { success, msg, userId, error ->
                        if (success) {
                            mdebug("ktplay login success $msg")
                            KTPlay.show()
                        } else {
                            if (error != null) {
                                mdebug("ktplay login fail ${error.description}")
                            }
                        }
                    }
                }
            } else {
                merror("current activity is null")
            }
        }

        /**
         * The activity status flag is forwarded to the callback unchanged.
         */
        fun setOnActivityStatusChangedListener(callback: (Boolean) -> Unit) {
            KTPlay.setOnActivityStatusChangedListener {
                callback(it)
            }
        }

        /**
         * The callback runs, after a debug log, each time KTPlay reports that the overlay
         * appeared.
         */
        fun onShow(callback: () -> Unit) {
            KTPlay.setOnAppearListener {
                mdebug("KTPlay.setOnAppearListener -> ")
                callback()
            }
        }

        /**
         * The callback runs, after a debug log, each time KTPlay reports that the overlay
         * disappeared.
         */
        fun onDismiss(callback: () -> Unit) {
            KTPlay.setOnDisappearListener {
                mdebug("KTPlay.setOnDisappearListener -> ")
                callback()
            }
        }

        /**
         * Each dispatched reward is passed to baseGameKit with its game user id and message id for
         * verification, and nothing is granted here. Without a bridge instance the reward is only
         * logged.
         */
        private fun setRewardListener() {
            KTPlay.setOnDispatchRewardsListener { model ->
                mdebug("KTPlay.OnDispatchRewardsListener -> ${model.gameUserId} -> ${model.ktUserId} -> ${model.messageId} -> ${model.items}")
                GameKitBridge.baseGameKit?.verifyKtplayReward(
                    model.gameUserId,
                    model.messageId
                )
            }
        }
    }
}
