// Stand-in for Minecraft's class net.minecraft.world.level.block.SaplingBlock: a sapling that, on random ticks,
// first ripens (stage 0 to 1) and then grows its tree grower's tree.
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.grower.TreeGrower;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

/**
 * Unlike Minecraft's sapling, this stub has no random tick or bonemeal handling, so only a direct
 * call to advanceTree makes it ripen or grow.
 */
public class SaplingBlock extends BushBlock {
    public static final IntegerProperty STAGE = IntegerProperty.create("stage", 0, 1);
    protected final TreeGrower treeGrower;

    public SaplingBlock(TreeGrower treeGrower, BlockBehaviour.Properties properties) {
        super(properties);
        this.treeGrower = treeGrower;
        registerDefaultState(stateDefinition.any().setValue(STAGE, 0));
    }

    @Override
    protected MapCodec<? extends SaplingBlock> codec() {
        return simpleCodec(properties -> new SaplingBlock(treeGrower, properties));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(STAGE);
    }

    /** Ripens the sapling, or, when ripe, grows its tree. */
    public void advanceTree(ServerLevel level, BlockPos pos, BlockState state, RandomSource random) {
        if (state.getValue(STAGE) == 0) {
            level.setBlock(pos, state.cycle(STAGE), 4);
        } else {
            treeGrower.growTree(level, pos, state, random);
        }
    }
}
