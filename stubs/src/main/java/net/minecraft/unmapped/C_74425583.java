/* Stand-in for the game's living entity (a game engine is not rebuilt). */
package net.minecraft.unmapped;

public class C_74425583 extends C_42232651 {
}
