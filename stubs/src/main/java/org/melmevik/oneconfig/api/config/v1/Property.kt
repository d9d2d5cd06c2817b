/* Stand-in for the maker's config library (not fetched): one setting, with callbacks and display conditions. */
package org.melmevik.oneconfig.api.config.v1

import java.util.concurrent.CopyOnWriteArrayList
import java.util.function.Predicate
import java.util.function.Supplier

/** A setting of type [type]. Where the value lives is up to the subclass (a plain holder, a field, a Kotlin property). */
abstract class Property<T>(id: String?, title: String?, description: String?, val type: Class<T>) :
    Node(id, title, description) {

    /** how the screen shows a property: several conditions combine to the most restrictive */
    enum class Display { SHOWN, DISABLED, HIDDEN }

    private val callbacks = CopyOnWriteArrayList<Predicate<T>>()
    private val conditions = CopyOnWriteArrayList<Supplier<Display>>()

    /** the display state as last evaluated by [revaluateDisplay] */
    var display: Display = Display.SHOWN
        private set

    protected abstract fun read(): T?

    protected abstract fun write(value: T?)

    fun get(): T? = read()

    /**
     * Stores [value], then tells every callback the new value. A callback returning true cancels the
     * change: the old value comes back. Returns whether the value was kept.
     */
    fun set(value: T?): Boolean {
        val old = read()
        write(value)
        var cancelled = false
        @Suppress("UNCHECKED_CAST")
        for (callback in callbacks) if (callback.test(value as T)) cancelled = true
        if (cancelled) write(old)
        return !cancelled
    }

    fun addCallback(callback: Predicate<T>): Property<T> {
        callbacks += callback
        return this
    }

    fun removeCallback(callback: Predicate<*>) {
        callbacks.remove(callback)
    }

    /** adds a condition and evaluates the display state again */
    fun addDisplayCondition(condition: Supplier<Display>): Property<T> {
        conditions += condition
        revaluateDisplay()
        return this
    }

    /** evaluates every display condition again; the most restrictive wins */
    fun revaluateDisplay(): Display {
        display = conditions.map { it.get() }.maxOrNull() ?: Display.SHOWN
        return display
    }

    /** true when the config screen shows no control for it */
    val isHidden: Boolean get() = display == Display.HIDDEN || getMetadata("hidden") == true

    override fun toString(): String = "$id=${get()}"
}
