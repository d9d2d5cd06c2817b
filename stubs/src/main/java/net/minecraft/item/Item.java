/* Stand-in for the game's item (a game engine is not rebuilt): items are told apart by identity. */
package net.minecraft.item;

public class Item {
}
