/*
 * Links another sign-in method to the current player, either from a chooser list or by going
 * straight to one platform's login. Callers start it through the companion's bind, which stores a
 * pending promise in a static field. Each exit path settles that promise only while it is still
 * pending, then finishes. Native logins run in separate activities whose results come back through
 * the launcher, and cloud-game logins return promises. Both kinds end in connect, which passes the
 * credentials to the base GameKit. In chooser mode (ALL), failures only show a toast, so the user
 * can pick again.
 */
package com.ralsalio.gamekit.android.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.activity.result.contract.ActivityResultContracts
import com.ralsalio.gamekit.android.entity.ThirdInfo
import com.ralsalio.gamekit.android.fragment.GameKitBindEmailFragment
import com.ralsalio.gamekit.android.fragment.GameKitBindFragment
import com.ralsalio.gamekit.android.fragment.GameKitBindPhoneFragment
import com.ralsalio.gamekit.android.utils.ClazzUtil
import com.ralsalio.gamekit.android.utils.GameKitBridge
import com.ralsalio.gamekit.android.utils.PlatformFilter
import com.ralsalio.gamekit.android.utils.ToastUtil
import com.ralsalio.gamekit.android.utils.cloud.CloudGame
import com.ralsalio.gamekit.entities.AccessTokenVerifiedCredentials
import com.ralsalio.gamekit.entities.ConnectPlatform
import com.ralsalio.gamekit.entities.Platform
import com.ralsalio.gamekit.entities.Player
import com.ralsalio.gamekit.entities.QooappVerifiedCredentials
import com.ralsalio.gamekit.entities.RevealedPlatform
import com.ralsalio.gamekit.entities.TwitterVerifiedCredentials
import com.ralsalio.gamekit.logging.mdebug
import com.ralsalio.gamekit.logging.merror
import com.ralsalio.gamekit.payment.exceptions.OperationCancelReason
import com.ralsalio.gamekit.reasons.PlayerAlreadyExistReason
import com.ralsalio.gamekit.utils.Promise
import com.ralsalio.gamekit.utils.PromiseInterface

class GameKitFragmentBindActivity : GameKitFragmentBaseActivity() {


    /**
     * Holds the ConnectPlatform ordinal read from the intent. It decides whether a failure only
     * toasts (ALL) or rejects the caller's promise and closes the screen (any single platform).
     */
    var platform: Int = ConnectPlatform.ALL.ordinal
    /**
     * Registered as a field initializer so it exists before the activity starts, as the AndroidX
     * result API requires. Result codes other than 200, 201 and 202, such as the plain cancel code
     * from a back press, match no branch and do nothing.
     */
    private val launcher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            // result codes reported by the third-party login activities
            when (it.resultCode) {
                // login success
                200 -> handle(it.data)

                // login failed
                201 -> {
                    // In chooser mode the activity stays open after the toast so another platform
                    // can be tried. In direct mode there is nothing to return to, so the promise
                    // is rejected and the screen closes.
                    if (ConnectPlatform.ALL.ordinal == platform) {
                        ToastUtil.showL(com.ralsalio.sdk.R.string.gamekit_try_reauthorize)
                    } else {
                        if (isThingInitialized()
                            && activityPromise?.state == PromiseInterface.PromiseState.PENDING
                        ) {
                            // A failed login rejects with the same cancel message as a cancelled
                            // one.
                            activityPromise?.reject(Throwable(getString(com.ralsalio.sdk.R.string.gamekit_cancel)))
                        }
                        finish()
                    }
                }

                // login cancelled
                202 -> {
                    // Unlike the failure branch, chooser mode shows the cancel text here rather
                    // than the reauthorize hint.
                    if (ConnectPlatform.ALL.ordinal == platform) {
                        ToastUtil.showL(com.ralsalio.sdk.R.string.gamekit_cancel)
                    } else {
                        if (isThingInitialized()
                            && activityPromise?.state == PromiseInterface.PromiseState.PENDING
                        ) {
                            activityPromise?.reject(Throwable(getString(com.ralsalio.sdk.R.string.gamekit_cancel)))
                        }
                        finish()
                    }
                }
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(com.ralsalio.sdk.R.layout.gamekit_fragment_activity)
        // A missing extra falls back to ALL, the chooser list. A recreated activity already has
        // its fragments and any pending login result restored, so it starts neither again.
        platform = this.intent.getIntExtra(PLATFORM_TYPE, ConnectPlatform.ALL.ordinal)
        if (savedInstanceState == null) when (platform) {
            ConnectPlatform.ALL.ordinal -> {
                // Pushes the chooser fragment. The other branches skip it and open one platform's
                // login directly.
                toBind()
            }
            ConnectPlatform.FACEBOOK.ordinal -> toConnectPage(RevealedPlatform.FACEBOOK)
            ConnectPlatform.GOOGLE.ordinal -> toConnectPage(RevealedPlatform.GOOGLE)
            ConnectPlatform.LINE.ordinal -> toConnectPage(RevealedPlatform.LINE)
            ConnectPlatform.VK.ordinal -> toConnectPage(RevealedPlatform.VK)
            ConnectPlatform.TWITTER.ordinal -> toConnectPage(RevealedPlatform.TWITTER)
            ConnectPlatform.EMAIL.ordinal -> toConnectPage(RevealedPlatform.EMAIL)
            ConnectPlatform.PHONE.ordinal -> toConnectPage(RevealedPlatform.PHONE)
            ConnectPlatform.QOOAPP.ordinal -> toConnectPage(RevealedPlatform.QOOAPP)
        }
    }


