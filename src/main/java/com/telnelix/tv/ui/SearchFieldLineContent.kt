/*
 * Lays out one search-field row inside a Row: a search glyph, a 10dp gap, a text box, then
 * whatever the caller's clear slot draws at the end.
 */
package com.telnelix.tv.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import com.telnelix.tv.R

@Composable
private fun RowScope.FieldLine(
    value: TextFieldValue,
    clear: @Composable () -> Unit,
) {
    SearchGlyph(playerMuted)
    Spacer(Modifier.width(10.dp))
    // weight(1f) gives the text box all width left after the glyph, spacer and clear slot.
    Box(
        modifier = Modifier.weight(1f).padding(vertical = 12.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        // Empty text shows the placeholder string in playerMuted; any non-empty text, even spaces,
        // shows in white.
        FieldText(
            text = if (value.text.isEmpty()) stringResource(R.string.magic_placeholder) else value.text,
            color = if (value.text.isEmpty()) playerMuted else Color.White,
        )
    }
    clear()
}
