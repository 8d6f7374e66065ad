/*
 * Shows the player's recharge records as a list. onCreate picks a layout, sets up the toolbar, a
 * view model and a list adapter, and then calls getPayHistory. getPayHistory fetches the orders
 * through GameKitBridge while a loading overlay is shown. The fetched list reaches the screen only
 * through the view model: updateData feeds the observer, which hands the data to the adapter and
 * redraws it.
 */
package com.rennono.gamekit.android.activity

import android.os.Bundle
import android.view.View
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.rennono.gamekit.android.adapter.OnItemClickListener
import com.rennono.gamekit.android.adapter.PayHistoryAdapter
import com.rennono.gamekit.android.utils.GameKitBridge
import com.rennono.gamekit.android.view.ResizableImageView
import com.rennono.gamekit.android.viewmodel.GameKitViewModel
import com.rennono.gamekit.payment.entities.PayOrder
import com.rennono.gamekit.tracking.GAAnalytics
import com.rennono.gamekit.utils.PromiseInterface
import com.oasis.sdk.R
import kotlin.collections.emptyList

class GameKitPayHistoryActivity : GameKitBaseActivity() {

    private lateinit var viewModel: GameKitViewModel<List<PayOrder>>

    private lateinit var adapter: PayHistoryAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The themed layout is used only when a remote config exists and asks for game style; only
        // that layout has the custom_bg image, which Glide fills from the configured URL.
        if (GameKitBridge.remoteConfig != null && GameKitBridge.remoteConfig!!.isGameStyle) {
            setContentView(R.layout.gamekit_pay_history_custom)
            Glide.with(this)
                .load(GameKitBridge.remoteConfig!!.gameStyleBackgroundURL)
                .into(findViewById<ResizableImageView>(R.id.custom_bg))
        } else {
            setContentView(R.layout.gamekit_pay_history_default)
        }

        initializeToolBar(getString(R.string.gamekit_recharge_record), null, R.drawable.gamekit_common_head_back_new_black)

        viewModel = ViewModelProvider(this).get(GameKitViewModel<List<PayOrder>>().javaClass)
        // This observer is the only path from fetched orders to the adapter; each update replaces
        // the whole list and refreshes every row.
        viewModel.recentData().observe(this, Observer { data ->
            adapter.data = data
            adapter.notifyDataSetChanged()
        })


        adapter = PayHistoryAdapter(this, emptyList())
        adapter.setOnItemClickListener(object : OnItemClickListener<PayOrder> {
            override fun onItemClick(v: View?, t: PayOrder) {
                // items have no click action
            }
        })
        findViewById<RecyclerView>(R.id.gamekit_pay_history_layout).setLayoutManager(LinearLayoutManager(this))
        findViewById<RecyclerView>(R.id.gamekit_pay_history_layout).adapter = adapter

        getPayHistory()
    }

    override fun onResume() {
        // The event is logged on every resume, not just on creation, so returning to this screen
        // counts as another open.
        super.onResume()

        // Tracking
        GAAnalytics.INSTANCE.logEvent("user_center_charge_records_open")
    }

    private fun getPayHistory() {
        isShowLoadingOverlay(true)

        var orderList: List<PayOrder> = ArrayList()
        val promise: PromiseInterface<Array<PayOrder>> = GameKitBridge.baseGameKit.historyOrders
        // += on a var read-only List builds a new list with the array appended and rebinds the
        // captured variable, so the eventually block sees the fetched orders.
        promise.then { orders ->
            orderList += orders
        }
        promise.otherwise {
            // on failure the list stays empty
        }
        // The eventually block runs after success or failure, so the overlay is always cleared;
        // runOnUiThread keeps the view model and adapter changes on the main thread.
        promise.eventually {
            runOnUiThread(Runnable {
                viewModel.updateData(orderList)
                // The first row is set open only when there are one or two orders; for example, 2
                // orders sets openPosition to 0, while 0 or 3 orders leave it unchanged.
                if (orderList.size in 1..2) {
                    adapter.openPosition = 0
                }
                isShowLoadingOverlay(false)
            })
        }
    }
}
