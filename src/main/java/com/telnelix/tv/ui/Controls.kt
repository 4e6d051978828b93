/*
 * Provides the shared buttons, tabs, status message, brand mark and full-screen sheet that screens
 * are built from. Interactive pieces get a focus flag from Pressable and combine it with their own
 * selected or busy state to pick colors, font weight and an underline or border. Those are the
 * only visual cues here, because none of these controls keeps state of its own. GlyphButton is the
 * base for StarButton and for the sheet's close button, and Message reuses SecondaryButton for its
 * action.
 */
package com.telnelix.tv.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.telnelix.tv.R

/**
 * Stateless controls. Each interactive one is built on Pressable and styles
 * itself from the focus state it is handed.
 */

@Composable
fun PrimaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    isBusy: Boolean = false,
) {
    // An Int passed to RoundedCornerShape is a percentage, so 50 rounds both ends fully into a
    // pill at any height.
    val shape = RoundedCornerShape(50)
    // While busy, clicks are dropped but the button stays focusable. Focus does not jump away when
    // the spinner appears, and a repeated press cannot fire onClick twice.
    Pressable(
        modifier = modifier,
        onClick = { if (!isBusy) onClick() },
    ) { isFocused ->
        val base = Modifier
            .heightIn(min = 52.dp)
            .background(Brand, shape)
        // The border is chained after the background, so the focus ring draws over the fill in the
        // same pill shape. Padding comes after both, which insets the content 26dp without
        // shrinking the ring.
        val withRing = if (isFocused) {
            base.border(2.dp, Ink, shape)
        } else base
        Box(
            modifier = withRing.padding(horizontal = 26.dp),
            contentAlignment = Alignment.Center,
        ) {
            // The spinner replaces the label, so the button may narrow to 22dp plus padding.
            // heightIn still holds the height at 52dp or more.
            if (isBusy) {
                CircularProgressIndicator(
                    modifier = Modifier.size(22.dp),
                    strokeWidth = 2.5.dp,
                    color = OnBrand,
                )
            } else {
                Text(text = text, color = OnBrand, fontWeight = FontWeight.Bold)
            }
        }
    }
}

/**
 * Text-link style button. Focus changes the underline from Line at 1dp to FocusInk at 3dp and the
 * weight from SemiBold to Bold, and the 48dp minimum height keeps it a usable target.
 */
@Composable
fun SecondaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Pressable(modifier = modifier, onClick = onClick) { isFocused ->
        Box(
            modifier = Modifier.heightIn(min = 48.dp),
            contentAlignment = Alignment.CenterStart,
        ) {
            Text(
                modifier = Modifier
                    .padding(vertical = 10.dp)
                    .underline(
                        color = if (isFocused) FocusInk else Line,
                        thickness = if (isFocused) 3.dp else 1.dp,
                    ),
                text = text,
                fontWeight = if (isFocused) FontWeight.Bold else FontWeight.SemiBold,
                maxLines = 1,
            )
        }
    }
}

/** Text tab: an underlined label with an optional count. */
@Composable
fun FilterTab(
    label: String,
    count: Int?,
    isSelected: Boolean,
    requester: FocusRequester? = null,
    onClick: () -> Unit,
) {
    // Passing a requester lets the caller move focus onto this tab from outside. The underline
    // color checks focus before selection: a focused tab shows FocusInk even when selected, an
    // unfocused selected tab shows Brand, and any other tab gets a transparent line, so its
    // geometry matches the others.
    Pressable(onClick = onClick, requester = requester) { isFocused ->
        val color = when {
            isFocused -> FocusInk
            isSelected -> Brand
            else -> Color.Transparent
        }
        // The underline sits on the outer row, so it spans both the label and the count.
        // With top alignment the count sits level with the top of the label, not centered beside
        // it.
        Row(Modifier.padding(vertical = 8.dp).underline(color), verticalAlignment = Alignment.Top) {
            val hasStar = label.startsWith(STAR_MARK)
            Row(Modifier.padding(bottom = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                if (hasStar) {
                    // A leading star mark is drawn as an icon instead of text.
                    FilmIconView(FilmIcon.STAR_ON, Brand, STAR_SIZE)
                    Spacer(Modifier.width(5.dp))
                }
                // For example, "★ Favorites" draws the star icon, then removePrefix and trimStart
                // reduce the text to "Favorites". A label without the mark passes through
                // unchanged.
                val text = if (hasStar) label.removePrefix(STAR_MARK).trimStart() else label
                Text(
                    text = text,
                    style = MaterialTheme.typography.titleSmall,
                    fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Medium,
                    color = if (isSelected || isFocused) Ink else Muted,
                    maxLines = 1,
                )
            }
            // Only null hides the count; a count of 0 still shows "0".
            if (count != null) {
                Spacer(Modifier.width(4.dp))
                Text(
                    text = "$count",
                    style = MaterialTheme.typography.labelSmall,
                    color = Muted,
                )
            }
        }
    }
}

/**
 * The label test is an exact prefix match on this character, so a label that begins with a space
 * or another star glyph keeps it as text.
 */
private const val STAR_MARK = "★"

private val STAR_SIZE = 15.dp

/** Muted message with an optional action. */
@Composable
fun Message(
    text: String,
    loading: Boolean = false,
    actionLabel: String? = null,
    onAction: (() -> Unit)? = null,
) {
    // The 16dp spacing separates whichever of spinner, text and action are present. Zero spacing
    // is added for missing ones, so a plain message is just the text below the 56dp top padding.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 4.dp, top = 56.dp, end = 24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        if (loading) {
            CircularProgressIndicator(
                modifier = Modifier.size(28.dp),
                strokeWidth = 2.5.dp,
                color = FocusInk,
            )
        }
        Text(
            text = text,
            style = MaterialTheme.typography.titleMedium,
            color = Muted,
        )
        // Both the label and the callback are needed; if either is null, no button is shown.
        if (actionLabel != null && onAction != null) {
            SecondaryButton(actionLabel, onAction)
        }
    }
}

