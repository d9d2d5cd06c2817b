/* Stand-in for the maker's toggle library (not fetched): a mod's on/off switch as the mod list shows it. */
package org.melmevik.oneconfig.api.toggle.v1

interface ModToggle {
    fun isEnabled(): Boolean

    fun setEnabled(enabled: Boolean)
}
