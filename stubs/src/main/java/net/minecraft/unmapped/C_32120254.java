/* Stand-in for the game's skull model (a game engine is not rebuilt): one head part. */
package net.minecraft.unmapped;

import net.minecraft.client.model.ModelBase;

public class C_32120254 extends ModelBase {
    public final C_94760802 skeletonHead = new C_94760802("head", 0, 0).addBox(-4, -8, -4, 8, 8, 8, 0);

    public void render(float scale) {
        renderPart(skeletonHead, scale);
    }
}
