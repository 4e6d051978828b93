package com.telnelix.tv.domain

/** One resume checkpoint from a page-hosted player. */
data class PageTime(val position: Double, val duration: Double, val isPaused: Boolean, val hasEnded: Boolean)
