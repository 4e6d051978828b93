package com.telnelix.tv.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.telnelix.tv.data.ApiException
import com.telnelix.tv.data.Channel
import com.telnelix.tv.data.ChannelRequest
import com.telnelix.tv.data.MovieProgress
import com.telnelix.tv.data.TvGraph
import com.telnelix.tv.domain.FoundEpisode
import com.telnelix.tv.domain.chooseCountry
import com.telnelix.tv.domain.episodeBeside
import com.telnelix.tv.domain.isSeriesWithEpisodes
import com.telnelix.tv.domain.neighbourIndex
import com.telnelix.tv.domain.searchKey
import com.telnelix.tv.domain.seriesIdOf
import com.telnelix.tv.domain.startingEpisode
import java.io.IOException
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * State and actions for the TV screens: countries and their grids, search and suggestions,
 * channel requests, favourites, the PIN-gated adult category and playback.
 */
class TvViewModel(application: Application) : AndroidViewModel(application) {

    private val graph = TvGraph.get(application)
    private val api = graph.api
    private val prefs = graph.prefs

    internal val _state = MutableStateFlow(
        TvUiState(category = prefs.category?.takeIf { it != "adult" } ?: "all"),
    )
    val state: StateFlow<TvUiState> = _state.asStateFlow()

    init {
        // Keep the favourite ids in the state and resolve any channels not known yet.
        viewModelScope.launch {
            graph.favorites.favorites.collect { favorites ->
                _state.update { it.copy(favoriteIds = favorites.channels) }
                // This does nothing until the first start. start calls it again once the directory
                // is loaded.
                fetchMissingFavorites()
            }
        }
    }

    private var hasStarted = false

    /** Start loading, once. */
    fun ensureStarted() {
        if (hasStarted) return
        // Set before start, so a nested or repeated call cannot start twice.
        hasStarted = true
        start()
    }

    /** Load the country directory, then the grid of the remembered or local country. */
    fun start() {
        _state.update { it.copy(isLoading = true, hasFailed = false) }
        viewModelScope.launch {
            try {
                val summary = api.summary()
                _state.update { it.copy(countries = summary.countries) }
                refreshMyRequests()

                val chosen = chooseCountry(
                    remembered = prefs.country,
                    systemCountry = Locale.getDefault().country,
                    countries = summary.countries.map { c -> c.code },
                )
                // selectCountry runs its own job and clears loading when that finishes. start does
                // not wait for it.
                if (chosen != null) selectCountry(chosen) else _state.update { it.copy(isLoading = false) }
                fetchMissingFavorites()
            } catch (c: CancellationException) {
                throw c
            } catch (_: Exception) {
                _state.update { it.copy(isLoading = false, hasFailed = true) }
            }
        }
    }

    /**
     * Remember a country and load its grid. A load still running for another country is
     * cancelled.
     */
    fun selectCountry(code: String) {
        // The country is saved before the load, so a failed load still remembers it.
        prefs.country = code
        _state.update { it.copy(isLoading = true, hasFailed = false, country = code, focusChannelId = null) }
        // The cancelled load rethrows its cancellation, so it never sets error for the new
        // country.
        countryJob?.cancel()
        countryJob = viewModelScope.launch {
            try {
                val channels = api.countryChannels(code)
                // On a duplicate id, the newest channel replaces the cached one.
                _state.update { s ->
                    s.copy(
                        isLoading = false,
                        channels = channels,
                        // Cache the grid's channels by id.
                        known = s.known + channels.associateBy { it.id },
                    )
                }
            } catch (c: CancellationException) {
                throw c
            } catch (_: Exception) {
                _state.update { it.copy(isLoading = false, hasFailed = true) }
            }
        }
    }

    /** Switch category. The favourites list fetches any channels not known yet. */
    fun selectCategory(id: String) {
        // The adult category is only entered through unlockAdult.
        if (id == "adult") return
        // Only non-adult categories are saved, and that saved value is what closedAdult falls back
        // to.
        prefs.category = id
        // Leaving for any category drops the adult token and the adult list that was shown.
        _state.update { it.copy(category = id, focusChannelId = null, adultChannels = emptyList(), adultToken = null) }
        when (id) {
            "fav" -> fetchMissingFavorites()
        }
    }

