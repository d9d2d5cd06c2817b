/*
 * Holds the layers of one crosshair texture and frees their textures together.
 */
package org.melmevik.crosshair.render

import kotlin.runCatching

import net.minecraft.unmapped.C_22168528
import net.minecraft.unmapped.C_66554568

/** A profile's crosshair textures: the art, its silhouette, and the optional outline. */
class CrosshairTexture(val art: Layer, val silhouette: Layer, val outline: Layer?) {
  class Layer(val location: C_22168528, val texture: C_66554568, val width: Int, val height: Int) {
    fun close() {
      texture.m_39685013()
    }
  }

  /**
   * Each close is wrapped separately so one failure does not stop the remaining layers from being
   * freed.
   */
  fun close() {
    runCatching { art.close() }
    runCatching { silhouette.close() }
    outline?.let { runCatching { it.close() } }
  }
}
