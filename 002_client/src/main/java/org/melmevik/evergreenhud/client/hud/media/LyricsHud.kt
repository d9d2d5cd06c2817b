package org.melmevik.evergreenhud.client.hud.media

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import java.util.IdentityHashMap
import kotlin.jvm.Transient
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt
import org.melmevik.compose.composables.NodeBox
import org.melmevik.compose.composables.NodeCanvas
import org.melmevik.compose.composables.PolyModifier
import org.melmevik.compose.composables.padding
import org.melmevik.compose.composables.size
import org.melmevik.compose.layout.PolyAlign
import org.melmevik.compose.render.FontManager
import org.melmevik.compose.render.PolyColor
import org.melmevik.compose.render.RenderContext
import org.melmevik.compose.render.clipRect
import org.melmevik.compose.render.revision
import org.melmevik.evergreenhud.client.utils.applyCase
import org.melmevik.evergreenhud.client.utils.media.LyricLine
import org.melmevik.evergreenhud.client.utils.media.Lyrics
import org.melmevik.evergreenhud.client.utils.media.LyricsService
import org.melmevik.evergreenhud.client.utils.media.MediaInfo
import org.melmevik.evergreenhud.client.utils.media.MediaService
import org.melmevik.evergreenhud.client.utils.media.PROVIDERS
import org.melmevik.evergreenhud.client.utils.media.parseLrc
import org.melmevik.oneconfig.api.config.v1.Properties
import org.melmevik.oneconfig.api.config.v1.Property.Display
import org.melmevik.oneconfig.api.config.v1.Tree
import org.melmevik.oneconfig.api.config.v1.annotations.Color
import org.melmevik.oneconfig.api.config.v1.annotations.DraggableList
import org.melmevik.oneconfig.api.config.v1.annotations.Dropdown
import org.melmevik.oneconfig.api.config.v1.annotations.Number
import org.melmevik.oneconfig.api.config.v1.annotations.Slider
import org.melmevik.oneconfig.api.config.v1.annotations.Switch
import org.melmevik.oneconfig.api.hud.v1.Font
import org.melmevik.oneconfig.api.hud.v1.Hud
import org.melmevik.oneconfig.api.hud.v1.HudAnchor
import org.melmevik.oneconfig.api.hud.v1.HudManager
import org.melmevik.oneconfig.api.hud.v1.addCallback
import org.melmevik.oneconfig.api.hud.v1.addDependency
import org.melmevik.oneconfig.api.hud.v1.anchorOffsetX
import org.melmevik.oneconfig.api.hud.v1.anchorOffsetY
import org.melmevik.oneconfig.api.hud.v1.anchorTargetId
import org.melmevik.oneconfig.api.hud.v1.anchorTo
import org.melmevik.oneconfig.api.hud.v1.effectiveGrowthAnchor
import org.melmevik.oneconfig.api.hud.v1.effectiveScale
import org.melmevik.oneconfig.api.hud.v1.effectiveSelfAnchorPoint
import org.melmevik.oneconfig.api.hud.v1.getHudsOfType
import org.melmevik.oneconfig.api.hud.v1.guiScreenHeight
import org.melmevik.oneconfig.api.hud.v1.guiScreenWidth
import org.melmevik.oneconfig.api.hud.v1.hasBackground
import org.melmevik.oneconfig.api.hud.v1.instanceById
import org.melmevik.oneconfig.api.hud.v1.isAnchored
import org.melmevik.oneconfig.api.hud.v1.isAtDefaultPosition
import org.melmevik.oneconfig.api.hud.v1.renderedW
import org.melmevik.oneconfig.api.hud.v1.save
import org.melmevik.oneconfig.api.hud.v1.scaledHeight
import org.melmevik.oneconfig.api.hud.v1.scaledWidth
import org.melmevik.oneconfig.api.hud.v1.setAbsolutePosition
import org.melmevik.oneconfig.api.hud.v1.tree
import org.melmevik.oneconfig.api.hud.v1.updateAndRecalculate
import org.melmevik.oneconfig.api.platform.v1.Platform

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

/** Active line fade in duration. */
private const val FADE_MS = 320f

/** Panel height smoothing time constant. */
private const val HEIGHT_SMOOTHING_MS = 120.0

/** Card pop in duration. */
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

/** One laid-out word: its timing, text (with and without trailing spaces), x and ink width. */
internal class Placed(val startMs: Long, val endMs: Long, val text: String, val trimmed: String, val x: Float, val ink: Float) {
    private var letters: List<String>? = null
    var letterWidths: FloatArray = NO_WIDTHS
        private set

    /** [trimmed] one letter a string, measuring each in [label] on the first call */
    fun letters(label: Label): List<String> = letters ?: trimmed.map { it.toString() }.also { split ->
        letterWidths = FloatArray(split.size) { label.width(split[it]) }
        letters = split
    }
}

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

/**
 * Only the real instance acquires the media service and releases it on remove. Previews and clones
 * render the built-in example on their own clock.
 */
class LyricsHud : Hud("lyrics.json", "Lyrics", Hud.Category.INFO) {
    @Number(title = "Lines Before", min = 0f, max = 5f)
    var linesBefore = 1

