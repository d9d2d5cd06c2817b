/*
 * Three kinds of target the crosshair can distinguish.
 */
package org.melmevik.crosshair.config

enum class TargetKind { NORMAL, FRIENDLY, ENEMY }
