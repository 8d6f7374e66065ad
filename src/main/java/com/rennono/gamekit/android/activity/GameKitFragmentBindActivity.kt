/*
 * Runs the account-binding flow. A caller starts it through the companion `bind` function and gets
 * back a shared promise, which the activity later resolves with the connected `Player` or rejects
 * with an error message. `onCreate` reads the requested platform from the intent and then either
 * shows the bind chooser fragment (ALL) or goes straight to that platform's login. Third-party
 * logins run through `CloudGame` promises or through separate login activities whose results
 * return via `launcher` into `handle`, and both paths end in `connect`. The `platform` field sets
 * the failure style: in ALL mode failures only show a toast and keep the activity open, while a
 * single-platform request settles the promise and finishes.
 */
package com.rennono.gamekit.android.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import com.rennono.gamekit.android.OasisGameKit
import com.rennono.gamekit.android.entity.ThirdInfo
import com.rennono.gamekit.android.fragment.GameKitBindEmailFragment
import com.rennono.gamekit.android.fragment.GameKitBindFragment
import com.rennono.gamekit.android.fragment.GameKitBindPhoneFragment
import com.rennono.gamekit.android.utils.ClazzUtil
import com.rennono.gamekit.android.utils.Constant
import com.rennono.gamekit.android.utils.GameKitBridge
import com.rennono.gamekit.android.utils.PlatformFilter
import com.rennono.gamekit.android.utils.ToastUtil
import com.rennono.gamekit.android.utils.cloud.CloudGame
import com.rennono.gamekit.entities.AccessTokenVerifiedCredentials
import com.rennono.gamekit.entities.ConnectPlatform
import com.rennono.gamekit.entities.Platform
import com.rennono.gamekit.entities.PlatformCredentials
import com.rennono.gamekit.entities.Player
import com.rennono.gamekit.entities.QooappVerifiedCredentials
import com.rennono.gamekit.entities.RevealedPlatform
import com.rennono.gamekit.entities.TwitterVerifiedCredentials
import com.rennono.gamekit.events.PlayerConnectedEvent
import com.rennono.gamekit.logging.mdebug
import com.rennono.gamekit.logging.merror
import com.rennono.gamekit.payment.exceptions.OperationCancelReason
import com.rennono.gamekit.reasons.PlayerAlreadyExistReason
import com.rennono.gamekit.utils.Promise
import com.rennono.gamekit.utils.PromiseInterface
import com.oasis.sdk.R

class GameKitFragmentBindActivity : GameKitFragmentBaseActivity() {
    /**
     * Holds the ordinal of the requested `ConnectPlatform`, read from the intent in `onCreate`.
     * Comparing it with `ConnectPlatform.ALL.ordinal` picks chooser mode (toast and stay) or
     * direct mode (settle the promise and finish) in every result handler below.
     */
    var platform = ConnectPlatform.ALL.ordinal

