/* Stand-in for the game's options (a game engine is not rebuilt). */
package net.minecraft.client.options;

public class GameOptions {
    /** the camera: 0 first person, 1 third person behind, 2 third person in front */
    public int f_33865429;
    /** the GUI scale option: 0 auto, else at most this */
    public int guiScale = 2;
    /** whether the debug screen is open */
    public boolean debugEnabled;
}
