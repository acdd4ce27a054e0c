/*
 * Backs Storage with SharedPreferences: a read returns the stored int or the default, and each
 * write is applied asynchronously.
 */
package com.example.turbo

import android.content.SharedPreferences

/** [Storage] kept in the app's SharedPreferences. */
class PrefsStorage(private val prefs: SharedPreferences) : Storage {
    override fun getInt(key: String, default: Int) = prefs.getInt(key, default)
    override fun putInt(key: String, value: Int) { prefs.edit().putInt(key, value).apply() }
}
