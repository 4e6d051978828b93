/*
 * Builds a side search panel for the player: a title, a search field that switches between a
 * focusable collapsed line and a live text editor, and a lazy list whose content depends on the
 * search state. PlayerSearchPanel owns the query and editing state and passes them down to
 * SearchField. It reports each trimmed query through onType and renders whatever the caller sends
 * back in feed. searchViewOf picks which of four list states to show from the trimmed query and
 * the feed. Choosing a row calls onPlay with that channel and the list it came from. Focus
 * requests wait a short delay so their target nodes are attached first.
 */
package com.telnelix.tv.ui

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.telnelix.tv.R
import com.telnelix.tv.data.Channel
import com.telnelix.tv.domain.SearchView
import com.telnelix.tv.domain.matchRange
import com.telnelix.tv.domain.searchViewOf
import kotlinx.coroutines.delay

/**
 * Shared by the initial-focus effect and the enter-editing effect.
 */
private const val FOCUS_DELAY_MS = 80L
private val SEARCH_WIDTH = 420.dp

private val SEARCHING_BAR_WIDTH = 140.dp
private val CLEAR_SIZE = 40.dp
private val LOGO_WIDTH = 56.dp
private val LOGO_HEIGHT = 36.dp

@Composable
fun PlayerSearchPanel(
    feed: SearchFeed,
    onType: (String) -> Unit,
    onPlay: (Channel, List<Channel>) -> Unit,
    modifier: Modifier = Modifier,
) {
    // A width of 600 dp is the cutoff. At or above it the panel is a fixed 420 dp wide; below it
    // the panel fills the screen width.
    val isWide = LocalConfiguration.current.screenWidthDp >= 600
    // Held as a TextFieldValue so the cursor and selection persist across edits; only the trimmed
    // text drives searching.
    var query by remember { mutableStateOf(TextFieldValue("")) }
    var isEditing by remember { mutableStateOf(false) }

    val fieldFocusRequester = remember { FocusRequester() }
    val inputFocusRequester = remember { FocusRequester() }
    // Trimming means "  news " searches as "news", and a query of only spaces becomes empty.
    val typed = query.text.trim()
    // The view is chosen from the typed text, what the suggestions were computed for, and how many
    // suggestions arrived.
    val searchView = searchViewOf(typed, feed.suggestedFor, feed.suggestions.size)

    // Keyed on the trimmed text, so adding or removing surrounding spaces does not call onType
    // again. It also fires once on first composition, with an empty string.
    LaunchedEffect(typed) { onType(typed) }

    // The focus target may not be attached yet, so a failed request is ignored.
    LaunchedEffect(Unit) {
        delay(FOCUS_DELAY_MS)
        runCatching { fieldFocusRequester.requestFocus() }
    }

    // Editing is two-step. The collapsed Pressable holds focus first, and setting isEditing
    // swaps in the BasicTextField. Its editorRequester is only attached after that recomposition,
    // so the request waits FOCUS_DELAY_MS. Turning editing off needs no focus work.
    LaunchedEffect(isEditing) {
        if (!isEditing) return@LaunchedEffect
        delay(FOCUS_DELAY_MS)
        runCatching { inputFocusRequester.requestFocus() }
    }

    // With three colours the gradient stops sit at 0, 0.5 and 1. The left half fades from
    // transparent into Scrim and the right half is solid Scrim.
    Box(
        modifier = modifier
            .fillMaxHeight()
            .let { if (isWide) it.width(SEARCH_WIDTH) else it.fillMaxWidth() }
            .background(
                Brush.horizontalGradient(listOf(Color.Transparent, Scrim, Scrim))
            ),
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .windowInsetsPadding(WindowInsets.safeDrawing)
                .padding(start = if (isWide) PANEL_START else 20.dp, top = 20.dp, end = 24.dp)
        ) {
            Text(
                stringResource(R.string.magic_title),
                style = MaterialTheme.typography.titleLarge,
                color = Color.White, fontWeight = FontWeight.Black,
            )
            Spacer(Modifier.height(6.dp))
            SearchField(
                value = query,
                onValueChange = { query = it },
                isEditing = isEditing,
                onEditing = { isEditing = it },
                requester = fieldFocusRequester,
                editorRequester = inputFocusRequester,
            )

            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(top = 4.dp, bottom = 20.dp),
            ) {
                when (searchView) {
                    SearchView.RECOMMENDED -> {
                        // With no featured channels, the hint text stands in for the recommended
                        // list.
                        if (feed.featured.isEmpty()) {
                            item(key = "hint") {
                                Text(
                                    stringResource(R.string.magic_hint),
                                    color = PlayerMuted,
                                    style = MaterialTheme.typography.labelMedium,
                                    modifier = Modifier.padding(horizontal = 8.dp, vertical = 14.dp),
                                )
                            }
                        } else {
                            // The "featured-title" key and other fixed keys can't clash with
                            // channel rows, because those use the "f-" and "s-" prefixes.
                            item(key = "featured-title") { PanelLabel(stringResource(R.string.magic_featured), "\uD83D\uDD25") }
                            // Lazy lists require unique keys, so two entries with the same id in
                            // featured would fail here. The empty query means no name
                            // highlighting.
                            items(feed.featured, key = { "f-${it.id}" }) { ch ->
                                SearchRow(ch, "") { onPlay(ch, feed.featured) }
                            }
                        }
                    }
                    SearchView.SEARCHING -> item(key = "searching") {
                        val track = MaterialTheme.colorScheme.outlineVariant
                        // phase runs 0 to 1 over 1000 ms and then back again (Reverse), so the bar
                        // slides back and forth.
                        val transition = rememberInfiniteTransition(label = "searching")
                        val phase by transition.animateFloat(
                            initialValue = 0f, targetValue = 1f,
                            animationSpec = infiniteRepeatable(animation = tween(1000), repeatMode = RepeatMode.Reverse),
                            label = "search-phase",
                        )
                        Canvas(
                            modifier = Modifier.padding(8.dp).width(SEARCHING_BAR_WIDTH).height(3.dp)
                                .clip(RoundedCornerShape(3.dp)),
                        ) {
                            drawRect(track)
                            // The moving bar is 45% of the track. Multiplying phase by (width - w)
                            // keeps it inside: on a 140 dp track, w is 63 dp and its left edge
                            // moves from 0 to 77 dp.
                            val w = size.width * 0.45f
                            drawRect(Color.White, topLeft = Offset(phase * (size.width - w), 0f), size = Size(w, size.height))
                        }
                    }
                    SearchView.RESULTS -> {
                        item(key = "results-title") { PanelLabel(stringResource(R.string.magic_results)) }
                        // Rows get the typed text so SearchRow can highlight the matching part of
                        // each name. Playing passes the full suggestions list.
                        items(feed.suggestions, key = { "s-${it.id}" }) { ch ->
                            SearchRow(ch, typed) { onPlay(ch, feed.suggestions) }
                        }
                    }
                    // The message includes the trimmed query through the string's format argument.
                    SearchView.NOTHING -> item(key = "nothing") {
                        Text(
                            stringResource(R.string.magic_nothing_for, typed),
                            color = PlayerMuted,
                            style = MaterialTheme.typography.bodyMedium,
                            modifier = Modifier.padding(8.dp),
                        )
                    }
                }
            }
        }
    }
}

