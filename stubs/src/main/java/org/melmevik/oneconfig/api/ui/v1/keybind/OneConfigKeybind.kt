/* Stand-in for the maker's config library's keybind (the library is not fetched). */
package org.melmevik.oneconfig.api.ui.v1.keybind

/** A key combination ([keys], key codes; none until the user binds it) and what a press does. */
class OneConfigKeybind(vararg keys: Int, private val onPress: () -> Unit) {
    var keys: IntArray = keys

    /** the bound keys went down */
    fun press() = onPress()
}
