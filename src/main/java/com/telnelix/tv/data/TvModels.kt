/*
 * Declares one package-level constant: a default of 8, named as seconds.
 */
package com.telnelix.tv.data

const val DEFAULT_HERO_SECONDS = 8
