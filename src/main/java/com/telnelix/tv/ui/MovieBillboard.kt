/*
 * Shows the Movies home header: the top bar, then a rotating hero with its text and buttons
 * anchored to the bottom. An index cycles through the heroes on a timer that runs only while
 * isShown. Each new hero is reported through movieFocusEffect, and on TV the Play button is asked
 * to take focus. The billboard also writes into focus where its buttons sit within the billboard
 * and whether they hold focus.
 */
package com.telnelix.tv.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.telnelix.tv.data.Channel
import kotlinx.coroutines.delay

/** How far the first shelf rises into the screen under the billboard. */
val BILLBOARD_ROW_RISE = 140.dp

/**
 * The top of the Movies home: [topBar], then the current hero's name, facts, description and
 * buttons. Heroes rotate every [intervalSeconds] while the billboard is shown; the current hero
 * is reported through [LocalTitleFocus] for the backdrop.
 */
@Composable
fun MovieBillboard(
    heroes: List<Channel>,
    intervalSeconds: Int,
    isTv: Boolean,
    side: Dp,
    genreLabel: (String) -> String,
    playFocus: FocusRequester,
    onPlay: (Channel) -> Unit,
    onDetails: (Channel) -> Unit,
    modifier: Modifier,
    focus: BillboardFocus,
    isShown: Boolean,
    topBar: @Composable () -> Unit,
) {
    // Keyed on heroes, so a new list starts again at its first hero.
    var index by remember(heroes) { mutableIntStateOf(0) }
    // The loop restarts whenever heroes or isShown change; when hidden, or with one hero or none,
    // it ends at once and the index stays put. With intervalSeconds 8 and three heroes, the index
    // goes 0, 1, 2, 0, moving every 8000 ms.
    LaunchedEffect(heroes, isShown) {
        while (isShown && heroes.size > 1) {
            delay(intervalSeconds * 1000L)
            index = (index + 1) % heroes.size
        }
    }
    // An empty list gives no hero, leaving only the top bar and the spacer.
    val hero = heroes.getOrNull(index)
    val onFocus = LocalTitleFocus.current
    // Keyed on the hero, so each rotation reports the new hero to the backdrop.
    if (hero != null) LaunchedEffect(hero, block = movieFocusEffect(hero, onFocus))
    // On TV the D-pad starts on Play.
    if (isTv && hero != null) LaunchedEffect(Unit) { runCatching { playFocus.requestFocus() } }
    // The billboard's own coordinates, needed to measure the buttons' top within it.
    var frame by remember { mutableStateOf<LayoutCoordinates?>(null) }
    Column(modifier.fillMaxWidth().onGloballyPositioned { frame = it }) {
        topBar()
        // The weighted spacer takes the free height, pushing the hero block to the bottom.
        Spacer(Modifier.weight(1f))
        if (hero != null) {
            // The hero text is kept to 55% of the width, inset by side at both ends.
            Column(
                Modifier.padding(start = side, end = side, bottom = 24.dp).fillMaxWidth(0.55f),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Text(
                    hero.name,
                    fontWeight = FontWeight.Black,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.displaySmall,
                )
                TitleFacts(hero, genreLabel, color = muted, style = MaterialTheme.typography.bodyLarge)
                hero.description?.let {
                    Text(it, maxLines = 3, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodyMedium)
                }
                // Where the buttons sit and whether they hold focus steer the list's scrolling.
                Box(
                    Modifier
                        .onGloballyPositioned { buttons -> frame?.let { focus.buttonsTop = it.localPositionOf(buttons, Offset.Zero).y } }
                        .onFocusChanged { focus.isOnButtons = it.hasFocus },
                ) {
                    HeroButtons(playFocus, { onPlay(hero) }, { onDetails(hero) })
                }
            }
        }
    }
}
