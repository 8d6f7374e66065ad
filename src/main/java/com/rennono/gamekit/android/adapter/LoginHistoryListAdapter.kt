/*
 * Builds the account-switch list rows from a mutable list of LoginHistory entries, one row per
 * entry, with the last position always inflated from a separate layout. getView fills each row's
 * icon, display name and a "logged in" label by comparing the entry with the current player held
 * by GameKitBridge. Row clicks go to the listener stored by setOnItemClickListener, which must be
 * called before any row is tapped. getDisplayName turns platform-specific nicknames into the text
 * shown.
 */
package com.rennono.gamekit.android.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.rennono.gamekit.android.utils.GameKitBridge
import com.rennono.gamekit.android.utils.PhoneUtil
import com.rennono.gamekit.android.utils.ThemeUtil
import com.rennono.gamekit.entities.LoginHistory
import com.rennono.gamekit.entities.RevealedPlatform
import com.oasis.sdk.R

class LoginHistoryListAdapter(var activity: Context, var data: MutableList<LoginHistory>) : BaseAdapter() {

    /**
     * lateinit, so a row click before setOnItemClickListener throws
     * UninitializedPropertyAccessException instead of being ignored.
     */
    private lateinit var itemListener: OnItemClickListener<LoginHistory>

    fun setOnItemClickListener(itemListener: OnItemClickListener<LoginHistory>) {
        this.itemListener = itemListener
    }

    /**
     * Picks the shown name per platform: phone numbers go through PhoneUtil formatting and device
     * logins always show the guest string. QOOAPP falls back to guest when the nickname is empty
     * or trims to the literal "null", so " null " shows guest while "Ann" shows "Ann".
     */
    private fun getDisplayName(loginHistory: LoginHistory): String? {
        return when (loginHistory.platform) {
            RevealedPlatform.PHONE -> PhoneUtil.phoneFormat(loginHistory.nickname)
            RevealedPlatform.DEVICE -> activity.resources.getString(R.string.gamekit_guest)
            RevealedPlatform.QOOAPP -> {
                if (loginHistory.nickname.isEmpty() || "null" == loginHistory.nickname.trim()) activity.resources.getString(R.string.gamekit_guest) else loginHistory.nickname
            }
            else -> loginHistory.nickname
        }
    }

    /**
     * convertView is never reused: every call inflates a new row, and the last position gets the
     * "other" layout whatever its data.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View? {
        val view = if (position == count - 1) {
            LayoutInflater.from(activity).inflate(R.layout.gamekit_login_history_item_other, parent, false)
        } else {
            LayoutInflater.from(activity).inflate(R.layout.gamekit_login_history_item, parent, false)
        }
        ThemeUtil.refreshAllView(view)
        val history = data[position]
        // The listener is attached before the early return, so rows with uuid "0" stay clickable
        // even though nothing else is bound.
        view.setOnClickListener { clickedView -> itemListener.onItemClick(clickedView, history) }

        if (history.uuid == "0") {
            return view
        }

        val platform = history.platform.platform
        val prefix = "gamekit_common_logo_"
        // Non-device entries resolve a drawable by name, so a platform value "x" looks up
        // "gamekit_common_logo_x".
        val iconName = if (RevealedPlatform.DEVICE == history.platform) "gamekit_float_icon" else prefix + platform
        // getIdentifier returns 0 when no drawable has that name, which the id check below uses to
        // keep the layout's default icon.
        val id = activity.resources.getIdentifier(iconName, "drawable", activity.packageName)

        val loginTagView = view.findViewById<TextView>(R.id.gamekit_login_history_tag)
        loginTagView.visibility = View.GONE
        val baseGameKit = GameKitBridge.baseGameKit
        // The label shows only when platform, playerId and a non-expired state all match the
        // current player; with no current player the platform comparison is against null.
        if (baseGameKit.currentPlayer?.platform == history.platform && baseGameKit.currentPlayer?.playerId == history.playerId && baseGameKit.currentPlayer?.isExpired() != true) {
            view.findViewById<TextView>(R.id.gamekit_login_history_recent_date).text = activity.resources.getString(R.string.gamekit_loggined)
            view.findViewById<TextView>(R.id.gamekit_login_history_recent_date).visibility = View.VISIBLE
        } else {
            view.findViewById<TextView>(R.id.gamekit_login_history_recent_date).visibility = View.GONE
        }
        if (id != 0) {
            view.findViewById<ImageView>(R.id.gamekit_login_history_icon).background = ContextCompat.getDrawable(activity, id)
        }
        view.findViewById<TextView>(R.id.gamekit_login_history_account).text = getDisplayName(history)
        return view
    }

    override fun getItem(position: Int): Any {
        return data[position]
    }

    override fun getCount(): Int {
        return data.size

    }

    /**
     * Ids are just positions, so they are not stable when data is changed.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }
}
