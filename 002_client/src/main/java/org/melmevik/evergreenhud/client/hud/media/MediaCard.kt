/*
 * Draws a media-player card onto a canvas (cover art, a title that scrolls when too wide, an
 * artist line, three transport buttons and a seek bar with times) and builds the backdrop and
 * merge geometry that media and lyrics HUDs share. MediaCard sizes the canvas from
 * MediaCardLayout, optionally starts a pop layer, draws the backdrop, then draws art, labels and
 * buttons inside a content translation, and draws the progress row outside it. Top-level variables
 * act as caches that outlive a frame: an LRU of blurred bitmaps, a label list, and single-entry
 * memos for fitted text, the widest digit, the time template and the cutout path. Only the label
 * list is volatile. Every beginPop must be matched by one restore from the caller.
 */
package org.melmevik.evergreenhud.client.hud.media

import androidx.compose.runtime.Composable
import java.awt.BasicStroke
import java.awt.Shape
import java.awt.geom.Area
import java.awt.geom.Ellipse2D
import java.awt.geom.Path2D
import java.awt.geom.RoundRectangle2D
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt
import org.melmevik.compose.composables.NodeCanvas
import org.melmevik.compose.composables.PolyModifier
import org.melmevik.compose.composables.size
import org.melmevik.compose.render.PolyBitmap
import org.melmevik.compose.render.PolyColor
import org.melmevik.compose.render.PolyPath
import org.melmevik.compose.render.RenderContext
import org.melmevik.compose.render.WHITE
import org.melmevik.compose.render.clipRRect
import org.melmevik.compose.render.clipRect
import org.melmevik.compose.render.fillPath
import org.melmevik.compose.render.image
import org.melmevik.compose.render.lighten
import org.melmevik.compose.render.renderer
import org.melmevik.compose.render.saveLayerAlpha
import org.melmevik.compose.render.withAlpha
import org.melmevik.compose.render.addShape
import org.melmevik.evergreenhud.client.hud.shape.oval
import org.melmevik.evergreenhud.client.utils.media.BlurSource
import org.melmevik.evergreenhud.client.utils.media.MediaService
import org.melmevik.evergreenhud.client.utils.media.blurFactor
import org.melmevik.evergreenhud.client.utils.media.blurSource
import org.melmevik.oneconfig.api.hud.v1.Hud
import org.melmevik.oneconfig.api.hud.v1.HudManager
import org.melmevik.oneconfig.api.hud.v1.effectiveScale
import org.melmevik.oneconfig.api.hud.v1.mergeGroupOf
import org.melmevik.oneconfig.api.hud.v1.renderedH
import org.melmevik.oneconfig.api.hud.v1.renderedW

/**
 * Button indices: MediaCard loops over 0 until 3 and passes each index to MediaCardLayout.buttonX,
 * so these three values must stay 0, 1 and 2.
 */
const val BUTTON_PREVIOUS = 0
const val BUTTON_TOGGLE = 1
const val BUTTON_NEXT = 2

/**
 * Values for style.seekPosition. SEEK_HIDDEN skips drawProgress entirely.
 */
const val SEEK_BELOW = 0
const val SEEK_ABOVE = 1
const val SEEK_HIDDEN = 2

const val SEEK_ROUNDED = 0
const val SEEK_SQUARE = 1
const val SEEK_WAVE = 2

const val BUTTONS_CLASSIC = 0
const val BUTTONS_MATERIAL = 1

/**
 * Bit flags for roundedCorners. A bit that is set marks a corner drawn rounded, and ALL_CORNERS
 * (15) selects the plain rounded-rect path in drawBackdrop and clipBackdrop.
 */
const val CORNER_TOP_LEFT = 1
const val CORNER_TOP_RIGHT = 2
const val CORNER_BOTTOM_RIGHT = 4
const val CORNER_BOTTOM_LEFT = 8
const val ALL_CORNERS = CORNER_TOP_LEFT or CORNER_TOP_RIGHT or CORNER_BOTTOM_RIGHT or CORNER_BOTTOM_LEFT

private const val TITLE_SIZE = 8f

private const val ARTIST_SIZE = 7f

private const val TIME_SIZE = 6f

private const val TITLE_BASELINE = 7f

/**
 * The title holds still for this long at the start of each scroll leg or lap before it starts
 * moving.
 */
private const val SCROLL_PAUSE_MS = 2000L

/**
 * Scroll speed in card units per millisecond, so 20 units of overflow take 1000 ms to travel.
 */
private const val SCROLL_SPEED = 0.02f

private const val SCROLL_GAP = 24f

private const val ARTIST_BASELINE = 16f

private const val TIME_GAP = 4f

private const val BAR_HEIGHT = 2.5f

private const val KNOB_RADIUS = 2.2f

private const val DISABLED_ALPHA = 0.3f

private const val HOVER_ALPHA = 0.16f

const val DIM_ALPHA = 0.6f

private const val TRACK_ALPHA = 0.2f

private const val WAVE_STROKE = 1.6f

private const val WAVE_AMPLITUDE = 1.3f

private const val WAVE_LENGTH = 8f

private const val WAVE_PERIOD_MS = 1600f

private const val WAVE_STEP = 0.5f

private const val POP_FROM_SCALE = 0.9f

private const val MATERIAL_PLAYING_RADIUS = 5f

private const val TONAL_ALPHA = 0.22f

private const val TONAL_HOVER_ALPHA = 0.34f

private const val MATERIAL_SKIP_RADIUS = 7.5f

