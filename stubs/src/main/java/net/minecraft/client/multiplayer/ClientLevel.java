/* Stand-in for the game's client world (a game engine is not rebuilt): its time. */
package net.minecraft.client.multiplayer;

public class ClientLevel {
    private long timeOfDay;

    /** the world time in ticks (24000 a day) */
    public long m_08839739() {
        return timeOfDay;
    }

    public void setTimeOfDay(long ticks) {
        timeOfDay = ticks;
    }
}