    companion object {
        const val PLATFORM_TYPE = "platformType"
        /**
         * Shared by all instances. `bind` replaces it with a fresh `Promise` on each call, and
         * every place that settles it first checks that it is initialized and still PENDING, so
         * one promise is resolved or rejected at most once.
         */
        lateinit var activityPromise: Promise<Player>

        /**
         * Check if the activityPromise have been initialized
         *
         * @return True, if it has been initialized
         */
        fun isActivityPromiseInitialized(): Boolean = ::activityPromise.isInitialized

        /**
         * Binding platform account.
         *
         * @param activity   the platform login need Activity as param
         * @param platform   the platform account want to bind
         * @return [PromiseInterface] promise Returns the account object that has been bound after successful binding,
         * and Returns throwable when error happen
         */
        fun bind(activity: Activity, platform: ConnectPlatform): PromiseInterface<Player> {
            // The promise is created before `startActivity`, so it already exists when the new
            // activity's `onCreate` or callbacks read it. A second `bind` call made before the
            // first settles replaces the promise that the first caller holds.
            activityPromise = Promise()
            val intent = Intent(activity, GameKitFragmentBindActivity::class.java)

            // Sent as an `Int` ordinal. `onCreate` falls back to ALL's ordinal when the extra is
            // missing.
            intent.putExtra(PLATFORM_TYPE, platform.ordinal)
            activity.startActivity(intent)

            return activityPromise
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.gamekit_fragment_activity)

        // Each branch maps a `ConnectPlatform` ordinal to the `RevealedPlatform` of the same name.
        // An ordinal that matches no branch leaves the activity showing only its layout, with no
        // fragment added.
        platform = intent.getIntExtra(PLATFORM_TYPE, ConnectPlatform.ALL.ordinal)
        when {
            platform == ConnectPlatform.ALL.ordinal -> {
                toBind()
            }

            platform == ConnectPlatform.FACEBOOK.ordinal -> {
                toConnectPage(RevealedPlatform.FACEBOOK)
            }

            platform == ConnectPlatform.GOOGLE.ordinal -> {
                toConnectPage(RevealedPlatform.GOOGLE)
            }

            platform == ConnectPlatform.LINE.ordinal -> {
                toConnectPage(RevealedPlatform.LINE)
            }

            platform == ConnectPlatform.VK.ordinal -> {
                toConnectPage(RevealedPlatform.VK)
            }

            platform == ConnectPlatform.TWITTER.ordinal -> {
                toConnectPage(RevealedPlatform.TWITTER)
            }

            platform == ConnectPlatform.EMAIL.ordinal -> {
                toConnectPage(RevealedPlatform.EMAIL)
            }

            platform == ConnectPlatform.PHONE.ordinal -> {
                toConnectPage(RevealedPlatform.PHONE)
            }

            platform == ConnectPlatform.QOOAPP.ordinal -> {
                toConnectPage(RevealedPlatform.QOOAPP)
            }
        }
    }

    private fun toBind() {
        // This is the chooser screen for ALL mode. As the first back-stack entry, it is the screen
        // on which `onBackPressed` cancels.
        val fragment = GameKitBindFragment()
        val fragmentManager = supportFragmentManager
        val fragmentTransaction = fragmentManager.beginTransaction()

        fragmentTransaction.add(R.id.fragment_content, fragment)
        // Added to the back stack like every screen here; back on the first one leaves the
        // activity (onBackPressed).
        fragmentTransaction.addToBackStack(null)
        fragmentTransaction.commit()
    }

    override fun onBackPressed() {
        // Back on the first screen cancels the bind, as its close button does.
        if (supportFragmentManager.backStackEntryCount > 1) return super.onBackPressed()
        if (isActivityPromiseInitialized() && activityPromise.state == PromiseInterface.PromiseState.PENDING) {
            // Rejects with the localized cancel string. The PENDING check keeps an already-settled
            // promise from being rejected again.
            activityPromise.reject(Throwable(getString(R.string.gamekit_cancel)))
        }
        finish()
    }

    fun toBindEmail() {
        // Pushed on top of whatever sits in `fragment_content`. In ALL mode it stacks above the
        // chooser. In direct EMAIL mode it is the only entry, so back on it cancels the bind.
        val fragment = GameKitBindEmailFragment()
        val fragmentManager = supportFragmentManager
        val fragmentTransaction = fragmentManager.beginTransaction()

        fragmentTransaction.add(R.id.fragment_content, fragment)
        fragmentTransaction.addToBackStack(null)
        fragmentTransaction.commit()
    }

    fun toBindPhone() {
        // Works the same way as `toBindEmail`: above the chooser in ALL mode, and the single entry
        // in direct PHONE mode.
        val fragment = GameKitBindPhoneFragment()
        val fragmentManager = supportFragmentManager
        val fragmentTransaction = fragmentManager.beginTransaction()

        fragmentTransaction.add(R.id.fragment_content, fragment)
        fragmentTransaction.addToBackStack(null)
        fragmentTransaction.commit()
    }

