// Stands in for Firebase Remote Config: defaults, overridden on fetchAndActivate from the file -Dremoteconfig.file.
package com.google.firebase.remoteconfig

import java.io.File
import java.util.Properties

class FirebaseRemoteConfigSettings {
    var minimumFetchIntervalInSeconds = 43200L
}

class FirebaseRemoteConfigValue(private val value: String) {
    fun asString() = value
    /**
     * Only "true" in any letter case gives true here; Remote Config also accepts values such as 1,
     * yes or on, and throws on other text.
     */
    fun asBoolean() = value.toBoolean()
}

class FirebaseRemoteConfig {
    private val defaults = HashMap<String, String>()
    private val active = HashMap<String, String>()
    private var settings = FirebaseRemoteConfigSettings()

    fun setConfigSettingsAsync(s: FirebaseRemoteConfigSettings) { settings = s }

    fun setDefaultsAsync(map: Map<String, Any>) = map.forEach { (k, v) -> defaults[k] = v.toString() }

    fun fetchAndActivate(): Boolean {
        val f = File(System.getProperty("remoteconfig.file") ?: return false)
        if (!f.isFile) return false
        Properties().apply { f.reader().use { load(it) } }.forEach { (k, v) -> active[k as String] = v as String }
        return true
    }

    fun getValue(key: String) = FirebaseRemoteConfigValue(active[key] ?: defaults[key] ?: "")

    companion object {
        val instance = FirebaseRemoteConfig()
    }
}