    /**
     * Uses add with a back-stack entry rather than replace, so a later email or phone fragment
     * stacks on top of the chooser and Back returns to it.
     */
    private fun toBind() {
        val fragment = GameKitBindFragment()
        val transaction = supportFragmentManager.beginTransaction()
        transaction.add(com.ralsalio.sdk.R.id.fragment_content, fragment)
        transaction.addToBackStack(null)
        transaction.commit()
    }


    /**
     * Each call adds a fresh fragment above whatever is showing. Calling it twice stacks two email
     * fragments, and it takes two Back presses to clear them.
     */
    fun toBindEmail() {
        val fragment = GameKitBindEmailFragment()
        val transaction = supportFragmentManager.beginTransaction()
        transaction.add(com.ralsalio.sdk.R.id.fragment_content, fragment)
        transaction.addToBackStack(null)
        transaction.commit()
    }

    fun toBindPhone() {
        val fragment = GameKitBindPhoneFragment()
        val transaction = supportFragmentManager.beginTransaction()
        transaction.add(com.ralsalio.sdk.R.id.fragment_content, fragment)
        transaction.addToBackStack(null)
        transaction.commit()
    }

    /**
     * The parameter shadows the platform field, so inside this method platform means the requested
     * RevealedPlatform, not the launch mode.
     */
    fun toConnectPage(platform: RevealedPlatform) {
        // A platform the filter turns away rejects any pending promise and finishes, even in
        // chooser mode.
        if (!PlatformFilter.filter(platform)) {
            try {
                if (isThingInitialized()
                    && activityPromise?.state == PromiseInterface.PromiseState.PENDING
                ) {
                    activityPromise?.reject(Throwable("Don't support ${platform.name}"))
                }
            } catch (e: UninitializedPropertyAccessException) {
                e.printStackTrace()
            }
            finish()
            return
        }

        mdebug("turnToConnectPage")
        when (platform) {
            RevealedPlatform.FACEBOOK -> {
                // In cloud games the login is a promise instead of a separate activity. The
                // overlay is shown first and cleared in eventually, so it hides on success and on
                // failure alike.
                if (CloudGame.isCloudGame) {
                    // CloudGame-facebook login
                    isShowLoadingOverlay(true)
                    CloudGame.facebookLogin()
                        .then<Unit> {
                            // The secret here is fixed text. Only the Twitter and QooApp branches
                            // of connect read a secret at all.
                            connect(
                                Platform.getEnumFromRevealedPlatform(platform),
                                token = it.token,
                                name = it.name,
                                secret = "facebook login success"
                            )
                        }
                        .otherwise<Unit> {
                            cloudLoginFailed(it)
                        }
                        .eventually {
                            isShowLoadingOverlay(false)
                        }
                } else {
                    // facebook login
                    if (ClazzUtil.checkClazz("com.ralsalio.gamekit.android.activity.GameKitLoginByFacebook")) {
                        // Loading the activity by name means this file needs no compile-time
                        // reference to the Facebook login class.
                        launcher.launch(
                            Intent(
                                this,
                                Class.forName("com.ralsalio.gamekit.android.activity.GameKitLoginByFacebook")
                            )
                        )
                    }
                }
            }
            RevealedPlatform.TWITTER -> {
                // twitter login
                if (ClazzUtil.checkClazz("com.ralsalio.gamekit.android.activity.GameKitLoginByTwitter")) {
                    launcher.launch(
                        Intent(
                            this,
                            Class.forName("com.ralsalio.gamekit.android.activity.GameKitLoginByTwitter")
                        )
                    )
                }
            }
            RevealedPlatform.GOOGLE -> {
                if (CloudGame.isCloudGame) {
                    // CloudGame-google login
                    isShowLoadingOverlay(true)
                    CloudGame.googleLogin()
                        .then<Unit> {
                            connect(
                                Platform.getEnumFromRevealedPlatform(platform),
                                token = it.idToken,
                                name = it.email,
                                secret = "google login success"
                            )
                        }
                        .otherwise<Unit> {
                            cloudLoginFailed(it)
                        }
                        .eventually {
                            isShowLoadingOverlay(false)
                        }
                } else {
                    // google login
                    if (ClazzUtil.checkClazz("com.ralsalio.gamekit.android.activity.GameKitLoginByGoogle")) {
                        launcher.launch(
                            Intent(
                                this,
                                Class.forName("com.ralsalio.gamekit.android.activity.GameKitLoginByGoogle")
                            )
                        )
                    }
                }
            }
            RevealedPlatform.LINE -> {
                // line login
                if (ClazzUtil.checkClazz("com.ralsalio.gamekit.android.activity.GameKitLoginByLine")) {
                    launcher.launch(
                        Intent(
                            this,
                            Class.forName("com.ralsalio.gamekit.android.activity.GameKitLoginByLine")
                        )
                    )
                }
            }
            RevealedPlatform.VK -> {
                // vk login
                if (ClazzUtil.checkClazz("com.ralsalio.gamekit.android.activity.GameKitLoginByVK")) {
                    launcher.launch(
                        Intent(
                            this,
                            Class.forName("com.ralsalio.gamekit.android.activity.GameKitLoginByVK")
                        )
                    )
                }
            }
            RevealedPlatform.QOOAPP -> {
                // qooApp login
                if (ClazzUtil.checkClazz("com.ralsalio.gamekit.support.GameKitLoginByQooapp")) {
                    launcher.launch(
                        Intent(
                            this,
                            Class.forName("com.ralsalio.gamekit.support.GameKitLoginByQooapp")
                        )
                    )
                }
            }
            RevealedPlatform.EMAIL -> {
                // Email and phone are linked in fragments inside this activity rather than through
                // the launcher.
                toBindEmail()
            }
            RevealedPlatform.PHONE -> {
                toBindPhone()
            }
            else -> {
                // Platforms with no branch are only logged, so the activity stays open and the
                // promise stays pending.
                merror("Don't support ${platform.name}")
            }
        }
    }

