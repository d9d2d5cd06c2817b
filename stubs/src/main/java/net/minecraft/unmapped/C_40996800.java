/* Stand-in for the game's player entity (a game engine is not rebuilt): profile and worn armour. */
package net.minecraft.unmapped;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import com.mojang.authlib.GameProfile;

public class C_40996800 extends C_74425583 {
    public final GameProfile profile;
    /** armour slots: 0 boots .. 3 helmet */
    public final C_88708284[] armor = new C_88708284[4];

    public C_40996800(GameProfile profile) {
        this.profile = profile;
    }

    /** the armour in a slot (3 is the helmet), or null */
    public C_88708284 m_37372558(int slot) {
        return armor[slot];
    }

    /** the profile's uuid, or the offline one made from its name */
    public static UUID m_18695985(GameProfile profile) {
        UUID id = profile.getId();
        return id != null ? id : UUID.nameUUIDFromBytes(("OfflinePlayer:" + profile.getName()).getBytes(StandardCharsets.UTF_8));
    }

    // crosshair
    public boolean spectator;
    /** the stack being used (a bow being drawn, food being eaten), or null */
    public C_88708284 itemInUse;
    /** ticks the item has been in use */
    public int itemInUseTicks;

    /** whether in spectator mode */
    public boolean m_13836848() {
        return spectator;
    }

    /** the item in use, or null */
    public C_88708284 m_60923905() {
        return itemInUse;
    }

    /** how long the item has been in use, in ticks */
    public int m_42839784() {
        return itemInUse == null ? 0 : itemInUseTicks;
    }
}
