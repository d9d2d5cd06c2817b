/* Stand-in for the Fabric loader API: the client entrypoint type that fabric.mod.json names. */
package net.fabricmc.api;

public interface ClientModInitializer {
    void onInitializeClient();
}
