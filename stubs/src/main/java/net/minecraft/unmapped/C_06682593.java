/* Stand-in for the game's player model (a game engine is not rebuilt): the body parts and their overlay layers. */
package net.minecraft.unmapped;

import net.minecraft.client.model.ModelBase;

/**
 * Builds the player's six body parts and six overlay layers, the arms and sleeves three units wide
 * when slim and four otherwise, and draws them through renderPart, which records each part in
 * order: render draws the body parts before the overlays, and each arm method draws an arm and
 * then its sleeve.
 */
public class C_06682593 extends ModelBase {
    public final C_94760802 head = new C_94760802("head", 0, 0).addBox(-4, -8, -4, 8, 8, 8, 0);
    public final C_94760802 body = new C_94760802("body", 16, 16).addBox(-4, 0, -2, 8, 12, 4, 0);
    public final C_94760802 rightArm;
    public final C_94760802 leftArm;
    public final C_94760802 rightLeg = new C_94760802("rightLeg", 0, 16).addBox(-2, 0, -2, 4, 12, 4, 0).setPivot(-1.9F, 12, 0);
    public final C_94760802 leftLeg = new C_94760802("leftLeg", 16, 48).addBox(-2, 0, -2, 4, 12, 4, 0).setPivot(1.9F, 12, 0);
    /** hat */
    public final C_94760802 f_30250628 = new C_94760802("hat", 32, 0).addBox(-4, -8, -4, 8, 8, 8, 0.5F);
    /** jacket */
    public final C_94760802 f_08571954 = new C_94760802("jacket", 16, 32).addBox(-4, 0, -2, 8, 12, 4, 0.25F);
    /** left sleeve */
    public final C_94760802 f_22594474;
    /** right sleeve */
    public final C_94760802 f_44236273;
    /** left pants */
    public final C_94760802 f_35872832 = new C_94760802("leftPants", 0, 48).addBox(-2, 0, -2, 4, 12, 4, 0.25F).setPivot(1.9F, 12, 0);
    /** right pants */
    public final C_94760802 f_41496863 = new C_94760802("rightPants", 0, 32).addBox(-2, 0, -2, 4, 12, 4, 0.25F).setPivot(-1.9F, 12, 0);
    /** slim arms */
    private final boolean f_20952428;

    public C_06682593(boolean slim) {
        f_20952428 = slim;
        int arm = slim ? 3 : 4;
        float armY = slim ? 2.5F : 2;
        rightArm = new C_94760802("rightArm", 40, 16).addBox(slim ? -2 : -3, -2, -2, arm, 12, 4, 0).setPivot(-5, armY, 0);
        leftArm = new C_94760802("leftArm", 32, 48).addBox(-1, -2, -2, arm, 12, 4, 0).setPivot(5, armY, 0);
        f_44236273 = new C_94760802("rightSleeve", 40, 32).addBox(slim ? -2 : -3, -2, -2, arm, 12, 4, 0.25F).setPivot(-5, armY, 0);
        f_22594474 = new C_94760802("leftSleeve", 48, 48).addBox(-1, -2, -2, arm, 12, 4, 0.25F).setPivot(5, armY, 0);
    }

    /** the whole player, then the overlay layers */
    public void render(float scale) {
        for (C_94760802 part : new C_94760802[] {head, body, rightArm, leftArm, rightLeg, leftLeg,
                f_30250628, f_35872832, f_41496863, f_22594474, f_44236273, f_08571954}) {
            renderPart(part, scale);
        }
    }

    public void renderRightArm(float scale) {
        renderPart(rightArm, scale);
        renderPart(f_44236273, scale);
    }

    public void renderLeftArm(float scale) {
        renderPart(leftArm, scale);
        renderPart(f_22594474, scale);
    }
}
