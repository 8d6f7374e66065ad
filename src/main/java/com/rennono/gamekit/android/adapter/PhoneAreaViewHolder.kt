/*
 * Caches the views of one phone-area row when it is inflated, so PhoneAreaCodeAdapter can fill in
 * the name, code and flag and toggle the header parts on each bind without looking them up again.
 */
package com.rennono.gamekit.android.adapter

import android.view.View
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.RecyclerView

import com.oasis.sdk.R

class PhoneAreaViewHolder(view: View) : RecyclerView.ViewHolder(view) {

    var recommended: TextView = view.findViewById(R.id.gamekit_phonearea_recommended)
    var all: TextView = view.findViewById(R.id.gamekit_phonearea_all)
    var name: TextView = view.findViewById(R.id.gamekit_phonearea_name)
    var code: TextView = view.findViewById(R.id.gamekit_phonearea_code)
    var icon: AppCompatImageView = view.findViewById(R.id.gamekit_phonearea_icon)
    var divider: View = view.findViewById(R.id.gamekit_phonearea_driver)

    /**
     * The whole row, used as the click target.
     */
    var itemLayout: View = view

}
