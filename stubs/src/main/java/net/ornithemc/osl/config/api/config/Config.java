/* Stand-in for Ornithe OSL's config API (not served): a config the manager loads and saves. */
package net.ornithemc.osl.config.api.config;

import net.ornithemc.osl.config.api.ConfigScope;
import net.ornithemc.osl.config.api.LoadingPhase;
import net.ornithemc.osl.config.api.serdes.FileSerializerType;

public interface Config {
    String getNamespace();

    String getName();

    String getSaveName();

    ConfigScope getScope();

    LoadingPhase getLoadingPhase();

    FileSerializerType<?> getType();

    int getVersion();

    /** registers the options; called once by the manager */
    void init();
}