private const val MATERIAL_TOGGLE_ICON = 7f / 12f

private const val MATERIAL_SKIP_ICON = 6f / 12f

private const val ICON_STROKE = 1f

private const val ICON_INSET = 0.5f

private const val ICON_TIP_INSET = 0.8f

val PLAY_GLYPH = PolyColor(0xFF101014.toInt())

/** The eldest entry is evicted past this size. Blur sigma is quantized in 0.5px steps. */
private const val BLUR_CACHE_SIZE = 4

/**
 * With accessOrder true, each get moves an entry to the end. removeEldestEntry then drops the
 * least recently used entry once more than BLUR_CACHE_SIZE bitmaps are held. The key is the art
 * paired with the quantized sigma from blurred.
 */
private val blurCache = object : LinkedHashMap<Pair<PolyBitmap, Int>, PolyBitmap>(8, 0.75f, true) {
    override fun removeEldestEntry(eldest: MutableMap.MutableEntry<Pair<PolyBitmap, Int>, PolyBitmap>): Boolean =
        size > BLUR_CACHE_SIZE
}

/** Segments per rounded corner of the backdrop clip polygon. */
private const val CORNER_SEGMENTS = 8

/** Tolerance in pixels for corners that count as touching. */
private const val MERGE_TOUCH = 2f

private const val LABEL_CACHE_SIZE = 32

/**
 * Copy-on-write array: label() swaps in a whole new array instead of mutating the old one, so a
 * reader always iterates a complete array.
 */
@Volatile
private var labels = emptyArray<Label>()

private const val MC_LINE_HEIGHT = 9f

private const val MC_CAP_HEIGHT = 7f

/**
 * Layout is in card units. The node is width*scale by height*scale, and unit = h / height maps
 * card units to canvas pixels, so all drawing below uses card coordinates.
 */
@Composable
fun MediaCard(
    state: MediaCardState,
    style: MediaCardStyle,
    fontName: String?,
    shadow: Boolean,
    hovered: Int,
    scrollOffset: Float,
    scale: Float,
    textWidth: Float = textWidth(state, fontName),
    backdrop: MediaCardBackdrop? = null,
    pop: Float = 1f,
) {
    val width = MediaCardLayout.width(style.showArt, textWidth)
    val height = MediaCardLayout.height(style.seekPosition)
    // Save/restore nesting: the save here pairs with the last restore, beginPop's layer pairs with
    // the conditional restore, and the inner save pairs with the restore after the buttons.
    NodeCanvas(PolyModifier.size(width * scale, height * scale)) { x, y, _, h ->
        val unit = h / height
        save()
        translate(x, y)
        scale(unit, unit)
        val popping = pop < 1f
        if (popping) {
            // Without a backdrop, the pop scales about the card's own rectangle.
            val bounds = backdrop?.bounds ?: Rect.makeWH(width, height)
            beginPop(pop, bounds)
        }
        if (backdrop != null) drawBackdrop(backdrop)

        val colors = style.colors
        save()
        // Art, labels and buttons sit below or above the seek row depending on seekPosition, so
        // only they get this vertical offset. The progress row computes its own top.
        translate(0f, MediaCardLayout.contentTop(style.seekPosition))
        if (style.showArt) drawArt(state.art, colors.title, style.artRadius)
        val labelX = MediaCardLayout.textX(style.showArt)
        drawLabels(state, labelX, textWidth, colors, fontName, shadow, scrollOffset, style.bounce)
        // Previous and next follow their own flags, and the toggle uses canToggle.
        for (button in 0 until 3) {
            val enabled = when (button) {
                BUTTON_PREVIOUS -> state.canPrevious
                BUTTON_NEXT -> state.canNext
                else -> state.canToggle
            }
            drawButton(
                button = button,
                cx = MediaCardLayout.buttonX(button, style.showArt, textWidth),
                cy = MediaCardLayout.buttonY(0),
                playing = state.playing,
                enabled = enabled,
                hovered = hovered == button,
                colors = colors,
                material = style.buttonStyle == BUTTONS_MATERIAL,
                cutout = style.cutoutGlyph,
            )
        }
        restore()
        // Drawn after the inner restore, so progressTop is measured from the card's top and not
        // from the content offset.
        if (style.seekPosition != SEEK_HIDDEN) {
            drawProgress(state, width, MediaCardLayout.progressTop(style.seekPosition), style, fontName, shadow)
        }
        if (popping) restore()
        restore()
    }
}

/** Fades in and scales up from the centre of [bounds] as [progress] goes to 1. */
fun RenderContext.beginPop(progress: Float, bounds: Rect) {
    // Cubic ease-out. Progress 0.5 gives 1 - 0.5³ = 0.875 alpha, and a scale of 0.9 + 0.1 × 0.875
    // = 0.9875.
    val eased = 1f - (1f - progress.coerceIn(0f, 1f)).let { it * it * it }
    // Pushes a layer that the caller must later close with restore.
    saveLayerAlpha(eased)
    val s = POP_FROM_SCALE + (1f - POP_FROM_SCALE) * eased
    // Translate, scale, translate back, so the scale is centred on bounds rather than on the
    // origin.
    translate(bounds.left + bounds.width / 2f, bounds.top + bounds.height / 2f)
    scale(s, s)
    translate(-(bounds.left + bounds.width / 2f), -(bounds.top + bounds.height / 2f))
}

