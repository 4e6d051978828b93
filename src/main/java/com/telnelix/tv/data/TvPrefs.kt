package com.telnelix.tv.data

import android.content.Context
import android.content.SharedPreferences
import com.telnelix.tv.domain.SoundMode
import com.telnelix.tv.domain.TvSound

/**
 * App settings, kept in the "tv" shared preferences.
 */
class TvPrefs(context: Context) {
    /**
     * MODE_PRIVATE keeps the file to this app. Every setter uses apply(), which updates memory at
     * once and writes to disk in the background, so a read right after a write sees the new value.
     */
    private val prefs = context.getSharedPreferences("tv", Context.MODE_PRIVATE)

    /** The chosen country, or null. */
    var country: String?
        get() = prefs.getString(KEY_COUNTRY, null)
        set(value) = prefs.edit().putString(KEY_COUNTRY, value).apply()

    /**
     * The chosen category, or null; writing null removes the key, so the getter returns null
     * again.
     */
    var category: String?
        get() = prefs.getString(KEY_CATEGORY, null)
        set(value) = prefs.edit().putString(KEY_CATEGORY, value).apply()

    /** The chosen theme name, or null. */
    var theme: String?
        get() = prefs.getString(KEY_THEME, null)
        set(value) = prefs.edit().putString(KEY_THEME, value).apply()

    /** Fill the screen with the video. Off by default. */
    var fillScreen: Boolean
        get() = prefs.getBoolean(KEY_FILL, false)
        set(value) = prefs.edit().putBoolean(KEY_FILL, value).apply()

    /** Prefer the HD tier when one exists. */
    var preferHd: Boolean
        get() = prefs.getBoolean(KEY_HD, true)
        set(value) = prefs.edit().putBoolean(KEY_HD, value).apply()

    /**
     * On unless turned off; the default true applies while the key is absent.
     */
    var autoServer: Boolean
        get() = prefs.getBoolean(KEY_AUTO_SERVER, true)
        set(value) = prefs.edit().putBoolean(KEY_AUTO_SERVER, value).apply()

    // ---- Radio: volume + EQ -----------------------------------------------

    /** Radio volume, 0.0 (silent) … 1.0 (full, the default). */
    var radioVolume: Float
        get() = prefs.getFloat(KEY_RADIO_VOLUME, 1f)
        set(value) = prefs.edit().putFloat(KEY_RADIO_VOLUME, value).apply()

    /** The chosen EQ preset name, or null. */
    var radioEqPreset: String?
        get() = prefs.getString(KEY_RADIO_EQ, null)
        set(value) = prefs.edit().putString(KEY_RADIO_EQ, value).apply()

    /** User-made custom EQ bands, or null. */
    var radioEqBands: String?
        get() = prefs.getString(KEY_RADIO_EQ_CUSTOM, null)
        set(value) = prefs.edit().putString(KEY_RADIO_EQ_CUSTOM, value).apply()

    /** Whether the first-launch TV tour has been shown/finished. */
    var tvTourSeen: Boolean
        get() = prefs.getBoolean(KEY_TV_TOUR_SEEN, false)
        set(value) = prefs.edit().putBoolean(KEY_TV_TOUR_SEEN, value).apply()

    /** Whether the first-launch Radio tour has been shown/finished. */
    var radioTourSeen: Boolean
        get() = prefs.getBoolean(KEY_RADIO_TOUR_SEEN, false)
        set(value) = prefs.edit().putBoolean(KEY_RADIO_TOUR_SEEN, value).apply()

    /** The TV audio mode and the separate 3D effect. */
    var tvSound: TvSound
        get() = TvSound(
            SoundMode.named(prefs.getString(KEY_SOUND_MODE, null)),
            prefs.getBoolean(KEY_SOUND_3D, false),
        )
        set(value) = prefs.edit()
            .putString(KEY_SOUND_MODE, value.mode.name)
            .putBoolean(KEY_SOUND_3D, value.is3d)
            .apply()

    /** Whether we've asked for the notification permission before. */
    var notificationsAsked: Boolean
        get() = prefs.getBoolean(KEY_NOTIFICATIONS_ASKED, false)
        set(value) = prefs.edit().putBoolean(KEY_NOTIFICATIONS_ASKED, value).apply()

    /** The id of the last channel watched, or null. */
    var lastChannelId: String?
        get() = prefs.getString(KEY_LAST_CHANNEL, null)
        set(value) = prefs.edit().putString(KEY_LAST_CHANNEL, value).apply()

    /**
     * These strings are the stored keys; changing one makes existing installs read the default
     * instead of their saved value.
     */
    private companion object {
        const val KEY_AUTO_SERVER = "auto_server"
        const val KEY_CATEGORY = "category"
        const val KEY_COUNTRY = "country"
        // The key differs from the property name; keep it as is, or saved fill choices fall back
        // to false.
        const val KEY_FILL = "fill_screen_v2"
        const val KEY_HD = "prefer_hd"
        const val KEY_THEME = "theme"
        const val KEY_RADIO_VOLUME = "radio_volume"
        const val KEY_RADIO_EQ = "radio_eq"
        const val KEY_RADIO_EQ_CUSTOM = "radio_eq_custom"
        const val KEY_TV_TOUR_SEEN = "tv_tour_seen"
        const val KEY_RADIO_TOUR_SEEN = "radio_tour_seen"
        const val KEY_SOUND_MODE = "tv_sound_mode"
        const val KEY_SOUND_3D = "tv_sound_3d"
        const val KEY_NOTIFICATIONS_ASKED = "notifications_asked"
        const val KEY_LAST_CHANNEL = "last_channel"
    }
}
