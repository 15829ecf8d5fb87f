// Stand-in for Minecraft's class net.minecraft.world.level.Level: a level that holds its blocks in a map
// (absent positions are air) and updates neighbours' shapes on changes as the game does.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.material.Fluid;

public class Level implements LevelAccessor {
    public final boolean isClientSide;
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    /** Fluid ticks asked for; this host runs no fluid ticks. */
    private final List<FluidTick> fluidTicks = new ArrayList<>();
    private final ChunkSource chunkSource = new ChunkSource(this);
    private long gameTime;

    private record FluidTick(BlockPos pos, Fluid fluid, int delay) {
    }

    protected Level(boolean isClientSide) {
        this.isClientSide = isClientSide;
    }

    @Override
    public boolean isClientSide() {
        return isClientSide;
    }

    public ChunkSource getChunkSource() {
        return chunkSource;
    }

    public long getGameTime() {
        return gameTime;
    }

    /** One tick of the level's clock. */
    public void advanceGameTime() {
        gameTime++;
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        BlockState state = blocks.get(pos);
        return state != null ? state : Blocks.AIR.defaultBlockState();
    }

    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags, int recursionLeft) {
        if (getBlockState(pos) == state) {
            return false;
        }
        if (state.isAir()) {
            blocks.remove(pos);
        } else {
            blocks.put(pos.immutable(), state);
        }
        if ((flags & Block.UPDATE_KNOWN_SHAPE) == 0 && recursionLeft > 0) {
            state.updateNeighbourShapes(this, pos, flags & ~(Block.UPDATE_NEIGHBORS | 32), recursionLeft - 1);
        }
        return true;
    }

    /** Breaks the block (its drops are not spawned: this host has no item entities). */
    @Override
    public boolean destroyBlock(BlockPos pos, boolean dropBlock) {
        return !getBlockState(pos).isAir() && setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
    }

    @Override
    public void scheduleTick(BlockPos pos, Fluid fluid, int delay) {
        fluidTicks.add(new FluidTick(pos.immutable(), fluid, delay));
    }
}
