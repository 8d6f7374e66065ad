/*
 * Binds PayOrder entries into expandable RecyclerView rows for the pay-history screen, each
 * showing goods, price, time and status in a title area and order details in a collapsible
 * section. openPosition tracks the single expanded row, or -1 for none. Tapping a title toggles
 * its own section and asks RecyclerView to rebind the previously open row. A copy control places
 * the order id on the system clipboard and shows a toast.
 */
package com.rennono.gamekit.android.adapter

import android.annotation.SuppressLint
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.rennono.gamekit.android.activity.GameKitPayHistoryActivity
import com.rennono.gamekit.android.utils.ThemeUtil
import com.rennono.gamekit.android.utils.ToastUtil
import com.rennono.gamekit.payment.entities.PayOrder
import com.rennono.gamekit.payment.entities.PurchaseStatus
import com.oasis.sdk.R

import java.text.SimpleDateFormat
import java.util.Locale

class PayHistoryAdapter(var activity: GameKitPayHistoryActivity, var data: List<PayOrder>) : RecyclerView.Adapter<PayHistoryViewHolder>() {

    private var itemListener: OnItemClickListener<PayOrder>? = null
    /**
     * Index of the one expanded row; -1 means every row is collapsed, so at most one detail
     * section is open at a time.
     */
    var openPosition = -1
    fun setOnItemClickListener(itemListener: OnItemClickListener<PayOrder>) {
        this.itemListener = itemListener
    }

    @SuppressLint("SimpleDateFormat")
    override fun onBindViewHolder(holder: PayHistoryViewHolder, position: Int) {
        val payOrder = data[position]
        // Rewards are appended only when present and not "0", so goods "100" with rewards "10"
        // shows "100+10".
        if (payOrder.virtualGoodsRewards.isNotEmpty() && payOrder.virtualGoodsRewards != "0") {
            holder.packageName.text = payOrder.virtualGoods + "+" + payOrder.virtualGoodsRewards
        } else {
            holder.packageName.text = payOrder.virtualGoods
        }

        holder.price.text = payOrder.currency + "  " + payOrder.amount
        // payTime is in seconds and SimpleDateFormat takes milliseconds, so "1" becomes 1000 ms
        // before formatting in the device locale.
        holder.time.text = SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault()).format(payOrder.payTime.toLong() * 1000)

        // Only PURCHASED gets the completed label; every other status shares the one purchased
        // label.
        when (payOrder.channelPurchaseStatus) {
            PurchaseStatus.PURCHASED -> holder.orderStatus.text = activity.getString(R.string.gamekit_order_status_completed)
            else -> {
                holder.orderStatus.text = activity.getString(R.string.gamekit_order_status_purchased)
            }
        }
        holder.server.text = payOrder.gameServer
        holder.role.text = payOrder.roleName
        holder.payway.text = payOrder.channelName
        holder.orderId.text = payOrder.orderId
        holder.copy.setOnClickListener {
            val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            clipboard.setPrimaryClip(ClipData.newPlainText(null, payOrder.orderId))
            ToastUtil.showL(activity.getString(R.string.gamekit_order_id) + payOrder.orderId)
        }
        // Visibility is reset on every bind because recycled holders keep the state of the row
        // they showed before.
        if (openPosition == position) {
            holder.contentParent.visibility = View.VISIBLE
        } else {
            holder.contentParent.visibility = View.GONE
        }
        holder.titleParent.setOnClickListener {
            if (openPosition == position) {
                holder.contentParent.visibility = View.GONE
                openPosition = -1
            } else {
                // The rebind runs on a later layout pass, after openPosition has been moved to
                // this row, so the old row binds as collapsed.
                notifyItemChanged(openPosition)
                holder.contentParent.visibility = View.VISIBLE
                openPosition = position
            }
        }
    }

    /**
     * Theme colours are applied once per created holder, not per bind.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PayHistoryViewHolder {
        val view = LayoutInflater.from(activity).inflate(R.layout.gamekit_pay_history_item, parent, false)

        ThemeUtil.refreshAllView(view)
        return PayHistoryViewHolder(view)
    }

    override fun getItemCount(): Int {
        return data.size
    }

}
