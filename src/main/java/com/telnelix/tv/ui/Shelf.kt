package com.telnelix.tv.ui

/** One row: its id, the label shown above the cards, the cards, and an
 *  optional "see all" action. */
class Shelf<T>(
    val id: String,
    val label: String,
    val items: List<T>,
    val onMore: (() -> Unit)?,
)
