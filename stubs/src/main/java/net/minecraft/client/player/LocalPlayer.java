/* Stand-in for the game's local player (a game engine is not rebuilt): turning it posts the library's turn event. */
package net.minecraft.client.player;

import org.melmevik.oneconfig.api.event.v1.EventManager;
import org.melmevik.oneconfig.api.event.v1.events.PlayerTurnEvent;

public class LocalPlayer {
    public float yRot;
    public float xRot;

    /** Turns by a mouse movement: yaw by dYaw, pitch by dPitch (clamped to +-90). */
    public void turn(double dYaw, double dPitch) {
        yRot += (float) dYaw;
        xRot = Math.max(-90f, Math.min(90f, xRot + (float) dPitch));
        EventManager.INSTANCE.post(new PlayerTurnEvent((float) dYaw, (float) dPitch));
    }
}
