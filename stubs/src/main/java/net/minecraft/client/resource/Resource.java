/* Stand-in for the game's resource (a game engine is not rebuilt): its contents. */
package net.minecraft.client.resource;

import java.io.InputStream;

public class Resource {
    private final InputStream in;

    public Resource(InputStream in) {
        this.in = in;
    }

    /** the contents */
    public InputStream m_96038928() {
        return in;
    }
}