    @Number(title = "Lines After", min = 0f, max = 5f)
    var linesAfter = 1

    @Switch(title = "Match Media Player Width", description = "Same width as the Media Player.")
    var matchMediaWidth = true

    @Switch(title = "Wrap Text", description = "Wraps long lines. Off cuts them off at the edge.")
    var wrapText = true

    @Switch(title = "Word Sync", description = "Highlights word by word. Off highlights whole lines.")
    var wordSync = true

    @Switch(title = "Estimate Word Timing", description = "Guesses word timing for lyrics that only time whole lines.")
    var estimateWords = true

    @Switch(title = "Word Motion", description = "Animates words as they are sung.")
    var wordBounce = true

    @Switch(title = "Word Glow", description = "Glows words as they are sung.")
    var wordGlow = true

    @Slider(title = "Timing Offset", description = "In milliseconds. Raise if lyrics are late.", min = -2000f, max = 2000f, step = 50f)
    var offsetMs = 0f

    // Text: 0 text color, 1 custom, 2 album art, 3 art average. Highlight (sung):
    // 0 same as text, 1 accent, 2 art, 3 art average.
    @Dropdown(title = "Text Color Source", description = "Color of the lyrics.", subcategory = "Colors", options = ["Text Color", "Custom", "Album Art", "Album Art Average"])
    var textSource = 0

    @Color(title = "Upcoming Words Color", description = "Unsung words in the current line.", subcategory = "Colors")
    var unsungColor = PolyColor(0x80FFFFFF.toInt())

    @Color(title = "Other Lines Color", subcategory = "Colors")
    var otherColor = PolyColor(0x59FFFFFF)

    @Slider(title = "Album Text Saturation", description = "In percent.", subcategory = "Colors", min = 0f, max = 200f, step = 5f)
    var albumTextSaturation = 100f

    @Slider(title = "Album Text Lightness", description = "Positive is lighter, negative is darker.", subcategory = "Colors", min = -100f, max = 100f, step = 5f)
    var albumTextLightness = 0f

    @Dropdown(title = "Highlight Source", description = "Color of sung words.", subcategory = "Colors", options = ["Same as Text", "Accent Color", "Album Art", "Album Art Average"])
    var highlightSource = 0

    @Color(title = "Accent Color", subcategory = "Colors")
    var accentColor = PolyColor(0xFF7CE0A8.toInt())

    // Tried in order; checked = enabled. A copy, so editing it leaves the shared
    // PROVIDERS untouched.
    @DraggableList(title = "Providers", description = "Lyrics sites to try, in order.", subcategory = "Providers", options = ["lrc.red", "lrclib.net", "KuGou"], checkable = true)
    var providers = PROVIDERS.copyOf()

    @Switch(title = "Show Provider", description = "Shows where the lyrics came from.", subcategory = "Providers")
    var showProvider = false

    @Switch(title = "Album Art Background", description = "Blurred album art behind the lyrics.", subcategory = "Background")
    var artBackground = false

    @Slider(title = "Album Art Blur", subcategory = "Background", min = 0f, max = 20f, step = 1f)
    var artBackgroundBlur = 8f

    @Slider(title = "Album Art Opacity", subcategory = "Background", min = 0f, max = 100f, step = 5f)
    var artBackgroundOpacity = 100f

    @Switch(title = "Only Show in GUIs", description = "Only shows while a screen like chat is open.", subcategory = "Visibility")
    var onlyInGuis = false

    @Switch(title = "Pop In Animation", description = "Fades the lyrics in when a screen opens.", subcategory = "Visibility")
    var popIn = true

    private var _staticW = mutableStateOf(0f)
    private var _staticH = mutableStateOf(0f)

    override var staticW: Float
        get() = _staticW.value
        set(v) {
            _staticW.value = v
        }

    override var staticH: Float
        get() = _staticH.value
        set(v) {
            _staticH.value = v
        }

    override fun defaultPosition(): Pair<Float, Float> =
        (HudManager.guiScreenWidth - scaledWidth) / 2f to HudManager.guiScreenHeight * 0.62f

    override fun canMergeBackground(): Boolean = true

    private var frame: MutableState<LyricsFrame?> = mutableStateOf(null)

    /**
     * Keyed by identity, so two equal lines never share one cached layout.
     */
    @Transient private var layouts = IdentityHashMap<LyricLine, LineLayout>()
    @Transient private var layoutLyrics: Lyrics? = null
    @Transient private var layoutWidth = Float.NaN
    @Transient private var layoutFont: String? = null
    @Transient private var layoutCase = 0
    @Transient private var layoutWrap = false
    @Transient private var layoutRevision = -1
    // Scratch for line offsets, reused between frames.
    @Transient private var offsetBuffer = FloatArray(0)
    // Time until the next update, in nanoseconds.
    @Transient private var frameStepNs = FRAME_NS

    @Transient private var songWidth = 0f
    @Transient private var songLyrics: Lyrics? = null
    @Transient private var songM = Float.NaN
    @Transient private var songCase = 0

    @Transient private var shownHeight = 0f
    @Transient private var shownPosition = 0.0
    @Transient private var shownAt = 0L
    @Transient private var shownTitle: String? = null
    @Transient private var popStart = 0L
    @Transient private var acquired = false
    // Last visibility seen, read by updateFrequency() between ticks.
    @Transient private var offscreen = false

