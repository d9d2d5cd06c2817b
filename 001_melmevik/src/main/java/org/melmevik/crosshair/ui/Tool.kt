/*
 * Drawing tools with display labels. next cycles through them in declaration order, wrapping from
 * LINE back to PEN.
 */
package org.melmevik.crosshair.ui

enum class Tool(val label: String) {
    PEN("Pen"), CIRCLE("Circle"), LINE("Line");

    fun next(): Tool = entries[(ordinal + 1) % entries.size]
}
