package org.melmevik.evergreenhud.client.hud.battery

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import org.melmevik.compose.composables.NodeBox
import org.melmevik.compose.composables.NodeMcText
import org.melmevik.compose.composables.NodeRow
import org.melmevik.compose.composables.NodeText
import org.melmevik.compose.composables.PolyModifier
import org.melmevik.compose.composables.align
import org.melmevik.compose.composables.height
import org.melmevik.compose.composables.margin
import org.melmevik.compose.composables.padding
import org.melmevik.compose.composables.size
import org.melmevik.compose.layout.PolyAlign
import org.melmevik.compose.render.PolyColor
import org.melmevik.compose.render.PolyFont
import org.melmevik.evergreenhud.client.utils.applyCase
import org.melmevik.evergreenhud.client.utils.capHeight
import org.melmevik.evergreenhud.client.utils.battery.Battery
import org.melmevik.oneconfig.api.config.v1.annotations.Color
import org.melmevik.oneconfig.api.config.v1.annotations.Slider
import org.melmevik.oneconfig.api.config.v1.annotations.Switch
import org.melmevik.oneconfig.api.hud.v1.Font
import org.melmevik.oneconfig.api.hud.v1.Hud
import org.melmevik.oneconfig.api.hud.v1.HudManager
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/**
 * Shows the active [Battery] backend: a battery icon, optionally followed by the
 * percentage and the estimated time until empty. The icon's fill highlights
 * charging, low battery and battery saver.
 *
 * The platform backend is acquired while this HUD is set up and released when it
 * is removed.
 */
