// Stand-in for Minecraft's interface net.minecraft.world.level.LevelReader: reads blocks and fluids of a level.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.material.FluidState;

public interface LevelReader extends BlockAndTintGetter {
    default FluidState getFluidState(BlockPos pos) {
        return getBlockState(pos).getFluidState();
    }

    boolean isClientSide();
}
