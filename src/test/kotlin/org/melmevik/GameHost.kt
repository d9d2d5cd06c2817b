package org.melmevik

import net.fabricmc.loader.impl.launch.knot.Knot

/** Boots the loader stand-in once, as ./run does, and does host actions in the game it loaded. */
object GameHost {
    private val main: Class<*> by lazy {
        Class.forName("net.minecraft.client.main.Main", true, Knot.boot()).also { it.getMethod("start").invoke(null) }
    }

    /** Does one host action and returns what it printed. */
    fun act(line: String): String = main.getMethod("act", String::class.java).invoke(null, line) as String
}
