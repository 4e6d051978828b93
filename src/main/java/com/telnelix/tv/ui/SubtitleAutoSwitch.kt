package com.telnelix.tv.ui

import androidx.compose.runtime.Composable

// The switch rendered inside the auto row.
internal class SubtitleAutoSwitch(
    private val look: SubtitleLook
) {
    @Composable
    fun Content() {
        // Display only: the row's onClick in SubtitleAutoItem flips isAuto.
        Switchlet(on = look.isAuto)
    }
}
