/* Stand-in for the maker's config library (not fetched): ways to make a property. */
package org.melmevik.oneconfig.api.config.v1

import java.lang.reflect.Field
import kotlin.reflect.KMutableProperty0
import org.melmevik.compose.render.PolyColor

object Properties {
    /** a property holding its own value */
    @JvmStatic
    fun <T> simple(id: String?, title: String?, description: String?, value: T, type: Class<T>): Property<T> =
        object : Property<T>(id, title, description, type) {
            private var held: T? = value
            override fun read(): T? = held
            override fun write(value: T?) {
                held = value
            }
        }

    /** a property with no value: a button or a label, made useful by its metadata */
    @JvmStatic
    fun dummy(id: String, title: String?, description: String?): Property<Void> =
        object : Property<Void>(id, title, description, Void::class.java) {
            override fun read(): Void? = null
            override fun write(value: Void?) {}
        }

    /** a property over a Kotlin var */
    @JvmStatic
    @Suppress("UNCHECKED_CAST")
    fun <T> ktProperty(property: KMutableProperty0<T>): Property<T> {
        val type = (property.get()?.javaClass ?: Any::class.java) as Class<T>
        return object : Property<T>(property.name, property.name, null, type) {
            override fun read(): T? = property.get()
            override fun write(value: T?) = property.set(value as T)
        }
    }

    /** a property over a field of [owner] (Java fields, and the backing fields of Kotlin vars) */
    @JvmStatic
    @Suppress("UNCHECKED_CAST")
    fun <T> field(owner: Any, field: Field, title: String?, description: String?): Property<T> {
        field.isAccessible = true
        return object : Property<T>(field.name, title, description, field.type as Class<T>) {
            override fun read(): T? = field.get(owner) as T?
            override fun write(value: T?) {
                if (value != null || !field.type.isPrimitive) field.set(owner, value)
            }
        }
    }
}

/** a colour equal to this one that can be changed apart from it */
fun PolyColor.copy(): PolyColor = PolyColor(rawArgb, chroma, chromaSpeed)
