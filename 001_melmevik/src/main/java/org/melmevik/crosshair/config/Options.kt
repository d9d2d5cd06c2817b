/*
 * Extension builders on Tree that create settings properties and register them in the receiver
 * tree. Each builder makes a property through Properties and tags it with metadata keys: the
 * visualizer, the category, and a subcategory that is always "General", plus keys for the type,
 * such as min and max for sliders. It then puts the property into the receiver and returns it, so
 * callers can keep a handle to read the value later. accordion and subtree return a child tree
 * that is already registered, so settings added to that child nest under the receiver.
 */
package org.melmevik.crosshair.config

import org.melmevik.compose.render.PolyColor
import org.melmevik.crosshair.PolyCrosshair
import org.melmevik.oneconfig.api.config.v1.Properties
import org.melmevik.oneconfig.api.config.v1.Property
import org.melmevik.oneconfig.api.config.v1.Tree
import org.melmevik.oneconfig.api.config.v1.Visualizer

private const val DEFAULT_SUBCATEGORY = "General"

/**
 * Creates a child tree keyed by id and puts it into the receiver before returning it. The caller
 * only has to fill the returned tree.
 */
internal fun Tree.subtree(
    id: String,
    title: String,
    description: String? = null,
    category: String,
): Tree = Tree.tree(id).also {
    it.setTitle(title)
    it.description = description
    it.addMetadata("category", category)
    it.addMetadata("subcategory", DEFAULT_SUBCATEGORY)
    put(it)
}

internal fun Tree.accordion(
    id: String,
    title: String,
    description: String? = null,
    category: String,
    def: Boolean = false,
): Pair<Tree, Property<Boolean>> {
    val tree = subtree(id, title, description, category)
    // The toggle reuses the accordion's title and description and always has the id "enabled". Its
    // uniqueness comes only from living inside the subtree named by id. It gets no visualizer or
    // category metadata.
    val enabled = Properties.simple("enabled", title, description, def, Boolean::class.java)
    tree.put(enabled)
    return tree to enabled
}

internal fun Tree.switch(
    id: String,
    title: String,
    description: String? = null,
    category: String,
    def: Boolean = false,
): Property<Boolean> = option(id, title, description, def, Boolean::class.java, Visualizer.SwitchVisualizer(), category)

internal fun Tree.slider(
    id: String,
    title: String,
    description: String? = null,
    category: String,
    min: Float,
    max: Float,
    def: Float,
    step: Float? = null,
    unit: String? = null,
): Property<Float> = option(
    id,
    title,
    description,
    def,
    Float::class.java,
    Visualizer.SliderVisualizer(),
    category,
) {
    // Bounds and the optional step and unit are attached through option's extra block. A null step
    // or unit leaves its key absent rather than stored as null.
    addMetadata("min", min)
    addMetadata("max", max)
    if (step != null) addMetadata("step", step)
    if (unit != null) addMetadata("unit", unit)
}

// def is an index into options
internal fun Tree.dropdown(
    id: String,
    title: String,
    description: String? = null,
    category: String,
    options: Array<String>,
    def: Int = 0,
): Property<Int> = option(
    id,
    title,
    description,
    def,
    Int::class.java,
    Visualizer.DropdownVisualizer(),
    category,
) {
    addMetadata("options", options)
}

internal fun Tree.color(
    id: String,
    title: String,
    description: String? = null,
    category: String,
    def: PolyColor,
): Property<PolyColor> = option(id, title, description, def, PolyColor::class.java, Visualizer.ColorVisualizer(), category)

// visualizer-only panel button; failures of the action get logged
internal fun Tree.button(
    id: String,
    title: String,
    description: String? = null,
    category: String,
    text: String,
    action: () -> Unit,
): Property<Void> {
    // A dummy property carries no value. The "runnable" metadata it holds is what the button
    // invokes.
    val property = Properties.dummy(id, title, description)
    property.addMetadata("visualizer", Visualizer.ButtonVisualizer())
    property.addMetadata("category", category)
    property.addMetadata("subcategory", DEFAULT_SUBCATEGORY)
    property.addMetadata("text", text)
    property.addMetadata(
        "runnable",
        Runnable { runCatching { action() }.onFailure { PolyCrosshair.LOGGER.error("button '{}' failed", id, it) } },
    )
    this.put(property)
    return property
}

// setting of any type with a caller-supplied visualizer
internal fun <T : Any> Tree.custom(
    id: String,
    title: String,
    description: String? = null,
    category: String,
    def: T,
    type: Class<T>,
    visualizer: Visualizer,
): Property<T> = option(id, title, description, def, type, visualizer, category)

// persisted-only value: no gui entry, only serialized with the tree
internal fun <T : Any> Tree.hidden(
    id: String,
    def: T,
    type: Class<T>,
): Property<T> {
    // Title and description are null and no visualizer or category is attached. The "hidden" flag
    // is the only metadata.
    val property = Properties.simple(id, null, null, def, type)
    property.addMetadata("hidden", true)
    this.put(property)
    return property
}

// shared builder: creates the property, applies extra metadata and registers it in the tree
private fun <T> Tree.option(
    id: String,
    title: String,
    description: String?,
    def: T,
    type: Class<T>,
    visualizer: Visualizer?,
    category: String,
    extra: Property<T>.() -> Unit = {},
): Property<T> {
    val property = Properties.simple(id, title, description, def, type)
    // extra runs with the property as receiver before the common metadata is added. This lets
    // slider and dropdown attach their own keys through the same path.
    property.extra()
    // A null visualizer simply skips that key. custom and the typed builders always pass a
    // non-null one.
    if (visualizer != null) property.addMetadata("visualizer", visualizer)
    property.addMetadata("category", category)
    property.addMetadata("subcategory", DEFAULT_SUBCATEGORY)
    this.put(property)
    return property
}