    /**
     * Unlock the adult category with a PIN. The token is kept in memory only, and the view
     * locks itself again after [ADULT_KEY_MS].
     */
    fun unlockAdult(pin: String, onResult: (AdultError?) -> Unit) {
        // Captured before any request. lockAdult bumps the counter, so a lock during either call
        // makes this unlock drop its result without ever calling onResult.
        val forToken = adultGeneration
        viewModelScope.launch {
            try {
                val token = api.unlockAdult(pin).token
                // A failure here keeps the token out of the state and is reported through
                // onResult.
                val channels = api.adultChannels(token)
                // A lock while this was in flight owns the state now.
                if (forToken != adultGeneration) return@launch
                _state.update {
                    it.copy(
                        adultToken = token,
                        category = "adult",
                        query = "",
                        searchResults = null,
                        focusChannelId = null,
                        adultChannels = channels,
                    )
                }
                // A new unlock restarts the window of 29 × 60 000 = 1 740 000 ms.
                adultExpiryJob?.cancel()
                adultExpiryJob = viewModelScope.launch {
                    delay(TvViewModel.ADULT_KEY_MS)
                    // lockAdult cancels this same job, but nothing after that point suspends, so
                    // the lock still completes.
                    lockAdult()
                }
                onResult(null)
            } catch (c: CancellationException) {
                throw c
            } catch (e: Exception) {
                onResult(adultErrorOf(e))
            }
        }
    }

    /** Lock again: token dropped and the adult view closed. */
    fun lockAdult() {
        // Bumped first, so an unlock still in flight sees the mismatch.
        adultGeneration++
        adultExpiryJob?.cancel()
        adultExpiryJob = null
        _state.update { it.closedAdult() }
    }

    /**
     * The state with the adult view closed: adult playback stops, and an adult category falls
     * back to the saved one.
     */
    private fun TvUiState.closedAdult(): TvUiState {
        // Nothing adult is open, so a late expiry or a repeated lock leaves the state untouched.
        if (adultToken == null && category != "adult") return this
        return copy(
            category = if (category == "adult") prefs.category?.takeIf { it != "adult" } ?: "all" else category,
            focusChannelId = null,
            adultChannels = emptyList(),
            adultToken = null,
            playing = playing?.takeIf { !it.adult },
        )
    }

    /**
     * Set the query. From two characters on, and outside the favourites and adult lists, a
     * catalogue search runs after a 450 ms debounce.
     */
    fun setQuery(query: String) {
        _state.update { it.copy(query = query) }
        // Cancelled before anything else, so an older, slower search cannot overwrite newer
        // results.
        searchJob?.cancel()
        val q = query.trim()
        // A new query clears a failed ask.
        _state.update { it.copy(hasAskFailed = false) }
        // The length is measured on the trimmed text, so " a " does not search.
        if (q.length < 2 || _state.value.category == "fav" || _state.value.category == "adult") {
            _state.update { it.copy(searchResults = null, dormant = emptyList()) }
            return
        }
        searchJob = viewModelScope.launch {
            // Each call restarts the wait, so the search runs 450 ms after the last change.
            delay(TvViewModel.SEARCH_DEBOUNCE_MS)
            try {
                val result = api.searchEverywhere(q)
                _state.update {
                    it.copy(
                        searchResults = result.channels,
                        dormant = result.dormant,
                        known = it.known + result.channels.associateBy { c -> c.id },
                    )
                }
            } catch (c: CancellationException) {
                throw c
            } catch (_: Exception) {
                // A failed search shows no results.
                _state.update { it.copy(searchResults = emptyList(), dormant = emptyList()) }
            }
        }
    }

    /** Fetch the featured strip. Failure leaves the strip as it is. */
    fun loadFeatured() {
        viewModelScope.launch {
            try {
                val list = api.featured()
                _state.update { it.copy(featured = list, known = it.known + list.associateBy { c -> c.id }) }
            } catch (c: CancellationException) {
                throw c
            } catch (_: Exception) {
                // Optional strip: show nothing rather than an error.
            }
        }
    }

    /**
     * Autocomplete for the typed text, after a 150 ms debounce, scoped to the current country.
     * The typed text is stored with the suggestions it produced.
     */
    fun suggest(text: String) {
        suggestJob?.cancel()
        val q = text.trim()
        if (q.isEmpty()) {
            _state.update { it.copy(suggestions = emptyList(), suggestedFor = "") }
            return
        }
        suggestJob = viewModelScope.launch {
            delay(SUGGEST_DEBOUNCE_MS)
            try {
                // Read after the debounce, so a country picked in the meantime applies.
                val country = _state.value.country
                val list = api.suggest(q, country)
                _state.update {
                    it.copy(
                        suggestions = list, suggestedFor = q,
                        known = it.known + list.associateBy { c -> c.id },
                    )
                }
            } catch (c: CancellationException) {
                throw c
            } catch (_: Exception) {
                // suggestedFor is set too, so this text counts as answered with no suggestions.
                _state.update { it.copy(suggestions = emptyList(), suggestedFor = q) }
            }
        }
    }

