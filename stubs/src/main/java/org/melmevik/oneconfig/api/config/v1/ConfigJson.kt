/* Stand-in for the maker's config library (not fetched): settings to and from JSON and text. */
package org.melmevik.oneconfig.api.config.v1

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import org.melmevik.compose.render.PolyColor

/** How a setting's value is saved (JSON), typed in (text) and shown. */
object ConfigJson {
    private val gson = Gson()

    /** the tree's values; a tree becomes an object, a property with no value (a button) is left out */
    fun write(tree: Tree): JsonObject = JsonObject().also { json ->
        for ((key, node) in tree.map) when (node) {
            is Tree -> json.add(key, write(node))
            is Property<*> -> if (node.type != Void::class.java) encode(node.get())?.let { json.add(key, it) }
        }
    }

    /** sets every property [json] holds a readable value for; the others keep theirs */
    fun read(tree: Tree, json: JsonObject) {
        for ((key, node) in tree.map) {
            val value = json[key] ?: continue
            when (node) {
                is Tree -> if (value.isJsonObject) read(node, value.asJsonObject)
                is Property<*> -> runCatching { decode(node.type, value) }.getOrNull()?.let { setAny(node, it) }
            }
        }
    }

    @Suppress("UNCHECKED_CAST")
    fun setAny(property: Property<*>, value: Any?): Boolean = (property as Property<Any?>).set(value)

    fun encode(value: Any?): JsonElement? = when (value) {
        null -> null
        is Boolean -> JsonPrimitive(value)
        is Number -> JsonPrimitive(value)
        is String -> JsonPrimitive(value)
        is Char -> JsonPrimitive(value)
        is Enum<*> -> JsonPrimitive(value.name)
        is PolyColor -> JsonArray().apply {
            add(value.rawArgb)
            add(value.chroma)
            add(value.chromaSpeed)
        }
        is Array<*> -> JsonArray().apply { value.forEach { add(encode(it)) } }
        is java.awt.Color -> JsonPrimitive(value.rgb)
        else -> runCatching { gson.toJsonTree(value) }.getOrNull()
    }

    /** the value of type [type] that [json] holds */
    fun decode(type: Class<*>, json: JsonElement): Any? = when (type.kotlin.javaObjectType) {
        java.lang.Boolean::class.java -> json.asBoolean
        java.lang.Integer::class.java -> json.asInt
        java.lang.Float::class.java -> json.asFloat
        java.lang.Double::class.java -> json.asDouble
        java.lang.Long::class.java -> json.asLong
        String::class.java -> json.asString
        PolyColor::class.java -> json.asJsonArray.let { PolyColor(it[0].asInt, it[1].asBoolean, it[2].asFloat) }
        java.awt.Color::class.java -> java.awt.Color(json.asInt, true)
        Array<String>::class.java -> json.asJsonArray.map { it.asString }.toTypedArray()
        else -> if (type.isEnum) enumOf(type, json.asString) else gson.fromJson(json, type)
    }

    /**
     * The value of type [type] typed as [text]: true/false, numbers, `#aarrggbb` (or `#rrggbb`,
     * `chroma` after it) for colours, comma-separated entries for lists, a constant's name for enums.
     */
    fun parse(type: Class<*>, text: String): Any? = when (type.kotlin.javaObjectType) {
        java.lang.Boolean::class.java -> text.toBooleanStrictOrNull() ?: throw IllegalArgumentException("not true or false: $text")
        java.lang.Integer::class.java -> text.toInt()
        java.lang.Float::class.java -> text.toFloat()
        java.lang.Double::class.java -> text.toDouble()
        java.lang.Long::class.java -> text.toLong()
        String::class.java -> text
        PolyColor::class.java -> text.split(' ').let { parts ->
            val hex = parts[0].removePrefix("#")
            val argb = hex.toLong(16).toInt().let { if (hex.length <= 6) it or 0xFF000000.toInt() else it }
            PolyColor(argb, parts.getOrNull(1) == "chroma")
        }
        Array<String>::class.java -> text.split(',').map { it.trim() }.filter { it.isNotEmpty() }.toTypedArray()
        java.awt.Color::class.java -> (parse(PolyColor::class.java, text) as PolyColor).let { java.awt.Color(it.rawArgb, true) }
        else -> if (type.isEnum) enumOf(type, text) else gson.fromJson(text, type)
    }

    /** a value as the `config` action shows it; long texts are cut */
    fun show(value: Any?): String {
        val text = when (value) {
            is Array<*> -> value.joinToString(",")
            is java.awt.Color -> "#%08x".format(value.rgb)
            else -> value.toString()
        }
        return if (text.length > 60) text.take(40) + "... (${text.length} chars)" else text
    }

    private fun enumOf(type: Class<*>, name: String): Any =
        type.enumConstants.firstOrNull { (it as Enum<*>).name == name } ?: throw IllegalArgumentException("no $name in ${type.simpleName}")
}
