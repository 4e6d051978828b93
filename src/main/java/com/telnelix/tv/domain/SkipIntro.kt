package com.telnelix.tv.domain

import com.telnelix.tv.data.SkipIntro

/** Последняя секунда заставки уже не считается заставкой. */
private const val TAIL_S = 1

/** Сколько показывается кнопка «пропустить». */
const val SKIP_BUTTON_S = 10

/** Идет ли заставка «сейчас»: от старта до финиша без последней секунды. */
fun isInIntro(position: Double, intro: SkipIntro?): Boolean =
    intro != null && position.isFinite() && position >= intro.start && position < intro.end - TAIL_S

/** Куда прыгать по кнопке. */
fun introEnd(intro: SkipIntro): Double = intro.end.toDouble()
