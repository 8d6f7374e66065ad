/*
 * A singleton that puts a full-screen floating menu overlay onto an activity's content and wires
 * up its buttons. The first call to show inflates gamekit_floatingentry, attaches it with
 * addContentView and sets a click listener on each action layout. It then registers with
 * FloatingEntryView, through addButton, the user center and whichever forum, share and service
 * layouts the remote config permits. Later calls to show reuse the stored view and only make it
 * visible, so the listeners keep the activity passed on the first call. hide makes the view
 * INVISIBLE but leaves it attached.
 */
package com.ralsalio.gamekit.android.view

import android.app.Activity
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import com.ralsalio.gamekit.WebURLKit
import com.ralsalio.gamekit.android.RalsalioGameKit
import com.ralsalio.gamekit.android.activity.GameKitPayHistoryActivity
import com.ralsalio.gamekit.android.activity.GameKitWebActivity
import com.ralsalio.gamekit.android.utils.ActivityUtil
import com.ralsalio.gamekit.android.utils.GameKitBridge
import com.ralsalio.gamekit.android.utils.LanguageUtil
import com.ralsalio.gamekit.android.utils.ToastUtil
import com.ralsalio.gamekit.entities.ShareContent
import com.ralsalio.gamekit.entities.SocialPlatform
import com.ralsalio.gamekit.tracking.GAAnalytics
import com.ralsalio.sdk.R

object FloatingEntry {

    /**
     * Set on the first show and checked there so that setup runs only once. Because it is a public
     * var, other code may also read or replace it.
     */
    var view: View? = null

