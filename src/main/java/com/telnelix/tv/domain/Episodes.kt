package com.telnelix.tv.domain

import com.telnelix.tv.data.Channel
import com.telnelix.tv.data.Episode
import com.telnelix.tv.data.SeasonPage
import com.telnelix.tv.data.Stream

/**
 * Season number that marks specials. It sorts before every regular season and seasonCount leaves
 * it out.
 */
private const val SPECIALS = 0

/** Matches the season number at the end of a season-page id. */
private val SEASON_PAGE_ID = Regex("~s(\\d+)$")

/** Stable per season/episode. */
fun episodeId(seriesId: String, episode: Episode) =
    "$seriesId~s${episode.season}e${episode.number}"

/** Specials are season 0. */
fun episodeLabel(episode: Episode): String =
    if (episode.season == SPECIALS) "Special E${episode.number}"
    else "S${episode.season} E${episode.number}"

/** A stable `Series · S1 E2 · Title`; a blank title is left out. */
fun episodeName(seriesName: String, episode: Episode): String =
    listOf(seriesName, episodeLabel(episode), episode.title?.trim()?.ifEmpty { null })
        .filterNotNull()
        .joinToString(" · ")

/** The series an item belongs to: itself, or the channel an episode points at. */
fun seriesIdOf(channel: Channel) = channel.episodeOf ?: channel.id

/**
 * An item without a seriesName is taken to be the series itself, so its own name is used.
 */
fun seriesNameOf(channel: Channel) = channel.seriesName ?: channel.name

/** A series proper, not a playable episode and not a season page. */
fun isSeriesWithEpisodes(channel: Channel) =
    channel.episodes.isNotEmpty() && channel.episodeOf == null

/** A concrete episode on its own. */
fun isEpisode(channel: Channel) = channel.episodeOf != null

/** Season 0 (specials) sorts first. */
fun orderedEpisodes(episodes: List<Episode>): List<Episode> =
    episodes.sortedWith(compareBy({ it.season }, { it.number }))

/** The series' seasons in order, `0` being the specials season. */
fun seasonsOf(episodes: List<Episode>): List<Int> =
    episodes.map { it.season }.distinct().sorted()

/** The season's episodes, in order. */
fun episodesOfSeason(episodes: List<Episode>, season: Int): List<Episode> =
    orderedEpisodes(episodes.filter { it.season == season })

/** The item one episode makes of the series: same data, its own id and stream. */
fun episodeChannel(channel: Channel, episode: Episode): Channel = channel.copy(
    id = episodeId(seriesIdOf(channel), episode),
    name = episodeName(seriesNameOf(channel), episode),
    streams = listOf(episode.stream),
    subtitle = episode.subtitle,
    episodeOf = seriesIdOf(channel),
    seriesName = seriesNameOf(channel),
    skipIntro = episode.skipIntro,
)

/** How many regular seasons the item has, fetched or not; specials are not counted. */
fun seasonCount(channel: Channel): Int = allSeasonsOf(channel).count { it > 0 }

/** An item is seasoned when it carries episodes or season-pages to fetch. */
fun hasSeasons(channel: Channel): Boolean =
    channel.episodes.isNotEmpty() || channel.seasonPages.isNotEmpty()

/** All of the item's seasons in order, fetched or still on the server. */
fun allSeasonsOf(channel: Channel): List<Int> =
    (seasonsOf(channel.episodes) + channel.seasonPages.map { it.season }).distinct().sorted()

/** The season a season-page channel stands for, read from its synthetic id. */
fun seasonOfPage(channel: Channel): Int? {
    // Only derived items carry episodeOf, so a series item is never read as a season page.
    if (channel.episodeOf == null) return null
    // "show~s3" gives 3. An episode id such as "show~s3e2" does not match, because the digits
    // after "~s" must end the id.
    return SEASON_PAGE_ID.find(channel.id)?.groupValues?.get(1)?.toIntOrNull()
}

/** A season page as a channel of its own. */
fun seasonPageChannel(channel: Channel, page: SeasonPage): Channel {
    val seriesId = seriesIdOf(channel)
    val seriesName = seriesNameOf(channel)
    return channel.copy(
        id = "${seriesId}~s${page.season}",
        name = "$seriesName · S${page.season}",
        streams = listOf(Stream(page.url, null, null, null, null, true)),
        subtitle = null,
        episodeOf = seriesId,
        seriesName = seriesName,
        skipIntro = null,
    )
}

/** The episode a channel id points at, if any. */
fun currentEpisode(channel: Channel): Episode? {
    val seriesId = channel.episodeOf ?: return null
    // The id is rebuilt from episodeOf, so a season-page item or an unknown id finds no episode.
    return channel.episodes.firstOrNull { episodeId(seriesId, it) == channel.id }
}

/**
 * The next or previous episode beside the one being played, season hops included,
 * null past either end of the series.
 */
fun episodeBeside(channel: Channel, step: Int): Channel? {
    val current = currentEpisode(channel) ?: return null
    val ordered = orderedEpisodes(channel.episodes)
    val position = ordered.indexOfFirst {
        it.season == current.season && it.number == current.number
    }
    // With step 1, the last episode of season 1 moves to the first of season 2. Stepping past
    // either end gives null.
    val target = ordered.getOrNull(position + step) ?: return null
    // A position of -1 would otherwise let step 1 land on index 0, the series' first episode.
    if (position < 0) return null
    return episodeChannel(channel, target)
}

/**
 * The episode a series opens on: the last one watched if it is known still,
 * otherwise the first one of the list.
 */
fun startingEpisode(series: Channel, recent: List<String>): Channel {
    val ordered = orderedEpisodes(series.episodes)
    // Keys are built from series.id, so entries in recent must use that same id form to be found.
    val byId = ordered.associateBy { episodeId(series.id, it) }
    // The earliest entry in recent that names a known episode wins. The series needs at least one
    // episode, since first() throws on an empty list.
    return episodeChannel(series, recent.firstNotNullOfOrNull { byId[it] } ?: ordered.first())
}
