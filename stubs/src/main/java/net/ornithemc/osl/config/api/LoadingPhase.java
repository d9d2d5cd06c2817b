/* Stand-in for Ornithe OSL's config API (not served): when a config is loaded. */
package net.ornithemc.osl.config.api;

public enum LoadingPhase {
    START, READY
}
