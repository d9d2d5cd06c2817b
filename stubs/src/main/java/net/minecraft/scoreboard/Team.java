/* Stand-in for the game's scoreboard team (a game engine is not rebuilt). */
package net.minecraft.scoreboard;

public class Team {
    public final String name;

    public Team(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
