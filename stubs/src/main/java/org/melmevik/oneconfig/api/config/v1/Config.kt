/*
 * Stand-in for the maker's config library (not fetched): a config, its tree of settings, and the
 * JSON file it is saved to in the config folder.
 */
package org.melmevik.oneconfig.api.config.v1

import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.lang.reflect.Field
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CopyOnWriteArrayList
import java.util.function.Supplier
import net.fabricmc.loader.api.FabricLoader
import org.melmevik.oneconfig.api.config.v1.annotations.Color
import org.melmevik.oneconfig.api.config.v1.annotations.DraggableList
import org.melmevik.oneconfig.api.config.v1.annotations.Dropdown
import org.melmevik.oneconfig.api.config.v1.annotations.Keybind
import org.melmevik.oneconfig.api.config.v1.annotations.Slider
import org.melmevik.oneconfig.api.config.v1.annotations.Switch
import org.melmevik.oneconfig.api.config.v1.annotations.Text

/**
 * A config saved as `<config folder>/<id>`. It registers itself in [REGISTERED] when made, so the
 * host's `config` action finds it by id (with or without ".json") or by an alias.
 *
 * Its tree holds the properties a subclass adds (KtConfig's delegates) and, once [makeTree] runs,
 * one property per annotated field (Java fields and Kotlin vars). A Java subclass's fields get
 * their values only after this constructor, so the tree is made by [makeTree] or [preload] after
 * construction: call `preload()` once the config is made to read the saved file.
 */
open class Config @JvmOverloads constructor(
    val id: String,
    val title: String,
    val category: Category,
    val icon: String? = null,
) {
    enum class Category { HUD, CHAT, QOL, OTHER }

    internal val configRoot: Tree = Tree.tree(id).also { it.setTitle(title) }

    /** the settings tree; null until [makeTree] has run */
    var tree: Tree? = null

    private val aliases = mutableListOf<String>()
    private var loaded = false

    init {
        REGISTERED += this
    }

    /** the settings tree, adding the annotated fields on the first call */
    open fun makeTree(): Tree {
        tree?.let { return it }
        tree = configRoot
        addAnnotated(configRoot)
        return configRoot
    }

    /** makes the tree and reads the saved values once */
    fun preload() {
        val tree = makeTree()
        if (loaded) return
        loaded = true
        val file = file()
        if (!Files.isRegularFile(file)) return
        runCatching { ConfigJson.read(tree, JsonParser.parseString(Files.readString(file)).asJsonObject) }
            .onFailure { System.err.println("config $id: cannot read $file: $it") }
    }

    fun save() {
        val file = file()
        Files.createDirectories(file.parent)
        Files.writeString(file, GSON.toJson(ConfigJson.write(makeTree())))
    }

    fun file(): Path = FabricLoader.getInstance().configDir.resolve(if (id.endsWith(".json")) id else "$id.json")

    fun addAliases(vararg names: String) {
        aliases += names
    }

    fun answersTo(name: String): Boolean = name == id || name == id.removeSuffix(".json") || name in aliases

    /** runs [callback] after the setting at [option] changes */
    fun addCallback(option: String, callback: Runnable) {
        makeTree().getProp<Any?>(option).addCallback { callback.run(); false }
    }

    /**
     * Shows the setting at [option] as [condition] says. The condition is evaluated again when the
     * setting at [dependency] changes, or, with no dependency, when any setting of this config changes.
     */
    fun addDependency(option: String, dependency: String?, condition: Supplier<Property.Display>) {
        val tree = makeTree()
        val target = tree.getProp<Any?>(option)
        target.addDisplayCondition(condition)
        val sources = if (dependency != null) listOf(tree.getProp<Any?>(dependency)) else tree.properties().map { tree.getProp<Any?>(it.first) }
        for (source in sources) source.addCallback { target.revaluateDisplay(); false }
        target.revaluateDisplay()
    }

    private fun addAnnotated(tree: Tree) {
        val classes = generateSequence<Class<*>>(javaClass) { it.superclass }.takeWhile { it != Config::class.java }
        for (type in classes.toList().asReversed()) for (field in type.declaredFields) {
            for (annotation in field.annotations) tree.put(property(field, annotation) ?: continue)
        }
    }

    private fun property(field: Field, a: Annotation): Property<*>? {
        val (title, description, category, subcategory) = when (a) {
            is Switch -> listOf(a.title, a.description, a.category, a.subcategory)
            is Slider -> listOf(a.title, a.description, a.category, a.subcategory)
            is org.melmevik.oneconfig.api.config.v1.annotations.Number -> listOf(a.title, a.description, a.category, a.subcategory)
            is Color -> listOf(a.title, a.description, a.category, a.subcategory)
            is Dropdown -> listOf(a.title, a.description, a.category, a.subcategory)
            is Text -> listOf(a.title, a.description, a.category, a.subcategory)
            is Keybind -> listOf(a.title, a.description, a.category, a.subcategory)
            is DraggableList -> listOf(a.title, a.description, a.category, a.subcategory)
            else -> return null
        }
        val property = Properties.field<Any?>(this, field, title, description.ifEmpty { null })
        property.addMetadata("category", category)
        property.addMetadata("subcategory", subcategory)
        property.addMetadata("visualizer", when (a) {
            is Switch -> Visualizer.SwitchVisualizer()
            is Slider, is org.melmevik.oneconfig.api.config.v1.annotations.Number -> Visualizer.SliderVisualizer()
            is Color -> Visualizer.ColorVisualizer()
            is Dropdown -> Visualizer.DropdownVisualizer()
            else -> Visualizer.ValueVisualizer()
        })
        when (a) {
            is Slider -> {
                property.addMetadata("min", a.min)
                property.addMetadata("max", a.max)
                if (a.step != 0f) property.addMetadata("step", a.step)
            }
            is org.melmevik.oneconfig.api.config.v1.annotations.Number -> {
                property.addMetadata("min", a.min)
                property.addMetadata("max", a.max)
                property.addMetadata("step", 1f)
            }
            is Dropdown -> property.addMetadata("options", a.options)
            is DraggableList -> {
                property.addMetadata("options", a.options)
                property.addMetadata("checkable", a.checkable)
            }
        }
        return property
    }

    companion object {
        private val GSON = GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create()

        /** every config made so far, in the order they were made */
        @JvmField
        val REGISTERED: MutableList<Config> = CopyOnWriteArrayList()

        /** the config answering to [name]: one whose tree is made, else the first made */
        @JvmStatic
        fun find(name: String): Config? = REGISTERED.filter { it.answersTo(name) }.let { all ->
            all.firstOrNull { it.tree != null } ?: all.firstOrNull()
        }
    }
}
