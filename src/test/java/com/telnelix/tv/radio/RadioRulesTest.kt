/*
 * Checks the pure radio rules without Android: turning directory fields into a RadioStation,
 * building the search path and reading saved equalizer bands. It also covers spreading five slider
 * gains onto device bands, the on-air state, sound changes and the station meta line.
 */
package com.telnelix.tv.radio

import com.telnelix.tv.data.RadioStation
import com.telnelix.tv.domain.AirState
import com.telnelix.tv.domain.EqPreset
import com.telnelix.tv.domain.RadioSound
import com.telnelix.tv.domain.airStateOf
import com.telnelix.tv.domain.deviceBandLevels
import com.telnelix.tv.domain.formatBands
import com.telnelix.tv.domain.parseBands
import com.telnelix.tv.domain.radioSearchPath
import com.telnelix.tv.domain.radioStationOf
import com.telnelix.tv.ui.stationMeta
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class RadioRulesTest {
    /**
     * Five zero gains, which parseBands returns for anything it can't read.
     */
    private val flat = listOf(0, 0, 0, 0, 0)

    @Test
    fun aDirectoryEntryIsTrimmedAndClippedOrRejected() {
        // Fields are trimmed, the ftp URL in fourth place becomes empty, the country code is
        // uppercased and the bitrate 99999 is capped at 10000.
        val ok = radioStationOf(" s1 ", " Unu ", " https://r.example/s ", "ftp://x/i.png", "ro", " pop ", "MP3", 99_999)
        assertEquals(RadioStation("s1", "Unu", "https://r.example/s", "", "RO", "pop", "MP3", 10_000), ok)
        // A three-letter country code becomes empty and a negative bitrate reads as 0; a blank or
        // 65-character id, an rtsp stream or a blank name each yield null.
        assertEquals("", radioStationOf("s", "n", "http://u", null, "ROU", null, null, -5)!!.country)
        assertEquals(0, radioStationOf("s", "n", "http://u", null, null, null, null, -5)!!.bitrate)
        assertNull(radioStationOf(" ", "n", "http://u", null, null, null, null, null))
        assertNull(radioStationOf("x".repeat(65), "n", "http://u", null, null, null, null, null))
        assertNull(radioStationOf("s", "n", "rtsp://u", null, null, null, null, null))
        assertNull(radioStationOf("s", " ", "http://u", null, null, null, null, null))
    }

    @Test
    fun aSearchNameWinsOverTheCountryAndTheGenreIsKept() {
        // The name is trimmed, its space is encoded as + and it replaces the country code; a blank
        // genre and a blank name leave only the country.
        assertEquals("/json/stations/search?name=jazz+fm&tag=jazz&hidebroken=true&order=clickcount&reverse=true&limit=50",
            radioSearchPath("RO", "jazz", " jazz fm ", 50))
        assertEquals("/json/stations/search?countrycode=RO&hidebroken=true&order=clickcount&reverse=true&limit=9",
            radioSearchPath("RO", " ", "  ", 9))
    }

    @Test
    fun savedBandsReadBackOrFallBackToFlat() {
        assertEquals(listOf(3, -2, 0, 0, 12), parseBands(formatBands(listOf(3, -2, 0, 0, 12))))
        // Gains are clamped to ±12, while four values or a non-number give flat.
        assertEquals(listOf(12, -12, 0, 0, 1), parseBands("40, -40,0,0,1"))
        assertEquals(flat, parseBands("1,2,3,4"))
        assertEquals(flat, parseBands("1,2,x,4,5"))
        assertEquals(flat, parseBands(null))
    }

    @Test
    fun slidersMapOntoTheDeviceBandsInLogFrequency() {
        val gains = listOf(4, 0, 2, 6, -3)
        // Below 60 Hz and above 14 kHz the end gains hold; 1 kHz lies between 910 Hz and 3.6 kHz.
        assertEquals(listOf(400, 227, 600, -300), deviceBandLevels(gains, listOf(30, 1000, 3600, 20_000), -1500, 1500))
        // ±12 dB would be ±1200, but is clamped into the device range of −100 to 100.
        assertEquals(listOf(-100, 100), deviceBandLevels(listOf(-12, 0, 0, 0, 12), listOf(60, 14_000), -100, 100))
        // With only two gains, both bands read 50, the range's lower bound, rather than 100 or
        // 200.
        assertEquals(listOf(50, 50), deviceBandLevels(listOf(1, 2), listOf(60, 910), 50, 100))
    }

    @Test
    fun aFailureReadsOffAirEvenWhilePlaying() {
        // A failure outranks playing, and playing outranks buffering.
        assertEquals(AirState.OFF_AIR, airStateOf(isPlaying = true, isBuffering = true, hasFailed = true))
        assertEquals(AirState.ON_AIR, airStateOf(isPlaying = true, isBuffering = true, hasFailed = false))
        assertEquals(AirState.TUNING, airStateOf(isPlaying = false, isBuffering = true, hasFailed = false))
        assertEquals(AirState.PAUSED, airStateOf(isPlaying = false, isBuffering = false, hasFailed = false))
    }

    @Test
    fun volumeMuteAndBandsChangeTheSoundAsDocumented() {
        val muted = RadioSound(volume = 0.3f, isMuted = true)
        // Setting the volume unmutes, rounds to two places (0.456 to 0.46) and caps 3 at 1.
        assertEquals(RadioSound(volume = 0.46f), muted.withVolume(0.456f))
        assertEquals(1f, muted.withVolume(3f).volume)
        assertEquals(RadioSound(volume = 0.3f), muted.toggledMute())
        // Unmuting at volume 0 restores 0.5, so the sound comes back audible.
        assertEquals(RadioSound(volume = 0.5f), RadioSound(volume = 0f).toggledMute())
        assertEquals(muted, RadioSound(volume = 0.3f).toggledMute())

        // Editing a band of ROCK switches the preset to CUSTOM and clamps 30 to 12; index 5 is out
        // of range and changes nothing.
        val rock = RadioSound(preset = EqPreset.ROCK).withBand(1, 30)
        assertEquals(EqPreset.CUSTOM, rock.preset)
        assertEquals(listOf(4, 12, -2, 2, 4), rock.gainsDb)
        assertEquals(rock, rock.withBand(5, 1))
        // Unknown names fall back to NORMAL.
        assertEquals(EqPreset.NORMAL, EqPreset.named("nope"))
        assertEquals(EqPreset.JAZZ, EqPreset.named("JAZZ"))
    }

    @Test
    fun aStationMetaLineShowsTwoGenresAndTheBitrateOrCodec() {
        // Only the first two non-blank tags appear, with the blank one skipped, and the bitrate is
        // shown instead of the codec; with no tags or bitrate the codec stands alone.
        assertEquals("pop · rock · 128 kbps",
            stationMeta(RadioStation("s", "n", "u", tags = "pop, ,rock,jazz", codec = "MP3", bitrate = 128)))
        assertEquals("MP3", stationMeta(RadioStation("s", "n", "u", codec = "MP3")))
    }
}
