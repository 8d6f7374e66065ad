/*
 * Serializable wrapper whose products field holds a list of GoogleProduct entries.
 */
package com.rennono.gamekit.android.utils.cloud.entity

import kotlinx.serialization.Serializable

@Serializable
data class GoogleProductResult(
    val products: List<GoogleProduct>,
)
