package com.telnelix.tv.data

import android.content.Context

/**
 * Where the sign-in token is kept: preferences private to this app, apart from the settings.
 */
class SecureStore(context: Context) {
    private val prefs = context.getSharedPreferences("tv_secure", Context.MODE_PRIVATE)

    fun getString(key: String): String? = prefs.getString(key, null)

    fun putString(key: String, value: String) = prefs.edit().putString(key, value).apply()

    fun remove(key: String) = prefs.edit().remove(key).apply()
}