class BatteryHud : Hud(
    fileName = "battery.json",
    name = "Battery",
    category = Hud.Category.INFO,
) {

    @Switch(title = "Show Percentage")
    var showPercentage: Boolean = true

    @Switch(
        title = "Show Time Remaining",
        description = "Estimated time left while running on battery.",
    )
    var showTimeRemaining: Boolean = false

    @Switch(title = "Hide While Charging")
    var hideWhileCharging: Boolean = false

    @Slider(title = "Low Battery Threshold", min = 5f, max = 50f, step = 5f)
    var lowThreshold: Int = 20

    @Color(title = "Charging Color")
    var chargingColor: PolyColor = PolyColor(0xFF34C759.toInt())

    @Color(title = "Battery Saver Color")
    var saverColor: PolyColor = PolyColor(0xFFFFCC00.toInt())

    @Color(title = "Low Battery Color")
    var lowColor: PolyColor = PolyColor(0xFFFF453A.toInt())

    /**
     * What is currently drawn — the rendered percentage + charging state + time
     * text, or `null` when nothing should show (no battery, or hidden while
     * charging). Compared by [update] so the HUD stays still while the battery
     * hasn't visibly changed.
     */
    private var display: MutableState<Display?> = mutableStateOf(null)

    /** Whether the platform backend has been acquired by this HUD. */
    private var acquired: Boolean = false

    override fun defaultPosition(): Pair<Float, Float> = 0.0f to 0.0f

    override fun canMergeBackground(): Boolean = true

    override fun setup() {
        super.setup()
        // Preview instances stop here, so they register no change listeners and never acquire the
        // battery backend.
        if (!isReal()) return

        // These strings must match the property names exactly; renaming a field without updating
        // this list stops its changes from refreshing the HUD.
        listOf(
            "showPercentage",
            "showTimeRemaining",
            "hideWhileCharging",
            "lowThreshold",
            "chargingColor",
            "saverColor",
            "lowColor",
        ).forEach(::updateWhenChanged)

        // Repeated setup calls acquire only once, keeping each acquire paired with the single
        // release in remove.
        if (!acquired) {
            acquired = true
            Battery.acquire()
        }
    }

    override fun remove() {
        // Only an instance that acquired releases, so a HUD that was never set up cannot unbalance
        // the backend.
        if (acquired) Battery.release()
        acquired = false
    }

    /**
     * Samples the battery and compares the result against what is on screen.
     * Only reports a change when the displayed state differs.
     */
    override fun update(): Boolean {
        // Keeps the current display untouched until the backend delivers its first reading.
        if (isReal() && Battery.latest == null) return false
        val next = read()
        // Display is a data class, so this compares every field and a redraw only happens on a
        // visible difference.
        if (next == display.value) return false
        display.value = next
        return true
    }

    /**
     * Samples once a second; while a real HUD has no battery data yet, it asks
     * again on the next frame.
     */
    override fun updateFrequency(): Long = when {
        !isReal() || Battery.latest != null -> 1.toDuration(DurationUnit.SECONDS).inWholeNanoseconds
        else -> -1L
    }

    /** The HUD renders only once a line is actually displayed. */
    override fun shouldShow(): Boolean = display.value != null

    /** Resolves the line to show from the active battery (or the example one). */
    private fun read(): Display? {
        // Outside the editor an unknown battery shows nothing; the editor previews
        // the example battery instead.
        val live = if (isReal()) Battery.latest ?: Battery.UnknownBattery else EXAMPLE
        // An unknown battery shows nothing in play but falls back to the example while editing.
        val battery = if (live !is Battery.UnknownBattery) {
            live
        } else {
            if (!HudManager.isEditing()) return null
            EXAMPLE
        }
        // The editor ignores this option so the preview stays visible.
        if (hideWhileCharging && battery.isCharging && !HudManager.isEditing()) return null

        // Clamping keeps the text and the threshold test within 0–100, e.g. a reading of 105 shows
        // "100%".
        val percent = battery.percentages.coerceIn(0, 100)

        // Charging wins, then a low charge, then battery saver; nothing otherwise,
        // leaving the icon in the text colour.
        val fill = when {
            battery.isCharging -> chargingColor
            // Inclusive, so with the default threshold of 20 a 20% charge already uses the low
            // colour.
            percent <= lowThreshold -> lowColor
            battery.isBatterySaverEnabled -> saverColor
            else -> null
        }

        val text = buildString {
            if (showPercentage) append(percent).append('%')
            // Time is left out while charging, and whenever the backend reports zero or less
            // seconds.
            if (showTimeRemaining && !battery.isCharging) {
                val seconds = battery.secondsLeft
                if (seconds > 0) {
                    // The space appears only when a percentage precedes the time.
                    if (isNotEmpty()) append(' ')
                    append(formatRemaining(seconds))
                }
            }
        }

        return Display(percent = percent, charging = battery.isCharging, fill = fill, text = text)
    }

    /** Formats a second count as e.g. "2h 8m"; hours fall away under an hour. */
    private fun formatRemaining(seconds: Int): String {
        // For example, 8040 seconds gives h = 2 and m = 14, so "2h 14m"; 59 seconds gives "0m".
        val h = seconds / 3600
        val m = (seconds % 3600) / 60
        return if (h > 0) "${h}h ${m}m" else "${m}m"
    }

    @Composable
    override fun Content() {
        val info = display.value ?: return
        // A floor of 0.01 keeps every scaled size positive.
        val scale = textScale.coerceAtLeast(0.01f)
        val hasText = info.text.isNotEmpty()
        // A static size applies only when both stored dimensions are positive.
        val staticSize = staticWidth && staticW > 0f && staticH > 0f
        val textColor = textPolyColor

        // The right side normally gets one extra unit, like the other sides. When vanilla text
        // ends the row, that unit is dropped, because the font's trailing blank column already
        // supplies it.
        NodeBox(
            modifier = (if (staticSize) hudBackground().size(staticW, staticH) else hudBackground())
                .padding(
                    padLeft + BASE_PADDING * scale,
                    padTop + BASE_PADDING * scale,
                    padRight + (if (hasText && font == Font.Minecraft) 0f else MC_TRAILING_SPACE) * scale,
                    padBottom + BASE_PADDING * scale,
                ),
        ) {
            NodeRow(
                spacing = if (hasText) TEXT_GAP * scale else 0f,
                // In a static box, align the row to the box's own edge. In the default
                // hug-to-content box there is no misaligned slack, so centring is fine.
                modifier = PolyModifier.height(CELL_HEIGHT * scale).align(if (staticSize) alignment else PolyAlign.Center),
            ) {
                BatteryCell(
                    percent = info.percent,
                    fill = info.fill ?: textColor,
                    outline = textColor.multiplyAlpha(OUTLINE_ALPHA),
                    // The charging bolt is drawn only while charging.
                    bolt = if (info.charging) textColor else null,
                    scale = scale,
                )
                if (hasText) {
                    Label(info.text, textColor, scale)
                }
            }
        }
    }

    /** Draws the text with its glyphs' ink vertically centred in the row. */
    @Composable
    private fun Label(raw: String, color: PolyColor, scale: Float) {
        val text = applyCase(raw)
        val rowHeight = CELL_HEIGHT * scale
        if (font == Font.Minecraft) {
            // At scale 1 this gives (11 − 7) / 2 = 2 units of top margin for vanilla glyphs.
            val modifier = topAlign(inkOffset(rowHeight, 0f, MC_INK_HEIGHT * scale))
            NodeMcText(text, color, showShadow, scale, modifier)
        } else {
            val polyFont = PolyFont(poppinsFontName, FONT_SIZE * scale)
            val inkTop = -polyFont.metrics.ascent - polyFont.capHeight
            val modifier = topAlign(inkOffset(rowHeight, inkTop, polyFont.capHeight))
            NodeText(
                text,
                color,
                FONT_SIZE * scale,
                showShadow,
                shadowPolyColor,
                shadowOffsetX,
                poppinsFontName,
                modifier,
            )
        }
    }

    /**
     * Top alignment makes the margin an offset from the row's top edge. inkOffset floors it at 0
     * so tall ink never rises above the row.
     */
    private fun topAlign(offset: Float): PolyModifier =
        PolyModifier.align(PolyAlign.Top).margin(top = offset)

    /** Top offset that centres ink of [inkHeight], starting [inkTop] below the box top, in [rowHeight]. */
    private fun inkOffset(rowHeight: Float, inkTop: Float, inkHeight: Float): Float =
        ((rowHeight - inkHeight) / 2f - inkTop).coerceAtLeast(0f)

    /** Resets per-clone state so a clone can acquire the backend independently. */
    override fun onCloned() {
        // A fresh state object keeps the clone from sharing the original's displayed line.
        display = mutableStateOf(null)
        acquired = false
    }

    /** What is rendered for one frame: the battery, and the text drawn next to its icon. */
    private data class Display(
        val percent: Int,
        val charging: Boolean,
        val fill: PolyColor?,
        val text: String,
    )
}
