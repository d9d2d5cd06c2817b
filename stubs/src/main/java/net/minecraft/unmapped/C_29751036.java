/* Stand-in for the game's skull renderer (a game engine is not rebuilt): player skulls (type 3) use the player-head model. */
package net.minecraft.unmapped;

import com.mojang.authlib.GameProfile;

public class C_29751036 {
    public static final C_29751036 instance = new C_29751036();
    private static final int PLAYER = 3;
    private final C_32120254 skeletonHead = new C_32120254();
    private final C_32120254 f_65158472 = new C_37269997();

    /** render skull */
    public void m_95502655(float x, float y, float z, C_28786548 facing, float rotation, int skullType, GameProfile profile, int destroyStage) {
        C_32120254 model = skullType == PLAYER ? f_65158472 : skeletonHead;
        C_37925375.m_55305366();
        C_37925375.m_36201038(x + 0.5F, y, z + 0.5F);
        C_37925375.m_77345436(-1, -1, 1);
        model.render(0.0625F);
        C_37925375.m_23590488();
    }
}
