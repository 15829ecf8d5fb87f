// Stand-in for Minecraft's class net.minecraft.client.renderer.block.LiquidBlockRenderer: writes a fluid's top surface,
// at the fluid's height within its block, into a vertex consumer. Sides and flow slopes are not shaped, and no fluid
// sprites are stitched in this host, so the surface spans the whole texture.
package net.minecraft.client.renderer.block;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

public class LiquidBlockRenderer {
    public void tesselate(BlockAndTintGetter level, BlockPos pos, VertexConsumer vertexConsumer, BlockState blockState,
            FluidState fluidState) {
        float x = pos.getX() & 15;
        float y = (pos.getY() & 15) + fluidState.getOwnHeight();
        float z = pos.getZ() & 15;
        int light = LevelRenderer.getLightColor(level, pos);
        vertex(vertexConsumer, x, y, z, 0.0F, 0.0F, light);
        vertex(vertexConsumer, x, y, z + 1.0F, 0.0F, 1.0F, light);
        vertex(vertexConsumer, x + 1.0F, y, z + 1.0F, 1.0F, 1.0F, light);
        vertex(vertexConsumer, x + 1.0F, y, z, 1.0F, 0.0F, light);
    }

    private static void vertex(VertexConsumer consumer, float x, float y, float z, float u, float v, int light) {
        consumer.addVertex(x, y, z).setColor(255, 255, 255, 255).setUv(u, v).setUv2(light & 0xFFFF, light >>> 16)
                .setNormal(0.0F, 1.0F, 0.0F);
    }
}
