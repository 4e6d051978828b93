package com.telnelix.tv

import com.telnelix.tv.data.TvGraph
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The TV server inside the tests: one local server for the whole run, which the hosts setting points the app at.
 * Each test says what each path answers; a path it did not set answers 404.
 */
object TestServer : Dispatcher() {
    private val web = MockWebServer().apply { dispatcher = this@TestServer; start() }
    private val routes = ConcurrentHashMap<String, (RecordedRequest) -> MockResponse>()

    /** "METHOD /path?query" of each request, in order. */
    val seen = CopyOnWriteArrayList<String>()
    val bodies = ConcurrentHashMap<String, String>()

    val base: String get() = web.url("/").toString().trimEnd('/')

    /** Clears the routes and the app's graph, so the next activity builds its own against this server. */
    fun reset() {
        routes.clear(); seen.clear(); bodies.clear()
        System.setProperty("telnelix.host", base)
        TvGraph::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }

    fun on(method: String, path: String, answer: (RecordedRequest) -> MockResponse) { routes["$method $path"] = answer }
    fun on(method: String, path: String, data: String) = on(method, path) { ok(data) }

    fun ok(data: String, meta: String? = null) =
        MockResponse().setBody("""{"success":true,"data":$data${meta?.let { ",\"meta\":$it" } ?: ""}}""")
    fun error(status: Int, code: String) = MockResponse().setResponseCode(status).setBody("""{"error":{"code":"$code"}}""")

    override fun dispatch(request: RecordedRequest): MockResponse {
        val path = request.path.orEmpty()
        seen += "${request.method} $path"
        val key = "${request.method} ${path.substringBefore('?')}"
        bodies[key] = request.body.readUtf8()
        return routes[key]?.invoke(request) ?: error(404, "NOT_FOUND")
    }
}
