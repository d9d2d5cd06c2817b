/* Stand-in for the maker's notification library (not fetched): a notification is printed where host actions print. */
package org.melmevik.oneconfig.api.notifications.v1

import net.minecraft.client.main.Main

object Notifications {
    @JvmStatic
    fun send(title: String, message: String, type: NotificationType) {
        Main.out.println("notification $type $title: $message")
    }

    @JvmStatic
    fun info(title: String, message: String) = send(title, message, NotificationType.INFO)
}
