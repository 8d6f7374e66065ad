/*
 * Runs the player center screen. onCreate picks a game-styled or default layout from the remote
 * config, caches the current player and sets the unread badge. onResume logs an open event and
 * calls refresh to show or hide each row. refresh reads the cached player but rereads the current
 * game role and remote config on every resume, so rows follow config changes made while the screen
 * was in the background. Taps arrive in onClick, which logs an analytics event for each row and
 * then opens another activity, a web page, a forum view or an account switch.
 */
package com.rennono.gamekit.android.activity

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.bumptech.glide.Glide
import com.rennono.gamekit.WebURLKit
import com.rennono.gamekit.android.OasisGameKit
import com.rennono.gamekit.android.utils.GameKitBridge
import com.rennono.gamekit.android.utils.ToastUtil
import com.rennono.gamekit.android.view.ResizableImageView
import com.rennono.gamekit.entities.Player
import com.rennono.gamekit.entities.RemoteGameConfig
import com.rennono.gamekit.logging.mdebug
import com.rennono.gamekit.tracking.GAAnalytics
import com.oasis.sdk.R
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * 个人中心界面
 */
class GameKitPersonalCenterActivity : GameKitBaseActivity() {

    /**
     * Set once in onCreate and only read afterwards; refresh takes the ID and the reset-password
     * flag from this copy, not from the bridge.
     */
    private var player: Player? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val remoteConfig = GameKitBridge.remoteConfig
        // A null remote config falls back to the default layout. The background image load stays
        // inside this branch because it targets custom_bg, which is looked up only after the
        // game-style layout is set.
        if (remoteConfig != null && remoteConfig.isGameStyle) {
            setContentView(R.layout.gamekit_personal_center_custom)
            Glide.with(this).load(remoteConfig.gameStyleBackgroundURL).into(findViewById<ResizableImageView>(R.id.custom_bg))
        } else {
            setContentView(R.layout.gamekit_personal_center_default)
        }
        val title = getString(R.string.gamekit_playercenter)
        initializeToolBar(title, null, R.drawable.gamekit_common_head_back_new_black)
        player = GameKitBridge.baseGameKit.currentPlayer

