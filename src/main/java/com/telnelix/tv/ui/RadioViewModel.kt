/*
 * Holds a RadioUiState that the screen observes. It merges a favorites stream, collected for the
 * whole life of the ViewModel, with station lists fetched by reload. The country, genre and query
 * setters update the state first and then start a reload. Each reload cancels any fetch still
 * pending, so only the newest selection's result is stored. Query changes wait a short delay
 * before fetching. Playback, sound and EQ calls go straight to the graph's objects.
 */
package com.telnelix.tv.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.telnelix.tv.data.RadioStation
import com.telnelix.tv.data.TvGraph
import com.telnelix.tv.domain.EqPreset
import com.telnelix.tv.domain.RadioSound
import com.telnelix.tv.playback.RadioPlayback
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Radio state & controls. Playback, sound and favorites are read from [TvGraph];
 * the station list is loaded here for the selected country, genre and query.
 */
class RadioViewModel(application: Application) : AndroidViewModel(application) {

    private val graph = TvGraph.get(application)
    /**
     * Holds the fetch in progress so that a newer reload can cancel it; it is null before the
     * first reload.
     */
    private var loadJob: Job? = null

    private val _state = MutableStateFlow(RadioUiState())
    val state: StateFlow<RadioUiState> = _state.asStateFlow()

    val playback: StateFlow<RadioPlayback> = graph.radio.state
    val sound: StateFlow<RadioSound> = graph.radioSound.state
    val isEqAvailable: StateFlow<Boolean> = graph.radioSound.isEqAvailable

    init {
        viewModelScope.launch {
            graph.favorites.favorites.collect { favorites ->
                _state.update { it.copy(favorites = favorites.stations) }
            }
        }
    }

    fun showCountry(country: String) {
        // An empty country or the same country again is ignored, so choosing the current country
        // does not fetch again.
        if (country.isEmpty() || country == _state.value.country) return
        _state.update { it.copy(country = country) }
        reload()
    }

    fun selectGenre(genre: String) {
        _state.update { it.copy(genre = genre) }
        // The favorites list is local, so it needs no fetch.
        if (genre != "fav") reload()
    }

    fun setQuery(query: String) {
        _state.update { it.copy(query = query) }
        // While the favorites genre is shown, the query is only stored and no fetch starts.
        if (_state.value.genre == "fav") return
        // Each change restarts the wait because reload cancels the previous job, so typing "ab"
        // quickly sends one request.
        reload(delayMs = SEARCH_DEBOUNCE_MS)
    }

    fun retry() = reload()

    private fun reload(delayMs: Long = 0) {
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            if (delayMs > 0) delay(delayMs)
            // The state is read after the delay, so the fetch uses the newest country, genre and
            // query.
            val current = _state.value
            // Queries shorter than two characters are not sent.
            val query = current.query.trim().takeIf { it.length >= 2 }
            // Clearing hasFailed here hides an earlier error while a retry loads.
            _state.update { it.copy(isLoading = true, hasFailed = false) }
            try {
                // "all" and "fav" are sent as no genre filter; genre "all" passes null.
                val stations = graph.radioApi.stations(
                    country = current.country,
                    genre = current.genre.takeIf { it != "all" && it != "fav" },
                    query = query,
                )
                _state.update { it.copy(isLoading = false, stations = stations) }
            } catch (e: CancellationException) {
                // Rethrown so that a replaced job stops without being marked as failed.
                throw e
            } catch (e: Exception) {
                // The earlier stations are kept and only the failed flag is set.
                _state.update { it.copy(isLoading = false, hasFailed = true) }
            }
        }
    }

    fun play(station: RadioStation) = graph.radio.play(station)

    fun togglePlayback() = graph.radio.toggle()

    fun stopPlayback() = graph.radio.stop()

    fun toggleFavorite(station: RadioStation) = graph.favorites.toggleStation(station)

    fun setVolume(volume: Float) = graph.radioSound.setVolume(volume)

    fun stepVolume(steps: Int) = graph.radioSound.stepVolume(steps)

    fun toggleMute() = graph.radioSound.toggleMute()

    fun setEqPreset(preset: EqPreset) = graph.radioSound.setPreset(preset)

    fun setEqBand(index: Int, db: Int) = graph.radioSound.setBand(index, db)

    private companion object {
        const val SEARCH_DEBOUNCE_MS = 450L
    }
}
