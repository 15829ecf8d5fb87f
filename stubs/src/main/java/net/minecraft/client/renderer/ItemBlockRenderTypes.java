// Stand-in for Minecraft's class net.minecraft.client.renderer.ItemBlockRenderTypes: the chunk layer of a block or fluid.
package net.minecraft.client.renderer;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;

public class ItemBlockRenderTypes {
    /**
     * The game keeps a table of its own cut-out and translucent blocks and answers solid for every other; mod blocks
     * take their layer from their models under NeoForge. The stand-in's blocks are in no such table, so all are solid.
     */
    public static RenderType getChunkRenderType(BlockState state) {
        return RenderType.solid();
    }

    /** Water is translucent; other fluids are solid. */
    public static RenderType getRenderLayer(FluidState fluidState) {
        return fluidState.is(Fluids.WATER) || fluidState.is(Fluids.FLOWING_WATER) ? RenderType.translucent() : RenderType.solid();
    }
}
