/*
 * Presents the phone area list through a BaseAdapter for adapter-view widgets, showing each
 * country's name and its code with a "+" prefix, without flags or header rows. getView reuses
 * convertView when one is given and inflates a new row otherwise. On every call it fills the row,
 * attaches the click handler and passes the row to ThemeUtil.refreshAllView.
 * setOnItemClickListener must be called before any row is tapped.
 */
package com.rennono.gamekit.android.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import com.rennono.gamekit.android.utils.ThemeUtil
import com.rennono.gamekit.entities.PhoneAreaItem
import com.oasis.sdk.R

class PhoneAreaCodeListAdapter(
    var activity: Context,
    var data: List<PhoneAreaItem>
) :
    BaseAdapter() {

    private lateinit var itemListener: OnItemClickListener<PhoneAreaItem>

    /**
     * set the clicked callback
     *
     * @param listener OnItemClickListener
     */
    fun setOnItemClickListener(listener: OnItemClickListener<PhoneAreaItem>) {
        itemListener = listener
    }
    override fun getCount(): Int {
        return data.size
    }

    override fun getItem(position: Int): Any {
        return data[position]
    }

    /**
     * The position doubles as the id, so an id follows the slot rather than the country when the
     * list changes.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {

        val itemview = convertView ?: LayoutInflater.from(activity).inflate(R.layout.gamekit_phonearea_item, parent, false)
        itemview.findViewById<TextView>(R.id.gamekit_phonearea_name).text = data[position].countryName
        itemview.findViewById<TextView>(R.id.gamekit_phonearea_code).text = "+" + data[position].code
        // The handler reads data[position] at tap time, so it reports whatever list is assigned to
        // data then.
        itemview.setOnClickListener { v -> itemListener.onItemClick(v, data[position]) }
        ThemeUtil.refreshAllView(itemview)
        return itemview
    }
}
