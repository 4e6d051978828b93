package com.telnelix.tv.playback

/** Tune state of the player. */
enum class TuneStatus { TUNING, PLAYING, SWITCHING, FAILED }
