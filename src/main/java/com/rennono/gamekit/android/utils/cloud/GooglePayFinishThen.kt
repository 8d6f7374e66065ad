package com.rennono.gamekit.android.utils.cloud

import com.rennono.gamekit.utils.Promise
import com.rennono.gamekit.utils.Rejectable
import kotlinx.serialization.json.JsonElement

/**
 * Resolves the finish promise with true once the cloud answers.
 */
internal class GooglePayFinishThen(private val promise: Promise<Boolean>) : (Rejectable, JsonElement) -> Unit {
    /**
     * The reply body is ignored; any answer counts as success.
     */
    override fun invoke(rejectable: Rejectable, element: JsonElement) {
        promise.resolve(true)
    }
}
