/* Stand-in for the maker's event library (not fetched): the client tick event. */
package org.melmevik.oneconfig.api.event.v1.events

abstract class TickEvent {
    /** posted at the end of every client tick */
    class End : TickEvent()
}