/** Wordmark: a brand-colored dot beside the app name. */
@Composable
fun Brandmark(modifier: Modifier = Modifier) {
    // The 10dp box becomes a circle because of the 50 percent rounding. The app name is limited to
    // one ellipsized line so a narrow header cannot wrap it.
    Row(modifier = modifier, verticalAlignment = Alignment.CenterVertically) {
        Box(
            modifier = Modifier
                .size(10.dp)
                .background(Brand, RoundedCornerShape(50)),
        )
        Spacer(Modifier.width(10.dp))
        Text(
            text = stringResource(R.string.app_name),
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.Black,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/** Top-level section tabs: text labels with an underline. */
@Composable
fun SectionTabs(
    selected: Section,
    onSelect: (Section) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Example: a 960dp-wide configuration gives 28dp gaps and titleLarge, while 640dp gives 16dp
    // and titleMedium. The width comes from LocalConfiguration, so a configuration change
    // recomposes the row with the other values.
    val wide = LocalConfiguration.current.screenWidthDp >= 720
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(if (wide) 28.dp else 16.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // One tab is drawn per Section entry, in declaration order. Every underline is a fixed
        // 28dp wide whatever the label length, using the same focus-over-selection color order as
        // FilterTab.
        Section.entries.forEach { section ->
            val isSelected = section == selected
            Pressable(onClick = { onSelect(section) }) { isFocused ->
                Text(
                    modifier = Modifier
                        .padding(bottom = 8.dp)
                        .underline(
                            color = when {
                                isFocused -> FocusInk
                                isSelected -> Brand
                                else -> Color.Transparent
                            },
                            thickness = 3.dp,
                            width = 28.dp,
                        ),
                    text = stringResource(section.label),
                    style = if (wide) MaterialTheme.typography.titleLarge else MaterialTheme.typography.titleMedium,
                    fontWeight = if (isSelected) FontWeight.Black else FontWeight.Medium,
                    color = if (isSelected || isFocused) Ink else Muted,
                    maxLines = 1,
                )
            }
        }
    }
}

/**
 * Square 44dp button for a single glyph. The description is attached through semantics because the
 * content lambda may carry no readable text, and the focus underline spans the full 44dp width.
 */
@Composable
fun GlyphButton(
    description: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    Pressable(
        modifier = modifier.size(44.dp).semantics { contentDescription = description },
        onClick = onClick,
    ) { isFocused ->
        Box(
            Modifier.underline(
                color = if (isFocused) FocusInk else Color.Transparent,
                width = 44.dp,
            ),
            contentAlignment = Alignment.Center,
        ) {
            content()
        }
    }
}

/** Favorite toggle: a filled star when favorited, an outline star otherwise. */
@Composable
fun StarButton(isFavorite: Boolean, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // The description follows the current state, so assistive services announce the action the
    // click will take: remove when favorited, add otherwise.
    GlyphButton(
        description = stringResource(
            if (isFavorite) R.string.remove_favorite else R.string.add_favorite,
        ),
        onClick = onClick,
        modifier = modifier,
    ) {
        Text(
            text = if (isFavorite) "★" else "☆",
            fontSize = 20.sp,
            fontWeight = FontWeight.Bold,
            color = if (isFavorite) Brand else Muted,
        )
    }
}

/** Full-screen dialog sheet with a title row and an optional close button. */
@Composable
fun FullScreenSheet(
    title: String,
    onDismiss: () -> Unit,
    isDismissible: Boolean = true,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Dismissal needs isDismissible on both paths, the onDismissRequest guard and
    // dismissOnBackPress. Outside clicks never dismiss, and turning off the platform default width
    // lets the dialog fill the screen.
    Dialog(
        onDismissRequest = { if (isDismissible) onDismiss() },
        properties = DialogProperties(
            dismissOnBackPress = isDismissible,
            dismissOnClickOutside = false,
            usePlatformDefaultWidth = false,
        ),
    ) {
        // A sheet that cannot be dismissed also swallows system back.
        BackHandler(enabled = !isDismissible) {}
        // The Screen background fills the whole window, while the safe-drawing insets keep the
        // title and content clear of system bars and cutouts.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Screen)
                .windowInsetsPadding(WindowInsets.safeDrawing),
            contentAlignment = Alignment.TopStart,
        ) {
            // Content is capped at 720dp and centered at the top. On narrower screens it fills the
            // width minus 28dp on each side.
            Column(
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .widthIn(max = 720.dp)
                    .fillMaxWidth()
                    .padding(horizontal = 28.dp, vertical = 24.dp),
                verticalArrangement = Arrangement.Top,
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        modifier = Modifier.weight(1f),
                        text = title,
                        style = MaterialTheme.typography.headlineMedium,
                        fontWeight = FontWeight.Black,
                    )
                    // Without dismissibility no close glyph is drawn and back is swallowed, so the
                    // sheet stays until the caller stops composing it.
                    if (isDismissible) GlyphButton(stringResource(R.string.close), onDismiss) { Text("✕", fontWeight = FontWeight.Bold) }
                }
                Spacer(Modifier.height(18.dp))
                // Caller content runs in this ColumnScope below an 18dp gap, so it can use weight
                // or align against the capped column width.
                content()
            }
        }
    }
}
