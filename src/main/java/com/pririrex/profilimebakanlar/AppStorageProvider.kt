/*
 * Wraps one private SharedPreferences file as a process-wide singleton. init builds the instance,
 * storage() returns it, and each store or get method maps straight onto a preference edit or read.
 */
package com.pririrex.profilimebakanlar

import android.content.Context
import android.content.SharedPreferences

class AppStorageProvider private constructor(private val prefs: SharedPreferences) {
    /**
     * Every store uses apply(), so the value can be read at once but is written to disk in the
     * background.
     */
    fun storeBoolean(key: String, value: Boolean) = prefs.edit().putBoolean(key, value).apply()
    fun getBoolean(key: String, default: Boolean) = prefs.getBoolean(key, default)
    fun storeInt(key: String, value: Int) = prefs.edit().putInt(key, value).apply()
    /**
     * contains() is checked first, so a missing key gives back default, which may be null, while a
     * stored 0 still comes back as 0.
     */
    fun getInt(key: String, default: Int?): Int? = if (prefs.contains(key)) prefs.getInt(key, 0) else default
    fun storeString(key: String, value: String) = prefs.edit().putString(key, value).apply()
    fun getString(key: String, default: String?) = prefs.getString(key, default)
    /**
     * The value is saved as value.toString(), so reading it back gives that string and not the
     * object.
     */
    fun storeObject(key: String, value: Any) = storeString(key, value.toString())
    fun remove(key: String) = prefs.edit().remove(key).apply()

    companion object {
        // Calling storage() before init throws, because this is lateinit, and calling init again
        // replaces the instance.
        private lateinit var instance: AppStorageProvider
        fun init(context: Context) {
            instance = AppStorageProvider(context.getSharedPreferences("app_storage", Context.MODE_PRIVATE))
        }

        fun storage() = instance
    }
}
