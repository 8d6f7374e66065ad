/*
 * Adapts a callback so each call gets the game's stored device info, ignoring the argument; that
 * stored value must be non-null.
 */
package com.rennono.gamekit.android.utils.cloud

import com.rennono.gamekit.android.utils.cloud.entity.MicroDeviceInfo

internal class CloudGameRunWhenPrepared(
    private val block: (MicroDeviceInfo) -> Unit,
    private val game: CloudGame
) : (MicroDeviceInfo) -> Unit {
    override fun invoke(it: MicroDeviceInfo) {
        block(game.microDeviceInfo!!)
    }
}
