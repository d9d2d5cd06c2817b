/*
 * Registers one crosshair profile's options in a config tree, each named with the key prefix and
 * filed under the category, and keeps the drawing beside them as a base64 PNG image and an encoded
 * circles string. Which options exist depends on the profile's kind: indicator profiles get the
 * offset, follow-pitch and gap options, other profiles get the bow section, and the fields a kind
 * lacks stay null. The shared map gathers the non-null options under short names, and copyFrom,
 * export and import all walk it, so one short name ties a share-code field to its setting. Drawing
 * writes, copies and imports each bump revision.
 *
 * The helpers above the class import crosshair codes: a share code is a prefix plus base64 of
 * gzipped JSON, decoded into a JsonObject, and setAny writes a decoded value into a property whose
 * type is known only at runtime.
 */
package org.melmevik.crosshair.config

import androidx.compose.runtime.Composable
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import org.melmevik.compose.render.PolyColor
import org.melmevik.crosshair.ui.CrosshairEditor
import org.melmevik.oneconfig.api.config.v1.Property
import org.melmevik.oneconfig.api.config.v1.Tree
import org.melmevik.oneconfig.api.config.v1.Visualizer
import java.io.ByteArrayOutputStream
import java.util.Base64
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream

private const val SHARE_PREFIX = "PolyCrosshair-"
// Lunar's crosshair codes
private const val LUNAR_PREFIX = "LCCH-"

// sets a value on a property of unknown type
@Suppress("UNCHECKED_CAST")
internal fun Property<*>.setAny(value: Any?) = (this as Property<Any?>).set(value)

// the base64(gzip(json)) payload with the prefix stripped, or null when it isn't one
internal fun decodeShare(code: String): JsonObject? = runCatching {
    // Without the prefix the whole string is read as base64; any base64, gzip or JSON failure, or
    // JSON that isn't an object, returns null.
    val raw = Base64.getDecoder().decode(code.trim().removePrefix(SHARE_PREFIX))
    val text = GZIPInputStream(raw.inputStream()).use { String(it.readBytes()) }
    JsonParser().parse(text).asJsonObject
}.getOrNull()

/**
 * One crosshair profile: its drawing plus the settings it is drawn with, all registered
 * in the config tree under the profile's own category.
 */
