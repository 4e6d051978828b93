/*
 * Starts YouTube from a screen section and shows a notice if it fails. openYouTube tries candidate
 * intents in order: an installed app, a store page, then the website. YouTubeSection calls it from
 * its button and keeps the result in a remembered flag that controls the notice.
 */
package com.telnelix.tv.ui

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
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
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.telnelix.tv.R

private const val YOUTUBE_PHONE = "com.google.android.youtube"
private const val YOUTUBE_TV = "com.google.android.youtube.tv"
private const val YOUTUBE_WEB = "https://www.youtube.com"
private const val PLAY_STORE = "market://details?id="

/**
 * Opens the installed YouTube app (the TV variant first on TV devices), falling back to its
 * Play Store page and then to the YouTube website. Returns false if nothing could be started.
 */
fun openYouTube(context: Context, isTv: Boolean): Boolean {
    // The order matters because firstNotNullOfOrNull keeps only the first installed package. On a
    // TV device with both apps installed, the TV variant is launched.
    val preferred = if (isTv) listOf(YOUTUBE_TV, YOUTUBE_PHONE) else listOf(YOUTUBE_PHONE, YOUTUBE_TV)
    val launch = preferred.firstNotNullOfOrNull { pkg ->
        context.packageManager.getLaunchIntentForPackage(pkg)
    }
    // The store page is built from preferred.first() even when the other package is installed. It
    // is only reached if starting the launch intent fails.
    val fallbacks = listOf(
        Intent(Intent.ACTION_VIEW, Uri.parse("$PLAY_STORE${preferred.first()}")),
        Intent(Intent.ACTION_VIEW, Uri.parse(YOUTUBE_WEB)),
    )
    for (candidate in listOfNotNull(launch) + fallbacks) {
        try {
            // The new-task flag lets this start an activity from a context that may not be an
            // Activity. Only ActivityNotFoundException moves on to the next candidate; any other
            // exception propagates.
            context.startActivity(candidate.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            return true
        } catch (_: ActivityNotFoundException) {
            // try next
        }
    }
    return false
}

/** Section with a button that opens YouTube; shows a notice when it could not be opened. */
@Composable
fun YouTubeSection(isTv: Boolean) {
    val context = LocalContext.current
    val focus = remember { FocusRequester() }
    var missing by remember { mutableStateOf(false) }

    LaunchedEffect(Unit) {
        // The Unit key runs this once when the section enters composition. runCatching absorbs the
        // exception requestFocus throws if the requester isn't attached yet.
        if (isTv) runCatching { focus.requestFocus() }
    }

    Column(
        Modifier.fillMaxSize().padding(top = 28.dp).widthIn(max = 620.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(stringResource(R.string.youtube_body), fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.headlineSmall)
        Spacer(Modifier.height(10.dp))
        // A failed open sets missing to true, and a later successful press clears it.
        PrimaryButton(stringResource(R.string.youtube_open), onClick = { missing = !openYouTube(context, isTv) }, modifier = Modifier.focusRequester(focus))
        if (missing) Text(stringResource(R.string.youtube_missing), color = dangerRed)
        Spacer(Modifier.height(6.dp))
        Text(stringResource(R.string.youtube_premium), color = muted, style = MaterialTheme.typography.bodySmall)
    }
}
