/*
 * Sends the micro-device-info message with an empty payload and returns a fresh promise.
 * MicroDeviceInfoThen decodes the reply and resolves it; MicroDeviceInfoOtherwise rejects it with
 * the send error.
 */
package com.rennono.gamekit.android.utils.cloud

import com.rennono.gamekit.android.utils.cloud.entity.MicroDeviceInfo
import com.rennono.gamekit.android.utils.cloud.message.MassageManager
import com.rennono.gamekit.android.utils.cloud.message.MessageAction
import com.rennono.gamekit.utils.Promise

internal object MicroDeviceInfoRequest : () -> Promise<MicroDeviceInfo> {

    override fun invoke(): Promise<MicroDeviceInfo> {
        // The handlers are attached inside apply, so the promise they capture is the same one the
        // caller receives.
        return Promise<MicroDeviceInfo>().apply {
            MassageManager.sendMessage(
                MessageAction.GET_MICRO_DEVICE_INFO,
                emptyMap<String, String>(),
            ).then(MicroDeviceInfoThen(this))
                .otherwise(MicroDeviceInfoOtherwise(this))
        }
    }
}
