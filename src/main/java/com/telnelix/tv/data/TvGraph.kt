package com.telnelix.tv.data

import android.content.Context
import com.telnelix.tv.playback.DeviceVolume
import com.telnelix.tv.playback.RadioController
import com.telnelix.tv.playback.RadioSoundStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * One instance of everything, handed to the UI.
 */
class TvGraph private constructor(context: Context) {

    /**
     * Declared before token, whose initializer reads it; properties initialize in source order.
     */
    private val secure = SecureStore(context)
    /** Scope for the long-lived background collaborators below (the favourites repository). */
    val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    val prefs = TvPrefs(context)

    /**
     * The sign-in token. Held in memory so [api] can read it, and persisted in
     * [SecureStore] so it survives a restart. Null until one is saved.
     */
    @Volatile
    var token: String? = secure.getString(KEY_TOKEN)
        private set

    /** Auth failures reported by [api]. */
    private val _authProblems = MutableSharedFlow<ApiException>(extraBufferCapacity = 8)
    val authProblems: SharedFlow<ApiException> = _authProblems.asSharedFlow()

    val api = TvApi(
        baseUrl = hostOf("https://api.tv-server.example"),
        token = { token },
        onAuthProblem = { problem -> _authProblems.tryEmit(problem) },
        deviceKind = DeviceInfo.kind(context),
        deviceName = DeviceInfo.name(),
        deviceId = DeviceInfo.id(context),
    )

    val favorites: FavoritesRepository = FavoritesRepository(api, scope)

    val radioApi = RadioApi()

    val radio = RadioController(context)
    val radioSound: RadioSoundStore = RadioSoundStore(prefs, DeviceVolume(context))

    fun saveToken(value: String?) {
        token = value
        if (value == null) secure.remove(KEY_TOKEN) else secure.putString(KEY_TOKEN, value)
    }

    companion object {
        private const val KEY_TOKEN = "tv_session_token"

        @Volatile private var instance: TvGraph? = null

        /**
         * Double-checked locking: the volatile read skips the lock once built, and the second
         * check stops two threads each creating a graph. Only the application context is kept, so
         * no Activity is held.
         */
        fun get(context: Context): TvGraph = instance ?: synchronized(this) {
            instance ?: TvGraph(context.applicationContext).also { instance = it }
        }
    }
}
