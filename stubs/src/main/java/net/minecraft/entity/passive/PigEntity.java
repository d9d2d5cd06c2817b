/* Stand-in for the game's pig (a game engine is not rebuilt): a passive mob. */
package net.minecraft.entity.passive;

public class PigEntity extends AnimalEntity {
}
