/*
 * Per-shape pixel offsets read by MeshOffset.applyLimb; HEAD's zeros go unused because heads take
 * applyHead.
 */
package org.melmevik.skinlayers.render

/**
 * A body part's shape, with the y offset and sideways inset, in pixels, that its
 * mesh is shifted by.
 */
enum class MeshShape(val yOffset: Float, val inset: Float) {
    HEAD(0f, 0f),
    BODY(-0.2f, 0f),
    LEG(-0.2f, 0f),
    ARM(-0.1f, 0.998f),
    SLIM_ARM(-0.1f, 0.499f),
}
