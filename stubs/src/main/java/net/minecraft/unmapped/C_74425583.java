/* Stand-in for the game's living entity (a game engine is not rebuilt). */
package net.minecraft.unmapped;

public class C_74425583 extends C_42232651 {

    // crosshair
    public net.minecraft.scoreboard.Team team;
    public float health = 20;

    /** the scoreboard team, or null */
    public net.minecraft.scoreboard.Team m_00786958() {
        return team;
    }

    /** health points (20 is full) */
    public float m_09697920() {
        return health;
    }
}
