/* Stand-in for the game's marker of hostile mobs (a game engine is not rebuilt). */
package net.minecraft.entity.mob;

public interface Monster {
}
