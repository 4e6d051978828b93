package com.telnelix.tv.data

import com.telnelix.tv.domain.toggleChannel
import com.telnelix.tv.domain.toggleStation
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Holds favorites in memory and mirrors changes to the server, debounced so a
 * rapid run of toggles costs a single save. Failed saves are dropped — the
 * in-memory state stays correct either way.
 */
class FavoritesRepository(
    private val api: TvApi,
    private val scope: CoroutineScope
) {
    private val _favorites = MutableStateFlow(Favorites())
    val favorites: StateFlow<Favorites> = _favorites.asStateFlow()

    private var saveJob: Job? = null

    suspend fun load() {
        try {
            _favorites.value = api.favorites()
        } catch (e: CancellationException) {
            // Rethrown so that cancelling the caller is not swallowed as a load failure.
            throw e
        } catch (_: Exception) {
            // Keep the current favorites if loading fails.
        }
    }

    fun toggleChannel(id: String) = change { it.toggleChannel(id) }

    fun toggleStation(station: RadioStation) = change { it.toggleStation(station) }

    /** Drops the cached favorites and any pending save. */
    fun clear() {
        // Without this cancel, the pending save would later push the empty set below to the
        // server.
        saveJob?.cancel()
        _favorites.value = Favorites()
    }

    private fun change(edit: (Favorites) -> Favorites) {
        _favorites.update(edit)
        saveJob?.cancel()
        // Each toggle cancels the previous job and restarts the 700 ms wait, so only the last
        // toggle in a burst saves.
        saveJob = scope.launch {
            delay(SAVE_DELAY_MS)
            try {
                // Reads the state when the timer fires, so it sends the latest full set rather
                // than the set at launch.
                api.saveFavorites(_favorites.value)
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                // The next toggle writes the full set anyway.
            }
        }
    }

    private companion object {
        // Debounce window before the favorites are saved.
        const val SAVE_DELAY_MS = 700L
    }
}
