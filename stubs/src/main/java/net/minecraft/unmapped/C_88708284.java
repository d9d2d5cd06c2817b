/* Stand-in for the game's item stack (a game engine is not rebuilt): item, metadata, and the skull owner its tag would hold. */
package net.minecraft.unmapped;

import com.mojang.authlib.GameProfile;
import net.minecraft.item.Item;

public class C_88708284 {
    private final Item item;
    private final int meta;
    /** the SkullOwner of the stack's tag, or null */
    public GameProfile skullOwner;

    public C_88708284(Item item, int meta) {
        this.item = item;
        this.meta = meta;
    }

    /** the item */
    public Item m_23235460() {
        return item;
    }

    /** the metadata */
    public int m_21098843() {
        return meta;
    }
}
