/*
 * Holds rows of Placed items; height allows 11 units per row, and an empty list still counts as
 * one row.
 */
package org.melmevik.evergreenhud.client.hud.media

internal class LineLayout(val rows: List<List<Placed>>) {
    val height get() = rows.size.coerceAtLeast(1) * 11f
    /**
     * Right edge of the row's last item (x + ink); 0 when the row is empty.
     */
    fun rowWidth(row: List<Placed>) = row.lastOrNull()?.let { it.x + it.ink } ?: 0f
}
