/*
 * Fetches the player's friend list from Facebook or VK and hands it back through a promise.
 * startSelf stores a new promise in the companion and starts this screen with the platform as an
 * extra. onCreate either reuses a live token or opens the matching login screen through one of two
 * result launchers, and each route that yields a token goes to resultHandle. resultHandle asks
 * GameKitBridge.baseGameKit for the friends, settles the stored promise with the outcome and
 * closes the screen. Failed logins and unknown platforms reject the promise instead.
 */
package com.rennono.gamekit.android.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import com.facebook.AccessToken
import com.rennono.gamekit.android.entity.ThirdInfo
import com.rennono.gamekit.android.utils.Constant
import com.rennono.gamekit.android.utils.GameKitBridge
import com.rennono.gamekit.entities.Friend
import com.rennono.gamekit.entities.SocialPlatform
import com.rennono.gamekit.logging.mdebug
import com.rennono.gamekit.utils.Promise
import com.rennono.gamekit.utils.PromiseInterface
import com.vk.api.sdk.VK

class GameKitGetFriendsActivity : GameKitBaseActivity() {

    companion object {
        /**
         * One shared slot for the pending caller: each startSelf replaces it, so a request started
         * before the previous one finishes takes over the slot.
         */
        var activityPromise: Promise<List<Friend>>? = null

        private const val PLATFORM_TYPE = "platformType"
        val TAG: String = GameKitGetFriendsActivity::class.java.name

        /**
         * The platform travels as its enum ordinal. A null platform adds a null extra, so onCreate
         * reads -1; it and any platform but Facebook and VK are rejected as unsupported.
         */
        fun startSelf(activity: Activity, platform: SocialPlatform?): PromiseInterface<List<Friend>> {
            val promise = Promise<List<Friend>>()
            // Stored before the activity starts, because onCreate and the launchers read the
            // promise from the companion rather than from the intent.
            GameKitGetFriendsActivity.activityPromise = promise

            activity.startActivity(
                Intent(
                    activity,
                    GameKitGetFriendsActivity::class.java
                ).putExtra(PLATFORM_TYPE, platform?.ordinal)
            )

            return promise
        }
    }

    /**
     * Launchers are registered as field initializers so they exist before the activity is started,
     * which the result API requires. The login screen reports its outcome as the result code plus
     * a ThirdInfo under the "data" extra. Only a success passes the token on; fail, cancel and any
     * other code all reject with the same error.
     */
    private val vkLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            when (result.resultCode) {
                Constant.SUCCESS -> {
                    if (result.data != null) {
                        (result.data?.getSerializableExtra("data") as? ThirdInfo)?.also {
                            resultHandle(it.token, SocialPlatform.VK)
                        }
                    }
                }
                Constant.FAIL -> {
                    resultHandle("", SocialPlatform.VK, false)
                }
                Constant.CANCEL -> {
                    resultHandle("", SocialPlatform.VK, false)
                }
                else -> {
                    resultHandle("", SocialPlatform.VK, false)
                }
            }
        }

    /**
     * Same handling as the VK launcher, but the token is tagged as Facebook.
     */
    private val facebookLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            when (result.resultCode) {
                Constant.SUCCESS -> {
                    if (result.data != null) {
                        (result.data?.getSerializableExtra("data") as? ThirdInfo)?.also {
                            resultHandle(it.token, SocialPlatform.FACEBOOK)
                        }
                    }
                }
                Constant.FAIL -> {
                    resultHandle("", SocialPlatform.FACEBOOK, false)
                }
                Constant.CANCEL -> {
                    resultHandle("", SocialPlatform.FACEBOOK, false)
                }
                else -> {
                    resultHandle("", SocialPlatform.FACEBOOK, false)
                }
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Matching is by ordinal, so startSelf and this screen must use the same SocialPlatform
        // enum order.
        when (intent.getIntExtra(PLATFORM_TYPE, -1)) {
            SocialPlatform.FACEBOOK.ordinal -> {
                mdebug("$TAG FROM_TYPE_FACEBOOK")
                // A live cached token skips the login screen; the login class is looked up by name
                // only when no such token exists.
                if (AccessToken.isCurrentAccessTokenActive() && AccessToken.getCurrentAccessToken() != null) {
                    AccessToken.getCurrentAccessToken()?.also {
                        resultHandle(it.token, SocialPlatform.FACEBOOK)
                    }
                } else {
                    facebookLauncher.launch(
                        Intent(
                            this,
                            Class.forName("com.rennono.gamekit.android.activity.GameKitLoginByFacebook")
                        )
                    )
                }
            }
            SocialPlatform.VK.ordinal -> {
                mdebug("$TAG FROM_TYPE_VK")
                if (VK.isLoggedIn()) {
                    // With VK already logged in, the token is read from this shared-preferences
                    // file. A missing key gives an empty string, which is still passed on as the
                    // token.
                    val prefs = getSharedPreferences("com.vkontakte.android_pref_name", Context.MODE_PRIVATE)
                    val accessToken = prefs.getString("access_token", "")
                    accessToken?.also {
                        resultHandle(it, SocialPlatform.VK)
                    }
                } else {
                    vkLauncher.launch(
                        Intent(
                            this,
                            Class.forName("com.rennono.gamekit.android.activity.GameKitLoginByVK")
                        )
                    )
                }
            }
            else -> {
                activityPromise?.reject(Throwable("Unsupported platform"))
                finish()
            }
        }
    }

    /**
     * When isSuccess is false, the network call is skipped and the promise is rejected at once.
     * Otherwise the friend request's then and otherwise handlers resolve or reject the stored
     * promise, and eventually closes the screen after either outcome.
     */
    private fun resultHandle(token: String, platform: SocialPlatform, isSuccess: Boolean = true) {
        if (isSuccess) {
            val baseGameKit = GameKitBridge.baseGameKit

            val friendsPromise =
                baseGameKit?.getFriends(token, platform)

            friendsPromise?.then { _, friends ->
                activityPromise?.resolve(friends)
            }
            friendsPromise?.otherwise { _, error ->
                activityPromise?.reject(error)
            }
            friendsPromise?.eventually {
                finish()
            }
        } else {
            activityPromise?.reject(Throwable("get friends fail"))
            finish()
        }
    }
}
