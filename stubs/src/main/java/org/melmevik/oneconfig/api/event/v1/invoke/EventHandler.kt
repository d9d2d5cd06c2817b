/* Stand-in for the maker's event library (not fetched): a handler of one event class. */
package org.melmevik.oneconfig.api.event.v1.invoke

import org.melmevik.oneconfig.api.event.v1.EventManager

abstract class EventHandler<E> {
    /** handles one event; the answer is not used here */
    abstract fun handle(event: E): Boolean

    abstract fun getEventClass(): Class<E>

    fun register(): EventHandler<E> {
        EventManager.register(this)
        return this
    }

    fun unregister() {
        EventManager.unregister(this)
    }

    @Suppress("UNCHECKED_CAST")
    internal fun call(event: Any) {
        handle(event as E)
    }
}
