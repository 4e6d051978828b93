/*
 * Serializable PIN flag; a missing hasPin field decodes as false.
 */
package com.telnelix.tv.data

import kotlinx.serialization.Serializable

@Serializable
data class AdultStatus(val hasPin: Boolean = false)