    /**
     * Mirrors the launcher's 201/202 handling for cloud-game promises. The texts are swapped
     * relative to the names: a cancellation toasts the reauthorize hint, and any other error
     * toasts the cancel text. In direct mode both cases reject with the cancel text and finish.
     */
    private fun cloudLoginFailed(e: Throwable) {
        val isCancel = e is OperationCancelReason
        if (isCancel) {
            // operation cancel reason
            if (ConnectPlatform.ALL.ordinal == platform) {
                ToastUtil.showL(com.ralsalio.sdk.R.string.gamekit_try_reauthorize)
            } else {
                if (isThingInitialized()
                    && activityPromise?.state == PromiseInterface.PromiseState.PENDING
                ) {
                    activityPromise?.reject(Throwable(getString(com.ralsalio.sdk.R.string.gamekit_cancel)))
                }
                finish()
            }
        } else {
            if (ConnectPlatform.ALL.ordinal == platform) {
                ToastUtil.showL(com.ralsalio.sdk.R.string.gamekit_cancel)
            } else {
                if (isThingInitialized()
                    && activityPromise?.state == PromiseInterface.PromiseState.PENDING
                ) {
                    activityPromise?.reject(Throwable(getString(com.ralsalio.sdk.R.string.gamekit_cancel)))
                }
                finish()
            }
        }
    }

