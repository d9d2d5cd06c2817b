/*
 * Holds the mod id, which also names the shared log4j logger.
 */
package org.melmevik.skinlayers

import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger

/**
 * Mod id and shared logger.
 */
object SkinLayers {
    const val MOD_ID = "legacy-skin-layers"
    val LOGGER: Logger = LogManager.getLogger(MOD_ID)
}
