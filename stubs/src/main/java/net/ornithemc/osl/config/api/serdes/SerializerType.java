/* Stand-in for Ornithe OSL's config API (not served): a kind of storage a config is written to. */
package net.ornithemc.osl.config.api.serdes;

public interface SerializerType<M> {
}
