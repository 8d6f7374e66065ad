/*
 * Builds a full-screen floating menu over an activity's content and wires its action buttons to
 * the player center, payment history, forum, share and customer service screens. show() inflates
 * and wires everything only when there is no overlay yet or the activity has changed, and
 * otherwise only makes the overlay visible again. hide() only makes it invisible. Remote config
 * decides which forum handler, share icon and customer-service badge are set up. Layouts 1, 3, 4
 * and 5 can be passed to floatingEntryView.addButton, always in that order, before the background
 * view is set last.
 */
package com.rennono.gamekit.android.view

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
import com.rennono.gamekit.WebURLKit
import com.rennono.gamekit.android.OasisGameKit
import com.rennono.gamekit.android.activity.GameKitPayHistoryActivity
import com.rennono.gamekit.android.activity.GameKitWebActivity
import com.rennono.gamekit.android.utils.ActivityUtil
import com.rennono.gamekit.android.utils.GameKitBridge
import com.rennono.gamekit.android.utils.LanguageUtil
import com.rennono.gamekit.android.utils.ToastUtil
import com.rennono.gamekit.entities.ShareContent
import com.rennono.gamekit.entities.SocialPlatform
import com.rennono.gamekit.tracking.GAAnalytics
import com.oasis.sdk.R

/**
 * This is a single overlay for the process. It is inflated and attached on the first show() in an
 * activity, and later calls with that activity only make it visible again. A show() with another
 * activity takes the overlay off the earlier activity's window and builds it anew on the new one,
 * so the listeners use the activity it shows on.
 */
object FloatingEntry {
  /**
   * The view's context is the activity it was inflated with, which show() compares to detect a
   * change of activity. Reading it from outside before the first show() throws
   * UninitializedPropertyAccessException.
   */
  lateinit var view: View

  /**
   * INVISIBLE keeps the overlay attached and laid out. Before the first show() this does nothing.
   */
  fun hide() {
    if (this::view.isInitialized) {
      view.visibility = View.INVISIBLE
    }
  }

