package com.telnelix.tv.ui

import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.ui.geometry.Rect
import com.telnelix.tv.domain.TourTarget

/**
 * The last reported bounds of each [TourTarget]'s composable. The bounds live in
 * snapshot state, so reading them with [boundsOf] during composition subscribes
 * to later changes.
 */
class TourTargets {
  private val bounds = mutableStateMapOf<TourTarget, Rect>()

  fun boundsOf(target: TourTarget): Rect? = bounds[target]

  internal fun report(target: TourTarget, rect: Rect) {
    // Writes only when the bounds differ, so repeated identical reports don't invalidate readers.
    if (bounds[target] != rect) bounds[target] = rect
  }
}
