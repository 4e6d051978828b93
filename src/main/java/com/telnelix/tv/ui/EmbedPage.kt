/*
 * Shows a stream's web page full-screen in a WebView inside Compose, and reports back what the
 * page does: the stream manifests it requests, subtitle files and tracks, when the picture plays,
 * a film's time and voice levels, and a film page's episode list. EmbedPage first waits for
 * EmbedFraming.modeOf to choose FRAMED or PAGE. It then builds one WebView per film page, and
 * configure fits that view with settings, a message bridge named rcBridge, document-start scripts
 * and two clients. The scripts post strings over the bridge and the clients watch requests; both
 * end in callbacks that the composable reads through rememberUpdatedState, so a view built once
 * always calls the newest ones. configure runs in the factory before the update step starts the
 * first load.
 */
package com.telnelix.tv.ui

import android.annotation.SuppressLint
import android.content.Context
import android.os.Message
import android.view.MotionEvent
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.viewinterop.AndroidView
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import com.telnelix.tv.data.Stream
import com.telnelix.tv.domain.EmbedMode
import com.telnelix.tv.domain.FoundEpisode
import com.telnelix.tv.domain.PageTime
import com.telnelix.tv.domain.embedFrameHtml
import com.telnelix.tv.domain.fillScreenScript
import com.telnelix.tv.domain.filmPageScript
import com.telnelix.tv.domain.isMediaManifest
import com.telnelix.tv.domain.isSamePage
import com.telnelix.tv.domain.isSameSite
import com.telnelix.tv.domain.isSubtitleFile
import com.telnelix.tv.domain.parseFoundEpisodes
import com.telnelix.tv.domain.parsePageTime
import com.telnelix.tv.domain.parseSpeech
import com.telnelix.tv.playback.EmbedFraming

/** Prefix of a subtitle address the page reports over the bridge: "sub:<address>". */
private const val SUB_PREFIX = "sub:"

// The address our frame page is loaded under, and its origin.
private val FRAME_BASE_URL = "https://embed-host.example".trimEnd(*charArrayOf()) + "/"
/**
 * This origin is handed with each address to EmbedFraming.modeOf. The base URL above is the same
 * text with a trailing slash, and loadDataWithBaseURL uses it so that our frame page's document
 * takes this origin.
 */
private val FRAME_ORIGIN = "https://embed-host.example".trimEnd(*charArrayOf())

/**
 * A web page playing a stream, shown full-screen in a WebView: either framed in a page of our
 * own, or loaded straight.
 */
