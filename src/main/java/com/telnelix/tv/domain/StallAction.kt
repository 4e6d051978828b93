package com.telnelix.tv.domain

/**
 * Что делать, когда видео стоит.
 */
enum class StallAction { WAIT, SWITCH, GIVE_UP }
