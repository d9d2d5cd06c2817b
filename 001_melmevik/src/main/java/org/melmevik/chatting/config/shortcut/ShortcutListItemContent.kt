/*
 * Adds one row per shortcut pair to a lazy list, binding that row's edit and delete callbacks to
 * its pair.
 */
package org.melmevik.chatting.config.shortcut

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items

internal fun LazyListScope.ShortcutListItemContent(
    items: List<Pair<String, String>>,
    selectedAlias: String?,
    onEdit: (Pair<String, String>) -> Unit,
    onDelete: (Pair<String, String>) -> Unit,
) {
    items(items) { shortcut ->
        ShortcutRow(
            shortcut = shortcut,
            isSelected = shortcut.first == selectedAlias,
            onEdit = { onEdit(shortcut) },
            onDelete = { onDelete(shortcut) },
        )
    }
}