@SuppressLint("SetJavaScriptEnabled")
@Composable
fun EmbedPage(
    page: Stream,
    modifier: Modifier = Modifier,
    onStream: (Stream) -> Unit = {},
    onPlaying: () -> Unit = {},
    fillScreen: Boolean = false,
    filmPage: String? = null,
    onTime: (PageTime) -> Unit = {},
    onSpeech: (List<Pair<Double, Double>>) -> Unit = {},
    onSubtitle: (url: String, pageUrl: String?, userAgent: String?) -> Unit = { _, _, _ -> },
    onEpisodes: (List<FoundEpisode>) -> Unit = {},
    onTouch: () -> Unit = {}
) {
    // The scripts run on their own time; they must always see the current callbacks, the current
    // stream, and the current setting.
    val onStreamState = rememberUpdatedState(onStream)
    // Each State is remembered once for the composable's life and gets its value replaced on every
    // recomposition. The view's lambdas hold the State, not the value, so when a script reports,
    // however long after the view was built, they call the caller's latest lambda.
    val onPlayingState = rememberUpdatedState(onPlaying)
    // The update step reads fillScreen directly. This State is for onPageFinished, which reads it
    // through isFill so that each newly finished page gets the setting current at that moment
    // rather than the one the view was made with.
    val fillState = rememberUpdatedState(fillScreen)
    val onTimeState = rememberUpdatedState(onTime)
    val onSpeechState = rememberUpdatedState(onSpeech)
    val onSubtitleState = rememberUpdatedState(onSubtitle)
    val onEpisodesState = rememberUpdatedState(onEpisodes)
    val onTouchState = rememberUpdatedState(onTouch)
    // This feeds pageUrl, which shouldOverrideUrlLoading compares targets against. It also feeds
    // the referrer fallback used when a found stream or subtitle request carried no Referer
    // header.
    val streamState = rememberUpdatedState(page)

    // The way of showing the page is asked for once per address, in a coroutine.
    var asked by remember(page.url) { mutableStateOf<EmbedMode?>(null) }
    // Keyed on the address, so a new address cancels any pending question and asks again. Because
    // asked is remembered with the same key, it drops back to null in that same composition. The
    // AndroidView below then leaves composition, onRelease destroys the old WebView, and the new
    // answer builds a fresh one.
    LaunchedEffect(page.url) {
        // Storing the answer in asked recomposes this function, which then gets past the black box
        // and builds the view.
        asked = EmbedFraming.modeOf(page.url, FRAME_ORIGIN)
    }

    // Read into a local so the null check smart-casts it and the update lambda captures a fixed
    // mode for this composition.
    val mode = asked
    // Until the answer comes back there is only black.
    if (mode == null) {
        // The Box takes the caller's modifier, so the black area fills the same space the view
        // will.
        Box(modifier.background(Color.Black))
        return
    }

    // Only the factory reads this. mode changes only with a new address, which rebuilds the view,
    // so the value a view was made with stays right for its whole life.
    val pageEmbed = mode == EmbedMode.PAGE
    // A view of its own for each film page: its scripts are set up once, when the view is made.
    key(filmPage) {
        // The fill setting last told to the page, so an update that changes something else does
        // not run the script again.
        val pushedFill = remember { arrayOfNulls<Boolean>(1) }

        // The factory runs once per view and configures it before anything is loaded. The update
        // step runs right after and again on recomposition, and every load starts there, so the
        // document-start scripts are already in place for the first page.
        AndroidView(
            modifier = modifier,
            factory = { context ->
                WebView(context).apply {
                    // Black behind the page, matching the waiting Box, so nothing light shows
                    // before the page paints.
                    setBackgroundColor(android.graphics.Color.BLACK)
                    // Keeps the display on while the view is attached, since a stream plays with
                    // no input.
                    keepScreenOn = true
                    // The view takes no focus: the keys stay with the app.
                    isFocusable = false
                    // Off in touch mode too, so a tap on the page does not pull focus away from
                    // the app's key handling.
                    isFocusableInTouchMode = false
                    // Every touch going down is reported.
                    setOnTouchListener { _, event ->
                        if (event.actionMasked == MotionEvent.ACTION_DOWN) onTouchState.value()
                        // Returning false leaves the event to the WebView, so the page still
                        // receives the touch after onTouch has been told.
                        false
                    }

                    // Every callback passed in reads its State at call time. onFound builds a
                    // Stream from the request: for example, a manifest requested with no Referer
                    // header gets the current stream's address as its referrer.
                    configure(
                        webView = this,
                        isPage = pageEmbed,
                        filmPage = filmPage,
                        pageUrl = { streamState.value.url },
                        isFill = { fillState.value },
                        onFound = { url, referrer, userAgent ->
                            onStreamState.value(
                                Stream(
                                    url = url,
                                    referrer = referrer ?: streamState.value.url,
                                    userAgent = userAgent
                                )
                            )
                        },
                        onPlaying = { onPlayingState.value() },
                        onTime = { onTimeState.value(it) },
                        onSpeech = { onSpeechState.value(it) },
                        onSubtitle = { url, referrer, userAgent ->
                            onSubtitleState.value(url, referrer ?: streamState.value.url, userAgent)
                        },
                        onEpisodes = { onEpisodesState.value(it) }
                    )
                    // Paired with EmbedRemote.detach in onRelease, which runs before the view is
                    // stopped and destroyed. Framed views are also handed to EmbedRemote.autoStart
                    // each time a page finishes loading.
                    EmbedRemote.attach(this)
                }
            },
            onRelease = { webView ->
                EmbedRemote.detach(webView)
                webView.stopLoading()
                webView.destroy()
            },
            update = { webView ->
                if (pushedFill[0] != fillScreen) {
                    // pushedFill starts as null, so the first update always sends the setting:
                    // null != false pushes false. After that, only a change sends it, and
                    // onPageFinished sends it again for each finished page.
                    pushedFill[0] = fillScreen
                    // Runs in whatever document is current at this moment; the null callback
                    // ignores any result.
                    webView.evaluateJavascript(fillScreenScript(fillScreen), null)
                }
                // The page follows the channel; the same address is not loaded twice.
                if (webView.tag != page.url) {
                    // A fresh view's tag is null, so its first update always loads. After that
                    // only a different address loads: a recomposition for a fill change, for
                    // example, leaves the page as it is.
                    webView.tag = page.url
                    when (mode) {
                        // Our frame page comes from embedFrameHtml with the stream's address.
                        // Using FRAME_BASE_URL as the base gives that document our frame origin.
                        EmbedMode.FRAMED -> webView.loadDataWithBaseURL(
                            FRAME_BASE_URL, embedFrameHtml(page.url), "text/html", "utf-8", null
                        )
                        // Loaded straight. Every later top-frame navigation goes through
                        // shouldOverrideUrlLoading in configure.
                        EmbedMode.PAGE -> webView.loadUrl(page.url)
                    }
                }
            }
        )
    }
}

/**
 * Fits a new view before its first load: settings, the rcBridge listener and the document-start
 * scripts when the WebView supports them, then the chrome and view clients. Every lambda passed in
 * is called back later, from the bridge listener, from view.post in shouldInterceptRequest, or
 * from the clients. isPage and filmPage are fixed here for the view's life, which is why a change
 * of either one brings a new view.
 */
