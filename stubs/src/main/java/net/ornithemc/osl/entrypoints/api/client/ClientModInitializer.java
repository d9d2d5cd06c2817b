/* Stand-in for Ornithe OSL's entrypoints API: the `client-init` entrypoint type. */
package net.ornithemc.osl.entrypoints.api.client;

public interface ClientModInitializer {
    void initClient();
}
