/*
 * Names subscription types with a raw string value; Firebase is the one type defined.
 */
package com.rennono.gamekit.entities

enum class SubscribeType(val raw: String) {
  FIREBASE("firebase")
}
