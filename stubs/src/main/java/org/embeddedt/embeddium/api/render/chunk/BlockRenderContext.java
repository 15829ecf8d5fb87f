// Stand-in for Embeddium's class org.embeddedt.embeddium.api.render.chunk.BlockRenderContext: the block being drawn
// into a chunk mesh, its position and the level it is read from.
package org.embeddedt.embeddium.api.render.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.state.BlockState;

public class BlockRenderContext {
    private final BlockAndTintGetter world;
    private final BlockPos pos;
    private final BlockState state;

    public BlockRenderContext(BlockAndTintGetter world, BlockPos pos, BlockState state) {
        this.world = world;
        this.pos = pos;
        this.state = state;
    }

    public BlockAndTintGetter world() {
        return world;
    }

    public BlockPos pos() {
        return pos;
    }

    public BlockState state() {
        return state;
    }
}