class CrosshairProfile(
    root: Tree,

    /** The prefix of every option name of this profile. */
    val key: String,

    /** The category the settings show under in the GUI. */
    val category: String,

    /** The image a fresh profile starts with, as base64 PNG bytes. */
    val defaultImage: String = CrosshairPixels.DEFAULT,

    /** The sentence under the enable switch. */
    enabledDescription: String = "Shows this crosshair when you look at ${category.lowercase()} " +
        "targets. Turn this off to use the Normal crosshair instead.",

    /** The enable switch's default. */
    enabledDefault: Boolean = false,

    /**
     * Whether this profile is an attack indicator: it gets offsets, pitch following and the
     * attack indicator gap, and none of the bow settings.
     */
    indicator: Boolean = false,

    /**
     * The profile the copy button pastes from. Null leaves the button out.
     */
    copySource: (() -> CrosshairProfile)? = null,
) {
    /**
     * Bumped by [write], [copyFrom] and [import], so a cached drawing can be told apart
     * from the current one. Not a saved setting.
     */
    @Volatile
    var revision = 0
        /**
         * Only this class changes the value. A reader that stored the value it drew with can
         * compare it with the current one to spot a new drawing, and Volatile makes a bump on one
         * thread visible to readers on others.
         */
        private set

    /** Whether this profile is used at all; off falls back to the Normal crosshair. */
    val enabled = root.switch(
        "${key}_enabled", "Use $category Crosshair",
        enabledDescription,
        category,
        enabledDefault,
    )

    /**
     * Not a setting: a button that copies every shared setting from [copySource]'s profile
     * over this one. Null when there is nothing to copy from.
     */
    @Suppress("UNUSED")
    private val copyButton = copySource?.let {
        // The button's action calls the copySource function only when pressed, so the source
        // profile is looked up at click time and need not exist while this one is built.
        root.button(
            "${key}_copy", "Copy Normal and Paste Here",
            "Copies every setting from the Normal crosshair and pastes it over " +
                "the $category one, replacing what's here.",
            category, "Copy & Paste",
        ) { copyFrom(it()) }
    }

    /**
     * The drawing, as base64 PNG bytes, shown in the GUI as the crosshair editor.
     */
    val image = root.custom(
        "${key}_image", "\u00a0",
        category = category,
        def = defaultImage,
        type = String::class.java,
        visualizer = object : Visualizer {
            @Composable
            override fun visualize(prop: Property<*>) {
                // A qualified this is needed here because a plain this inside the object
                // expression is the anonymous Visualizer, not the profile.
                CrosshairEditor(this@CrosshairProfile, prop)
            }
        },
    )

    /**
     * Every circle group, encoded as one string and hidden from the GUI.
     */
    val circles = root.hidden("${key}_circles", "", String::class.java)

    /** Crosshair pixels right of the crosshair centre; indicators only. */
    val offsetX = if (indicator) {
        // Only indicator profiles create this slider.
        root.slider(
            "${key}_offset_x", "Offset X", "How far right of the crosshair this is drawn, in crosshair pixels.",
            category, -32f, 32f, 0f, 1f,
        )
    } else {
        // Null keeps the option out of the tree, and the null check in add keeps it out of shared,
        // so copies, exports and imports skip it.
        null
    }

    /** Crosshair pixels below the crosshair centre; indicators only. */
    val offsetY = if (indicator) {
        root.slider(
            "${key}_offset_y", "Offset Y", "How far below the crosshair this is drawn, in crosshair pixels.",
            category, -32f, 32f, 11f, 1f,
        )
    } else {
        null
    }

    /**
     * Whether this swings around the crosshair with the player's pitch instead of sitting
     * at the offset; indicators only.
     */
    private val orbit = if (indicator) {
        // The accordion result is a pair: first is the section subtree that child options register
        // on, and second is the section's switch property.
        root.accordion(
            "${key}_orbit", "Follow Pitch",
            "Swings this around the right side of the crosshair as you look up and down: level " +
                "puts it to the right, 30° down puts it above, 30° up puts it below. Replaces " +
                "Offset X and Offset Y while on.",
            category, true,
        )
    } else {
        null
    }
    /**
     * This is null on non-indicator profiles because orbit is null there.
     */
    val orbitEnabled = orbit?.second

    /** Distance from the crosshair centre while following pitch, in crosshair pixels. */
    val orbitRadius = orbit?.first?.slider(
        "radius", "Radius", "How far from the crosshair this circles, in crosshair pixels.",
        category, 0f, 32f, 11f, 1f,
    )

    /**
     * How far below this the vanilla attack indicator is moved when the two overlap;
     * indicators only.
     */
    val attackIndicatorGap = if (indicator) {
        root.slider(
            "${key}_attack_indicator_gap", "Attack Indicator Gap",
            "When this overlaps the vanilla attack indicator, the indicator moves down to sit this far below it.",
            category, -16f, 16f, -2f, 1f,
        )
    } else {
        null
    }

    /** The ordinal of the canvas [GridSize]. */
    val gridSize = root.dropdown(
        "${key}_grid_size", "Grid Size",
        "The size of the drawing canvas, and how large the crosshair is on screen.",
        category, GridSize.LABELS, GridSize.ONE.ordinal,
    )

    /**
     * Whether changing the grid size stretches the drawing to fill the new canvas or keeps
     * its size and re-centres it.
     */
    val resizeStretch = root.switch(
        "${key}_resize_stretch", "Grid Resize Stretch",
        "Stretches the crosshair to fill the new canvas when the grid size changes. Turn this off to keep its size and re-center it.",
        category, true,
    )

    /** The outline section: its switch, thickness and colour. */
    private val outline = root.accordion("${key}_outline", "Outline",
        "Draws a border around the crosshair.", category)
    /**
     * The section switch is a property of its own and is carried in shared as "outline". The child
     * options below register on outline.first with bare names, and only the section id carries the
     * key prefix.
     */
    val outlineEnabled = outline.second
    val outlineThickness = outline.first.slider(
        "thickness", "Outline Thickness",
        "How far the outline extends, in crosshair pixels.",
        category, 0f, 1f, 0.5f, 0.01f,
    )
    /**
     * The default is opaque black.
     */
    val outlineColor = outline.first.color(
        "color", "Outline Color", category = category, def = PolyColor.rgba(0, 0, 0, 255),
    )

    /** Vanilla blending: inverts the colours behind the crosshair. */
    private val blending = root.accordion("${key}_blending", "Vanilla Blending",
        "Inverts the colors behind the crosshair, like the vanilla one, so it shows up on any background.",
        category, true)
    val blendingEnabled = blending.second
    /**
     * The default is opaque white.
     */
    val blendingColor = blending.first.color(
        "color", "Blending Color",
        category = category,
        def = PolyColor.rgba(255, 255, 255, 255),
    )

    /**
     * Health colour shift: recolours the crosshair at or below a health threshold, in
     * health points (20 is full health).
     */
    private val health = root.accordion("${key}_health", "Health Color Shift",
        "Recolors the crosshair when your health is low.", category)
    val healthEnabled = health.second
    /**
     * The threshold is in health points, and the crosshair changes colour at or below it.
     */
    val healthThreshold = health.first.slider(
        "threshold", "Health Threshold",
        "The health at or below which the crosshair changes color. 20 is full health.",
        category, 1f, 20f, 6f, 1f,
    )
    /**
     * The default is an opaque red.
     */
    val healthColor = health.first.color(
        "color", "Color",
        category = category,
        def = PolyColor.rgba(255, 60, 60, 255),
    )

    /** Dynamic bow spread; not offered on indicators. */
    private val bow = if (indicator) {
        // Indicators get no bow section, so bowEnabled and bowScale are null and never enter
        // shared.
        null
    } else {
        root.accordion("${key}_bow", "Dynamic Bow",
            "Spreads the crosshair apart when you start drawing a bow and closes it as the shot charges.",
            category)
    }
    val bowEnabled = bow?.second
    /**
     * This is null whenever bow is null, through the safe calls.
     */
    val bowScale = bow?.first?.slider(
        "animation_scale", "Animation Scale",
        "How far the crosshair spreads apart.",
        category, 1f, 10f, 3f, 0.01f,
    )

    /** A fixed GUI scale to draw the crosshair at instead of the game's. */
    private val scale = root.accordion("${key}_scale", "Use Custom Scale",
        "Draws the crosshair at the scale you pick here, whatever the game's GUI scale is.",
        category)
    val customScaleEnabled = scale.second
    /**
     * This slider sits inside the custom-scale section, and customScaleEnabled is that section's
     * switch.
     */
    val customScale = scale.first.slider(
        "scale", "Scale",
        "The GUI scale to draw the crosshair at. 2 matches the Normal GUI scale.",
        category, 0.5f, 6f, 2f, 0.5f,
    )

    /** Whether this shows in third person too. */
    val showInThirdPerson = root.switch(
        "${key}_third_person", "Show in Third Person",
        "Shows the crosshair in third person too.",
        category, true,
    )

    /** Whether the crosshair shows the whole time you spectate. */
    val visibleInSpectator = root.switch(
        "${key}_spectator", "Always Visible in Spectator",
        "Shows the crosshair the whole time you're spectating. Vanilla only shows it when you look at something you can interact with.",
        category, false,
    )

    /**
     * The settings that [copyFrom], [export] and [import] carry over, by their short name.
     * The enable switch is not among them.
     */
    private val shared: Map<String, Property<*>> = buildMap {
        // Skipping nulls means each kind shares only what it has. An indicator's map holds
        // offset_x but no bow, and a normal profile's map holds bow but no offset_x.
        fun add(name: String, property: Property<*>?) {
            if (property != null) this[name] = property
        }
        // buildMap keeps insertion order, so copyFrom, export and import always visit the grid
        // size first, then stretch, then the image.
        add("grid", gridSize)

        add("stretch", resizeStretch)
        // These short names are the field names inside share codes, and import looks each one up
        // by name. Renaming one means codes exported before the rename no longer fill that
        // setting.
        add("image", image)
        add("circles", circles)
        add("offset_x", offsetX)
        add("offset_y", offsetY)
        // "orbit" holds the Follow Pitch switch, and "orbit_radius" holds its slider.
        add("orbit", orbitEnabled)
        add("orbit_radius", orbitRadius)
        add("attack_indicator_gap", attackIndicatorGap)
        add("outline", outlineEnabled)
        add("outline_thickness", outlineThickness)
        add("outline_color", outlineColor)
        add("blending", blendingEnabled)
        add("blending_color", blendingColor)
        add("health", healthEnabled)
        add("health_threshold", healthThreshold)
        add("health_color", healthColor)
        add("bow", bowEnabled)
        add("bow_scale", bowScale)
        add("scale", customScaleEnabled)
        add("scale_value", customScale)
        add("third_person", showInThirdPerson)
        add("spectator", visibleInSpectator)
    }

    /** This profile's pixels, loaded at the grid size's cell count. */
    fun pixels(): CrosshairPixels =
        CrosshairPixels.load(image.get() ?: "", grid.cells, resizeStretch.get() == true)

    /** This profile's circles, loaded by the same rule as the pixels. */
    fun circles(): CrosshairCircles =
        CrosshairCircles.load(circles.get() ?: "", grid.cells, resizeStretch.get() == true)

    /** The grid size, falling back to [GridSize.ONE] when unset. */
    val grid: GridSize get() = GridSize.of(gridSize.get() ?: GridSize.ONE.ordinal)

    /**
     * Stores a drawing — the one place [image], [circles] and [revision] move together.
     * The caller owns the save.
     */
    fun write(pixels: CrosshairPixels, circles: CrosshairCircles) {
        // The image and circles are stored in their encoded string forms.
        image.set(pixels.toBase64())
        this.circles.set(circles.encode())
        // The revision moves only after both strings are set, so a reader that sees the new number
        // finds both parts of the drawing updated.
        revision++
    }

    /**
     * Replaces this profile's shared settings with [other]'s and saves at once. The enable
     * switch stays put.
     */
    fun copyFrom(other: CrosshairProfile) {
        // Copying a profile onto itself returns before any change, revision bump or save.
        if (other === this) return
        // The copy walks this profile's names and looks each one up in the source. Names the
        // source lacks are skipped: an indicator copying from a normal profile keeps its own
        // offsets and gains no bow settings.
        shared.forEach { (key, property) ->
            other.shared[key]?.let { property.setAny(it.get()) }
        }
        // The revision is bumped once after every setting is copied, and the save follows because
        // copyFrom, unlike write, owns its save.
        revision++
        ModConfig.save()
    }

    /**
     * The shared settings as one share code: gzipped JSON in base64 behind a prefix.
     */
    fun export(): String {
        val json = JsonObject()
        // A null value or a type not listed below falls to the else branch, so that name is simply
        // absent from the code.
        shared.forEach { (key, property) ->
            when (val value = property.get()) {
                is Boolean -> json.addProperty(key, value)
                is Number -> json.addProperty(key, value)
                is String -> json.addProperty(key, value)
                is PolyColor -> JsonArray().let { array ->
                    array.add(JsonPrimitive(value.rawArgb))
                    // A colour becomes a three-element array of raw ARGB, chroma flag and chroma
                    // speed. Import reads it back by the same positions as int, boolean and float.
                    array.add(JsonPrimitive(value.chroma))
                    array.add(JsonPrimitive(value.chromaSpeed))
                    json.add(key, array)
                }
                else -> Unit
            }
        }
        // The gzip stream is closed by use before the buffer is read, so the gzip trailer is
        // already written.
        val bytes = ByteArrayOutputStream()
        // Kotlin's toByteArray encodes the JSON as UTF-8.
        GZIPOutputStream(bytes).use { it.write(json.toString().toByteArray()) }
        // The standard Base64 encoder is used, with padding.
        return SHARE_PREFIX + Base64.getEncoder().encodeToString(bytes.toByteArray())
    }

    /**
     * Applies a share code, or a Lunar `LCCH-` code, over this profile and saves at once.
     *
     * Checks that the image decodes before setting anything; fields that are missing or
     * fail to parse are left as they are.
     */
    fun import(code: String): Boolean {
        // Trimming applies only to the prefix test, and importLunar receives the code unchanged.
        if (code.trim().startsWith(LUNAR_PREFIX)) return importLunar(code)
        // An unreadable code returns false with nothing changed.
        val json = decodeShare(code) ?: return false
        // The image must be present and a string: if it is missing, the result is null, and if it
        // is not a string, asString throws inside runCatching. Either way import returns false.
        val image = runCatching { json["image"]?.asString }.getOrNull() ?: return false
        // The image is checked before any setting is written, so a code with a bad image leaves
        // the profile untouched.
        if (CrosshairPixels.fromBase64(image) == null) return false
        shared.forEach { (key, property) ->
            val raw = json[key] ?: return@forEach
            // The JSON reader is chosen by the property's current value. The grid size holds an
            // Int, so "grid": 2 is read with asInt. A property whose value is null falls to the
            // else branch and is skipped.
            val value: Any? = runCatching {
                // A field of the wrong kind, such as true where a Float is held, throws inside
                // runCatching and becomes null. That setting then keeps its current value.
                when (property.get()) {
                    is Boolean -> raw.asBoolean
                    is Int -> raw.asInt
                    is Float -> raw.asFloat
                    is String -> raw.asString
                    is PolyColor -> raw.asJsonArray.let { c ->
                        PolyColor(c[0].asInt, c[1].asBoolean, c[2].asFloat)
                    }
                    else -> null
                }
            }.getOrNull() ?: return@forEach
            property.setAny(value)
        }
        // The revision is bumped and the profile saved once the image check has passed, even if
        // every other field was skipped.
        revision++
        ModConfig.save()
        // True means the image check passed, not that every field was applied.
        return true
    }

    /**
     * A Lunar code as this profile's drawing, on the grid size that fits it and with no
     * circles.
     */
    private fun importLunar(code: String): Boolean {
        // A Lunar code that does not decode returns false before anything is set.
        val pixels = CrosshairPixels.fromLunar(code) ?: return false
        val grid = GridSize.fitting(pixels.size)
        // The grid size is set first, so the stored grid matches the cell count the drawing is
        // resized to just below.
        gridSize.set(grid.ordinal)
        // An empty circles set on the same cell count replaces any existing circles, and write
        // bumps the revision.
        write(pixels.resized(grid.cells, false), CrosshairCircles(grid.cells))
        // The save comes here because write leaves saving to its caller.
        ModConfig.save()
        return true
    }
}
