/* Stand-in for the game's Animal base class (a game engine is not rebuilt). */
package net.minecraft.entity.passive;

import net.minecraft.unmapped.C_74425583;

public class AnimalEntity extends C_74425583 {
}
