/*
 * Declares the vanilla crosshair settings on the given root tree at construction. Each property is
 * registered into root as its field initializes, so settings are added in declaration order.
 * Blending and scale are accordions: the pair is split into the subtree's "enabled" toggle and
 * child settings placed inside that subtree.
 */
package org.melmevik.crosshair.config

import org.melmevik.compose.render.PolyColor
import org.melmevik.oneconfig.api.config.v1.Tree

private const val CATEGORY = "General"

class VanillaCrosshair(root: Tree) {
    val enabled = root.switch(
        "vanilla_enabled",
        "Customize Vanilla Crosshair",
        "Applies these settings to the vanilla crosshair whenever it's showing instead of your custom one.",
        CATEGORY,
        false,
    )

    val fixCentering = root.switch(
        "vanilla_centered",
        "Fix Centering",
        "Centers the crosshair on the screen's exact middle pixel. Vanilla can sit half a pixel off depending on window size and GUI scale.",
        CATEGORY,
        true,
    )

    private val blending = root.accordion(
        "vanilla_blending",
        "Vanilla Blending",
        "Inverts the colors behind the crosshair so it shows up on any background.",
        CATEGORY,
        true,
    )
    /**
     * The accordion's "enabled" property, which defaults to true.
     */
    val blendingEnabled = blending.second
    /**
     * Registered inside the blending subtree under the id "color", with no description.
     */
    val blendingColor = blending.first.color("color", "Blending Color", category = CATEGORY, def = PolyColor.rgba(255, 255, 255, 255))
    /**
     * A top-level color, separate from blendingColor in the subtree.
     */
    val color = root.color(
        "vanilla_color",
        "Color",
        "The crosshair's color while Vanilla Blending is off.",
        CATEGORY,
        PolyColor.rgba(255, 255, 255, 255),
    )

    private val scale = root.accordion(
        "vanilla_scale",
        "Use Custom Scale",
        "Draws the crosshair at the scale you pick here, whatever the game's GUI scale is.",
        CATEGORY,
        false,
    )
    val customScaleEnabled = scale.second
    /**
     * The range is 0.5 to 6 in steps of 0.5, so (6 − 0.5) / 0.5 = 11 steps give 12 selectable
     * scales. The default is 2.
     */
    val customScale = scale.first.slider(
        "scale",
        "Scale",
        "The GUI scale to draw the crosshair at. 2 matches the Normal GUI scale.",
        CATEGORY,
        0.5f,
        6f,
        2f,
        0.5f,
    )

    val showInThirdPerson = root.switch(
        "vanilla_third_person",
        "Show in Third Person",
        "Shows the crosshair in third person too.",
        CATEGORY,
        true,
    )
    val visibleInSpectator = root.switch(
        "vanilla_spectator",
        "Always Visible in Spectator",
        "Shows the crosshair the whole time you're spectating. Vanilla only shows it when you look at something you can interact with.",
        CATEGORY,
        false,
    )
}
