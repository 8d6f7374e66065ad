/*
 * Supplies screenshot menu entries to an adapter view, each row showing a title and a logo
 * drawable chosen by name at run time. getView reuses convertView when one is given, resolves the
 * drawable from the item's logo key and sends taps to the listener set by setOnItemClickListener.
 * That setter must be called before any row is tapped, because the listener field is lateinit.
 */
package com.rennono.gamekit.android.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.rennono.gamekit.entities.ScreenShotMenuItem
import com.oasis.sdk.R

class ScreenShotMenuItemAdapter(var activity: Context, var data: List<ScreenShotMenuItem>) : BaseAdapter() {

    private lateinit var itemListener: OnItemClickListener<ScreenShotMenuItem>

    /**
     * set the clicked callback
     *
     * @param listener OnItemClickListener
     */
    fun setOnItemClickListener(listener: OnItemClickListener<ScreenShotMenuItem>) {
        itemListener = listener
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

        val itemview = convertView ?: LayoutInflater
            .from(activity)
            .inflate(R.layout.gamekit_screen_shot_menu_item, parent, false)

        // The name is the item's logo key appended to a fixed prefix, so logo "share" looks up
        // drawable gamekit_screen_shot_item_share in this package.
        val resourceId = activity.resources.getIdentifier("gamekit_screen_shot_item_" + data[position].logo ,"drawable" ,activity.packageName)
        // getIdentifier returns 0 when no drawable has that name; then the logo is cleared, so a
        // reused row does not keep the previous item's logo.
        itemview.findViewById<TextView>(R.id.gamekit_screen_shot_menu_item_logo).background =
            if (resourceId != 0) ContextCompat.getDrawable(activity ,resourceId) else null
        itemview.findViewById<TextView>(R.id.gamekit_screen_shot_menu_item_title).text = data[position].title
        // Each call replaces the row's handler, so a reused row reports the item it now shows.
        itemview.setOnClickListener { v -> itemListener.onItemClick(v, data[position]) }

        return itemview
    }
}
