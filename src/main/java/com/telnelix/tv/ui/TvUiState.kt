package com.telnelix.tv.ui

import com.telnelix.tv.data.Channel
import com.telnelix.tv.data.ChannelRequest
import com.telnelix.tv.data.Country
import com.telnelix.tv.data.DormantChannel
import com.telnelix.tv.domain.nameMatches

/** The single state object the whole screen renders from. */
data class TvUiState(
  val isLoading: Boolean = true,
  val hasFailed: Boolean = false,
  val countries: List<Country> = emptyList(),
  val country: String = "",
  val category: String = ALL,
  val channels: List<Channel> = emptyList(),
  val query: String = "",
  /** Search results while a search is active; null otherwise. */
  val searchResults: List<Channel>? = null,
  val featured: List<Channel> = emptyList(),
  val suggestions: List<Channel> = emptyList(),
  /** The identity `suggestions` was computed for. */
  val suggestedFor: String = "",
  val dormant: List<DormantChannel> = emptyList(),
  val myRequests: List<ChannelRequest> = emptyList(),
  /** Which dormant panel's "request this" button is in flight, or null. */
  val askingKey: String? = null,
  val hasAskFailed: Boolean = false,
  /** Which approved suggestion's "put it on my TV" button is in flight, or null. */
  val addingRequestId: String? = null,
  val hasAddFailed: Boolean = false,
  val favoriteIds: List<String> = emptyList(),
  val known: Map<String, Channel> = emptyMap(),
  val playing: Channel? = null,
  val zapList: List<Channel>? = null,
  val focusChannelId: String? = null,
  /** Channels shown in the adult category. */
  val adultChannels: List<Channel> = emptyList(),
  /** Adult-session token, or null. */
  val adultToken: String? = null,
) {
  /**
   * Rebuilt as a new set on every read, so callers checking many ids should hold on to it.
   */
  val favoriteSet: Set<String> get() = favoriteIds.toSet()

  val visible: List<Channel>
    get() {
      // Keeps the order of favoriteIds; ids not yet in known are dropped until their channels are
      // fetched.
      if (category == FAVORITES) {
        return favoriteIds
          .mapNotNull { known[it] }
          .filter { nameMatches(it.name, query) }
      }
      // Favorites and adult filter by name locally, while the other categories rely on
      // searchResults for the query.
      if (category == ADULT) {
        return adultChannels.filter { nameMatches(it.name, query) }
      }
      // A non-null searchResults replaces the loaded channels, and the category filter still
      // applies to it.
      val base = searchResults ?: channels
      return if (category == ALL) base
      else base.filter { category in it.categories }
    }
}
