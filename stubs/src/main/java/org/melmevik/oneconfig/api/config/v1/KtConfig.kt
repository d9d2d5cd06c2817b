/* Stand-in for the maker's config library (not fetched): a config whose settings are Kotlin property delegates. */
package org.melmevik.oneconfig.api.config.v1

import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

open class KtConfig @JvmOverloads constructor(id: String, title: String, category: Category, icon: String? = null) :
    Config(id, title, category, icon) {

    /** a switch setting whose id is the Kotlin property's name; [name] is its title */
    protected fun switch(
        name: String,
        description: String? = null,
        category: String = "General",
        default: Boolean = false,
    ) = PropertyDelegateProvider<Any?, ReadWriteProperty<Any?, Boolean>> { _, kotlinProperty ->
        val setting = Properties.simple(kotlinProperty.name, name, description, default, Boolean::class.java)
        setting.addMetadata("visualizer", Visualizer.SwitchVisualizer())
        setting.addMetadata("category", category)
        setting.addMetadata("subcategory", "General")
        configRoot.put(setting)
        object : ReadWriteProperty<Any?, Boolean> {
            override fun getValue(thisRef: Any?, property: KProperty<*>): Boolean = setting.get() ?: default

            override fun setValue(thisRef: Any?, property: KProperty<*>, value: Boolean) {
                setting.set(value)
            }
        }
    }
}
