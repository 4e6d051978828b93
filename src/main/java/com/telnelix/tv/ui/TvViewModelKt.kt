@file:JvmName("TvViewModelKt")

package com.telnelix.tv.ui

import com.telnelix.tv.data.ApiException
import java.io.IOException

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
