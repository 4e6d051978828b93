/*
 * Immutable value record pairing a tap zone with a label and a Long timestamp.
 */
package com.telnelix.tv.ui

import com.telnelix.tv.domain.TapZone

/**
 * Being a data class, marks with equal fields compare equal.
 */
data class WindMark(val zone: TapZone, val label: String, val at: Long)
