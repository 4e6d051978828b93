package com.telnelix.tv.domain

/**
 * The document the in-app video view loads for a typed URL.
 *
 * - [FRAMED] A web page whose response headers allow framing: wrap it in an `<iframe>` (see
 *   [embedFrameHtml]).
 * - [PAGE] A web page that forbids framing: load it directly.
 */
enum class EmbedMode { FRAMED, PAGE }
