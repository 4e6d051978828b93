package com.telnelix.tv.data

import kotlinx.serialization.Serializable

/**
 * A country of the directory: ISO code ("XX" is the unlisted bucket), name and flag.
 */
@Serializable
data class Country(val code: String, val name: String = "", val flag: String = "")
