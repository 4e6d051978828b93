package com.telnelix.tv.domain

/** The shape a cover is drawn in. */
enum class CoverShape { PORTRAIT, WIDE }
