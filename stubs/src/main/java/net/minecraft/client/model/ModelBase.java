/*
 * Stand-in for the game's model base (a game engine is not rebuilt): draws parts, marking each in
 * the GL record and listing it in DRAWN, so a run can tell which part drew what.
 */
package net.minecraft.client.model;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.unmapped.C_94760802;
import org.lwjgl.opengl.GL11;

public abstract class ModelBase {
    /** the parts drawn, in order, one per mark in the GL record */
    public static final List<C_94760802> DRAWN = new ArrayList<>();

    protected void renderPart(C_94760802 part, float scale) {
        DRAWN.add(part);
        GL11.mark(part.name);
        part.m_71968273(scale);
    }
}
