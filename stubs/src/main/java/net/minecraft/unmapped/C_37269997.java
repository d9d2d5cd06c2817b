/* Stand-in for the game's player-head skull model (a game engine is not rebuilt): the head and its hat overlay. */
package net.minecraft.unmapped;

public class C_37269997 extends C_32120254 {
    /** the hat overlay */
    private final C_94760802 f_01897864 = new C_94760802("hat", 32, 0).addBox(-4, -8, -4, 8, 8, 8, 0.25F);

    @Override
    public void render(float scale) {
        super.render(scale);
        renderPart(f_01897864, scale);
    }
}
