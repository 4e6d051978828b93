package com.telnelix.tv.ui

/** hasPicture is the flow's value already — the filter answers with it. */
internal object HasPictureFilter : suspend (Boolean) -> Boolean {
    /**
     * Identity predicate, so first() stops at the first true value.
     */
    override suspend fun invoke(hasPicture: Boolean): Boolean = hasPicture
}
