/*
 * Lists the app's top-level tabs, each paired with its label string resource.
 */
package com.telnelix.tv.ui

import androidx.annotation.StringRes
import com.telnelix.tv.R

enum class Section(@StringRes val label: Int) {
    TV(R.string.tab_tv),
    MOVIES(R.string.tab_movies),
    RADIO(R.string.tab_radio),
    YOUTUBE(R.string.tab_youtube),
}
