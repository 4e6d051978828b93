package com.telnelix.tv.domain

/**
 * What to do when the video stalls.
 */
enum class StallAction { WAIT, SWITCH, GIVE_UP }
