package com.telnelix.tv.domain

import kotlin.text.Regex
import kotlin.text.RegexOption

/**
 * Page-hosted subtitles: `.vtt`/`.srt` files announced by a page's `<track>` elements.
 */

/** Injected into a page; reports each subtitle or caption track source once. Degrades to a no-op. */
const val SUBTITLE_SCOUT_SCRIPT = """
(function () {
  if (window.__rcSubScout) return;
  window.__rcSubScout = true;
  var seen = {};
  function scan() {
    try {
      var tracks = document.querySelectorAll('track[src]');
      for (var i = 0; i < tracks.length; i++) {
        var kind = (tracks[i].getAttribute('kind') || 'subtitles').toLowerCase();
        if (kind !== 'subtitles' && kind !== 'captions') continue;
        var src = tracks[i].src;
        if (!src || seen[src]) continue;
        seen[src] = true;
        if (window.rcBridge) window.rcBridge.postMessage('sub:' + src);
      }
    } catch (e) {}
  }
  scan();
  setInterval(scan, 2000);
})();
"""

/**
 * The extension must end the path part, which cannot contain ? or #: "a.vtt?x=1" matches,
 * "get.php?f=a.vtt" does not.
 */
private val SUBTITLE_FILE = Regex("""^[^?#]*\.(vtt|srt)(?:[?#].*)?$""", RegexOption.IGNORE_CASE)
private val COMMA_TIME = Regex("""(\d{2}:\d{2}:\d{2}),(\d{3})""")
/**
 * A letter may not touch either side, so "ro" inside "macro" is ignored while "/ro/" or "_ro."
 * match.
 */
private val ROMANIAN = Regex("""(?<![a-z])(ro|rum|ron|rom|romanian|romana)(?![a-z])""", RegexOption.IGNORE_CASE)

/** True when the bridged URL names a subtitle file rather than something else on the page. */
fun isSubtitleFile(url: String): Boolean = SUBTITLE_FILE.matches(url)

/**
 * Parses a cue file, SRT or WebVTT, into the same [Cue] list the rest of the pipeline
 * draws. SRT's comma millisecond separator is the only difference worth tolerating.
 */
fun parseSubtitleText(text: String?): List<Cue> {
    if (text == null) return emptyList()
    // Turns SRT "00:01:02,500" into "00:01:02.500"; other commas are left as they are.
    val vtt = COMMA_TIME.replace(text) { "${it.groupValues[1]}.${it.groupValues[2]}" }
    return parseVtt(vtt)
}

/** Looks for a Romanian language tag in the URL path, ignoring host and query. */
fun isRomanianSubtitle(url: String): Boolean =
    ROMANIAN.containsMatchIn(url.substringBefore('?').substringAfter("://").substringAfter('/', ""))

/**
 * Fewer cues than this is too small to count as a real subtitle for the film.
 */
const val MIN_PAGE_CUES = 8

/**
 * Uses the arriving bridge message only once it beats what the picker already has:
 * anything beats nothing, and a Romanian track beats a non-Romanian one.
 */
fun betterPageSubtitle(
    keptUrl: String?,
    keptCues: List<Cue>,
    url: String,
    cues: List<Cue>,
): Boolean {
    // Short tracks are refused even when nothing is kept yet.
    if (cues.size < MIN_PAGE_CUES) return false
    if (keptUrl == null || keptCues.isEmpty()) return true
    // A Romanian track never replaces another Romanian one, and any other tie keeps the current
    // track.
    return isRomanianSubtitle(url) && !isRomanianSubtitle(keptUrl)
}
