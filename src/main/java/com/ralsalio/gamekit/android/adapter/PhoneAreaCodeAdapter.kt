/*
 * Fills RecyclerView rows with a country name, a dialing code prefixed by a plus sign, and a flag
 * image read from the app's assets. Only the first row shows the recommended, divider and all
 * views. Taps pass the row's PhoneAreaItem to the listener set through setOnItemClickListener.
 */
package com.ralsalio.gamekit.android.adapter

import android.content.Context
import android.graphics.BitmapFactory
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.ralsalio.gamekit.entities.PhoneAreaItem
import com.ralsalio.sdk.databinding.GamekitPhoneareaItemBinding
import java.util.Locale

class PhoneAreaCodeAdapter(
    var activity: Context,
    var data: List<PhoneAreaItem>,
) : RecyclerView.Adapter<PhoneAreaViewHolder>() {

    private var itemListener: OnItemClickListener<PhoneAreaItem>? = null

    fun setOnItemClickListener(listener: OnItemClickListener<PhoneAreaItem>) {
        this.itemListener = listener
    }

    // 执行绑定事件
    override fun onBindViewHolder(holder: PhoneAreaViewHolder, position: Int) {
        val item = data[position]
        // Both branches set visibility because holders are recycled; a holder that once showed
        // position 0 would otherwise keep those header views at a later position.
        if (position == 0) {
            holder.recommended.visibility = View.VISIBLE
            holder.drvier.visibility = View.VISIBLE
            holder.all.visibility = View.VISIBLE
        } else {
            holder.recommended.visibility = View.GONE
            holder.drvier.visibility = View.GONE
            holder.all.visibility = View.GONE
        }
        holder.name.text = item.countryName
        holder.code.text = "+" + item.code
        try {
            // The asset name is the lowercased country code plus .png, so US opens us.png.
            // Locale.ROOT keeps the lowercasing the same in every device locale, and use closes
            // the stream after decoding.
            holder.icon.setImageBitmap(
                activity.assets.open(
                    item.countryCode.lowercase(
                        Locale.ROOT
                    ) + ".png"
                ).use { BitmapFactory.decodeStream(it) }
            )
        } catch (e: Exception) {
            // A missing or unreadable asset clears the image, so a recycled holder does not keep
            // another country's flag.
            holder.icon.setImageBitmap(null)
        }
        // The item is captured at bind time, so a tap reports the entry this holder was last bound
        // to.
        holder.itemLayout.root.setOnClickListener { itemListener?.onItemClick(it, item) }
    }

    // 执行创建ViewHolder
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PhoneAreaViewHolder {
        val binding = GamekitPhoneareaItemBinding.inflate(LayoutInflater.from(activity), parent, false)
        return PhoneAreaViewHolder(binding)
    }

    // 元素总数量
    override fun getItemCount(): Int {
        return data.size
    }

}
