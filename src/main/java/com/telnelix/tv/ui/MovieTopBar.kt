/*
 * Lays out a single-row top bar with a back button, the uppercased brand title, a horizontally
 * scrolling strip of tabs and caller-supplied trailing content. Each interactive element is
 * wrapped in Pressable, whose content lambda receives the current focus state. The elements use
 * that state to switch between full and dimmed ink, and tabs also use it to show the brand
 * underline. Tab clicks go straight to each TopTab's own onClick, so the caller holds the
 * selection and rebuilds the tabs list. SearchButton and AddButton are standalone icon buttons
 * that fit the trailing slot.
 */
package com.telnelix.tv.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.KeyboardArrowDown
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.telnelix.tv.R

@Composable
fun MovieTopBar(
    onBack: () -> Unit,
    tabs: List<TopTab>,
    trailing: @Composable RowScope.() -> Unit
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(bottom = 4.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        BackButton(onBack)
        Text(
            stringResource(R.string.movies_brand).uppercase(),
            color = brand,
            fontWeight = FontWeight.Black,
            style = MaterialTheme.typography.titleLarge,
            maxLines = 1,
            modifier = Modifier.padding(end = 22.dp)
        )
        // weight(1f) gives the tab strip only the width left after the back button, title, spacer
        // and trailing content, so a long tab list scrolls rather than pushing the trailing
        // content out of the row.
        LazyRow(
            modifier = Modifier.weight(1f),
            horizontalArrangement = Arrangement.spacedBy(18.dp),
            verticalAlignment = Alignment.CenterVertically,
            contentPadding = PaddingValues(horizontal = 2.dp)
        ) {
            // LazyRow keys must be unique, so two tabs with the same label would fail at runtime;
            // keying by label also keeps each tab's state attached to it when the list is
            // reordered.
            items(tabs, key = { it.label }) { TopTabView(it) }
        }
        Spacer(Modifier.width(6.dp))
        // Runs in the Row's RowScope, so callers can use row modifiers such as weight or align on
        // the trailing items.
        trailing()
    }
}

/**
 * Font weight depends only on isSelected, so focus changes the colour and underline but never the
 * text width.
 */
@Composable
private fun TopTabView(tab: TopTab) {
    // The selected tab always shows full ink and the brand underline; other tabs show them only
    // while `focused`.
    Pressable(onClick = tab.onClick, focusScale = 1.04f) { focused ->
        Text(
            tab.label,
            color = if (tab.isSelected || focused) ink else ink.copy(0.62f),
            fontWeight = if (tab.isSelected) FontWeight.Black else FontWeight.Medium,
            style = MaterialTheme.typography.titleSmall,
            maxLines = 1,
            modifier = Modifier
                .padding(vertical = 8.dp)
                .underline(if (focused || tab.isSelected) brand else Color.Transparent, 2.dp)
        )
    }
}

@Composable
fun BackButton(onClick: () -> Unit) {
    // Unfocused tint is ink at 0.78 alpha, which is brighter than the 0.62 used for unselected
    // tabs. The back button scales less on focus (1.06) than the search and add buttons (1.12).
    Pressable(onClick, focusScale = 1.06f) { focused ->
        Icon(
            Icons.Rounded.KeyboardArrowDown,
            contentDescription = stringResource(R.string.cd_back),
            tint = if (focused) ink else ink.copy(0.78f),
            modifier = Modifier
                .size(34.dp)
                .rotate(90f)   // chevron pointing left (back)
        )
    }
}

@Composable
fun SearchButton(onClick: () -> Unit) {
    Pressable(onClick, focusScale = 1.12f) { focused ->
        Icon(
            Icons.Rounded.Search,
            contentDescription = stringResource(R.string.cd_search),
            tint = if (focused) ink else ink.copy(0.78f),
            modifier = Modifier.size(34.dp)
        )
    }
}

@Composable
fun AddButton(onClick: () -> Unit) {
    // Follows the same 34 dp size, tint and focus-scale pattern as SearchButton and differs only
    // in its icon and content description.
    Pressable(onClick, focusScale = 1.12f) { focused ->
        Icon(
            Icons.Rounded.Add,
            contentDescription = stringResource(R.string.cd_movies_add),
            tint = if (focused) ink else ink.copy(0.78f),
            modifier = Modifier.size(34.dp)
        )
    }
}
