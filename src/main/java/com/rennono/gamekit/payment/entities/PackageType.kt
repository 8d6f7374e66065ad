/*
 * Serializable package kinds, each tied to a lowercase string, with a lookup that falls back to
 * PACKAGE when nothing matches.
 */
package com.rennono.gamekit.payment.entities

import kotlinx.serialization.Serializable

@Serializable
enum class PackageType(var value: String) {
    PACKAGE("package"),
    PROPS("props"),
    RSS("rss");

    companion object {
        fun getEnumByValue(needle: String): PackageType {
            if (needle.isEmpty()) return PACKAGE

            for (value in values()) {
                // The needle is lowercased before comparing, so "Props" resolves to PROPS.
                if (value.value == needle.lowercase()) {
                    return value
                }
            }

            return PACKAGE
        }
    }
}
