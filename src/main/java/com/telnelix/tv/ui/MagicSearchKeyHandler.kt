/*
 * Callable key handler that moves focus down or up for the down and up arrow keys and returns
 * whether the FocusManager actually moved it. Every other key returns false, so the event is left
 * unconsumed.
 */
package com.telnelix.tv.ui

import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

internal class MagicSearchKeyHandler(
  private val focusManager: FocusManager,
) : (KeyEvent) -> Boolean {
  override fun invoke(event: KeyEvent): Boolean {
    // Only key-down events act, so one press moves focus once.
    if (event.type != KeyEventType.KeyDown) return false

    return when (event.key) {
      Key.DirectionDown -> focusManager.moveFocus(FocusDirection.Down)
      Key.DirectionUp -> focusManager.moveFocus(FocusDirection.Up)
      else -> false
    }
  }
}
