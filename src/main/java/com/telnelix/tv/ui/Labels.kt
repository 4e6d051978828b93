package com.telnelix.tv.ui

import com.telnelix.tv.R
import java.util.Locale

/**
 * Country code for the unlisted bucket. countryName returns its [other] label for this code.
 */
const val UNLISTED_COUNTRY = "XX"

/** Localized name for a category id, or null for an id we do not recognize. */
fun categoryLabel(id: String): Int? = when (id) {
    "general" -> R.string.cat_general
    "news" -> R.string.cat_news
    "entertainment" -> R.string.cat_entertainment
    "movies" -> R.string.cat_movies
    "series" -> R.string.cat_series
    "animation" -> R.string.cat_animation
    "documentary" -> R.string.cat_documentary
    "sports" -> R.string.cat_sports
    "music" -> R.string.cat_music
    "kids" -> R.string.cat_kids
    "relax" -> R.string.cat_relax
    "culture" -> R.string.cat_culture
    "classic" -> R.string.cat_classic
    "education" -> R.string.cat_education
    "science" -> R.string.cat_science
    "lifestyle" -> R.string.cat_lifestyle
    "business" -> R.string.cat_business
    "comedy" -> R.string.cat_comedy
    "family" -> R.string.cat_family
    "religious" -> R.string.cat_religious
    "weather" -> R.string.cat_weather
    "auto" -> R.string.cat_auto
    "shop" -> R.string.cat_shop
    "outdoor" -> R.string.cat_outdoor
    "travel" -> R.string.cat_travel
    "cooking" -> R.string.cat_cooking
    "public" -> R.string.cat_public
    "legislative" -> R.string.cat_legislative
    "interactive" -> R.string.cat_interactive
    else -> null
}

/**
 * Localized name for an ISO country code, [fallback] when the locale has no name for it, or
 * [other] for the unlisted bucket.
 */
fun countryName(code: String, fallback: String, other: String): String {
    // This is checked before the locale lookup. Otherwise this code would get [fallback] instead
    // of [other].
    if (code == UNLISTED_COUNTRY) return other
    // An empty language with only a region gives a region-only locale. It is named in the device's
    // current language.
    val name = Locale("", code).getDisplayCountry(Locale.getDefault())
    // Codes the locale cannot name come back unchanged, and an empty code comes back blank. Both
    // cases use [fallback].
    return name.takeIf { it.isNotBlank() && it != code } ?: fallback
}

/** Up to two initials from a channel name, for the logo placeholder tile. */
fun initials(name: String): String =
    name.split(' ')
        .filter { it.isNotBlank() }
        .take(2)
        .joinToString("") { it.first().uppercase() }
