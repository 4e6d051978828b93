package com.telnelix.tv.ui

/** A tab in the top bar. */
class TopTab(val label: String, val isSelected: Boolean, val onClick: () -> Unit)
