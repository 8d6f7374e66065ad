/*
 * Binds PayOrder entries into RecyclerView rows that work as an accordion: each row has a title
 * part and a detail part. At most one row's details are expanded at a time, and openPosition
 * tracks which one. Binding fills in the goods, price, time, status and order fields. It also
 * wires a copy button that puts the order id on the clipboard, and sets the title tap handler that
 * switches which row is expanded.
 */
package com.ralsalio.gamekit.android.adapter

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.ralsalio.gamekit.android.activity.GameKitPayHistoryActivity
import com.ralsalio.gamekit.android.utils.ThemeUtil
import com.ralsalio.gamekit.android.utils.ToastUtil
import com.ralsalio.gamekit.payment.entities.PayOrder
import com.ralsalio.gamekit.payment.entities.PurchaseStatus
import com.ralsalio.sdk.R
import com.ralsalio.sdk.databinding.GamekitPayHistoryItemBinding
import java.text.SimpleDateFormat
import java.util.Locale

class PayHistoryAdapter(
    var activity: GameKitPayHistoryActivity,
    var data: List<PayOrder>,
) : RecyclerView.Adapter<PayHistoryViewHolder>() {

    private var itemListener: OnItemClickListener<PayOrder>? = null

    fun setOnItemClickListener(listener: OnItemClickListener<PayOrder>) {
        this.itemListener = listener
    }

    /**
     * Index of the expanded row, or -1 when every row is collapsed. onBindViewHolder reads it so
     * that recycled holders show the right expanded state.
     */
    var openPosition = -1

    // 执行绑定事件
    override fun onBindViewHolder(holder: PayHistoryViewHolder, position: Int) {
        val payItem = data[position]
        // Rewards are appended after a plus sign unless they are empty or "0", so goods "60" with
        // rewards "6" shows 60+6.
        if (payItem.virtualGoodsRewards.isNotEmpty() && payItem.virtualGoodsRewards != "0") {
            holder.packageName.text =
                payItem.virtualGoods + "+" + payItem.virtualGoodsRewards
        } else {
            holder.packageName.text = payItem.virtualGoods
        }
        holder.price.text = payItem.currency + "  " + payItem.amount
        // payTime is read as seconds and scaled to milliseconds, so "1" becomes 1000 ms. A value
        // that is not a whole number makes toLong throw.
        holder.time.text = SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault())
            .format(payItem.payTime.toLong() * 1000)
        when (payItem.channelPurchaseStatus) {
            PurchaseStatus.PURCHASED -> {
                holder.orderStatus.text = activity.getString(R.string.gamekit_order_status_completed)
            }
            else -> {
                holder.orderStatus.text = activity.getString(R.string.gamekit_order_status_purchased)
            }
        }
        holder.server.text = payItem.gameServer
        holder.role.text = payItem.roleName
        holder.payway.text = payItem.channelName
        holder.orderId.text = payItem.orderId
        holder.copy.setOnClickListener {
            // 获取剪贴板管理器:
            val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            // The clip has no label and holds only the order id. A long toast then shows the id
            // after the order-id string.
            clipboard.setPrimaryClip(ClipData.newPlainText(null, payItem.orderId))
            ToastUtil.showL(activity.getString(R.string.gamekit_order_id) + payItem.orderId)
        }
        if (openPosition == position) {
            holder.contentParent.visibility = View.VISIBLE
        } else {
            holder.contentParent.visibility = View.GONE
        }
        holder.titleParent.setOnClickListener {
            // Tapping the row that is already open collapses it in place and clears openPosition.
            if (openPosition == position) {
                holder.contentParent.visibility = View.GONE
                openPosition = -1
            } else {
                // The previous row is only asked to rebind. By the time that rebind runs,
                // openPosition holds this row, so the old one binds as collapsed. This row is
                // expanded directly on its holder, without a rebind.
                notifyItemChanged(openPosition)
                holder.contentParent.visibility = View.VISIBLE
                openPosition = position
            }
        }
    }

    // 执行创建ViewHolder
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PayHistoryViewHolder {
        val binding = GamekitPayHistoryItemBinding.inflate(LayoutInflater.from(activity), parent, false)
        ThemeUtil.refreshAllView(binding.root)
        return PayHistoryViewHolder(binding)
    }

    // 元素总数量
    override fun getItemCount(): Int {
        return data.size
    }

}
