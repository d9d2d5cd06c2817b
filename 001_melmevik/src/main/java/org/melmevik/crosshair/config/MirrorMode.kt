/*
 * Lists the mirror modes and their display labels, and maps stored ordinals back to a mode.
 */
package org.melmevik.crosshair.config

enum class MirrorMode(val label: String) {

    NONE("None"),
    HORIZONTAL("Horizontal"),
    VERTICAL("Vertical"),
    QUADRANT("Quadrant");

    fun next(): MirrorMode = entries[(ordinal + 1) % entries.size]

    companion object {
        val LABELS = entries.map(MirrorMode::label).toTypedArray()
        /**
         * An out-of-range ordinal, such as -1 or 4, gives NONE.
         */
        fun of(ordinal: Int): MirrorMode = entries.getOrElse(ordinal) { NONE }
    }
}
