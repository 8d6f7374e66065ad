/*
 * Builds the rows of a ListView of earlier logins, one row per LoginHistory in data. getView
 * inflates a fresh row on every call and uses a different layout for the final row. It then fills
 * in a platform icon, a logged-in tag and a display name taken from getDisplayName. Row taps go to
 * whichever OnItemClickListener was set last, and the field is read at tap time, so the listener
 * can be set after the adapter is attached. getItem, getItemId and getCount all read the same data
 * list, and each id equals its position.
 */
package com.ralsalio.gamekit.android.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.ralsalio.gamekit.android.utils.GameKitBridge
import com.ralsalio.gamekit.android.utils.PhoneUtil
import com.ralsalio.gamekit.android.utils.ThemeUtil
import com.ralsalio.gamekit.entities.LoginHistory
import com.ralsalio.gamekit.entities.RevealedPlatform
import com.ralsalio.sdk.R

class LoginHistoryListAdapter(
    var activity: Context,
    var data: List<LoginHistory>
) : BaseAdapter() {

    /**
     * Stays null until setOnItemClickListener is called, and taps before then do nothing.
     */
    private var itemListener: OnItemClickListener<LoginHistory>? = null

    fun setOnItemClickListener(listener: OnItemClickListener<LoginHistory>) {
        this.itemListener = listener
    }

    /**
     * Picks the label for a row: device logins show the guest string, phone logins show the
     * nickname passed through PhoneUtil.phoneFormat, and any platform not matched here shows the
     * nickname as stored.
     */
    private fun getDisplayName(loginHistory: LoginHistory): String {
        return when (loginHistory.platform) {
            RevealedPlatform.DEVICE -> activity.resources.getString(R.string.gamekit_guest)
            RevealedPlatform.PHONE -> PhoneUtil.phoneFormat(loginHistory.nickname)
            RevealedPlatform.QOOAPP -> {
                // A nickname that is empty, or whose trimmed text is the literal word null, falls
                // back to the guest label.
                if (loginHistory.nickname.isEmpty() || "null" == loginHistory.nickname.trim()) {
                    activity.resources.getString(R.string.gamekit_guest)
                } else {
                    loginHistory.nickname
                }
            }
            else -> {
                loginHistory.nickname
            }
        }
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        // convertView is never reused, since a recycled row may carry the other of the two
        // layouts.
        var view: View
        // Only the last position, count minus one, gets the other layout, so with three entries
        // that is position 2. An empty list never reaches this line, since getCount is 0.
        if (position == (count-1)) {
            view = LayoutInflater.from(activity).inflate(R.layout.gamekit_login_history_item_other, parent, false)
        } else {
            view = LayoutInflater.from(activity).inflate(R.layout.gamekit_login_history_item, parent, false)
        }

        ThemeUtil.refreshAllView(view)

        val loginHistory = data[position]

        // The listener is set before the uuid check, so rows that return early still report taps
        // with their LoginHistory.
        view.setOnClickListener {
            itemListener?.onItemClick(it, loginHistory)
        }

        // A uuid of "0" returns the row with no icon, tag or name filled in, which leaves whatever
        // the layout shows by default.
        if (loginHistory.uuid == "0") {
            return view
        }
        // Device logins use the floating icon drawable. Any other platform builds a name from its
        // platform string, so a string of x looks up gamekit_common_logo_x.
        val logoResource = if (RevealedPlatform.DEVICE == loginHistory.platform) {
            "gamekit_float_icon"
        } else {
            "gamekit_common_logo_" + loginHistory.platform.platform
        }
        // getIdentifier returns 0 when no drawable has that name, and the check below then keeps
        // the layout's own icon.
        val platformLogo = activity.resources.getIdentifier(logoResource, "drawable", activity.packageName)
        
        val gameKit = GameKitBridge.baseGameKit
        val player = gameKit?.currentPlayer
        // The tag shows only when a current player exists on the same platform with the same
        // playerId and is not expired. With no base game kit, no row is marked.
        val isLogged = gameKit != null && player != null && player.platform == loginHistory.platform
                && player.playerId == loginHistory.playerId && !player.isExpired()
        view.findViewById<TextView>(R.id.gamekit_login_history_tag).visibility = if (isLogged) View.VISIBLE else View.GONE
        if (isLogged) {
            view.findViewById<TextView>(R.id.gamekit_login_history_tag).text = activity.resources.getString(R.string.gamekit_loggined)
        }

        if (platformLogo != 0) {
            val icon = view.findViewById<ImageView>(R.id.gamekit_login_history_icon)
            val image = ContextCompat.getDrawable(activity, platformLogo)
            icon.background = image
        }
        view.findViewById<TextView>(R.id.gamekit_login_history_account).text = getDisplayName(loginHistory)

        return view
    }

    override fun getItem(position: Int): Any {
        return data[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getCount(): Int {
        return data.size
    }
}
