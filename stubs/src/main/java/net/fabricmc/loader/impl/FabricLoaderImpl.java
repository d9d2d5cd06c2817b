/*
 * Stand-in for the Fabric loader: reads every fabric.mod.json on the class path, answers which
 * mods are loaded and creates their entrypoints through the transforming class loader.
 */
package net.fabricmc.loader.impl;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.loader.api.FabricLoader;

public final class FabricLoaderImpl implements FabricLoader {
    public static final FabricLoaderImpl INSTANCE = new FabricLoaderImpl();

    /** mod id to its fabric.mod.json */
    public final Map<String, JsonObject> mods = new LinkedHashMap<>();
    /** entrypoint key to class names, in the order the files list them */
    public final Map<String, List<String>> entrypoints = new LinkedHashMap<>();
    public final List<String> mixinConfigs = new ArrayList<>();
    public ClassLoader gameLoader = FabricLoaderImpl.class.getClassLoader();

    private FabricLoaderImpl() {
    }

    public void readMods(ClassLoader from) {
        try {
            for (URL url : Collections.list(from.getResources("fabric.mod.json"))) {
                JsonObject json;
                try (InputStreamReader in = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                    json = JsonParser.parseReader(in).getAsJsonObject();
                }
                mods.put(json.get("id").getAsString(), json);
                if (json.has("entrypoints")) {
                    for (Map.Entry<String, JsonElement> e : json.getAsJsonObject("entrypoints").entrySet()) {
                        for (JsonElement name : e.getValue().getAsJsonArray()) {
                            entrypoints.computeIfAbsent(e.getKey(), k -> new ArrayList<>()).add(name.getAsString());
                        }
                    }
                }
                if (json.has("mixins")) {
                    json.getAsJsonArray("mixins").forEach(m -> mixinConfigs.add(m.getAsString()));
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public boolean isModLoaded(String id) {
        return mods.containsKey(id);
    }

    @Override
    public Path getGameDir() {
        return Path.of(System.getProperty("game.dir", ".")).toAbsolutePath();
    }

    @Override
    public Path getConfigDir() {
        return getGameDir().resolve("config");
    }

    /** A Kotlin object is taken through its INSTANCE field, anything else through its no-argument constructor. */
    @Override
    public <T> List<T> getEntrypoints(String key, Class<T> type) {
        List<T> out = new ArrayList<>();
        for (String name : entrypoints.getOrDefault(key, List.of())) {
            try {
                Class<?> c = Class.forName(name, true, gameLoader);
                Object instance;
                try {
                    instance = c.getField("INSTANCE").get(null);
                } catch (NoSuchFieldException notObject) {
                    instance = c.getDeclaredConstructor().newInstance();
                }
                out.add(type.cast(instance));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("entrypoint " + key + " " + name, e);
            }
        }
        return out;
    }
}
