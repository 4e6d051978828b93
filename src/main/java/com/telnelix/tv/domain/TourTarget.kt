/*
 * Tour stops; tvTourTargets and RADIO_TOUR set tour order, not this declaration order.
 */
package com.telnelix.tv.domain

enum class TourTarget {
    TV_INFO, TV_PREV, TV_NEXT, TV_FAVORITE, TV_GUIDE,
    TV_FILL, TV_HD, TV_SERVERS, TV_HELP, TV_BACK,
    /**
     * Only the TV-mode branch of tvTourTargets uses these two.
     */
    TV_NOW, TV_KEYS,
    RADIO_STATION, RADIO_ON_AIR, RADIO_VOLUME,
    RADIO_EQ, RADIO_PLAY, RADIO_STOP,
}
