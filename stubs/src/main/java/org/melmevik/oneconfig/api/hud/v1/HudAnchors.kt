/* Stand-in for the maker's HUD library's anchoring and saving of placed HUDs (the library is not fetched). */
package org.melmevik.oneconfig.api.hud.v1

import com.google.gson.GsonBuilder
import java.nio.file.Files
import java.util.Collections
import java.util.WeakHashMap
import net.fabricmc.loader.api.FabricLoader
import org.melmevik.oneconfig.api.config.v1.ConfigJson

/** A point of a box, as fractions of its width and height. */
enum class HudAnchor(val fx: Float, val fy: Float) {
    TopLeft(0f, 0f), Top(0.5f, 0f), TopRight(1f, 0f),
    Left(0f, 0.5f), Center(0.5f, 0.5f), Right(1f, 0.5f),
    BottomLeft(0f, 1f), Bottom(0.5f, 1f), BottomRight(1f, 1f),
}

/** This HUD's [self] point sits at [target]'s [point] plus ([dx], [dy]). */
private class Anchor(val target: Hud, val point: HudAnchor, val self: HudAnchor, var dx: Float, var dy: Float)

private val anchors: MutableMap<Hud, Anchor> = Collections.synchronizedMap(WeakHashMap())

fun Hud.isAnchored(): Boolean = anchors[this] != null

/** the instance id of the HUD this one is anchored to, or "" */
val Hud.anchorTargetId: String get() = anchors[this]?.target?.instanceId ?: ""

/** the point a HUD grows from: the side of the screen (in thirds) its centre is in */
val Hud.effectiveGrowthAnchor: HudAnchor
    get() {
        fun third(v: Float, size: Float) = (v / size * 3f).toInt().coerceIn(0, 2)
        val column = third(x + scaledWidth / 2f, HudManager.guiScreenWidth)
        return HudAnchor.entries[third(y + scaledHeight / 2f, HudManager.guiScreenHeight) * 3 + column]
    }

/** the point of this HUD that is pinned: the anchor's when anchored, else the growth point */
val Hud.effectiveSelfAnchorPoint: HudAnchor get() = anchors[this]?.self ?: effectiveGrowthAnchor

/** Pins this HUD's [selfPoint] to [target]'s [targetPoint], keeping where it is now. */
fun Hud.anchorTo(target: Hud, targetPoint: HudAnchor, selfPoint: HudAnchor) {
    anchors[this] = Anchor(
        target, targetPoint, selfPoint,
        x + selfPoint.fx * scaledWidth - (target.x + targetPoint.fx * target.scaledWidth),
        y + selfPoint.fy * scaledHeight - (target.y + targetPoint.fy * target.scaledHeight),
    )
}

var Hud.anchorOffsetX: Float
    get() = anchors[this]?.dx ?: 0f
    set(v) {
        anchors[this]?.dx = v
    }

var Hud.anchorOffsetY: Float
    get() = anchors[this]?.dy ?: 0f
    set(v) {
        anchors[this]?.dy = v
    }

/** Moves the HUD to ([x], [y]); an anchored one goes where its anchor puts it instead. */
fun Hud.setAbsolutePosition(x: Float, y: Float) {
    val a = anchors[this]
    if (a == null) {
        this.x = x
        this.y = y
        return
    }
    this.x = a.target.x + a.point.fx * a.target.scaledWidth + a.dx - a.self.fx * scaledWidth
    this.y = a.target.y + a.point.fy * a.target.scaledHeight + a.dy - a.self.fy * scaledHeight
}

fun Hud.isAtDefaultPosition(): Boolean = defaultPosition().let { (dx, dy) -> kotlin.math.abs(x - dx) < 0.5f && kotlin.math.abs(y - dy) < 0.5f }

/** Writes the HUD's options to `<config folder>/hud/<instance id>.json`. */
fun Hud.save() {
    val file = FabricLoader.getInstance().configDir.resolve("hud").resolve("${instanceId.replace('#', '-')}.json")
    Files.createDirectories(file.parent)
    Files.writeString(file, GsonBuilder().setPrettyPrinting().create().toJson(ConfigJson.write(tree!!)))
}
