/*
 * Holds a whole count of seconds with a label; equality compares both fields.
 */
package com.telnelix.tv.domain

data class WindRun(val seconds: Int, val label: String)
