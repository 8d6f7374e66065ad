/*
 * Shows each PayChannel as a RecyclerView row with a logo loaded by Glide and a name, and passes
 * the tapped channel to the listener set through setOnItemClickListener. Holders come from
 * onCreateViewHolder, which inflates the binding and runs ThemeUtil.refreshAllView once per holder
 * rather than once per bind.
 */
package com.ralsalio.gamekit.android.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.ralsalio.gamekit.android.activity.GameKitPaymentChannelActivity
import com.ralsalio.gamekit.android.utils.ThemeUtil
import com.ralsalio.gamekit.payment.entities.PayChannel
import com.ralsalio.sdk.databinding.GamekitPaymentPackageItemBinding

class PaymentPackageAdapter(
    var activity: GameKitPaymentChannelActivity,
    var data: List<PayChannel>,
) : RecyclerView.Adapter<PaymentGameShopViewHolder>() {

    /**
     * The listener is read when a row is tapped, not when it is bound, so setting it after binding
     * still takes effect. While it is null, taps are ignored.
     */
    private var itemListener: OnItemClickListener<PayChannel>? = null

    fun setOnItemClickListener(listener: OnItemClickListener<PayChannel>) {
        this.itemListener = listener
    }

    // 执行绑定事件
    override fun onBindViewHolder(holder: PaymentGameShopViewHolder, position: Int) {
        val item = data[position]
        // An empty logo skips the Glide load and clears a recycled holder's earlier logo.
        // Glide.with(activity) ties the request to that activity's lifecycle.
        if (item.logo.isNotEmpty()) {
            Glide.with(activity).load(item.logo).into(holder.payWayBg)
        } else {
            Glide.with(activity).clear(holder.payWayBg)
        }
        // subName is used when it is non-empty, and name is shown otherwise; for example, an empty
        // subName with name A shows A.
        if (item.subName.isNotEmpty()) {
            holder.payWayName.text = item.subName
        } else {
            holder.payWayName.text = item.name
        }
        holder.layout.root.setOnClickListener { itemListener?.onItemClick(it, item) }
    }

    // 执行创建ViewHolder
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PaymentGameShopViewHolder {
        val binding =
            GamekitPaymentPackageItemBinding.inflate(LayoutInflater.from(activity), parent, false)
        ThemeUtil.refreshAllView(binding.root)
        return PaymentGameShopViewHolder(binding)
    }

    // 元素总数量
    override fun getItemCount(): Int {
        return data.size
    }

}