    // Track last looked up while hidden, so each track is requested once.
    @Transient private var hiddenLookup: MediaInfo? = null

    // Set once anchoring to the media card has been handled; cleared to try again.
    private var mediaAnchorChecked = false
    // Id of the media card this hud anchored to, to notice when it goes away.
    private var mediaAnchorId = ""

    override fun setup() {
        super.setup()
        tree?.getProp("staticW")?.addMetadata("default", naturalWidth())
        tree?.getProp("staticH")?.addMetadata("default", naturalHeight())

        showWhen("wordBounce") { wordSync }
        showWhen("wordGlow") { wordSync }
        showWhen("estimateWords") { wordSync }

        for (id in listOf("unsungColor", "otherColor"))
            showWhen(id, hide = true) { textSource == TEXT_CUSTOM }

        // Only for colors taken from the album art.
        for (id in listOf("albumTextSaturation", "albumTextLightness"))
            showWhen(id, hide = true) { textSource == TEXT_ALBUM_ART || textSource == TEXT_ALBUM_AVERAGE || highlightSource == HIGHLIGHT_ALBUM_ART || highlightSource == HIGHLIGHT_ALBUM_AVERAGE }

        showWhen("accentColor", hide = true) { highlightSource == HIGHLIGHT_ACCENT }

        for (id in listOf("artBackgroundBlur", "artBackgroundOpacity"))
            showWhen(id) { artBackground }

        showWhen("popIn") { onlyInGuis }

        // Only the real instance drives the lyrics and media services.
        if (isReal()) {
            applyProviders()
            addCallback("providers") { applyProviders() }
            addCallback("matchMediaWidth") { if (matchMediaWidth) mediaAnchorChecked = false }
        }
        // The flag keeps a repeated setup from acquiring twice. remove releases at most once.
        if (isReal() && !acquired) {
            MediaService.acquire()
            acquired = true
        }
    }

    override fun addToSerialized(tree: Tree) {
        super.addToSerialized(tree)

        // Saved with the hud but never shown in the settings.
        tree.set("mediaAnchorChecked", Properties.ktProperty(::mediaAnchorChecked).addDisplayCondition { Display.HIDDEN })
        tree.set("mediaAnchorId", Properties.ktProperty(::mediaAnchorId).addDisplayCondition { Display.HIDDEN })
    }

    // Anchors this hud above or below the nearest visible media card so it follows it.
    // At the default position it also snaps right against the card.
    private fun anchorToMediaCard() {
        if (isStatic()) return
        if (!matchMediaWidth || isAnchored()) {
            mediaAnchorChecked = true
            return
        }

        val hx = x + scaledWidth / 2f
        val hy = y + scaledHeight / 2f
        val card = HudManager.getHudsOfType(MediaHud::class.java)
            .filter { !it.hidden && it.tree != null }
            .minByOrNull { (it.x + it.scaledWidth / 2f - hx).pow(2) + (it.y + it.scaledHeight / 2f - hy).pow(2) }
            // Left unchecked, so a later update tries again.
            ?: return

        val snap = isAtDefaultPosition()
        // At the default spot, it goes below only if it fits on screen with the 4-unit gap.
        // Otherwise it goes on whichever half of the card its centre is on.
        val below = if (snap) card.y + card.scaledHeight + CARD_GAP + scaledHeight <= HudManager.guiScreenHeight
            else hy >= card.y + card.scaledHeight / 2f

        // Attach on the side the card is pinned to, so both stay lined up on that edge.
        val (top, bottom) = when (if (card.isAnchored()) card.effectiveSelfAnchorPoint else card.effectiveGrowthAnchor) {
            HudAnchor.TopLeft, HudAnchor.Left, HudAnchor.BottomLeft -> HudAnchor.TopLeft to HudAnchor.BottomLeft
            HudAnchor.TopRight, HudAnchor.Right, HudAnchor.BottomRight -> HudAnchor.TopRight to HudAnchor.BottomRight
            else -> HudAnchor.Top to HudAnchor.Bottom
        }
        if (below) anchorTo(card, bottom, top)
        else anchorTo(card, top, bottom)

        if (snap) {
            anchorOffsetX = 0f
            // The same 4-unit gap checked when choosing the side.
            anchorOffsetY = if (below) CARD_GAP else -CARD_GAP
            setAbsolutePosition(x, y)
        }
        mediaAnchorId = anchorTargetId
        mediaAnchorChecked = true
        save()
    }

    // Forgets the remembered card once this hud is no longer anchored to it; if the
    // card is gone entirely, anchoring is tried again.
    private fun rearmIfCardGone() {
        if (mediaAnchorId.isEmpty()) return
        if (anchorTargetId == mediaAnchorId) return
        // Re-arms only when the hud is anchored nowhere and the card no longer exists. Anchoring
        // elsewhere by hand stays untouched.
        if (anchorTargetId.isEmpty() && HudManager.instanceById(mediaAnchorId) == null)
            mediaAnchorChecked = false
        mediaAnchorId = ""
        save()
    }

