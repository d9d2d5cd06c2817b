/*
 * Stand-in for the game's player renderer (a game engine is not rebuilt): sets the model's part
 * visibility, then draws the model, or, for the first-person arms, one arm and its sleeve.
 */
package net.minecraft.unmapped;

public class C_34859172 {
    private static final float SCALE = 0.0625F;
    private final C_06682593 model;

    public C_34859172(boolean slim) {
        model = new C_06682593(slim);
    }

    /** the model */
    public C_06682593 m_01101980() {
        return model;
    }

    /** set model visibilities: every body part and worn layer is shown */
    public void m_21812092(C_23527099 player) {
        for (C_94760802 part : new C_94760802[] {model.head, model.body, model.rightArm, model.leftArm, model.rightLeg, model.leftLeg,
                model.f_30250628, model.f_08571954, model.f_22594474, model.f_44236273, model.f_35872832, model.f_41496863}) {
            part.f_44206281 = true;
        }
    }

    /** draws the player at x, y, z relative to the camera */
    public void doRender(C_23527099 player, double x, double y, double z) {
        m_21812092(player);
        C_37925375.m_55305366();
        C_37925375.m_36201038((float) x, (float) y, (float) z);
        C_37925375.m_77345436(-1, -1, 1);
        model.render(SCALE);
        C_37925375.m_23590488();
    }

    /** render right arm (first person) */
    public void m_22498300(C_23527099 player) {
        m_21812092(player);
        model.renderRightArm(SCALE);
    }

    /** render left arm (first person) */
    public void m_19833560(C_23527099 player) {
        m_21812092(player);
        model.renderLeftArm(SCALE);
    }
}
