/*
 * Holds one country row's flag image, name text and radio button, found once from the row's view.
 */
package com.rennono.gamekit.android.adapter

import android.view.View
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.oasis.sdk.R

class PaymentCountryViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    var localeFlag: ImageView = itemView.findViewById(R.id.gamekit_pay_selectlocale_flag)
    var localeName: TextView = itemView.findViewById(R.id.gamekit_pay_selectlocale_name)
    var radioButton: RadioButton = itemView.findViewById(R.id.gamekit_pay_selectlocale_radio)
    /**
     * The same root row view as itemView, kept for whole-row handling.
     */
    var layout: View = view
}
