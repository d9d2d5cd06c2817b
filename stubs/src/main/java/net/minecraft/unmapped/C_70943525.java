/* Stand-in for the game's creature categories (a game engine is not rebuilt): each with the class its entities are. */
package net.minecraft.unmapped;

import net.minecraft.entity.mob.Monster;
import net.minecraft.entity.passive.AmbientEntity;
import net.minecraft.entity.passive.AnimalEntity;
import net.minecraft.entity.passive.WaterCreatureEntity;

public enum C_70943525 {
    /** monsters */
    f_16930340(Monster.class),
    /** animals */
    f_66562489(AnimalEntity.class),
    /** ambient creatures */
    f_39257944(AmbientEntity.class),
    /** water creatures */
    f_28589901(WaterCreatureEntity.class);

    private final Class<?> type;

    C_70943525(Class<?> type) {
        this.type = type;
    }

    /** the class of this category's entities */
    public Class<?> m_32973115() {
        return type;
    }
}
