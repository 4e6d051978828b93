/*
 * Composes the movies section header: a column padded below the top safe-drawing inset, holding a
 * tab bar and, beneath it, an optional search field. All navigation and search state lives in
 * MutableState objects passed in by the caller, and this file reads and writes them only through
 * the private helpers at its end. Tab clicks hand go a lambda that swaps nav for a fresh MovieNav.
 * Typing any non-blank text resets nav to the same default MovieNav that the Home tab uses.
 */
package com.telnelix.tv.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.Dp
import com.telnelix.tv.R
import com.telnelix.tv.domain.MINE_ROW
import com.telnelix.tv.domain.RECOMMENDED_ROW

/**
 * Holds layout offsets, callbacks and four shared states; each invocation reads the states during
 * composition, so writes to them recompose the bar.
 */
internal class MoviesSectionTopBar(
    private val sides: Modifier, private val top: Dp, private val onBack: () -> Unit, private val isHome: Boolean, private val go: ((() -> Unit) -> Unit), private val nav: MutableState<MovieNav>, private val isSearchOpen: MutableState<Boolean>, private val isAdding: MutableState<Boolean>, private val query: MutableState<String>
) : @Composable (() -> Unit) {

    @Composable
    override fun invoke() {
        // Modifiers apply in order: the top inset first, then the caller's sides modifier, then
        // top padding, which therefore adds space below the inset rather than replacing it.
        Column(
            modifier = Modifier
                .windowInsetsPadding(WindowInsets.safeDrawing.only(WindowInsetsSides.Top))
                .then(sides)
                .padding(top = top),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start


        ) {
            // Home's selection comes from the isHome flag, while the other four tabs compare nav's
            // kind or rowId, so they update whenever nav changes.
            MovieTopBar(
                onBack = onBack, tabs = listOf(
                    TopTab(
                        label = stringResource(R.string.movies_tab_home), isSelected = isHome, onClick = remember {
                            {
                                // Each click passes go a lambda that replaces nav with a new
                                // MovieNav instead of editing the current one; whether and when it
                                // runs depends on go.
                                go {
                                    setNav(nav, MovieNav())
                                }
                            }
                        }), TopTab(
                        label = stringResource(R.string.movies_tab_series),
                        isSelected = getNav(nav).kind == "series",
                        onClick = remember { { go { setNav(nav, MovieNav(kind = "series")) } }
                        }),
                    TopTab(
                        label = stringResource(R.string.movies_tab_films),
                        isSelected = getNav(nav).kind == "movies",
                        onClick = remember { { go { setNav(nav, MovieNav(kind = "movies")) } }
                        }),
                    TopTab(
                        label = stringResource(R.string.movies_tab_picks),
                        isSelected = getNav(nav).rowId == RECOMMENDED_ROW,
                        onClick = remember {
                            { go { setNav(nav, MovieNav(rowId = RECOMMENDED_ROW)) } }
                        }),
                    TopTab(
                        label = stringResource(R.string.movies_tab_mine),
                        isSelected = getNav(nav).rowId == MINE_ROW,
                        onClick = remember { { go { setNav(nav, MovieNav(rowId = MINE_ROW)) } }
                        })), trailing = { MovieTopBarActions(isSearchOpen, isAdding) }
            )
            // The search field stays visible while a query is entered, even if search was closed.
            if (getSearchOpen(isSearchOpen) || getQuery(query).isNotBlank()) LinkField(
                value = getQuery(query),
                placeholder = stringResource(R.string.movies_search_placeholder),
                keyboard = KeyboardType.Text,
                single = true,
                onDone = remember {
                    {
                        // Done closes search only when the query is blank; with text entered, the
                        // field would stay visible anyway because of the condition above.
                        if (getQuery(query).isBlank()) setSearchOpen(isSearchOpen, false)
                    }
                },
                onChange = remember {
                    { text -> setQuery(query, text); if (text.isNotBlank()) setNav(nav, MovieNav()) }
                })
        }
    }
}

/**
 * Reading value inside composition subscribes the caller, so getNav, getQuery and getSearchOpen
 * drive recomposition of this bar.
 */
private fun getNav(nav: MutableState<MovieNav>): MovieNav = nav.value
private fun setNav(nav: MutableState<MovieNav>, value: MovieNav) { nav.value = value }
private fun getQuery(query: MutableState<String>): String = query.value
private fun setQuery(query: MutableState<String>, value: String) { query.value = value }
private fun getSearchOpen(open: MutableState<Boolean>): Boolean = open.value
private fun setSearchOpen(open: MutableState<Boolean>, value: Boolean) { open.value = value }
