/*
 * Turns the track that MediaService reports into a media-player HUD card, and keeps the Compose
 * state that the card reads up to date. update() drives each cycle: read() builds a MediaCardState
 * from the current MediaInfo (or from the example card), measure() and the scroll helpers size the
 * title, cachedStyle() builds the MediaCardStyle, syncButtons() places the button regions, and
 * nextStepNs() picks the next update interval. Content() draws from the stored card, style, pop
 * and scroll state. Transient fields remember the inputs of each step's last run so that unchanged
 * steps are skipped. setup() acquires MediaService once, remove() releases it, and onCloned()
 * resets all cached state.
 */
package org.melmevik.evergreenhud.client.hud.media

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import org.melmevik.compose.composables.NodeBox
import org.melmevik.compose.composables.PolyModifier
import org.melmevik.compose.composables.padding
import org.melmevik.compose.composables.size
import org.melmevik.compose.render.FontManager
import org.melmevik.compose.render.PolyColor
import org.melmevik.compose.render.revision
import org.melmevik.evergreenhud.client.utils.applyCase
import org.melmevik.evergreenhud.client.utils.media.MediaCommand
import org.melmevik.evergreenhud.client.utils.media.MediaInfo
import org.melmevik.evergreenhud.client.utils.media.MediaService
import org.melmevik.evergreenhud.client.utils.media.cleanTitle
import org.melmevik.oneconfig.api.config.v1.Property
import org.melmevik.oneconfig.api.config.v1.annotations.Color
import org.melmevik.oneconfig.api.config.v1.annotations.Dropdown
import org.melmevik.oneconfig.api.config.v1.annotations.Keybind
import org.melmevik.oneconfig.api.config.v1.annotations.Slider
import org.melmevik.oneconfig.api.config.v1.annotations.Switch
import org.melmevik.oneconfig.api.config.v1.annotations.Text
import org.melmevik.oneconfig.api.config.v1.copy
import org.melmevik.oneconfig.api.hud.v1.Font
import org.melmevik.oneconfig.api.hud.v1.Hud
import org.melmevik.oneconfig.api.hud.v1.HudManager
import org.melmevik.oneconfig.api.hud.v1.HudMouseButton
import org.melmevik.oneconfig.api.hud.v1.addCallback
import org.melmevik.oneconfig.api.hud.v1.addDependency
import org.melmevik.oneconfig.api.hud.v1.guiScreenWidth
import org.melmevik.oneconfig.api.hud.v1.hasBackground
import org.melmevik.oneconfig.api.hud.v1.scaledWidth
import org.melmevik.oneconfig.api.hud.v1.textChroma
import org.melmevik.oneconfig.api.hud.v1.textChromaSpeed
import org.melmevik.oneconfig.api.hud.v1.textColor
import org.melmevik.oneconfig.api.hud.v1.tree
import org.melmevik.oneconfig.api.hud.v1.updateAndRecalculate
import org.melmevik.oneconfig.api.hud.v1.clickRegion
import org.melmevik.oneconfig.api.hud.v1.hoverRegion
import org.melmevik.oneconfig.api.hud.v1.isClickRegionHovered
import org.melmevik.oneconfig.api.hud.v1.removeClickRegion
import org.melmevik.oneconfig.api.platform.v1.Platform
import org.melmevik.oneconfig.api.ui.v1.keybind.OneConfigKeybind
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.min

// the card shown while editing with no player
private val EXAMPLE = MediaInfo(
    player = "example",
    title = "Song Title",
    artist = "Artist",
    artUrl = null,
    playing = true,
    positionMs = 65_000L,
    lengthMs = 180_000L,
    canPrevious = true,
    canNext = true,
    canToggle = true,
)

// a keybind that sends command to the current player when allowed says it may
private fun mediaBind(command: MediaCommand, allowed: (MediaInfo) -> Boolean) =
    OneConfigKeybind { if (MediaService.current?.let(allowed) == true) MediaService.send(command) }

/**
 * The annotated properties below are the user options. Changing any display option marks the style
 * dirty through the callbacks registered in setup().
 */
