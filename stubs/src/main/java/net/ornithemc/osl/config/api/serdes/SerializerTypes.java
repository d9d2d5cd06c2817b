/* Stand-in for Ornithe OSL's config API (not served): the registry of serializer types by name. */
package net.ornithemc.osl.config.api.serdes;

import java.util.LinkedHashMap;
import java.util.Map;

public final class SerializerTypes {
    private static final Map<String, SerializerType<?>> TYPES = new LinkedHashMap<>();

    private SerializerTypes() {
    }

    public static <T extends SerializerType<?>> T register(String name, T type) {
        if (TYPES.putIfAbsent(name, type) != null) {
            throw new IllegalStateException("serializer type " + name + " is already registered");
        }
        return type;
    }
}
