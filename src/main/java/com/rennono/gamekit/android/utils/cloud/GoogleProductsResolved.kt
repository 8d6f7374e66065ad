/*
 * Success callback that decodes a JSON reply into `GoogleProductResult` using the shared
 * `stableJSON` settings and resolves the wrapped promise with it; `GoogleProductsRejected` covers
 * the failure path.
 */
package com.rennono.gamekit.android.utils.cloud

import com.rennono.gamekit.android.utils.cloud.entity.GoogleProductResult
import com.rennono.gamekit.entities.JSON
import com.rennono.gamekit.utils.Promise
import com.rennono.gamekit.utils.Rejectable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.decodeFromJsonElement

internal class GoogleProductsResolved(
    private val promise: Promise<GoogleProductResult>
) : (Rejectable, JsonElement) -> Unit {


    override fun invoke(rejectable: Rejectable, json: JsonElement) {
        promise.resolve(
            JSON.stableJSON.decodeFromJsonElement<GoogleProductResult>(
                json
            )
        )
    }

}