class MediaHud : Hud(
    fileName = "media.json",
    name = "Media Player",
    category = Hud.Category.INFO,
) {
    /**
     * applySources() splits this on commas, trims each name and drops blank names before it
     * reaches MediaService.sources. For example, " a, ,b " becomes the two names "a" and "b".
     */
    @Text(title = "Sources", description = "Player names to show, comma separated. Empty shows all.")
    var sources: String = ""

    @Switch(title = "Clean Title", description = "Removes extras like \"(Official Video)\".")
    var cleanTitles: Boolean = true

    // display
    @Switch(title = "Show Album Art")
    var showAlbumArt: Boolean = true

    @Switch(title = "Concentric Album Art Corners", description = "Matches the art's corners to the background.")
    var concentricArt: Boolean = true

    @Slider(title = "Album Art Corner Radius", min = 0f, max = 19f, step = 1f)
    var artCornerRadius: Float = 6f

    /**
     * Index 1 ("Back and Forth") sets the bounce flag of the style and the reverse mode passed to
     * titleScrollOffset. Any other index loops.
     */
    @Dropdown(title = "Title Scroll", options = ["Loop", "Back and Forth"], description = "How long titles scroll.")
    var titleScroll = 0

    @Dropdown(title = "Button Style", options = ["Classic", "Material"], description = "Material adds circles behind the skip buttons.")
    var buttonStyle = 0

    @Switch(title = "Cutout Play / Pause Icon", description = "Lets the background show through the icon.")
    var cutoutGlyph: Boolean = false

    // seek bar
    @Dropdown(title = "Seek Bar Position", options = ["Below", "Above", "Hidden"], subcategory = "Seek Bar")
    var seekPosition = 0

    /**
     * Stored as a percent. cardStyle() divides it by 100, so 50 becomes the fraction 0.5.
     */
    @Slider(title = "Seek Bar Width", description = "Percent of the card's width.", min = 10f, max = 100f, step = 5f, subcategory = "Seek Bar")
    var seekWidth: Float = 100f

    @Dropdown(title = "Seek Bar Style", options = ["Rounded", "Square", "Wave"], subcategory = "Seek Bar")
    var seekStyle = 0

    @Switch(title = "Show Time", subcategory = "Seek Bar")
    var showTimes: Boolean = true

    // colors
    @Dropdown(
        title = "Accent Source",
        description = "Color of the play button and seek bar.",
        options = ["Accent Color", "Album Art", "Album Art Average"],
        subcategory = "Colors",
    )
    /**
     * Index 1 reads MediaService.artAccent and index 2 reads MediaService.artAverage. Index 0
     * leaves the state's accent null, so cardColors() falls back to accentColor.
     */
    var accentSource = 1

    @Color(title = "Accent Color", description = "Play button and seek bar.", subcategory = "Colors")
    var accentColor: PolyColor = PolyColor(0xFF7CE0A8.toInt())

    @Dropdown(
        title = "Text Color Source",
        description = "Color of the title, artist and time.",
        options = ["Text Color", "Custom", "Album Art", "Album Art Average"],
        subcategory = "Colors",
    )
    /**
     * Index 0 uses the hud text color and index 1 uses the three custom colors below. Indexes 2
     * and 3 take the album accent or the album average, adjusted by the two album text sliders. If
     * no album color is available, the hud text color is used.
     */
    var textSource = 0

    @Color(title = "Title Color", subcategory = "Colors")
    var titleColor: PolyColor = PolyColor(0xFFFFFFFF.toInt())

    @Color(title = "Artist Color", subcategory = "Colors")
    var artistColor: PolyColor = PolyColor(0x99FFFFFF.toInt())

    @Color(title = "Time Color", subcategory = "Colors")
    var timeColor: PolyColor = PolyColor(0x99FFFFFF.toInt())

    // album art text colors
    @Slider(title = "Album Text Saturation", description = "In percent.", min = 0f, max = 200f, step = 5f, subcategory = "Colors")
    var albumTextSaturation: Float = 100f

    /**
     * Divided by 100 and passed to adjustColor together with the saturation fraction, so -50
     * becomes -0.5.
     */
    @Slider(title = "Album Text Lightness", description = "Positive is lighter, negative is darker.", min = -100f, max = 100f, step = 5f, subcategory = "Colors")
    var albumTextLightness: Float = 0f

    /**
     * When this is off, the skip buttons follow the title color and the play / pause icon uses
     * PLAY_GLYPH.
     */
    @Switch(title = "Custom Control Colors", subcategory = "Colors")
    var customControls: Boolean = false

    @Color(title = "Skip Button Color", subcategory = "Colors")
    var controlColor: PolyColor = PolyColor(0xFFFFFFFF.toInt())

    /**
     * Starts as a copy of PLAY_GLYPH, the same color the icon uses when custom controls are off.
     */
    @Color(title = "Play / Pause Icon Color", subcategory = "Colors")
    var glyphColor: PolyColor = PLAY_GLYPH.copy()

    // background art
    @Switch(title = "Album Art Background", description = "Blurred album art behind the card.", subcategory = "Background")
    var artBackground: Boolean = false

    @Slider(title = "Album Art Blur", min = 0f, max = 20f, step = 1f, subcategory = "Background")
    var artBackgroundBlur: Float = 8f

    /**
     * Divided by 100 to give the backdrop's art alpha.
     */
    @Slider(title = "Album Art Opacity", min = 0f, max = 100f, step = 5f, subcategory = "Background")
    var artBackgroundOpacity: Float = 100f

    /**
     * When on, update() marks the hud offscreen whenever no screen is open, and shouldShow()
     * returns false at those times.
     */
    @Switch(title = "Only Show in GUIs", description = "Only shows while a screen like chat is open.", subcategory = "Visibility")
    var onlyInGuis: Boolean = false

    /**
     * Takes effect only together with onlyInGuis. The fade runs over 220 ms and is skipped while
     * editing.
     */
    @Switch(title = "Pop In Animation", description = "Fades the card in when a screen opens.", subcategory = "Visibility")
    var popIn: Boolean = true

    // keys
    @Keybind(title = "Play / Pause Key")
    var playPauseKey: OneConfigKeybind = mediaBind(MediaCommand.Toggle) { it.canToggle }

    /**
     * mediaBind sends the command only when a current player exists and reports that it can skip
     * forward; with no player, the null check makes the condition false.
     */
    @Keybind(title = "Next Track Key")
    var nextKey: OneConfigKeybind = mediaBind(MediaCommand.Next) { it.canNext }

    @Keybind(title = "Previous Track Key")
    var previousKey: OneConfigKeybind = mediaBind(MediaCommand.Previous) { it.canPrevious }

    // static size, backed by snapshot state
    private var _staticW: MutableState<Float> = mutableStateOf(0f)
    private var _staticH: MutableState<Float> = mutableStateOf(0f)

    /**
     * Reads and writes go through snapshot state, so Compose readers see size changes.
     */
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

    // state the renderer reads every frame
    private var card: MutableState<MediaCardState?> = mutableStateOf(null)
    private var style: MutableState<MediaCardStyle?> = mutableStateOf(null)
    /**
     * Fade amount from 0 to 1 handed to MediaCard, where 1 means fully shown.
     */
    private var pop: MutableFloatState = mutableFloatStateOf(1f)
    /**
     * Millisecond time the fade counts from. It is held at the current time while offscreen, so
     * the fade begins when a screen opens.
     */
    @Transient
    private var popStart = 0L
    // time of the last shouldShow() call, read by drawn()
    @Transient
    private var lastDrawCheck = 0L

    /**
     * Snapshot mirror of regionsDeclared. hoveredButton(), which is read inside Content(),
     * recomposes when regions appear or are removed.
     */
    private var regionsShown: MutableState<Boolean> = mutableStateOf(false)

    /**
     * Horizontal offset of the scrolling title, recomputed on every shown update from the time
     * elapsed since scrollStart.
     */
    private var scrollOffset: MutableFloatState = mutableFloatStateOf(0f)

    // update interval in nanoseconds
    @Transient
    private var updateStepNs = 16_000_000L

    /**
     * False for the example card. nextStepNs() schedules position steps only for a live player.
     */
    @Transient
    private var livePosition = false

    /**
     * Inputs of the last shownText() call. A change in any of them recomputes shownTitleText and
     * shownArtistText.
     */
    @Transient
    private var textTitle: String? = null
    @Transient
    private var textArtist: String? = null
    @Transient
    private var textClean = false
    @Transient
    private var textCase = 0
    /**
     * These keep the same String instances until their inputs change, which lets read() and
     * measure() compare them with ===.
     */
    @Transient
    private var shownTitleText: String = ""
    @Transient
    private var shownArtistText: String = ""
    /**
     * Key of the width cache in measure(). The null titles and the -1 revision make the first call
     * measure.
     */
    @Transient
    private var measuredTitle: String? = null
    @Transient
    private var measuredArtist: String? = null
    @Transient
    private var measuredFont: String? = null
    @Transient
    private var measuredRevision = -1
    @Transient
    private var measuredTitleWidth = 0f
    @Transient
    private var measuredTextWidth = 0f

    /**
     * Set by every display-option callback and by onCloned(). It forces cachedStyle() to rebuild
     * once, because most options are not among the inputs it compares.
     */
    @Transient
    private var styleDirty = true
    /**
     * NaN never compares equal, so the first comparison against this key fails and the style is
     * built.
     */
    @Transient
    private var styleArtRadius = Float.NaN
    @Transient
    private var styleAlbum: Int? = null
    @Transient
    private var styleAccent: Int? = null
    @Transient
    private var styleTextColor = 0
    @Transient
    private var styleTextChroma = false
    @Transient
    private var styleTextChromaSpeed = Float.NaN

    /**
     * Last placed region geometry plus the enabled mask. syncButtons() re-registers the regions
     * only when one of these differs. The NaN and -1 start values match no real input.
     */
    @Transient
    private var regionsDeclared = false
    @Transient
    private var regionScale = Float.NaN
    @Transient
    private var regionPadLeft = Float.NaN
    @Transient
    private var regionPadTop = Float.NaN
    @Transient
    private var regionTextWidth = Float.NaN
    @Transient
    private var regionShowArt = false
    @Transient
    private var regionSeek = -1
    @Transient
    private var regionEnabled = -1
    /**
     * Millisecond time the current title started scrolling. Only trackTitle() resets it.
     */
    @Transient
    private var scrollStart = 0L
    @Transient
    private var scrollTitle: String? = null
    /**
     * Whether the last update() found onlyInGuis on and no screen open.
     */
    @Transient
    private var offscreen = false
    /**
     * Eased playback position in milliseconds, kept as a Double so that sub-millisecond easing
     * accumulates. shownAt holds the time of the last smoothPosition() call, and shownTitle the
     * title it was computed for.
     */
    @Transient
    private var shownPosition = 0.0
    @Transient
    private var shownAt = 0L
    @Transient
    private var shownTitle: String? = null
    /**
     * Makes sure each hud acquires MediaService at most once, and that release() only follows an
     * acquire.
     */
    @Transient
    private var acquired = false

    /**
     * Places the card one unit in from the right edge of the GUI screen and 53 units down.
     */
    override fun defaultPosition() = Pair(HudManager.guiScreenWidth - scaledWidth - 1f, 53f)
    override fun showByDefault() = true

    override fun canMergeBackground() = true

    override fun setup() {
        super.setup()

        // defaults for the static size
        tree?.getProp("staticW")?.addMetadata("default", naturalWidth())
        // The current natural size becomes the default of the static size options. If no card is
        // stored yet, naturalWidth() may call read().
        tree?.getProp("staticH")?.addMetadata("default", naturalHeight())

        // option visibility
        showWhen("artCornerRadius") { !concentricArt }
        // The custom text colors show only for the Custom source. The album text sliders show only
        // for the two album sources. In both cases the options are hidden, not disabled,
        // otherwise.
        for (key in listOf("titleColor", "artistColor", "timeColor")) showWhen(key, hide = true) { textSource == 1 }
        for (key in listOf("albumTextSaturation", "albumTextLightness")) showWhen(key, hide = true) { textSource == 2 || textSource == 3 }
        // Both colors are disabled while customControls is off. The icon color additionally needs
        // cutoutGlyph off.
        for (key in listOf("controlColor", "glyphColor")) showWhen(key) { customControls && (key != "glyphColor" || !cutoutGlyph) }
        for (key in listOf("artBackgroundBlur", "artBackgroundOpacity")) showWhen(key) { artBackground }
        showWhen("popIn") { onlyInGuis }

        // Non-real huds stop here. They register no callbacks, leave MediaService.sources alone
        // and never acquire the service.
        if (!isReal()) return

        // every display option invalidates the cached style
        for (key in listOf(
            "cleanTitles", "showAlbumArt", "concentricArt", "artCornerRadius", "titleScroll",
            "buttonStyle", "cutoutGlyph", "seekPosition", "seekWidth", "seekStyle", "showTimes",
            "accentSource", "accentColor", "textSource", "titleColor", "artistColor", "timeColor",
            "albumTextSaturation", "albumTextLightness", "customControls", "controlColor",
            "glyphColor", "artBackground", "artBackgroundBlur", "artBackgroundOpacity",
            "onlyInGuis", "popIn",
        )) {
            // Marking the style dirty before recalculating makes the next cachedStyle() rebuild
            // the style instead of returning the cached one.
            addCallback(key) {
                styleDirty = true
                updateAndRecalculate()
            }
        }

        // The sources are pushed once at setup, then again whenever the option changes.
        applySources()
        addCallback("sources") { applySources() }

        if (!acquired) {
            acquired = true
            MediaService.acquire()
        }
    }

    private fun applySources() {
        MediaService.sources = sources
            .split(',')
            .map { it.trim() }
            .filter { it.isNotEmpty() }
    }

    // shows the option while `condition` holds
    // hide false disables it otherwise, hide true hides it
    private fun showWhen(key: String, hide: Boolean = false, condition: () -> Boolean) {
        val hidden = if (hide) Property.Display.HIDDEN else Property.Display.DISABLED
        // The condition is evaluated by the dependency. True shows the option; false hides or
        // disables it, depending on hide.
        addDependency(key, null) { if (condition()) Property.Display.SHOWN else hidden }
    }

    // releases the media service and clears the click regions
    override fun remove() {
        // Regions are removed first. The service is then released only if this hud acquired it.
        // shownWidth drops to 0 so that readers of it no longer see this card's width.
        clearButtons()
        if (acquired) MediaService.release()
        acquired = false
        shownWidth = 0f
    }

    /**
     * Order matters here. Pop and offscreen are settled first, then read() builds the state.
     * trackTitle() runs before the offscreen return, so a title change while hidden still restarts
     * the scroll. Measuring, style, regions and the next interval follow. The result is true only
     * when the card or style changed.
     */
    override fun update(): Boolean {
        val now = System.currentTimeMillis()
        val wasOffscreen = offscreen
        offscreen = onlyInGuis && !screenOpen()
        if (offscreen) {
            // While offscreen, popStart tracks the clock, so the fade measures from the last
            // hidden update.
            popStart = now
        } else if (wasOffscreen) {
            // the pop starts at most one frame ago
            popStart = maxOf(popStart, now - 16L)
        }
        // Elapsed time divided by 220, clamped to 0..1. For example, 110 ms after the screen
        // opens, pop is 0.5. pop stays at 1 when the fade does not apply or while editing.
        pop.floatValue = if (!onlyInGuis || !popIn || HudManager.isEditing()) 1f
        else ((now - popStart) / 220f).coerceIn(0f, 1f)

        val next = read()

        // width other huds read, 0 while nothing is shown
        if (isReal()) shownWidth = if (!hidden && next != null) scaledWidth else 0f

        // Passing null when nothing is playing also counts as a title change.
        trackTitle(next?.title, now)

        if (offscreen) {
            updateStepNs = 100_000_000L // slow polling while hidden
            // card and style keep their last values while offscreen, and nothing is reported as
            // changed.
            return false
        }

        val nextOffset: Float
        val scrolling: Boolean
        if (next == null) {
            scrolling = false
            nextOffset = 0f
        } else {
            measure(next)
            // The title scrolls when its measured width exceeds the available text width. That
            // width is the one derived from the static size, or MediaCardLayout.MAX_TEXT_WIDTH
            // otherwise.
            scrolling = measuredTitleWidth > if (isStatic) cardTextWidth(next) else MediaCardLayout.MAX_TEXT_WIDTH
            // The offset depends on the time since scrollStart, so it restarts with each new
            // title.
            nextOffset = titleScrollOffset(measuredTitleWidth, if (isStatic) cardTextWidth(next) else MediaCardLayout.MAX_TEXT_WIDTH, now - scrollStart, titleScroll == 1)
        }
        scrollOffset.floatValue = nextOffset
        val nextStyle = next?.let { cachedStyle(it) }
        // The comparison uses equals. read() and cachedStyle() return their previous instances
        // when nothing changed, so a quiet frame reports no change.
        val styleChanged = next != card.value || nextStyle != style.value
        card.value = next
        style.value = nextStyle
        // Runs after card is stored, because activate() later reads card.value.
        syncButtons(next)
        // A change, a scrolling title or an unfinished fade keeps updates at roughly frame rate
        // (16 ms).
        updateStepNs = nextStepNs(next, styleChanged || scrolling || pop.floatValue < 1f)
        return styleChanged
    }

    private fun nextStepNs(state: MediaCardState?, animating: Boolean): Long {
        if (animating || HudManager.isEditing()) return 16_000_000L
        // Polls every 100 ms when there is nothing to tick: no card, the example card, a paused
        // player or a hidden seek bar.
        if (state == null || !livePosition || !state.playing || seekPosition == SEEK_HIDDEN) return 100_000_000L
        // the wave animates every frame
        if (seekStyle == SEEK_WAVE) return 16_000_000L
        // wake up when the shown position reaches its next step
        return msUntilNextStep(shownPosition, state.lengthMs).coerceIn(16, 100) * 1_000_000L
    }

    /**
     * Milliseconds until the displayed position crosses its next step or whole second. For
     * position 65400.3 in a 180000 ms track, step = 90, second = 400, next = min(65400-40+90,
     * 66000) = 65450, and the result is ceil(49.7) = 50. nextStepNs() then clamps this to 16..100
     * ms.
     */
    private fun msUntilNextStep(position: Double, lengthMs: Long): Long {
        val ms = position.toLong()
        // At or past the end there is no further step. Long.MAX_VALUE is clamped to the 100 ms
        // ceiling.
        if (lengthMs > 0 && ms >= lengthMs) return Long.MAX_VALUE
        // The step is 1/2000 of the track length, kept within 1..250 ms. An unknown length (0 or
        // less) steps once per second.
        val step = if (lengthMs > 0) (lengthMs / 2_000L).coerceIn(1, 250) else 1_000L
        val second = ms % 1_000L
        var next = minOf(ms - second % step + step, ms - second + 1_000L)
        if (lengthMs > 0) next = minOf(next, lengthMs)
        return ceil(next - position).toLong()
    }

    // caches the title and text widths until the text, font or font revision changes
    private fun measure(state: MediaCardState) {
        val font = cardFont()
        val revision = FontManager.revision
        // Title and artist are compared by identity, which holds because shownText() keeps the
        // same instances while their inputs are unchanged.
        if (state.title === measuredTitle
            && state.artist === measuredArtist
            && font == measuredFont
            && revision == measuredRevision
        ) return
        measuredTitle = state.title
        measuredArtist = state.artist
        measuredFont = font
        measuredRevision = revision
        measuredTitleWidth = titleWidth(state.title, font)
        // The artist width is combined with the already measured title width, so the title must be
        // measured first.
        measuredTextWidth = textWidth(measuredTitleWidth, state.artist, font)
    }

    // the scroll restarts whenever the title changes
    private fun trackTitle(title: String?, now: Long) {
        // A change of title restarts scrolling from the current time.
        if (title == scrollTitle) return
        scrollTitle = title
        scrollStart = now
    }

    override fun updateFrequency(): Long {
        // the screen opened or closed since the last update
        if (onlyInGuis && offscreen == screenOpen()) return -1L

        return updateStepNs
    }

    override fun shouldShow(): Boolean {
        // drawn() uses this time to decide whether clicks count.
        lastDrawCheck = System.nanoTime()
        return card.value != null && (!onlyInGuis || screenOpen())
    }

    /**
     * True while the hud is visible and shouldShow() was called within the last 200 ms.
     */
    private fun drawn(): Boolean =
        isVisible.value && System.nanoTime() - lastDrawCheck < 200_000_000L

    private fun read(): MediaCardState? {
        // Non-real huds always show the example card. A real hud falls back to the example only
        // while editing with no player.
        val source = if (isReal()) MediaService.current else EXAMPLE
        val data = source ?: if (HudManager.isEditing()) EXAMPLE else return null
        // Compared by reference, so only the EXAMPLE object itself counts as not live.
        livePosition = data !== EXAMPLE

        // The example keeps its fixed 65 s position. Live positions are eased first, then stepped.
        val position = if (data === EXAMPLE) data.positionMs else steppedPosition(smoothPosition(data), data)
        shownText(data.title, data.artist)

        val title = shownTitleText
        val artist = shownArtistText

        // art only comes from a live player
        val art = if (isReal() && source != null) MediaService.art else null
        val accent = when (accentSource) {
            1 -> albumColor(average = false)
            2 -> albumColor(average = true)
            else -> null
        }
        // reuse the previous state when nothing changed
        val previous = card.value
        // Identity checks on title, artist and art, plus a stepped position, let consecutive
        // frames return the same instance. update() then sees no change.
        if (previous != null
            && previous.title === title
            && previous.artist === artist
            && previous.playing == data.playing
            && previous.positionMs == position
            && previous.lengthMs == data.lengthMs
            && previous.canPrevious == data.canPrevious
            && previous.canNext == data.canNext
            && previous.canToggle == data.canToggle
            && previous.art === art
            && previous.artAccent == accent
        ) return previous

        return MediaCardState(
            title = title,
            artist = artist,
            playing = data.playing,
            positionMs = position,
            lengthMs = data.lengthMs,
            canPrevious = data.canPrevious,
            canNext = data.canNext,
            canToggle = data.canToggle,
            art = art,
            artAccent = accent,
        )
    }

    // caches the cleaned and cased text
    private fun shownText(title: String, artist: String) {
        // The cleaned and cased strings are rebuilt only when the raw text, cleanTitles or the
        // case setting changes.
        val case = caseType
        if (title == textTitle && artist == textArtist && cleanTitles == textClean && case == textCase) return
        textTitle = title
        textArtist = artist
        textClean = cleanTitles
        textCase = case
        shownTitleText = applyCase(if (cleanTitles) cleanTitle(title) else title)
        shownArtistText = applyCase(artist)
    }

    /**
     * Returns null for non-real huds and when no player is present.
     */
    private fun albumColor(average: Boolean): Int? {
        if (!isReal() || MediaService.current == null) return null
        return if (average) MediaService.artAverage else MediaService.artAccent
    }

    private fun cachedStyle(state: MediaCardState): MediaCardStyle {
        // The art radius depends on the card scale, so a static size change also invalidates the
        // cached style.
        val artRadius = artRadius(getCardScale())
        val album = textAlbumColor()
        // Non-real huds never reuse the cached style. A real hud reuses it only while it is not
        // dirty and every compared input is unchanged.
        val cached = style.value
        val textColor = textColor
        val textChroma = textChroma
        val textChromaSpeed = textChromaSpeed

        // reuse the cached style while none of its inputs changed
        if (isReal()
            && !styleDirty
            && cached != null
            && artRadius == styleArtRadius
            && album == styleAlbum
            && state.artAccent == styleAccent
            && textColor == styleTextColor
            && textChroma == styleTextChroma
            && textChromaSpeed == styleTextChromaSpeed
        ) return cached

        // Records the inputs the new style is built from, for the next comparison.
        styleDirty = false
        styleArtRadius = artRadius
        styleAlbum = album
        styleAccent = state.artAccent
        styleTextColor = textColor
        styleTextChroma = textChroma
        styleTextChromaSpeed = textChromaSpeed
        return cardStyle(state, artRadius, album)
    }

    private fun cardStyle(state: MediaCardState, artRadius: Float, album: Int?): MediaCardStyle =
        MediaCardStyle(
            showArt = showAlbumArt,
            showTimes = showTimes,
            seekPosition = seekPosition,
            seekWidth = seekWidth / 100f,
            seekStyle = seekStyle,
            buttonStyle = buttonStyle,
            cutoutGlyph = cutoutGlyph,
            bounce = titleScroll == 1,
            artRadius = artRadius,
            colors = cardColors(state, album),
        )

    private fun textAlbumColor(): Int? = when (textSource) {
        2 -> albumColor(false)
        3 -> albumColor(true)
        else -> null
    }

    /**
     * Title, artist and time share one base color unless the Custom source is chosen. The artist
     * and time versions are dimmed by DIM_ALPHA.
     */
    private fun cardColors(state: MediaCardState, album: Int?): MediaCardColors {
        // Saturation and lightness are passed as fractions, so 100% and 0 become 1.0 and 0.0.
        val albumText = album?.let { PolyColor(adjustColor(it, albumTextSaturation / 100f, albumTextLightness / 100f)) }
        val textBase: PolyColor = albumText ?: textPolyColor
        val textCustom = textSource == 1
        val titleColor = if (textCustom) this.titleColor else textBase
        val artistColor = if (textCustom) this.artistColor else textBase.multiplyAlpha(DIM_ALPHA)
        val timeColor = if (textCustom) this.timeColor else textBase.multiplyAlpha(DIM_ALPHA)
        // Without custom controls, the skip buttons match the title color.
        val controlColor = if (customControls) this.controlColor else titleColor
        val glyphColor = if (customControls) this.glyphColor else PLAY_GLYPH
        // The state's album accent takes priority. It is null when accentSource is 0 or no album
        // color exists.
        val accent = state.artAccent?.let { PolyColor(it) } ?: accentColor
        return MediaCardColors(titleColor, artistColor, timeColor, controlColor, glyphColor, accent)
    }

    // the wave style keeps the smooth position
    private fun steppedPosition(positionMs: Long, info: MediaInfo): Long {
        // Stepping applies only while playing and when the seek style is not wave.
        return if (seekStyle != SEEK_WAVE && info.playing) stepPosition(positionMs, info.lengthMs) else positionMs
    }

    /**
     * Eases toward the position the player reports so that the bar moves steadily between reports.
     */
    private fun smoothPosition(info: MediaInfo): Long {
        val now = System.currentTimeMillis()
        val target = info.positionAt(now)
        // Elapsed time is clamped to 0..1000 ms, so a clock jump or a long gap advances by at most
        // one second.
        val dt = (now - shownAt).coerceIn(0L, 1_000L).toDouble()
        shownAt = now

        // Snaps straight to the target on a new title, when paused, or when the target is more
        // than 2 s away (a seek).
        val newSong = info.title != shownTitle || !info.playing || abs(target - shownPosition) > 2_000.0
        shownTitle = info.title
        if (newSong) {
            shownPosition = target.toDouble()
        } else {
            // advance by the elapsed time and ease toward the reported position, never moving backwards
            val predicted = shownPosition + dt
            // Example: shownPosition 1000, dt 16, target 1030. The predicted value is 1016, and
            // the blend adds 14·(1-e^-0.064) ≈ 0.87, giving about 1016.87. max() stops any
            // backward step.
            shownPosition = max(predicted + (target - predicted) * (1.0 - exp(-dt / 250.0)), shownPosition)
        }
        // The position never passes a known track length.
        if (info.lengthMs > 0) shownPosition = shownPosition.coerceAtMost(info.lengthMs.toDouble())
        return shownPosition.toLong()
    }

    /**
     * Static sizing applies only when it is enabled and both stored dimensions are positive.
     */
    private val isStatic get() = staticWidth && staticW > 0f && staticH > 0f

    /**
     * The 0.01 floor keeps the scale usable as a divisor.
     */
    private fun getBaseScale() = textScale.coerceAtLeast(0.01f)

    // a static size scales the card to fit its height
    private fun getCardScale(): Float {
        // In the static case, the scale fits the card height plus 12 layout units into the height
        // left after vertical padding.
        if (!isStatic) return getBaseScale()
        val inner = staticH - padTop - padBottom
        return (inner / (MediaCardLayout.height(seekPosition) + 12f)).coerceAtLeast(0.01f)
    }

    private fun naturalWidth(): Float {
        // Uses the stored card if there is one, otherwise builds one through read(). read() also
        // updates the text and position caches.
        val state = card.value ?: read() ?: return 0f
        val text = textWidth(state, cardFont())
        return padLeft + padRight + (MediaCardLayout.width(showAlbumArt, text) + 12f) * getBaseScale()
    }

    /**
     * Height depends only on the seek bar position and the base scale, not on the card content.
     */
    private fun naturalHeight(): Float =
        padTop + padBottom + (MediaCardLayout.height(seekPosition) + 12f) * getBaseScale()

    // shared by the card, the title scroll and the button regions
    private fun cardTextWidth(state: MediaCardState): Float {
        if (!isStatic) {
            measure(state)
            return measuredTextWidth
        }
        // The static width is converted to card units by dividing by the scale. 12 units are then
        // removed, along with the art column's text offset. The result never drops below
        // MediaCardLayout.MIN_TEXT_WIDTH.
        val inner = (staticW - padLeft - padRight) / getCardScale() - 12f
        return (inner - MediaCardLayout.textX(showAlbumArt)).coerceAtLeast(MediaCardLayout.MIN_TEXT_WIDTH)
    }

    // concentric radius: the background radius minus the padding and inset gap
    private fun artRadius(scale: Float): Float {
        if (!concentricArt) return artCornerRadius
        if (!hasBackground()) return MediaCardLayout.ART_RADIUS
        // Example: with padLeft 4, padTop 6 and scale 2, the gap is 2 + INSET card units, and the
        // radius is bgRadius/2 minus that gap, floored at 0.
        val gap = min(padLeft, padTop) / scale + MediaCardLayout.INSET
        return (bgRadius / scale - gap).coerceAtLeast(0f)
    }

    private fun cardFont(): String? = if (font == Font.Minecraft) null else poppinsFontName

    /**
     * Any open screen counts, chat included.
     */
    private fun screenOpen() = Platform.screen().current() != null

    // click regions for the enabled buttons, hover regions for the others
    private fun syncButtons(state: MediaCardState?) {
        // Regions exist only for a real, non-hidden hud with a card.
        if (!isReal() || state == null || hidden) {
            clearButtons()
            return
        }
        val scale = getCardScale()
        val textWidth = cardTextWidth(state)
        val originX = padLeft
        val originY = padTop
        val showArt = showAlbumArt
        val seekPos = seekPosition
        // One bit per button index. If previous and toggle are allowed but next is not, the mask
        // is 0b011 = 3.
        val enabled = (0..2).fold(0) { mask, button -> if (enabled(state, button)) mask or (1 shl button) else mask }
        // Skips re-registering the regions while geometry and the enabled buttons are unchanged.
        if (regionsDeclared
            && scale == regionScale
            && originX == regionPadLeft
            && originY == regionPadTop
            && textWidth == regionTextWidth
            && showArt == regionShowArt
            && seekPos == regionSeek
            && enabled == regionEnabled
        ) return
        regionScale = scale
        regionPadLeft = originX
        regionPadTop = originY
        regionTextWidth = textWidth
        regionShowArt = showArt
        regionSeek = seekPos
        regionEnabled = enabled
        // Button boxes are in card units. They are scaled, then offset by the padding and the
        // scaled inset into hud coordinates.
        val inset = MediaCardLayout.INSET * scale
        for (button in 0..2) {
            val box = MediaCardLayout.buttonBounds(button, showArt, textWidth, seekPos)
            val bx = originX + inset + box.left * scale
            val by = originY + inset + box.top * scale
            val bw = box.width * scale
            val bh = box.height * scale
            if (enabled and (1 shl button) != 0) {
                // Enabled buttons get a click region that calls activate(). Disabled ones keep a
                // hover region under the same id.
                clickRegion(BUTTON_REGIONS[button], bx, by, bw, bh, true, CLICK_BUTTONS, Long.MAX_VALUE) { activate(button) }
            } else {
                hoverRegion(BUTTON_REGIONS[button], bx, by, bw, bh, true, Long.MAX_VALUE)
            }
        }
        // regionsShown changes only on the first declaration, so hover reads recompose once rather
        // than on every re-placement.
        if (!regionsDeclared) {
            regionsDeclared = true
            regionsShown.value = true
        }
    }

    private fun clearButtons() {
        // Nothing to remove unless syncButtons() declared regions.
        if (!regionsDeclared) return
        regionsDeclared = false
        for (id in BUTTON_REGIONS) removeClickRegion(id)
        regionsShown.value = false
    }

    // highest index wins on overlap
    private fun hoveredButton(): Int {
        // Returns -1 when no regions are declared or none is hovered.
        if (!regionsShown.value) return -1
        var over = -1
        for (button in 0..2) if (isClickRegionHovered(BUTTON_REGIONS[button])) over = button
        return over
    }

    private fun enabled(state: MediaCardState, button: Int): Boolean = when (button) {
        BUTTON_PREVIOUS -> state.canPrevious
        BUTTON_TOGGLE -> state.canToggle
        BUTTON_NEXT -> state.canNext
        else -> false
    }

    /**
     * The capability is checked again here, because the card may have changed since the regions
     * were placed.
     */
    private fun activate(button: Int) {
        val state = card.value ?: return
        // ignore clicks while the card isn't drawn
        if (!drawn()) return
        when (button) {
            BUTTON_PREVIOUS -> if (state.canPrevious) MediaService.send(MediaCommand.Previous)
            BUTTON_TOGGLE -> if (state.canToggle) MediaService.send(MediaCommand.Toggle)
            BUTTON_NEXT -> if (state.canNext) MediaService.send(MediaCommand.Next)
        }
    }

    @Composable
    override fun Content() {
        // Draws nothing until update() has stored both a card and a style.
        val state = card.value ?: return
        val cardStyle = style.value ?: return
        val scale = getCardScale()
        val inset = MediaCardLayout.INSET * scale
        val width = cardTextWidth(state)
        val backdrop = backdrop(state, cardStyle, scale, inset, width)

        // a backdrop paints its own background
        val box: PolyModifier = if (backdrop != null) PolyModifier else hudBackground()
        // A static size fixes the box. The scaled inset is added to every side of the padding.
        val modifier = box
            .run { if (isStatic) size(staticW, staticH) else this }
            .padding(padLeft + inset, padTop + inset, padRight + inset, padBottom + inset)
        NodeBox(modifier) {
            MediaCard(
                state = state,
                style = cardStyle,
                fontName = cardFont(),
                shadow = showShadow,
                hovered = hoveredButton(),
                scrollOffset = scrollOffset.floatValue,
                scale = scale,
                textWidth = width,
                backdrop = backdrop,
                pop = pop.floatValue,
            )
        }
    }

    // null without an art background or pop in, or when a merged background can't take the art
    private fun backdrop(
        state: MediaCardState,
        style: MediaCardStyle,
        scale: Float,
        inset: Float,
        textWidth: Float,
    ): MediaCardBackdrop? {
        // A backdrop is needed only for an art background or for the pop fade.
        if (!artBackground && !(onlyInGuis && popIn)) return null
        // When the background is merged, a missing merge piece means no backdrop. A merged piece
        // without art to draw also returns null.
        val merged = if (bgMerged) mediaMergePiece(padLeft + inset, padTop + inset, scale) ?: return null else null
        if (merged != null && (!artBackground || state.art == null)) return null
        // outer size of the hud
        val width = if (isStatic) staticW else padLeft + padRight + 2f * inset + MediaCardLayout.width(style.showArt, textWidth) * scale
        val height = if (isStatic) staticH else padTop + padBottom + 2f * inset + MediaCardLayout.height(style.seekPosition) * scale
        // hud origin in card units
        val left = -(padLeft + inset) / scale
        // Negative offsets place the rectangle's origin at the hud's top-left corner, expressed in
        // card units.
        val top = -(padTop + inset) / scale
        // Only an unmerged card with a visible background paints its own fill.
        val drawFill = merged == null && showBackground && hasBackground()
        val rect = Rect.makeXYWH(left, top, width / scale, height / scale)
        // Rounded only when there is a fill or art to clip; otherwise the radius is 0.
        val frameRadius = if (drawFill || artBackground) bgRadius / scale else 0f
        return MediaCardBackdrop(
            bounds = rect,
            radius = frameRadius,
            color = if (drawFill) bgPolyColor else null,
            art = if (artBackground) state.art else null,
            artBlur = artBackgroundBlur,
            artAlpha = artBackgroundOpacity / 100f,
            artBounds = merged?.artBounds ?: rect,
            roundedCorners = merged?.roundedCorners ?: ALL_CORNERS,
        )
    }

    companion object {
        // width of the real hud, 0 while nothing is shown
        @Volatile
        internal var shownWidth = 0f

        // click region ids, indexed by button
        private val BUTTON_REGIONS = listOf("media_previous", "media_toggle", "media_next")

        /**
         * Both left and right clicks activate a button.
         */
        private val CLICK_BUTTONS = setOf(HudMouseButton.Left, HudMouseButton.Right)
    }

    /**
     * The same step can be seen in each reset: values return to their start state so the next
     * update rebuilds every cache.
     */
    override fun onCloned() {
        // fresh state so the clone doesn't share it with the original hud
        _staticW = mutableStateOf(_staticW.value)
        _staticH = mutableStateOf(_staticH.value)
        card = mutableStateOf(null)
        style = mutableStateOf(null)
        pop = mutableFloatStateOf(1f)
        popStart = 0L
        regionsShown = mutableStateOf(false)
        scrollOffset = mutableFloatStateOf(0f)
        updateStepNs = 16_000_000L
        livePosition = false
        textTitle = null
        textArtist = null
        textClean = false
        textCase = 0
        shownTitleText = ""
        shownArtistText = ""
        measuredTitle = null
        measuredArtist = null
        measuredFont = null
        measuredRevision = -1
        measuredTitleWidth = 0f
        measuredTextWidth = 0f
        styleDirty = true
        styleArtRadius = Float.NaN
        styleAlbum = null
        styleAccent = null
        styleTextColor = 0
        styleTextChroma = false
        styleTextChromaSpeed = Float.NaN
        regionsDeclared = false
        regionScale = Float.NaN
        regionPadLeft = Float.NaN
        regionPadTop = Float.NaN
        regionTextWidth = Float.NaN
        regionShowArt = false
        regionSeek = -1
        regionEnabled = -1
        scrollStart = 0L
        scrollTitle = null
        offscreen = false
        shownPosition = 0.0
        shownAt = 0L
        shownTitle = null
        // Cleared so that the clone's setup() acquires the service for itself and its remove()
        // releases only what it acquired.
        acquired = false
    }
}
