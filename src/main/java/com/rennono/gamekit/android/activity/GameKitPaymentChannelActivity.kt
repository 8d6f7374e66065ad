/*
 * Shows a picker of payment channels and hands the user's choice back through a promise. Callers
 * go through startSelf, which stores the channel list and a fresh promise in companion state and
 * launches the activity; onCreate then reads that shared state. Tapping a channel resolves the
 * promise and finishes the screen, while the close icon or the back key rejects it. A second call
 * while the previous promise is still pending gets an already rejected promise and no new screen.
 * In landscape the list is a horizontal snapping gallery; in portrait it is a vertical list sized
 * to fit its rows.
 */
package com.rennono.gamekit.android.activity

import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSnapHelper
import androidx.recyclerview.widget.RecyclerView
import com.rennono.gamekit.android.adapter.OnItemClickListener
import com.rennono.gamekit.android.adapter.PaymentPackageAdapter
import com.rennono.gamekit.android.utils.DisplayUtil
import com.rennono.gamekit.android.view.GalleryItemDecoration
import com.rennono.gamekit.android.view.IconFontTextView
import com.rennono.gamekit.logging.mdebug
import com.rennono.gamekit.payment.entities.PayChannel
import com.rennono.gamekit.utils.Promise
import com.rennono.gamekit.utils.PromiseInterface
import com.oasis.sdk.R

class GameKitPaymentChannelActivity : GameKitBaseActivity() {
    companion object {
        val TAG = GameKitPaymentChannelActivity::class.java.name
        /**
         * Companion state shared by startSelf and the activity instance. Both must be assigned
         * before onCreate runs, or reading them throws an uninitialized lateinit error.
         */
        private lateinit var channelList: List<PayChannel>
        private lateinit var activityPromise: Promise<PayChannel>
        fun startSelf(activity: Activity, channelList: List<PayChannel>): PromiseInterface<PayChannel> {
            if (::activityPromise.isInitialized) {
                if (activityPromise.state == PromiseInterface.PromiseState.PENDING) {
                    mdebug("$TAG-startSelf()- activityPromise.state = ${activityPromise.state.name} -> The transaction is in progress. Please do not repeat the operation.")
                    // Returns a separate, already rejected promise, so the pending one and its
                    // open screen are left untouched.
                    return Promise<PayChannel>().apply { reject(Throwable("The transaction is in progress. Please do not repeat the operation.")) }
                }
            }
            activityPromise = Promise()
            activity.startActivity(Intent().setClass(activity, GameKitPaymentChannelActivity::class.java))
            // Assigned after startActivity, but onCreate runs later on the main thread, so it
            // still sees this list.
            this.channelList = channelList
            return activityPromise
        }
    }

    private lateinit var channelAdapter: PaymentPackageAdapter
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.gamekit_pay_gameshop)
        // Kept invisible until either updateUI or showExceptionUI chooses what to show.
        findViewById<LinearLayout>(R.id.gamekit_pay_game_shop).visibility = View.INVISIBLE
        findViewById<IconFontTextView>(R.id.gamekit_close).setOnClickListener {onBackKeyClick()}
        // With an empty list the notice is shown instead, and the promise stays pending until the
        // user closes the screen.
        if (channelList.isNotEmpty()) {
            updateUI()
        } else {
            showExceptionUI()
        }
    }

    private fun showExceptionUI() {
        mdebug("$TAG -> showExceptionUI()")
        findViewById<LinearLayout>(R.id.gamekit_pay_game_shop).visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.gamekit_pay_notice).visibility = View.VISIBLE
        findViewById<TextView>(R.id.gamekit_pay_reload).setOnClickListener {
            mdebug("$TAG -> showExceptionUI -> onClick -> reloadPackage()")
        }
    }


    private fun updateUI() {
        findViewById<LinearLayout>(R.id.gamekit_pay_game_shop).visibility = View.VISIBLE
        // Created empty; the real list is set after the layout manager and layout params are in
        // place.
        channelAdapter = PaymentPackageAdapter(this, listOf())
        channelAdapter.setOnItemClickListener(object : OnItemClickListener<PayChannel> {
            override fun onItemClick(v: View?, t: PayChannel) {
                // Resolving before finish means a later back press cannot also reject, since the
                // screen is already gone.
                activityPromise.resolve(t)
                finish()
            }
        })
        if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            val snapHelper = LinearSnapHelper()
            snapHelper.attachToRecyclerView(findViewById<RecyclerView>(R.id.gamekit_pay_channel_list))

            findViewById<RecyclerView>(R.id.gamekit_pay_channel_list).addItemDecoration(
                GalleryItemDecoration()
            )
            findViewById<RecyclerView>(R.id.gamekit_pay_channel_list).layoutManager =
                LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        } else {
            findViewById<RecyclerView>(R.id.gamekit_pay_channel_list).layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
            val displayMetrics = DisplayUtil.getDisplayMetrics(this)
            // Height is 84dp per channel plus 32dp of extra space, so three channels need three
            // 84dp rows plus 32dp.
            val expectedHeight =
                DisplayUtil.dip2px(
                    84f,
                    displayMetrics.density
                ) * channelList.size +
                    DisplayUtil.dip2px(32f, DisplayUtil.getDisplayMetrics(this).density)
            // The list may take at most 66% of the screen height
            val maxHeight =
                displayMetrics.heightPixels * 0.66
            // Caps the height at 66% of the screen. For example, on a 2000px tall screen anything
            // above 1320px is cut to 1320 and the list scrolls.
            val height = if (expectedHeight > maxHeight) {
              maxHeight.toInt()
            } else {
                expectedHeight
            }

            findViewById<RecyclerView>(R.id.gamekit_pay_channel_list).layoutParams =
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height)
        }

        findViewById<RecyclerView>(R.id.gamekit_pay_channel_list).adapter = channelAdapter
        channelAdapter.data = channelList
        channelAdapter.notifyDataSetChanged()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // The base class result is ignored. Back is consumed here, and every other key returns
        // false.
        super.onKeyDown(keyCode, event)
        when (keyCode) {
            KeyEvent.KEYCODE_BACK -> {
                onBackKeyClick()
                return true
            }
        }
        return false
    }

    private fun onBackKeyClick() {
        // Rejecting with "User cancel" lets the caller tell a dismissal apart from a chosen
        // channel.
        activityPromise.reject(Throwable("User cancel"))
        this@GameKitPaymentChannelActivity.finish()
    }
}