    /** Cancel a pending suggestion request and clear the suggestions. */
    fun clearSuggestions() {
        suggestJob?.cancel()
        _state.update { it.copy(suggestions = emptyList(), suggestedFor = "") }
    }

    /**
     * Ask for a channel, either by a plain text query or by a dormant channel's id. One ask in
     * flight at a time.
     */
    fun ask(query: String, channelId: String?) {
        // A dormant channel is keyed by its id and plain text by searchKey. An empty key sends
        // nothing.
        val key = channelId ?: searchKey(query)
        // A second ask while one is running is dropped, not queued.
        if (_state.value.askingKey != null || key.isEmpty()) return
        _state.update { it.copy(askingKey = key, hasAskFailed = false) }
        viewModelScope.launch {
            try {
                val req = api.askForChannel(query, channelId)
                // The returned request goes first and replaces any entry with the same id.
                _state.update { s -> s.copy(myRequests = (listOf(req) + s.myRequests.filter { r -> r.id != req.id })) }
            } catch (c: CancellationException) {
                throw c
            } catch (_: Exception) {
                _state.update { it.copy(hasAskFailed = true) }
            } finally {
                // Cleared on success, failure and cancellation alike.
                _state.update { it.copy(askingKey = null) }
            }
        }
    }

    /** Add a requested channel to the grid. One add in flight at a time. */
    fun addToGrid(request: ChannelRequest) {
        // A second add while one is running is dropped.
        if (_state.value.addingRequestId != null) return
        _state.update { it.copy(addingRequestId = request.id, hasAddFailed = false) }
        viewModelScope.launch {
            try {
                val channel = api.addToGrid(request.id)
                _state.update { s ->
                    s.copy(myRequests = s.myRequests.map { r -> if (r.id == channel.request.id) channel.request else r })
                }
                // Re-run the query so the added channel shows up.
                setQuery(_state.value.query)
            } catch (c: CancellationException) {
                throw c
            } catch (_: Exception) {
                // Report the failure and reload the requests.
                _state.update { it.copy(hasAddFailed = true) }
                refreshMyRequests()
            } finally {
                _state.update { it.copy(addingRequestId = null) }
            }
        }
    }

    /** Reload the user's channel requests. */
    fun refreshMyRequests() {
        viewModelScope.launch {
            try {
                _state.update { it.copy(myRequests = api.myRequests()) }
            } catch (c: CancellationException) {
                throw c
            } catch (_: Exception) {
                // Optional: keep the requests already shown.
            }
        }
    }

    /** Toggle a channel in favourites and keep it among the known channels. */
    fun toggleFavorite(channel: Channel) {
        // Adult channels never enter favourites.
        if (channel.adult) return
        // Cached first, so the favourites update finds it known and fetches nothing for it.
        _state.update { it.copy(known = it.known + (channel.id to channel)) }
        graph.favorites.toggleChannel(channel.id)
    }

    internal fun fetchMissingFavorites() {
        val s = _state.value
        val missing = s.favoriteIds.filter { id -> s.known[id] == null }
        // Before the first start, favourites wait, and a later trigger resolves them.
        if (missing.isEmpty() || !hasStarted) return
        // The newer call recomputes the missing ids from the current known channels, so cancelling
        // the older fetch loses nothing still unresolved.
        favoritesJob?.cancel()
        favoritesJob = viewModelScope.launch {
            try {
                val list = api.channelsByIds(missing)
                _state.update { it.copy(known = it.known + list.associateBy { c -> c.id }) }
            } catch (c: CancellationException) {
                throw c
            } catch (_: Exception) {
                // Missing favourites simply stay unresolved.
            }
        }
    }

    /**
     * Play a channel. `among` is the list zapping walks; without it zapping uses the visible
     * grid. A series starts on the episode picked from recent watch progress.
     */
    fun play(channel: Channel, among: List<Channel>? = null) {
        // The radio is stopped so it never plays under the video.
        graph.radio.stop()
        val toPlay = if (isSeriesWithEpisodes(channel)) {
            startingEpisode(channel, MovieProgress(getApplication()).recent())
        } else {
            channel
        }
        // A null list makes zap fall back to the visible grid.
        _state.update { it.copy(playing = toPlay, zapList = among) }
    }

    /** Start the tour: when nothing plays, the first visible channel plays, so the player shows the tour. */
    fun startTour() {
        val s = _state.value
        if (s.playing == null) s.visible.firstOrNull()?.let { play(it) }
    }

