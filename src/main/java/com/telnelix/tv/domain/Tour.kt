package com.telnelix.tv.domain

/** The radio controls the tour walks, in order. */
val RADIO_TOUR = listOf(
    TourTarget.RADIO_STATION, TourTarget.RADIO_ON_AIR, TourTarget.RADIO_VOLUME,
    TourTarget.RADIO_EQ, TourTarget.RADIO_PLAY, TourTarget.RADIO_STOP,
)

/**
 * Which TV controls the tour walks, in order. Optional controls are included
 * only when they are available; TV mode has a shorter tour.
 */
fun tvTourTargets(
    isTv: Boolean,
    canFavorite: Boolean,
    hasGuide: Boolean,
    hasServers: Boolean,
): List<TourTarget> = if (isTv) listOfNotNull(
    TourTarget.TV_INFO, TourTarget.TV_NOW.takeIf { hasGuide }, TourTarget.TV_KEYS,
) else listOfNotNull(
    TourTarget.TV_INFO, TourTarget.TV_PREV, TourTarget.TV_NEXT,
    TourTarget.TV_FAVORITE.takeIf { canFavorite }, TourTarget.TV_GUIDE.takeIf { hasGuide },
    TourTarget.TV_FILL, TourTarget.TV_HD, TourTarget.TV_SERVERS.takeIf { hasServers },
    TourTarget.TV_HELP, TourTarget.TV_BACK,
)

/** The caption's left edge: centered on the target, held inside both screen
 *  margins. */
fun captionLeft(targetCenterX: Float, captionWidth: Float, screenWidth: Float, margin: Float): Float {
    val max = screenWidth - margin - captionWidth
    // coerceIn throws when its minimum exceeds its maximum, so this case returns early.
    if (max < margin) return margin // a caption wider than the screen
    // Screen 1000, margin 20, caption 200: max is 780; a center of 50 gives -50, held at 20.
    return (targetCenterX - captionWidth / 2).coerceIn(margin, max)
}

/** Whether the caption goes above the target: true for targets in the lower
 *  half of the screen. */
fun isCaptionAbove(targetCenterY: Float, screenHeight: Float) =
    targetCenterY > screenHeight / 2