    private fun applyProviders() {
        LyricsService.providers = providers.toList()
    }

    private fun showWhen(option: String, hide: Boolean = false, condition: () -> Boolean) {
        val off = if (hide) Display.HIDDEN else Display.DISABLED
        addDependency(option, null) { if (condition()) Display.SHOWN else off }
    }

    override fun remove() {
        if (acquired) {
            MediaService.release()
            acquired = false
        }
    }

    override fun updateFrequency(): Long =
        if (onlyInGuis && offscreen == screenOpen()) -1L else frameStepNs

    override fun shouldShow(): Boolean = frame.value != null && (!onlyInGuis || screenOpen())

    override fun update(): Boolean {
        if (isReal()) rearmIfCardGone()
        // Anchors to the media card once it has been measured and lyrics are showing.
        if (isReal() && !mediaAnchorChecked && !HudManager.isEditing() && MediaHud.shownWidth > 0f && frame.value != null)
            anchorToMediaCard()

        val now = System.currentTimeMillis()
        val wasOffscreen = offscreen
        offscreen = onlyInGuis && !screenOpen()

        if (offscreen) {
            // Hidden: poll slowly, hold the pop at its start and keep lyrics
            // loading for the current track.
            frameStepNs = IDLE_NS

            popStart = now

            // Zero makes the height snap to its target when shown again, instead of easing from a
            // stale value.
            shownHeight = 0f
            val info = MediaService.current
            // Looks up only when the track changes, so hidden polling doesn't request again each
            // tick.
            if (isReal() && info != hiddenLookup) {
                hiddenLookup = info
                LyricsService.lyricsFor(info)
            }
            return false
        }
        // Just shown again: the pop starts at most one frame back.
        if (wasOffscreen) popStart = max(popStart, now - FRAME_MS)

        val next = buildFrame(now)
        if (next == null) frameStepNs = IDLE_NS

        val changed = next != frame.value
        frame.value = next
        return changed
    }

