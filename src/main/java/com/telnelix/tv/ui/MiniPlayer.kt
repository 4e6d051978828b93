/*
 * Renders a docked radio mini-player from a RadioPlayback snapshot. MiniPlayer derives one
 * AirState from the playing, buffering and failure flags and hands that same value to StationNow
 * and OnAirSign, so the subtitle text and the sign always agree. Controls reads isPlaying directly
 * for the play/pause label and icon, and forwards the sound chain and callbacks to the buttons
 * unchanged. Each visible piece is tagged with a TourTarget key through tourTarget.
 */
package com.telnelix.tv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.telnelix.tv.R
import com.telnelix.tv.data.RadioStation
import com.telnelix.tv.domain.AirState
import com.telnelix.tv.domain.RadioSound
import com.telnelix.tv.domain.TourTarget
import com.telnelix.tv.domain.airStateOf
import com.telnelix.tv.playback.RadioPlayback

/**
 * Docked mini-player for the tuned radio station: station info, the on-air
 * sign and the transport controls. In [isWide] everything sits in a single
 * row; otherwise the station sits above a row with the on-air sign and the
 * controls. Reads [RadioPlayback.station]; renders nothing when no station is
 * tuned.
 *
 * [sound] is the applied sound chain handed to the volume button; [onSoundSettings]
 * opens the full sound settings.
 */
@Composable
fun MiniPlayer(
    playback: RadioPlayback,
    sound: RadioSound,
    isWide: Boolean,
    soundActions: SoundActions,
    onSoundSettings: () -> Unit,
    onToggle: () -> Unit,
    onStop: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The early return emits nothing for this composition, so the divider and background are
    // absent too, not just the station row.
    val station = playback.station ?: return
    // The state is computed once here rather than in each child, so the subtitle and the on-air
    // sign cannot disagree.
    val air = airStateOf(playback.isPlaying, playback.isBuffering, playback.hasFailed)
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(screen),
    ) {
        // The divider is the first child of the full-width Column, so it spans the whole player in
        // both layouts.
        HorizontalDivider(color = line)
        if (isWide) {
            Row(
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // weight(1f) gives the station block only the width left after the sign and
                // controls, so a long name ellipsizes instead of pushing the controls off-screen.
                StationNow(playback, station, air, Modifier.weight(1f).tourTarget(TourTarget.RADIO_STATION))
                Spacer(Modifier.width(16.dp))
                OnAirSign(air, Modifier.tourTarget(TourTarget.RADIO_ON_AIR))
                Spacer(Modifier.width(20.dp))
                Controls(playback, sound, soundActions, onSoundSettings, onToggle, onStop)
            }
        } else {
            // The weighted Spacer pushes the controls to the far right.
            Column(
                modifier = Modifier.padding(start = 16.dp, end = 12.dp, top = 10.dp, bottom = 2.dp),
            ) {
                // The narrow layout gives the station the full width of its own line.
                StationNow(playback, station, air, Modifier.fillMaxWidth().tourTarget(TourTarget.RADIO_STATION))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    OnAirSign(air, Modifier.tourTarget(TourTarget.RADIO_ON_AIR))
                    Spacer(Modifier.weight(1f))
                    Controls(playback, sound, soundActions, onSoundSettings, onToggle, onStop)
                }
            }
        }
    }
}

/** Station logo tile + name; the subtitle is the running song while on air or
 *  paused, otherwise the station meta or the engine state. */
@Composable
private fun StationNow(
    playback: RadioPlayback,
    station: RadioStation,
    air: AirState,
    modifier: Modifier = Modifier,
) {
    Row(modifier = modifier, verticalAlignment = Alignment.CenterVertically) {
        StationArtwork(station.id, station.favicon, station.name, 44.dp)
        Spacer(Modifier.width(12.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(
                station.name,
                fontWeight = FontWeight.Black,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // takeIf yields null while TUNING or OFF_AIR, so a song title is not shown during
            // buffering or after a failure. If the state is ON_AIR but nowPlaying is null, the
            // subtitle falls back to stationMeta.
            val song = playback.nowPlaying.takeIf {
                air == AirState.ON_AIR || air == AirState.PAUSED
            }
            Text(
                song?.let { "♪ $it" } ?: when (air) {
                    AirState.ON_AIR -> stationMeta(station)
                    AirState.TUNING -> stringResource(R.string.radio_buffering)
                    AirState.PAUSED -> stringResource(R.string.radio_paused)
                    AirState.OFF_AIR -> stringResource(R.string.radio_error)
                },
                style = MaterialTheme.typography.labelSmall,
                color = if (air == AirState.OFF_AIR) airRed else muted,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/** Radio transport: the volume button, the sound settings button, play/pause
 *  and stop. */
@Composable
private fun Controls(
    playback: RadioPlayback,
    sound: RadioSound,
    soundActions: SoundActions,
    onSoundSettings: () -> Unit,
    onToggle: () -> Unit,
    onStop: () -> Unit,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The Box wrappers attach the tour tag around each button without changing the buttons'
        // own parameters.
        Box(Modifier.tourTarget(TourTarget.RADIO_VOLUME)) { VolumeButton(sound, soundActions) }
        Box(Modifier.tourTarget(TourTarget.RADIO_EQ)) {
            SmallGlyphButton(stringResource(R.string.sound_settings), onSoundSettings) {
                Text("\u2699", color = focusInk)
            }
        }
        // The label comes from the same isPlaying flag that picks the icon below, so the spoken
        // description and the glyph always match.
        val toggleDesc = stringResource(if (playback.isPlaying) R.string.radio_pause else R.string.radio_play)
        Box(Modifier.tourTarget(TourTarget.RADIO_PLAY)) {
            // This button takes an explicit 40.dp size, while the other buttons use
            // SmallGlyphButton's default.
            SmallGlyphButton(toggleDesc, onToggle, 40.dp) {
                PlayPauseIcon(playback.isPlaying, focusInk, Modifier, 22.dp)
            }
        }
        Box(Modifier.tourTarget(TourTarget.RADIO_STOP)) {
            SmallGlyphButton(stringResource(R.string.radio_stop), onStop) {
                // The stop glyph is a filled 12dp square drawn with a background, not a text
                // character.
                Box(Modifier.size(12.dp).background(focusInk))
            }
        }
    }
}
