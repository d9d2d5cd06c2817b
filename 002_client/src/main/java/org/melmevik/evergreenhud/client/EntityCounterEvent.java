package org.melmevik.evergreenhud.client;

/**
 * Posted after the world renderer has drawn the entities of a frame. The counts of that frame are
 * kept statically, so they can be read at any time: {@link #getRendered()} entities were drawn out
 * of {@link #getTotal()} loaded.
 */
public final class EntityCounterEvent {
    private static volatile int rendered;
    private static volatile int total;

    public static int getRendered() {
        return rendered;
    }

    public static int getTotal() {
        return total;
    }

    /** Stores the counts of the frame just drawn. */
    public static void setCounts(int rendered, int total) {
        EntityCounterEvent.rendered = rendered;
        EntityCounterEvent.total = total;
    }
}
