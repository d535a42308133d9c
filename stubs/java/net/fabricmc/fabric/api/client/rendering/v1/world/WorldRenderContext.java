// Stand-in for Fabric API's world render context, for Waydot's launcher; not Fabric's code.
package net.fabricmc.fabric.api.client.rendering.v1.world;

import net.fabricmc.fabric.api.client.rendering.v1.FabricRenderState;
import net.minecraft.class_4587;
import net.minecraft.class_4597;

public record WorldRenderContext(FabricRenderState worldState, class_4587 matrices, class_4597 consumers) {
}
