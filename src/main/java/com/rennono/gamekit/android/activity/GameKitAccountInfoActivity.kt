/*
 * Shows the player's linked sign-in platforms as rows, each either linked with a nickname or
 * unlinked and tappable to start linking. onCreate picks the layout from remote config, observes
 * viewModel.users, and calls getAccountInfo. getAccountInfo shows the loading overlay, fetches the
 * connections, and once the fetch settles passes the list to viewModel.filter on the UI thread.
 * Each emission of viewModel.users rebuilds the rows in showAccountInfo, which also hides the
 * overlay. A successful bind from turnToConnectPage calls getAccountInfo again, so the list
 * refreshes the same way.
 */
package com.rennono.gamekit.android.activity

import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import com.bumptech.glide.Glide
import com.rennono.gamekit.android.utils.GameKitBridge
import com.rennono.gamekit.android.utils.PhoneUtil
import com.rennono.gamekit.android.utils.ThemeUtil
import com.rennono.gamekit.android.utils.ToastUtil
import com.rennono.gamekit.android.viewmodel.AccountInfoViewModel
import com.rennono.gamekit.entities.ConnectPlatform
import com.rennono.gamekit.entities.PlatformConnectionInfo
import com.rennono.gamekit.entities.Player
import com.rennono.gamekit.entities.RevealedPlatform
import com.rennono.gamekit.logging.mdebug
import com.rennono.gamekit.tracking.GAAnalytics
import com.rennono.gamekit.utils.Promise
import com.rennono.gamekit.utils.PromiseInterface
import com.oasis.sdk.R
import com.oasis.sdk.databinding.GamekitAccountInfoConnectItemBinding
import com.oasis.sdk.databinding.GamekitAccountInfoCustomBinding
import com.oasis.sdk.databinding.GamekitAccountInfoDefaultBinding
import java.util.ArrayList
import java.util.Locale

class GameKitAccountInfoActivity : GameKitBaseActivity() {
    /**
     * Assigned in onCreate; every later use goes through ?., so calls do nothing while it is null.
     */
    private var viewModel: AccountInfoViewModel? = null

    /**
     * Lazy, so only the binding that onCreate picks is inflated.
     */
    private val accountInfoDefaultBinding by lazy { GamekitAccountInfoDefaultBinding.inflate(layoutInflater) }

    private val accountInfoCustomBinding by lazy { GamekitAccountInfoCustomBinding.inflate(layoutInflater) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProvider(this).get(AccountInfoViewModel::class.java)
        // The game style layout is used only when remote config exists and isGameStyle is true.
        // Both layouts must contain gamekit_account_info_layout and gamekit_account_info_policy,
        // because later code looks them up by id whichever layout is set.
        if (GameKitBridge.remoteConfig != null && GameKitBridge.remoteConfig!!.isGameStyle) {
            setContentView(accountInfoCustomBinding.root)
            if (GameKitBridge.remoteConfig != null) {
                val backgroundUrl = GameKitBridge.remoteConfig!!.gameStyleBackgroundURL
                // With no URL, the background stays as the layout defines it.
                if (backgroundUrl != null) {
                    Glide.with(this)
                        .load(backgroundUrl)
                        .into(accountInfoCustomBinding.customBg)
                }
            }
        } else {
            setContentView(accountInfoDefaultBinding.root)
        }
        val title = this.getString(R.string.gamekit_account_connect)

        initializeToolBar(title, null, R.drawable.gamekit_common_head_back_new_black)
        // The observer is tied to this activity's lifecycle. connections!! throws if a null list
        // is posted. Each emission rebuilds the rows and reveals the policy text.
        viewModel?.users?.observe(this,
            { connections: List<PlatformConnectionInfo>? ->
                showAccountInfo(connections!!)
                findViewById<TextView>(R.id.gamekit_account_info_policy).visibility = View.VISIBLE
                mdebug("getUserPlatformConnects -> then -> viewModel.getUsers().observe")
            })
        getAccountInfo()
    }

    override fun onResume() {
        super.onResume()
        GAAnalytics.INSTANCE.logEvent("user_center_connect_open")
    }

