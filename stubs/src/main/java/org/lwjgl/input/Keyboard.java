/* Stand-in for LWJGL 2's keyboard (needs a display here): the key codes the code names. */
package org.lwjgl.input;

public final class Keyboard {
    public static final int KEY_ESCAPE = 1;

    private Keyboard() {
    }
}
