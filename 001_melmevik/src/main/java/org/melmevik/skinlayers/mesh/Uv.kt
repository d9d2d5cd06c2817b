/*
 * A pixel position as column u and row v, used both for pixels local to a box face and for texels
 * of the skin texture.
 */
package org.melmevik.skinlayers.mesh

data class Uv(val u: Int, val v: Int)
