/*
 * Shows the player's recharge order history in a list. onCreate picks either a game-styled layout
 * with a remote background image or the default one. It then wires a view model whose observed
 * data is copied into the list adapter, and calls getPayHistory. That method asks the SDK for
 * history orders. When the request settles, it pushes the collected orders into the view model on
 * the main thread, and the observer then refreshes the adapter.
 */
package com.ralsalio.gamekit.android.activity

import android.os.Bundle
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.ralsalio.gamekit.android.adapter.PayHistoryAdapter
import com.ralsalio.gamekit.android.utils.GameKitBridge
import com.ralsalio.gamekit.android.viewmodel.GameKitViewModel
import com.ralsalio.gamekit.payment.entities.PayOrder
import com.ralsalio.gamekit.tracking.GAAnalytics
import com.ralsalio.sdk.R
import com.ralsalio.sdk.databinding.GamekitPayHistoryCustomBinding
import com.ralsalio.sdk.databinding.GamekitPayHistoryDefaultBinding
import kotlin.jvm.internal.Ref

class GameKitPayHistoryActivity : GameKitBaseActivity() {

    private var viewModel: GameKitViewModel<List<PayOrder>>? = null

    private var adapter: PayHistoryAdapter? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val customStyleDialogBinding = GamekitPayHistoryCustomBinding.inflate(layoutInflater)
        val defaultStyleDialogBinding = GamekitPayHistoryDefaultBinding.inflate(layoutInflater)

        // 设置布局父布局背景图
        if (GameKitBridge.remoteConfig != null && GameKitBridge.remoteConfig?.isGameStyle == true) {
            setContentView(customStyleDialogBinding.root)
            Glide.with(this).load(GameKitBridge.remoteConfig?.gameStyleBackgroundURL).into(customStyleDialogBinding.customBg)
        } else {
            setContentView(defaultStyleDialogBinding.root)
        }

        initializeToolBar(getString(R.string.gamekit_recharge_record), null, rid = R.drawable.gamekit_common_head_back_new_black)

        // Init viewModel
        viewModel = ViewModelProvider(this).get(GameKitViewModel<List<PayOrder>>().javaClass)

        // Each time the view model's data changes, the whole list is replaced and redrawn; the
        // adapter is null-checked because it is only created below.
        viewModel?.recentData()?.observe(this) {
            adapter?.data = it
            adapter?.notifyDataSetChanged()
        }

        // Init recyclerview adapter
        adapter = PayHistoryAdapter(this, listOf()).apply {
            onItemClickListener = PayHistoryItemClickListener()
        }

        findViewById<RecyclerView>(R.id.gamekit_pay_history_layout).apply {
            layoutManager = LinearLayoutManager(this@GameKitPayHistoryActivity)
            adapter = this@GameKitPayHistoryActivity.adapter
        }

        getPayHistory()
    }


    override fun onResume() {
        super.onResume()
        GAAnalytics.INSTANCE.logEvent("user_center_charge_records_open")
    }


    private fun getPayHistory() {
        val baseGameKit = GameKitBridge.baseGameKit ?: return  // 检测SDK是否初始化过了
        isShowLoadingOverlay(true)

        // A mutable holder shared by the success handler and the eventually block. It starts as an
        // empty list, so a failed request still publishes an empty history and clears the overlay.
        val records = Ref.ObjectRef<List<PayOrder>>()
        records.element = ArrayList<PayOrder>()
        baseGameKit.historyOrders.apply {
            then(OrdersThenHandler(records))
            otherwise(OrdersOtherwiseHandler)
            eventually {
                runOnUiThread {
                    viewModel?.updateData(records.element)
                    // One or two orders open the first entry: with 2 records openPosition becomes
                    // 0, while 0 or 3 records leave it unchanged.
                    if (records.element.size <= 2 && records.element.isNotEmpty()) {
                        adapter?.openPosition = 0
                    }
                    isShowLoadingOverlay(false)
                }
            }
        }
    }


}
