/* Stand-in for Ornithe OSL's config API (not served): an option; not generic, as in OSL. */
package net.ornithemc.osl.config.api.config.option;

public interface Option {
}