    // Lays out the visible lines as glyph marks for the time [now].
    private fun buildFrame(now: Long): LyricsFrame? {
        val info = if (isReal()) MediaService.current else null
        val live = if (isReal()) LyricsService.lyricsFor(info) else null
        // Without live lyrics, only previews and the editor show the example.
        val lyrics = live ?: EXAMPLE.takeIf { !isReal() || HudManager.isEditing() } ?: return null

        // No live track means the example, which loops on its own clock.
        val position = if (live == null || info == null) now % EXAMPLE_LOOP_MS
            else smoothPosition(info, now) + offsetMs.toLong()
        // A paused or unresolved track mustn't repaint every frame.
        val moving = live == null || info == null || info.playing

        val font = cardFont()
        val label = label(FONT_SIZE, font)
        val width = contentWidth(lyrics, label)

        // Cached layouts are dropped whenever anything that can move word edges changes.
        val case = caseType
        val revision = FontManager.revision
        // Comparing by identity means a newly fetched Lyrics object always rebuilds, even if its
        // content is equal. The NaN and -1 starting values never match, so the first frame always
        // builds.
        if (lyrics !== layoutLyrics || width != layoutWidth || font != layoutFont ||
            case != layoutCase || wrapText != layoutWrap || revision != layoutRevision) {
            layoutLyrics = lyrics
            layoutWidth = width
            layoutFont = font
            layoutCase = case
            layoutWrap = wrapText
            layoutRevision = revision
            layouts.clear()
        }

        val lines = lyrics.lines
        val current = lyrics.lineAt(position).coerceAtLeast(0)
        val first = (current - linesBefore).coerceAtLeast(0)
        val last = (current + linesAfter).coerceAtMost(lines.lastIndex)

        fun height(index: Int) = layout(lines[index], label, width).height
        // Top of the given line when it is the current one: the lines shown above it.
        fun anchor(index: Int): Float {
            var y = 0.0
            for (i in (index - linesBefore).coerceAtLeast(0) until index.coerceAtLeast(0))
                y += height(i) + LINE_GAP
            return y.toFloat()
        }

        // Static cards fill their set height; otherwise the height of the visible lines.
        val targetHeight = if (isStatic()) {
            ((staticH - padTop - padBottom) / baseScale - 12f).coerceAtLeast(ROW_HEIGHT)
        } else {
            var span = 0.0
            for (i in first..last) span += height(i)
            // Rows plus a 5-unit gap between lines. Heights 11, 22 and 11 give 44 + 10 = 54.
            span.toFloat() + LINE_GAP * (last - first)
        }
        // Eases toward the target height.
        shownHeight = if (isStatic() || shownHeight <= 0f) targetHeight
            else shownHeight + (targetHeight - shownHeight) * (1f - exp(-FRAME_MS / HEIGHT_SMOOTHING_MS).toFloat())

        // One line past each end is drawn too, so lines can scroll in and out.
        val drawFirst = (first - 1).coerceAtLeast(0)
        val drawLast = (last + 1).coerceAtMost(lines.lastIndex)
        // Grown only when more lines are drawn than before.
        var offsets = offsetBuffer
        if (offsets.size < drawLast - drawFirst + 2) {
            offsets = FloatArray(drawLast - drawFirst + 2)
            offsetBuffer = offsets
        }
        // Valid for drawFirst..drawLast+1. Both current and current - 1 fall in that range
        // whenever current > 0, because drawFirst is at most current - 1.
        fun offset(i: Int) = offsets[i - drawFirst]
        // Top of each drawn line, relative to the first drawn line.
        offsets[0] = 0f
        for (i in drawFirst..drawLast)
            offsets[i - drawFirst + 1] = offsets[i - drawFirst] + height(i) + LINE_GAP
        val sinceLine = (position - lines[current].startMs).toFloat()
        val y0 = anchor(current)
        val yPrev = if (current == 0) 0f else anchor(current - 1)

        val colors = colors()

        val marks = ArrayList<GlyphMark>()
        val align = alignFraction()
        val capHeight = label.capHeight
        val syncedWords = wordSync && (lyrics.wordSynced || estimateWords)
        val moveWords = syncedWords && wordBounce
        val glowWords = syncedWords && wordGlow
        var scrolling = false

        for (i in drawFirst..drawLast) {
            val line = lines[i]
            val yAt = y0 + offset(i) - offset(current)

            // Each line starts its scroll 45 ms after the line above it.
            val elapsed = sinceLine - SCROLL_STAGGER_MS * (i - current + 1).coerceAtLeast(0)
            // Any drawn line within 1.5 s of its scroll start keeps updates at frame rate.
            if (current != 0 && elapsed < SPRING_SETTLED_MS) scrolling = true
            val grow = if (current == 0) 1f else spring(elapsed)
            // Slides from where this line sat while the previous line was current to where it sits
            // now. With current at 0 there is no previous layout, so it sits in place.
            val slot = if (current == 0) yAt else lerp(yPrev + offset(i) - offset(current - 1), yAt, grow)

            // Lines entering or leaving the window fade with the scroll.
            val alpha = when {
                // Lines leaving the top fade out as the scroll advances, and the newly entered
                // bottom line fades in.
                i < current - linesBefore -> 1f - grow
                i > current + linesAfter -> 0f
                i == current + linesAfter -> grow
                else -> 1f
            }.coerceIn(0f, 1f)
            if (alpha <= 0f) continue

            // How much the line is highlighted: eases in over 320 ms as it starts.
            val emphasis = when (i) {
                // Fades in over 320 ms after the line starts, scaled down by pauseFade during a
                // long gap.
                current -> ((position - line.startMs) / FADE_MS).coerceIn(0f, 1f) * pauseFade(line, lines.getOrNull(i + 1), position)
                // The previous line eases out as the current one starts.
                current - 1 -> 1f - ((position - lines[current].startMs) / FADE_MS).coerceIn(0f, 1f)
                else -> 0f
            }

            // Lines further from the current one are dimmer.
            val dim = when (val d = abs(i - current)) {
                // Distance 2 gives 0.7, distance 3 gives 0.4, and distance 4 or more is held at
                // 0.25.
                0, 1 -> 1f
                else -> (1f - DISTANT_FADE * (d - 1)).coerceAtLeast(MIN_DISTANT_ALPHA)
            }
            val other = colors.other.argb.withAlphaScale(dim * alpha)
            val unsung = colors.unsung.argb.withAlphaScale(alpha)
            val sung = colors.sung.argb.withAlphaScale(alpha)
            val base = mix(other, unsung, emphasis)
            val hi = mix(other, sung, emphasis)

            // The current line grows slightly while word motion is on.
            val wipe = if (moveWords) lerp(IDLE_SCALE, 1f, emphasis) else 1f
            // Lines scale about the aligned edge.
            val pivot = width * align

            val layout = layout(line, label, width)
            val rows = layout.rows
            for (r in rows.indices) {
                val row = rows[r]
                // Each row is aligned within the width.
                val indent = (width - layout.rowWidth(row)) * align
                // Rows are 11 units apart. The baseline centres the cap height in its row, and
                // everything shrinks toward the slot by wipe.
                val baseline = slot + (r * ROW_HEIGHT + (ROW_HEIGHT + capHeight) / 2f) * wipe

                for (w in row.indices) {
                    val word = row[w]

                    // How far the highlight has swept across the word.
                    val sweep = when {
                        emphasis <= 0f -> 0f
                        !syncedWords -> if (position >= line.startMs) 1f else 0f
                        else -> ((position - word.startMs).toFloat() / (word.endMs - word.startMs)).coerceIn(0f, 1f)
                    }

                    // Motion runs for at least 450 ms, so short words still animate.
                    val settling = if (emphasis <= 0f || !syncedWords) sweep
                        else ((position - word.startMs).toFloat() / max(word.endMs - word.startMs, MIN_MOTION_MS)).coerceIn(0f, 1f)

                    val wordWipe = wipe * (if (moveWords) lerp(1f, wordScale(settling), emphasis) else 1f)
                    val lift = if (moveWords) LIFT * wordLift(settling) * emphasis else 0f
                    val glow = if (glowWords) wordGlow(settling) * emphasis else 0f
                    // Centre of the word's ink, moved toward the pivot by the line's scale.
                    val wipeCx = pivot + (indent + word.x + word.ink / 2f - pivot) * wipe

                    // Long held words are drawn letter by letter with a moving highlight.
                    val trimmed = word.trimmed
                    // Only held words of 1 s or more and 2 to 12 letters, and only while partly
                    // sung.
                    val split = moveWords && sweep > 0f && sweep < 1f &&
                        word.endMs - word.startMs >= LETTER_MIN_MS && trimmed.length in 2..LETTER_MAX
                    if (!split) {
                        marks += GlyphMark(trimmed, wipeCx, baseline - lift, word.ink, wordWipe, base, hi, sweep, glow)
                    } else {
                        val letters = word.letters(label)
                        val letterWidths = word.letterWidths
                        val slice = sweep * trimmed.length
                        // 0 at both ends of the sweep, up to 1 in its middle.
                        val envelope = (sweep.coerceAtMost(1f - sweep) * 6f).coerceAtMost(1f)
                        var ox = 0f
                        for (k in letters.indices) {
                            val letterWidth = letterWidths[k]
                            // Peaks at the letter under the sweep. With slice 2.5 and envelope 1,
                            // letter 2 gets 1 and letter 0 gets 1 / (1 + 2^2.8) ≈ 0.13.
                            val pool = envelope / (1f + abs(k + 0.5f - slice).pow(2.8f))
                            val glyphWipe = wordWipe * (1f + LETTER_SCALE * pool)
                            val gx = wipeCx + (ox + letterWidth / 2f - word.ink / 2f) * wordWipe
                            // Each letter is fully highlighted once the slice passes its index.
                            // Slice 2.5 leaves letter 2 half swept.
                            marks += GlyphMark(letters[k], gx, baseline - lift - LETTER_LIFT * pool, letterWidth, glyphWipe, base, hi, (slice - k).coerceIn(0f, 1f), if (glowWords) max(glow, pool) else 0f)
                            ox += letterWidth
                        }
                    }
                }
            }
        }

        // Reaches full size 220 ms after popStart.
        val pop = if (!onlyInGuis || !popIn || HudManager.isEditing()) 1f
            else ((now - popStart) / POP_MS).coerceIn(0f, 1f)

        // Anything still animating needs every frame; otherwise sleep until the next event.
        frameStepNs = when {
            live == null || HudManager.isEditing() -> FRAME_NS
            pop < 1f -> FRAME_NS
            // Chroma colors change every frame.
            colors.sung.chroma || colors.unsung.chroma || colors.other.chroma -> FRAME_NS
            abs(targetHeight - shownHeight) > HEIGHT_SETTLED -> FRAME_NS
            // Placed before scrolling, so a paused track never repaints every frame just to finish
            // a scroll.
            !moving -> IDLE_NS
            scrolling -> FRAME_NS
            else -> nextEventStep(lines, current, position, syncedWords)
        }

        val art = if (artBackground && live != null) MediaService.art else null
        val provider = live?.source?.takeIf { showProvider && it.isNotEmpty() }
        return LyricsFrame(width, shownHeight, marks, font, showShadow, pop, art, provider, colors.other.argb)
    }

