package org.melmevik.evergreenhud.client.hud.media

import org.melmevik.compose.render.PolyColor
import org.melmevik.compose.render.RenderContext
import org.melmevik.evergreenhud.client.utils.media.Lyrics
import org.melmevik.evergreenhud.client.utils.media.parseLrc
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

/** Glyph and letter layout sizes, in panel pixels. */
private const val FONT_SIZE = 9f
private const val INSET = 6f
private const val CREDIT_SIZE = 4.5f

/** Row, gap and width limits of the panel. */
private const val ROW_HEIGHT = 11f
private const val LINE_GAP = 5f
private const val MIN_WIDTH = 60f
private const val MAX_WIDTH = 220f
private const val CARD_GAP = 4f

/** Redraw intervals: ~60 fps while animating, 10 fps at rest. */
private const val FRAME_MS = 16L
private const val IDLE_MS = 100L
private const val NANOS_PER_MS = 1_000_000L
/**
 * 16 ms is 16,000,000 ns.
 */
private const val FRAME_NS = FRAME_MS * NANOS_PER_MS
private const val IDLE_NS = IDLE_MS * NANOS_PER_MS

/** A panel height change below this counts as settled. */
private const val HEIGHT_SETTLED = 0.01f

/** Card fade in duration. */
private const val FADE_MS = 320f

/** Panel height smoothing time constant. */
private const val HEIGHT_SMOOTHING_MS = 120.0

/** Active line pop duration. */
private const val POP_MS = 220f

/** Spring damping ratio and natural frequency; past SPRING_SETTLED_MS the spring counts as settled. */
private const val SPRING_DAMPING = 0.9f
private const val SPRING_OMEGA = 11f
private const val SPRING_SETTLED_MS = 1500f

/** Scroll stagger: each index farther away starts its slide this much later. */
private const val SCROLL_STAGGER_MS = 45f

/** Idle line scale. */
private const val IDLE_SCALE = 0.95f

/** Word lift amounts. */
private const val LIFT = 0.5f
private const val SUNG_LIFT = 0.6f

/** Sung glyph glow: layer alpha and layer spread. */
private const val GLOW_ALPHA = 0.3f
private const val GLOW_SPREAD = 0.7f

/** Edge feather, fringe width and band count. */
private const val FEATHER = 4f
private const val FEATHER_STEPS = 4

/** Per-letter animation timing, letter count limit, scale and lift. */
private const val LETTER_MIN_MS = 1000L
private const val MIN_MOTION_MS = 450L
private const val LETTER_MAX = 12
private const val LETTER_SCALE = 0.08f
private const val LETTER_LIFT = 0.6f

/** Instrumental pause timings. */
private const val PAUSE_MS = 4000L
private const val PAUSE_DELAY_MS = 800L

/** Unsung words sit at half the sung alpha. */
private const val UNSUNG_ALPHA = 0.5f

/** Alpha multipliers for other lines and distant lines. */
private const val OTHER_ALPHA = 0.35f
private const val DISTANT_FADE = 0.3f
private const val MIN_DISTANT_ALPHA = 0.25f

/** Scroll jumps farther than this snap instead of smoothing. */
private const val SNAP_DISTANCE_MS = 1500.0

/** Scroll smoothing time constant. */
private const val SMOOTHING_MS = 250.0

/** Text color modes. */
private const val TEXT_CUSTOM = 1
private const val TEXT_ALBUM_ART = 2
private const val TEXT_ALBUM_AVERAGE = 3

/** Highlight color modes. */
private const val HIGHLIGHT_ACCENT = 1
private const val HIGHLIGHT_ALBUM_ART = 2
private const val HIGHLIGHT_ALBUM_AVERAGE = 3

/** The looping example lyrics. */
private const val EXAMPLE_LOOP_MS = 14_000L
/**
 * This literal must parse, or the !! throws when this file's top-level values are first
 * initialized.
 */
private val EXAMPLE = parseLrc(
    """
    [00:00.40]Lyrics follow along
    [00:03.00]word by word as you listen
    [00:09.30]synced to your music
    """.trimIndent()
)!!
private val NO_WIDTHS = FloatArray(0)

/** Glow layer offsets. */
private val GLOW_DX = floatArrayOf(-GLOW_SPREAD, GLOW_SPREAD, 0f, 0f)
private val GLOW_DY = floatArrayOf(0f, 0f, -GLOW_SPREAD, GLOW_SPREAD)

/** Draw the frame's glyphs, then the credit at the bottom right. */
private fun RenderContext.drawMarks(spec: LyricsFrame) {
    // The shadowed label draws only the whole base and sung text. The glow layers and the slices
    // use the plain label, so partial passes add no extra shadows.
    val label = label(FONT_SIZE, spec.fontName, spec.shadow)
    val plain = label(FONT_SIZE, spec.fontName)
    for (mark in spec.marks) {
        // Each mark's translate and scale are undone before the next mark.
        save()
        translate(mark.cx, mark.baseline)
        if (mark.scale != 1f) scale(mark.scale, mark.scale)
        drawGlyph(mark, label, plain)
        restore()
    }
    // The credit is right-aligned to the panel width and drawn just below the panel height.
    val credit = spec.credit ?: return
    if (!spec.creditColor.visible) return
    val faint = label(CREDIT_SIZE, spec.fontName)
    faint.draw(
        this, credit,
        spec.width - faint.width(credit),
        spec.height + INSET - 1.5f,
        PolyColor(spec.creditColor)
    )
}

