/*
 * Stand-in for the config library's config screen (the library is not fetched): one page of a
 * config's settings. The pages are the settings' "category" metadata (a setting without one is on
 * the page of the nearest tree holding it that has one); each shown setting is drawn
 * by its "visualizer" metadata (where it has none: a switch for a true/false setting, such as a
 * section's "enabled" toggle, else plain value text), under its subcategory.
 */
package org.melmevik.oneconfig.internal.ui.compose.impls

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.function.Predicate
import org.melmevik.oneconfig.api.config.v1.Config
import org.melmevik.oneconfig.api.config.v1.Property
import org.melmevik.oneconfig.api.config.v1.Tree
import org.melmevik.oneconfig.api.config.v1.Visualizer
import org.melmevik.oneconfig.internal.ui.components.Chip
import org.melmevik.oneconfig.internal.ui.components.Text
import org.melmevik.oneconfig.internal.ui.compose.ComposeScreen
import org.melmevik.oneconfig.internal.ui.themes.LocalTheme
import org.melmevik.oneconfig.internal.ui.themes.Theme
import org.melmevik.oneconfig.internal.ui.themes.ThemeRegistry

/** Shows the page [page] of the config [configId] (its first page when null). */
class OneConfigUIScreen(val configId: String, val page: String?) : ComposeScreen() {
    /** Sets up the theme registry and its saved choice, then the screen. */
    override fun m_41805697() {
        ThemeRegistry.init()
        ThemeRegistry.loadFromConfig()
        super.m_41805697()
    }

    @Composable
    override fun compose() {
        Theme {
            val theme = LocalTheme.current
            val config = remember { Config.find(configId)?.also { it.preload() } }
            Column(Modifier.fillMaxSize().background(theme.background).padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                if (config == null) {
                    Text("No config $configId", color = theme.textColor, fontSize = 18.sp)
                    return@Column
                }
                val settings = remember { config.makeTree().let { tree -> tree.properties().associate { (path, p) -> p to pageOf(tree, path, p) } } }
                val pages = settings.values.distinct()
                var shown by remember { mutableStateOf(page?.takeIf { it in pages } ?: pages.firstOrNull()) }
                Text(config.title, color = theme.textColor, fontSize = 20.sp)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    for (p in pages) Chip(p, p == shown, { shown = p })
                }
                if (page != null && page !in pages) Text("No page $page", color = theme.textColorSecondary)
                Page(settings.filterValues { it == shown }.keys.toList(), config::save)
            }
        }
    }

    override fun toString() = "config $configId ${page.orEmpty()}".trim()
}

/** the page of the setting at [path] in [tree]: its category, else that of the nearest tree holding it, else "General" */
private fun pageOf(tree: Tree, path: String, p: Property<*>): String =
    p.getMetadata("category") as? String
        ?: path.split('.').dropLast(1).runningReduce { a, b -> "$a.$b" }.asReversed()
            .firstNotNullOfOrNull { tree.find(it)?.getMetadata("category") as? String } ?: "General"

/**
 * The settings in rows; a change is saved. A row drawn by one of the library's own visualizers is
 * drawn again when its setting changes; a custom visualizer keeps its state and watches for itself.
 */
@Composable
private fun Page(settings: List<Property<*>>, save: () -> Unit) {
    val theme = LocalTheme.current
    val changes = remember { mutableStateMapOf<Property<*>, Int>() }
    DisposableEffect(settings) {
        val listeners = settings.associateWith { p -> Predicate<Any?> { changes[p] = (changes[p] ?: 0) + 1; save(); false } }
        @Suppress("UNCHECKED_CAST")
        for ((p, listener) in listeners) (p as Property<Any?>).addCallback(listener)
        onDispose { for ((p, listener) in listeners) p.removeCallback(listener) }
    }
    Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        var subcategory: Any? = null
        for (p in settings) {
            if (p.isHidden) continue
            val sub = p.getMetadata("subcategory")
            if (sub != subcategory && sub != null && sub != "") Text(sub.toString(), color = theme.textColorSecondary, fontSize = 13.sp)
            subcategory = sub
            val visualizer = p.getMetadata("visualizer") as? Visualizer
                ?: if (p.type == Boolean::class.javaPrimitiveType || p.type == Boolean::class.javaObjectType) Visualizer.SwitchVisualizer() else Visualizer.ValueVisualizer()
            Box(
                Modifier.fillMaxWidth().alpha(if (p.display == Property.Display.SHOWN) 1f else 0.5f)
                    .background(theme.componentBackground, theme.backgroundShape)
                    .border(1.dp, theme.borderColor, theme.backgroundShape).padding(12.dp, 10.dp),
            ) {
                val own = visualizer.javaClass.enclosingClass == Visualizer::class.java
                key(p, if (own) changes[p] else null) { visualizer.visualize(p) }
            }
        }
    }
}