/**
 * Renders one of two forms sharing the same underline row. While isEditing is false, a Pressable
 * holding requester shows the text. While it is true, a BasicTextField bound to editorRequester
 * does the editing. Editing starts when the Pressable is clicked, and ends when the editor loses
 * focus after having had it.
 */
@Composable
private fun SearchField(
    value: TextFieldValue,
    onValueChange: (TextFieldValue) -> Unit,
    isEditing: Boolean,
    onEditing: (Boolean) -> Unit,
    requester: FocusRequester,
    editorRequester: FocusRequester,
) {
    val focusManager = LocalFocusManager.current
    // Shown in both modes only while there is text. Clearing sets an empty TextFieldValue, which
    // also resets the cursor.
    val clear: @Composable () -> Unit = {
        if (value.text.isNotEmpty()) ClearButton { onValueChange(TextFieldValue("")) }
    }
    if (isEditing) {
        // Remembered inside the editing branch, so it restarts as false each time editing begins.
        // onFocusChanged also reports an unfocused state before the delayed request lands, and
        // without this flag that first report would end editing at once.
        var gotFocus by remember { mutableStateOf(false) }
        FieldLine(true) {
            SearchGlyph(PlayerMuted)
            Spacer(Modifier.width(10.dp))
            // The IME search action moves focus down into the list. Losing focus then ends editing
            // through onFocusChanged.
            BasicTextField(
                value = value, onValueChange = onValueChange,
                modifier = Modifier.weight(1f).padding(vertical = 12.dp)
                    .focusRequester(editorRequester)
                    .onFocusChanged { focusState ->
                        // Leaving the editor after it had focus ends editing.
                        when {
                            focusState.isFocused -> gotFocus = true
                            gotFocus -> { gotFocus = false; onEditing(false) }
                        }
                    }
                    .onPreviewKeyEvent { event ->
                        if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                        // Only key-down events are handled. Up and Down move focus out of the
                        // single-line field, returning whether the move succeeded, so a failed
                        // move lets the key through. All other keys pass to the text field.
                        when (event.key) {
                            Key.DirectionUp -> focusManager.moveFocus(FocusDirection.Up)
                            Key.DirectionDown -> focusManager.moveFocus(FocusDirection.Down)
                            else -> false
                        }
                    },
                singleLine = true,
                textStyle = MaterialTheme.typography.bodyLarge.copy(color = Color.White),
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                keyboardActions = KeyboardActions(onSearch = {
                    focusManager.moveFocus(FocusDirection.Down)
                }),
                cursorBrush = SolidColor(Yellow),
                decorationBox = { inner ->
                    Box(contentAlignment = Alignment.CenterStart) {
                        // The placeholder is drawn beneath the inner field in the same Box, so the
                        // cursor appears over it while the field is empty.
                        if (value.text.isEmpty()) FieldText(stringResource(R.string.magic_hint), PlayerMuted)
                        inner()
                    }
                },
            )
            clear()
        }
    } else {
        // This Pressable carries requester, so the panel's initial focus request lands here rather
        // than in the editor.
        Pressable(
            onClick = { onEditing(true) }, modifier = Modifier.fillMaxWidth(),
            requester = requester, focusScale = 1.02f,
        ) { focused ->
            FieldLine(focused) {
                SearchGlyph(PlayerMuted)
                Spacer(Modifier.width(10.dp))
                Box(Modifier.weight(1f).padding(vertical = 12.dp)) {
                    // Shows the current query read-only, or the hint when it is empty, so the
                    // collapsed field looks like the editor.
                    if (value.text.isEmpty()) FieldText(stringResource(R.string.magic_hint), PlayerMuted)
                    else FieldText(value.text, Color.White)
                }
                clear()
            }
        }
    }
}

