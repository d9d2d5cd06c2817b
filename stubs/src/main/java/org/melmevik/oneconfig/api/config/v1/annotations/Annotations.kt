/*
 * Stand-in for the maker's config library (not fetched): the annotations that make a field of a
 * Config (a Java field, or a Kotlin var's backing field) a setting. Config.makeTree reads them.
 */
package org.melmevik.oneconfig.api.config.v1.annotations

@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class Switch(
    val title: String,
    val description: String = "",
    val category: String = "General",
    val subcategory: String = "General",
)

@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class Slider(
    val title: String,
    val description: String = "",
    val category: String = "General",
    val subcategory: String = "General",
    val min: Float,
    val max: Float,
    val step: Float = 0f,
)

/** a whole number typed in, between min and max */
@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class Number(
    val title: String,
    val description: String = "",
    val category: String = "General",
    val subcategory: String = "General",
    val min: Float,
    val max: Float,
)

@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class Color(
    val title: String,
    val description: String = "",
    val category: String = "General",
    val subcategory: String = "General",
)

/** an Int field: the index into options */
@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class Dropdown(
    val title: String,
    val description: String = "",
    val category: String = "General",
    val subcategory: String = "General",
    val options: Array<String>,
)

@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class Text(
    val title: String,
    val description: String = "",
    val category: String = "General",
    val subcategory: String = "General",
)

@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class Keybind(
    val title: String,
    val description: String = "",
    val category: String = "General",
    val subcategory: String = "General",
)

/** a String array field: the options in the user's order; when checkable, an entry can be switched off */
@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class DraggableList(
    val title: String,
    val description: String = "",
    val category: String = "General",
    val subcategory: String = "General",
    val options: Array<String>,
    val checkable: Boolean = false,
)
