package com.telnelix.tv.data

import com.telnelix.tv.domain.FoundEpisode
import java.io.IOException
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

// Thin HTTP client for the TV endpoints. Signed requests carry the account
// token as `Authorization: Bearer`. Responses use the { data, meta } / { error }
// envelopes.
class TvApi(
    private val baseUrl: String,
    private val token: () -> String?,
    // Called with the error whenever a signed request is answered with 401 or 403.
    private val onAuthProblem: (ApiException) -> Unit = {},
    // Describes this device; sent with presence and login when set.
    private val deviceKind: String? = null,
    private val deviceName: String? = null,
    // Stable per-device id; sent with presence and login when set.
    private val deviceId: String? = null,
    // Defaults to 15 s connect and 30 s read timeouts.
    internal val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build(),
) {
    private val json = Json { ignoreUnknownKeys = true }

    private val channelList = Envelope.serializer(ListSerializer(Channel.serializer()))

    private val jsonType = "application/json; charset=utf-8".toMediaType()

    // A title's subtitle file. Any transport error, non-2xx answer or body
    // larger than MAX_SUBTITLE_BYTES yields null.
    suspend fun subtitle(titleId: String): String? =
        withContext(Dispatchers.IO) {
            runCatching {
                val request =
                    Request.Builder()
                        .url(baseUrl.trimEnd('/') + "/tv/subtitle/" + encode(titleId))
                        .build()
                client.newCall(request).execute().use { response ->
                    val body = response.body?.takeIf { response.isSuccessful }
                        ?: return@runCatching null
                    if (body.contentLength() > MAX_SUBTITLE_BYTES) return@runCatching null
                    body.string().takeIf { it.length <= MAX_SUBTITLE_BYTES }
                }
            }.getOrNull()
        }

    // A subtitle referenced by a page, fetched with that page's referrer and
    // user agent when given. Any failure or oversized body yields null.
    suspend fun pageSubtitle(
        url: String,
        referrer: String?,
        userAgent: String?,
    ): String? =
        withContext(Dispatchers.IO) {
            runCatching {
                val request =
                    Request.Builder().url(url).apply {
                        if (referrer != null) header("Referer", referrer)
                        if (userAgent != null) header("User-Agent", userAgent)
                    }.build()
                client.newCall(request).execute().use { response ->
                    val body = response.body?.takeIf { response.isSuccessful }
                        ?: return@runCatching null
                    if (body.contentLength() > MAX_SUBTITLE_BYTES) return@runCatching null
                    body.string().takeIf { it.length <= MAX_SUBTITLE_BYTES }
                }
            }.getOrNull()
        }

    suspend fun summary(): Summary = get("/tv/summary", Envelope.serializer(Summary.serializer())).data

    // All channels of one country, paged until meta.total is reached, a page
    // comes back empty, or MAX_PAGES pages have been fetched.
    suspend fun countryChannels(country: String): List<Channel> {
        val out = mutableListOf<Channel>()
        repeat(MAX_PAGES) { page ->
            val offset = page * PAGE_SIZE
            val env = get("/tv/channels?country=$country&limit=$PAGE_SIZE&offset=$offset", channelList)
            out += env.data
            if (out.size >= (env.meta?.total ?: 0) || env.data.isEmpty()) return out
        }
        return out
    }

    suspend fun search(query: String): List<Channel> =
        get("/tv/channels?q=${encode(query)}&limit=$SEARCH_LIMIT", channelList).data

    // Combined search; a 404 falls back to the channel search.
    suspend fun searchEverywhere(query: String): SearchResult =
        try {
            send("GET", "/tv/search?q=${encode(query)}", null, SearchResult.serializer())
        } catch (e: ApiException) {
            if (e.status == 404) SearchResult(search(query)) else throw e
        }

    // The movies shelf; a 404 yields an empty shelf.
    suspend fun movies(): MoviesShelf =
        try {
            send("GET", "/tv/movies", null, MoviesShelf.serializer())
        } catch (e: ApiException) {
            if (e.status == 404) MoviesShelf() else throw e
        }

    // Adds a private movie source. The server may take a while, so this call
    // gets a longer read timeout.
    suspend fun addMovie(link: String, section: String): Channel =
        send(
            method = "POST",
            path = "/tv/movies/mine",
            body = buildJsonObject {
                put("link", link)
                put("section", section)
            }.toString(),
            dataSerializer = Channel.serializer(),
            readTimeoutSeconds = ADD_MOVIE_TIMEOUT_SECONDS,
        )

    suspend fun removeMovie(id: String) {
        send("DELETE", "/tv/movies/mine/${encode(id)}", null, JsonElement.serializer())
    }

    // Featured channels; a 404 yields an empty list.
    suspend fun featured(): List<Channel> =
        try {
            get("/tv/featured", channelList).data
        } catch (e: ApiException) {
            if (e.status == 404) emptyList() else throw e
        }

    // Suggestions for a query, narrowed to a country when a two-letter code
    // is given; a 404 yields an empty list.
    suspend fun suggest(
        query: String,
        country: String,
    ): List<Channel> =
        try {
            val countryFilter = if (country.length == COUNTRY_CODE_LENGTH) "&country=${encode(country)}" else ""
            get("/tv/suggest?q=${encode(query)}$countryFilter", channelList).data
        } catch (e: ApiException) {
            if (e.status == 404) emptyList() else throw e
        }

    // Asks for a channel; `channelId` is sent when the request refers to a
    // known channel.
    suspend fun askForChannel(
        query: String,
        channelId: String?,
    ): ChannelRequest {
        val payload =
            buildJsonObject {
                put("query", query.trim())
                if (channelId != null) put("channelId", channelId)
            }
        return send("POST", "/tv/requests", payload.toString(), ChannelRequest.serializer())
    }

    // Adds the channel of a resolved request.
    suspend fun addToGrid(requestId: String): AddedChannel =
        send("POST", "/tv/requests/${encode(requestId)}/add", "{}", AddedChannel.serializer())

    // The user's own channel requests.
    suspend fun myRequests(): List<ChannelRequest> =
        send("GET", "/tv/requests/mine", null, ListSerializer(ChannelRequest.serializer()))

    // Reports the episodes found on a series page; returns how many the
    // server added.
    suspend fun reportSeasonEpisodes(
        seriesId: String,
        page: String,
        found: List<FoundEpisode>,
    ): Int {
        val body = buildJsonObject {
            put("page", page)
            put(
                "episodes",
                JsonArray(
                    found.map { f ->
                        buildJsonObject {
                            put("number", f.number)
                            put("url", f.url)
                        }
                    },
                ),
            )
        }
        return send(
            "POST",
            "/tv/titles/${encode(seriesId)}/season-episodes",
            body.toString(),
            SeasonEpisodesAnswer.serializer(),
        ).added
    }

    // Channel details for the given ids, requested in chunks of IDS_PER_REQUEST.
    suspend fun channelsByIds(ids: List<String>): List<Channel> {
        val out = mutableListOf<Channel>()
        for (chunk in ids.chunked(IDS_PER_REQUEST)) {
            val joinedIds = chunk.joinToString(",")
            out += get("/tv/channels?ids=${encode(joinedIds)}&limit=$PAGE_SIZE", channelList).data
        }
        return out
    }

    // Programme guide for a channel.
    suspend fun guide(channelId: String): Guide =
        send("GET", "${encode(channelId)}", null, Guide.serializer())

    // ── adult profile ───────────────────────────────────────────────────

    suspend fun adultStatus(): AdultStatus =
        send("GET", "/tv-account/adult", null, AdultStatus.serializer())

    suspend fun setAdultPin(
        password: String,
        pin: String,
    ): AdultStatus =
        send(
            "PUT",
            "/tv-account/adult/pin",
            buildJsonObject {
                put("password", password)
                put("pin", pin)
            }.toString(),
            AdultStatus.serializer(),
        )

    suspend fun removeAdultPin(password: String): AdultStatus =
        send(
            "DELETE",
            "/tv-account/adult/pin",
            buildJsonObject { put("password", password) }.toString(),
            AdultStatus.serializer(),
        )

    // Exchanges the PIN for an unlock token, which adultChannels sends on
    // ADULT_HEADER.
    suspend fun unlockAdult(pin: String): AdultUnlock =
        send(
            "POST",
            "/tv-account/adult/unlock",
            buildJsonObject { put("pin", pin) }.toString(),
            AdultUnlock.serializer(),
        )

    suspend fun adultChannels(adultToken: String): List<Channel> =
        request(
            "GET", "/tv/adult/channels?limit=$PAGE_SIZE", null, channelList,
            signed = true, extraHeaders = mapOf(ADULT_HEADER to adultToken),
        ).data

    // ── account ─────────────────────────────────────────────────────────
    // Registration and login are sent unsigned.

    suspend fun register(
        email: String,
        password: String,
    ): AuthResult =
        send(
            "POST",
            "/tv-account/register",
            credentials(email, password),
            AuthResult.serializer(),
            signed = false,
        )

    suspend fun login(
        email: String,
        password: String,
    ): AuthResult =
        send(
            "POST",
            "/tv-account/login",
            credentials(email, password),
            AuthResult.serializer(),
            signed = false,
        )

    suspend fun logout() {
        send("POST", "/tv-account/logout", "{}", JsonElement.serializer())
    }

    suspend fun me(): AccountOverview =
        send("GET", "/tv-account/me", null, AccountOverview.serializer())

    // Removes a device from the account.
    suspend fun removeDevice(id: String): Devices =
        send(
            "DELETE",
            "/tv-account/devices/${encode(id)}",
            null,
            Devices.serializer(),
        )

    suspend fun billingCheckout(period: String): CheckoutLink =
        send(
            "POST",
            "/tv-account/billing/checkout",
            buildJsonObject { put("period", period) }.toString(),
            CheckoutLink.serializer(),
        )

    suspend fun billingCancel(): AccountOverview =
        send("POST", "/tv-account/billing/cancel", "{}", AccountOverview.serializer())

    // Checkout for an extra device.
    suspend fun deviceCheckout(): CheckoutLink =
        send("POST", "/tv-account/billing/device/checkout", "{}", CheckoutLink.serializer())

    // Resumes (renew = true) or cancels the renewal of a bought device.
    suspend fun deviceRenewal(
        id: String, renew: Boolean,
    ): AccountOverview =
        send(
            "POST",
            "/tv-account/billing/device/${encode(id)}/${if (renew) "resume" else "cancel"}",
            "{}", AccountOverview.serializer(),
        )

    suspend fun billingResume(): AccountOverview =
        send("POST", "/tv-account/billing/resume", "{}", AccountOverview.serializer())

    // Reports the channel being watched together with this device's details.
    suspend fun reportPresence(channelId: String?) {
        val body =
            buildJsonObject {
                // Each field is sent only when known.
                if (channelId != null) put("channelId", channelId)
                if (deviceKind != null) put("device", deviceKind)
                if (deviceName != null) put("deviceName", deviceName)
                if (deviceId != null) put("deviceId", deviceId)
            }
        send("POST", "/tv-account/presence", body.toString(), JsonElement.serializer())
    }

    suspend fun favorites(): Favorites =
        send("GET", "/tv-account/favorites", null, Favorites.serializer())

    suspend fun saveFavorites(favorites: Favorites): Favorites =
        send("PUT", "/tv-account/favorites", json.encodeToString(Favorites.serializer(), favorites), Favorites.serializer())

    // Changing the password and deleting the account both require the
    // current password.
    suspend fun changePassword(
        current: String,
        newPassword: String,
    ) {
        val body =
            buildJsonObject {
                put("currentPassword", current)
                put("newPassword", newPassword)
            }
        send("POST", "/tv-account/password", body.toString(), JsonElement.serializer())
    }

    suspend fun deleteAccount(password: String) {
        send("DELETE", "/tv-account/me", buildJsonObject { put("password", password) }.toString(), JsonElement.serializer())
    }

    // Latest app release; sent unsigned.
    suspend fun latestRelease(): AppRelease =
        send("GET", "/tv/app/latest", null, AppRelease.serializer(), signed = false)

    private fun credentials(
        email: String,
        password: String,
    ): String =
        buildJsonObject {
            put("email", email.trim())
            put("password", password)
            // Device details are sent only when known.
            if (deviceId != null) put("deviceId", deviceId)
            if (deviceKind != null) put("device", deviceKind)
            if (deviceName != null) put("deviceName", deviceName)
        }.toString()

    // ── plumbing ────────────────────────────────────────────────────────

    private fun encode(value: String): String = URLEncoder.encode(value, "UTF-8")

    private suspend fun <T> get(
        path: String,
        serializer: KSerializer<T>,
    ): T = request("GET", path, null, serializer, signed = true)

    // Non-2xx responses are turned into ApiException by request().
    private suspend fun <T> send(
        method: String,
        path: String,
        body: String?,
        dataSerializer: KSerializer<T>,
        signed: Boolean = true,
        readTimeoutSeconds: Long? = null,
    ): T = request(method, path, body, Envelope.serializer(dataSerializer), signed, readTimeoutSeconds = readTimeoutSeconds).data

    private suspend fun <T> request(
        method: String,
        path: String,
        body: String?,
        serializer: KSerializer<T>,
        signed: Boolean,
        extraHeaders: Map<String, String> = emptyMap(),
        readTimeoutSeconds: Long? = null,
    ): T =
        withContext(Dispatchers.IO) {
            val request =
                Request.Builder()
                    .url(baseUrl.trimEnd('/') + path)
                    .method(method, body?.toRequestBody(jsonType))

            if (signed) token()?.let { request.header("Authorization", "Bearer $it") }
            extraHeaders.forEach { (name, value) -> request.header(name, value) }

            val perCall =
                readTimeoutSeconds?.let {
                    client.newBuilder().readTimeout(it, TimeUnit.SECONDS).build()
                } ?: client
            perCall.newCall(request.build()).execute().use { response ->
                val text = response.body?.string().orEmpty()
                if (!response.isSuccessful) {
                    val err =
                        runCatching { json.decodeFromString(ErrorEnvelope.serializer(), text).error }.getOrNull()
                    val apiError =
                        ApiException(response.code, err?.code ?: "HTTP_${response.code}", err?.message ?: path)
                    if (signed && (response.code == 401 || response.code == 403)) onAuthProblem(apiError)
                    throw apiError
                }
                if (text.isEmpty()) throw IOException("Empty response for $path")
                json.decodeFromString(serializer, text)
            }
        }
    companion object {
        private const val PAGE_SIZE = 500
        private const val SEARCH_LIMIT = 200
        private const val IDS_PER_REQUEST = 100
        private const val COUNTRY_CODE_LENGTH = 2

        // Header that carries the adult unlock token.
        const val ADULT_HEADER = "X-Tv-Adult"
        private const val MAX_PAGES = 8

        // Upper bound on a fetched subtitle body.
        private const val MAX_SUBTITLE_BYTES = 3_000_000

        private const val ADD_MOVIE_TIMEOUT_SECONDS = 120L
    }
}
