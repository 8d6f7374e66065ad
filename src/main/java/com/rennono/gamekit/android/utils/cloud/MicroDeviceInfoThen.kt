/*
 * Success callback for the device-info request: it decodes the JSON reply into MicroDeviceInfo and
 * resolves the request's promise.
 */
package com.rennono.gamekit.android.utils.cloud

import com.rennono.gamekit.android.utils.cloud.entity.MicroDeviceInfo
import com.rennono.gamekit.entities.JSON
import com.rennono.gamekit.utils.Promise
import com.rennono.gamekit.utils.Rejectable

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.decodeFromJsonElement

internal class MicroDeviceInfoThen(private val promise: Promise<MicroDeviceInfo>) : (Rejectable, JsonElement) -> Unit {
    override fun invoke(rejectable: Rejectable, element: JsonElement) {
        // A reply that does not match MicroDeviceInfo makes decodeFromJsonElement throw, and the
        // promise is not resolved here.
        promise.resolve(JSON.stableJSON.decodeFromJsonElement(element))
    }
}
