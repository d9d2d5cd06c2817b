/* Stand-in for the maker's UI library (not fetched): the mod list's toggles by mod id. */
package org.melmevik.oneconfig.api.ui.v1

import org.melmevik.oneconfig.api.toggle.v1.ModToggle

object ModToggles {
    /** the registered toggles by mod id, in the order they came */
    @JvmField
    val TOGGLES: MutableMap<String, ModToggle> = java.util.Collections.synchronizedMap(LinkedHashMap())

    @JvmStatic
    fun register(id: String, toggle: ModToggle) {
        TOGGLES[id] = toggle
    }
}
