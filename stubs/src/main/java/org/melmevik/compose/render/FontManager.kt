/* Stand-in for the maker's Compose layer's font registry (the library is not fetched). */
package org.melmevik.compose.render

import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.platform.Font
import java.io.File
import java.util.concurrent.ConcurrentHashMap

/**
 * Font data by name. A font the machine has under that file name is read from its font folders;
 * a name the machine lacks (Poppins, the game's own font) is served as a copy of DejaVu Sans under
 * the given name (its bold face for bold, semi-bold and medium names).
 */
object FontManager {
    private val FOLDERS = listOf("/usr/share/fonts", "/usr/local/share/fonts", "/Library/Fonts", "C:/Windows/Fonts")
    private val data = ConcurrentHashMap<String, ByteArray>()
    private val families = ConcurrentHashMap<String, FontFamily>()

    fun fontData(name: String): ByteArray? = data.getOrPut(name) { find(name)?.readBytes() ?: return null }

    /** the font [name] as a Compose family */
    internal fun family(name: String): FontFamily = families.getOrPut(name) {
        fontData(name)?.let { FontFamily(Font(name, it)) } ?: FontFamily.Default
    }

    private fun find(name: String): File? {
        val roots = FOLDERS.map(::File).filter(File::isDirectory)
        roots.firstNotNullOfOrNull { root -> root.walk().firstOrNull { it.isFile && it.nameWithoutExtension.equals(name, true) && it.extension.lowercase() in setOf("ttf", "otf") } }
            ?.let { return it }
        val bold = listOf("bold", "semibold", "medium").any { name.lowercase().contains(it) }
        val copy = if (bold) "DejaVuSans-Bold.ttf" else "DejaVuSans.ttf"
        return roots.firstNotNullOfOrNull { root -> root.walk().firstOrNull { it.isFile && it.name == copy } }
    }
}
