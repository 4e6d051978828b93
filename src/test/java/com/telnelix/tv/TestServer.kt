package com.telnelix.tv

import android.content.ComponentName
import android.provider.Settings
import com.telnelix.tv.data.TvGraph
import com.telnelix.tv.playback.RadioService
import com.telnelix.tv.playback.TvAudioService
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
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

    /** How many requests began with [request] ("METHOD /path"). */
    fun count(request: String) = seen.count { it.startsWith(request) }

    val base: String get() = web.url("/").toString().trimEnd('/')

    /** Clears the routes and the app's graph, so the next activity builds its own against this server. */
    fun reset() {
        AppDriver.closeLast()
        routes.clear(); seen.clear(); bodies.clear()
        System.setProperty("telnelix.host", base)
        TvGraph::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        val app = RuntimeEnvironment.getApplication()
        // Built at once for this test's application: late work of an earlier test must not rebuild it on its own.
        TvGraph.get(app)
        // Robolectric draws no frames: an endless spinner would keep the main looper busy for ever.
        Settings.Global.putFloat(app.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 0f)
        // The host's part: a bind to a media session service gets no service unless a test hands one in.
        for (service in listOf(RadioService::class.java, TvAudioService::class.java)) {
            shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, service), null)
        }
    }

    fun on(method: String, path: String, answer: (RecordedRequest) -> MockResponse) { routes["$method $path"] = answer }
    fun on(method: String, path: String, data: String) = on(method, path) { ok(data) }

    fun ok(data: String, meta: String? = null) =
        MockResponse().setBody("""{"success":true,"data":$data${meta?.let { ",\"meta\":$it" } ?: ""}}""")
    fun error(status: Int, code: String) = MockResponse().setResponseCode(status).setBody("""{"error":{"code":"$code"}}""")

    fun overview(email: String = EMAIL, state: String = "ACTIVE", entitled: Boolean = true, extra: String = "") =
        """{"account":{"id":"a1","email":"$email","code":"C1"},"access":{"state":"$state","entitled":$entitled},""" +
            """"plan":{"amountMinor":999,"currency":"EUR"},"payment":{"iban":"RO00TEST","reference":"C1"}$extra}"""

    fun channel(id: String, name: String, country: String = "RO", category: String = "news", extra: String = "") =
        """{"id":"$id","name":"$name","country":"$country","categories":["$category"],""" +
            """"streams":[{"url":"$base/live/$id.m3u8"}]$extra}"""

    /** A server with one account: sign-in with [PASSWORD], its overview, and a small channel directory. */
    fun account(state: String = "ACTIVE", entitled: Boolean = true) {
        val signIn = { r: RecordedRequest ->
            if (bodies["POST ${r.path}"].orEmpty().contains("\"password\":\"$PASSWORD\""))
                ok(overview(state = state, entitled = entitled).replaceFirst("{", "{\"token\":\"$TOKEN\","))
            else error(401, "INVALID_CREDENTIALS")
        }
        on("POST", "/tv-account/login", signIn)
        on("POST", "/tv-account/register", signIn)
        on("GET", "/tv-account/me", overview(state = state, entitled = entitled))
        on("POST", "/tv-account/logout", "{}")
        on("POST", "/tv-account/presence", "{}")
        on("GET", "/tv-account/favorites", "{}")
        on("PUT", "/tv-account/favorites", "{}")
        on("GET", "/tv/summary", """{"total":3,"countries":[{"code":"RO","name":"Romania"},""" +
            """{"code":"FR","name":"France"}],"categories":[{"id":"news","name":"News"}]}""")
        on("GET", "/tv/channels") { r ->
            val list = if (r.path!!.contains("country=FR")) listOf(channel("fr.info", "Info France", "FR"))
            else listOf(channel("ro.stiri", "Stiri Test"), channel("ro.sport", "Sport Test", category = "sport"))
            ok(list.joinToString(",", "[", "]"), """{"total":${list.size},"limit":500,"offset":0}""")
        }
        on("GET", "/tv/requests/mine", "[]")
        on("GET", "/tv/app/latest", """{"available":false,"versionCode":1,"versionName":"1","downloadPath":"/a.apk","size":1,"notes":""}""")
    }

    /** Saves a sign-in token the way the app does, so the next activity starts signed in. */
    fun signedIn(context: android.content.Context) = TvGraph.get(context).saveToken(TOKEN)

    const val EMAIL = "viewer@test.example"
    const val PASSWORD = "secret-pass"
    const val TOKEN = "token-1"

    override fun dispatch(request: RecordedRequest): MockResponse {
        val path = request.path.orEmpty()
        seen += "${request.method} $path"
        val key = "${request.method} ${path.substringBefore('?')}"
        bodies[key] = request.body.readUtf8()
        return routes[key]?.invoke(request) ?: error(404, "NOT_FOUND")
    }
}
