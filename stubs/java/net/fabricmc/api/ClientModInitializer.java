// Stand-in for Fabric Loader's client entrypoint, for Waydot's launcher; not Fabric's code.
package net.fabricmc.api;

public interface ClientModInitializer {
    void onInitializeClient();
}
