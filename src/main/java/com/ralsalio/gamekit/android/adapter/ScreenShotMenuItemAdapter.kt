/*
 * Builds the rows of a screenshot menu from a list of ScreenShotMenuItem. Each row shows the
 * item's title and a logo drawable looked up by name. Row taps go to the one optional listener
 * stored by setOnItemClickListener.
 */
package com.ralsalio.gamekit.android.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.ralsalio.gamekit.entities.ScreenShotMenuItem
import com.ralsalio.sdk.R

class ScreenShotMenuItemAdapter(var activity: Context, var data: List<ScreenShotMenuItem>) :
    BaseAdapter() {
    private var itemListener: OnItemClickListener<ScreenShotMenuItem>? = null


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
        // Ids are simply positions, so they follow the row and not the item.
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val view = convertView ?: LayoutInflater.from(activity)
            .inflate(R.layout.gamekit_screen_shot_menu_item, parent, false)
        // The drawable is found by name: a logo of "share" looks up
        // gamekit_screen_shot_item_share, and getIdentifier gives 0 when no such drawable exists.
        val identifier = activity.resources.getIdentifier(
            "gamekit_screen_shot_item_${data[position].logo}",
            "drawable",
            activity.packageName
        )
        // The logo background is only assigned when a matching drawable was found.
        if (identifier != 0) {
            view.findViewById<TextView>(R.id.gamekit_screen_shot_menu_item_logo).background =
                ContextCompat.getDrawable(activity, identifier)
        }
        view.findViewById<TextView>(R.id.gamekit_screen_shot_menu_item_title).text = data[position].title
        // The listener is read when the tap happens, so one set after binding still gets it; with
        // none set, the tap does nothing.
        view.setOnClickListener {
            itemListener?.onItemClick(it, data[position])
        }
        return view
    }
}
