/* Stand-in for the maker's HUD library's font choice (the library is not fetched). */
package org.melmevik.oneconfig.api.hud.v1

/** The game's own font, or Poppins in a weight ([fontName] for [FontManager][org.melmevik.compose.render.FontManager]). */
enum class Font(internal val fontName: String?) {
    Minecraft(null),
    Poppins("Poppins-Regular"),
    PoppinsMedium("Poppins-Medium"),
}
