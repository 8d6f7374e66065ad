package com.rennono.gamekit.android.converjava

import com.rennono.gamekit.utils.PlugInterface

/**
 * Java-side entry to the kit's community plug.
 */
class PlugProxy(private val plug: PlugInterface) {
    fun show(isShowWidgetWhenUnloadSdk: Boolean) = plug.show(isShowWidgetWhenUnloadSdk)
}
