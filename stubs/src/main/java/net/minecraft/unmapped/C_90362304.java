/* Stand-in for the game's default vertex formats (a game engine is not rebuilt). */
package net.minecraft.unmapped;

import net.minecraft.client.render.VertexFormat;

public final class C_90362304 {
    /** position, texture, normal */
    public static final VertexFormat f_35765083 = new VertexFormat("POSITION_TEX_NORMAL");

    private C_90362304() {
    }
}