    /**
     * Expects the login activity to put a ThirdInfo under the key "data". Missing data or extras
     * return silently. If the entry is absent or of another type, the non-null cast throws.
     */
    private fun handle(data: Intent?) {
        if (data == null) {
            return
        }
        val extras = data.extras ?: return

        val thirdInfo = extras["data"] as ThirdInfo
        mdebug("Login success by ${thirdInfo.name} (${thirdInfo.id})")
        // The message is passed positionally as the secret, which the Twitter and QooApp
        // credentials consume.
        connect(
            Platform.getEnumFromRevealedPlatform(thirdInfo.platform),
            thirdInfo.token,
            thirdInfo.name,
            thirdInfo.message
        )
    }

    /**
     * The credential type depends on the platform. Twitter gets (token, secret, name), QooApp gets
     * (secret, name, token), and every other platform gets (token, name) with the secret unused.
     * For example, Twitter token "t" with secret "s" becomes TwitterVerifiedCredentials("t", "s",
     * name). If baseGameKit is null, nothing happens: no overlay, no toast and no promise change.
     */
    private fun connect(platform: Platform, token: String, name: String = "", secret: String = "") {
        val baseGameKit = GameKitBridge.baseGameKit
        if (baseGameKit != null) {
            isShowLoadingOverlay(true)
            val connectPromise = baseGameKit.connect(
                platform, when (platform) {
                    Platform.TWITTER -> TwitterVerifiedCredentials(token, secret, name)
                    Platform.QOOAPP -> QooappVerifiedCredentials(secret, name, token)
                    else -> AccessTokenVerifiedCredentials(token, name)
                }
            )
            // The success, failure and final handlers are all attached to the same promise. The
            // overlay shown above is therefore cleared by eventually whichever way the connect
            // ends.
            connectPromise.then<Unit> { player ->
                if (isThingInitialized()
                    && activityPromise?.state == PromiseInterface.PromiseState.PENDING
                ) {
                    activityPromise?.resolve(player)
                }
                // Finishes even when no promise is pending, so a successful link always closes the
                // screen.
                finish()
            }
            connectPromise.otherwise<Unit> { e ->
                if (this@GameKitFragmentBindActivity.platform == ConnectPlatform.ALL.ordinal) {
                    // PlayerAlreadyExistReason gets its own message, which says the account is
                    // already linked elsewhere. Any other error uses the generic connect-failed
                    // text.
                    if (e is PlayerAlreadyExistReason) {
                        ToastUtil.showL(com.ralsalio.sdk.R.string.gamekit_connect_error_detail_exited)
                    } else {
                        ToastUtil.showL(com.ralsalio.sdk.R.string.gamekit_connect_failed)
                    }
                } else {
                    if (e is PlayerAlreadyExistReason) {
                        if (isThingInitialized()
                            && activityPromise?.state == PromiseInterface.PromiseState.PENDING
                        ) {
                            activityPromise?.reject(Throwable(getString(com.ralsalio.sdk.R.string.gamekit_connect_error_detail_exited)))
                        }
                    } else {
                        if (isThingInitialized()
                            && activityPromise?.state == PromiseInterface.PromiseState.PENDING
                        ) {
                            activityPromise?.reject(Throwable(getString(com.ralsalio.sdk.R.string.gamekit_connect_failed)))
                        }
                    }
                    // Only direct mode closes on failure. Chooser mode keeps the list open after
                    // the toast.
                    finish()
                }
            }
            connectPromise.eventually {
                isShowLoadingOverlay(false)

            }
        }
    }

    /**
     * The promise is static, so it is shared by every instance of this activity. Each bind
     * replaces it, which means only the most recent caller's promise is settled here.
     */
    companion object {
        const val PLATFORM_TYPE = "platformType"
        var activityPromise: Promise<Player>? = null

        /**
         * Only checks for null. Each call site also checks that the state is PENDING, so a promise
         * that has already settled is never resolved or rejected twice.
         */
        fun isThingInitialized(): Boolean {
            return activityPromise != null
        }

        /**
         * The platform travels as an enum ordinal, and onCreate compares it against the same
         * ConnectPlatform ordinals. Because the activity is started with startActivity rather than
         * for a result, the promise is the only channel back to the caller.
         */
        fun bind(activity: Activity, platform: ConnectPlatform): PromiseInterface<Player> {
            val promise = Promise<Player>()
            activityPromise = promise

            activity.startActivity(
                Intent(activity, GameKitFragmentBindActivity::class.java)
                    .putExtra(PLATFORM_TYPE, platform.ordinal)
            )
            // Returned before the new activity is created, so the caller can attach handlers
            // before any login result arrives.
            return promise
        }
    }
}
