/* Stand-in for Ornithe OSL's config API (not served): a config holding options in named groups. */
package net.ornithemc.osl.config.api.config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.ornithemc.osl.config.api.config.option.Option;

public abstract class BaseConfig implements Config {
    private final Map<String, List<Option>> groups = new LinkedHashMap<>();

    protected BaseConfig() {
    }

    protected void registerOptions(String group, Option... options) {
        groups.computeIfAbsent(group, g -> new ArrayList<>()).addAll(Arrays.asList(options));
    }
}
