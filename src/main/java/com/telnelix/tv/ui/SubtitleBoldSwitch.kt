package com.telnelix.tv.ui

import androidx.compose.runtime.Composable

// The switch rendered inside the bold row.
internal class SubtitleBoldSwitch(
    private val look: SubtitleLook
) {
    @Composable
    fun Content() {
        // Display only: the row's onClick in SubtitleBoldItem flips isBold.
        Switchlet(on = look.isBold)
    }
}
