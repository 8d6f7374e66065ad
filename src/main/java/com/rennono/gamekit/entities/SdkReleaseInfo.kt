/*
 * Constant SDK release metadata; version simply returns SDK_VERSION.
 */
package com.rennono.gamekit.entities

object SdkReleaseInfo {
    const val SDK_RELEASE_DATE = "2023-12-18"

    const val SDK_VERSION = "7.17.16"

    val version: String
        get() = SDK_VERSION
}
