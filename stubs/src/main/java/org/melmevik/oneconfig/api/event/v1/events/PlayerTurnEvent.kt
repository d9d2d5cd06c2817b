/* Stand-in for the maker's event library (not fetched): the player turned by these angles (degrees). */
package org.melmevik.oneconfig.api.event.v1.events

class PlayerTurnEvent(@JvmField val yawDelta: Float, @JvmField val pitchDelta: Float)
