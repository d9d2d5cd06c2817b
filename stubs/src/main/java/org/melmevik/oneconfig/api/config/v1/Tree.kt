/* Stand-in for the maker's config library (not fetched): a tree of settings, in insertion order. */
package org.melmevik.oneconfig.api.config.v1

class Tree(id: String?) : Node(id, null, null) {
    /** the children by id, in the order they were put */
    val map: MutableMap<String, Node> = LinkedHashMap()

    fun put(node: Node): Tree {
        map[requireNotNull(node.id) { "a node in a tree needs an id" }] = node
        return this
    }

    fun set(id: String, node: Node): Tree {
        map[id] = node
        return this
    }

    operator fun get(id: String): Node? = map[id]

    /** the property at [path] (ids joined by '.'), or null */
    fun getProp(path: String): Property<*>? = find(path) as? Property<*>

    /** the property at [path], typed by the caller; throws when there is none */
    @Suppress("UNCHECKED_CAST")
    fun <T> getProp(path: String, vararg none: Unit): Property<T> =
        getProp(path) as Property<T>? ?: throw NoSuchElementException("no property $path in $id")

    /** the node at [path] (ids joined by '.'), or null */
    fun find(path: String): Node? {
        var node: Node? = this
        for (part in path.split('.')) node = (node as? Tree)?.map?.get(part) ?: return null
        return node
    }

    /** every property below this tree with its path, depth first */
    fun properties(prefix: String = ""): List<Pair<String, Property<*>>> = map.flatMap { (key, node) ->
        when (node) {
            is Property<*> -> listOf(prefix + key to node)
            is Tree -> node.properties("$prefix$key.")
            else -> emptyList()
        }
    }

    companion object {
        @JvmStatic
        fun tree(id: String): Tree = Tree(id)
    }
}
