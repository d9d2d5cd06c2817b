/* Stand-in for the maker's Compose layer's alignment (the library is not fetched). */
package org.melmevik.compose.layout

import androidx.compose.ui.Alignment

enum class PolyAlign(internal val alignment: Alignment) {
    TopLeft(Alignment.TopStart), Top(Alignment.TopCenter), TopRight(Alignment.TopEnd),
    Left(Alignment.CenterStart), Center(Alignment.Center), Right(Alignment.CenterEnd),
    BottomLeft(Alignment.BottomStart), Bottom(Alignment.BottomCenter), BottomRight(Alignment.BottomEnd);

    /** the vertical part, for a child of a row */
    internal val vertical: Alignment.Vertical
        get() = when (this) {
            TopLeft, Top, TopRight -> Alignment.Top
            Left, Center, Right -> Alignment.CenterVertically
            else -> Alignment.Bottom
        }
}
