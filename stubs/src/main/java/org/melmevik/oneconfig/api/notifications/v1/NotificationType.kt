/* Stand-in for the maker's notification library (not fetched): the kind of a notification. */
package org.melmevik.oneconfig.api.notifications.v1

enum class NotificationType { INFO, WARNING, ERROR, SUCCESS }
