/*
 * Backs a plain ListView of phone area entries, showing each country name and its plus-prefixed
 * code in one shared layout. Ids are positions, and taps pass the entry at the tapped position to
 * the listener set through setOnItemClickListener.
 */
package com.ralsalio.gamekit.android.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.ralsalio.gamekit.android.utils.ThemeUtil
import com.ralsalio.gamekit.entities.PhoneAreaItem
import com.ralsalio.sdk.R

class PhoneAreaCodeListAdapter(
    var activity: Context,
    var data: List<PhoneAreaItem>
) : BaseAdapter() {

    private var itemListener: OnItemClickListener<PhoneAreaItem>? = null

    fun setOnItemClickListener(listener: OnItemClickListener<PhoneAreaItem>) {
        this.itemListener = listener
    }

    override fun getCount(): Int {
        return data.size
    }

    override fun getItem(position: Int): Any {
        return data[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        // A recycled convertView is reused, so both texts and the listener below are reset on each
        // call.
        val view = convertView ?: LayoutInflater.from(activity)
            .inflate(R.layout.gamekit_phonearea_item, parent, false)
        view.findViewById<TextView>(R.id.gamekit_phonearea_name).text = data[position].countryName
        view.findViewById<TextView>(R.id.gamekit_phonearea_code).text = "+" + data[position].code
        // The entry is looked up in data when the row is tapped, not captured when the row is
        // bound.
        view.setOnClickListener {
            itemListener?.onItemClick(it, data[position])
        }
        // Runs on every call, for reused views as well as fresh ones, after the texts are set.
        ThemeUtil.refreshAllView(view)
        return view
    }
}