/** Draws the backdrop's blurred art and fill, clipped to its rounded corners. */
fun RenderContext.drawBackdrop(backdrop: MediaCardBackdrop) {
    val bounds = backdrop.bounds
    val art = backdrop.art
    // The art is drawn only when present and visible, and the fill colour is drawn over it
    // afterwards.
    if (art != null && backdrop.artAlpha > 0f) {
        save()
        clipBackdrop(backdrop)
        // Enlarges the image beyond artBounds by three blur sigmas. The blur's faded edges then
        // fall outside the clip. For example, artBlur 4 gives a 12-unit bleed on each side.
        val bleed = backdrop.artBlur * 3f
        val area = backdrop.artBounds
        val target = Rect(area.left - bleed, area.top - bleed, area.right + bleed, area.bottom + bleed)
        // Crops the source to the target's aspect ratio so the image fills the target without
        // stretching.
        val crop = coverCrop(art, target.width / target.height)
        val tint = PolyColor.WHITE.withAlpha((backdrop.artAlpha * 255f).roundToInt())
        // artBlur is in canvas units. Multiplying by crop.width / target.width converts it to
        // source pixels before quantizing.
        val blur = blurred(art, backdrop.artBlur * crop.width / target.width)
        image(
            blur,
            target.left,
            target.top,
            target.width,
            target.height,
            crop.left / art.width,
            crop.top / art.height,
            crop.right / art.width,
            crop.bottom / art.height,
            tint,
        )
        restore()
    }
    // A null colour means art only, with no fill.
    val color = backdrop.color ?: return
    // With every corner rounded, a rounded rect needs no clip. Otherwise the fill is clipped to
    // the polygon from clipBackdrop.
    if (backdrop.roundedCorners == ALL_CORNERS) {
        rect(bounds.left, bounds.top, bounds.width, bounds.height, color, backdrop.radius)
        return
    }
    save()
    clipBackdrop(backdrop)
    rect(bounds.left, bounds.top, bounds.width, bounds.height, color)
    restore()
}

private fun RenderContext.clipBackdrop(backdrop: MediaCardBackdrop) {
    val b = backdrop.bounds
    val corners = backdrop.roundedCorners
    if (corners == ALL_CORNERS) {
        clipRRect(b.left, b.top, b.width, b.height, backdrop.radius)
        return
    }
    // Clamped to half the shorter side so that opposite corner arcs can't overlap.
    val r = backdrop.radius.coerceAtMost(minOf(b.width, b.height) / 2f)
    // Capacity for the worst case: four corners, each with CORNER_SEGMENTS + 1 points of two
    // floats.
    val points = ArrayList<Float>((CORNER_SEGMENTS + 1) * 4 * 2)
    // Corners are added clockwise on screen (top-left, top-right, bottom-right, bottom-left). Each
    // arc starts at the angle that points to where the previous edge ends. For example, π at
    // top-left gives (left, top + r).
    clipBackdropCorner(corners, r, points, CORNER_TOP_LEFT, b.left, b.top, b.left + r, b.top + r, Math.PI)
    clipBackdropCorner(corners, r, points, CORNER_TOP_RIGHT, b.right, b.top, b.right - r, b.top + r, Math.PI * 3 / 2)
    clipBackdropCorner(corners, r, points, CORNER_BOTTOM_RIGHT, b.right, b.bottom, b.right - r, b.bottom - r, 0.0)
    clipBackdropCorner(corners, r, points, CORNER_BOTTOM_LEFT, b.left, b.bottom, b.left + r, b.bottom - r, Math.PI / 2)
    renderer.clipPolygon(points.toFloatArray())
}

/**
 * The merged outline of this HUD's merge group in canvas space, with the corners that no other
 * member touches. Null unless the group has at least two members, all media or lyrics HUDs.
 */
fun Hud.mediaMergePiece(originX: Float, originY: Float, scale: Float): MergedPiece? {
    // Returns null for a lone HUD or a group containing any other HUD type. The returned bits are
    // set only for this HUD's corners that lie outside every other member's rectangle, widened by
    // the touch tolerance.
    val group = HudManager.mergeGroupOf(this)
    if (group.size < 2 || group.any { it !is MediaHud && it !is LyricsHud }) return null
    // Floored at 0.01 so the divisions in mergeLocal and below never divide by zero.
    val unit = effectiveScale.coerceAtLeast(0.01f)
    val others = group.filter { it !== this }.map { mergeLocal(this, unit, it) }
    val own = mergeLocal(this, unit, this)
    // MERGE_TOUCH is in pixels and is converted to local units. At scale 2 the tolerance becomes 1
    // unit.
    val touch = MERGE_TOUCH / unit
    var corners = 0
    if (!touchesOther(others, touch, own.left, own.top)) corners = corners or CORNER_TOP_LEFT
    if (!touchesOther(others, touch, own.right, own.top)) corners = corners or CORNER_TOP_RIGHT
    if (!touchesOther(others, touch, own.right, own.bottom)) corners = corners or CORNER_BOTTOM_RIGHT
    if (!touchesOther(others, touch, own.left, own.bottom)) corners = corners or CORNER_BOTTOM_LEFT
    // The returned rectangle is the bounding box of the whole group, not just this HUD.
    val all = others + own
    val left = all.minOf { it.left }
    val top = all.minOf { it.top }
    val right = all.maxOf { it.right }
    val bottom = all.maxOf { it.bottom }
    // Maps both extreme corners of the union into canvas space with the caller's origin and scale.
    val (l, t) = mergeCanvas(originX, scale, originY, left, top)
    val (ri, b) = mergeCanvas(originX, scale, originY, right, bottom)
    return MergedPiece(Rect(l, t, ri, b), corners)
}

