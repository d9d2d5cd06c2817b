/* Stand-in for the game's vertex format (a game engine is not rebuilt): a name only. */
package net.minecraft.client.render;

public record VertexFormat(String name) {
}
