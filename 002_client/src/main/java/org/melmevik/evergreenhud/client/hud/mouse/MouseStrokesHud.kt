package org.melmevik.evergreenhud.client.hud.mouse

import org.melmevik.evergreenhud.client.utils.Facing
import kotlin.math.ceil

/** Asymptotic decay rate. */
private const val DECAY_RATE = 6.0f

/** Below this a value has settled. */
private const val SETTLED = 0.001f

private const val MAX_FRAME_SECONDS = 0.1f

/** Sample interval (~60 Hz). */
private const val SAMPLE_NANOS = 16_666_666L

/**
 * Lets a sample fire up to 2 ms before its deadline.
 */
private const val SAMPLE_TOLERANCE_NANOS = 2_000_000L

private const val MAX_TRAIL_POINTS = 512

private const val MIN_POINT_DISTANCE = 0.35f

private const val FADE_STEPS = 16

private const val MAX_SPLINE_SEGMENTS = 8

/** Target chord length (px) between spline vertices. */
private const val SPLINE_CHORD = 1.5f

private const val PREVIEW_X = 0.45f
private const val PREVIEW_Y = -0.3f

private const val DEFAULT_SIDE = 48f

/** Next sample deadline: the previous boundary plus one tick, or if that is already past, one tick after [nowNs]. */
internal fun nextSampleAfter(deadlineNs: Long, nowNs: Long): Long {
    val next = deadlineNs + SAMPLE_NANOS
    // If that boundary is already past, the next deadline restarts from now, so missed ticks are
    // dropped rather than fired one after another.
    return if (next > nowNs) next else nowNs + SAMPLE_NANOS
}

/** Due once [nowNs] is within [SAMPLE_TOLERANCE_NANOS] of [deadlineNs] or past it. */
internal fun isSampleDue(deadlineNs: Long, nowNs: Long): Boolean = nowNs + SAMPLE_TOLERANCE_NANOS >= deadlineNs

/** Adds the wrapped yaw change since [lastYaw] to [pending]. */
internal fun accumulatedYaw(pending: Float, lastYaw: Float, yaw: Float): Float = pending + Facing.wrapDegrees(yaw - lastYaw)

/**
 * Appends Catmull-Rom samples for the span [i]..[i+1] into [out] starting at [end].
 * Phantom endpoints clamp to the first/last real points. Returns the next write index.
 */
internal fun appendSpline(out: FloatArray, end: Int, xs: FloatArray, ys: FloatArray, i: Int, count: Int): Int {
    val p0 = (i - 1).coerceAtLeast(0)
    val p3 = (i + 2).coerceAtMost(count - 1)
    val ax = xs[i]
    val ay = ys[i]
    // Catmull-Rom tangents as cubic Bézier control points: each handle is one sixth of the
    // difference between the two neighbouring points.
    val bx = xs[i] + (xs[i + 1] - xs[p0]) / 6f
    val by = ys[i] + (ys[i + 1] - ys[p0]) / 6f
    val cx = xs[i + 1] - (xs[p3] - xs[i]) / 6f
    val cy = ys[i + 1] - (ys[p3] - ys[i]) / 6f
    val dx = xs[i + 1]
    val dy = ys[i + 1]
    val chord = kotlin.math.sqrt(((dx - ax) * (dx - ax) + (dy - ay) * (dy - ay)).toDouble()).toFloat()
    // Example: a 6 px chord gives ceil(6 / 1.5) = 4 subdivisions, while a 20 px chord gives 14,
    // capped at 8. A zero-length span still writes one point.
    val subdivisions = ceil(chord / SPLINE_CHORD).toInt().coerceIn(1, MAX_SPLINE_SEGMENTS)
    var write = end
    // Starts at k = 1, so point i (t = 0) is not written again. The caller must leave 2 *
    // subdivisions free floats from end.
    for (k in 1..subdivisions) {
        val t = k.toFloat() / subdivisions
        val inv = 1f - t
        out[write++] = inv * inv * inv * ax + 3f * inv * inv * t * bx + 3f * inv * t * t * cx + t * t * t * dx
        out[write++] = inv * inv * inv * ay + 3f * inv * inv * t * by + 3f * inv * t * t * cy + t * t * t * dy
    }
    return write
}