    // Nanoseconds until the next change on screen, clamped to 16..100 ms.
    private fun nextEventStep(lines: List<LyricLine>, current: Int, position: Long, syncedWords: Boolean): Long {
        val line = lines[current]
        val next = lines.getOrNull(current + 1)
        // The current line's own emphasis is animating.
        if (position >= line.startMs && position - line.startMs < FADE_MS) return FRAME_NS

        var event = Long.MAX_VALUE
        if (line.startMs > position) event = line.startMs
        if (next != null && next.startMs > position) event = minOf(event, next.startMs)

        // Before a long pause the line fades out; that counts as an event too.
        val pauseAt = (next?.startMs ?: Long.MAX_VALUE) - line.endMs
        // The 4000, 800 and 320 ms here must match pauseFade. Otherwise the fade would be skipped
        // or repainted needlessly. With no next line the gap is huge, so the last line fades as
        // well.
        if (pauseAt >= PAUSE_MS) {
            val fadeStart = line.endMs + PAUSE_DELAY_MS
            if (position >= fadeStart && position - fadeStart < FADE_MS) return FRAME_NS
            if (fadeStart > position) event = minOf(event, fadeStart)
        }

        if (syncedWords) {
            for (word in line.words) when {
                word.startMs > position -> event = minOf(event, word.startMs)
                // A word still inside its motion window (at least 450 ms) needs every frame. This
                // matches the settling window in buildFrame.
                position - word.startMs < max(word.endMs - word.startMs, MIN_MOTION_MS) -> return FRAME_NS
                else -> {}
            }
        }

        if (event == Long.MAX_VALUE) return IDLE_NS
        // Wakes exactly at the next event within limits. An event 40 ms away gives 40 ms, one 5 ms
        // away gives 16 ms, and one 300 ms away gives 100 ms.
        return ((event - position).coerceIn(FRAME_MS, IDLE_MS) * NANOS_PER_MS)
    }

