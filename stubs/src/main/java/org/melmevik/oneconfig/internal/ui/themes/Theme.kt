/*
 * Stand-in for the config library's UI themes (the library is not fetched): the theme colours and
 * shapes, the registry of built-in themes and the saved choice (config/oneconfig/theme.json).
 */
package org.melmevik.oneconfig.internal.ui.themes

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.dp
import com.google.gson.JsonParser
import java.nio.file.Files
import net.fabricmc.loader.api.FabricLoader

class UITheme(
    val name: String,
    val accentColor: Color,
    val background: Color,
    val chipBackground: Color,
    val componentBackground: Color,
    val borderColor: Color,
    val popupBackground: Color,
    val textColor: Color,
    val textColorSecondary: Color,
    val accentTextColor: Color,
    val backgroundShape: Shape = RoundedCornerShape(8.dp),
    val popupShape: Shape = RoundedCornerShape(10.dp),
    val buttonShape: Shape = RoundedCornerShape(6.dp),
    val sideBarNavigationEntryShape: Shape = RoundedCornerShape(6.dp),
)

val LocalTheme: ProvidableCompositionLocal<UITheme> = staticCompositionLocalOf { ThemeRegistry.current }

/** The same local under the name some callers use. */
val localTheme: ProvidableCompositionLocal<UITheme>
    @JvmName("localThemeAlias") get() = LocalTheme

/** The current theme's accent colour. */
val accent: Color
    @Composable @ReadOnlyComposable get() = LocalTheme.current.accentColor

/** Shows [content] in the chosen theme. */
@Composable
fun Theme(content: @Composable () -> Unit) {
    CompositionLocalProvider(LocalTheme provides ThemeRegistry.current, content = content)
}

object ThemeRegistry {
    private val themes = LinkedHashMap<String, UITheme>()
    var current: UITheme by mutableStateOf(DARK)
        private set

    /** Registers the built-in themes (once). */
    fun init() {
        if (themes.isNotEmpty()) return
        for (t in listOf(DARK, LIGHT)) themes[t.name] = t
    }

    /** Picks the theme named in config/oneconfig/theme.json ({"theme": name}); the dark one otherwise. */
    fun loadFromConfig() {
        val file = FabricLoader.getInstance().configDir.resolve("oneconfig/theme.json")
        val name = runCatching { JsonParser.parseString(Files.readString(file)).asJsonObject["theme"].asString }.getOrNull()
        current = themes[name] ?: DARK
    }
}

private val DARK = UITheme(
    "Dark", accentColor = Color(0xFF1F6FEB), background = Color(0xFF15171B), chipBackground = Color(0xFF2A2E35),
    componentBackground = Color(0xFF1F2228), borderColor = Color(0xFF3A3F47), popupBackground = Color(0xFF23262C),
    textColor = Color(0xFFE8EAED), textColorSecondary = Color(0xFF9AA0A6), accentTextColor = Color.White,
)

private val LIGHT = UITheme(
    "Light", accentColor = Color(0xFF1A5FD0), background = Color(0xFFF4F5F7), chipBackground = Color(0xFFE2E5EA),
    componentBackground = Color(0xFFFFFFFF), borderColor = Color(0xFFC9CED6), popupBackground = Color(0xFFFFFFFF),
    textColor = Color(0xFF1B1E23), textColorSecondary = Color(0xFF5F6670), accentTextColor = Color.White,
)
