/*
 * Registers the flat_json file serializer type when the object is first accessed. register binds
 * LegacyJsonConfigSerializer to that type, and the entrypoint calls it before registering the
 * config.
 */
package org.melmevik.skinlayers.config

import net.ornithemc.osl.config.api.serdes.FileSerializerType
import net.ornithemc.osl.config.api.serdes.SerializerTypes
import net.ornithemc.osl.config.api.serdes.config.ConfigSerializers
import net.ornithemc.osl.core.api.json.JsonFile

object LegacySerializers {
    /** flat `{ "key": value, ... }` JSON file. */
    val FLAT_JSON: FileSerializerType<JsonFile> =
        SerializerTypes.register("legacy-skin-layers:flat_json", FileSerializerType { JsonFile(it) })

    fun register() {
        ConfigSerializers.register(FLAT_JSON, LegacyJsonConfigSerializer())
    }
}
