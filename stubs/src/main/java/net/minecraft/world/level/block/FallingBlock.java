// Stand-in for Minecraft's class net.minecraft.world.level.block.FallingBlock: a block that falls when
// nothing holds it up (the falling itself belongs to the level's tick).
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * No tick is scheduled on placing here; Minecraft's class schedules one that starts the fall.
 */
public abstract class FallingBlock extends Block {
    public FallingBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected abstract MapCodec<? extends FallingBlock> codec();
}
