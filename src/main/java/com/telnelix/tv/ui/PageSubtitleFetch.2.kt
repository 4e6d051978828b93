package com.telnelix.tv.ui

import com.telnelix.tv.data.TvApi

/** Fetches the subtitle for [film] through [subtitleApi]. */
private class PageSubtitleFetch(
    private val subtitleApi: TvApi,
    private val film: PageFilm,
    private val url: String,
    private val referrer: String,
    private val agent: String,
) {
    /**
     * Runs the fetch with the stored arguments. Each call fetches again.
     */
    suspend operator fun invoke() {
        fetchPageSubtitle(subtitleApi, film, url, referrer, agent)
    }
}
