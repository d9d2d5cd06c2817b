/*
 * The width of the visible timestamp on each decorated message, kept by the message component's
 * identity for as long as the component lives.
 */
package org.melmevik.chattweaks.util;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.unmapped.C_95231345;

public final class TimestampWidths {
    private static final Map<C_95231345, Integer> WIDTHS = Collections.synchronizedMap(new WeakHashMap<>());

    private TimestampWidths() {
    }

    public static void put(C_95231345 component, int width) {
        WIDTHS.put(component, width);
    }
}
