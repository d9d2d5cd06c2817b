package org.melmevik.evergreenhud.client.utils

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import org.melmevik.compose.composables.NodeBox
import org.melmevik.compose.composables.NodeMcText
import org.melmevik.compose.composables.NodeText
import org.melmevik.compose.composables.padding
import org.melmevik.oneconfig.api.hud.v1.Font
import org.melmevik.oneconfig.api.hud.v1.Hud

/**
 * A HUD showing one line, [prefix] then [getText], saved as the [name] in snake case. The line is
 * rebuilt only on update: when [updateFrequency] is due, when [updateWithText] hands a new text,
 * or when the prefix changes.
 */
abstract class CachedTextHud(
    name: String,
    category: Category,
    defaultPrefix: String = "",
    defaultText: String,
) : Hud(fileName = name.lowercase().replace(' ', '_') + ".json", name = name, category = category) {
    var prefix: String = defaultPrefix

    /** the last text handed to [updateWithText] */
    private var text: String = defaultText

    /** the line on screen */
    private var shown: MutableState<String> = mutableStateOf(defaultPrefix + defaultText)

    /** The text after the prefix; by default the last one handed to [updateWithText]. */
    open fun getText(): String? = text

    /** Sets the text and redraws the line on the next frame. */
    fun updateWithText(text: String) {
        this.text = text
        requestUpdate()
    }

    override fun setup() {
        super.setup()
        if (isReal()) updateWhenChanged("prefix")
    }

    override fun update(): Boolean {
        val next = prefix + (getText() ?: "")
        if (next == shown.value) return false
        shown.value = next
        return true
    }

    override fun onCloned() {
        shown = mutableStateOf(shown.value)
    }

    @Composable
    override fun Content() {
        val scale = textScale.coerceAtLeast(0.01f)
        val line = applyCase(shown.value)
        NodeBox(hudBackground().padding(padLeft + scale, padTop + scale, padRight, padBottom)) {
            if (font == Font.Minecraft) {
                NodeMcText(line, textPolyColor, showShadow, scale)
            } else {
                NodeText(line, textPolyColor, 8f * scale, showShadow, shadowPolyColor, shadowOffsetX, poppinsFontName)
            }
        }
    }
}
