/*
 * Stand-in for the Kotlin extensions of Firebase Remote Config (com.google.firebase.remoteconfig.ktx),
 * which no registry here serves: `Firebase.remoteConfig` on the served com.google.firebase.ktx.Firebase
 * and the `remoteConfigSettings { }` builder, over the stand-in FirebaseRemoteConfig.
 */
package com.google.firebase.remoteconfig.ktx

import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings

val Firebase.remoteConfig: FirebaseRemoteConfig
    get() = FirebaseRemoteConfig.getInstance()

fun remoteConfigSettings(init: FirebaseRemoteConfigSettings.Builder.() -> Unit): FirebaseRemoteConfigSettings =
    FirebaseRemoteConfigSettings.Builder().apply(init).build()
