/*
 * Caches the views of one pay-history row so PayHistoryAdapter can fill them on every bind without
 * searching the layout again. All fields are looked up once in the constructor from
 * gamekit_pay_history_item.
 */
package com.rennono.gamekit.android.adapter

import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.oasis.sdk.R

class PayHistoryViewHolder : RecyclerView.ViewHolder {

    var packageName: TextView
    var price: TextView
    var time: TextView
    var orderStatus: TextView
    var server: TextView
    var role: TextView
    var payway: TextView
    var orderId: TextView
    var copy: TextView
    /**
     * Detail section the adapter shows or hides depending on whether this row is the expanded one.
     */
    var contentParent: LinearLayout
    /**
     * Tap target whose click listener toggles contentParent.
     */
    var titleParent: RelativeLayout

    constructor(view: View) : super(view) {
        packageName = view.findViewById(R.id.gamekit_pay_name)
        price = view.findViewById(R.id.gamekit_pay_price)
        time = view.findViewById(R.id.gamekit_pay_time)
        orderStatus = view.findViewById(R.id.gamekit_pay_orderstatus)
        server = view.findViewById(R.id.gamekit_pay_server)
        role = view.findViewById(R.id.gamekit_pay_role)
        payway = view.findViewById(R.id.gamekit_pay_payway)
        orderId = view.findViewById(R.id.gamekit_pay_id)
        copy = view.findViewById(R.id.gamekit_pay_copy)
        contentParent = view.findViewById(R.id.gamekit_pay_content_parent)
        titleParent = view.findViewById(R.id.gamekit_pay_title_parent)
    }
}
