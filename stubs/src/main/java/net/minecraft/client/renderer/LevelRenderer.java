/* Stand-in for the game's world renderer (a game engine is not rebuilt): "draws" the loaded entities, counting those drawn. */
package net.minecraft.client.renderer;

public class LevelRenderer {
    /** the entities loaded in the world, and how many of them are in view */
    public int loadedEntities;
    public int visibleEntities;

    /** counts of the last frame */
    public int renderedEntities;
    public int totalEntities;

    /** Draws the entities in view for this frame. */
    public void renderEntities(float partialTicks) {
        totalEntities = loadedEntities;
        renderedEntities = Math.min(visibleEntities, loadedEntities);
    }
}
