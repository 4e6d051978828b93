package com.telnelix.tv.ui

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathOperation
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.core.graphics.drawable.toBitmap
import coil.compose.AsyncImage
import coil.network.HttpException
import coil.request.ImageRequest
import com.telnelix.tv.R
import com.telnelix.tv.data.Channel
import com.telnelix.tv.data.TvGraph
import com.telnelix.tv.data.hostOf
import com.telnelix.tv.domain.isDarkOnTransparent
import com.telnelix.tv.domain.isLightOnTransparent
import com.telnelix.tv.domain.monogramSlot
import kotlin.math.cos
import kotlin.math.sin

// Reusable controls for the screens: channel artwork (real logo or a name
// monogram), the sun/moon theme glyph, and pressable surfaces that scale on
// focus and dim while pressed.

private const val LOGO_NONE = "none"
const val LOGO_SCALE = 0.86f
private const val LOGO_STATUS_HEADER = ""
private const val PRESSED_ALPHA = 0.7f
private const val PRESSED_SCALE = 0.97f
private const val SUN_RAYS = 8
const val TILE_LOGO_SCALE = 0.6f
private const val TONE_SAMPLE_PX = 24

/**
 * Private, so only this file can name these tones.
 */
private enum class Tone { AS_IS, LIGHT_ART, DARK_ART }

/** Background colors a monogram picks from, chosen by the channel name. */
private val MONOGRAM_COLORS = listOf(
    Color(0xFF3D5A80),
    Color(0xFF6B3E75),
    Color(0xFF2F6F5E),
    Color(0xFF8C4A2F),
    Color(0xFF4A4E69),
    Color(0xFF7A5C1E),
)

/** Width of the focus bar under a tile's labels. */
private val FOCUS_BAR_WIDTH = 28.dp

/** Where a channel's logo lives: keyed by episodeOf when set, else the channel id;
 *  the logo version is appended when present. */
fun logoUrl(channel: Channel): String {
    val url = hostOf("https://api.tv.example").trimEnd('/') + "/tv/logo/" + (channel.episodeOf ?: channel.id)
    return if (channel.logoV.isNullOrEmpty()) url else url + "" + channel.logoV
}

/** The wide background art of a channel, versioned like the logo. null when absent. */
fun heroUrl(channel: Channel): String? =
    channel.heroV?.takeIf { it.isNotEmpty() }
        ?.let { hostOf("https://api.tv.example").trimEnd('/') + "/tv/hero/" + channel.id + "" + it }

/** Where a radio station's logo lives on the server. */
fun stationLogoUrl(stationId: String): String =
    hostOf("https://api.tv.example").trimEnd('/') + "/tv/radio/logo/" + stationId

// Every channel has some artwork — a real logo or, when none loads, a name monogram.

/** A colored rounded square with the name's initials, sized from the smaller side
 *  of the slot times [scale]. */
@Composable
fun Monogram(name: String, modifier: Modifier = Modifier, scale: Float = LOGO_SCALE) {
    val color = MONOGRAM_COLORS[monogramSlot(name, MONOGRAM_COLORS.size)]
    BoxWithConstraints(modifier, contentAlignment = Alignment.Center) {
        val side = minOf(maxWidth, maxHeight) * scale
        Box(
            Modifier.size(side).background(color, RoundedCornerShape(side * 0.24f)),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                initials(name).ifEmpty { "" },
                color = Color.White,
                fontSize = (side.value * 0.36f).sp,
                fontWeight = FontWeight.Black,
                maxLines = 1,
            )
        }
    }
}

/** An image with the name's initials shown until it loads; a null [url] shows the
 *  monogram instead. Single-tone logos are tinted so they stay visible on the
 *  current theme. */
@Composable
private fun Artwork(
    url: String?,
    name: String,
    isDark: Boolean,
    modifier: Modifier,
    textSize: Int,
    scale: Float,
    headers: Map<String, String> = emptyMap(),
    onError: (Throwable) -> Unit = {},
) {
    val context = LocalContext.current
    var loaded by remember(url) { mutableStateOf(false) }
    var tone by remember(url) { mutableStateOf(Tone.AS_IS) }
    val filter = when {
        tone == Tone.LIGHT_ART && !isDark -> ColorFilter.tint(InkBlack)
        tone == Tone.DARK_ART && isDark -> ColorFilter.tint(PaperWhite)
        else -> null
    }
    if (url == null) {
        Monogram(name, modifier, scale)
        return
    }
    Box(modifier, contentAlignment = Alignment.Center) {
        if (!loaded) {
            val placeholder = if (isDark) PaperWhite.copy(alpha = 0.35f) else muted.copy(alpha = 0.6f)
            Text(
                initials(name),
                color = placeholder,
                fontSize = textSize.sp,
                fontWeight = FontWeight.Black,
            )
        }
        val request = remember(url, headers) {
            val builder = ImageRequest.Builder(context).data(url).allowHardware(false)
            for ((key, value) in headers) {
                builder.addHeader(key, value)
            }
            builder.build()
        }
        AsyncImage(
            model = request,
            contentDescription = null,
            modifier = Modifier.fillMaxSize(scale).clip(RoundedCornerShape(8.dp)),
            onSuccess = { success ->
                loaded = true
                tone = toneOf(success.result.drawable)
            },
            onError = { onError(it.result.throwable) },
            contentScale = ContentScale.Fit,
            colorFilter = filter,
        )
    }
}

