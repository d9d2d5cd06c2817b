/*
 * Implemented on the chat HUD by ChatHoverMixin: the URL or image file name in the chat message
 * under the mouse.
 */
package org.melmevik.chattweaks.util;

import org.jetbrains.annotations.Nullable;

public interface HoveredUrl {
    @Nullable
    String chattweaks$hoveredUrl(double mouseX, double mouseY);
}
