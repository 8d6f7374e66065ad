/*
 * Holds device details as one serializable record, mapping snake_case keys such as os_version onto
 * camelCase properties; manufacturer and language keep their names.
 */
package com.rennono.gamekit.android.utils.cloud.entity

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field is a non-null String without a default, so decoding fails when any key is missing.
 */
@Serializable
data class MicroDeviceInfo(

    @SerialName("os_version")
    val osVersion: String,
    val manufacturer: String,
    @SerialName("device_model")
    val deviceModel: String,
    @SerialName("device_brand")
    val deviceBrand: String,
    @SerialName("android_id")
    val androidId: String,
    @SerialName("ad_id")
    val adId: String,
    val language: String
)
