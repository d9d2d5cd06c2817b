/* Stand-in for the maker's config library's option annotation (the library is not fetched); minimal until the config core lands. */
package org.melmevik.oneconfig.api.config.v1.annotations

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FIELD)
annotation class Dropdown(
    val title: String,
    val description: String = "",
    val subcategory: String = "",
    val options: Array<String> = [],
)
