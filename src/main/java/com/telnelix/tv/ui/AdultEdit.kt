package com.telnelix.tv.ui

/** Which adult-PIN edit is in progress, if any. */
private enum class AdultEdit { NONE, SET, REMOVE }