    fun toConnectPage(platform: RevealedPlatform) {
        // When `PlatformFilter.filter` returns false, the platform is refused before any login
        // starts. The promise is rejected with a message naming the platform and the activity
        // closes. This happens even in ALL mode, where this method is called from a fragment.
        if (false == PlatformFilter.filter(platform)) {
            try {
                if (isActivityPromiseInitialized() && activityPromise.state == PromiseInterface.PromiseState.PENDING) {
                    activityPromise.reject(Throwable("Don't support ${platform.name}"))
                }
            } catch (e: UninitializedPropertyAccessException) {
                e.printStackTrace()
            }
            finish()
            return
        }

        mdebug("turnToConnectPage!!!!!!!!")
        when (platform) {
            RevealedPlatform.FACEBOOK -> {
                // For a cloud game, login goes through `CloudGame`'s promise instead of a login
                // activity. A loading overlay stays up until that promise settles either way.
                if (CloudGame.isCloudGame) {
                    isShowLoadingOverlay(true)
                    CloudGame.facebookLogin().apply {
                        // The cloud result's `token` and `name` become the access token and
                        // display name. The literal message fills `connect`'s `secret` parameter,
                        // which the Facebook branch of `connect`
                        // (`AccessTokenVerifiedCredentials`) does not use.
                        then { result ->
                            connect(
                                Platform.getEnumFromRevealedPlatform(platform),
                                result.token,
                                result.name,
                                "facebook login success"
                            )
                        }.otherwise { throwable: Throwable ->
                            cloudLoginFailed(throwable)
                        }.eventually {
                            isShowLoadingOverlay(false)
                        }
                    }
                } else if (ClazzUtil.checkClazz("com.rennono.gamekit.android.activity.GameKitLoginByFacebook")) {
                    // Launched through `launcher`, so the login activity's result code comes back
                    // to the callback registered below.
                    launcher.launch(
                        Intent(
                            this,
                            Class.forName("com.rennono.gamekit.android.activity.GameKitLoginByFacebook")
                        )
                    )
                }
            }

            RevealedPlatform.TWITTER -> {
                if (ClazzUtil.checkClazz("com.rennono.gamekit.android.activity.GameKitLoginByTwitter")) {
                    launcher.launch(
                        Intent(
                            this,
                            Class.forName("com.rennono.gamekit.android.activity.GameKitLoginByTwitter")
                        )
                    )
                }
            }

            RevealedPlatform.GOOGLE -> {
                // Same cloud path as Facebook. Here the Google `idToken` is the token and `email`
                // stands in as the name.
                if (CloudGame.isCloudGame) {
                    isShowLoadingOverlay(true)
                    CloudGame.googleLogin().apply {
                        then { result ->
                            connect(
                                Platform.getEnumFromRevealedPlatform(platform),
                                result.idToken,
                                result.email,
                                "google login success"
                            )
                        }.otherwise { throwable: Throwable ->
                            cloudLoginFailed(throwable)
                        }.eventually {
                            isShowLoadingOverlay(false)
                        }
                    }
                } else if (ClazzUtil.checkClazz("com.rennono.gamekit.android.activity.GameKitLoginByGoogle")) {
                    launcher.launch(
                        Intent(
                            this,
                            Class.forName("com.rennono.gamekit.android.activity.GameKitLoginByGoogle")
                        )
                    )
                }
            }

            RevealedPlatform.LINE -> {
                if (ClazzUtil.checkClazz("com.rennono.gamekit.android.activity.GameKitLoginByLine")) {
                    launcher.launch(
                        Intent(
                            this,
                            Class.forName("com.rennono.gamekit.android.activity.GameKitLoginByLine")
                        )
                    )
                }
            }

            RevealedPlatform.VK -> {
                if (ClazzUtil.checkClazz("com.rennono.gamekit.android.activity.GameKitLoginByVK")) {
                    launcher.launch(
                        Intent(
                            this,
                            Class.forName("com.rennono.gamekit.android.activity.GameKitLoginByVK")
                        )
                    )
                }
            }

            RevealedPlatform.QOOAPP -> {
                // Qooapp's login activity is looked up under a different package from the other
                // platforms, and it is launched through the same `launcher`.
                if (ClazzUtil.checkClazz("com.rennono.gamekit.support.GameKitLoginByQooapp")) {
                    launcher.launch(
                        Intent(
                            this,
                            Class.forName("com.rennono.gamekit.support.GameKitLoginByQooapp")
                        )
                    )
                }
            }

            RevealedPlatform.EMAIL -> {
                // Email and phone do not use an external login; they push an in-activity form
                // fragment instead.
                toBindEmail()
            }

            RevealedPlatform.PHONE -> {
                toBindPhone()
            }
            else -> {
                // Only logs. The activity stays open and the promise is not touched.
                merror("Don't support ${platform.name}")
            }
        }
    }

