/*
 * Callback that hands a tapped view and the item bound to it back to the adapter's owner.
 */
package com.rennono.gamekit.android.adapter

import android.view.View

interface OnItemClickListener<T> {
    fun onItemClick(v: View?, data: T)
}
