package com.telnelix.tv.ui

/**
 * Private, so only this file can name these tones.
 */
private enum class Tone { AS_IS, LIGHT_ART, DARK_ART }
