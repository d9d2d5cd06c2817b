/*
 * Shows a string-array config property as a multi-select whose choices come from its "options"
 * metadata and whose text comes from optional "labels" metadata, keeping the selection in Compose
 * state and writing each change back to the property.
 */
package org.melmevik.evergreenhud.client.hud.potion

import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import org.melmevik.oneconfig.api.config.v1.Property
import org.melmevik.oneconfig.api.config.v1.Visualizer
import org.melmevik.oneconfig.api.ui.v1.components.MultiSelect
import org.melmevik.oneconfig.api.ui.v1.components.currentOptionWidth

class OverrideOptionsVisualizer : Visualizer {
    @Composable
    override fun visualize(prop: Property<*>) {
        // Without "options" metadata there are no choices to show.
        val options = (prop.getMetadata("options") as Array<String>?).orEmpty().toList()
        val labels = prop.getMetadata("labels") as Map<String, Any>? ?: emptyMap()
        // The state is keyed on prop. Non-string entries are dropped, and a value that is not an
        // array starts empty.
        var selected by remember(prop) {
            mutableStateOf((prop.get() as? Array<*>)?.filterIsInstance<String>()?.toSet() ?: emptySet<String>())
        }

        // Picks are stored in the declared option order: with options [a, b, c], picking {c, a}
        // stores [a, c]. Picks not in options are dropped.
        MultiSelect(
            value = selected,
            options = options,
            onValueChange = { value: Set<String> ->
                // Keep the selection in the order of the declared options
                val ordered = options.filter { it in value }
                selected = ordered.toSet()
                (prop as Property<Any>).set(ordered.toTypedArray())
            },
            modifier = Modifier.width(currentOptionWidth),
            optionString = { option: String -> labelOf(labels[option] ?: option) },
        )
    }
}
