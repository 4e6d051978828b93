package com.telnelix.tv.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.telnelix.tv.data.ApiException
import com.telnelix.tv.data.Channel
import com.telnelix.tv.data.TvApi
import com.telnelix.tv.data.TvGraph
import com.telnelix.tv.domain.AddError
import com.telnelix.tv.domain.addErrorOf
import com.telnelix.tv.domain.moviesView
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Loads the movies shelf (refetching only once it is stale) and adds or removes titles.
 * A failed load stops the spinner and shows the retry state only when nothing is shown yet.
 */
class MoviesViewModel(application: Application) : AndroidViewModel(application) {

    private var job: Job? = null
    private var loadedAt: Long? = null

    private val api: TvApi = TvGraph.get(application).api

    private val _state = MutableStateFlow(MoviesUiState())
    val state: StateFlow<MoviesUiState> = _state.asStateFlow()

    fun ensureLoaded() {
        // A load already running is left alone, so repeated calls don't restart it.
        if (job?.isActive == true) return
        val at = loadedAt
        // The refetch is skipped while the last success is under STALE_MS old: 30_000 ms ago is
        // kept, 60_000 ms refetches.
        if (at != null && System.currentTimeMillis() - at < STALE_MS) return
        load()
    }

    fun retry() = load()

    private fun load() {
        // Cancel the previous load so that only the latest one writes the state.
        job?.cancel()
        // The spinner shows only when nothing is on screen; existing rows stay visible during a
        // refresh.
        _state.update { it.copy(isLoading = it.view.isEmpty, hasFailed = false) }
        job = viewModelScope.launch {
            try {
                val rows = api.movies()
                val view = moviesView(rows)
                loadedAt = System.currentTimeMillis()
                _state.update {
                    it.copy(isLoading = false, hasFailed = false, view = view)
                }
            } catch (e: CancellationException) {
                // Rethrown so that cancellation by a newer load or the scope is not shown as a
                // failure.
                throw e
            } catch (e: Exception) {
                // The last view is kept; the retry state appears only if there is none.
                _state.update { it.copy(isLoading = false, hasFailed = it.view.isEmpty) }
            }
        }
    }

    /** Adds a title by link; on success refreshes the list and hands the new channel to [onAdded]. */
    fun addByLink(link: String, section: String, onAdded: (Channel) -> Unit) {
        // Further adds are ignored while one is in flight.
        if (_state.value.isAdding) return
        _state.update { it.copy(isAdding = true, addError = null) }
        viewModelScope.launch {
            try {
                val added = api.addMovie(link, section)
                // If the refresh below fails, the next ensureLoaded refetches instead of waiting
                // out STALE_MS.
                loadedAt = null
                load() // refresh the list with the new entry
                _state.update { it.copy(isAdding = false) }
                // The launched refresh may still be running when onAdded gets the new channel.
                onAdded(added)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                val error = when (e) {
                    is ApiException -> addErrorOf(e.status, e.code)
                    is IOException -> AddError.NETWORK
                    else -> AddError.UNKNOWN
                }
                _state.update { it.copy(isAdding = false, addError = error) }
            }
        }
    }

    fun clearAddError() = _state.update { it.copy(addError = null) }

    /** Deletes a title on the server, then refetches the list. */
    fun remove(title: Channel) {
        viewModelScope.launch {
            try {
                api.removeMovie(title.id)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                return@launch // delete refused: nothing local changes
            }
            try {
                loadedAt = null
                load()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // ignored: the delete itself went through
            }
        }
    }

    private companion object {
        /** A return within this many milliseconds skips the refetch — unless an add/delete invalidated. */
        const val STALE_MS = 60_000L
    }
}
