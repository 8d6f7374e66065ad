/*
 * Serializable record of a Facebook login's id, name and token.
 */
package com.rennono.gamekit.android.utils.cloud.entity

import kotlinx.serialization.Serializable

@Serializable
data class FacebookLoginResult(
    val id: String,
    val name: String,
    val token: String,
)