    /**
     * Step to a neighbouring channel in the zap list (or the visible grid) without leaving the
     * player. An episode steps to a neighbouring episode instead.
     */
    fun zap(step: Int) {
        _state.update { s ->
            val current = s.playing ?: return@update s
            if (current.episodeOf == null) {
                // The surface the channel came from, as long as it still holds the channel.
                val surface = s.zapList?.takeIf { l -> l.any { it.id == current.id } } ?: s.visible
                // at is -1 when the channel is in neither list. A null from neighbourIndex leaves
                // the state unchanged.
                val at = surface.indexOfFirst { it.id == current.id }
                neighbourIndex(surface.size, at, step)?.let { s.copy(playing = surface[it]) } ?: s
            } else {
                val next = episodeBeside(current, step)
                if (next != null) s.copy(playing = next) else s
            }
        }
    }

    /** Report what is playing to the server: the series for an episode, the channel otherwise. */
    fun reportPresence() {
        // Read before launching, so the report matches what was playing at the time of the call.
        val playing = _state.value.playing
        // This is null when nothing plays, and that null is sent as is.
        val seriesId = playing?.let { it.episodeOf ?: it.id }
        viewModelScope.launch {
            try {
                api.reportPresence(seriesId)
            } catch (c: CancellationException) {
                throw c
            } catch (_: Exception) {
                // Best effort.
            }
        }
    }

    fun stop() {
        // focusChannelId keeps the id of the stopped channel, or null if nothing was playing.
        _state.update { it.copy(playing = null, zapList = null, focusChannelId = it.playing?.id) }
    }

    /** Season pages already reported, keyed by "seriesId|page". */
    private val readPages = mutableSetOf<String>()

    /**
     * Report the episodes found on a season page, once per series and page. When the server
     * added any, the playing title of that series picks up the new episode list and `onAdded`
     * runs.
     */
    fun readSeason(title: Channel, page: String, found: List<FoundEpisode>, onAdded: () -> Unit = {}) {
        val seriesId = seriesIdOf(title)
        val key = "$seriesId|$page"
        // The key is marked before the request, so a second call for the same series and page (key
        // "s1|2", say) returns here while the first is still in flight.
        if (!readPages.add(key)) return
        viewModelScope.launch {
            try {
                val added = api.reportSeasonEpisodes(seriesId, page, found)
                // Nothing was added, so the key stays and this page is not reported again.
                if (added == 0) return@launch
                val fresh = api.channelsByIds(listOf(seriesId)).find { it.id == seriesId }
                    ?: return@launch
                // Only update the playing title if it still belongs to this series.
                _state.update { s ->
                    val cur = s.playing
                    if (cur != null && seriesIdOf(cur) == seriesId) {
                        s.copy(
                            playing = cur.copy(
                                episodes = fresh.episodes,
                                seasonPages = fresh.seasonPages,
                            ),
                        )
                    } else {
                        s
                    }
                }
                // This runs even when the playing title now belongs to another series and was left
                // unchanged. It is not reached when added is zero or the series is not returned.
                onAdded()
            } catch (c: CancellationException) {
                throw c
            } catch (_: Exception) {
                // Allow this page to be reported again later.
                readPages.remove(key)
            }
        }
    }

    private companion object {
        /** Debounce before a catalogue search. */
        const val SEARCH_DEBOUNCE_MS = 450L

        /** Debounce before an autocomplete request. */
        const val SUGGEST_DEBOUNCE_MS = 150L

        /** How long an unlocked adult view stays open before locking itself again. */
        const val ADULT_KEY_MS = 29 * 60_000L
    }

    /**
     * There is one job per kind, and starting a new one cancels the previous.
     */
    private var searchJob: Job? = null
    private var suggestJob: Job? = null
    private var countryJob: Job? = null
    private var favoritesJob: Job? = null
    private var adultExpiryJob: Job? = null

    /** Bumped on every lock, so an unlock that was in flight can tell it is stale. */
    private var adultGeneration = 0
}

/**
 * Maps an adult PIN failure to a user-facing error.
 */
fun adultErrorOf(e: Exception): AdultError = when {
  // Specific error codes are checked before the generic 400, so a 400 carrying a PIN code still
  // maps to WRONG_PIN or LOCKED.
  e is ApiException && e.code == "TV_ADULT_PIN_INVALID" -> AdultError.WRONG_PIN
  e is ApiException && e.code == "TV_ADULT_LOCKED" -> AdultError.LOCKED
  e is ApiException && e.status == 400 -> AdultError.INVALID_PIN
  e is IOException -> AdultError.NETWORK
  else -> AdultError.UNKNOWN
}

// The pseudo-categories. ALL and FAVORITES filter locally; ADULT shows the
// separately held adult channels.
const val ALL = "all"
const val FAVORITES = "fav"
const val ADULT = "adult"
