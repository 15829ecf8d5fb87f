// Stand-in for Minecraft's interface net.minecraft.client.renderer.MultiBufferSource: gives the vertex consumer to draw
// a render type into.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.VertexConsumer;

@FunctionalInterface
public interface MultiBufferSource {
    VertexConsumer getBuffer(RenderType renderType);
}
