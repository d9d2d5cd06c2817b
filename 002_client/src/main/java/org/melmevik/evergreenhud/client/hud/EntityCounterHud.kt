/*
 * Displays the rendered entity count as prefixed text, optionally followed by the total. setup
 * registers a handler for EntityCounterEvent. That handler rebuilds the text through
 * updateWithText only when either count or the showTotal switch differs from the values it last
 * saw. remove unregisters the handler. When the HUD is not real, getText returns fixed sample
 * counts.
 */
package org.melmevik.evergreenhud.client.hud

import org.melmevik.evergreenhud.client.EntityCounterEvent
import org.melmevik.evergreenhud.client.utils.CachedTextHud
import org.melmevik.oneconfig.api.config.v1.annotations.Switch
import org.melmevik.oneconfig.api.event.v1.invoke.EventHandler
import org.melmevik.oneconfig.api.hud.v1.Hud

class EntityCounterHud : CachedTextHud(
    name = "Entity Counter",
    category = Hud.Category.INFO,
    defaultPrefix = "Entities: ",
    defaultText = "0"
) {
    @Switch(
        title = "Show total entities"
    )
    var showTotal = true

    override fun getText(): String? {
        // The preview values follow showTotal, so toggling the switch changes the sample.
        if (!isReal()) return if (showTotal) "24/87" else "24"

        return super.getText()
    }

    private var handler: EventHandler<*>? = null

    /**
     * Starting at -1 makes the first event with non-negative counts rebuild the text.
     */
    private var lastRendered = -1
    private var lastTotal = -1
    private var lastShowTotal = false

    override fun setup() {
        super.setup()
        handler = object : EventHandler<EntityCounterEvent>() {
            override fun handle(event: EntityCounterEvent): Boolean {
                // only rebuild the text when something shown has changed
                if (
                    EntityCounterEvent.getRendered() != lastRendered ||
                    EntityCounterEvent.getTotal() != lastTotal ||
                    showTotal != lastShowTotal
                ) {
                    lastRendered = EntityCounterEvent.getRendered()
                    lastTotal = EntityCounterEvent.getTotal()
                    lastShowTotal = showTotal
                    updateWithText(StringBuilder().apply {
                        append(EntityCounterEvent.getRendered())
                        // For example, 24 rendered out of 87 gives "24/87", or "24" when showTotal
                        // is off.
                        if (showTotal) append('/').append(EntityCounterEvent.getTotal())
                    }.toString())
                }
                return false
            }

            override fun getEventClass(): Class<EntityCounterEvent> = EntityCounterEvent::class.java
        }.register()
        if (isReal()) updateWhenChanged("showTotal")
    }

    override fun remove() {
        super.remove()
        // Clearing handler after unregistering means a second remove call unregisters nothing.
        handler?.unregister()
        handler = null
    }
}
