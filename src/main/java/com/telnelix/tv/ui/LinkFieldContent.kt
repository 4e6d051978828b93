package com.telnelix.tv.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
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

/** A text field drawn as [LinkFieldContent]; the keyboard's Done runs [onDone]. */
@Composable
fun LinkField(
    value: String,
    placeholder: String,
    keyboard: KeyboardType,
    single: Boolean,
    onDone: () -> Unit,
    onChange: (String) -> Unit,
) {
    var focused by remember { mutableStateOf(false) }
    // The field's own text is transparent: LinkFieldContent draws the value, the field its cursor.
    BasicTextField(
        value = value,
        onValueChange = onChange,
        modifier = Modifier.fillMaxWidth().onFocusChanged { focused = it.isFocused },
        textStyle = MaterialTheme.typography.bodyLarge.copy(color = Color.Transparent),
        keyboardOptions = KeyboardOptions(keyboardType = keyboard, imeAction = ImeAction.Done),
        keyboardActions = KeyboardActions(onDone = { onDone() }),
        singleLine = single,
        cursorBrush = SolidColor(focusInk),
        decorationBox = { field ->
            Box(contentAlignment = Alignment.CenterStart) {
                LinkFieldContent(value, placeholder, focused)
                field()
            }
        },
    )
}
