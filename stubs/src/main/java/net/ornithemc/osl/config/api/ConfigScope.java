/* Stand-in for Ornithe OSL's config API (not served): where a config's file lives. */
package net.ornithemc.osl.config.api;

public enum ConfigScope {
    GLOBAL, WORLD
}
