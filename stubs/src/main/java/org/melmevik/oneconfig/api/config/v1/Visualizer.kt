/* Stand-in for the maker's config library (not fetched): how the config screen draws a property. */
package org.melmevik.oneconfig.api.config.v1

import androidx.compose.foundation.clickable
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import org.melmevik.oneconfig.internal.ui.components.Text

/** Draws one property on the config screen. The screen reads it from the property's "visualizer" metadata. */
interface Visualizer {
    @Composable
    fun visualize(prop: Property<*>)

    /** a row "title: on/off"; a click flips it */
    class SwitchVisualizer : Visualizer {
        @Composable
        override fun visualize(prop: Property<*>) = row(prop, if (prop.get() == true) "on" else "off") {
            @Suppress("UNCHECKED_CAST")
            (prop as Property<Boolean>).set(prop.get() != true)
        }
    }

    class SliderVisualizer : Visualizer {
        @Composable
        override fun visualize(prop: Property<*>) =
            row(prop, "${prop.get()} (${prop.getMetadata("min")}..${prop.getMetadata("max")})")
    }

    /** a row "title: option"; a click picks the next option */
    class DropdownVisualizer : Visualizer {
        @Composable
        override fun visualize(prop: Property<*>) {
            val options = prop.getMetadata("options") as? Array<*> ?: emptyArray<Any>()
            val index = (prop.get() as? Int) ?: 0
            row(prop, options.getOrNull(index)?.toString() ?: index.toString()) {
                @Suppress("UNCHECKED_CAST")
                if (options.isNotEmpty()) (prop as Property<Int>).set((index + 1) % options.size)
            }
        }
    }

    class ColorVisualizer : Visualizer {
        @Composable
        override fun visualize(prop: Property<*>) = row(prop, prop.get().toString())
    }

    /** a button showing the "text" metadata; a click runs the "runnable" metadata */
    class ButtonVisualizer : Visualizer {
        @Composable
        override fun visualize(prop: Property<*>) =
            row(prop, "[${prop.getMetadata("text") ?: "Run"}]") { (prop.getMetadata("runnable") as? Runnable)?.run() }
    }

    /** any other value, shown as text */
    class ValueVisualizer : Visualizer {
        @Composable
        override fun visualize(prop: Property<*>) = row(prop, prop.get().let { if (it is Array<*>) it.joinToString() else "$it" })
    }
}

@Composable
private fun row(prop: Property<*>, value: String, onClick: (() -> Unit)? = null) {
    val modifier = if (onClick != null && prop.display == Property.Display.SHOWN) Modifier.clickable { onClick() } else Modifier
    Text("${prop.getTitle() ?: prop.id}: $value", modifier)
}
