/*
 * Shows the settings drawable tinted white at GLYPH_ICON_SIZE. The null contentDescription marks
 * it as decorative, so accessibility services skip it.
 */
package com.telnelix.tv.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import com.telnelix.tv.R

@Composable
internal fun SettingsIcon() = Icon(
    painter = painterResource(R.drawable.ic_settings),
    contentDescription = null,
    modifier = Modifier.size(GLYPH_ICON_SIZE),
    tint = Color.White,
)
