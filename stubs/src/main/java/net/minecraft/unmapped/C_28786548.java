/* Stand-in for the game's direction (a game engine is not rebuilt). */
package net.minecraft.unmapped;

public enum C_28786548 {
    DOWN, UP, NORTH, SOUTH, WEST, EAST
}
