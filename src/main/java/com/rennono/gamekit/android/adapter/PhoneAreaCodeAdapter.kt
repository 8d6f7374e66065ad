/*
 * Lists phone area codes in a RecyclerView, showing each country's name, its code with a "+"
 * prefix and a flag image read from the app's assets. Only the row at position 0 shows the
 * recommended label, the divider and the all label, which sets it apart from the rest. Taps go to
 * the listener set by setOnItemClickListener, which must be set before any tap because the field
 * is lateinit.
 */
package com.rennono.gamekit.android.adapter

import android.content.Context
import android.graphics.BitmapFactory
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.rennono.gamekit.entities.PhoneAreaItem
import com.oasis.sdk.R

class PhoneAreaCodeAdapter(
    var activity: Context,
    var data: List<PhoneAreaItem>
) :
    RecyclerView.Adapter<PhoneAreaViewHolder>() {

    private lateinit var itemListener: OnItemClickListener<PhoneAreaItem>

    /**
     * set the clicked callback
     *
     * @param listener OnItemClickListener
     */
    fun setOnItemClickListener(listener: OnItemClickListener<PhoneAreaItem>) {
        itemListener = listener
    }

    override fun onBindViewHolder(holder: PhoneAreaViewHolder, position: Int) {
        val item = data[position]

        //first item is the recommended item
        if (position == 0) {
            holder.recommended.visibility = View.VISIBLE
            holder.divider.visibility = View.VISIBLE
            holder.all.visibility = View.VISIBLE
        } else {
            holder.recommended.visibility = View.GONE
            holder.divider.visibility = View.GONE
            holder.all.visibility = View.GONE
        }

        holder.name.text = item.countryName
        // Code 44 displays as "+44".
        holder.code.text = "+" + item.code
        try {
            // The asset name is the lowercased country code plus ".png", so "US" opens "us.png";
            // use closes the stream once decoding ends.
            holder.icon.setImageBitmap(activity.assets.open("${item.countryCode.lowercase()}.png").use { BitmapFactory.decodeStream(it) })
        } catch (e: Exception) {
            // A missing asset throws, and the flag is cleared so that a recycled row does not show
            // another country's flag.
            holder.icon.setImageBitmap(null)
        }

        holder.itemLayout.setOnClickListener { v -> itemListener.onItemClick(v, item) }

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PhoneAreaViewHolder {

        val itemview =
            LayoutInflater.from(activity).inflate(R.layout.gamekit_phonearea_item, parent, false)

        return PhoneAreaViewHolder(itemview)
    }

    override fun getItemCount(): Int {
        return data.size
    }
}
