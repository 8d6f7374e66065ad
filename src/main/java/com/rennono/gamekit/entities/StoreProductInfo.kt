/*
 * Holds a store product's id, display price and title, all as strings.
 */
package com.rennono.gamekit.entities

data class StoreProductInfo(
    val productId: String,
    val price: String,
    val title: String
)