    fun show(activity: Activity) {
        if (view == null) {
            view = LayoutInflater.from(activity).inflate(
                com.ralsalio.sdk.R.layout.gamekit_floatingentry,
                null
            )
            // MATCH_PARENT in both directions makes the overlay cover the window's content area.
            activity.window.addContentView(
                view,
                WindowManager.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
            )

            // The !! is on a view that was just assigned. A lookup fails with an exception if the
            // layout lacks the requested id.
            val floatingEntryView: FloatingEntryView = view!!.findViewById(R.id.floatingEntryView)

            val playerCenterButtonLayout =
                view!!.findViewById<ConstraintLayout>(R.id.floatingActionLayout1)
            playerCenterButtonLayout.findViewById<AppCompatImageButton>(R.id.floatingActionButton1)
                .setOnClickListener {
                    GAAnalytics.INSTANCE.logEvent("FAB_user_center")

                    // User center
                    RalsalioGameKit.showPlayerCenter(activity)

                }
            // This layout is added without any config check, so the user center button is always
            // in the menu.
            floatingEntryView.addButton(playerCenterButtonLayout)

            val payHistoryButtonLayout =
                view!!.findViewById<ConstraintLayout>(R.id.floatingActionLayout2)
            // Only a click listener is set here; this layout is not passed to addButton in this
            // method.
            payHistoryButtonLayout.findViewById<AppCompatImageButton>(R.id.floatingActionButton2)
                .setOnClickListener {
                    activity.startActivity(
                        Intent(
                            activity,
                            GameKitPayHistoryActivity::class.java
                        )
                    )
                }

            val forumButtonLayout =
                view!!.findViewById<ConstraintLayout>(R.id.floatingActionLayout3)
            val remoteConfig = GameKitBridge.remoteConfig
            // Without a remote config, both forum flags fall back to false and no forum button is
            // added.
            val showKtPlayForum = if (remoteConfig != null) {
                remoteConfig.ktplayAllowed
            } else {
                false
            }
            val showPlugForum = if (remoteConfig != null) {
                remoteConfig.plugAllowed
            } else {
                false
            }

            // KtPlay takes precedence. If both flags are true, the single forum button is wired to
            // KtPlay only.
            if (showKtPlayForum) {
                forumButtonLayout.findViewById<AppCompatImageButton>(R.id.floatingActionButton3)
                    .setOnClickListener {
                        GAAnalytics.INSTANCE.logEvent("FAB_forum")
                        // The forum opens only when a game role is known. Otherwise a localized
                        // toast is shown through a context wrapped by LanguageUtil, and nothing
                        // happens when there is no current activity.
                        if (GameKitBridge.getCurrentGameRole() != null) {
                            // bbs
                            RalsalioGameKit.ktPlay.show()
                        } else {
                            ActivityUtil.getCurrentActivity()?.let {
                                // Show a toast indicating that the game has not been logged in
                                val activityContext = LanguageUtil.attachBaseContext(it.baseContext)
                                val notLoginGameToast: String =
                                    activityContext.getString(R.string.gamekit_bbs_not_login_game)
                                ToastUtil.showL(notLoginGameToast)
                            }
                        }
                    }
                floatingEntryView.addButton(forumButtonLayout)
            } else if (showPlugForum) {
                forumButtonLayout.findViewById<AppCompatImageButton>(R.id.floatingActionButton3)
                    .setOnClickListener {
                        GAAnalytics.INSTANCE.logEvent("FAB_forum")
                        // This uses the same role check and toast as the KtPlay branch but opens
                        // plug with show(true).
                        if (GameKitBridge.getCurrentGameRole() != null) {
                            // bbs
                            RalsalioGameKit.plug.show(true)
                        } else {
                            ActivityUtil.getCurrentActivity()?.let {
                                // Show a toast indicating that the game has not been logged in
                                val activityContext = LanguageUtil.attachBaseContext(it.baseContext)
                                val notLoginGameToast: String =
                                    activityContext.getString(R.string.gamekit_bbs_not_login_game)
                                ToastUtil.showL(notLoginGameToast)
                            }
                        }
                    }
                floatingEntryView.addButton(forumButtonLayout)
            }

            val shareButtonLayout =
                view!!.findViewById<ConstraintLayout>(R.id.floatingActionLayout4)
            shareButtonLayout.findViewById<AppCompatImageButton>(R.id.floatingActionButton4)
                .setOnClickListener {
                    GAAnalytics.INSTANCE.logEvent("FAB_share")
                    // Share targets are built at click time from the current remote config, not
                    // the one read during setup, in the order Twitter, Facebook, VK. For example,
                    // with Twitter and VK enabled the array holds two entries in that order. With
                    // no config, share receives an empty array.
                    var contents = emptyArray<ShareContent>()
                    GameKitBridge.remoteConfig?.let {
                        if (it.isShareToTwitter) {
                            val content = ShareContent(SocialPlatform.TWITTER)
                            content.url = it.shareUrlForTwitter
                            contents += arrayOf(content)
                        }
                        if (it.isShareToFacebook) {
                            val content = ShareContent(SocialPlatform.FACEBOOK)
                            content.url = it.shareUrlForFacebook
                            contents += arrayOf(content)
                        }
                        if (it.isShareToVK) {
                            val content = ShareContent(SocialPlatform.VK)
                            content.url = it.shareUrlForVK
                            contents += arrayOf(content)
                        }
                    }
                    // Both result callbacks are registered with empty bodies.
                    val task = RalsalioGameKit.share(activity, contents)
                    task.then { _, _ -> }
                    task.otherwise { _, _ -> }
                }
            // shareButtonAllowed shows the button with its layout icon. Otherwise the first
            // enabled platform among Twitter, Facebook and VK decides whether the button appears
            // and which icon it gets. For example, with shareButtonAllowed false and both Facebook
            // and VK true, the button shows the Facebook icon. A click still shares to every
            // enabled platform.
            val shouldShowShareButton = if (remoteConfig != null) {
                remoteConfig.shareButtonAllowed
            } else {
                false
            }
            if (shouldShowShareButton) {
                floatingEntryView.addButton(shareButtonLayout)
            } else if (GameKitBridge.remoteConfig?.isShareToTwitter == true) {
                floatingEntryView.addButton(shareButtonLayout)
                shareButtonLayout.findViewById<AppCompatImageButton>(R.id.floatingActionButton4)
                    .setImageResource(R.drawable.gamekit_menu_ico_share_twitter)
            } else if (GameKitBridge.remoteConfig?.isShareToFacebook == true) {
                floatingEntryView.addButton(shareButtonLayout)
                shareButtonLayout.findViewById<AppCompatImageButton>(R.id.floatingActionButton4)
                    .setImageResource(R.drawable.gamekit_menu_ico_share_facebook)
            } else if (GameKitBridge.remoteConfig?.isShareToVK == true) {
                floatingEntryView.addButton(shareButtonLayout)
                shareButtonLayout.findViewById<AppCompatImageButton>(R.id.floatingActionButton4)
                    .setImageResource(R.drawable.gamekit_menu_ico_share_vk)
            }

            val servicesButtonLayout =
                view!!.findViewById<ConstraintLayout>(R.id.floatingActionLayout5)
            servicesButtonLayout.findViewById<AppCompatImageButton>(R.id.floatingActionButton5)
                .setOnClickListener {
                    GAAnalytics.INSTANCE.logEvent("FAB_customer")
                    // The unread badge is hidden on tap, before the customer service page opens.
                    servicesButtonLayout.findViewById<TextView>(R.id.floatingActionButton5_flag).visibility =
                        View.GONE
                    GameKitWebActivity.startSelf(
                        activity,
                        WebURLKit.getCustomerServiceUrl()
                    )
                }
            val shouldShowServiceButton = if (remoteConfig != null) {
                remoteConfig.supportAllowed
            } else {
                false
            }
            if (shouldShowServiceButton) {
                // Refresh the unread tips badge whenever the menu opens
                floatingEntryView.registerOpenCallback {
                    val openFlagTextView =
                        servicesButtonLayout.findViewById<TextView>(R.id.floatingActionButton5_flag)
                    val tipsNumber = GameKitBridge.baseGameKit?.tipsNumber ?: 0
                    if (tipsNumber > 0) {
                        openFlagTextView.visibility = View.VISIBLE
                        openFlagTextView.text = tipsNumber.toString()
                    } else {
                        openFlagTextView.visibility = View.GONE
                    }
                }
                val flagTextView =
                    servicesButtonLayout.findViewById<TextView>(R.id.floatingActionButton5_flag)
                // This sets the badge once during setup, with the same rule as the open callback:
                // a positive count shows the number (3 shows "3"), and a null or non-positive
                // count hides the badge.
                GameKitBridge.baseGameKit?.tipsNumber?.takeIf { it > 0 }?.also {
                    flagTextView.visibility = View.VISIBLE
                    flagTextView.text = it.toString()
                } ?: run {
                    flagTextView.visibility = View.GONE
                }
                floatingEntryView.addButton(servicesButtonLayout)
            }

            val menuBgImage =
                view!!.findViewById<AppCompatImageView?>(com.ralsalio.sdk.R.id.gamekit_menu_bg)
            floatingEntryView.setBackgroundView(menuBgImage!!)
        }

        // This runs on every call, so it shows the view both after the first setup and after a
        // hide.
        view?.visibility = View.VISIBLE

    }

    fun hide() {
        // INVISIBLE keeps the overlay attached and laid out, so the next show skips setup and only
        // changes visibility.
        view?.visibility = View.INVISIBLE
    }

}
