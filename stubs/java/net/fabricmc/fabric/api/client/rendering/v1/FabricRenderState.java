// Stand-in for Fabric API's render state data, for Waydot's launcher; not Fabric's code.
package net.fabricmc.fabric.api.client.rendering.v1;

public interface FabricRenderState {
    <T> void setData(RenderStateDataKey<T> key, T value);

    <T> T getData(RenderStateDataKey<T> key);
}