private fun blurred(art: PolyBitmap, sigma: Float): PolyBitmap {
    // Quantizes sigma, after dividing by blurFactor(art), into half steps. A ratio of 3.3 becomes
    // 7 half steps and blurs at 3.5, so nearby sigmas share one cache entry.
    val halfSteps = (sigma / blurFactor(art) * 2f).roundToInt()
    return blurCache.getOrPut(art to halfSteps) {
        // Reuses MediaService's prepared source only when it was made for this exact bitmap
        // instance. Otherwise a fresh one is built.
        val source = MediaService.artBlurSource?.takeIf { it.art === art } ?: blurSource(art)
        blur(source, halfSteps / 2f)
    }
}

private fun blur(source: BlurSource, sigma: Float): PolyBitmap {
    val width = source.width
    val height = source.height
    // Works on a copy, so the shared BlurSource pixels are never changed by the passes.
    var pixels = source.pixels.copyOf()
    if (sigma > 0f) {
        // Box radius for three passes approximating a Gaussian of this sigma. Sigma 2 gives (√17 −
        // 1)/2 ≈ 1.56, which rounds to 2. Small sigmas are raised to at least 1.
        val radius = ((sqrt(4f * sigma * sigma + 1f) - 1f) / 2f).roundToInt().coerceAtLeast(1)
        val scratch = FloatArray(pixels.size)
        // Each round runs a vertical pass (columns, stepping a whole row) into scratch, then a
        // horizontal pass back into pixels. After all three rounds the result is in pixels.
        repeat(3) {
            boxBlur(pixels, scratch, width, height, radius, 4, width * 4)
            boxBlur(scratch, pixels, height, width, radius, width * 4, 4)
        }
    }
    // Pixels with zero alpha are skipped and stay as all-zero bytes.
    val out = ByteArray(width * height * 4)
    for (i in 0 until width * height) {
        val alpha = pixels[i * 4 + 3]
        if (alpha <= 0f) continue
        // Colour channels are divided by alpha and scaled by 255, so the floats are treated as
        // alpha-weighted colour. Dividing restores plain colour in 0..255.
        for (c in 0..2) out[i * 4 + c] = (pixels[i * 4 + c] * 255f / alpha).roundToInt().coerceIn(0, 255).toByte()
        out[i * 4 + 3] = alpha.roundToInt().coerceIn(0, 255).toByte()
    }
    return PolyBitmap(width, height, out)
}

private fun boxBlur(
    src: FloatArray,
    dst: FloatArray,
    lines: Int,
    length: Int,
    radius: Int,
    lineStride: Int,
    step: Int,
) {
    // Running-sum box filter along each line. It adds the sample entering the window and subtracts
    // the one leaving, so each output costs O(1) regardless of radius.
    val window = radius * 2 + 1
    for (line in 0 until lines) {
        val base = line * lineStride
        for (c in 0 until 4) {
            var sum = 0f
            // Out-of-range indices clamp to the edge, so edge pixels are repeated. For radius 1 at
            // i = 0 the window is src[0] twice plus src[1].
            for (i in -radius..radius) sum += src[base + i.coerceIn(0, length - 1) * step + c]
            for (i in 0 until length) {
                dst[base + i * step + c] = sum / window
                sum += src[base + (i + radius + 1).coerceAtMost(length - 1) * step + c] -
                    src[base + (i - radius).coerceAtLeast(0) * step + c]
            }
        }
    }
}

/**
 * Centred crop that matches aspect. A 200×100 image with aspect 1 is wider than the target, so the
 * crop is 100 wide starting at x = 50.
 */
private fun coverCrop(art: PolyBitmap, aspect: Float): Rect {
    val w = art.width.toFloat()
    val h = art.height.toFloat()
    return if (w / h > aspect) {
        val cw = h * aspect
        Rect.makeXYWH((w - cw) / 2f, 0f, cw, h)
    } else {
        val ch = w / aspect
        Rect.makeXYWH(0f, (h - ch) / 2f, w, ch)
    }
}

private fun RenderContext.drawArt(art: PolyBitmap?, text: PolyColor, radius: Float) {
    val size = MediaCardLayout.ART_SIZE
    save()
    clipRRect(0f, 0f, size, size, radius)
    // Without art, a tinted square with a note is shown in place of the cover.
    if (art == null) {
        rect(0f, 0f, size, size, text.multiplyAlpha(0.12f))
        drawNote(size / 2f, size / 2f, text.multiplyAlpha(0.5f))
    } else {
        // The u and v values cut a centred square from non-square art, so the cover is cropped
        // rather than stretched.
        val side = minOf(art.width, art.height).toFloat()
        val u = (art.width - side) / 2f / art.width
        val v = (art.height - side) / 2f / art.height
        image(art, 0f, 0f, size, size, u, v, 1f - u, 1f - v, PolyColor.WHITE)
    }
    restore()
}

// Placeholder music note shown when there is no cover art.
private fun RenderContext.drawNote(cx: Float, cy: Float, color: PolyColor) {
    oval(cx - 6f, cy + 3f, 6f, 4.6f, color)
    rect(cx - 1.4f, cy - 8f, 1.6f, 12.4f, color, 0.8f)
    path(color, true, 0f, cx, cy - 8f, cx + 6f, cy - 5.5f, cx + 5.4f, cy - 1.6f, cx + 0.2f, cy - 3.6f)
}

/**
 * Linear search by size, shadow and font name. Once the cache holds 32 labels it starts over with
 * only the new one instead of evicting a single entry.
 */
