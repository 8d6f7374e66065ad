/*
 * Creates the RecyclerView rows for the payment-country list in GameKitPaymentChannelActivity from
 * a mutable PayCountry list. Each row is inflated from gamekit_payment_country_item and wrapped in
 * a PaymentCountryViewHolder. The item count follows the list size, so changes to data show after
 * a notify call.
 */
package com.rennono.gamekit.android.adapter

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.rennono.gamekit.android.activity.GameKitPaymentChannelActivity
import com.rennono.gamekit.payment.entities.PayCountry
import com.oasis.sdk.R

class PaymentCountryAdapter(var activity: GameKitPaymentChannelActivity, var data: MutableList<PayCountry>) : RecyclerView.Adapter<PaymentCountryViewHolder>() {
    private var itemListener: OnItemClickListener<PayCountry>? = null

    fun setOnItemClickListener(itemListener: OnItemClickListener<PayCountry>) {
        this.itemListener = itemListener
    }

    override fun onBindViewHolder(holder: PaymentCountryViewHolder, position: Int) {
        val payCountry = data[position]
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PaymentCountryViewHolder {
        // Inflates with attachToRoot false, so the parent's layout params apply while RecyclerView
        // adds the view itself.
        val view = LayoutInflater.from(activity).inflate(R.layout.gamekit_payment_country_item, parent, false)
        return PaymentCountryViewHolder(view)
    }

    override fun getItemCount(): Int {
        return data.size
    }

}
