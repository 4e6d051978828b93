/*
 * Compose screen that shows radio volume and an equaliser inside a full-screen sheet.
 * RadioSoundSheet draws only the RadioSound it is given and sends each user change out through
 * SoundActions, so the caller must pass a new sound before any change appears. Equalizer shows the
 * presets as tabs and one BandRow per entry of EQ_BANDS_HZ, reading gainsDb by the same index.
 * BandRow converts between whole decibels and the 0..1 level that LevelBar uses.
 */
package com.telnelix.tv.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.telnelix.tv.R
import com.telnelix.tv.domain.EQ_BANDS_HZ
import com.telnelix.tv.domain.EQ_MAX_DB
import com.telnelix.tv.domain.EqPreset
import com.telnelix.tv.domain.RadioSound

import kotlin.math.roundToInt

/**
 * The when has no else branch, so it must cover every EqPreset, and adding a preset without a
 * label fails to compile.
 */
private fun presetLabel(preset: EqPreset): Int = when (preset) {
    EqPreset.NORMAL -> R.string.eq_normal
    EqPreset.BASS -> R.string.eq_bass
    EqPreset.POP -> R.string.eq_pop
    EqPreset.ROCK -> R.string.eq_rock
    EqPreset.DANCE -> R.string.eq_dance
    EqPreset.JAZZ -> R.string.eq_jazz
    EqPreset.CLASSICAL -> R.string.eq_classical
    EqPreset.VOICE -> R.string.eq_voice
    EqPreset.CUSTOM -> R.string.eq_custom
}

/**
 * Formats band frequencies: 250 gives "250 Hz", 2000 gives "2 kHz" and 2500 gives "2.5 kHz";
 * String.format uses the default locale, so the decimal separator can differ.
 */
private fun hzLabel(hz: Int): String =
    if (hz < 1000) "$hz Hz"
    else if (hz % 1000 == 0) "${hz / 1000} kHz"
    else String.format("%.1f kHz", hz / 1000.0)

/**
 * Negative values use the minus-sign character rather than a hyphen, so -3 gives "−3"; zero gets
 * no sign.
 */
private fun signedDb(db: Int): String = when {
    db > 0 -> "+$db"
    db < 0 -> "−${-db}"
    else -> "0"
}

/** Radio volume and equaliser. All state is passed in; changes go out through
 *  [actions]. When [isEqAvailable] is false, a notice is shown in place of the
 *  equaliser. */
@Composable
fun RadioSoundSheet(
    sound: RadioSound,
    isEqAvailable: Boolean,
    actions: SoundActions,
    onDismiss: () -> Unit,
) {
    FullScreenSheet(title = stringResource(R.string.sound_title), onDismiss = onDismiss) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState()),
        ) {
            Heading(stringResource(R.string.sound_volume))
            Row(verticalAlignment = Alignment.CenterVertically) {
                VolumeControl(sound, showSteps = true, actions = actions,
                    modifier = Modifier.weight(1f))
                // The percentage is volume times 100, rounded, so 0.456 shows 46; muting only
                // greys the number, and the stored volume still shows.
                Text(
                    stringResource(R.string.sound_percent,
                        (sound.volume * 100).roundToInt()),
                    color = if (sound.isMuted) muted else ink,
                    fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.End,
                    modifier = Modifier.width(56.dp),
                    style = MaterialTheme.typography.titleSmall,
                )
            }

            Spacer(Modifier.height(30.dp))

            Heading(stringResource(R.string.eq_title))
            // When the equaliser is unavailable, the notice replaces both the preset tabs and the
            // band rows.
            if (isEqAvailable) Equalizer(sound, actions)
            else Text(
                stringResource(R.string.eq_unavailable),
                color = muted, style = MaterialTheme.typography.bodyMedium,
            )
            Spacer(Modifier.height(24.dp))
        }
    }
}

@Composable
private fun Heading(title: String) {
    Text(
        title,
        fontWeight = FontWeight.Black,
        style = MaterialTheme.typography.titleMedium,
        modifier = Modifier.padding(bottom = 6.dp),
    )
}

@Composable
private fun Equalizer(sound: RadioSound, actions: SoundActions) {
    Text(
        stringResource(R.string.eq_hint),
        color = muted, style = MaterialTheme.typography.bodySmall,
    )
    Spacer(Modifier.height(4.dp))
    LazyRow(horizontalArrangement = Arrangement.spacedBy(20.dp)) {
        // Tabs are keyed by the enum name, and a tab is highlighted only when sound.preset equals
        // that preset.
        items(EqPreset.entries, key = { it.name }) { preset ->
            FilterTab(
                stringResource(presetLabel(preset)),
                null,
                isSelected = sound.preset == preset,
                onClick = { actions.onPreset(preset) },
            )
        }
    }
    Spacer(Modifier.height(10.dp))
    // gainsDb is read in step with EQ_BANDS_HZ, so it needs at least as many entries as there are
    // bands; the same index is passed to onBand.
    val gains = sound.gainsDb
    EQ_BANDS_HZ.forEachIndexed { index, hz ->
        BandRow(hzLabel(hz), gains[index]) { actions.onBand(index, it) }
    }
}

/**
 * Draws one band with a label, step buttons, a draggable bar and a signed dB readout, and reports
 * each new gain through onChange.
 */
@Composable
private fun BandRow(label: String, db: Int, onChange: (Int) -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, color = muted, style = MaterialTheme.typography.labelLarge,
            modifier = Modifier.width(68.dp))
        // The step buttons send db minus or plus one without limiting it here, so any range check
        // belongs to onBand.
        StepButton("−", stringResource(R.string.eq_band_down, label)) { onChange(db - 1) }
        // Bar level 0..1 maps to -12..+12 dB
        LevelBar(
            level = (db + EQ_MAX_DB) / (2f * EQ_MAX_DB),
            color = focusInk,
            modifier = Modifier.weight(1f),
            onChange = { level -> onChange((level * 2 * EQ_MAX_DB - EQ_MAX_DB).roundToInt()) },
        )
        // For the bar, a gain of minus EQ_MAX_DB maps to level 0 and 0 dB maps to 0.5. Dragging
        // maps back with rounding, so with a maximum of 12, level 0.75 gives +6 dB.
        StepButton("+", stringResource(R.string.eq_band_up, label)) { onChange(db + 1) }
        // The readout passes the signed text from signedDb into the eq_db format string, for
        // example "+4" or "−2".
        Text(stringResource(R.string.eq_db, signedDb(db)),
            fontWeight = FontWeight.SemiBold, textAlign = TextAlign.End,
            modifier = Modifier.width(60.dp), style = MaterialTheme.typography.labelLarge)
    }
}
