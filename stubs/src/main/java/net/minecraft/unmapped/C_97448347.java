/* Stand-in for the game's item registry (a game engine is not rebuilt). */
package net.minecraft.unmapped;

import net.minecraft.item.Item;

public final class C_97448347 {
    /** the skull item */
    public static final Item f_53685217 = new Item("skull");

    private C_97448347() {
    }
}
