package com.telnelix.tv.data

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import java.util.UUID

/**
 * Kind, name and id of this device, as sent with login and presence.
 */
object DeviceInfo {
    fun isTelevision(context: Context): Boolean =
        context.packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)

    fun kind(context: Context): String = if (isTelevision(context)) "tv" else "phone"

    fun name(): String? = Build.MODEL

    /** A random id made once and kept, so it stays the same across runs. */
    fun id(context: Context): String {
        val prefs = context.getSharedPreferences("tv_device", Context.MODE_PRIVATE)
        return prefs.getString("id", null) ?: UUID.randomUUID().toString().also { prefs.edit().putString("id", it).apply() }
    }
}
