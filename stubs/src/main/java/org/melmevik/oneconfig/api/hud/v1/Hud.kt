/* Stand-in for the maker's HUD library's HUD base (the library is not fetched). */
package org.melmevik.oneconfig.api.hud.v1

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import org.melmevik.compose.composables.PolyModifier
import org.melmevik.compose.composables.background
import org.melmevik.compose.layout.PolyAlign
import org.melmevik.compose.render.PolyColor
import org.melmevik.oneconfig.api.config.v1.annotations.Color
import org.melmevik.oneconfig.api.config.v1.annotations.Dropdown
import org.melmevik.oneconfig.api.config.v1.annotations.Slider
import org.melmevik.oneconfig.api.config.v1.annotations.Switch

/**
 * A HUD kind, saved to [fileName] and shown as [name]. [HudManager] keeps one registered instance
 * per kind (the preview, `isReal()` false) and places copies of it (`isReal()` true, each set up on
 * placing and removed with [remove]). Each frame it calls [update] when due (see [updateFrequency]),
 * then [shouldShow], then draws [Content] at ([x], [y]).
 */
abstract class Hud(val fileName: String, val name: String, val category: Category) : Cloneable {
    enum class Category { INFO }

    @Slider(title = "Scale", min = 0.5f, max = 4f, step = 0.1f)
    var textScale: Float = 1f

    @Slider(title = "Padding Left", min = 0f, max = 10f, step = 1f)
    var padLeft: Float = 2f

    @Slider(title = "Padding Top", min = 0f, max = 10f, step = 1f)
    var padTop: Float = 2f

    @Slider(title = "Padding Right", min = 0f, max = 10f, step = 1f)
    var padRight: Float = 2f

    @Slider(title = "Padding Bottom", min = 0f, max = 10f, step = 1f)
    var padBottom: Float = 2f

    @Switch(title = "Background")
    var showBackground: Boolean = true

    @Color(title = "Background Color")
    var bgPolyColor: PolyColor = PolyColor(0x80000000.toInt())

    @Slider(title = "Corner Radius", min = 0f, max = 10f, step = 0.5f)
    var bgRadius: Float = 2f

    @Switch(title = "Merge Background") var bgMerged: Boolean = false

    var font: Font = Font.Minecraft

    @Color(title = "Text Color")
    var textPolyColor: PolyColor = PolyColor(-1)

    @Switch(title = "Text Shadow")
    var showShadow: Boolean = true

    @Color(title = "Shadow Color")
    var shadowPolyColor: PolyColor = PolyColor(0xFF3F3F3F.toInt())

    @Slider(title = "Shadow Offset", min = 0f, max = 3f, step = 0.5f)
    var shadowOffsetX: Float = 1f

    @Dropdown(title = "Text Case", options = ["Normal", "Upper Case", "Lower Case"])
    var caseType: Int = 0

    var alignment: PolyAlign = PolyAlign.Center

    @Switch(title = "Static Size")
    var staticWidth: Boolean = false

    @Slider(title = "Static Width", min = 0f, max = 400f, step = 1f)
    open var staticW: Float = 0f

    @Slider(title = "Static Height", min = 0f, max = 200f, step = 1f)
    open var staticH: Float = 0f

    /** position on the scaled game screen, top left */
    var x: Float = 0f
    var y: Float = 0f
    var hidden: Boolean = false

    /** the Poppins face for [font] (Poppins when the game's font is chosen) */
    val poppinsFontName: String get() = font.fontName ?: "Poppins-Regular"

    private var real = false
    private var dirty = true
    private var nextUpdate = 0L
    private var watched = HashSet<String>()
    private var visible = mutableStateOf(false)
    private var revision = mutableStateOf(0)

    /** bumped when an option is set, so that the frame draws the HUD again */
    internal val optionRevision: State<Int> get() = revision

    /** whether [shouldShow] said yes on the last frame */
    val isVisible: State<Boolean> get() = visible

    /** false for the registered preview, true for a placed copy */
    fun isReal(): Boolean = real

    open fun defaultPosition(): Pair<Float, Float> = 0f to 0f

    open fun showByDefault(): Boolean = false

    open fun addToSerialized(tree: org.melmevik.oneconfig.api.config.v1.Tree) {}

    open fun canMergeBackground(): Boolean = false

    open fun setup() {}

    open fun remove() {}

    /** Refreshes what is shown; true when it changed. */
    open fun update(): Boolean = false

    /**
     * Nanoseconds between [update] calls; a negative value updates on the next frame, 0 only when
     * an option named to [updateWhenChanged] changes or [requestUpdate] is called.
     */
    open fun updateFrequency(): Long = 0L

    open fun shouldShow(): Boolean = true

    /** Called on a fresh copy (sharing the original's fields) before it is placed. */
    open fun onCloned() {}

    @Composable
    abstract fun Content()

    /** Updates this HUD on the next frame when the option [propertyName] changes. */
    fun updateWhenChanged(propertyName: String) {
        watched += propertyName
    }

    /** Updates this HUD on the next frame. */
    fun requestUpdate() {
        dirty = true
    }

    /** Tells the HUD that the option [propertyName] was set (by the config screen). */
    fun optionChanged(propertyName: String) {
        if (propertyName in watched) dirty = true
        runOptionCallbacks(propertyName)
        revision.value++
    }

    /** the background chosen in the options, or none */
    fun hudBackground(): PolyModifier =
        if (showBackground) PolyModifier.background(bgPolyColor, bgRadius) else PolyModifier

    /** A placed copy at ([x], [y]), not yet set up. */
    internal fun place(x: Float, y: Float): Hud = (clone() as Hud).also {
        it.real = true
        it.dirty = true
        it.nextUpdate = 0L
        it.watched = HashSet()
        it.visible = mutableStateOf(false)
        it.revision = mutableStateOf(0)
        it.x = x
        it.y = y
        it.onCloned()
    }

    /** One frame's turn: [update] when due, then [shouldShow]. */
    internal fun frame(now: Long) {
        val frequency = updateFrequency()
        if (dirty || frequency < 0 || (frequency > 0 && now >= nextUpdate)) {
            dirty = false
            update()
            if (frequency > 0) nextUpdate = now + frequency
        }
        visible.value = shouldShow()
    }

    /** the id used by host actions: [fileName] without ".json" */
    val id: String get() = fileName.removeSuffix(".json")
}
