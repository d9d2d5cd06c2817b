/*
 * Stand-in for the config library's config screen (the library is not fetched): one page of a
 * config's settings.
 */
package org.melmevik.oneconfig.internal.ui.compose.impls

import androidx.compose.runtime.Composable
import org.melmevik.oneconfig.internal.ui.components.Text
import org.melmevik.oneconfig.internal.ui.compose.ComposeScreen
import org.melmevik.oneconfig.internal.ui.themes.Theme

class OneConfigUIScreen(val configId: String, val page: String?) : ComposeScreen() {
    @Composable
    override fun compose() {
        Theme { Text("$configId ${page.orEmpty()}") }
    }
}