/** The logo slot: the server's logo, else the monogram. When the server logo fails
 *  and its status header does not answer "none", the provider's logo is tried once
 *  (never for adult channels); any later failure leaves the monogram, so a dead URL
 *  can't loop. For adult channels, [adultToken] is sent with the session token;
 *  null until one is known. */
@Composable
fun ChannelLogo(
    channel: Channel,
    modifier: Modifier = Modifier,
    isDark: Boolean = isDarkTheme,
    textSize: Int = 18,
    scale: Float = LOGO_SCALE,
    adultToken: String? = null,
) {
    val context = LocalContext.current
    val url = remember(channel.id, channel.logoV) { logoUrl(channel) }
    var src by remember(url) { mutableStateOf<String?>(url) }
    val headers = remember(channel.adult, adultToken) {
        val token = TvGraph.get(context).token
        if (channel.adult && adultToken != null && token != null) {
            mapOf("Authorization" to "Bearer $token", "X-Tv-Adult" to adultToken)
        } else {
            emptyMap()
        }
    }
    Artwork(
        src,
        channel.name,
        isDark,
        modifier,
        textSize,
        scale,
        headers,
        onError = { error ->
            val none = (error as? HttpException)?.response?.header(LOGO_STATUS_HEADER) == LOGO_NONE
            src = if (src == url && !none && !channel.adult) {
                channel.logo.takeIf { it.isNotEmpty() }
            } else {
                null
            }
        },
    )
}

/** A radio station's artwork: its favicon, else the server logo, else the monogram.
 *  The session token is only sent to the server logo. */
@Composable
fun StationArtwork(
    stationId: String,
    favicon: String,
    name: String,
    size: Dp,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val logo = remember(stationId) { stationLogoUrl(stationId) }
    var src by remember(stationId, favicon) { mutableStateOf<String?>(favicon.ifEmpty { logo }) }
    val headers = if (src == logo) {
        TvGraph.get(context).token?.let { mapOf("Authorization" to "Bearer $it") } ?: emptyMap()
    } else {
        emptyMap()
    }
    Artwork(
        src,
        name,
        isDarkTheme,
        modifier.size(size),
        14,
        LOGO_SCALE,
        headers,
        onError = { src = if (src == logo) null else logo },
    )
}

/** Samples the loaded image to tell single-tone light or dark art from the rest;
 *  anything that fails to sample is used as is. */
private fun toneOf(drawable: Drawable): Tone = runCatching {
    val bitmap = drawable.toBitmap(TONE_SAMPLE_PX, TONE_SAMPLE_PX, Bitmap.Config.ARGB_8888)
    val pixels = IntArray(TONE_SAMPLE_PX * TONE_SAMPLE_PX)
    bitmap.getPixels(pixels, 0, TONE_SAMPLE_PX, 0, 0, TONE_SAMPLE_PX, TONE_SAMPLE_PX)
    when {
        isLightOnTransparent(pixels) -> Tone.LIGHT_ART
        isDarkOnTransparent(pixels) -> Tone.DARK_ART
        else -> Tone.AS_IS
    }
}.getOrDefault(Tone.AS_IS)

