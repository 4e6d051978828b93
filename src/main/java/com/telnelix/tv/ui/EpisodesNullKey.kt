package com.telnelix.tv.ui

// Gives every episode item the same, empty content type.
public object EpisodesNullKey : (Any?) -> Nothing? {
    /**
     * The argument is ignored; the result is always null.
     */
    override fun invoke(value: Any?): Nothing? = null
}
