package com.telnelix.tv.domain

/**
 * The colour slot for [name], in [0, slots): the hash of the trimmed, lowercased name,
 * so the same name always gets the same slot.
 */
fun monogramSlot(name: String, slots: Int): Int {
    val key = name.trim().lowercase()
    // floorMod maps negative hash codes into [0, slots); a slots value of 0 throws.
    return Math.floorMod(key.hashCode(), slots)
}
