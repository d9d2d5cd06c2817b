/*
 * Stand-in for the game's model part (a game engine is not rebuilt): boxes compiled once into a
 * display list (six quads each) and drawn at the part's offset, pivot and rotation.
 */
package net.minecraft.unmapped;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.render.BufferBuilder;
import org.lwjgl.opengl.GL11;

public class C_94760802 {
    private static final float DEGREES_PER_RADIAN = 57.295776F;
    /** corners (bit 0 x, bit 1 y, bit 2 z) of each face, and its normal */
    private static final int[][] FACES = {{5, 4, 0, 1}, {2, 3, 7, 6}, {1, 0, 2, 3}, {4, 5, 7, 6}, {0, 4, 6, 2}, {5, 1, 3, 7}};
    private static final float[][] NORMALS = {{0, -1, 0}, {0, 1, 0}, {0, 0, -1}, {0, 0, 1}, {-1, 0, 0}, {1, 0, 0}};

    /** rotation about z, y, x (radians) */
    public float f_52640217;
    public float f_79014262;
    public float f_15806199;
    /** pivot (pixels) */
    public float f_79022849;
    public float f_84162593;
    public float f_99846060;
    /** offset (blocks) */
    public float f_45650245;
    public float f_31509258;
    public float f_92520601;
    /** show model */
    public boolean f_44206281 = true;
    /** hidden */
    public boolean f_98170859;

    public final String name;
    private final int texU;
    private final int texV;
    private final List<float[]> boxes = new ArrayList<>();
    /** the compiled vanilla display list, 0 until first drawn */
    public int displayList;

    public C_94760802(String name, int texU, int texV) {
        this.name = name;
        this.texU = texU;
        this.texV = texV;
    }

    public C_94760802 addBox(float x, float y, float z, int width, int height, int depth, float inflate) {
        boxes.add(new float[] {x - inflate, y - inflate, z - inflate, x + width + inflate, y + height + inflate, z + depth + inflate});
        return this;
    }

    public C_94760802 setPivot(float x, float y, float z) {
        f_79022849 = x;
        f_84162593 = y;
        f_99846060 = z;
        return this;
    }

    /** render */
    public void m_71968273(float scale) {
        if (f_98170859 || !f_44206281) {
            return;
        }
        if (displayList == 0) {
            compile(scale);
        }
        // The game's model part also renders its child parts after its display list, in both
        // branches below; this stub has no child parts.
        C_37925375.m_36201038(f_45650245, f_31509258, f_92520601);
        if (f_52640217 == 0 && f_79014262 == 0 && f_15806199 == 0) {
            C_37925375.m_36201038(f_79022849 * scale, f_84162593 * scale, f_99846060 * scale);
            C_37925375.m_52628043(displayList);
            C_37925375.m_36201038(-f_79022849 * scale, -f_84162593 * scale, -f_99846060 * scale);
        } else {
            C_37925375.m_55305366();
            C_37925375.m_36201038(f_79022849 * scale, f_84162593 * scale, f_99846060 * scale);
            if (f_52640217 != 0) {
                C_37925375.m_51248307(f_52640217 * DEGREES_PER_RADIAN, 0, 0, 1);
            }
            if (f_79014262 != 0) {
                C_37925375.m_51248307(f_79014262 * DEGREES_PER_RADIAN, 0, 1, 0);
            }
            if (f_15806199 != 0) {
                C_37925375.m_51248307(f_15806199 * DEGREES_PER_RADIAN, 1, 0, 0);
            }
            C_37925375.m_52628043(displayList);
            C_37925375.m_23590488();
        }
        C_37925375.m_36201038(-f_45650245, -f_31509258, -f_92520601);
    }

    private void compile(float scale) {
        displayList = C_02041937.m_20884853(1);
        GL11.glNewList(displayList, GL11.GL_COMPILE);
        BufferBuilder buffer = C_96603444.m_23865043().m_74061400();
        // All boxes go into one begin and draw pass, where the game begins and draws each face of
        // a box on its own.
        buffer.m_90389466(GL11.GL_QUADS, C_90362304.f_35765083);
        for (float[] box : boxes) {
            for (int face = 0; face < 6; face++) {
                for (int corner : FACES[face]) {
                    // Every vertex of every face gets the same texture coordinate, the part's
                    // texture offset over 64, where the game's model boxes map each face to its
                    // own region of the texture, sized by the box.
                    buffer.m_07150154(box[(corner & 1) * 3] * scale, box[1 + (corner >> 1 & 1) * 3] * scale, box[2 + (corner >> 2 & 1) * 3] * scale)
                            .m_37170459(texU / 64.0, texV / 64.0)
                            .m_53550389(NORMALS[face][0], NORMALS[face][1], NORMALS[face][2])
                            .m_27858740();
                }
            }
        }
        C_96603444.m_23865043().m_70070273();
        GL11.glEndList();
    }
}
