/*
 * Shows payment channels in a RecyclerView, one row per PayChannel. onCreateViewHolder inflates a
 * row and passes it to ThemeUtil.refreshAllView. onBindViewHolder then loads the channel logo with
 * Glide, picks the label text and routes taps to the listener given through
 * setOnItemClickListener. That setter must run before any row can be tapped, because the listener
 * field is lateinit.
 */
package com.rennono.gamekit.android.adapter

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.rennono.gamekit.android.activity.GameKitPaymentChannelActivity
import com.rennono.gamekit.android.utils.ThemeUtil
import com.rennono.gamekit.payment.entities.PayChannel
import com.oasis.sdk.R

class PaymentPackageAdapter(var activity: GameKitPaymentChannelActivity, var data: List<PayChannel>) :
    RecyclerView.Adapter<PaymentGameShopViewHolder>() {

    /**
     * Unset until setOnItemClickListener runs; a tap before then throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var itemListener: OnItemClickListener<PayChannel>

    /**
     * set the clicked callback
     *
     * @param listener OnItemClickListener
     */
    fun setOnItemClickListener(listener: OnItemClickListener<PayChannel>) {
        itemListener = listener
    }

    override fun onBindViewHolder(holder: PaymentGameShopViewHolder, position: Int) {
        val item = data[position]

        // With an empty logo no load is started, and a recycled row's earlier image or pending
        // load is cleared.
        if (item.logo.isNotEmpty()) {
            Glide.with(activity)
                .load(item.logo)
                .into(holder.payWayBg)
        } else {
            Glide.with(activity).clear(holder.payWayBg)
        }

        // subName wins when non-empty: name "Card" with subName "Visa" shows "Visa", while an
        // empty subName falls back to "Card".
        if (item.subName.isNotEmpty()) {
            holder.payWayName.text = item.subName
        } else  {
            holder.payWayName.text = item.name
        }

        // Each bind replaces the row's click handler, so a recycled row reports the item it
        // currently shows.
        holder.layout.setOnClickListener { v -> itemListener.onItemClick(v, item) }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PaymentGameShopViewHolder {

        val itemview =
            LayoutInflater.from(activity).inflate(R.layout.gamekit_payment_package_item, parent, false)

        ThemeUtil.refreshAllView(itemview)

        return PaymentGameShopViewHolder(itemview)
    }

    override fun getItemCount(): Int {
        return data.size
    }
}