        // 获取新闻，判断提示数量
        GameKitBridge.baseGameKit.fetchNews()
        // The badge reflects tipsNumber as read right after fetchNews returns: a count of 3 shows
        // the text 3, and 0 or a negative count hides the badge.
        if (GameKitBridge.baseGameKit.tipsNumber > 0) {
            findViewById<TextView>(R.id.personalCenter_custom_service_unread).visibility = View.VISIBLE
            findViewById<TextView>(R.id.personalCenter_custom_service_unread)
                .text = GameKitBridge.baseGameKit.tipsNumber.toString()
        } else {
            findViewById<TextView>(R.id.personalCenter_custom_service_unread).visibility = View.GONE
        }
    }

    override fun onResume() {
        super.onResume()

        GAAnalytics.INSTANCE.logEvent("user_center_home_open")
        refresh()
    }

    fun onClick(view: View) {
        // The connect row and the title area lead to the same account info screen.
        if (view.id == R.id.personalCenter_connect || view.id == R.id.gamekit_personal_title_parent) {
            GAAnalytics.INSTANCE.logEvent("user_center_home_connect")
            startActivity(Intent().setClass(this, GameKitAccountInfoActivity::class.java))
        } else if (view.id == R.id.personalCenter_switch) {
            GAAnalytics.INSTANCE.logEvent("user_center_home_switch_account")
            // The overlay is shown before the switch starts, and each path below turns it off
            // again, either in eventually or directly when there is no player.
            isShowLoadingOverlay(true)
            // The player is serialized only for the debug log and the emptiness test. With no
            // current player this is null, TextUtils.isEmpty treats it as empty, and the switch is
            // skipped.
            val oldPlayer = GameKitBridge.baseGameKit.currentPlayer?.let { Json.encodeToString(it) }
            if (!TextUtils.isEmpty(oldPlayer)) {
                mdebug("PersonCenterActivity -> SwitchUser -> oldPlayer -> $oldPlayer")
                val switchPromise = GameKitBridge.switchAccount()
                switchPromise.then {
                    mdebug("PersonCenterActivity -> SwitchUser -> then -> ${Thread.currentThread().name}")
                    // finish runs through runOnUiThread, so the screen closes on the main thread
                    // whichever thread the then callback runs on.
                    runOnUiThread {
                        finish()
                        mdebug("PersonCenterActivity -> SwitchUser -> then -> runOnUiThread -> ${Thread.currentThread().name}")
                    }
                }
                // A failed switch only logs; the screen stays open, and eventually still removes
                // the overlay.
                switchPromise.otherwise {
                    mdebug("PersonCenterActivity -> SwitchUser -> otherwise -> ${Thread.currentThread().name}")
                }

                switchPromise.eventually {
                    isShowLoadingOverlay(false)
                    mdebug("PersonCenterActivity -> SwitchUser -> eventually -> ${Thread.currentThread().name}")
                }
            } else {
                isShowLoadingOverlay(false)
            }
        } else if (view.id == R.id.personalCenter_changePassword) {
            GAAnalytics.INSTANCE.logEvent("user_center_home_change_password")
            val intent = Intent(this, GameKitResetPasswordActivity::class.java)
            startActivity(intent)
        } else if (view.id == R.id.personalCenter_chargeHistory) {
            GAAnalytics.INSTANCE.logEvent("user_center_home_charge_history")
            val intent = Intent(this, GameKitPayHistoryActivity::class.java)
            startActivity(intent)
        } else if (view.id == R.id.personalCenter_custom_service) {
            GAAnalytics.INSTANCE.logEvent("user_center_home_server")

            // Hides the badge on screen only. tipsNumber itself is not changed here, so the next
            // onCreate shows the badge again if the count is still above zero.
            findViewById<TextView>(R.id.personalCenter_custom_service_unread).visibility = View.GONE

            GameKitWebActivity.startSelf(this, WebURLKit.getCustomerServiceUrl())
        } else if (view.id == R.id.personalCenter_account_info) {
            GAAnalytics.INSTANCE.logEvent("user_center_home_account_info")
            GameKitWebActivity.startSelf(this, WebURLKit.getAccountInfoUrl())
        } else if (view.id == R.id.personalCenter_bbs) {
            GAAnalytics.INSTANCE.logEvent("user_center_home_forum")
            val remoteConfig: RemoteGameConfig? = GameKitBridge.remoteConfig
            // Both a game role and a remote config are needed before any forum can open; otherwise
            // a toast is shown.
            if (GameKitBridge.currentGameRole == null || remoteConfig == null) {
                // 未登录游戏角色时提示
                ToastUtil.showL(R.string.gamekit_bbs_not_login_game)
            } else {
                // ktPlay takes precedence over plug. When neither flag is set, the tap does
                // nothing beyond the first analytics event.
                if (remoteConfig.ktplayAllowed) {
                    GAAnalytics.INSTANCE.logEvent("user_center_forum_open")
                    OasisGameKit.ktPlay.show()
                } else if (remoteConfig.plugAllowed) {
                    GAAnalytics.INSTANCE.logEvent("user_center_forum_open")
                    OasisGameKit.plug.show(true)
                }
            }
        } else if (view.id == R.id.personalCenter_account_deletion) {
            GAAnalytics.INSTANCE.logEvent("user_center_home_deregister")
            GameKitWebActivity.startSelf(this, WebURLKit.getAccountDeletionUrl())
            // Logs a second event through the bridge, in addition to the analytics event, after
            // the web page is started.
            GameKitBridge.logEvent("delete_account", null, 1)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Fetches news again when the screen is torn down, as onCreate does when it is built.
        GameKitBridge.baseGameKit.fetchNews()
    }

    private fun refresh() {
        // A null player or playerId is printed by the template as the text null after the prefix.
        findViewById<TextView>(R.id.gamekit_personal_text_uid).text = "ID:${player?.playerId}"
        val gameRole = GameKitBridge.currentGameRole
        // A missing role or a blank server name hides the row; a role set later shows it again.
        if (TextUtils.isEmpty(gameRole?.serverName)) {
            findViewById<TextView>(R.id.gamekit_personal_text_roleservername).visibility = View.GONE
        } else {
            findViewById<TextView>(R.id.gamekit_personal_text_roleservername).visibility = View.VISIBLE
            // The text rereads currentGameRole rather than the gameRole local checked above; the
            // elvis operator keeps a null from reaching the TextView.
            findViewById<TextView>(R.id.gamekit_personal_text_roleservername).text =
                GameKitBridge.currentGameRole?.serverName ?: ""
        }
        if (TextUtils.isEmpty(GameKitBridge.currentGameRole?.roleName)) {
            findViewById<TextView>(R.id.gamekit_personal_text_rolename).visibility = View.GONE
        } else {
            findViewById<TextView>(R.id.gamekit_personal_text_rolename).visibility = View.VISIBLE
            findViewById<TextView>(R.id.gamekit_personal_text_rolename).text =
                GameKitBridge.currentGameRole?.roleName ?: ""
        }
        // Only an explicit true shows the row; a null player or a false flag hides it. The same
        // rule applies to each config flag below, so a null remote config hides all of those rows.
        if (player?.enableResetPassword == true) {
            findViewById<ConstraintLayout>(R.id.personalCenter_changePassword).visibility = View.VISIBLE
        } else {
            findViewById<ConstraintLayout>(R.id.personalCenter_changePassword).visibility = View.GONE
        }

        if (GameKitBridge.remoteConfig?.accountSwitchingAllowed == true) {
            findViewById<ConstraintLayout>(R.id.personalCenter_switch).visibility = View.VISIBLE
        } else {
            findViewById<ConstraintLayout>(R.id.personalCenter_switch).visibility = View.GONE
        }

        if (GameKitBridge.remoteConfig?.supportAllowed == true) {
            findViewById<ConstraintLayout>(R.id.personalCenter_custom_service).visibility = View.VISIBLE
        } else {
            findViewById<ConstraintLayout>(R.id.personalCenter_custom_service).visibility = View.GONE
        }
        if (GameKitBridge.remoteConfig?.securityCenterAllowed == true) {
            findViewById<ConstraintLayout>(R.id.personalCenter_account_info).visibility = View.VISIBLE
        } else {
            findViewById<ConstraintLayout>(R.id.personalCenter_account_info).visibility = View.GONE
        }
        if (GameKitBridge.remoteConfig?.forumAllowed == true) {
            findViewById<ConstraintLayout>(R.id.personalCenter_bbs).visibility = View.VISIBLE
            // The divider inside the forum row is turned on only when support is also allowed.
            // This method never sets it to GONE, so otherwise it keeps whatever visibility it
            // already has.
            if (GameKitBridge.remoteConfig?.supportAllowed == true) {
                findViewById<ConstraintLayout>(R.id.personalCenter_bbs).findViewById<View>(R.id.personalCenter_bbs_divider).visibility = View.VISIBLE
            }
        } else {
            findViewById<ConstraintLayout>(R.id.personalCenter_bbs).visibility = View.GONE
        }
    }
}
