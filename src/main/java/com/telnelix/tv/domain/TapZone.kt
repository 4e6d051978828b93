/*
 * Three zones in left, middle, right order, which their ordinals follow.
 */
package com.telnelix.tv.domain

enum class TapZone { LEFT, MIDDLE, RIGHT }
