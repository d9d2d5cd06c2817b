/* Stand-in for the game's bow item (a game engine is not rebuilt). */
package net.minecraft.unmapped;

import net.minecraft.item.Item;

public class C_76154632 extends Item {
    public C_76154632() {
        super("bow");
    }
}
