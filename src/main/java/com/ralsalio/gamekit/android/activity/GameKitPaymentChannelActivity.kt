/*
 * Lets the player pick a payment channel and reports the choice through a promise. startSelf
 * stores a new promise and the channel list in the companion, then launches this screen. onCreate
 * reads that list and shows either the channels or a notice when the list is null or empty.
 * Tapping a channel resolves the promise, while the close button or back key rejects it, and both
 * finish the screen. Because this state is static, startSelf has to run first, and only one
 * selection can be pending at a time.
 */
package com.ralsalio.gamekit.android.activity

import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.widget.LinearLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSnapHelper
import androidx.recyclerview.widget.RecyclerView
import com.ralsalio.gamekit.android.adapter.OnItemClickListener
import com.ralsalio.gamekit.android.adapter.PaymentPackageAdapter
import com.ralsalio.gamekit.android.utils.DisplayUtil
import com.ralsalio.gamekit.android.view.GalleryItemDecoration
import com.ralsalio.gamekit.logging.mdebug
import com.ralsalio.gamekit.payment.entities.PayChannel
import com.ralsalio.gamekit.utils.Promise
import com.ralsalio.gamekit.utils.PromiseInterface
import com.ralsalio.sdk.databinding.GamekitPayGameshopBinding

class GameKitPaymentChannelActivity : GameKitBaseActivity() {

    companion object {

        val TAG = GameKitPaymentChannelActivity::class.java.name


        /**
         * Shared between startSelf and the running screen. While it is PENDING, further startSelf
         * calls are refused; once it is resolved or rejected, a new launch replaces it.
         */
        private var activityPromise: Promise<PayChannel>? = null


        private var channelList: List<PayChannel>? = null

        /**
         * 展示支付道具界面 (外部调用方法)
         * @param activity 上下文
         */
        fun startSelf(activity: Activity, channelList: List<PayChannel>): PromiseInterface<PayChannel> {
            // A repeat call while a choice is pending gets its own already rejected promise; the
            // stored promise and the open screen are left untouched.
            if (activityPromise?.state === PromiseInterface.PromiseState.PENDING) {
                mdebug("$TAG-startSelf()- activityPromise.state = ${activityPromise!!.state.name} -> The transaction is in progress. Please do not repeat the operation.")
                val rejected = Promise<PayChannel>()
                rejected.reject(Throwable("The transaction is in progress. Please do not repeat the operation."))
                return rejected
            }
             activityPromise = Promise()
            activity.startActivity(Intent().setClass(activity, GameKitPaymentChannelActivity::class.java))
            Companion.channelList = channelList
            return activityPromise!!
        }

    }

    private val payGameShopBinding: GamekitPayGameshopBinding by lazy {
        GamekitPayGameshopBinding.inflate(layoutInflater)
    }

    private var channelAdapter: PaymentPackageAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(payGameShopBinding.root)
        // Kept invisible but laid out until one of the two branches below makes it visible.
        payGameShopBinding.gamekitPayGameShop.visibility = View.INVISIBLE
        payGameShopBinding.gamekitClose.setOnClickListener {
            onBackKeyClick()
        }
        // 更新UI
        if (channelList.isNullOrEmpty()) {
            showExceptionUI()
        } else {
            updateUI()
        }

    }


    private fun showExceptionUI() {
        mdebug("$TAG -> showExceptionUI()")
        payGameShopBinding.gamekitPayGameShop.visibility = View.VISIBLE
        payGameShopBinding.gamekitPayNotice.visibility = View.VISIBLE
        payGameShopBinding.gamekitPayReload.setOnClickListener {
            mdebug("$TAG -> showExceptionUI -> onClick -> reloadPackage()")
        }
    }

    private fun updateUI() {
        // Local copy of the static list, so the height calculation below works on a non-null
        // value; returns early if it is null.
        val channelList = channelList ?: return
        payGameShopBinding.gamekitPayGameShop.visibility = View.VISIBLE

        // Init recyclerview adapter
        channelAdapter = PaymentPackageAdapter(this, listOf()).apply {
            onItemClickListener = object : OnItemClickListener<PayChannel> {
                override fun onItemClick(v: View?, channel: PayChannel) {
                    // The chosen channel settles the pending promise before the screen closes, so
                    // the caller receives it and startSelf may open the screen again.
                    activityPromise?.resolve(channel)
                    finish()
                }
            }
        }

        payGameShopBinding.gamekitPayChannelList.apply {
            // Landscape shows a horizontal, snapping row. Portrait uses a vertical list whose
            // height fits its items plus padding, capped at 66% of the screen height. For example,
            // with 168 px per item, 64 px padding and a 1920 px screen, 3 channels give 568 px,
            // while 10 channels give 1744 px and are capped at 1267 px.
            if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                LinearSnapHelper().attachToRecyclerView(this)
                // items 间隔
                addItemDecoration(GalleryItemDecoration())
                layoutManager = LinearLayoutManager(this@GameKitPaymentChannelActivity, RecyclerView.HORIZONTAL, false)
            } else {
                layoutManager = LinearLayoutManager(this@GameKitPaymentChannelActivity, RecyclerView.VERTICAL, false)
                val displayMetrics = DisplayUtil.getDisplayMetrics(this@GameKitPaymentChannelActivity)
                val itemPadding = DisplayUtil.dip2px(32f, DisplayUtil.getDisplayMetrics(this@GameKitPaymentChannelActivity).density)
                val itemHeight = DisplayUtil.dip2px(84f, displayMetrics.density)
                val realLinearHeight = channelList.size * itemHeight + itemPadding
                val maxLinearHeight = (0.66 * displayMetrics.heightPixels).toInt()
                val calculateLinearHeight = if (realLinearHeight > maxLinearHeight) {
                    maxLinearHeight
                } else {
                    realLinearHeight
                }
                layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, calculateLinearHeight)
            }
            adapter = channelAdapter
        }
        channelAdapter?.data = channelList
        channelAdapter?.notifyDataSetChanged()
    }

    /**
     * Back is consumed and treated as a cancel; any other key reports unhandled, whatever the base
     * class returned.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        super.onKeyDown(keyCode, event)
        when (keyCode) {
            KeyEvent.KEYCODE_BACK -> {
                onBackKeyClick()
                return true
            }

            else -> return false
        }
    }

    private fun onBackKeyClick() {
        activityPromise?.reject(Throwable("User cancel"))
        finish()
    }

}
