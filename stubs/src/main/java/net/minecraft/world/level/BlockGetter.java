// Stand-in for Minecraft's interface net.minecraft.world.level.BlockGetter: what reads blocks by position.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public interface BlockGetter extends LevelHeightAccessor {
    BlockState getBlockState(BlockPos pos);

    /** The block entity at the position, or null. */
    BlockEntity getBlockEntity(BlockPos pos);
}