/** A channel tile: logo, name, and a small meta line under the name. */
@Composable
fun ChannelTile(
    channel: Channel,
    adultToken: String?,
    showCountry: Boolean,
    requestFocus: Boolean,
    isFavorite: Boolean,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
) {
    val focusRequester = remember { FocusRequester() }
    if (requestFocus) LaunchedEffect(Unit) { runCatching { focusRequester.requestFocus() } }
    // The tile's small meta under the name: country (when shown), the first
    // category, and the server count when there is more than one.
    val category = channel.categories.firstOrNull()?.let { categoryLabel(it) }?.let {
        stringResource(it)
    }
    val servers = channel.streams.size.takeIf { it > 1 }?.let {
        pluralStringResource(R.plurals.server_count, it, it)
    }
    val meta = listOfNotNull(
        channel.country.takeIf { showCountry },
        category,
        servers,
    ).joinToString("")
    Pressable(
        onClick = onClick,
        requester = focusRequester,
        onLongClick = onLongClick,
        focusScale = 1.07f,
    ) { focused ->
        Column(
            Modifier.padding(vertical = 4.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Box(Modifier.fillMaxWidth().aspectRatio(4f / 2.5f), Alignment.TopStart) {
                ChannelLogo(
                    channel,
                    Modifier.fillMaxSize(),
                    scale = TILE_LOGO_SCALE,
                    adultToken = adultToken,
                )
                // Favorite mark in the top end corner of the logo.
                if (isFavorite) {
                    Text(
                        "",
                        color = brand,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Black,
                        modifier = Modifier.align(Alignment.TopEnd),
                    )
                }
            }
            Spacer(Modifier.height(8.dp))
            Text(
                channel.name,
                style = MaterialTheme.typography.labelLarge,
                fontWeight = if (focused) FontWeight.Black else FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                meta,
                style = MaterialTheme.typography.labelSmall,
                color = muted,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // Focus cue = a short in-brand bar, not a full outline.
            Spacer(Modifier.height(6.dp))
            Box(
                Modifier
                    .width(FOCUS_BAR_WIDTH)
                    .height(3.dp)
                    .background(
                        if (focused) focusInk else Color.Transparent,
                        RoundedCornerShape(50),
                    ),
            )
        }
    }
}

/** The sun/moon glyph in the top bar's theme toggle, drawn in [color]. Dark mode
 *  shows the sun; light mode shows the moon. */
@Composable
fun ThemeGlyph(isDark: Boolean, color: Color, modifier: Modifier = Modifier) {
    Canvas(modifier.size(20.dp)) {
        val s = size.minDimension
        if (isDark) {
            drawCircle(color, radius = s * 0.2f, center = center)
            repeat(SUN_RAYS) { i ->
                val angle = Math.PI / 4 * i
                val dx = cos(angle).toFloat() * s
                val dy = sin(angle).toFloat() * s
                drawLine(
                    color,
                    start = Offset(center.x + dx * 0.33f, center.y + dy * 0.33f),
                    end = Offset(center.x + dx * 0.47f, center.y + dy * 0.47f),
                    strokeWidth = s * 0.09f,
                    cap = StrokeCap.Round,
                )
            }
        } else {
            val moon = Path().apply { addOval(Rect(center, s * 0.4f)) }
            val notch = Path().apply {
                addOval(Rect(Offset(center.x + s * 0.2f, center.y - s * 0.17f), s * 0.33f))
            }
            drawPath(Path.combine(PathOperation.Difference, moon, notch), color)
        }
    }
}

/** The small in-brand underline for focused text. [width] caps the line so a long
 *  label does not run wall to wall; a transparent [color] draws nothing. */
fun Modifier.underline(color: Color, thickness: Dp = 3.dp, width: Dp? = null): Modifier =
    drawBehind {
        if (color.alpha == 0f) return@drawBehind
        val thicknessPx = thickness.toPx()
        val widthPx =
            if (width == null) size.width else width.toPx().coerceAtMost(size.width)
        drawRoundRect(
            color = color,
            topLeft = Offset(0f, size.height - thicknessPx),
            size = Size(widthPx, thicknessPx),
            cornerRadius = CornerRadius(thicknessPx / 2),
        )
    }

/**
 * A focusable surface that grows to [focusScale] while focused and shrinks and dims
 * while pressed. The content receives whether the surface is focused.
 */
@Composable
fun Pressable(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    requester: FocusRequester? = null,
    onLongClick: (() -> Unit)? = null,
    focusScale: Float = 1.05f,
    content: @Composable (focused: Boolean) -> Unit,
) {
    val interactionSource = remember { MutableInteractionSource() }
    val focused by interactionSource.collectIsFocusedAsState()
    val pressed by interactionSource.collectIsPressedAsState()
    val scale by animateFloatAsState(
        if (pressed) PRESSED_SCALE else if (focused) focusScale else 1f,
        label = "pressScale",
    )
    val base = if (requester != null) modifier.focusRequester(requester) else modifier
    val clickable = base
        .graphicsLayer {
            scaleX = scale
            scaleY = scale
            alpha = if (pressed) PRESSED_ALPHA else 1f
        }
        .combinedClickable(
            interactionSource = interactionSource,
            indication = null,
            onClick = onClick,
            onLongClick = onLongClick,
        )
    Box(clickable, propagateMinConstraints = true) { content(focused) }
}
