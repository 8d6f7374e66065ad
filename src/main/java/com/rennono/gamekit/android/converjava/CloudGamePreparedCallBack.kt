package com.rennono.gamekit.android.converjava

import com.rennono.gamekit.android.utils.cloud.entity.MicroDeviceInfo

/**
 * Java callback for the cloud-game setup: called with the player's device info once the cloud
 * client is ready.
 */
interface CloudGamePreparedCallBack {
    fun onSuccess(info: MicroDeviceInfo)
}
