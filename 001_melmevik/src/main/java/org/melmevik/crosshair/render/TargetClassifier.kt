/*
 * Maps the entity under the crosshair to a TargetKind. current returns NORMAL when the player or
 * the target is missing, when the target is the player, or when m_69151229 is true; otherwise
 * classify decides. classify checks shared teams first, then the target's C_70943525 category, and
 * finally whether the target is a C_40996800.
 */
package org.melmevik.crosshair.render

import net.minecraft.client.Minecraft
import net.minecraft.unmapped.C_40996800
import net.minecraft.unmapped.C_42232651
import net.minecraft.unmapped.C_70943525
import net.minecraft.unmapped.C_74425583

import org.melmevik.crosshair.config.TargetKind

/**
 * Reads the entity under the player's crosshair and decides whether it counts as
 * a friendly or an enemy.
 *
 * The target is read from [Minecraft.f_81460813].
 */
object TargetClassifier {

    /** The classification of the target currently under the crosshair. */
    fun current(): TargetKind {
        val client = Minecraft.m_20213497()
        val self = client.f_28396371 ?: return TargetKind.NORMAL
        val target = client.f_81460813?.f_38514196 ?: return TargetKind.NORMAL
        // Ignore our own entity and excluded targets.
        if (target == self || target.m_69151229()) return TargetKind.NORMAL
        return classify(self, target)
    }

    private fun classify(self: C_40996800, target: C_42232651): TargetKind {
        val myTeam = self.m_00786958()
        // A target that is not a C_74425583 has no team here, so rule 1 is skipped for it.
        val theirTeam = (target as? C_74425583)?.m_00786958()
        // This takes the first category whose m_32973115 class accepts the target, so entry order
        // decides when several match. It is null when none match, which leads to the default.
        val category = C_70943525.entries.firstOrNull { it.m_32973115().isInstance(target) }

        // 1. Both have a team: same team is friendly, otherwise enemy.
        if (myTeam != null && theirTeam != null) {
            return if (myTeam == theirTeam) TargetKind.FRIENDLY else TargetKind.ENEMY
        }

        // 2. The entity's category.
        when (category) {
            C_70943525.f_16930340 -> return TargetKind.ENEMY
            C_70943525.f_66562489, C_70943525.f_39257944, C_70943525.f_28589901 -> return TargetKind.FRIENDLY
            else -> Unit // other categories fall through
        }

        // 3. Default.
        return if (target is C_40996800) TargetKind.ENEMY else TargetKind.NORMAL
    }
}
