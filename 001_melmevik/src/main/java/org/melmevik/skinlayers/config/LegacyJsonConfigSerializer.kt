/*
 * Reads and writes the config as one flat JSON object, with keys and order taken from
 * SkinLayersConfig.legacyEntries. serialize writes every boolean, float and integer option under
 * its key. deserialize walks the object's names and sets the matching option, narrowing numbers to
 * Float or Int. Both run inside use, so the JsonFile is closed afterwards.
 */
package org.melmevik.skinlayers.config

import net.ornithemc.osl.config.api.config.Config
import net.ornithemc.osl.config.api.config.option.BooleanOption
import net.ornithemc.osl.config.api.config.option.FloatOption
import net.ornithemc.osl.config.api.config.option.IntegerOption
import net.ornithemc.osl.config.api.config.option.Option
import net.ornithemc.osl.config.api.serdes.SerializationSettings
import net.ornithemc.osl.config.api.serdes.config.ConfigSerializer
import net.ornithemc.osl.core.api.json.JsonFile

/**
 * flat `{ "key": value, ... }` config file, keys taken verbatim from entriesOf.
 */
class LegacyJsonConfigSerializer : ConfigSerializer<JsonFile> {
    override fun serialize(config: Config, settings: SerializationSettings, json: JsonFile) {
        json.use {
            json.write()
            // Options of any other type are silently left out of the file.
            for ((key, option) in entriesOf(config)) {
                when (option) {
                    is BooleanOption -> json.writeBoolean(key, option.get())
                    is FloatOption -> json.writeNumber(key, option.get())
                    is IntegerOption -> json.writeNumber(key, option.get())
                }
            }
        }
    }

    override fun deserialize(config: Config, settings: SerializationSettings, json: JsonFile) {
        // toMap keeps the last option when two entries share a key.
        val byKey = entriesOf(config).toMap()
        json.use {
            json.read()
            while (json.hasNext()) {
                when (val option = byKey[json.readName()]) {
                    is BooleanOption -> option.set(json.readBoolean())
                    is FloatOption -> option.set(json.readNumber().toFloat())
                    is IntegerOption -> option.set(json.readNumber().toInt())
                    else -> json.skipValue() // unknown key, or an option type we don't handle - drop it
                }
            }
        }
    }

    /**
     * The cast throws ClassCastException for any Config other than SkinLayersConfig.
     */
    private fun entriesOf(config: Config): List<Pair<String, Option>> =
        (config as SkinLayersConfig).legacyEntries
}
