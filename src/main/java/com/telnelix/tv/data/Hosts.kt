package com.telnelix.tv.data

/**
 * The hosts setting: when the system property `telnelix.host` is set (a scheme and host, such as
 * http://localhost:8080), it replaces the scheme and host of [url]; otherwise [url] is kept.
 */
fun hostOf(url: String): String =
    System.getProperty("telnelix.host")?.let { it.trimEnd('/') + url.substringAfter("://").dropWhile { c -> c != '/' } } ?: url