internal fun label(size: Float, fontName: String?, shadow: Boolean = false): Label {
    val cached = labels
    cached.firstOrNull { it.size == size && it.shadow == shadow && it.fontName == fontName }?.let { return it }
    val label = Label(size, fontName, shadow)
    labels = if (cached.size >= LABEL_CACHE_SIZE) arrayOf(label) else cached + label
    return label
}

/** The text column width for [state]: the wider of title and artist, clamped. */
fun textWidth(state: MediaCardState, fontName: String?): Float =
    textWidth(titleWidth(state.title, fontName), state.artist, fontName)

/**
 * Measures the artist without shadow, then clamps the wider width to the layout's min and max text
 * widths.
 */
fun textWidth(titleWidth: Float, artist: String, fontName: String?): Float =
    maxOf(titleWidth, label(ARTIST_SIZE, fontName).width(artist)).coerceIn(MediaCardLayout.MIN_TEXT_WIDTH, MediaCardLayout.MAX_TEXT_WIDTH)

/** The unclamped title width. */
fun titleWidth(title: String, fontName: String?): Float = label(TITLE_SIZE, fontName).width(title)

/**
 * The title's scroll offset at [scrollMs]: hold [SCROLL_PAUSE_MS], then slide at [SCROLL_SPEED] px/ms.
 * With [bounce] it travels the overflow and then back; otherwise it travels one text plus its
 * [SCROLL_GAP] and wraps around.
 */
fun titleScrollOffset(titleWidth: Float, textWidth: Float, scrollMs: Long, bounce: Boolean): Float {
    if (titleWidth <= textWidth) return 0f
    if (bounce) {
        val overflow = titleWidth - textWidth
        val legMs = SCROLL_PAUSE_MS + (overflow / SCROLL_SPEED).toLong()
        val t = scrollMs % (legMs * 2)
        // The position within the leg minus the pause, floored at zero, times the speed, capped at
        // the overflow. This gives a pause, then travel, then a hold.
        val slid = (((t % legMs) - SCROLL_PAUSE_MS).coerceAtLeast(0L) * SCROLL_SPEED).coerceAtMost(overflow)
        return if (t < legMs) slid else overflow - slid
    }
    // A lap covers the text plus the gap, so the second copy drawn by drawLabels lands exactly
    // where the first copy began.
    val lap = titleWidth + SCROLL_GAP
    val lapMs = SCROLL_PAUSE_MS + (lap / SCROLL_SPEED).toLong()
    return (((scrollMs % lapMs) - SCROLL_PAUSE_MS).coerceAtLeast(0L) * SCROLL_SPEED).coerceAtMost(lap)
}

private fun RenderContext.drawLabels(
    state: MediaCardState,
    left: Float,
    textWidth: Float,
    colors: MediaCardColors,
    fontName: String?,
    shadow: Boolean,
    scrollOffset: Float,
    bounce: Boolean,
) {
    val text = colors.title
    val title = label(TITLE_SIZE, fontName, shadow)
    val titleWidth = title.width(state.title)
    // Text that fits is drawn once, unclipped and unscrolled.
    if (titleWidth <= textWidth) {
        title.draw(this, state.title, left, TITLE_BASELINE, text)
    } else {
        save()
        // Horizontal clip to the text column. The vertical extent, -6 to 16, is wide enough for
        // the title's glyphs.
        clipRect(left, -6f, textWidth, 22f)
        title.draw(this, state.title, left - scrollOffset, TITLE_BASELINE, text)
        // In wrap mode a second copy follows one lap behind, so the text appears continuous as the
        // first copy leaves.
        if (!bounce) {
            title.draw(this, state.title, left - scrollOffset + (titleWidth + SCROLL_GAP), TITLE_BASELINE, text)
        }
        restore()
    }
    if (state.artist.isEmpty()) return
    val artist = label(ARTIST_SIZE, fontName, shadow)
    artist.draw(this, fit(state.artist, artist, fontName, textWidth), left, ARTIST_BASELINE, colors.artist)
}

private var fitCache: Pair<FitKey, String>? = null

private data class FitKey(val text: String, val fontName: String?, val width: Float, val textWidth: Float)

/**
 * Shortens from the end until the trimmed prefix plus an ellipsis fits, keeping at least one
 * character. A single-entry memo makes repeat frames with the same text, font and width skip the
 * loop.
 */
private fun fit(text: String, font: Label, fontName: String?, width: Float): String {
    if (font.width(text) <= width) return text
    /**
     * The key stores the measured full width as well as the text, font name and target width, so a
     * change in measurement also misses the memo.
     */
    val key = FitKey(text, fontName, width, font.width(text))
    fitCache?.takeIf { it.first == key }?.let { return it.second }
    var end = text.length
    while (end > 1 && font.width(text.substring(0, end).trimEnd() + "…") > width) end--
    return (text.substring(0, end).trimEnd() + "…").also { fitCache = key to it }
}

private var widestDigitFont: String? = null

private var widestDigitZero = Float.NaN

private var widestDigitChar = '0'

/**
 * Memoized on the font name and the width of "0" together. It picks the digit with the largest
 * advance so the time slot can be sized for any value.
 */
private fun widestDigit(font: Label, fontName: String?): Char {
    val zero = font.width("0")
    if (zero == widestDigitZero && fontName == widestDigitFont) return widestDigitChar
    val widest = "0123456789".maxBy { font.width(it.toString()) }
    widestDigitFont = fontName
    widestDigitZero = zero
    widestDigitChar = widest
    return widest
}

