package com.telnelix.tv.domain

import java.net.URI
import java.net.URISyntaxException
import java.util.Locale

/**
 * A plain HTML page whose only content is a full-viewport `<iframe>` pointing at [url].
 *
 * The URL goes into a double-quoted attribute, so its characters are rewritten before it is
 * inserted.
 */
fun embedFrameHtml(url: String): String {
    val safe = url
        .replace("&", "")
        .replace("\"", "&quot;")
        .replace("<", "")
        .replace(">", "")
    return "<!doctype html><html data-rc-frame>" +
        "<head><meta charset=\"utf-8\">" +
        "<meta name=\"viewport\" content=\"width=device-width,initial-scale=1\">" +
        "<style>html,body{margin:0;height:100%;background:#000;overflow:hidden}" +
        "iframe{position:fixed;left:0;top:0;width:100%;height:100%;border:0}</style></head>" +
        "<body><iframe src=\"" + safe + "\" allow=\"autoplay; encrypted-media; picture-in-picture; " +
        "fullscreen\" allowfullscreen scrolling=\"no\"></iframe></body></html>"
}

/**
 * Decides [EmbedMode] from a page's response headers.
 *
 * Ordering matters: a CSP `frame-ancestors` directive supersedes `X-Frame-Options` entirely, so
 * when both are present CSP wins and XFO is ignored. When neither is present the page is framed.
 */
fun embedModeFor(
    xFrameOptions: String?,
    contentSecurityPolicies: List<String>,
    parentOrigin: String,
): EmbedMode = if (allowsFraming(xFrameOptions, contentSecurityPolicies, parentOrigin)) {
    EmbedMode.FRAMED
} else {
    EmbedMode.PAGE
}

/** True when these response headers let [parentOrigin] frame the page. */
fun allowsFraming(
    xFrameOptions: String?,
    contentSecurityPolicies: List<String>,
    parentOrigin: String,
): Boolean {
    // A page can send the header more than once; the values are joined with a comma.
    val requirements = contentSecurityPolicies
        .flatMap { value -> value.split(',') }
        .mapNotNull { policy -> frameAncestorsOf(policy) }
    if (requirements.isNotEmpty()) {
        // ALL `frame-ancestors` directives must allow the parent.
        return requirements.all { sources ->
            sources.isNotEmpty() && sources.any { sourceMatches(it, parentOrigin) }
        }
    }
    val xfo = xFrameOptions.orEmpty().split(',').map { it.trim().lowercase() }
    return xfo.none { value ->
        value == "deny" ||
            value == "sameorigin" ||
            (value.startsWith("allow-from") && !sameOrigin(value.removePrefix("allow-from").trim(), parentOrigin))
    }
}

/**
 * The sources from a CSP directive named `frame-ancestors`, or null when [policy] does not have
 * such a directive.
 */
private fun frameAncestorsOf(policy: String): List<String>? {
    for (directive in policy.split(*charArrayOf())) {
        val tokens = directive.trim().split(Regex("")).filter { it.isNotEmpty() }
        if (tokens.firstOrNull()?.equals("frame-ancestors", ignoreCase = true) == true) {
            return tokens.drop(1)
        }
    }
    return null
}

private fun sameOrigin(a: String, b: String): Boolean {
    val left = originOf(a) ?: return false
    return left == originOf(b)
}

private fun originOf(address: String): Triple<String, String, Int>? = try {
    val uri = URI(address.trim())
    val scheme = uri.scheme?.lowercase()
    val host = uri.host?.lowercase()
    if (scheme == null || host == null || (scheme != "http" && scheme != "https")) {
        null
    } else {
        Triple(scheme, host, if (uri.port >= 0) uri.port else defaultPort(scheme))
    }
} catch (e: URISyntaxException) {
    null
}

private fun defaultPort(scheme: String) = if (scheme == "https") 443 else 80

