/*
 * Renders a full-screen search sheet and the button that opens it. The sheet keeps its own text
 * field state and reports the trimmed text upward through onType. It draws from the featured list,
 * the suggestions and suggestedFor that the caller feeds back, and which block shows depends only
 * on whether the trimmed text is empty. SearchAllRow and MagicSearchButton are the row and button
 * around it, each built on Pressable.
 */
package com.telnelix.tv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.telnelix.tv.R
import com.telnelix.tv.data.Channel
import com.telnelix.tv.domain.SearchView
import com.telnelix.tv.domain.searchViewOf

/**
 * Magic Search on the home screen: the featured channels while nothing is typed, else a "search
 * everywhere" row and the suggestions for the typed text, or a line when nothing was found for it.
 * Picking a channel plays it with its list.
 */
@Composable
fun MagicSearchSheet(
    query: String,
    suggestions: List<Channel>,
    suggestedFor: String,
    featured: List<Channel>,
    onType: (String) -> Unit,
    onPlay: (Channel, List<Channel>) -> Unit,
    onSearchAll: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // Not keyed on anything, so query only seeds the field on first composition; later changes to
    // query do not overwrite what is being typed.
    val field = remember { mutableStateOf(TextFieldValue(query)) }
    val typed = field.value.text.trim()
    // The effect restarts only when the trimmed text changes, so onType fires once on opening and
    // then on each real edit; adding a trailing space does not call it again.
    LaunchedEffect(typed) { onType(typed) }
    // Rebuilt with the current focus manager on each recomposition; as a preview handler it sees
    // keys before the text field does.
    val keys = MagicSearchKeyHandler(LocalFocusManager.current)
    FullScreenSheet(stringResource(R.string.magic_title), onDismiss) {
        // The clear button tests the raw text, so a field holding only spaces shows it while the
        // list below still shows featured channels.
        TextField(field.value, { field.value = it }, Modifier.fillMaxWidth().onPreviewKeyEvent(keys), singleLine = true,
            placeholder = { Text(stringResource(R.string.magic_placeholder), color = muted) },
            trailingIcon = { if (field.value.text.isNotEmpty()) MagicSearchClearButton(field).Content() })
        Box(Modifier.fillMaxSize().padding(top = 8.dp).background(inkBlack)) {
            LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(8.dp)) {
                if (typed.isEmpty()) {
                    item { PanelLabel(stringResource(R.string.magic_featured)) }
                    // Rows are laid out by index, and the whole featured list goes along so that a
                    // pick is played within it.
                    items(featured.size) { with(FeaturedItemContent(featured, onPlay, featured)) { Content(it) } }
                } else {
                    // The search-all row comes first, so there is one row to pick even when there
                    // are no suggestions.
                    item { with(SearchAllItem(typed, onSearchAll)) { Content() } }
                    items(suggestions.size) { with(SuggestedItemContent(suggestions, typed, onPlay, suggestions)) { Content(it) } }
                    // The nothing-found line is decided by searchViewOf from the typed text,
                    // suggestedFor and the suggestion count, not by an empty list alone.
                    if (searchViewOf(typed, suggestedFor, suggestions.size) == SearchView.NOTHING) item {
                        Text(stringResource(R.string.magic_nothing_for, typed), Modifier.padding(8.dp), color = muted)
                    }
                }
            }
        }
    }
}

/** The row that puts the typed text into the home search field. */
@Composable
fun SearchAllRow(typed: String, onClick: () -> Unit) {
    // Focus enlarges the row by 2% and turns its text yellow; long text is cut to one line with an
    // ellipsis.
    Pressable(onClick, Modifier.fillMaxWidth(), focusScale = 1.02f) { focused ->
        Text("⌕  ${stringResource(R.string.magic_search_all)}: $typed", Modifier.padding(vertical = 10.dp), maxLines = 1,
            overflow = TextOverflow.Ellipsis, color = if (focused) yellow else Color.White, fontWeight = FontWeight.Bold)
    }
}

/** The TV tab's search entry: opens Magic Search; a typed query shows with a clear glyph. */
@Composable
fun MagicSearchButton(query: String, onOpen: () -> Unit, onClear: () -> Unit) {
    Row(Modifier.padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
        Pressable(onOpen) { focused ->
            Text("⌕  " + query.ifEmpty { stringResource(R.string.magic_open) },
                Modifier.padding(vertical = 8.dp).underline(if (focused) focusInk else line),
                style = MaterialTheme.typography.titleSmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        // The clear glyph appears only while a query is set; with an empty query the button shows
        // the open label instead.
        if (query.isNotEmpty()) GlyphButton(stringResource(R.string.magic_clear), onClear) { Text("✕", color = muted) }
    }
}
