package com.telnelix.tv.domain

import com.telnelix.tv.data.SkipIntro

/** The intro's last second no longer counts as intro. */
private const val TAIL_S = 1

/** How long the "skip" button shows. */
const val SKIP_BUTTON_S = 10

/** Whether the intro is on "now": from its start to its end, less the last second. */
fun isInIntro(position: Double, intro: SkipIntro?): Boolean =
    intro != null && position.isFinite() && position >= intro.start && position < intro.end - TAIL_S

/** Where the button jumps to. */
fun introEnd(intro: SkipIntro): Double = intro.end.toDouble()
