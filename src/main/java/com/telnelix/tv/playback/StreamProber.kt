package com.telnelix.tv.playback

import com.telnelix.tv.data.Stream
import com.telnelix.tv.domain.Probe
import com.telnelix.tv.domain.looksPlayable
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Sent whenever a stream or page has no user agent of its own.
 */
const val DEFAULT_USER_AGENT = "Mozilla/5.0 (Linux; Android) TelneLixTV/1.0"

/**
 * Verifies a stream is actually playable before we lock onto it.
 *
 * A stream is only accepted when the HTTP response is healthy and the first couple
 * of KB of the payload really look like media. Any error counts as a failure.
 */
class StreamProber(
    private val client: OkHttpClient = defaultClient
) {
    /** Probes every stream concurrently and reports each result with its index. */
    suspend fun probeAll(streams: List<Stream>, onResult: (index: Int, Probe) -> Unit) {
        // Results arrive in completion order, not list order, which is why the index is passed
        // along. coroutineScope returns only after every probe has reported.
        coroutineScope {
            streams.forEachIndexed { index, stream ->
                launch { onResult(index, probe(stream)) }
            }
        }
    }

    suspend fun probe(stream: Stream): Probe = withContext(Dispatchers.IO) {
        val started = System.nanoTime()
        val request = Request.Builder()
            .url(stream.url)
            .header("User-Agent", stream.userAgent ?: DEFAULT_USER_AGENT)
            .apply { stream.referrer?.let { header("Referer", it) } }
            .build()

        return@withContext runCatching {
            client.newCall(request).execute().use { response ->
                val body = response.body ?: return@use Probe.Failed
                // Waits until 2048 bytes are buffered or the body ends. A short body just yields a
                // shorter head, since a false return is ignored.
                body.source().request(PEEK_BYTES)
                // The buffer may already hold more than PEEK_BYTES, so the snapshot is capped at
                // 2048. Binary bytes still decode, because invalid UTF-8 is replaced rather than
                // rejected.
                val head = body.source().buffer.snapshot(
                    minOf(body.source().buffer.size, PEEK_BYTES).toInt()
                ).utf8()
                val contentType = response.header("Content-Type").orEmpty()
                // A 200 with an HTML error page fails here, and so does media behind an error
                // status.
                if (response.isSuccessful && looksPlayable(head, contentType, MEDIA_TYPES)) {
                    // The latency covers connect, redirects and reading the peeked head.
                    Probe.Ok(TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - started))
                } else {
                    Probe.Failed
                }
            }
        }.getOrDefault(Probe.Failed)
    }

    /** Verifies plain-page ("Site") channels resolve at all. These have no playability
     *  to check, so this only catches dead pages (DNS failure, 5xx, 404/410) — not the
     *  "alive listing, dead stream" case. */
    suspend fun probePage(page: Stream): Probe = withContext(Dispatchers.IO) {
        val started = System.nanoTime()
        val request = Request.Builder()
            .url(page.url)
            .header("User-Agent", page.userAgent ?: DEFAULT_USER_AGENT)
            .build()
        return@withContext runCatching {
            client.newCall(request).execute().use { response ->
                if (response.code >= SERVER_ERROR || response.code == NOT_FOUND || response.code == GONE) {
                    Probe.Failed
                } else {
                    Probe.Ok(TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - started))
                }
            }
        }.getOrDefault(Probe.Failed)
    }

    suspend fun probePages(pages: List<Stream>, onResult: (index: Int, Probe) -> Unit) {
        coroutineScope {
            pages.forEachIndexed { index, page -> launch { onResult(index, probePage(page)) } }
        }
    }

    private companion object {
        const val PEEK_BYTES = 2048L

        /** HTTP statuses that mean a site page is genuinely gone. Anything else (200s,
         *  403 bot-blocks, 4xx auth/rate-limit) still proves the page is up. */
        const val NOT_FOUND = 404
        const val GONE = 410
        const val SERVER_ERROR = 500

        val MEDIA_TYPES = listOf(
            "video/", "audio/", "application/octet-stream",
            "application/vnd.apple", "application/x-mpegurl"
        )

        /**
         * callTimeout bounds the whole call, including redirects and the body read, so each probe
         * settles within about 6 s.
         */
        val defaultClient: OkHttpClient = OkHttpClient.Builder()
            .connectTimeout(4, TimeUnit.SECONDS)
            .readTimeout(4, TimeUnit.SECONDS)
            .callTimeout(6, TimeUnit.SECONDS)
            .followRedirects(true)
            .followSslRedirects(true)
            .build()
    }
}
