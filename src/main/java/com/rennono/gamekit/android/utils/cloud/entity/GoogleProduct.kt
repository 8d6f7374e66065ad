/*
 * Serializable product entry holding id, price and title as strings.
 */
package com.rennono.gamekit.android.utils.cloud.entity

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * productId is stored under the serialized key product_id.
 */
@Serializable
data class GoogleProduct(
    @SerialName("product_id")
    val productId: String,
    val price: String,
    val title: String,
)
