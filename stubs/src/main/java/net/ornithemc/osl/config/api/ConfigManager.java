/*
 * Stand-in for Ornithe OSL's config manager (not served): registering a config initialises its
 * options, then (for the START phase) loads its file, if present, through the serializer
 * registered for the config's type and saves it back, so the file holds every option.
 */
package net.ornithemc.osl.config.api;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.loader.api.FabricLoader;
import net.ornithemc.osl.config.api.config.Config;
import net.ornithemc.osl.config.api.serdes.FileSerializerType;
import net.ornithemc.osl.config.api.serdes.SerializationSettings;
import net.ornithemc.osl.config.api.serdes.config.ConfigSerializers;

public final class ConfigManager {
    private static final List<Config> CONFIGS = new ArrayList<>();

    private ConfigManager() {
    }

    public static void register(Config config) {
        CONFIGS.add(config);
        config.init();
        if (config.getLoadingPhase() == LoadingPhase.START) {
            load(config);
            save(config);
        }
    }

    /** the registered configs, in order */
    public static List<Config> getConfigs() {
        return List.copyOf(CONFIGS);
    }

    /** the config's file: the config folder, a folder per namespace if it has one, its save name */
    public static Path file(Config config) {
        Path dir = FabricLoader.getInstance().getConfigDir();
        String namespace = config.getNamespace();
        return (namespace == null || namespace.isEmpty() ? dir : dir.resolve(namespace)).resolve(config.getSaveName());
    }

    /** reads the config's file, when there is one, into its options */
    public static void load(Config config) {
        Path file = file(config);
        if (!Files.exists(file)) {
            return;
        }
        try {
            ConfigSerializers.get(medium(config)).deserialize(config, new SerializationSettings(), medium(config).open(file));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** writes the config's options to its file */
    public static void save(Config config) {
        Path file = file(config);
        try {
            Files.createDirectories(file.getParent());
            ConfigSerializers.get(medium(config)).serialize(config, new SerializationSettings(), medium(config).open(file));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static FileSerializerType<Object> medium(Config config) {
        return (FileSerializerType<Object>) config.getType();
    }
}
