/* Stand-in for the maker's config library (not fetched): a node of a config tree, with metadata. */
package org.melmevik.oneconfig.api.config.v1

/** A named entry of a config tree: a [Tree] of nodes or a [Property]. Metadata tells the screen how to show it. */
abstract class Node(val id: String?, private var titleText: String?, var description: String?) {
    private val metadata = LinkedHashMap<String, Any?>()

    fun getTitle(): String? = titleText

    fun setTitle(title: String?) {
        titleText = title
    }

    fun addMetadata(key: String, value: Any?): Node {
        metadata[key] = value
        return this
    }

    fun getMetadata(key: String): Any? = metadata[key]
}
