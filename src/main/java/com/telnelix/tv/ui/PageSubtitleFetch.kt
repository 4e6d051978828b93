package com.telnelix.tv.ui

import com.telnelix.tv.data.TvApi
import com.telnelix.tv.domain.parseSubtitleText

/** Fetches a page subtitle once per http(s) URL and offers it to the film. */
internal suspend fun fetchPageSubtitle(
    api: TvApi,
    film: PageFilm,
    url: String,
    referrer: String?,
    userAgent: String?,
) {
    // Anything starting with "http", in any case, passes, which includes https.
    if (!url.startsWith("http", ignoreCase = true)) return
    // The URL is recorded before the fetch, so a failed fetch is not retried.
    if (!film.askedSubtitles.add(url)) return
    val raw = api.pageSubtitle(url = url, referrer = referrer, userAgent = userAgent)
    film.offerSubtitle(url, parseSubtitleText(raw))
}

/** Fetches the subtitle for [film] through [subtitleApi]. */
private class PageSubtitleFetch(
    private val subtitleApi: TvApi,
    private val film: PageFilm,
    private val url: String,
    private val referrer: String?,
    private val agent: String?,
) {
    /**
     * Runs the fetch with the stored arguments. Each call fetches again.
     */
    suspend operator fun invoke() {
        fetchPageSubtitle(subtitleApi, film, url, referrer, agent)
    }
}
