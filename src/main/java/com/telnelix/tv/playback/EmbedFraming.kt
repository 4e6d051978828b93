package com.telnelix.tv.playback

import com.telnelix.tv.domain.EmbedMode
import com.telnelix.tv.domain.embedModeFor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import java.util.concurrent.TimeUnit

/** Finds out whether a page lets our frame page show it, from its response headers. */
object EmbedFraming {
    private val client by lazy {
        OkHttpClient.Builder().callTimeout(6, TimeUnit.SECONDS).build()
    }

    /** The way to show [url] under [parentOrigin]; a page that cannot be asked is framed. */
    suspend fun modeOf(url: String, parentOrigin: String): EmbedMode = withContext(Dispatchers.IO) {
        runCatching {
            client.newCall(Request.Builder().url(url).get().build()).execute().use { response ->
                embedModeFor(
                    response.header("X-Frame-Options"),
                    response.headers("Content-Security-Policy"),
                    parentOrigin,
                )
            }
        }.getOrDefault(EmbedMode.FRAMED)
    }
}
