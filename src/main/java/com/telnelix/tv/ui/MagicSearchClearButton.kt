/*
 * Draws a close-icon GlyphButton that clears the query by writing an empty TextFieldValue into the
 * shared fieldState, which also resets its selection. The button's description comes from the
 * magic_clear string, and the inner Icon has a null content description.
 */
package com.telnelix.tv.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.TextFieldValue
import com.telnelix.tv.R

internal class MagicSearchClearButton(
  private val fieldState: MutableState<TextFieldValue>,
) {
  @Composable
  fun Content() {
    GlyphButton(
      description = stringResource(R.string.magic_clear),
      onClick = { fieldState.value = TextFieldValue("") },
    ) {
      Icon(imageVector = Icons.Default.Close, contentDescription = null)
    }
  }
}
