package com.telnelix.tv.domain

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive

/**
 * Shared by the script's postMessage and the parser, so both always agree.
 */
const val EPISODES_PREFIX = "eps:"

// The scout script posts what it found on a season page as "eps:[{n,u},...]".
private val json = Json { ignoreUnknownKeys = true }

// Injected into season pages: runs once, in the top frame only, reads the
// numbered servers under '.allservers' (only li[data-vs] entries), resolves
// their URLs against the page and posts them over rcBridge, retrying up to
// 20 times 1.5 s apart until something is found.
const val SEASON_SCOUT_SCRIPT = """
(function () {
  try { if (window.top !== window || window.__rcSeasonScout) return; } catch (e) { return; }
  window.__rcSeasonScout = true;
  var tries = 0;
  function scan() {
    try {
      var block = document.querySelector('.allservers');
      var items = block ? block.querySelectorAll('li[data-vs]') : [];
      var found = [];
      for (var i = 0; i < items.length; i++) {
        var label = items[i].querySelector('.servers');
        var n = parseInt(((label && label.textContent) || '').trim(), 10);
        var u = items[i].getAttribute('data-vs');
        if (n > 0 && u) found.push({ n: n, u: new URL(u, location.href).href });
      }
      if (found.length > 0) {
        if (window.rcBridge) window.rcBridge.postMessage('${EPISODES_PREFIX}' + JSON.stringify(found));
        return;
      }
    } catch (e) {}
    if (++tries < 20) setTimeout(scan, 1500);
  }
  if (document.readyState === 'loading') document.addEventListener('DOMContentLoaded', scan); else scan();
})();
"""

/**
 * More valid entries than this reject the whole message.
 */
private const val MAX_FOUND = 300

/**
 * An episode number outside 1..9999 invalidates the whole list.
 */
private const val MAX_NUMBER = 9999

/** Parses the scout's message into episodes sorted by number; null when the
 *  message isn't a JSON array or the list isn't fully valid. */
fun parseFoundEpisodes(message: String): List<FoundEpisode>? {
    // The prefix is optional here; invalid JSON or a non-array gives null.
    val array =
        runCatching { json.parseToJsonElement(message.removePrefix(EPISODES_PREFIX)).jsonArray }.getOrNull()
            ?: return null
    // Bad entries are dropped here, then caught by the size check below.
    val episodes =
        array.mapNotNull { element ->
            val obj = element as? JsonObject ?: return@mapNotNull null
            // A numeric string such as "3" also passes, since intOrNull reads the primitive's
            // content.
            val number = obj["n"]?.jsonPrimitive?.intOrNull ?: return@mapNotNull null
            val url = obj["u"]?.jsonPrimitive?.content ?: return@mapNotNull null
            // Only https URLs pass, though the script resolves whatever scheme the page gives.
            if (number !in 1..MAX_NUMBER || !url.startsWith("https://", ignoreCase = true)) {
                return@mapNotNull null
            }
            FoundEpisode(number, url)
        }
    // One bad entry, too many entries or a repeated number rejects the whole list.
    if (episodes.isEmpty() ||
        episodes.size > MAX_FOUND ||
        episodes.size != array.size ||
        episodes.map { it.number }.toSet().size != episodes.size
    ) {
        return null
    }
    // Page order is discarded; callers get ascending episode numbers.
    return episodes.sortedBy { it.number }
}
