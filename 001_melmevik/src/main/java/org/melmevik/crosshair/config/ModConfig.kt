/*
 * Holds the persisted crosshair settings: a global switch, normal, friendly and enemy profiles,
 * vanilla crosshair options, and a hidden pen color and favorites list, all in one tree. The init
 * block wires display conditions. A section's controls are disabled while its enabled toggle is
 * off, and offsets are disabled while orbiting. When Compat reports the mod as forced off, every
 * control is locked. profile() picks the profile to draw for a target kind.
 */
package org.melmevik.crosshair.config

import org.melmevik.crosshair.Compat
import org.melmevik.oneconfig.api.config.v1.Config
import org.melmevik.oneconfig.api.config.v1.KtConfig
import org.melmevik.oneconfig.api.config.v1.Node
import org.melmevik.oneconfig.api.config.v1.Property
import org.melmevik.oneconfig.api.config.v1.Tree
import org.melmevik.oneconfig.api.toggle.v1.ModToggle
import org.melmevik.oneconfig.api.ui.v1.ModToggles

private const val GENERAL = "General"

private const val FAVORITE_SEPARATOR = ","

object ModConfig : KtConfig("polycrosshair.json", "PolyCrosshair", Config.Category.HUD, "/assets/polycrosshair/polycrosshair.svg") {

    /** replaces the vanilla crosshair with your own */
    var enabled by switch(
        name = "Enabled",
        description = "Replaces the vanilla crosshair with your own.",
        category = GENERAL,
        default = false
    )
    /**
     * The profiles and hidden properties below all attach to this tree, so it must be initialized
     * before them in declaration order.
     */
    private val root = makeTree()

    /** the crosshair used when not looking at a friendly or enemy target */
    val normal = CrosshairProfile(
        root, "normal", "Normal",
        enabledDescription = "Shows this crosshair when you aren't looking at a friendly or enemy target. Turn this off to use the vanilla crosshair instead.",
        enabledDefault = true
    )

    /**
     * The copy source is a lambda, so normal is only read when the lambda is called, not while this
     * profile is being built.
     */
    val friendly = CrosshairProfile(root, "friendly", "Friendly", copySource = { normal })

    val enemy = CrosshairProfile(root, "enemy", "Enemy", copySource = { normal })

    val vanilla = VanillaCrosshair(root)

    /** pen color, hidden from the UI */
    val penColor: Property<Int> = root.hidden("pen_color", -1, Int::class.java)

    /** comma-separated favorites, hidden from the UI */
    val favorites: Property<String> = root.hidden("favorites", "", String::class.java)

    /**
     * orEmpty covers a null value, and the filter drops empty pieces, so "" gives an empty list
     * and "a,,b" gives [a, b].
     */
    fun favoriteList(): List<String> =
        favorites.get().orEmpty().split(FAVORITE_SEPARATOR).filter(String::isNotEmpty)

    /**
     * Saves at once. A name containing a comma would come back as several favorites when read.
     */
    fun setFavorites(list: List<String>) {
        favorites.set(list.joinToString(FAVORITE_SEPARATOR))
        save()
    }

    /**
     * Runs after every property initializer above it, so all profiles and the vanilla settings
     * exist by the time the conditions are wired.
     */
    init {
        addAliases("crosshair")
        listOf(normal, friendly, enemy).forEach { p ->
            options(p.key).forEach { if (it !== p.enabled) disableWhen(it, p.enabled, false) }

            // Offsets are disabled while orbiting.
            p.orbitEnabled?.let {
                // A target can collect several lock conditions this way; offsets get one from the
                // profile toggle and one from orbiting.
                p.offsetX?.let { x -> disableWhen(x, it, true) }
                p.offsetY?.let { y -> disableWhen(y, it, true) }
            }
        }

        options("vanilla").forEach { if (it !== vanilla.enabled) disableWhen(it, vanilla.enabled, false) }
        // The vanilla color control is disabled while blending is on.
        disableWhen(vanilla.color, vanilla.blendingEnabled, true)

        // Each subtree with an "enabled" toggle disables its other controls while that toggle is off.
        root.map.values.filterIsInstance<Tree>().forEach { node ->
            val head = node.map["enabled"] as? Property<Boolean> ?: return@forEach
            // For example, a subtree whose "enabled" entry is false has all of its other
            // properties shown as disabled.
            props(node).forEach { if (it !== head) disableWhen(it, head, false) }
        }

        // When forced off, register an always-off toggle and lock every control.
        if (Compat.forcedOff) {
            // The registered toggle always reports off and ignores attempts to switch it on.
            ModToggles.register("polycrosshair", object : ModToggle {
                override fun isEnabled() = false
                override fun setEnabled(enabled: Boolean) {}
            })

            root.getProp<Boolean>("enabled").description = Compat.forcedOffReason
            // The predicate is constant, so every property stays disabled whatever the toggles
            // hold.
            for (p in props(root)) lockWhen(p) { true }
        }
    }

    /** every control under the nodes whose id starts with "[key]_" */
    private fun options(key: String) = root.map.values
        .filter { it.id?.startsWith("${key}_") == true }
        .flatMap { props(it) }

    /** all properties in the subtree of [node] */
    private fun props(node: Node): List<Property<*>> = when (node) {
        is Property<*> -> listOf(node)
        is Tree -> node.map.values.flatMap { props(it) }
        else -> emptyList()
    }

    /** disables [target] whenever [toggle] holds [value] */
    private fun disableWhen(target: Property<*>, toggle: Property<Boolean>, value: Boolean) {
        // Each change of the toggle triggers a re-evaluation of the target, so its disabled state
        // follows the toggle.
        toggle.addCallback { target.revaluateDisplay(); false }
        lockWhen(target) { toggle.get() == value }
    }

    /** disables [target] whenever [locked] holds */
    private fun lockWhen(target: Property<*>, locked: () -> Boolean) {
        target.addDisplayCondition { if (locked()) Property.Display.DISABLED else Property.Display.SHOWN }
        // Evaluates the new condition at once, so the initial state already matches the current
        // values.
        target.revaluateDisplay()
    }

    /** the profile to use for [kind], or null when the vanilla crosshair should be drawn */
    fun profile(kind: TargetKind): CrosshairProfile? {
        // Each target kind maps to exactly one profile.
        val p = when (kind) {
            TargetKind.NORMAL -> normal
            TargetKind.FRIENDLY -> friendly
            TargetKind.ENEMY -> enemy
        }
        // Comparing with true treats a null value as off. If friendly is off but normal is on,
        // FRIENDLY gets normal. If both are off, the result is null and vanilla is drawn.
        if (p.enabled.get() == true) return p
        // fall back to the normal crosshair, if it is enabled
        return normal.takeIf { it.enabled.get() == true }
    }
}
