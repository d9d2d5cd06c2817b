/* Stand-in for the maker's HUD library's option tree and sizes of a HUD (the library is not fetched). */
package org.melmevik.oneconfig.api.hud.v1

import java.util.Collections
import java.util.WeakHashMap
import org.melmevik.oneconfig.api.config.v1.Properties
import org.melmevik.oneconfig.api.config.v1.Property
import org.melmevik.oneconfig.api.config.v1.Tree

private val trees: MutableMap<Hud, Tree> = Collections.synchronizedMap(WeakHashMap())
private val sizes: MutableMap<Hud, Pair<Float, Float>> = Collections.synchronizedMap(WeakHashMap())

/** the HUD's options: one property per annotated field (each copy has its own) */
val Hud.tree: Tree?
    get() = trees.getOrPut(this) {
        val tree = Tree(id)
        for (type in generateSequence<Class<*>>(javaClass) { it.superclass }.toList().asReversed()) for (field in type.declaredFields) {
            val title = field.annotations.firstNotNullOfOrNull { a ->
                runCatching { a.annotationClass.java.getMethod("title").invoke(a) as String }.getOrNull()
            } ?: continue
            tree.put(Properties.field<Any?>(this, field, title, null))
        }
        addToSerialized(tree)
        tree
    }

/** runs [callback] after the option [option] changes */
fun Hud.addCallback(option: String, callback: () -> Unit) {
    tree!!.getProp<Any?>(option).addCallback { callback(); false }
}

/** shows the option [option] as [condition] says, evaluated again when [dependency] (or any option) changes */
fun Hud.addDependency(option: String, dependency: String?, condition: () -> Property.Display) {
    val tree = tree!!
    val target = tree.getProp<Any?>(option)
    target.addDisplayCondition(condition)
    val sources = if (dependency != null) listOf(tree.getProp<Any?>(dependency)) else tree.properties().map { it.second }
    for (source in sources) source.addCallback { target.revaluateDisplay(); false }
    target.revaluateDisplay()
}

/** Tells the option's callbacks that it was set (the host's config action calls this through [Hud.optionChanged]). */
@Suppress("UNCHECKED_CAST")
internal fun Hud.runOptionCallbacks(option: String) {
    (trees[this]?.getProp(option) as Property<Any?>?)?.let { it.set(it.get()) }
}

/** Updates this HUD on the next frame, and its size with it. */
fun Hud.updateAndRecalculate() = requestUpdate()

/** whether a background is drawn: switched on and not fully transparent */
fun Hud.hasBackground(): Boolean = showBackground && bgPolyColor.alpha > 0

/** the text colour's parts */
val Hud.textColor: Int get() = textPolyColor.rawArgb
val Hud.textChroma: Boolean get() = textPolyColor.chroma
val Hud.textChromaSpeed: Float get() = textPolyColor.chromaSpeed

/** the scale the HUD is drawn at */
val Hud.effectiveScale: Float get() = textScale

/** Records the size the last frame laid the HUD out at, in screen units. */
internal fun Hud.measured(width: Float, height: Float) {
    sizes[this] = width to height
}

/** the HUD's size on the screen as last drawn (0 before it was drawn) */
val Hud.scaledWidth: Float get() = sizes[this]?.first ?: 0f
val Hud.scaledHeight: Float get() = sizes[this]?.second ?: 0f
val Hud.renderedW: Float get() = scaledWidth
val Hud.renderedH: Float get() = scaledHeight