  fun show(activity: Activity) {
    if (!this::view.isInitialized || view.context !== activity) {
      if (this::view.isInitialized) {
        (view.parent as? ViewGroup)?.removeView(view)
      }
      // A null root means the layout params come only from the addContentView call below.
      view = LayoutInflater.from(activity).inflate(R.layout.gamekit_floatingentry, null)
      activity.window.addContentView(
        view, WindowManager.LayoutParams(
          WindowManager.LayoutParams.MATCH_PARENT,
          WindowManager.LayoutParams.MATCH_PARENT
        )
      )

      // The click listeners below capture this call's activity, which is why the overlay is
      // rebuilt whenever the activity changes.
      val floatingEntryView = view.findViewById<FloatingEntryView>(R.id.floatingEntryView)

      view.findViewById<ConstraintLayout>(R.id.floatingActionLayout1).apply {
        findViewById<AppCompatImageButton>(R.id.floatingActionButton1).setOnClickListener {
          GAAnalytics.INSTANCE.logEvent("FAB_user_center")
          OasisGameKit.showPlayerCenter(activity)
        }
        floatingEntryView.addButton(this)
      }
      // This layout gets a click listener but is never passed to addButton.
      view.findViewById<ConstraintLayout>(R.id.floatingActionLayout2).apply {
        findViewById<AppCompatImageButton>(R.id.floatingActionButton2).setOnClickListener {
          activity.startActivity(Intent(activity, GameKitPayHistoryActivity::class.java))
        }
      }
      view.findViewById<ConstraintLayout>(R.id.floatingActionLayout3).apply {
        GameKitBridge.remoteConfig?.let {
          // ktplayAllowed takes precedence over plugAllowed. If neither is set, or there is no
          // remote config, button 3 gets no listener and its layout is not added.
          when {
            it.ktplayAllowed -> {
              findViewById<AppCompatImageButton>(R.id.floatingActionButton3).setOnClickListener {
                GAAnalytics.INSTANCE.logEvent("FAB_forum")
                if (GameKitBridge.currentGameRole != null) {
                  OasisGameKit.ktPlay.show()
                } else {
                  // The toast string is resolved from the current activity's base context, not
                  // from the captured activity.
                  ToastUtil.showL(
                    LanguageUtil.attachBaseContext(ActivityUtil.getCurrentActivity().baseContext).getString(
                      R.string.gamekit_bbs_not_login_game
                    )
                  )
                }
              }
              floatingEntryView.addButton(this)
            }
            it.plugAllowed -> {
              findViewById<AppCompatImageButton>(R.id.floatingActionButton3).setOnClickListener {
                GAAnalytics.INSTANCE.logEvent("FAB_forum")
                if (GameKitBridge.currentGameRole != null) {
                  OasisGameKit.plug.show(true)
                } else {
                  ToastUtil.showL(
                    LanguageUtil.attachBaseContext(ActivityUtil.getCurrentActivity().baseContext).getString(
                      R.string.gamekit_bbs_not_login_game
                    )
                  )
                }
              }
              floatingEntryView.addButton(this)
            }
          }
        }
      }
      view.findViewById<ConstraintLayout>(R.id.floatingActionLayout4).apply {
        findViewById<AppCompatImageButton>(R.id.floatingActionButton4).setOnClickListener {
          GAAnalytics.INSTANCE.logEvent("FAB_share")
          // The share list is built at click time from the remote config as it is then. Without a
          // config, an empty array is passed to share.
          val shareContents = mutableListOf<ShareContent>()
          GameKitBridge.remoteConfig?.let {
            if (it.isShareToTwitter) {
              shareContents.add(ShareContent(SocialPlatform.TWITTER).apply {
                url = it.shareUrlForTwitter
              })
            }
            if (it.isShareToFacebook) {
              shareContents.add(ShareContent(SocialPlatform.FACEBOOK).apply {
                url = it.shareUrlForFacebook
              })
            }
            if (it.isShareToVK) {
              shareContents.add(ShareContent(SocialPlatform.VK).apply {
                url = it.shareUrlForVK
              })
            }
          }
          val promise = OasisGameKit.share(activity, shareContents.toTypedArray())
          promise.then {
            ToastUtil.showL(R.string.gamekit_share_success)
          }
          promise.otherwise {
            println("ShareShareShareShare $it fail")
          }
        }
        GameKitBridge.remoteConfig?.let {
          // shareButtonAllowed keeps the layout's own icon. Otherwise the first enabled platform
          // supplies the icon. For example, with the button flag false, Twitter false and Facebook
          // true, the Facebook icon is used and the layout is added. With no flag set, the layout
          // is not added.
          when {
            it.shareButtonAllowed -> {
              floatingEntryView.addButton(this)
            }
            it.isShareToTwitter -> {
              floatingEntryView.addButton(this)
              findViewById<AppCompatImageButton>(R.id.floatingActionButton4)
                .setImageResource(R.drawable.gamekit_menu_ico_share_twitter)
            }
            it.isShareToFacebook -> {
              floatingEntryView.addButton(this)
              findViewById<AppCompatImageButton>(R.id.floatingActionButton4)
                .setImageResource(R.drawable.gamekit_menu_ico_share_facebook)
            }
            it.isShareToVK -> {
              floatingEntryView.addButton(this)
              findViewById<AppCompatImageButton>(R.id.floatingActionButton4)
                .setImageResource(R.drawable.gamekit_menu_ico_share_vk)
            }
          }
        }
      }
      view.findViewById<ConstraintLayout>(R.id.floatingActionLayout5).apply {
        findViewById<AppCompatImageButton>(R.id.floatingActionButton5).setOnClickListener {
          GAAnalytics.INSTANCE.logEvent("FAB_customer")
          findViewById<TextView>(R.id.floatingActionButton5_flag).visibility = View.GONE
          GameKitWebActivity.startSelf(activity, WebURLKit.customerServiceUrl)
        }
        GameKitBridge.remoteConfig?.let {
          if (it.supportAllowed) {
            // The callback updates the badge each time the menu is opened. For example, tipsNumber
            // 3 shows "3", and 0 hides the badge and clears its text.
            floatingEntryView.registerOpenCallback {
              val flag = findViewById<TextView>(R.id.floatingActionButton5_flag)
              if (GameKitBridge.baseGameKit.tipsNumber > 0) {
                flag.visibility = View.VISIBLE
                flag.text = GameKitBridge.baseGameKit.tipsNumber.toString()
              } else {
                flag.visibility = View.GONE
                flag.text = ""
              }
            }
            // Sets the badge once while building, so it is correct before the first open.
            findViewById<TextView>(R.id.floatingActionButton5_flag).apply {
              if (GameKitBridge.baseGameKit.tipsNumber > 0) {
                visibility = View.VISIBLE
                text = GameKitBridge.baseGameKit.tipsNumber.toString()
              } else {
                visibility = View.GONE
              }
            }
            floatingEntryView.addButton(this)
          }
        }
      }
      floatingEntryView.setBackgroundView(view.findViewById<AppCompatImageView>(R.id.gamekit_menu_bg))
    }

    // This runs on every call, whether or not the overlay was rebuilt, which undoes an earlier
    // hide().
    view.visibility = View.VISIBLE
  }
}
