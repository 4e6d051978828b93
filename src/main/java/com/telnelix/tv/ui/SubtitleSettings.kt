package com.telnelix.tv.ui

/** The subtitle look, editable through [update]. */
class SubtitleSettings(
  val look: SubtitleLook,
  val update: (SubtitleLook) -> Unit,
) {
  /** Turns subtitles on, or off. */
  fun toggle() = update(look.copy(isOn = !look.isOn))
}
