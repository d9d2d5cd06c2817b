/* Stand-in for the game's entity (a game engine is not rebuilt): a position. */
package net.minecraft.unmapped;

public class C_42232651 {
    public double x;
    public double y;
    public double z;

    /** squared distance to another entity */
    public double m_10588239(C_42232651 other) {
        double dx = x - other.x;
        double dy = y - other.y;
        double dz = z - other.z;
        return dx * dx + dy * dy + dz * dz;
    }

    // crosshair
    public boolean invisible;

    /** whether it is invisible */
    public boolean m_69151229() {
        return invisible;
    }
}
