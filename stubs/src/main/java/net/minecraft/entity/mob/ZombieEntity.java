/* Stand-in for the game's zombie (a game engine is not rebuilt): a hostile mob. */
package net.minecraft.entity.mob;

import net.minecraft.unmapped.C_74425583;

public class ZombieEntity extends C_74425583 implements Monster {
}
