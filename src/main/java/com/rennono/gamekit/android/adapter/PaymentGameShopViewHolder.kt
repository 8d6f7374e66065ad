/*
 * Holds the views of one payment-channel row, looked up once at creation, so the adapter can set
 * the logo and label and use the whole row as its tap target.
 */
package com.rennono.gamekit.android.adapter

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.oasis.sdk.R

class PaymentGameShopViewHolder(view: View) : RecyclerView.ViewHolder(view) {

    var payWayBg: ImageView = view.findViewById(R.id.gamekit_payment_package_item_channel_img)
    var payWayName: TextView = view.findViewById(R.id.gamekit_payment_package_item_channel_name)

    var layout: View = view

}