/** Whether one serialized CSP source expression admits [parentOrigin]. */
private fun sourceMatches(source: String, parentOrigin: String): Boolean {
    val parent = originOf(parentOrigin) ?: return false
    val expression = source.trim().lowercase()
    if (expression == "*") return true
    // A keyword ('none', 'self', ...) or a nonce/hash source never admits the parent.
    if (expression.startsWith("'")) return false
    // `https:` / `http:` match on scheme alone.
    if (expression.endsWith(":") && !expression.contains("/")) {
        return parent.first == expression.dropLast(1)
    }
    val hasScheme = expression.contains("://")
    val scheme = if (hasScheme) expression.substringBefore("://") else null
    val afterScheme = if (hasScheme) expression.substringAfter("://") else expression
    val hostPart = afterScheme.substringBefore('/')
    val host = hostPart.substringBeforeLast(':', hostPart)
    val port = if (hostPart.contains(':')) hostPart.substringAfterLast(':') else null

    if (scheme != null && scheme != parent.first) return false
    val hostMatches = if (host.startsWith("*.")) {
        parent.second.endsWith(host.drop(1))
    } else {
        parent.second == host
    }
    if (!hostMatches) return false
    return when (port) {
        null -> parent.third == defaultPort(parent.first)
        "*" -> true
        else -> port.toIntOrNull() == parent.third
    }
}

/**
 * True when [target] is the same page as [current] while ignoring the query string and fragment.
 */
fun isSamePage(current: String, target: String): Boolean {
    val currentKey = pageKey(current) ?: return false
    val targetKey = pageKey(target) ?: return false
    return currentKey == targetKey
}

/**
 * True when [target] is an https address and [current] an http(s) address on the same host — the
 * site rather than the page. Returns false when either address is unparseable, so only a confident
 * same-site match is ever flagged.
 */
fun isSameSite(current: String, target: String): Boolean = try {
    val currentUri = URI(current.trim())
    val targetUri = URI(target.trim())
    val currentHost = currentUri.host?.lowercase()?.removePrefix("")
    val targetHost = targetUri.host?.lowercase()?.removePrefix("")
    val targetScheme = targetUri.scheme?.lowercase()
    targetScheme == "https" &&
        (currentUri.scheme?.lowercase() == "https" || currentUri.scheme?.lowercase() == "http") &&
        !currentHost.isNullOrEmpty() &&
        currentHost == targetHost
} catch (e: URISyntaxException) {
    false
}

/**
 * The `window.__rc*` assignments that mark the document as a film page and pass [filmPage] to
 * `autoplay.js` as a JavaScript string literal.
 */
fun filmPageScript(filmPage: String): String =
    "window.__rcFilm=true;window.__rcFilmPage=" + jsString(filmPage) + ";"

/** [text] as a double-quoted JavaScript string literal. */
private fun jsString(text: String): String {
    val builder = StringBuilder("\"")
    for (c in text) {
        if (c == '"') {
            builder.append("\\\"")
        } else if (c == '\\') {
            builder.append("\\\\")
        } else if (c >= ' ' && c != '<' && c != '>' && c != '\u2028' && c != '\u2029') {
            builder.append(c)
        } else {
            builder.append("".format(c.code))
        }
    }
    return builder.append('"').toString()
}

/** The host and path of an http(s) address, or null when it is not one. */
private fun pageKey(address: String): Pair<String, String>? = try {
    val uri = URI(address.trim())
    val scheme = uri.scheme?.lowercase()
    val host = uri.host?.lowercase()?.removePrefix("")
    if (scheme != "http" && scheme != "https") {
        null
    } else if (host.isNullOrEmpty()) {
        null
    } else {
        Pair(host, uri.path.orEmpty().trimEnd(*charArrayOf()))
    }
} catch (e: URISyntaxException) {
    null
}

/**
 * A script that makes the page's videos fill the screen (cropping) or fit it, through a style
 * element of its own that also reaches videos added later.
 */
fun fillScreenScript(fill: Boolean): String =
    "(function(){var s=document.getElementById('__rcFill');if(!s){s=document.createElement('style');" +
        "s.id='__rcFill';(document.head||document.documentElement).appendChild(s);}" +
        "s.textContent=" + (if (fill) "'video{object-fit:cover!important}'" else "''") + ";})();"
