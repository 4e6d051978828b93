/*
 * Gives the theme's colours and dark-mode flag lower-case names. All but yellow and inkBlack are
 * composable getters, so they can be read only during composition.
 */
package com.telnelix.tv.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// The screens read the same colours under lower-case names.
val brand: Color @Composable get() = Brand
val onBrand: Color @Composable get() = OnBrand
val screen: Color @Composable get() = Screen
val line: Color @Composable get() = Line
val ink: Color @Composable get() = Ink
val muted: Color @Composable get() = Muted
val isDarkTheme: Boolean @Composable get() = IsDarkTheme
val focusInk: Color @Composable get() = FocusInk
val yellow = Yellow
val inkBlack = InkBlack
