package com.telnelix.tv.domain

/** What the search screen is showing. */
enum class SearchView { RECOMMENDED, SEARCHING, RESULTS, NOTHING }