    /**
     * Clears the layout and inflates one row per entry, in list order, so a repeat call replaces
     * the rows rather than adding more. An empty list leaves the layout empty.
     */
    private fun showAccountInfo(connectedPlatformInfos: List<PlatformConnectionInfo>) {
        val layout = findViewById<LinearLayout>(R.id.gamekit_account_info_layout)
        if (layout.childCount > 0) {
            layout.removeAllViews()
        }

        for (connectPlatformInfo in connectedPlatformInfos) {
            val connectInfoBinding = GamekitAccountInfoConnectItemBinding.inflate(
                layoutInflater, layout, false
            )
            val itemView = connectInfoBinding.root
            var iconRes = "gamekit_float_icon"
            // The icon name is built from the platform string, so "google" looks up
            // gamekit_common_logo_google. The device entry uses gamekit_float_icon instead.
            if (RevealedPlatform.DEVICE != connectPlatformInfo.platform) {
                iconRes =
                    "gamekit_common_logo_" + connectPlatformInfo.platform.platform
            }
            val resId =
                resources.getIdentifier(iconRes, "drawable", this.packageName)
            // getIdentifier returns 0 when no drawable has that name, and then the icon keeps its
            // layout default.
            if (0 != resId) {
                connectInfoBinding.gamekitConnectedIcon.background =
                    ContextCompat.getDrawable(this, resId)
            }
            connectInfoBinding.gamekitConnectedPlatform.text =
                when (val platformStr = connectPlatformInfo.platform.platform) {
                    "facebook", "google", "line", "twitter" -> {
                        if (platformStr.isNotEmpty()) {
                            platformStr.replaceFirst(
                                platformStr[0], Character.toUpperCase(
                                    platformStr[0]
                                )
                            )
                        } else {
                            platformStr
                        }
                    }
                    "qooapp" -> {
                        "QooApp"
                    }
                    "phone" -> {
                        this.getString(R.string.gamekit_hint_phone)
                    }
                    "email" -> {
                        this.getString(R.string.gamekit_hint_email)
                    }
                    else -> {
                        // Any other platform name is upper-cased, for example "vk" becomes "VK".
                        // Locale.ROOT keeps the result the same on devices with locale-specific
                        // casing rules.
                        platformStr.uppercase(Locale.ROOT)
                    }
                }
            // An empty or null uuid means the platform is not linked. Only these rows get a click
            // listener; linked rows are display-only.
            if (TextUtils.isEmpty(connectPlatformInfo.uuid)) {
                connectInfoBinding.gamekitUnconnected.visibility = View.VISIBLE
                itemView.setOnClickListener { turnToConnectPage(connectPlatformInfo.platform) }
            } else {
                connectInfoBinding.gamekitConnectedUsername.visibility = View.VISIBLE
                connectInfoBinding.gamekitConnectedUsername.text =
                    when (connectPlatformInfo.platform) {
                        RevealedPlatform.PHONE -> {
                            PhoneUtil.phoneFormat(connectPlatformInfo.nickname)
                        }
                        RevealedPlatform.QOOAPP -> {
                            // A QooApp nickname that is empty, or is the text "null" after
                            // trimming, shows the guest label instead.
                            if (connectPlatformInfo.nickname.isEmpty() || "null" == connectPlatformInfo.nickname.trim()) {
                                this.resources.getString(R.string.gamekit_guest)
                            } else {
                                connectPlatformInfo.nickname
                            }
                        }
                        else -> {
                            connectPlatformInfo.nickname
                        }
                    }
            }
            layout.addView(itemView)
            // The layout was cleared at the start, so this is true only after the last row is
            // added. For example, with 3 entries childCount reaches 3 on the third pass, and the
            // divider of child index 2 is hidden.
            if (layout.childCount == connectedPlatformInfos.size) {
                val view: View = layout.getChildAt(connectedPlatformInfos.size - 1)
                    .findViewById(R.id.gamekit_bind_divider)
                view.visibility = View.GONE
            }
        }
        // Hides the overlay that getAccountInfo showed. The layout goes to ThemeUtil only after
        // all rows exist.
        isShowLoadingOverlay(false)
        ThemeUtil.refreshAllView(layout)
    }

    /**
     * Logs the tapped platform, then maps it to the matching ConnectPlatform for the bind screen.
     * DEVICE, or any unmapped value, gets an already-rejected promise, so only the otherwise
     * branch runs.
     */
    private fun turnToConnectPage(platform: RevealedPlatform) {
        GAAnalytics.INSTANCE.logEvent(
            "user_center_connect_action", mapOf("link_platform" to platform.platform)
        )
        val bindPromise: PromiseInterface<Player> = when (platform) {
            RevealedPlatform.PHONE -> {
                GameKitFragmentBindActivity.bind(this, ConnectPlatform.PHONE)
            }
            RevealedPlatform.QOOAPP -> {
                GameKitFragmentBindActivity.bind(this, ConnectPlatform.QOOAPP)
            }
            RevealedPlatform.FACEBOOK -> {
                GameKitFragmentBindActivity.bind(this, ConnectPlatform.FACEBOOK)
            }
            RevealedPlatform.GOOGLE -> {
                GameKitFragmentBindActivity.bind(this, ConnectPlatform.GOOGLE)
            }
            RevealedPlatform.LINE -> {
                GameKitFragmentBindActivity.bind(this, ConnectPlatform.LINE)
            }
            RevealedPlatform.VK -> {
                GameKitFragmentBindActivity.bind(this, ConnectPlatform.VK)
            }
            RevealedPlatform.TWITTER -> {
                GameKitFragmentBindActivity.bind(this, ConnectPlatform.TWITTER)
            }
            RevealedPlatform.EMAIL -> {
                GameKitFragmentBindActivity.bind(this, ConnectPlatform.EMAIL)
            }
            else -> {
                Promise.rejectedPromise(Throwable("no platform"))
            }
        }
        bindPromise
            .then {
                ToastUtil.showL(R.string.gamekit_connect_success)
                runOnUiThread {
                    getAccountInfo()
                }
            }
        bindPromise.otherwise { it.printStackTrace() }
    }

    /**
     * If baseGameKit is null, nothing is fetched, no overlay is shown, and the rows stay as they
     * are.
     */
    private fun getAccountInfo() {
        val baseGameKit = GameKitBridge.baseGameKit
        if (baseGameKit != null) {
            isShowLoadingOverlay(true)
            mdebug("getUserPlatformConnects -> getAccountInfo ->")
            // The callbacks replace this list. It starts empty, so a failed fetch still passes an
            // empty list to filter, and the player is told of the failure.
            var connects: List<PlatformConnectionInfo> = ArrayList()
            val fetchPromise = baseGameKit.fetchConnectedPlatforms()
            fetchPromise.then { connects = it }
            fetchPromise.otherwise {
                it.printStackTrace()
                ToastUtil.showL(R.string.gamekit_reason_network_error)
            }
            // Runs after success or failure. It hops to the UI thread because filtering the list
            // leads to the observer rebuilding views.
            fetchPromise.eventually {
                runOnUiThread {
                    mdebug("getUserPlatformConnects -> eventually ->  -> " + Thread.currentThread().name)
                    // Do UI updates unconditionally once the promise settles
                    viewModel?.filter(connects)
                }
            }
        }
    }
}