private val positionText = TimeText()

private val lengthText = TimeText()

private var templateSource = ""

private var templateDigit = ' '

private var templateText = ""

/**
 * Replaces every digit with the widest one while keeping separators. For example, "1:23" with '8'
 * widest becomes "8:88". The reserved width then changes only when the digit count changes.
 */
private fun timeTemplate(longest: String, digit: Char): String {
    if (digit == templateDigit && longest == templateSource) return templateText
    val template = CharArray(longest.length) { if (longest[it] in '0'..'9') digit else longest[it] }.concatToString()
    templateSource = longest
    templateDigit = digit
    templateText = template
    return template
}

private fun RenderContext.drawProgress(
    state: MediaCardState,
    width: Float,
    top: Float,
    style: MediaCardStyle,
    fontName: String?,
    shadow: Boolean,
) {
    val colors = style.colors
    val mid = top + 3f
    val font = label(TIME_SIZE, fontName, shadow)
    val known = state.lengthMs > 0L
    // The seek span is a fraction of the card width, centred. seekWidth 0.8 on a 150-wide card
    // gives span 120 starting at 15.
    val span = width * style.seekWidth.coerceIn(0f, 1f)
    val start = (width - span) / 2f
    var barLeft = start
    var barRight = start + span
    if (style.showTimes) {
        val left = positionText.format(state.positionMs)
        val right = if (known) lengthText.format(state.lengthMs) else "--:--"
        val baseline = mid + font.capHeight / 2f
        font.draw(this, left, barLeft, baseline, colors.time)
        font.draw(this, right, barRight - font.width(right), baseline, colors.time)
        val digit = widestDigit(font, fontName)
        // Whichever time is longer decides the template, so the slot is wide enough for both the
        // position and the length label.
        val longestMs = maxOf(state.positionMs, state.lengthMs)
        val longest = when {
            longestMs == state.positionMs -> left
            known -> right
            else -> formatTime(longestMs)
        }
        val template = timeTemplate(longest, digit)
        // The same slot is reserved on both sides, so the bar stays centred even when the two
        // labels differ in width.
        val slot = maxOf(font.width(template), font.width(right)) + TIME_GAP
        barLeft += slot
        barRight -= slot
    }
    val barWidth = (barRight - barLeft).coerceAtLeast(0f)
    val track = colors.title.multiplyAlpha(TRACK_ALPHA)
    // An unknown length (zero or negative) shows an empty track with no fill or knob.
    val fraction = if (known) (state.positionMs.toFloat() / state.lengthMs).coerceIn(0f, 1f) else 0f
    val filled = barWidth * fraction
    if (style.seekStyle == SEEK_WAVE) {
        drawWave(state, barLeft, barWidth, filled, mid, known, track, colors.accent)
        return
    }
    // The rounded style uses full pill ends (radius = half the bar height). The square style has
    // none and a square knob.
    val radius = if (style.seekStyle == SEEK_SQUARE) 0f else BAR_HEIGHT / 2f
    val barTop = mid - BAR_HEIGHT / 2f
    rect(barLeft, barTop, barWidth, BAR_HEIGHT, track, radius)
    if (!known) return
    if (filled > 0f) rect(barLeft, barTop, filled, BAR_HEIGHT, colors.accent, radius)
    if (style.seekStyle == SEEK_SQUARE) {
        rect(barLeft + filled - KNOB_RADIUS, mid - KNOB_RADIUS, KNOB_RADIUS * 2f, KNOB_RADIUS * 2f, colors.accent)
    } else {
        circle(barLeft + filled, mid, KNOB_RADIUS, colors.accent)
    }
}

private fun RenderContext.drawWave(
    state: MediaCardState,
    left: Float,
    width: Float,
    filled: Float,
    mid: Float,
    known: Boolean,
    track: PolyColor,
    accent: PolyColor,
) {
    // The unplayed part is a straight line from the fill point to the end of the bar.
    if (filled < width && track.alpha > 0) {
        renderer.strokePolyline(
            floatArrayOf(left + filled, mid, left + width, mid), false, track.argb, WAVE_STROKE, 1, 1,
        )
    }
    if (known && filled > 0f && accent.alpha > 0) {
        // Paused playback keeps the amplitude at 0, so the filled part draws as a flat line.
        val amplitude = if (state.playing) WAVE_AMPLITUDE else 0f
        // The phase follows the playback position, so the wave travels one wavelength every
        // WAVE_PERIOD_MS of playback.
        val phase = state.positionMs / WAVE_PERIOD_MS * 2 * Math.PI.toFloat()
        // One point every half unit, plus one. A fill of 10 gives 21 points, and the last dx is
        // clamped to exactly 10 so the line ends at the knob.
        val count = ceil(filled / WAVE_STEP).toInt() + 1
        val points = FloatArray(count * 2)
        for (i in 0 until count) {
            val dx = (i * WAVE_STEP).coerceAtMost(filled)
            points[i * 2] = left + dx
            points[i * 2 + 1] = mid + amplitude * sin(dx / WAVE_LENGTH * 2 * Math.PI.toFloat() - phase)
        }
        renderer.strokePolyline(points, false, accent.argb, WAVE_STROKE, 1, 1)
    }
    if (!known) return
    val knobHeight = 6f
    rect(left + filled - 0.8f, mid - knobHeight / 2f, 1.6f, knobHeight, accent, 0.8f)
}

