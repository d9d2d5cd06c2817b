package org.melmevik.evergreenhud.client.hud.media

// Card geometry in content-box local coordinates.
// Seek mode 1 puts the progress bar above the content, mode 2 has no bar, any other mode puts it below.
object MediaCardLayout {
    const val INSET = 6f
    const val ART_SIZE = 38f
    const val ART_RADIUS = 6f
    const val MIN_TEXT_WIDTH = 72f
    const val MAX_TEXT_WIDTH = 160f
    const val PROGRESS_HEIGHT = 6f
    const val BUTTON_RADIUS = 9f
    private const val PROGRESS_GAP = 7f
    private const val ART_GAP = 8f
    private const val BUTTON_SPACING = 24f
    private const val HIT_RADIUS = 11.5f

    fun textX(showArt: Boolean): Float = if (showArt) ART_SIZE + ART_GAP else 0f

    fun width(showArt: Boolean, textWidth: Float): Float = textX(showArt) + textWidth

    // With the bar on top, the content is pushed down by the bar and its gap.
    fun contentTop(seek: Int): Float =
        if (seek == SEEK_ABOVE) PROGRESS_HEIGHT + PROGRESS_GAP else 0f

    // Top edge of the progress bar.
    fun progressTop(seek: Int): Float = if (seek == SEEK_ABOVE) 0f else ART_SIZE + PROGRESS_GAP

    /**
     * A bar above or below adds 7 + 6, giving 51 instead of 38.
     */
    fun height(seek: Int): Float =
        if (seek == SEEK_HIDDEN) ART_SIZE else ART_SIZE + PROGRESS_GAP + PROGRESS_HEIGHT

    fun buttonY(seek: Int): Float = contentTop(seek) + ART_SIZE - BUTTON_RADIUS

    /**
     * Button 1 is centred on the text column and the others step 24 apart, e.g. with art and
     * textWidth 100, buttons 0, 1 and 2 sit at x 72, 96 and 120.
     */
    fun buttonX(button: Int, showArt: Boolean, textWidth: Float): Float =
        textX(showArt) + textWidth / 2f + (button - 1) * BUTTON_SPACING

    /**
     * The hit square is 23 wide, wider than the drawn 9 radius.
     */
    fun buttonBounds(button: Int, showArt: Boolean, textWidth: Float, seek: Int): Rect =
        Rect.makeXYWH(
            buttonX(button, showArt, textWidth) - HIT_RADIUS,
            buttonY(seek) - HIT_RADIUS,
            HIT_RADIUS * 2f,
            HIT_RADIUS * 2f,
        )
}
