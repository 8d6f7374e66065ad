package com.rennono.gamekit.entities

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Serializer uses the camelCase property names, unlike the snake_case keys read by the secondary
 * constructor.
 */
@Serializable
data class PurchasedStatistics(val beforePurchasedTotal: Double, val currentOrderPrice: Double) {
  /**
   * Absent or non-numeric fields fall back to 0.0 instead of failing, so a partial response still
   * builds an instance.
   */
  constructor(element: JsonElement) : this(
    element.readDouble("before_purchased_total") ?: 0.0,
    element.readDouble("current_order_price") ?: 0.0,
  )
}

// Null when the key is absent or its primitive value is not a number.
private fun JsonElement.readDouble(key: String): Double? =
  if (contains(key)) jsonObject[key]!!.jsonPrimitive.doubleOrNull else null
