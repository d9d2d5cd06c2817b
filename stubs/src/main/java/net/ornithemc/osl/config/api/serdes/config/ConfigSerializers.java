/* Stand-in for Ornithe OSL's config API (not served): the config serializer for each serializer type. */
package net.ornithemc.osl.config.api.serdes.config;

import java.util.HashMap;
import java.util.Map;

import net.ornithemc.osl.config.api.serdes.SerializerType;

public final class ConfigSerializers {
    private static final Map<SerializerType<?>, ConfigSerializer<?>> SERIALIZERS = new HashMap<>();

    private ConfigSerializers() {
    }

    public static <M, C extends ConfigSerializer<M>> C register(SerializerType<M> type, C serializer) {
        SERIALIZERS.put(type, serializer);
        return serializer;
    }

    @SuppressWarnings("unchecked")
    public static <M> ConfigSerializer<M> get(SerializerType<M> type) {
        ConfigSerializer<M> serializer = (ConfigSerializer<M>) SERIALIZERS.get(type);
        if (serializer == null) {
            throw new IllegalStateException("no config serializer for " + type);
        }
        return serializer;
    }
}
