/* Stand-in for LWJGL's GL14 (a GL context is not available): the call is recorded with GL11's. */
package org.lwjgl.opengl;

public final class GL14 {
    private GL14() {
    }

    public static void glBlendFuncSeparate(int srcRgb, int dstRgb, int srcAlpha, int dstAlpha) {
        GL11.CALLS.add(new GL11.Call("glBlendFuncSeparate", srcRgb, dstRgb, srcAlpha, dstAlpha));
    }
}
