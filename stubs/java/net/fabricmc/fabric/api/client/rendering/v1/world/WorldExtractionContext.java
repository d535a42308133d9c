// Stand-in for Fabric API's world extraction context, for Waydot's launcher; not Fabric's code.
package net.fabricmc.fabric.api.client.rendering.v1.world;

import net.fabricmc.fabric.api.client.rendering.v1.FabricRenderState;
import net.minecraft.class_4184;
import net.minecraft.class_638;

import org.joml.Matrix4f;

public record WorldExtractionContext(FabricRenderState worldState, class_4184 camera, Matrix4f viewMatrix,
                                     Matrix4f cullProjectionMatrix, class_638 world) {
}