    // How much highlight the line keeps: 1 unless at least 4 s pass before the next
    // line, then it fades out over 320 ms starting 800 ms after the line ends.
    private fun pauseFade(line: LyricLine, next: LyricLine?, position: Long): Float {
        val gap = (next?.startMs ?: Long.MAX_VALUE) - line.endMs
        if (gap < PAUSE_MS) return 1f
        // For a line ending at 20000 with the next at 26000, the value is 1 until 20800, 0.5 at
        // 20960 and 0 from 21120.
        return 1f - ((position - line.endMs - PAUSE_DELAY_MS) / FADE_MS).coerceIn(0f, 1f)
    }

    // Word positions of a line, wrapped into rows and cached until the layout inputs change.
    private fun layout(line: LyricLine, label: Label, width: Float): LineLayout =
        layouts.getOrPut(line) {
            val rows = ArrayList<List<Placed>>()
            var row = ArrayList<Placed>()
            var x = 0f
            for (word in line.words) {
                val text = applyCase(word.text)
                // Trailing spaces count toward the gap, not the word's ink.
                val trimmed = text.trimEnd()
                val ink = label.width(trimmed)
                // Breaks only after a non-empty row, so a word wider than the width still gets a
                // row of its own.
                if (wrapText && row.isNotEmpty() && x + ink > width) {
                    rows += row
                    row = ArrayList()
                    x = 0f
                }
                row += Placed(word.startMs, word.endMs, text, trimmed, x, ink)
                // Advances by the untrimmed width, so trailing spaces become the gap to the next
                // word.
                x += label.width(text)
            }
            if (row.isNotEmpty()) rows += row
            LineLayout(rows)
        }

    private fun contentWidth(lyrics: Lyrics, label: Label): Float {
        if (isStatic()) return ((staticW - padLeft - padRight) / baseScale - 12f)
            .coerceAtLeast(1f)
        val shown = MediaHud.shownWidth
        if (matchMediaWidth && shown > 0f)
            // Converts the media card's on-screen width into text units, the same way contentWidth
            // handles a static size, with a floor of 60.
            return ((shown / effectiveScale.coerceAtLeast(0.01f) - padLeft - padRight) / baseScale - 12f)
                .coerceAtLeast(MIN_WIDTH)
        // Widest line, measured once per lyrics, font size and case.
        val m = label.width("M")
        val case = caseType
        // A change in the width of "M" stands for a change in font size. The NaN start forces the
        // first measurement.
        if (lyrics !== songLyrics || m != songM || case != songCase) {
            songLyrics = lyrics
            songM = m
            songCase = case
            // With no lines this gives 0, which is raised to 60 below.
            songWidth = lyrics.lines.maxOfOrNull { label.width(applyCase(it.text.trimEnd())) } ?: 0f
        }
        // When wrapping, lines wider than 220 units wrap. Without wrapping the widest line sets
        // the width.
        return songWidth.coerceIn(MIN_WIDTH, if (wrapText) MAX_WIDTH else Float.MAX_VALUE)
    }

    private fun colors(): LyricsColors {
        val base = when (textSource) {
            TEXT_ALBUM_ART -> albumColor(false)
            TEXT_ALBUM_AVERAGE -> albumColor(true)
            else -> null
        } ?: textPolyColor
        val highlight = when (highlightSource) {
            HIGHLIGHT_ACCENT -> accentColor
            // If the album colour is missing, the highlight falls back to the text colour.
            HIGHLIGHT_ALBUM_ART -> albumColor(false) ?: base
            HIGHLIGHT_ALBUM_AVERAGE -> albumColor(true) ?: base
            else -> base
        }
        // Only the custom source has its own unsung/other colors; the others fade the text color.
        return if (textSource == TEXT_CUSTOM) LyricsColors(highlight, unsungColor, otherColor)
            else LyricsColors(highlight, base.multiplyAlpha(UNSUNG_ALPHA), base.multiplyAlpha(OTHER_ALPHA))
    }

    private fun albumColor(average: Boolean): PolyColor? {
        if (!isReal() || MediaService.current == null) return null
        val color = (if (average) MediaService.artAverage else MediaService.artAccent) ?: return null
        // Saturation 100 and lightness 0 pass the colour through as percent scales.
        return PolyColor(adjustColor(color, albumTextSaturation / 100f, albumTextLightness / 100f))
    }

    // Eases the reported playback position so it never runs backwards; jumps straight
    // to it on a track change, a pause or a seek of more than 1.5 s.
    private fun smoothPosition(info: MediaInfo, now: Long): Long {
        val target = info.positionAt(now)
        // Clamped so a long stall or a clock stepping back can neither leap ahead nor rewind the
        // prediction.
        val dt = (now - shownAt).coerceIn(0, 1000).toDouble()
        shownAt = now
        val jumped = info.title != shownTitle || !info.playing ||
            abs(target - shownPosition) > SNAP_DISTANCE_MS
        shownTitle = info.title
        shownPosition = if (jumped) target.toDouble() else {
            val predicted = shownPosition + dt
            // Predicts by elapsed time, eases the prediction toward the reported position, and
            // never goes below the last shown value. For example, with shown at 10000, dt 16 and
            // target 10100, the prediction is 10016, the blend factor is 1 - exp(-16/250) ≈ 0.062,
            // and the result is about 10021.
            max(predicted + (target - predicted) * (1.0 - exp(-dt / SMOOTHING_MS)), shownPosition)
        }
        return shownPosition.toLong()
    }

