/*
 * Sets up the app's look: fixed brand colours, a light and a dark TvColors palette, and a TvTheme
 * composable that applies one of them. TvTheme picks the palette and a matching Material colour
 * scheme from its dark flag, sets the system bar icon style on the hosting window, then provides
 * the palette through LocalTvColors. The composable getters below read that provided palette, so
 * they only reflect the chosen mode inside TvTheme.
 */
package com.telnelix.tv.ui

import android.app.Activity
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat

val Yellow = Color(0xFFFFC627)
val InkBlack = Color(0xFF121212)
val PaperWhite = Color(0xFFF2F2F3)

val LightTvColors = TvColors(
  isDark = false,
  screen = Color(0xFFF6F5F1),
  line = Color(0xFFE2E0DA),
  ink = InkBlack,
  muted = Color(0xFF1E1E22),
)

val DarkTvColors = TvColors(
  isDark = true,
  screen = Color(0xFF0A0A0B),
  line = Color(0xFF242428),
  ink = PaperWhite,
  muted = Color(0xFFE6E6EA),
)

/**
 * Outside any TvTheme, readers get the dark palette; being static, a new provided value recomposes
 * the whole subtree rather than tracking individual reads.
 */
private val LocalTvColors = staticCompositionLocalOf { DarkTvColors }

/** The brand yellow, in both modes. */
val Brand: Color @Composable get() = Yellow

/** Ink on top of brand, in both modes. */
val OnBrand: Color @Composable get() = InkBlack

/**
 * Each getter reads the nearest provided palette, so the same call yields light or dark values
 * depending on the enclosing TvTheme.
 */
val Screen: Color @Composable get() = LocalTvColors.current.screen
val Line: Color @Composable get() = LocalTvColors.current.line
val Ink: Color @Composable get() = LocalTvColors.current.ink
val Muted: Color @Composable get() = LocalTvColors.current.muted
val IsDarkTheme: Boolean @Composable get() = LocalTvColors.current.isDark

/** The focus colour: yellow in dark mode, ink in light mode. */
val FocusInk: Color @Composable get() = if (IsDarkTheme) Yellow else InkBlack

@Composable
fun TvTheme(dark: Boolean, content: @Composable () -> Unit) {
  val tv = if (dark) DarkTvColors else LightTvColors

  val scheme = if (dark) {
    // Dark mode: brand yellow as primary.
    darkColorScheme(
      primary = Yellow,
      onPrimary = InkBlack,
      background = tv.screen, onBackground = tv.ink,
      surface = tv.screen, onSurface = tv.ink,
      surfaceVariant = tv.screen, onSurfaceVariant = tv.muted,
      outline = tv.line,
    )
  } else {
    // The inverse ink scheme for light mode: ink does the job yellow does in dark mode.
    lightColorScheme(
      primary = InkBlack,
      onPrimary = PaperWhite,
      background = tv.screen, onBackground = tv.ink,
      surface = tv.screen, onSurface = tv.ink,
      surfaceVariant = tv.screen, onSurfaceVariant = tv.muted,
      outline = tv.line,
    )
  }

  val view = LocalView.current
  // Edit mode is the layout preview, where there is no real window to touch.
  if (!view.isInEditMode) {
    // SideEffect runs after every successful composition, so the bar style follows later changes
    // to dark.
    SideEffect {
      // A context that is not an Activity, such as a wrapper, leaves the bars unchanged.
      val activity = view.context as? Activity ?: return@SideEffect
      val window = activity.window ?: return@SideEffect
      val controller = WindowCompat.getInsetsController(window, view)
      // Light bar appearance means dark icons, so with dark false the icons stay readable on the
      // light screen.
      controller.isAppearanceLightStatusBars = !dark
      controller.isAppearanceLightNavigationBars = !dark
    }
  }

  CompositionLocalProvider(LocalTvColors provides tv) {
    MaterialTheme(colorScheme = scheme) {
      // The full-size Surface paints the screen colour and makes ink the default content colour
      // for everything inside.
      Surface(
        modifier = Modifier.fillMaxSize(),
        color = tv.screen,
        contentColor = tv.ink,
      ) { content() }
    }
  }
}