/** One glyph: a faint glow, then the unsung base, then the sung part with a feathered edge. */
private fun RenderContext.drawGlyph(mark: GlyphMark, label: Label, plain: Label) {
    val x = -mark.width / 2
    if (mark.glow > 0f) {
        val glow = mark.sung.withAlphaScale(GLOW_ALPHA * mark.glow)
        if (glow.visible) for (i in GLOW_DX.indices) {
            plain.draw(this, mark.text, x + GLOW_DX[i], GLOW_DY[i], glow)
        }
    }
    // The base is skipped once the word is fully sung, because the sung pass covers it.
    if (mark.progress < 1f && mark.base.visible) {
        label.draw(this, mark.text, x, 0f, mark.base)
    }
    if (mark.progress <= 0f || !mark.sung.visible) return
    if (mark.progress >= 1f) {
        label.draw(this, mark.text, x, 0f, mark.sung)
    } else {
        // The sung edge sweeps across the word: the solid sung part, then the fringe
        // as bands fading out.
        val edge = -FEATHER + (mark.width + FEATHER) * mark.progress
        // The -1 start is raised to 0 in drawSlice, so the solid part begins at the glyph's left
        // edge.
        mark.drawSlice(this, x, plain, -1f, edge, mark.sung)
        // Whole-pixel fringe bands, each fainter than the last.
        val band = 1f
        // Band i has alpha × (1 - (i + 0.5) / FEATHER_STEPS), giving 0.875, 0.625, 0.375 and 0.125
        // for four bands.
        for (i in 0 until FEATHER_STEPS) {
            val from = edge + i * band
            mark.drawSlice(
                this, x, plain, from, edge + (i + 1) * band,
                mark.sung.withAlphaScale(1f - (i + 0.5f) / FEATHER_STEPS)
            )
        }
    }
}

/** Underdamped spring step response after [ms] milliseconds; 1 once settled. */
private fun spring(ms: Float): Float {
    if (ms <= 0f) return 0f
    // At 1500 ms the envelope is exp(-9.9 × 1.5), about 3.6e-7, so snapping to 1 leaves no visible
    // jump.
    if (ms >= SPRING_SETTLED_MS) return 1f
    val t = ms / 1000f
    // Damping below 1 keeps the square root real; at 0.9 the ringing frequency is 11 × √0.19 ≈
    // 4.79 rad/s.
    val wd = SPRING_OMEGA * sqrt(1f - SPRING_DAMPING * SPRING_DAMPING)
    val envelope = exp(-SPRING_DAMPING * SPRING_OMEGA * t)
    return 1f - envelope * (cos(wd * t) + SPRING_DAMPING * SPRING_OMEGA / wd * sin(wd * t))
}

/** Keyframes as (time, value) pairs over normalized time, smoothstepped between. */
private fun curve(t: Float, vararg keys: Float): Float {
    // Keys must have an even count of at least two, with times in ascending order. A time past the
    // last key returns the last value.
    if (t <= keys[0]) return keys[1]
    var i = 2
    while (i < keys.size) {
        if (t <= keys[i]) {
            val f = (t - keys[i - 2]) / (keys[i] - keys[i - 2])
            // Smoothstep gives the segment zero slope at both of its ends.
            val s = f * f * (3f - 2f * f)
            return lerp(keys[i - 1], keys[i + 1], s)
        }
        i += 2
    }
    return keys.last()
}

/** Word scale: starts at 0.985, peaks at 1.02 at 70%, and settles at 1. */
private fun wordScale(progress: Float) = curve(progress, 0f, 0.985f, 0.7f, 1.02f, 1f, 1f)

/** Word baseline lift: 0 at the start, rising to 1 at 90%, settling to 0.6. */
private fun wordLift(progress: Float) = curve(progress, 0f, 0f, 0.9f, 1f, 1f, 0.6f)

/** Word glow: fades in by 15%, holds until 60%, then fades out. */
private fun wordGlow(progress: Float) = curve(progress, 0f, 0f, 0.15f, 1f, 0.6f, 1f, 1f, 0f)

/** A color with enough alpha to be worth drawing. */
private val Int.visible get() = ushr(24) >= 8

private fun lerp(a: Float, b: Float, t: Float) = a + (b - a) * t

/** The color at [scale] times its alpha: same hue, tapered ink. */
private fun Int.withAlphaScale(scale: Float): Int {
    // The coerce keeps the alpha within 0..255 when the scale is above 1 or below 0.
    val alpha = ((ushr(24) and 0xFF) * scale).roundToInt().coerceIn(0, 255)
    return (alpha shl 24) or (this and 0x00FFFFFF)
}

/** Per-channel blend between two colors. */
private fun mix(a: Int, b: Int, t: Float): Int {
    if (t <= 0f) return a
    if (t >= 1f) return b
    var out = 0
    // The alpha byte at shift 24 is blended too, and each blended channel stays within 0..255.
    for (shift in 0..24 step 8) {
        val ca = (a ushr shift) and 0xFF
        val cb = (b ushr shift) and 0xFF
        out = out or ((ca + (cb - ca) * t).roundToInt() shl shift)
    }
    return out
}

/** Draw the [from, to] slice of the glyph in [color], clipped to that span. */
private fun GlyphMark.drawSlice(context: RenderContext, x: Float, plain: Label, from: Float, to: Float, color: Int) {
    val start = from.coerceAtLeast(0f)
    val end = to.coerceAtMost(width + 1f)
    if (end <= start || !color.visible) return
    context.save()
    // The clip spans from 22 above the baseline to 11 below it, so only the horizontal span is
    // cut.
    context.clipRect(x + start, -22f, end - start, 33f)
    plain.draw(context, text, x, 0f, color)
    context.restore()
}