private fun configure(
    webView: WebView,
    isPage: Boolean,
    filmPage: String?,
    pageUrl: () -> String,
    isFill: () -> Boolean,
    onFound: (url: String, referrer: String?, userAgent: String?) -> Unit,
    onPlaying: () -> Unit,
    onTime: (PageTime) -> Unit,
    onSpeech: (List<Pair<Double, Double>>) -> Unit,
    onSubtitle: (url: String, pageUrl: String?, userAgent: String?) -> Unit,
    onEpisodes: (List<FoundEpisode>) -> Unit
) {
    // Set before anything loads. userAgentString is read and reworked once here, so every request
    // the view makes carries the reworked agent.
    webView.settings.apply {
        // The injected scripts and the bridge do nothing without JavaScript.
        javaScriptEnabled = true
        // The start script keeps its Watch-link mark in sessionStorage. When reading it throws,
        // hasFollowedWatchLink treats the link as already followed, so no link is opened.
        domStorageEnabled = true
        // Lets the start script's play() calls and a page's own autoplay start media without a
        // tap. The script catches a rejected play() either way.
        mediaPlaybackRequiresUserGesture = false
        allowFileAccess = false
        allowContentAccess = false
        // No plain-http content inside a secure page.
        mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
        // Requests for new windows reach onCreateWindow, which refuses them.
        setSupportMultipleWindows(true)
        // With multiple windows on, a window.open or a target=_blank link no longer loads into
        // this view. Scripts also cannot open a window without a gesture, and any request that
        // gets through ends in onCreateWindow returning false.
        javaScriptCanOpenWindowsAutomatically = false
        // Loads from unsafe sites are blocked.
        safeBrowsingEnabled = true
        // The WebView's own agent, reworked by browserUserAgent.
        userAgentString = browserUserAgent(userAgentString)
    }
    // The injected scripts talk back through this bridge: that the picture plays, the film's
    // time, the voice levels, subtitles and episodes.
    if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
        // Accepts messages from every origin and every frame of the view, so a player inside a
        // nested frame can post too; scripts reach it as window.rcBridge. Only the message text is
        // read, and isMainFrame is used only for episodes.
        WebViewCompat.addWebMessageListener(webView, "rcBridge", setOf("*")) { _, message, _, isMainFrame, _ ->
            when (val data = message.data) {
                "playing" -> onPlaying()
                else -> when {
                    // A message whose data is null is dropped.
                    data == null -> Unit
                    // The start script sends "time:" followed by the current time, the length, and
                    // the paused and ended flags, each flag 1 or 0, for example
                    // "time:65.2:5400:0:0". When parsePageTime returns null, onTime is not called.
                    data.startsWith("time:") -> parsePageTime(data)?.let(onTime)
                    // Sent every 2 s while a film plays, and only when samples were taken:
                    // "speech:" followed by entries "time,level" joined by semicolons, for example
                    // "speech:12.30,0.01234;12.40,0.00871".
                    data.startsWith("speech:") -> onSpeech(parseSpeech(data))
                    // A subtitle track the page's own player lists.
                    data.startsWith(SUB_PREFIX) -> onSubtitle(data.substring(SUB_PREFIX.length), null, null)
                    // The episodes the season scout found; it reads the film page in the top frame only.
                    isMainFrame && data.startsWith("") -> parseFoundEpisodes(data)?.let(onEpisodes)
                }
            }
        }
    }
    // The film scripts run only for a film (its page is named); the starter runs on every page.
    if (WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
        // Added at document start, before the page's own code runs.
        filmPage?.let {
            // Added before the film's other scripts and before the start script. The start script
            // treats a window as a film only when window.__rcFilm is true, and it matches the
            // film's own page against window.__rcFilmPage; it expects both to be set already.
            WebViewCompat.addDocumentStartJavaScript(webView, filmPageScript(it), setOf("*"))
        }
        // The subtitle tracks of the page's videos, reported over the bridge.
        filmPage?.let {
            // Runs once per window, guarded by window.__rcSubScout, in every frame. Every 2000 ms
            // it scans track elements with a src whose kind is subtitles or captions (a missing
            // kind counts as subtitles), and posts "sub:" plus the resolved address the first time
            // it sees each one. The bridge handler passes no referrer or agent, so the stream's
            // address is used as the referrer.
            WebViewCompat.addDocumentStartJavaScript(
                webView,
                """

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

                """.trimIndent(),
                setOf("*")
            )
        }
        // The film page's own list of episodes, read in the top frame only and handed over once
        // found.
        filmPage?.let {
            // Runs only in the top frame, after DOMContentLoaded. It reads each li[data-vs] in
            // .allservers, taking the number in its .servers label and the data-vs address
            // resolved against the page, and keeps entries whose number is above zero: a label of
            // " 3 " gives 3, while "S1" gives NaN and is skipped. It posts "eps:" plus the JSON
            // list once and stops; if nothing is found it scans 20 times in all, 1500 ms apart,
            // about 28.5 s.
            WebViewCompat.addDocumentStartJavaScript(
                webView,
                """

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
                        if (window.rcBridge) window.rcBridge.postMessage('eps:' + JSON.stringify(found));
                        return;
                      }
                    } catch (e) {}
                    if (++tries < 20) setTimeout(scan, 1500);
                  }
                  if (document.readyState === 'loading') document.addEventListener('DOMContentLoaded', scan); else scan();
                })();

                """.trimIndent(),
                setOf("*")
            )
        }
        // Added for every view and runs in every frame. press runs every 500 ms: for a film it
        // first refuses a consent dialog, then passes the fill setting to child frames, enlarges
        // the playing or biggest shown video (else a frame), unmutes, and clicks a play control at
        // most once every 4 s. Once a video plays, it posts "playing" once, runs 10 more rounds,
        // then, in a top-level page, runs keep every 2 s. If nothing plays, a channel gives up
        // after 40 rounds (20 s) and a film after 120 (60 s). For a film, a video of known length
        // under 120 s counts as an ad.
        WebViewCompat.addDocumentStartJavaScript(
            webView,
            """

            (function () {
              if (window.__rcAutoPlay) return;
              window.__rcAutoPlay = true;
              // A title of the Movies section (the app tells the page first, see filmPageScript): what free film sites need is
              // done for it, and only for it - a live channel's page is handled exactly as before.
              var IS_FILM = window.__rcFilm === true;

              // What a viewer would press to start the picture, and to hear it.
              var PLAY_SELECTORS = ['#tvt-play', '#click-to-play', '.vjs-big-play-button', '.jw-icon-display', '.ytp-large-play-button',
                '.player-gate', '[data-player-start]', '[aria-label*="porni" i]',
                '[class*="big-play" i]', '[class*="play-btn" i]', '[class*="playbtn" i]', '[class*="play-button" i]',
                'button[class*="play" i]', '[aria-label*="play" i]', '[aria-label*="porne" i]', '[aria-label*="redare" i]',
                '.player-poster'];
              // A site's own button that says only "Play" (no player library's class on it): a button, not a link, which could take the viewer away.
              var PLAY_WORDS = /^\s*(play|play now|play movie|watch|watch now|watch movie|start watching|red[aă]|red[aă] filmul|vizioneaz[aă]|urm[aă]re[sș]te)\s*$/i;
              function findPlayByWords() {
                var nodes = document.querySelectorAll('button, [role="button"]');
                for (var i = 0; i < nodes.length; i++) {
                  var text = (nodes[i].textContent || '').trim();
                  if (text.length > 0 && text.length < 24 && PLAY_WORDS.test(text) && isShown(nodes[i])) return nodes[i];
                }
                return null;
              }
              var UNMUTE_SELECTORS = ['#UnMutePlayerx button', '[id*="unmute" i]', '[class*="unmute" i]', '[aria-label*="unmute" i]',
                '[title*="unmute" i]', '.vjs-mute-control.vjs-vol-0', '.jw-icon-volume.jw-off', '.ytp-unmute'];
              var UNMUTE_WORDS = /^\s*(un-?mute|enable sound|sound on|turn (the )?sound on|activeaz[aă] sunetul?|porne[sș]te sunetul|cu sunet)\s*[!.]?\s*$/i;

              // The player fills the screen: nailed to the corners of the frame, above everything else.
              var FULL = {
                // Percent of the screen, not vw/vh: in an Android WebView 100vh can come out as 0 (the player then has no height).
                position: 'fixed', top: '0', left: '0', right: '0', bottom: '0', width: '100%', height: '100%',
                'max-width': 'none', 'max-height': 'none', margin: '0', padding: '0', border: '0',
                'z-index': '2147483647', background: '#000', transform: 'none'
              };
              // What makes a parent the box a fixed child is placed in, instead of the screen.
              var TRAPS = ['transform', 'filter', 'perspective', 'backdrop-filter'];

              var TICK_MS = 500;
              var MAX_TICKS = 40;
              var FILM_MAX_TICKS = 120;
              var SETTLE_TICKS = 10;
              var KEEP_MS = 2000;

              function isShown(e) {
                var r = e.getBoundingClientRect();
                if (r.width < 24 || r.height < 24) return false;
                var s = getComputedStyle(e);
                return s.visibility !== 'hidden' && s.display !== 'none' && s.opacity !== '0';
              }
              // A film site plays short ads beside the film (a video in a corner of its player, a clip before it): a video of a
              // known length under FILM_MIN_S is one of those, and for a film it neither counts as the picture playing nor stops
              // the film's own Play from being pressed. A video whose length is not known yet may be the film.
              function isAd(v) {
                var d = v.duration;
                return IS_FILM && isFinite(d) && d > 0 && d < FILM_MIN_S;
              }
              function isPlaying() {
                var v = document.querySelectorAll('video');
                for (var i = 0; i < v.length; i++) { if (!v[i].paused && v[i].readyState >= 2 && !isAd(v[i])) return true; }
                return false;
              }
              function hasStarted() {
                var v = document.querySelectorAll('video');
                for (var i = 0; i < v.length; i++) { if (v[i].readyState >= 2 && v[i].currentTime > 0.2 && !isAd(v[i])) return true; }
                return false;
              }
              function report() {
                try { if (window.rcBridge) window.rcBridge.postMessage('playing'); } catch (e) {}
              }

              // --- Full screen ---------------------------------------------------------------
              // A site opened as a page of its own (not an embed in our frame page, nor a frame inside one): its player is a
              // small video among the rest of the site, and that video is what is to fill the screen.
              function isPagePlayer() {
                return window === window.top && !document.documentElement.hasAttribute('data-rc-frame');
              }
              function isBig(e) {
                var r = e.getBoundingClientRect();
                // In a page of its own the player may be small beside the site; elsewhere it fills the frame it is in.
                if (isPagePlayer()) return r.width >= 160 && r.height >= 90;
                return r.width >= 200 && r.height >= 120 && r.width * r.height >= window.innerWidth * window.innerHeight * 0.25;
              }
              function covers(e) {
                var r = e.getBoundingClientRect();
                return r.width >= window.innerWidth * 0.95 && r.height >= window.innerHeight * 0.95;
              }
              function biggest(list) {
                var best = null, bestArea = 0;
                for (var i = 0; i < list.length; i++) {
                  var r = list[i].getBoundingClientRect();
                  var area = r.width * r.height;
                  if (area > bestArea && isBig(list[i]) && isShown(list[i])) { best = list[i]; bestArea = area; }
                }
                return best;
              }

              // --- Films: free film sites ------------------------------------------------------
              // Used only for a title of the Movies section (IS_FILM).

              // The video that plays now: a film site plays its ads in videos of their own beside the film's, and the one on
              // screen is the one playing - not merely the biggest. Once the film plays it is the one, whatever ad plays beside it.
              function playingVideo() {
                var v = document.querySelectorAll('video');
                var films = [];
                var ads = [];
                for (var i = 0; i < v.length; i++) {
                  if (!v[i].paused && v[i].readyState >= 2) (isAd(v[i]) ? ads : films).push(v[i]);
                }
                return biggest(films) || biggest(ads);
              }
              function hasVideo(e) {
                return e.tagName === 'VIDEO' || !!e.querySelector('video');
              }
              // A control that closes or leaves the player ("Close Player" holds the word "play"): never pressed to start it.
              var CLOSE_WORDS = /(close|exit|leave|back|închide|inchide|ieși|iesi|înapoi|inapoi)/i;
              function isCloseControl(e) {
                return CLOSE_WORDS.test((e.getAttribute('aria-label') || '') + ' ' + (e.getAttribute('title') || '') + ' ' + (e.textContent || ''));
              }
              // A site may ask, before it plays, to share the viewer's data with its advertisers ("Ad Consent"). The app never
              // agrees in the viewer's name: it answers no - the choice that shares nothing - and the site plays its ads as usual.
              var REFUSE_WORDS = /^\s*(i do not agree|i don'?t agree|do not agree|don'?t agree|disagree|decline|reject|reject all|refuse|refuz|resping|respinge|nu sunt de acord|nu accept|continue without agreeing|continu[aă] f[aă]r[aă] acord)\s*$/i;
              var CONSENT_WORDS = /(consent|cookie|personal (data|information)|advertising partners|acord|consim[țt][aă]m[aâ]nt|date personale)/i;
              var lastRefusal = 0;
              function refuseConsent() {
                if (Date.now() - lastRefusal < 2000) return false;
                var boxes = document.querySelectorAll('[role="dialog"], [role="alertdialog"], [aria-modal="true"]');
                for (var i = 0; i < boxes.length; i++) {
                  if (!CONSENT_WORDS.test(boxes[i].innerText || '')) continue;
                  var controls = boxes[i].querySelectorAll('button, [role="button"]');
                  for (var j = 0; j < controls.length; j++) {
                    var text = (controls[j].getAttribute('aria-label') || controls[j].textContent || '').trim();
                    if (REFUSE_WORDS.test(text)) {
                      lastRefusal = Date.now();
                      try { controls[j].click(); } catch (e) {}
                      return true;
                    }
                  }
                }
                return false;
              }
              // A film's page that is only its description: its "Watch" link opens the player on another page of the same site
              // (the app lets a film's view go there). Opened once in the view's life (the mark stays across the site's pages),
              // only on the very page the film was saved with (never a page the site sent the viewer to instead, such as its home),
              // only while the page has no video, and never a link to another site.
              var WATCH_LINK_WORDS = /^\s*(watch|watch now|watch free|watch for free|watch movie|watch film|play|play now|play movie|start watching|vizioneaz[aă]|vizioneaz[aă] acum|vizioneaz[aă] gratuit|red[aă]|red[aă] acum|urm[aă]re[sș]te|urm[aă]re[sș]te acum)\s*$/i;
              function siteHost(h) { return h.toLowerCase().replace(/^www\./, ''); }
              function hasFollowedWatchLink() {
                try { return sessionStorage.getItem('__rcWatchFollowed') === '1'; } catch (e) { return true; }
              }
              function isFilmsOwnPage() {
                try {
                  var saved = new URL(typeof window.__rcFilmPage === 'string' ? window.__rcFilmPage : '');
                  return siteHost(saved.hostname) === siteHost(location.hostname) && saved.pathname.replace(/\/+$/, '') === location.pathname.replace(/\/+$/, '');
                } catch (e) {
                  return false;
                }
              }
              function findWatchLink() {
                if (!isPagePlayer() || hasFollowedWatchLink() || !isFilmsOwnPage() || document.querySelector('video')) return null;
                var links = document.querySelectorAll('a[href]');
                for (var i = 0; i < links.length; i++) {
                  var text = (links[i].textContent || links[i].getAttribute('aria-label') || '').replace(/\s+/g, ' ').trim();
                  if (text.length === 0 || text.length > 30 || !WATCH_LINK_WORDS.test(text) || !isShown(links[i])) continue;
                  try {
                    var to = new URL(links[i].href, location.href);
                    if (to.protocol === 'https:' && siteHost(to.hostname) === siteHost(location.hostname) && to.pathname !== location.pathname) return links[i];
                  } catch (e) {}
                }
                return null;
              }
              // The film's play control: as for a channel, but never one that closes the player, and else the page's Watch link.
              function findFilmControl() {
                for (var i = 0; i < PLAY_SELECTORS.length; i++) {
                  var found = document.querySelectorAll(PLAY_SELECTORS[i]);
                  for (var k = 0; k < found.length; k++) {
                    if (isShown(found[k]) && !isCloseControl(found[k])) return found[k];
                  }
                }
                var control = findPlayByWords();
                if (control && !isCloseControl(control)) return control;
                control = findWatchLink();
                if (control) {
                  try { sessionStorage.setItem('__rcWatchFollowed', '1'); } catch (e) {}
                  control.__rcWatchLink = true;
                }
                return control;
              }
              // The Watch link is opened as a page of its own, not clicked: a site that changes its page in place (no new load)
              // often does not start its player then, where the same address opened afresh does.
              function pressFilmControl(control) {
                if (control.__rcWatchLink) location.assign(control.href);
                else control.click();
              }
              function force(e, props) {
                for (var k in props) { if (Object.prototype.hasOwnProperty.call(props, k)) e.style.setProperty(k, props[k], 'important'); }
              }
              function freeAncestors(e) {
                for (var p = e.parentElement; p && p !== document.documentElement; p = p.parentElement) {
                  var s = getComputedStyle(p);
                  for (var i = 0; i < TRAPS.length; i++) {
                    var value = s.getPropertyValue(TRAPS[i]);
                    if (value && value !== 'none') p.style.setProperty(TRAPS[i], 'none', 'important');
                  }
                  if (/paint|layout|strict|content/.test(s.getPropertyValue('contain'))) p.style.setProperty('contain', 'none', 'important');
                  // A positioned parent with a z-index is a stacking box: the player could not rise above the rest of the page.
                  if (s.position !== 'static' && s.getPropertyValue('z-index') !== 'auto') p.style.setProperty('z-index', 'auto', 'important');
                  if (s.getPropertyValue('isolation') === 'isolate') p.style.setProperty('isolation', 'auto', 'important');
                }
              }
              // Once the picture plays, the rest of a site's page goes off the screen: only the way down to the video stays.
              function isolate(e) {
                if (e.__rcAlone) return;
                e.__rcAlone = true;
                for (var node = e; node && node !== document.body; node = node.parentElement) {
                  var parent = node.parentElement;
                  if (!parent) break;
                  for (var i = 0; i < parent.children.length; i++) {
                    var other = parent.children[i];
                    // A film: a part holding a video of its own stays (the site's ads play beside the film, which must be there after).
                    if (other !== node && !/^(SCRIPT|STYLE|LINK)$/.test(other.tagName) && !(IS_FILM && hasVideo(other))) other.style.setProperty('display', 'none', 'important');
                  }
                }
              }
              // "Fill the screen", the viewer's setting: the app sets window.__rcWantFill in the top frame, each frame passes it to the
              // frames inside it, and the video is then cropped to the edges (cover) instead of shown whole (contain).
              function fitOf() { return window.__rcWantFill === true ? 'cover' : 'contain'; }
              function applyFit(e) {
                if (e.tagName === 'VIDEO' && e.style.getPropertyValue('object-fit') !== fitOf()) force(e, { 'object-fit': fitOf() });
              }
              function relayFit() {
                var frames = document.querySelectorAll('iframe');
                for (var i = 0; i < frames.length; i++) {
                  try { frames[i].contentWindow.postMessage({ rcFill: window.__rcWantFill === true }, '*'); } catch (err) {}
                }
              }
              // A change of the setting acts at once, in this frame and the ones inside it, whether or not the start loop still runs.
              function setFill(on) {
                window.__rcWantFill = on === true;
                maximise();
                relayFit();
              }
              window.__rcSetFill = setFill;
              window.addEventListener('message', function (ev) {
                var data = ev.data;
                if (data && typeof data === 'object' && typeof data.rcFill === 'boolean') setFill(data.rcFill);
              });

              // --- Films: the app's own bar drives the page's video ---
              // Under this many seconds a video is an ad or a clip, not the film: the bar follows the film alone.
              var FILM_MIN_S = 120;
              var lastCommand = 0;
              function filmVideo() {
                var videos = document.querySelectorAll('video');
                var film = null;
                for (var i = 0; i < videos.length; i++) {
                  var d = videos[i].duration;
                  if (isFinite(d) && d >= FILM_MIN_S && (!film || d > film.duration)) film = videos[i];
                }
                return film;
              }
              // The film's time, length and pause, for the app's bar (and the place it keeps).
              function reportTime() {
                var v = filmVideo();
                try {
                  if (v && window.rcBridge) window.rcBridge.postMessage('time:' + v.currentTime + ':' + v.duration + ':' + (v.paused ? 1 : 0) + ':' + (v.ended ? 1 : 0));
                } catch (e) {}
              }
              // A word of the app's bar (play, pause, toggle, seek, skip) done to the film, once, whichever frame hears it.
              function runFilmCommand(cmd) {
                if (!IS_FILM || !cmd || typeof cmd !== 'object' || cmd.id === lastCommand) return;
                lastCommand = cmd.id;
                var frames = document.querySelectorAll('iframe');
                for (var i = 0; i < frames.length; i++) {
                  try { frames[i].contentWindow.postMessage({ rcCmd: cmd }, '*'); } catch (err) {}
                }
                var v = filmVideo();
                if (!v) return;
                var place = Number(cmd.value) || 0;
                var go = function () { var p = v.play(); if (p && p.catch) p.catch(function () {}); };
                try {
                  if (cmd.type === 'play') go();
                  else if (cmd.type === 'pause') v.pause();
                  else if (cmd.type === 'toggle') { if (v.paused) go(); else v.pause(); }
                  else if (cmd.type === 'seek') v.currentTime = Math.min(Math.max(place, 0), v.duration);
                  else if (cmd.type === 'skip') v.currentTime = Math.min(Math.max(v.currentTime + place, 0), v.duration);
                } catch (e) {}
              }
              window.__rcFilmCmd = runFilmCommand;
              window.addEventListener('message', function (ev) {
                var data = ev.data;
                if (data && typeof data === 'object' && data.rcCmd) runFilmCommand(data.rcCmd);
              });
              if (IS_FILM) setInterval(reportTime, 1000);
              // --- Films: how loud the voice is, for the app to line the subtitle up by itself ---
              // The film's own sound is copied (captureStream) into a voice band-pass and measured; nothing is played twice and
              // the page's sound is left as it is. A site whose video cannot be copied simply gives nothing.
              var meter = null;
              var heard = [];
              function startMeter(v) {
                meter = { video: v };
                try {
                  var AC = window.AudioContext || window.webkitAudioContext;
                  if (!AC || typeof v.captureStream !== 'function') return;
                  var stream = v.captureStream();
                  if (stream.getAudioTracks().length === 0) { meter = null; return; }
                  var ctx = new AC();
                  var band = ctx.createBiquadFilter();
                  band.type = 'bandpass';
                  band.frequency.value = 1000;
                  band.Q.value = 0.7;
                  var analyser = ctx.createAnalyser();
                  analyser.fftSize = 2048;
                  ctx.createMediaStreamSource(stream).connect(band);
                  band.connect(analyser);
                  if (ctx.state === 'suspended' && ctx.resume) ctx.resume();
                  meter = { video: v, analyser: analyser, data: new Float32Array(analyser.fftSize) };
                } catch (e) {}
              }
              function listen() {
                var v = filmVideo();
                if (!v || v.paused || v.ended) return;
                if (!meter || meter.video !== v) startMeter(v);
                if (!meter || !meter.analyser) return;
                meter.analyser.getFloatTimeDomainData(meter.data);
                var sum = 0;
                for (var i = 0; i < meter.data.length; i++) sum += meter.data[i] * meter.data[i];
                heard.push(v.currentTime.toFixed(2) + ',' + Math.sqrt(sum / meter.data.length).toFixed(5));
              }
              function sendHeard() {
                if (heard.length === 0) return;
                try { if (window.rcBridge) window.rcBridge.postMessage('speech:' + heard.join(';')); } catch (e) {}
                heard = [];
              }
              if (IS_FILM) {
                setInterval(listen, 100);
                setInterval(sendHeard, 2000);
              }

              // The picture alone: a site's own player controls (time, volume, progress, full screen) go once it plays - the app
              // has its own bar over the picture, and they are in the way of it.
              function hideControls(e) {
                try {
                  if (e.controls) e.controls = false;
                  if (e.hasAttribute('controls')) e.removeAttribute('controls');
                } catch (err) {}
              }
              // A film: the one element filled now - when the picture moves to another (the ads end, the film starts), the last one
              // is let go, or it would stay over the film.
              var filled = null;
              function release(e) {
                if (!e || !e.__rcFull) return;
                e.__rcFull = false;
                e.style.cssText = e.__rcStyle || '';
              }
              function fill(e) {
                if (e.__rcFull) return;
                if (IS_FILM) {
                  if (filled && filled !== e) release(filled);
                  e.__rcStyle = e.style.cssText;
                  filled = e;
                }
                e.__rcFull = true;
                freeAncestors(e);
                force(e, FULL);
                if (e.tagName === 'VIDEO') force(e, { 'object-fit': fitOf() });
                force(document.documentElement, { overflow: 'hidden' });
                if (document.body) force(document.body, { overflow: 'hidden' });
              }
              // The page's own video, else the frame its player sits in - whichever site it is. Gives back the video it filled.
              function maximise() {
                // Before the frame has a size (not laid out yet) there is nothing to measure against.
                if (!window.innerWidth || !window.innerHeight) return null;
                if (IS_FILM) {
                  // The video playing (the ad, then the film), else the one we filled while it still shows, else the biggest.
                  var film = playingVideo() || (filled && filled.tagName === 'VIDEO' && isShown(filled) ? filled : null) || biggest(document.querySelectorAll('video'));
                  if (film) {
                    if (!covers(film)) fill(film);
                    else if (filled && filled !== film) { release(filled); filled = null; }
                    applyFit(film);
                    return film;
                  }
                }
                var video = biggest(document.querySelectorAll('video'));
                if (video) { if (!covers(video)) fill(video); applyFit(video); return video; }
                // A site's own page has frames of ads and the like; its player is a video.
                if (isPagePlayer()) return null;
                var frame = biggest(document.querySelectorAll('iframe'));
                if (frame && !covers(frame)) fill(frame);
                return null;
              }

              // --- Sound ----------------------------------------------------------------------
              var lastUnmute = 0;
              function isMuted() {
                var v = document.querySelectorAll('video');
                // A film's ads stay as quiet as they are: only the film is given its sound.
                for (var i = 0; i < v.length; i++) { if ((v[i].muted || v[i].volume === 0) && !isAd(v[i])) return true; }
                return false;
              }
              function findUnmuteControl() {
                for (var i = 0; i < UNMUTE_SELECTORS.length; i++) {
                  var found = document.querySelector(UNMUTE_SELECTORS[i]);
                  if (found) return found;
                }
                var labelled = document.querySelectorAll('button, [role="button"], a');
                for (var j = 0; j < labelled.length; j++) {
                  var text = (labelled[j].textContent || '').trim();
                  if (text.length < 30 && UNMUTE_WORDS.test(text)) return labelled[j];
                }
                return null;
              }
              // Only a video that is muted is touched: a mute button toggles, and pressing it twice would silence it again.
              function unmute() {
                if (!isMuted()) return;
                var v = document.querySelectorAll('video');
                for (var i = 0; i < v.length; i++) {
                  if (isAd(v[i])) continue;
                  try { v[i].muted = false; if (v[i].volume === 0) v[i].volume = 1; } catch (e) {}
                }
                // The page's own control too, so what it shows agrees; once, then given time.
                if (Date.now() - lastUnmute > 1500) {
                  var control = findUnmuteControl();
                  if (control) { lastUnmute = Date.now(); try { control.click(); } catch (e) {} }
                }
              }

              // --- Start ------------------------------------------------------------------------
              var ticks = 0;
              var settle = SETTLE_TICKS;
              var lastClick = 0;
              var hasReported = false;
              // A site's page whose player is replaced as it goes on (a fresh link) is looked after for as long as it is open.
              function keep() {
                if (IS_FILM) refuseConsent();
                relayFit();
                var video = maximise();
                if (isPlaying()) {
                  if (!hasReported) { hasReported = true; report(); }
                  if (video) { isolate(video); hideControls(video); }
                }
                unmute();
                setTimeout(keep, KEEP_MS);
              }
              function press() {
                ticks++;
                // A film: a consent question in front of its player is answered first; nothing else can be pressed until it is.
                if (IS_FILM && refuseConsent()) { setTimeout(press, TICK_MS); return; }
                relayFit();
                var video = maximise();
                unmute();
                if (isPlaying()) {
                  // Told once the picture fills the screen; a few more rounds catch a sound button that shows late.
                  if (!hasReported) { hasReported = true; report(); }
                  if (video && isPagePlayer()) { isolate(video); hideControls(video); }
                  settle--;
                  if (settle > 0) setTimeout(press, TICK_MS);
                  else if (isPagePlayer()) setTimeout(keep, KEEP_MS);
                  return;
                }
                // A control is pressed once, then given time: a second press could pause what the first started.
                if (!hasStarted() && Date.now() - lastClick > 4000) {
                  var control = null;
                  if (IS_FILM) {
                    control = findFilmControl();
                  } else {
                    for (var i = 0; i < PLAY_SELECTORS.length && !control; i++) {
                      var found = document.querySelector(PLAY_SELECTORS[i]);
                      if (found && isShown(found)) control = found;
                    }
                    if (!control) control = findPlayByWords();
                  }
                  if (control) { lastClick = Date.now(); try { if (IS_FILM) pressFilmControl(control); else control.click(); } catch (e) {} }
                }
                if (IS_FILM) {
                  // A film: only the video on screen is started - a film site keeps its film and its ads side by side, and starting
                  // them all would play the film unseen, under the ads (two sounds at once).
                  var all = document.querySelectorAll('video');
                  var candidates = [];
                  for (var c = 0; c < all.length; c++) { if (!isAd(all[c])) candidates.push(all[c]); }
                  var shown = biggest(candidates);
                  if (shown && !hasStarted()) {
                    try { var started = shown.play(); if (started && started.catch) started.catch(function () {}); } catch (e) {}
                  }
                  // A film site may take a while (its ads load first): it is looked after a minute, not twenty seconds.
                  if (ticks < FILM_MAX_TICKS) setTimeout(press, TICK_MS);
                  else if (isPagePlayer()) setTimeout(keep, KEEP_MS);
                  return;
                }
                var videos = document.querySelectorAll('video');
                for (var j = 0; j < videos.length; j++) {
                  try { var p = videos[j].play(); if (p && p.catch) p.catch(function () {}); } catch (e) {}
                }
                if (ticks < MAX_TICKS) setTimeout(press, TICK_MS);
                else if (isPagePlayer()) setTimeout(keep, KEEP_MS);
              }
              if (document.readyState === 'loading') document.addEventListener('DOMContentLoaded', function () { setTimeout(press, 300); });
              else setTimeout(press, 300);
            })();

            """.trimIndent(),
            setOf("*")
        )
    }

    // One chrome client for the view: permissions and new windows are decided here, for the page
    // and for every frame in it.
    webView.webChromeClient = object : WebChromeClient() {
        // Only an embedded player's DRM (PROTECTED_MEDIA_ID) may run; camera, mic, geolocation
        // and the like are refused - a page may ask, it does not get.
        override fun onPermissionRequest(request: PermissionRequest) {
            // For example, a request for video capture and protected media grants only the
            // protected media id; the rest of that request is not granted.
            val drm = request.resources.filter { it == PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID }
            // A request with no protected media id is denied as a whole.
            if (drm.isNotEmpty()) request.grant(drm.toTypedArray()) else request.deny()
        }

        // Never open extra windows: embeds that try just produce no window.
        override fun onCreateWindow(
            view: WebView?, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message?
        ): Boolean = false
    }

    // Decides where the top frame may go, pushes the fill setting after each load, and watches
    // every request for manifests and subtitle files.
    webView.webViewClient = object : WebViewClient() {
        // Returning true cancels the navigation; returning false lets the WebView go on.
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            // Frames inside the page may go anywhere; only the top document is held in place.
            if (!request.isForMainFrame) return false
            val target = request.url.toString()
            // A framed embed never leaves our frame page. A page loaded straight may go on within
            // the same page, and a film's page within its own site; anywhere else is cancelled.
            val sameSite = filmPage != null && isSameSite(view.url ?: pageUrl(), target)
            // Framed: !isPage is true, so every top-frame navigation is cancelled. Page: cancelled
            // unless isSamePage matches the target to the stream's page, or, for a film,
            // isSameSite matches it to the view's current address (the stream's address before the
            // first load). A film site's own Watch page therefore passes, while another site's
            // does not.
            return !isPage || !isSamePage(pageUrl(), target) && !sameSite
        }

        // Called when a top-level load finishes, so each new document gets the current fill
        // setting, even one reached by a navigation the update step never saw.
        override fun onPageFinished(view: WebView, url: String?) {
            // The setting in it the same moment the page is there - not only when something happens to change later on.
            view.evaluateJavascript(fillScreenScript(isFill()), null)
            // Runs after every finished load of a framed view, a reload included, not only the
            // first.
            if (!isPage) EmbedRemote.autoStart(view)
        }

        // Called on a background thread for every request the view makes, frames included. Both
        // reports go through view.post, so the callbacks run on the view's thread.
        override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
            val url = request.url.toString()
            // Subtitle files are looked for only in a film's view, and isSubtitleFile decides from
            // the address alone.
            if (filmPage != null && request.method == "GET" && isSubtitleFile(url)) {
                // A subtitle file: reported on the view's thread, with the referrer and browser
                // agent it was asked with.
                val headers = request.requestHeaders
                // The headers are read before posting. A missing Referer or User-Agent gives null,
                // and EmbedPage's onSubtitle then uses the stream's address as the referrer.
                view.post { onSubtitle(url, headers["Referer"], headers["User-Agent"]) }
            }
            // Only reported, never blocked.
            if (request.method == "GET" && isMediaManifest(url)) {
                // Reported with the referrer and agent the video asked with.
                val headers = request.requestHeaders
                // Every matching GET is reported, repeats included; nothing here drops a manifest
                // already reported. onFound turns it into a new Stream for the caller.
                view.post { onFound(url, headers["Referer"], headers["User-Agent"]) }
            }
            // null lets the WebView fetch the request itself, so the page's own player still gets
            // its manifest and subtitles.
            return null
        }
    }
}

/**
 * Builds the agent that configure sets. The regex step removes a token made of "Version/", dotted
 * digits and the trailing space, such as "Version/4.0 ".
 */
private fun browserUserAgent(webViewAgent: String): String =
    // The WebView's agent reworked, its "Version/x " token dropped.
    webViewAgent.replace("", ")")
        .replace(Regex("Version/\\d+(\\.\\d+)* "), "")
