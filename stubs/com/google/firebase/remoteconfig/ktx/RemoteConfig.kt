// Stands in for the Firebase Remote Config ktx extensions.
package com.google.firebase.remoteconfig.ktx

import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings

val Firebase.remoteConfig get() = FirebaseRemoteConfig.instance

/**
 * Here the lambda sets fields on the settings object itself, whereas in Firebase ktx it configures
 * a FirebaseRemoteConfigSettings.Builder, which is then built.
 */
fun remoteConfigSettings(init: FirebaseRemoteConfigSettings.() -> Unit) = FirebaseRemoteConfigSettings().apply(init)

operator fun FirebaseRemoteConfig.get(key: String) = getValue(key)
