/* Stand-in for the Fabric loader API: the members the mods and the game stand-in call. */
package net.fabricmc.loader.api;

import java.nio.file.Path;
import java.util.List;

import net.fabricmc.loader.impl.FabricLoaderImpl;

public interface FabricLoader {
    static FabricLoader getInstance() {
        return FabricLoaderImpl.INSTANCE;
    }

    boolean isModLoaded(String id);

    Path getConfigDir();

    Path getGameDir();

    <T> List<T> getEntrypoints(String key, Class<T> type);
}
