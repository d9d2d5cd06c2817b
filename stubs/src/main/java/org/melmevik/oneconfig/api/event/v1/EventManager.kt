/* Stand-in for the maker's event library's dispatcher (the library is not fetched); minimal until the event core lands. */
package org.melmevik.oneconfig.api.event.v1

import java.util.concurrent.CopyOnWriteArrayList
import org.melmevik.oneconfig.api.event.v1.invoke.EventHandler

/** Hands each posted event to the registered handlers of its class, in registration order. */
object EventManager {
    private val handlers = CopyOnWriteArrayList<EventHandler<*>>()

    fun register(handler: EventHandler<*>) {
        handlers += handler
    }

    fun unregister(handler: EventHandler<*>) {
        handlers -= handler
    }

    fun post(event: Any) {
        for (handler in handlers) {
            @Suppress("UNCHECKED_CAST")
            if (handler.getEventClass().isInstance(event)) (handler as EventHandler<Any>).handle(event)
        }
    }
}
