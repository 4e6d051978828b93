package com.telnelix.tv.ui

/** UI's names for adult-PIN errors. */
enum class AdultError { WRONG_PIN, LOCKED, INVALID_PIN, NETWORK, UNKNOWN }
