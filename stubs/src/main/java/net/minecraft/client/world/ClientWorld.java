/* Stand-in for the game's client world (a game engine is not rebuilt): its time of day. */
package net.minecraft.client.world;

public class ClientWorld {
    public long timeOfDay;

    /** time of day in ticks */
    public long m_08839739() {
        return timeOfDay;
    }
}
