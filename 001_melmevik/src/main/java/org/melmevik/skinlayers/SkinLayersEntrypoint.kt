/*
 * Client initializer that registers the flat JSON serializer first and then the config, so the
 * serializer type exists before the config is registered.
 */
package org.melmevik.skinlayers

import net.ornithemc.osl.config.api.ConfigManager
import net.ornithemc.osl.config.api.config.Config
import net.ornithemc.osl.entrypoints.api.client.ClientModInitializer

import org.melmevik.skinlayers.config.LegacySerializers
import org.melmevik.skinlayers.config.SkinLayersConfig

class SkinLayersEntrypoint : ClientModInitializer {
    override fun initClient() {
        LegacySerializers.register()
        ConfigManager.register(SkinLayersConfig)
    }
}
