/*
 * The chat shortcut manager: alias and text fields with Add (or, while a row is selected, Save and
 * Cancel), the list of shortcuts, and a close control. A blank alias is refused with a message.
 */
package org.melmevik.chatting.config.shortcut

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.melmevik.chatting.chat.ChatShortcuts
import org.melmevik.oneconfig.internal.ui.components.Text
import org.melmevik.oneconfig.internal.ui.components.onClick
import org.melmevik.oneconfig.internal.ui.components.rememberInteractionSource
import org.melmevik.oneconfig.internal.ui.themes.LocalTheme
import org.melmevik.oneconfig.internal.ui.themes.accent

@Composable
internal fun ShortcutManagerContent(onClose: () -> Unit) {
    val theme = LocalTheme.current
    var alias by remember { mutableStateOf("") }
    var text by remember { mutableStateOf("") }
    // The alias of the row being edited; null while adding.
    var selected by remember { mutableStateOf<String?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    val clear = {
        selected = null
        alias = ""
        text = ""
        error = null
    }

    Column(
        Modifier.fillMaxSize().background(theme.background).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Chat Shortcuts", Modifier.weight(1f), theme.textColor, 20.sp)
            Text("Close", Modifier.onClick(rememberInteractionSource(), onClick = onClose), theme.textColorSecondary, 14.sp)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
            Field(alias, { alias = it; error = null }, "Alias", Modifier.width(180.dp))
            Field(text, { text = it }, "Text", Modifier.weight(1f))
            Button(if (selected == null) "Add" else "Save") {
                if (ChatShortcuts.put(alias, text, selected)) clear() else error = "The alias cannot be empty."
            }
            if (selected != null) Button("Cancel", clear)
        }
        error?.let { Text(it, color = Color(0xFFD93025), fontSize = 13.sp) }
        if (ChatShortcuts.shortcuts.isEmpty()) Text("No shortcuts yet.", color = theme.textColorSecondary, fontSize = 13.sp)
        LazyColumn(Modifier.fillMaxWidth().weight(1f)) {
            ShortcutListItemContent(
                items = ChatShortcuts.shortcuts.toList(),
                selectedAlias = selected,
                onEdit = { (a, t) ->
                    selected = a
                    alias = a
                    text = t
                    error = null
                },
                onDelete = { (a, _) ->
                    ChatShortcuts.remove(a)
                    if (selected == a) clear()
                },
            )
        }
    }
}

@Composable
private fun Field(value: String, onValueChange: (String) -> Unit, hint: String, modifier: Modifier) {
    val theme = LocalTheme.current
    BasicTextField(
        value, onValueChange,
        modifier.background(theme.componentBackground, theme.buttonShape).border(1.dp, theme.borderColor, theme.buttonShape)
            .padding(10.dp, 8.dp),
        textStyle = TextStyle(color = theme.textColor, fontSize = 14.sp),
        singleLine = true,
        cursorBrush = SolidColor(theme.textColor),
        decorationBox = { inner ->
            Box {
                if (value.isEmpty()) Text(hint, color = theme.textColorSecondary, fontSize = 14.sp)
                inner()
            }
        },
    )
}

@Composable
private fun Button(label: String, onClick: () -> Unit) {
    val theme = LocalTheme.current
    Box(
        Modifier.background(accent, theme.buttonShape).onClick(rememberInteractionSource(), onClick = onClick)
            .padding(14.dp, 8.dp),
    ) {
        Text(label, color = theme.accentTextColor, fontSize = 14.sp)
    }
}
