// Stand-in for Minecraft's interface net.minecraft.world.level.LevelAccessor: reads and writes a level's blocks.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;

public interface LevelAccessor extends LevelReader {
    boolean setBlock(BlockPos pos, BlockState state, int flags, int recursionLeft);

    default boolean setBlock(BlockPos pos, BlockState state, int flags) {
        return setBlock(pos, state, flags, 512);
    }

    boolean destroyBlock(BlockPos pos, boolean dropBlock);

    void scheduleTick(BlockPos pos, Fluid fluid, int delay);
}
