package com.telnelix.tv.data

import android.content.Context
import android.content.SharedPreferences

/**
 * Remembers how far into each movie you got, on this device.
 */
class MovieProgress(context: Context) {

    /**
     * Using the application context avoids holding on to an Activity.
     */
    private val prefs =
        context.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    /** Where to resume this title from (0 = from the start). */
    fun get(titleId: String): Long = prefs.getLong(titleId, 0L)

    /** The stored length of this title (0 if unknown). */
    fun length(titleId: String): Long = prefs.getLong("$titleId$LENGTH_SUFFIX", 0L)

    /**
     * The timestamp is not updated here, so recent() ordering does not change.
     */
    fun set(titleId: String, position: Long) {
        prefs.edit().putLong(titleId, position).apply()
    }

    /**
     * Remember where you are in a title, how long it is, and when it was
     * last watched.
     */
    fun keep(titleId: String, position: Long, length: Long) {
        // One edit commits position, length and timestamp together, so no reader sees a new
        // position with an old length.
        prefs.edit()
            .putLong(titleId, position)
            .putLong("$titleId$LENGTH_SUFFIX", length)
            .putLong("$titleId$AT_SUFFIX", System.currentTimeMillis())
            .apply()
    }

    /**
     * Mark this title as the one you were just in, without saving a position.
     */
    fun touch(titleId: String) {
        prefs.edit()
            .putLong("$titleId$AT_SUFFIX", System.currentTimeMillis())
            .apply()
    }

    /** Which titles were watched most recently, newest first. */
    fun recent(limit: Int = RECENT_LIMIT): List<String> =
        prefs.all
            .mapNotNull { (key, value) ->
                if (key.endsWith(AT_SUFFIX) && value is Long) key.removeSuffix(AT_SUFFIX) to value
                else null
            }
            .sortedByDescending { it.second }
            .take(limit)
            .map { it.first }

    /** Forget a title's position and length. */
    fun clear(titleId: String) {
        // The ".at" timestamp stays, so a cleared title still shows up in recent().
        prefs.edit().remove(titleId).remove("$titleId$LENGTH_SUFFIX").apply()
    }

    private companion object {
        const val FILE = "movie_progress"
        /**
         * recent() finds titles by this suffix.
         */
        const val AT_SUFFIX = ".at"
        const val LENGTH_SUFFIX = ".len"

        const val RECENT_LIMIT = 20
    }
}
