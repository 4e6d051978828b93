/*
 * Fetches radio stations for a country, genre and name from the directory and returns them as a
 * list. stations runs the blocking OkHttp call on the IO dispatcher. It builds the URL from
 * baseUrl and radioSearchPath, capped at LIMIT, parses the body as a JSON array, maps each object
 * through radioStationOf and passes the result to distinctStations. A non-success status throws
 * IOException, and a body that is not a JSON array of objects throws from the JSON accessors, so
 * callers see every failure as an exception.
 */
package com.telnelix.tv.data

import com.telnelix.tv.domain.distinctStations
import com.telnelix.tv.domain.radioSearchPath
import com.telnelix.tv.domain.radioStationOf
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * The radio station directory: a bare JSON array of stations at /json/stations/search.
 */
class RadioApi(
    private val baseUrl: String = hostOf("https://all.api.radio-browser.info"),
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build(),
) {
    /** Stations of a country, narrowed by genre tag and name; a name wins over the country. */
    suspend fun stations(country: String?, genre: String?, query: String?): List<RadioStation> =
        withContext(Dispatchers.IO) {
            // Any trailing '/' on the base is dropped before the search path is appended.
            val request = Request.Builder().url(baseUrl.trimEnd('/') + radioSearchPath(country, genre, query, LIMIT)).build()
            // execute blocks the thread, which is why the whole body runs under Dispatchers.IO;
            // use closes the response even when the status check throws.
            val text = client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) throw IOException("HTTP ${response.code}")
                response.body?.string().orEmpty()
            }
            distinctStations(
                Json.parseToJsonElement(text).jsonArray.mapNotNull { element ->
                    val s = element.jsonObject
                    // A field reads as its text, or null when the key is absent or holds JSON
                    // null; a field holding an object or array throws instead.
                    fun field(name: String) = s[name]?.jsonPrimitive?.contentOrNull
                    // Any entry that radioStationOf turns into null is dropped by mapNotNull
                    // rather than failing the whole list.
                    radioStationOf(
                        id = field("stationuuid"),
                        name = field("name"),
                        url = field("url_resolved")?.takeIf { it.isNotBlank() } ?: field("url"),
                        favicon = field("favicon"),
                        country = field("countrycode"),
                        tags = field("tags"),
                        codec = field("codec"),
                        bitrate = s["bitrate"]?.jsonPrimitive?.intOrNull,
                    )
                },
            )
        }

    private companion object {
        /**
         * Passed as the limit to radioSearchPath.
         */
        const val LIMIT = 200
    }
}