    private fun alignFraction(): Float = when (alignment) {
        PolyAlign.TopLeft, PolyAlign.Left, PolyAlign.BottomLeft -> 0f
        PolyAlign.TopRight, PolyAlign.Right, PolyAlign.BottomRight -> 1f
        else -> 0.5f
    }

    private fun isStatic() = staticWidth && staticW > 0f && staticH > 0f

    // Scale of the text alone.
    private val baseScale: Float
        get() = textScale.coerceAtLeast(0.01f)

    /**
     * 220 matches the wrapped width cap.
     */
    private fun naturalWidth() = padLeft + padRight +
        ((frame.value?.width ?: MAX_WIDTH) + 12f) * baseScale

    /**
     * 16 units per line is an 11-unit row plus the 5-unit gap, less the last gap. One line before,
     * one after and the current line give 43.
     */
    private fun naturalHeight() = padTop + padBottom +
        ((frame.value?.height ?: ((linesBefore + linesAfter + 1) * 16f - 5f)) + 12f) * baseScale

    private fun cardFont(): String? =
        if (font == Font.Minecraft) null else poppinsFontName

    private fun screenOpen(): Boolean = Platform.screen().current() != null

    @Composable
    override fun Content() {
        val lyrics = frame.value ?: return
        val scale = baseScale
        val back = backdrop(lyrics, scale)
        // With a backdrop, the card background is drawn by the backdrop itself.
        val base = if (back != null) PolyModifier else hudBackground()
        val mod = if (isStatic()) base.size(staticW, staticH) else base
        val bounds = boxBounds(lyrics, scale)

        val inset = INSET * scale
        NodeBox(mod.padding(padLeft + inset, padTop + inset, padRight + inset, padBottom + inset)) {
            NodeCanvas(PolyModifier.size(lyrics.width * scale, lyrics.height * scale)) { x, y, _, h ->
                // Marks are laid out in text units; fit them to the canvas height.
                val unit = h / lyrics.height.coerceAtLeast(0.01f)
                save()
                translate(x, y)
                this.scale(unit, unit)
                if (lyrics.pop < 1f) beginPop(lyrics.pop, back?.bounds ?: Rect.makeWH(lyrics.width, lyrics.height))
                if (back != null) drawBackdrop(back)
                // Keeps moving glyphs inside the card.
                save()
                clipRect(bounds.left, bounds.top, bounds.width, bounds.height)
                drawMarks(lyrics)
                restore()
                // Taken under the same condition as beginPop, so the two stay paired.
                if (lyrics.pop < 1f) restore()
                restore()
            }
        }
    }

    private fun boxBounds(lyrics: LyricsFrame, scale: Float): Rect {
        val boxW = if (isStatic()) staticW
            else padLeft + padRight + (lyrics.width + 12f) * scale
        val boxH = if (isStatic()) staticH
            else padTop + padBottom + (lyrics.height + 12f) * scale
        return Rect.makeXYWH(
            -padLeft / scale - INSET,
            -padTop / scale - INSET,
            boxW / scale,
            boxH / scale,
        )
    }

    // Album art and/or card color drawn behind the lyrics, or null for the plain hud background.
    private fun backdrop(lyrics: LyricsFrame, scale: Float): MediaCardBackdrop? {
        // A backdrop is needed only for album art or the pop animation.
        if (!artBackground && !(onlyInGuis && popIn)) return null
        // The content origin sits at the padding plus the 6 unit margin.
        val merged = if (bgMerged) mediaMergePiece(
            padLeft + INSET * scale,
            padTop + INSET * scale,
            scale,
        ) ?: return null else null
        // When merged with the media card, a backdrop is drawn only for art. Otherwise the merged
        // background covers it.
        if (merged != null && !(artBackground && lyrics.art != null)) return null

        val showColor = merged == null && showBackground && hasBackground()
        val bounds = boxBounds(lyrics, scale)
        // With nothing filled there are no corners to round.
        val radius = if (!showColor && !artBackground) 0f else bgRadius / scale
        val color = if (showColor) bgPolyColor else null

        return MediaCardBackdrop(
            bounds,
            radius,
            color,
            lyrics.art,
            artBackgroundBlur,
            artBackgroundOpacity / 100f,
            merged?.artBounds ?: bounds,
            merged?.roundedCorners ?: 15,
        )
    }

    // Copies start with fresh state instead of sharing this instance's.
    override fun onCloned() {
        _staticW = mutableStateOf(_staticW.value)
        _staticH = mutableStateOf(_staticH.value)
        frame = mutableStateOf(null)
        layouts = IdentityHashMap()
        layoutLyrics = null
        layoutWidth = Float.NaN
        layoutFont = null
        layoutCase = 0
        layoutWrap = false
        layoutRevision = -1
        offsetBuffer = FloatArray(0)
        frameStepNs = FRAME_NS
        songWidth = 0f
        songLyrics = null
        songM = Float.NaN
        songCase = 0
        shownHeight = 0f
        shownPosition = 0.0
        shownAt = 0L
        shownTitle = null
        popStart = 0L
        // A copy starts without the acquire, so removing it never releases the original's.
        acquired = false
        offscreen = false
    }
}
