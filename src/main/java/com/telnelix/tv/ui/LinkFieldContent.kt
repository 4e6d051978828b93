package com.telnelix.tv.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

// Shows the value, or the muted placeholder when it is empty, on a single line.
// The underline is thicker and highlighted while the field has focus.
@Composable
fun LinkFieldContent(value: String, placeholder: String, focused: Boolean) {
    // A value that is only whitespace counts as non-empty and is shown in ink. Long values are cut
    // to one line and end in an ellipsis.
    Text(
        text = value.ifEmpty { placeholder },
        color = if (value.isEmpty()) muted else ink,
        style = MaterialTheme.typography.bodyLarge,
        overflow = TextOverflow.Ellipsis,
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 12.dp)
            .underline(if (focused) focusInk else line, if (focused) 2.dp else 1.dp),
        maxLines = 1,
    )
}
