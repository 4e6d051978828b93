/*
 * Serializable unlock token whose expiresAt decodes as an empty string when missing.
 */
package com.telnelix.tv.data

import kotlinx.serialization.Serializable

@Serializable
data class AdultUnlock(val token: String, val expiresAt: String = "")
