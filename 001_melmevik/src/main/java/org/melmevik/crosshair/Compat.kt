/*
 * Works out whether PolyCrosshair may draw and how it sits alongside other crosshair mods, all
 * from which mod ids Fabric reports as loaded when the object first initialises. The conflict and
 * replacement lists are fixed once, so `forcedOff` and the notification texts never change during
 * a session. `overriding()` joins `forcedOff` with the live config switch, and both the Entity
 * Crosshair toggle and `tick()` read it. Crosshair Addons' flags, in contrast, are read again on
 * each access to `addonsElytra`.
 */
package org.melmevik.crosshair

import java.lang.reflect.Field
import net.fabricmc.loader.api.FabricLoader
import org.melmevik.crosshair.config.ModConfig
import org.melmevik.oneconfig.api.notifications.v1.NotificationType
import org.melmevik.oneconfig.api.notifications.v1.Notifications
import org.melmevik.oneconfig.api.toggle.v1.ModToggle
import org.melmevik.oneconfig.api.ui.v1.ModToggles

/**
 * Decides whether PolyCrosshair should be drawing at all, and handles compatibility with
 * other crosshair mods.
 *
 * When Entity Crosshair is installed, a OneConfig toggle is registered for it that reports
 * it as enabled only while PolyCrosshair isn't [overriding] it.
 */
object Compat {

    /**
     * Mods that conflict with PolyCrosshair. If any are installed, PolyCrosshair turns its own
     * crosshair off entirely and just explains why.
     */
    private val conflicting = installed(
        "dynamiccrosshair" to "Dynamic Crosshair",
        "custom-crosshair-mod" to "Custom Crosshair Mod",
    )

    /**
     * Crosshair mods that PolyCrosshair takes over from while it's enabled. The user is told
     * that their options are ignored.
     */
    private val replaced = installed(
        "centered-crosshair" to "Centered Crosshair",
        "crosshairtweaks" to "Crosshair Tweaks",
        "entitycrosshair" to "Entity Crosshair",
    )

    /**
     * Crosshair Addons' `modEnabled` and `elytraAddonEnabled` config fields, read reflectively.
     * `null` if it isn't installed or the fields couldn't be found.
     */
    private val addonsElytraFlags: List<Field>? =
        if (FabricLoader.getInstance().isModLoaded("crosshairaddons")) {
            // Any failure to load the class or find either public field lands here, so a changed
            // or absent Crosshair Addons config only disables the integration.
            runCatching {
                val config = Class.forName("walksy.crosshairaddons.config.Config")
                listOf("modEnabled", "elytraAddonEnabled").map(config::getField)
            }.onFailure {
                PolyCrosshair.LOGGER.warn("Couldn't read Crosshair Addons' config", it)
            }.getOrNull()
        } else {
            null
        }

    /**
     * Set only once a notification has actually gone out, so the check keeps running until then.
     */
    private var warned = false

    /**
     * Declared after `conflicting` because object properties initialise in order, and
     * `overriding()` in the init block below depends on it.
     */
    @JvmField
    val forcedOff = conflicting.isNotEmpty()

    val forcedOffReason =
        "Turned off because ${conflicting.joinToString(" and ")} is installed. Remove it to use PolyCrosshair."

    init {
        if (FabricLoader.getInstance().isModLoaded("entitycrosshair")) {
            ModToggles.register("entitycrosshair", object : ModToggle {
                // Re-evaluated on every query, so the toggle flips as soon as PolyCrosshair is
                // switched on or off.
                override fun isEnabled(): Boolean = !overriding()

                // Switching this toggle has no effect; its state comes only from `overriding()`.
                override fun setEnabled(enabled: Boolean) {}
            })
        }
    }

    /**
     * Whether Crosshair Addons' config could be read.
     */
    val addonsInstalled = addonsElytraFlags != null

    private var lastAddonsElytra = addonsElytra

    /**
     * True when Crosshair Addons is enabled with its elytra addon turned on.
     */
    val addonsElytra: Boolean
        get() = addonsElytraFlags?.all { it.getBoolean(null) } ?: false

    /**
     * True when PolyCrosshair is enabled and not forced off by a conflicting mod.
     */
    @JvmStatic
    fun overriding(): Boolean = !forcedOff && ModConfig.enabled

    /** Called every tick; shows the compatibility warning once. */
    fun tick() {
        if (warned) return
        // A conflict takes precedence, so the replacement notice never appears alongside the
        // error.
        when {
            forcedOff -> Notifications.send("PolyCrosshair", forcedOffReason, NotificationType.ERROR)
            replaced.isNotEmpty() && ModConfig.enabled -> Notifications.info(
                "PolyCrosshair",
                "PolyCrosshair replaces ${replaced.joinToString(" and ")}. " +
                    "Their crosshair options are ignored while it's enabled.",
            )

            else -> return
        }
        warned = true
    }

    /**
     * Keeps argument order and returns display names, which the messages above join with "and".
     */
    private fun installed(vararg mods: Pair<String, String>): List<String> =
        mods.filter { FabricLoader.getInstance().isModLoaded(it.first) }.map { it.second }
}
