/* Stand-in for the maker's event library's handler (the library is not fetched); minimal until the event core lands. */
package org.melmevik.oneconfig.api.event.v1.invoke

import org.melmevik.oneconfig.api.event.v1.EventManager

/** Handles events of [getEventClass] once registered. */
abstract class EventHandler<E> {
    abstract fun handle(event: E): Boolean

    abstract fun getEventClass(): Class<E>

    fun register(): EventHandler<E> = also { EventManager.register(it) }

    fun unregister() = EventManager.unregister(this)
}
