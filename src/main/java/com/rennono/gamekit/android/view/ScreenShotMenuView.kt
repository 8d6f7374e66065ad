/*
 * Builds a vertical list menu for a screenshot that offers share and feedback entries depending on
 * the remote config flags, and routes taps on those entries. The constructor reads
 * GameKitBridge.remoteConfig once, fills menu, wraps it in ScreenShotMenuItemAdapter and adds a
 * ListView. Tapping the item tagged share calls share(), which sends imageFilePath to four
 * platforms. Tapping the item tagged feedback runs the callback given to setFeedBackClick. Both
 * the image path and the callback are read at tap time, so they can be set after construction but
 * must be set before the user taps.
 */
package com.rennono.gamekit.android.view

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.ListView
import com.rennono.gamekit.android.OasisGameKit
import com.rennono.gamekit.android.adapter.OnItemClickListener
import com.rennono.gamekit.android.adapter.ScreenShotMenuItemAdapter
import com.rennono.gamekit.android.utils.ActivityUtil
import com.rennono.gamekit.android.utils.DisplayUtil
import com.rennono.gamekit.android.utils.GameKitBridge
import com.rennono.gamekit.android.utils.LanguageUtil
import com.rennono.gamekit.android.utils.ToastUtil
import com.rennono.gamekit.entities.ScreenShotMenuItem
import com.rennono.gamekit.entities.ShareContent
import com.rennono.gamekit.entities.SocialPlatform
import com.oasis.sdk.R

/**
 * Use for ScreenShot menu , it support Feed Back & Share for different Platform
 */
class ScreenShotMenuView : LinearLayout {
    /**
     * Entries in display order; filled only in the constructor, so later config changes do not
     * alter the menu.
     */
    private val menu = mutableListOf<ScreenShotMenuItem>()
    private var imageFilePath: String = ""
    /**
     * Null until setFeedBackClick is called, so a feedback tap before then does nothing.
     */
    private var feedBackFun: (() -> Unit)? = null

    private lateinit var adapter: ScreenShotMenuItemAdapter

    constructor(context: Context) : this(context, null)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        // Labels are read from the current activity's base context as wrapped by LanguageUtil, so
        // they follow that context's language rather than this view's context.
        val baseContext = LanguageUtil.attachBaseContext(ActivityUtil.getCurrentActivity().baseContext);
        // When remote config is null, the menu stays empty and neither the adapter nor the list is
        // created.
        GameKitBridge.remoteConfig?.also { config ->
            if (config.isShareToFacebook) {
                // Share is added first, so when both flags are on it appears above feedback.
                menu.add(ScreenShotMenuItem(
                        "share",
                        baseContext.getString(R.string.gamekit_screenhots_share)))
            }
            if (config.supportAllowed) {
                menu.add(ScreenShotMenuItem(
                        "feedback",
                        baseContext.getString(R.string.gamekit_screenhots_feedback)))
            }
            adapter = ScreenShotMenuItemAdapter(context, menu)
            adapter.setOnItemClickListener(object : OnItemClickListener<ScreenShotMenuItem> {
                override fun onItemClick(v: View?, data: ScreenShotMenuItem) {
                    // The logo field carries the tag strings given when the items were created,
                    // and the click is dispatched by comparing them, so a tag must be renamed in
                    // both places.
                    if (data.logo == "share") {
                        share()
                    } else if (data.logo == "feedback") {
                        feedBackFun?.also { it() }
                    }
                }
            })
            val listView = ListView(context);

            listView.layoutParams = LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
            val drawable = ColorDrawable()
            drawable.color = Color.WHITE
            // A one-dp divider, converted to pixels using the screen density.
            val dividerPx = DisplayUtil.dip2px(1F, resources.displayMetrics.density)
            listView.divider = drawable;
            listView.dividerHeight = dividerPx;
            listView.adapter = adapter;
            addView(listView)
            adapter.notifyDataSetChanged()

        }

    }

    /**
     * Set action after call feed back
     */
    fun setFeedBackClick(action: (() -> Unit)) {
        feedBackFun = action
    }

    fun setImageFilePath(imagePath: String) {
        imageFilePath = imagePath;
    }

    /**
     * Sends the current image path to VK, Facebook, Twitter and Instagram, in that order, through
     * one OasisGameKit.share call and reports the outcome with a long toast.
     */
    fun share() {
        var channels = arrayOf<ShareContent>();

        ShareContent(SocialPlatform.VK).also { sc ->
            sc.imagePath = imageFilePath;
            channels += sc
        }

        ShareContent(SocialPlatform.FACEBOOK).also { sc ->
            sc.imagePath = imageFilePath;
            channels += sc
        }

        ShareContent(SocialPlatform.TWITTER).also { sc ->
            sc.imagePath = imageFilePath;
            channels += sc
        }

        ShareContent(SocialPlatform.INSTAGRAM).also { sc ->
            sc.imagePath = imageFilePath;
            channels += sc
        }



        // Separate success and failure handlers are attached to the same returned promise.
        val promise = OasisGameKit.share(ActivityUtil.getCurrentActivity(), channels)
        promise.then {
            ToastUtil.showL(R.string.gamekit_share_success);
        }
        promise.otherwise {
            ToastUtil.showL(R.string.gamekit_share_failure);
        };
    }

}
