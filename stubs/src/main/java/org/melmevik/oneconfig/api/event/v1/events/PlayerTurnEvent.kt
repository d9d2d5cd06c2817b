/* Stand-in for the maker's event library's turn event (the library is not fetched); minimal until the event core lands. */
package org.melmevik.oneconfig.api.event.v1.events

/** Posted when the local player turns, with the raw look deltas. */
class PlayerTurnEvent(val yawDelta: Double, val pitchDelta: Double)
