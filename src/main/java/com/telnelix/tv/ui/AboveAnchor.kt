package com.telnelix.tv.ui

import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.window.PopupPositionProvider

/**
 * Centers the popup horizontally on the anchor and places it [gap]
 * pixels above it, kept inside the window.
 */
internal class AboveAnchor(private val gap: Int) : PopupPositionProvider {

    override fun calculatePosition(
        anchorBounds: IntRect,
        windowSize: IntSize,
        layoutDirection: LayoutDirection,
        popupContentSize: IntSize,
    ): IntOffset {
        // A popup wider than the window would give coerceIn an empty range, which throws.
        val maxX = (windowSize.width - popupContentSize.width).coerceAtLeast(0)
        // Example: anchor left 100 and width 200, popup width 80, gives x = 100 + (200 - 80) / 2 =
        // 160. Near the top edge y clamps to 0, so the popup may cover the anchor.
        return IntOffset(
            x = (anchorBounds.left + (anchorBounds.width - popupContentSize.width) / 2)
                .coerceIn(0, maxX),
            y = (anchorBounds.top - popupContentSize.height - gap).coerceAtLeast(0),
        )
    }
}
