/*
 * Stand-in for the MMKV key-value store: it keeps MMKVStore's name and calls, and stores through
 * SharedPreferences, because MMKV's native library can't load under Robolectric.
 */
package com.garmeza.warrantynote.util

import android.content.Context
import android.content.SharedPreferences

object MMKVStore {
    private lateinit var prefs: SharedPreferences

    fun init(context: Context) {
        prefs = context.getSharedPreferences("mmkv_store", Context.MODE_PRIVATE)
    }

    fun getString(key: String, defaultValue: String): String =
        prefs.getString(key, defaultValue) ?: defaultValue

    fun putString(key: String, value: String) {
        prefs.edit().putString(key, value).apply()
    }
}
