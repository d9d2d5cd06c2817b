/*
 * One shortcut of the manager's list: its alias, an arrow and its text. Clicking the row selects
 * it for editing; "Delete" removes it. The selected row is outlined in the accent colour.
 */
package org.melmevik.chatting.config.shortcut

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.melmevik.oneconfig.internal.ui.components.Text
import org.melmevik.oneconfig.internal.ui.components.onClick
import org.melmevik.oneconfig.internal.ui.components.rememberInteractionSource
import org.melmevik.oneconfig.internal.ui.themes.LocalTheme
import org.melmevik.oneconfig.internal.ui.themes.accent

@Composable
internal fun ShortcutRow(
    shortcut: Pair<String, String>,
    isSelected: Boolean,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
) {
    val theme = LocalTheme.current
    Row(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 3.dp)
            .background(theme.componentBackground, theme.backgroundShape)
            .border(1.dp, if (isSelected) accent else theme.borderColor, theme.backgroundShape)
            .onClick(rememberInteractionSource(), onClick = onEdit)
            .padding(12.dp, 8.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(shortcut.first, Modifier.width(160.dp), theme.textColor, 14.sp)
        Text("\u2192", color = theme.textColorSecondary)
        Text(shortcut.second, Modifier.weight(1f), theme.textColor, 14.sp)
        Text("Delete", Modifier.onClick(rememberInteractionSource(), onClick = onDelete), theme.textColorSecondary, 13.sp)
    }
}
