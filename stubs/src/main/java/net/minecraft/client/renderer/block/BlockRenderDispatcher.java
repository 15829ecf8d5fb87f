// Stand-in for Minecraft's class net.minecraft.client.renderer.block.BlockRenderDispatcher: finds a block state's model
// and hands blocks to the model renderer and fluids to the liquid renderer.
package net.minecraft.client.renderer.block;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.neoforged.neoforge.client.model.data.ModelData;

public class BlockRenderDispatcher {
    private final ModelManager modelManager;
    private final ModelBlockRenderer modelRenderer;
    private final LiquidBlockRenderer liquidBlockRenderer = new LiquidBlockRenderer();

    public BlockRenderDispatcher(ModelManager modelManager, BlockColors blockColors) {
        this.modelManager = modelManager;
        this.modelRenderer = new ModelBlockRenderer(blockColors);
    }

    public BakedModel getBlockModel(BlockState state) {
        return modelManager.getBlockModel(state);
    }

    public void renderBatched(BlockState state, BlockPos pos, BlockAndTintGetter level, PoseStack poseStack,
            VertexConsumer consumer, boolean checkSides, RandomSource random, ModelData modelData, RenderType renderType) {
        modelRenderer.tesselateBlock(level, getBlockModel(state), state, pos, poseStack, consumer, checkSides, random,
                pos.asLong(), OverlayTexture.NO_OVERLAY, modelData, renderType);
    }

    public void renderLiquid(BlockPos pos, BlockAndTintGetter level, VertexConsumer consumer, BlockState blockState,
            FluidState fluidState) {
        liquidBlockRenderer.tesselate(level, pos, consumer, blockState, fluidState);
    }
}
