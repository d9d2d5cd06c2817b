/*
 * Adds the yaw and pitch delta of every player turn event to two running totals that only the
 * handler writes. initialize must run before any turning counts.
 */
package org.melmevik.evergreenhud.client.hud.mouse

import org.melmevik.oneconfig.api.event.v1.events.PlayerTurnEvent
import org.melmevik.oneconfig.api.event.v1.invoke.EventHandler

/** Accumulated raw look deltas from player turn events. */
object MouseTurnTracker {
    @JvmStatic
    var yaw = 0.0
        private set

    @JvmStatic
    var pitch = 0.0
        private set

    fun initialize() {
        // Each call to initialize registers another handler, so calling it twice would add every
        // delta twice.
        object : EventHandler<PlayerTurnEvent>() {
            override fun handle(event: PlayerTurnEvent): Boolean {
                yaw += event.yawDelta
                pitch += event.pitchDelta
                return false
            }

            override fun getEventClass(): Class<PlayerTurnEvent> = PlayerTurnEvent::class.java
        }.register()
    }
}
