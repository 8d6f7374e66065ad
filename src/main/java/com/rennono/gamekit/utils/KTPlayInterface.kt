package com.rennono.gamekit.utils

/**
 * Contract for the community overlay: show it and follow whether it is visible.
 */
interface KTPlayInterface {
    fun onStatusChanged(callback: (isShow: Boolean) -> Unit)
    fun onDismiss(callback: () -> Unit)
    fun onShow(callback: () -> Unit)
    fun show()
}
