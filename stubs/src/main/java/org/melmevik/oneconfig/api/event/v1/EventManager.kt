/* Stand-in for the maker's event library (not fetched): handlers by event class, and posting. */
package org.melmevik.oneconfig.api.event.v1

import java.util.concurrent.CopyOnWriteArrayList
import java.util.function.Consumer
import net.minecraft.client.Minecraft
import org.melmevik.oneconfig.api.event.v1.events.TickEvent
import org.melmevik.oneconfig.api.event.v1.invoke.EventHandler

/** Hands each posted event to the handlers registered for its class (or a superclass). Posts TickEvent.End every client tick. */
object EventManager {
    private val handlers = CopyOnWriteArrayList<EventHandler<*>>()

    init {
        Minecraft.TICK_HOOKS.add(Runnable { post(TickEvent.End()) })
    }

    /** calls [handler] with every event of class [type] */
    fun <E : Any> register(type: Class<E>, handler: Consumer<E>): EventHandler<E> = object : EventHandler<E>() {
        override fun handle(event: E): Boolean {
            handler.accept(event)
            return false
        }

        override fun getEventClass(): Class<E> = type
    }.register()

    fun register(handler: EventHandler<*>) {
        handlers += handler
    }

    fun unregister(handler: EventHandler<*>) {
        handlers.remove(handler)
    }

    /** hands [event] to each handler of its class, in the order they were registered */
    @JvmStatic
    fun post(event: Any) {
        for (handler in handlers) if (handler.getEventClass().isInstance(event)) handler.call(event)
    }
}
