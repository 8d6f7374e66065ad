/*
 * Completes the caller's Boolean promise with true once the detail-page message gets a reply; the
 * reply's content is never read.
 */
package com.rennono.gamekit.android.utils.cloud

import com.rennono.gamekit.utils.Promise
import com.rennono.gamekit.utils.Rejectable
import kotlinx.serialization.json.JsonElement

internal class ShowGooglePlayAppDetailResolve(
    private val promise: Promise<Boolean>
) : (
    Rejectable, JsonElement
) -> Unit {
    override fun invoke(
        rejectable: Rejectable,
        reply: JsonElement
    ) {
        promise.resolve(true)
    }
}