/** Cache key for the last built cutout path. */
private data class CutoutKey(val cx: Float, val cy: Float, val playing: Boolean, val material: Boolean)

private var cutoutCache: Pair<CutoutKey, PolyPath>? = null

/** The toggle shape with its glyph punched out, so the card behind shows through. */
private fun cutoutPath(cx: Float, cy: Float, radius: Float, playing: Boolean, material: Boolean): PolyPath {
    // The material style's playing state uses a rounded square; otherwise the body is a full
    // circle. Arc sizes for AWT are diameters, hence the doubling.
    val body: Shape = if (material) {
        val corner = (if (playing) MATERIAL_PLAYING_RADIUS else radius) * 2
        RoundRectangle2D.Float(
            cx - radius, cy - radius, radius * 2, radius * 2, corner, corner,
        )
    } else {
        Ellipse2D.Float(cx - radius, cy - radius, radius * 2, radius * 2)
    }
    val area = Area(body)
    // Subtracting the glyph leaves a hole, so whatever is under the button shows through as the
    // icon.
    area.subtract(toggleGlyph(cx, cy, playing, material))
    val path = PolyPath()
    path.addShape(area)
    return path
}

private fun RenderContext.drawButton(
    button: Int,
    cx: Float,
    cy: Float,
    playing: Boolean,
    enabled: Boolean,
    hovered: Boolean,
    colors: MediaCardColors,
    material: Boolean,
    cutout: Boolean,
) {
    val radius = MediaCardLayout.BUTTON_RADIUS
    // Disabled buttons are drawn at 30% alpha, for fills and glyphs alike.
    val fade = if (enabled) 1f else DISABLED_ALPHA
    if (button == BUTTON_TOGGLE) {
        val accent = colors.accent
        val glyph = if (cutout) PLAY_GLYPH else colors.glyph.multiplyAlpha(fade)
        // Hover lightens the accent only when the button is enabled.
        val fill = (if (hovered && enabled) accent.lighten(0.18f) else accent).multiplyAlpha(fade)
        if (cutout) {
            if (fill.alpha == 0) return
            // Radius is always BUTTON_RADIUS here, so the key holds only the inputs that vary. The
            // path is rebuilt only when position, playing state or style changes.
            val key = CutoutKey(cx, cy, playing, material)
            val path = cutoutCache?.takeIf { it.first == key }?.second
                ?: cutoutPath(cx, cy, radius, playing, material).also { cutoutCache = key to it }
            fillPath(path, fill)
            return
        }
        if (material) {
            rect(
                cx - radius, cy - radius, radius * 2, radius * 2, fill,
                if (playing) MATERIAL_PLAYING_RADIUS else radius,
            )
        } else {
            circle(cx, cy, radius, fill)
        }
        if (material) {
            // Glyph coordinates are in icon units, scaled by u.
            val u = MATERIAL_TOGGLE_ICON
            if (playing) {
                rect(cx - 6f * u, cy - 7f * u, 4f * u, 14f * u, glyph, u)
                rect(cx + 2f * u, cy - 7f * u, 4f * u, 14f * u, glyph, u)
            } else {
                path(
                    glyph, true, ICON_STROKE,
                    cx - 4f * u + ICON_INSET, cy - 7f * u + ICON_INSET,
                    cx - 4f * u + ICON_INSET, cy + 7f * u - ICON_INSET,
                    cx + 7f * u - ICON_TIP_INSET, cy,
                )
            }
        } else if (playing) {
            rect(cx - 3.4f, cy - 4f, 2.6f, 8f, glyph, 1f)
            rect(cx + 0.8f, cy - 4f, 2.6f, 8f, glyph, 1f)
        } else {
            path(glyph, true, 1.2f, cx - 2.6f, cy - 3.6f, cx - 2.6f, cy + 3.6f, cx + 3.8f, cy)
        }
        return
    }
    // Skip buttons: the material style always draws a tonal pill. The classic style shows a faint
    // circle only on enabled hover.
    val controls = colors.controls
    if (material) {
        val tonal = colors.accent.multiplyAlpha((if (hovered && enabled) TONAL_HOVER_ALPHA else TONAL_ALPHA) * fade)
        val skip = MATERIAL_SKIP_RADIUS
        rect(cx - skip, cy - skip, skip * 2, skip * 2, tonal, skip)
    } else if (hovered && enabled) {
        circle(cx, cy, radius, controls.multiplyAlpha(HOVER_ALPHA))
    }
    val color = controls.multiplyAlpha(fade)
    // dir is -1 for previous, which mirrors the bar and the arrow horizontally for the same
    // geometry.
    val dir = if (button == BUTTON_PREVIOUS) -1f else 1f
    if (material) {
        val u = MATERIAL_SKIP_ICON
        rect(cx + dir * 5f * u - u, cy - 6f * u, 2f * u, 12f * u, color, 0.4f)
        path(
            color, true, 1f,
            cx - dir * (6f * u - ICON_INSET), cy - 6f * u + ICON_INSET,
            cx - dir * (6f * u - ICON_INSET), cy + 6f * u - ICON_INSET,
            cx + dir * (2.5f * u - ICON_TIP_INSET), cy,
        )
    } else {
        rect(cx + dir * 4.6f - 0.8f, cy - 3.8f, 1.6f, 7.6f, color, 0.8f)
        path(color, true, 1.2f, cx - dir * 4.2f, cy - 3.6f, cx - dir * 4.2f, cy + 3.6f, cx + dir * 2.6f, cy)
    }
}