    private fun cloudLoginFailed(throwable: Throwable) {
        // `OperationCancelReason` marks an aborted cloud login. In ALL mode it shows the
        // reauthorize toast and the chooser remains; otherwise the promise is rejected and the
        // activity finishes. The else branch differs only in the ALL-mode toast text. In direct
        // mode, both branches reject with the same cancel message.
        if (throwable is OperationCancelReason) {
            if(ConnectPlatform.ALL.ordinal == platform){
                ToastUtil.showL(R.string.gamekit_try_reauthorize)
            }else{
                if (isActivityPromiseInitialized() && activityPromise.state == PromiseInterface.PromiseState.PENDING) {
                    activityPromise.reject(Throwable(getString(R.string.gamekit_cancel)))
                }
                finish()
            }
        } else {
            if(ConnectPlatform.ALL.ordinal == platform){
                ToastUtil.showL(R.string.gamekit_cancel)
            }else{
                if (isActivityPromiseInitialized() && activityPromise.state == PromiseInterface.PromiseState.PENDING) {
                    activityPromise.reject(Throwable(getString(R.string.gamekit_cancel)))
                }
                finish()
            }
        }
    }

    // Result codes returned by the third-party login activities: 200 success, 201 reauthorize, 202 cancel
    private val launcher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            when (result.resultCode) {
                // `launcher` is registered as a property initializer, because the Activity Result
                // API requires registration before the activity is started. On success, the
                // returned `Intent` carries the login result, and `handle` unpacks it and
                // continues to `connect`.
                Constant.SUCCESS -> {
                    handle(result.data)
                }

                // Handled like the cancel-reason branch of `cloudLoginFailed`: a reauthorize toast
                // in ALL mode, otherwise reject with the cancel message and finish.
                Constant.FAIL -> {
                    if(ConnectPlatform.ALL.ordinal == platform){
                        ToastUtil.showL(R.string.gamekit_try_reauthorize)
                    }else{
                        if (isActivityPromiseInitialized() && activityPromise.state == PromiseInterface.PromiseState.PENDING) {
                            activityPromise.reject(Throwable(getString(R.string.gamekit_cancel)))
                        }
                        finish()
                    }
                }

                // Same shape as FAIL, except that ALL mode shows the cancel toast instead.
                Constant.CANCEL -> {
                    if(ConnectPlatform.ALL.ordinal == platform){
                        ToastUtil.showL(R.string.gamekit_cancel)
                    }else{
                        if (isActivityPromiseInitialized() && activityPromise.state == PromiseInterface.PromiseState.PENDING) {
                            activityPromise.reject(Throwable(getString(R.string.gamekit_cancel)))
                        }
                        finish()
                    }
                }
            }
        }

    private fun handle(data: Intent?) {
        // A missing `Intent`, or one with no extras, ends the callback with no toast and no change
        // to the promise.
        if (data == null) {
            return
        }

        val bundle = data.extras ?: return

        // The "data" extra must be a `ThirdInfo`. Its own `platform` field, not the activity's
        // `platform` field, selects the `Platform` passed to `connect`.
        val thirdInfo = bundle.get("data") as ThirdInfo

        mdebug("Login success by ${thirdInfo.name} (${thirdInfo.id})")

        // `message` goes into `connect`'s `secret` slot. For example, a Twitter result becomes
        // `TwitterVerifiedCredentials(token, message, name)`.
        connect(
            Platform.getEnumFromRevealedPlatform(thirdInfo.platform),
            thirdInfo.token,
            thirdInfo.name,
            thirdInfo.message
        )
    }

    /**
     * `name` and `secret` default to empty strings. Only the Twitter and Qooapp credential types
     * read `secret`.
     */
    private fun connect(
        platform: Platform,
        token: String,
        name: String = "",
        secret: String = ""
    ) {
        // The overlay is hidden in `eventually`, so it clears after both success and failure.
        isShowLoadingOverlay(true)
        // Argument order differs by credential type. Twitter takes (token, secret, name), Qooapp
        // takes (secret, name, token), and every other platform takes (token, name) and ignores
        // `secret`.
        val credentials: PlatformCredentials = when (platform) {
            Platform.TWITTER -> TwitterVerifiedCredentials(token, secret, name)
            Platform.QOOAPP -> QooappVerifiedCredentials(secret, name, token)
            else -> AccessTokenVerifiedCredentials(token, name)
        }
        val connectPromise = GameKitBridge.baseGameKit.connect(platform, credentials)
        // On success the base kit fetches news, `PlayerConnectedEvent` is broadcast on the
        // background events, the promise is resolved if still PENDING, and the activity finishes
        // in both modes.
        connectPromise.then { player ->
            GameKitBridge.baseGameKit.fetchNews()

            OasisGameKit.backgroundEvents.playerConnected.notify(PlayerConnectedEvent(player))

            // The `this@` qualifier is needed because the `platform` parameter of `connect`
            // shadows the field of the same name.
            if (this@GameKitFragmentBindActivity.platform == ConnectPlatform.ALL.ordinal) {
                // Only chooser mode shows a success toast. In direct mode the caller learns of
                // success through the resolved promise instead.
                ToastUtil.showL(R.string.gamekit_connect_success)
            }
            if (isActivityPromiseInitialized() && activityPromise.state == PromiseInterface.PromiseState.PENDING) {
                activityPromise.resolve(player)
            }
            finish()
        }
        connectPromise.otherwise { exception ->
            if (this@GameKitFragmentBindActivity.platform == ConnectPlatform.ALL.ordinal) {
                // `PlayerAlreadyExistReason` gets its own message, and every other failure gets
                // the generic failed message. ALL mode only toasts and keeps the chooser open for
                // another try.
                if (exception is PlayerAlreadyExistReason) {
                    ToastUtil.showL(R.string.gamekit_connect_error_detail_exited)
                } else {
                    ToastUtil.showL(R.string.gamekit_connect_failed)
                }
            }else{
                // In direct mode, the same two messages are used as rejection text rather than
                // toasts. `finish` then runs whichever branch was taken.
                if (exception is PlayerAlreadyExistReason) {
                    if (isActivityPromiseInitialized() && activityPromise.state == PromiseInterface.PromiseState.PENDING) {
                        activityPromise.reject(Throwable(getString(R.string.gamekit_connect_error_detail_exited)))
                    }
                } else {
                    if (isActivityPromiseInitialized() && activityPromise.state == PromiseInterface.PromiseState.PENDING) {
                        activityPromise.reject(Throwable(getString(R.string.gamekit_connect_failed)))
                    }
                }
                finish()
            }
        }
        connectPromise.eventually {
            // Runs after either the `then` or the `otherwise` callback, so the overlay shown at
            // the start of `connect` never stays up.
            isShowLoadingOverlay(false)
        }
    }
}
