/* Stand-in for the game's item-stack block-entity renderer (a game engine is not rebuilt): skull items draw through the skull renderer. */
package net.minecraft.unmapped;

public class C_76184537 {
    public static final C_76184537 instance = new C_76184537();

    /** render by item */
    public void m_15650289(C_88708284 stack) {
        if (stack.m_23235460() == C_97448347.f_53685217) {
            C_37925375.m_55305366();
            C_37925375.m_36201038(-0.5F, 0, -0.5F);
            C_37925375.m_77345436(2, 2, 2);
            C_29751036.instance.m_95502655(0, 0, 0, C_28786548.UP, 0, stack.m_21098843(), stack.skullOwner, -1);
            C_37925375.m_23590488();
        }
    }
}
