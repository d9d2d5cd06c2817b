/*
 * TEMPORARY bridge, not a stand-in: the crosshair editor (crosshair/ui, another area) is still
 * excluded from the build, and CrosshairProfile's drawing visualizer calls it. Delete this file
 * when the editor's area lands; it only shows the drawing's grid as text.
 */
package org.melmevik.crosshair.ui

import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import org.melmevik.crosshair.config.CrosshairProfile
import org.melmevik.oneconfig.api.config.v1.Property

@Composable
fun CrosshairEditor(profile: CrosshairProfile, prop: Property<*>) {
    BasicText("${profile.category} drawing (${profile.grid.label}) of ${prop.id}")
}
