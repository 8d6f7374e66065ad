/*
 * Shows a read-only list of game roles in a RecyclerView, one row per GameRole with its level,
 * server id and role name, and attaches no click handling. Rows read data only when bound, so rows
 * already shown change only after a RecyclerView notify call.
 */
package com.rennono.gamekit.android.adapter

import android.app.Activity
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.rennono.gamekit.entities.GameRole
import com.oasis.sdk.R

class RoleConfirmAdapter(var activity: Activity, var data: List<GameRole>) :
    RecyclerView.Adapter<RoleConfirmViewHolder>() {

    override fun onBindViewHolder(holder: RoleConfirmViewHolder, position: Int) {

        val item = data[position]
        // Level is converted to text first because setText with an Int would be taken as a string
        // resource id.
        holder.level.text = item.level.toString()
        holder.server.text = item.serverID
        holder.roleName.text = item.roleName
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RoleConfirmViewHolder {

        val itemview = LayoutInflater.from(activity).inflate(R.layout.gamekit_role_confirm_item, parent, false)

        return RoleConfirmViewHolder(itemview)
    }

    override fun getItemCount(): Int {
        return data.size
    }
}
