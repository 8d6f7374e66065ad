/*
 * Success callback for a login request: it decodes the JSON reply into a GoogleLoginResult and
 * resolves the waiting promise with it, ignoring the rejectable argument.
 */
package com.rennono.gamekit.android.utils.cloud

import com.rennono.gamekit.android.utils.cloud.entity.GoogleLoginResult
import com.rennono.gamekit.entities.JSON
import com.rennono.gamekit.utils.Promise
import com.rennono.gamekit.utils.Rejectable

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.decodeFromJsonElement

internal class GoogleLoginThen(private val promise: Promise<GoogleLoginResult>) :
    (Rejectable, JsonElement) -> Unit {
    override fun invoke(rejectable: Rejectable, element: JsonElement) {
        // The decode target is inferred from the promise type. A reply that does not match makes
        // this call throw, and the promise is not resolved.
        promise.resolve(JSON.stableJSON.decodeFromJsonElement(element))
    }
}
