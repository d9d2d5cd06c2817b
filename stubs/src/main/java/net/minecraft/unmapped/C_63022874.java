/*
 * Stand-in for the game's downloaded (player skin) texture (a game engine is not rebuilt): it reads
 * the image at its url when loaded; the image stays null while nothing could be read.
 */
package net.minecraft.unmapped;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URI;

import javax.imageio.ImageIO;

import net.minecraft.client.resource.ResourceManager;

public class C_63022874 implements C_65241354 {
    private final String url;
    private BufferedImage f_46931887;

    public C_63022874(String url) {
        this.url = url;
    }

    @Override
    public void loadTexture(ResourceManager resources) {
        try {
            f_46931887 = ImageIO.read(URI.create(url).toURL());
        } catch (IOException | IllegalArgumentException e) {
            f_46931887 = null;
        }
    }
}