@Composable
private fun FieldLine(focused: Boolean, content: @Composable RowScope.() -> Unit) {
    // The underline is yellow when focused, or 30% white otherwise, at 2 dp.
    Row(
        modifier = Modifier.fillMaxWidth()
            .underline(if (focused) Yellow else Color.White.copy(alpha = 0.3f), 2.dp),
        verticalAlignment = Alignment.CenterVertically, content = content,
    )
}

@Composable
internal fun FieldText(text: String, color: Color) {
    Text(
        text, style = MaterialTheme.typography.bodyLarge, color = color,
        maxLines = 1, overflow = TextOverflow.Ellipsis,
    )
}

@Composable
private fun ClearButton(onClick: () -> Unit) {
    // Read here because stringResource is composable and can't be called inside the semantics
    // block.
    val desc = stringResource(R.string.magic_clear)
    Pressable(onClick = onClick, modifier = Modifier.size(CLEAR_SIZE).semantics { contentDescription = desc }) { focused ->
        val offColor = LocalContentColor.current.copy(alpha = if (focused) 0.6f else 0.45f)
        Canvas(Modifier.size(18.dp)) {
            val stroke = 2.dp.toPx()
            // Two diagonals across the 18 dp canvas draw an X.
            drawLine(offColor, Offset(0f, 0f), Offset(size.width, size.height), stroke)
            drawLine(offColor, Offset(size.width, 0f), Offset(0f, size.height), stroke)
        }
    }
}

@Composable
fun PanelLabel(text: String, mark: String? = null) {
    Row(
        modifier = Modifier.padding(start = 4.dp, top = 14.dp, bottom = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (mark != null) {
            Text(mark, color = Yellow, fontWeight = FontWeight.Black)
            Spacer(Modifier.width(6.dp))
        }
        Text(text, color = PlayerMuted, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelLarge)
    }
}

@Composable
fun PanelNote(text: String) {
    Text(
        text, color = PlayerMuted, style = MaterialTheme.typography.bodyMedium,
        modifier = Modifier.padding(start = 4.dp, top = 16.dp),
    )
}

@Composable
fun SearchRow(channel: Channel, query: String, onClick: () -> Unit) {
    // Rebuilt only when the name or query changes. matchRange gives an inclusive range, while
    // addStyle takes an exclusive end, hence last + 1. A match at 2..4 styles characters 2 to 4
    // with end 5. A null range, as with an empty query, leaves the name plain.
    val name = remember(channel.name, query) {
        buildAnnotatedString {
            append(channel.name)
            matchRange(channel.name, query)?.let {
                addStyle(SpanStyle(color = Yellow, fontWeight = FontWeight.Black), it.first, it.last + 1)
            }
        }
    }
    // The metadata line joins the non-empty country with the label of the first category, for
    // example "FR · <label>". Missing parts are skipped, along with the separator.
    val country = channel.country.takeIf { it.isNotEmpty() }
    val categoryRes = channel.categories.firstOrNull()?.let { categoryLabel(it) }
    // stringResource is called only when categoryLabel produced a resource.
    val category = categoryRes?.let { stringResource(it) }
    val meta = listOfNotNull(country, category).joinToString(" · ")
    Pressable(onClick = onClick, modifier = Modifier.fillMaxWidth(), focusScale = 1.02f) { highlighted ->
        Row(modifier = Modifier.padding(vertical = 7.dp), verticalAlignment = Alignment.CenterVertically) {
            // A 3 dp bar that turns yellow while the row is highlighted and is transparent
            // otherwise.
            Box(Modifier.width(3.dp).height(30.dp).background(if (highlighted) Yellow else Color.Transparent, RoundedCornerShape(50)))
            Spacer(Modifier.width(12.dp))
            ChannelLogo(channel, Modifier.size(LOGO_WIDTH, LOGO_HEIGHT), true, 12)
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(name, style = MaterialTheme.typography.titleSmall, maxLines = 1, overflow = TextOverflow.Ellipsis,
                    color = Color.White,
                    fontWeight = if (highlighted) FontWeight.Black else FontWeight.SemiBold)
                // When neither country nor category is present, the second line is left out
                // entirely.
                if (meta.isNotEmpty()) {
                    Text(meta, style = MaterialTheme.typography.labelSmall, color = PlayerMuted,
                        maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }
        }
    }
}
