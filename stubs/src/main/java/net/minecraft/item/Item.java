/* Stand-in for the game's item (a game engine is not rebuilt): a name. */
package net.minecraft.item;

public class Item {
    public final String name;

    public Item(String name) {
        this.name = name;
    }
}
