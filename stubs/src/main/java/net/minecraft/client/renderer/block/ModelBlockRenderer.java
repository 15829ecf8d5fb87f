// Stand-in for Minecraft's class net.minecraft.client.renderer.block.ModelBlockRenderer: writes a block model's quads
// into a vertex consumer, tinted by the block colours and lit by the light at each face. Every face is written:
// faces hidden by neighbours are not culled and there is no ambient occlusion.
package net.minecraft.client.renderer.block;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.model.data.ModelData;

import org.joml.Vector3f;

public class ModelBlockRenderer {
    private final BlockColors blockColors;

    public ModelBlockRenderer(BlockColors blockColors) {
        this.blockColors = blockColors;
    }

    public void tesselateBlock(BlockAndTintGetter level, BakedModel model, BlockState state, BlockPos pos,
            PoseStack poseStack, VertexConsumer consumer, boolean checkSides, RandomSource random, long seed,
            int packedOverlay, ModelData modelData, RenderType renderType) {
        PoseStack.Pose pose = poseStack.last();
        for (Direction direction : Direction.values())
            tesselateFace(level, model, state, pos, pose, consumer, random, seed, packedOverlay, modelData, renderType, direction);
        tesselateFace(level, model, state, pos, pose, consumer, random, seed, packedOverlay, modelData, renderType, null);
    }

    private void tesselateFace(BlockAndTintGetter level, BakedModel model, BlockState state, BlockPos pos,
            PoseStack.Pose pose, VertexConsumer consumer, RandomSource random, long seed, int packedOverlay,
            ModelData modelData, RenderType renderType, Direction direction) {
        random.setSeed(seed);
        int light = LevelRenderer.getLightColor(level, direction == null ? pos : pos.relative(direction));
        for (BakedQuad quad : model.getQuads(state, direction, random, modelData, renderType))
            putQuadData(level, state, pos, consumer, pose, quad, 1.0F, 1.0F, 1.0F, 1.0F, light, light, light, light,
                    packedOverlay);
    }

    /** The block vertex format has no overlay, so the overlay is not written. */
    private void putQuadData(BlockAndTintGetter level, BlockState state, BlockPos pos, VertexConsumer consumer,
            PoseStack.Pose pose, BakedQuad quad, float brightness0, float brightness1, float brightness2,
            float brightness3, int light0, int light1, int light2, int light3, int packedOverlay) {
        int tint = quad.isTinted() ? blockColors.getColor(state, level, pos, quad.getTintIndex()) : -1;
        float red = tint == -1 ? 1.0F : (tint >> 16 & 255) / 255.0F;
        float green = tint == -1 ? 1.0F : (tint >> 8 & 255) / 255.0F;
        float blue = tint == -1 ? 1.0F : (tint & 255) / 255.0F;
        float[] brightness = { brightness0, brightness1, brightness2, brightness3 };
        int[] lights = { light0, light1, light2, light3 };
        Direction facing = quad.getDirection();
        Vector3f normal = pose.normal().transform(new Vector3f(facing.getStepX(), facing.getStepY(), facing.getStepZ()));
        Vector3f position = new Vector3f();
        int[] vertices = quad.getVertices();
        for (int i = 0; i < 4; i++) {
            int base = i * 8;
            pose.pose().transformPosition(Float.intBitsToFloat(vertices[base]), Float.intBitsToFloat(vertices[base + 1]),
                    Float.intBitsToFloat(vertices[base + 2]), position);
            int color = vertices[base + 3];
            consumer.addVertex(position.x, position.y, position.z)
                    .setColor((int) ((color & 255) * brightness[i] * red), (int) ((color >> 8 & 255) * brightness[i] * green),
                            (int) ((color >> 16 & 255) * brightness[i] * blue), color >>> 24)
                    .setUv(Float.intBitsToFloat(vertices[base + 4]), Float.intBitsToFloat(vertices[base + 5]))
                    .setUv2(lights[i] & 0xFFFF, lights[i] >>> 16)
                    .setNormal(normal.x, normal.y, normal.z);
        }
    }
}
