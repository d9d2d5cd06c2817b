/*
 * Lists the selectable grid sizes, all odd so there is a centre pixel, and maps stored ordinals
 * and requested cell counts back to an entry.
 */
package org.melmevik.crosshair.config

// available pixel grid sizes, in crosshair pixels
enum class GridSize(val cells: Int, val label: String) {
    HALF(7, "0.5x"),
    ONE(15, "1x"),
    TWO(31, "2x"),
    THREE(63, "3x");

    companion object {
        val LABELS = entries.map(GridSize::label).toTypedArray()
        /**
         * MAX is 63, the largest size the packed-code decoder accepts.
         */
        val MAX = entries.maxOf(GridSize::cells)

        // LABELS is index for index with entries, so the ordinal is the position;
        // out-of-range ordinals fall back to 2x
        fun of(ordinal: Int): GridSize = entries.getOrElse(ordinal) { TWO }

        /**
         * Picks the smallest grid that holds the given cells, e.g. 20 gives TWO (31); anything
         * above 63 falls back to THREE.
         */
        fun fitting(cells: Int) = entries.firstOrNull { it.cells >= cells } ?: THREE
    }
}
