package com.telnelix.tv.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Tracks whether focus is on the billboard's buttons and where they sit. */
class BillboardFocus {
    /** The buttons hold focus. */
    var isOnButtons by mutableStateOf(false)

    /** Where the buttons' top edge is, as measured. */
    var buttonsTop = 0f
}
