/*
 * Holds the three text views of one role row, looked up once when the row is inflated, for
 * RoleConfirmAdapter to fill on each bind.
 */
package com.rennono.gamekit.android.adapter

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.oasis.sdk.R

class RoleConfirmViewHolder(view: View) : RecyclerView.ViewHolder(view) {

    var level: TextView = view.findViewById(R.id.gamekit_role_confirm_level)
    var server: TextView = view.findViewById(R.id.gamekit_role_confirm_server)
    var roleName: TextView = view.findViewById(R.id.gamekit_role_confirm_rolename)

}