/**
 * The points form a closed polygon. A fill is drawn when requested, then an outline whenever
 * stroke is positive, which rounds the look of small triangles.
 */
private fun RenderContext.path(color: PolyColor, fill: Boolean, stroke: Float, vararg points: Float) {
    if (color.alpha == 0) return
    if (fill) {
        val path = PolyPath()
        for (i in points.indices step 2) {
            if (i == 0) path.moveTo(points[i], points[i + 1]) else path.lineTo(points[i], points[i + 1])
        }
        path.close()
        fillPath(path, color)
    }
    if (stroke > 0f) renderer.strokePolyline(points, true, color.argb, stroke, 0, 1)
}

/**
 * A rounded rect whose corner radius is half its side, which makes a circle.
 */
fun RenderContext.circle(cx: Float, cy: Float, radius: Float, color: PolyColor) =
    rect(cx - radius, cy - radius, radius * 2, radius * 2, color, radius)

/** The toggle glyph as an AWT area, so it can be subtracted from the button shape. */
private fun toggleGlyph(cx: Float, cy: Float, playing: Boolean, material: Boolean): Area {
    val glyph = Area()
    if (playing) {
        // Non-material pause bars use u = 1, giving their corners a radius of 2.
        val u = if (material) MATERIAL_TOGGLE_ICON else 1f
        val bars = if (material) floatArrayOf(
            cx - 6f * u, cy - 7f * u, 4f * u, 14f * u,
            cx + 2f * u, cy - 7f * u, 4f * u, 14f * u,
        ) else floatArrayOf(cx - 3.4f, cy - 4f, 2.6f, 8f, cx + 0.8f, cy - 4f, 2.6f, 8f)
        for (i in bars.indices step 4) {
            glyph.add(
                Area(RoundRectangle2D.Float(bars[i], bars[i + 1], bars[i + 2], bars[i + 3], 2f * u, 2f * u)),
            )
        }
        return glyph
    }
    val u = MATERIAL_TOGGLE_ICON
    val points = if (material) floatArrayOf(
        cx - 4f * u + ICON_INSET, cy - 7f * u + ICON_INSET,
        cx - 4f * u + ICON_INSET, cy + 7f * u - ICON_INSET,
        cx + 7f * u - ICON_TIP_INSET, cy,
    ) else floatArrayOf(cx - 2.6f, cy - 3.6f, cx - 2.6f, cy + 3.6f, cx + 3.8f, cy)
    val triangle = Path2D.Float()
    triangle.moveTo(points[0], points[1])
    for (i in 2..<points.size step 2) triangle.lineTo(points[i], points[i + 1])
    triangle.closePath()
    glyph.add(Area(triangle))
    // The stroked outline with round joins rounds the triangle's corners.
    val stroke = if (material) ICON_STROKE else 1.2f
    // Adds the outline of a round-joined stroke to the filled triangle. This grows it by half the
    // stroke width with rounded tips, matching the stroked glyph drawn by path().
    glyph.add(Area(BasicStroke(stroke, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND).createStrokedShape(triangle)))
    return glyph
}

/**
 * Negative values clamp to 0:00. Minutes are zero-padded only when hours are shown. For example,
 * 65000 gives "1:05" and 3725000 gives "1:02:05".
 */
fun formatTime(ms: Long): String {
    val total = (ms / 1000).coerceAtLeast(0)
    val hours = total / 3600
    val minutes = total % 3600 / 60
    val seconds = total % 60
    val builder = StringBuilder(8)
    if (hours > 0) builder.append(hours).append(':').apply { if (minutes < 10) append('0') }
    builder.append(minutes).append(':')
    if (seconds < 10) builder.append('0')
    builder.append(seconds)
    return builder.toString()
}

/** Adds the corner's arc, or the bounds corner itself when that corner is not rounded. */
private fun clipBackdropCorner(
    corners: Int,
    r: Float,
    points: ArrayList<Float>,
    bit: Int,
    x: Float,
    y: Float,
    cx: Float,
    cy: Float,
    from: Double,
) {
    // Adds a square corner when the corner's bit is clear or the radius is zero. Otherwise it adds
    // CORNER_SEGMENTS + 1 arc points sweeping a quarter turn from the start angle.
    if (corners and bit == 0 || r <= 0f) {
        points.add(x)
        points.add(y)
        return
    }
    repeat(CORNER_SEGMENTS + 1) { i ->
        val angle = from + Math.PI / 2 * i / CORNER_SEGMENTS
        points.add(cx + r * cos(angle).toFloat())
        points.add(cy + r * sin(angle).toFloat())
    }
}

/** A merge member's bounds relative to the origin HUD, divided by the origin's scale. */
private fun mergeLocal(origin: Hud, unit: Float, hud: Hud) = Rect.makeXYWH(
    (hud.x - origin.x) / unit,
    (hud.y - origin.y) / unit,
    hud.renderedW / unit,
    hud.renderedH / unit,
)

/**
 * Tests whether the point lies inside any other rectangle widened by the tolerance on every side,
 * so a gap of up to the tolerance still counts as touching.
 */
private fun touchesOther(others: List<Rect>, touch: Float, px: Float, py: Float): Boolean =
    others.any {
        px >= it.left - touch && px <= it.right + touch &&
            py >= it.top - touch && py <= it.bottom + touch
    }

/** Maps a local point into canvas space for the given origin and scale. */
private fun mergeCanvas(originX: Float, scale: Float, originY: Float, lx: Float, ly: Float) =
    ((lx - originX) / scale) to ((ly - originY) / scale)
