package com.telnelix.tv.domain

/** The 4- to 8-digit code that unlocks adult channels. */
private val PIN = Regex("^\\d{4,8}$")

/** True when [pin] is something worth locking an adult channel behind. */
fun isValidPin(pin: String): Boolean = PIN.matches(pin)

/** The longest PIN a box will take. */
private const val MAX_PIN = 8

/** Keeps a visible PIN field to what a PIN could actually be. */
fun pinInput(raw: String): String = raw.filter { it.isDigit() }.take(MAX_PIN)
