/* Stand-in for the game's texture object type (a game engine is not rebuilt). */
package net.minecraft.unmapped;

import java.io.IOException;

import net.minecraft.client.resource.ResourceManager;

public interface C_65241354 {
    /** loads the texture's image when the texture manager registers it */
    void loadTexture(ResourceManager resources) throws IOException;
}
