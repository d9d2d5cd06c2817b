/*
 * Stand-in for the game's resource manager (a game engine is not rebuilt): a resource
 * namespace:path is the file assets/<namespace>/<path> under the game folder's resources, or on
 * the class path.
 */
package net.minecraft.client.resource;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.unmapped.C_22168528;

public class ResourceManager {
    /** the resource, or FileNotFoundException */
    public Resource m_47960211(C_22168528 id) throws IOException {
        String name = "assets/" + id.getNamespace() + "/" + id.getPath();
        Path file = FabricLoader.getInstance().getGameDir().resolve("resources").resolve(name);
        if (Files.isRegularFile(file)) {
            return new Resource(Files.newInputStream(file));
        }
        InputStream in = ResourceManager.class.getClassLoader().getResourceAsStream(name);
        if (in == null) {
            throw new FileNotFoundException(id.toString());
        }
        return new Resource(in);
    }
}
