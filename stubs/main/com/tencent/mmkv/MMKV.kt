// Stand-in for the MMKV key-value store (its native library cannot load on the JVM).
// Only the members MmkvManager calls, kept in Android SharedPreferences.
package com.tencent.mmkv

import android.content.Context
import android.content.SharedPreferences

class MMKV private constructor(private val prefs: SharedPreferences) {

    fun encode(key: String, value: String?): Boolean = prefs.edit().putString(key, value).commit()
    fun encode(key: String, value: Boolean): Boolean = prefs.edit().putBoolean(key, value).commit()
    fun encode(key: String, value: Long): Boolean = prefs.edit().putLong(key, value).commit()

    fun decodeString(key: String, defaultValue: String?): String? = prefs.getString(key, defaultValue)
    fun decodeBool(key: String, defaultValue: Boolean): Boolean = prefs.getBoolean(key, defaultValue)
    fun decodeLong(key: String, defaultValue: Long): Long = prefs.getLong(key, defaultValue)

    fun removeValueForKey(key: String) { prefs.edit().remove(key).commit() }
    fun allKeys(): Array<String> = prefs.all.keys.toTypedArray()

    companion object {
        private lateinit var appContext: Context

        // This only computes the path. Real MMKV creates its store there, while this stub keeps
        // its data in SharedPreferences.
        fun initialize(context: Context): String {
            appContext = context.applicationContext
            return appContext.filesDir.absolutePath + "/mmkv"
        }

        fun mmkvWithID(id: String): MMKV = MMKV(appContext.getSharedPreferences("mmkv_$id", Context.MODE_PRIVATE))
    }
}
