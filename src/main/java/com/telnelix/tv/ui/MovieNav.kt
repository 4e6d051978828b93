/*
 * Holds optional movie navigation filters; each field defaults to null.
 */
package com.telnelix.tv.ui

data class MovieNav(
  val provider: String? = null,
  val genre: String? = null,
  val rowId: String? = null,
  val kind: String? = null,
)
