// Stand-in for Minecraft's class net.minecraft.world.level.levelgen.feature.TreeFeature: places a tree: here its
// trunk, a column of the trunk block as tall as the trunk placer says, on dirt and through free space only (this
// host has no leaves).
package net.minecraft.world.level.levelgen.feature;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.levelgen.feature.configurations.TreeConfiguration;

public class TreeFeature extends Feature<TreeConfiguration> {
    @Override
    public boolean place(FeaturePlaceContext<TreeConfiguration> context) {
        WorldGenLevel level = context.level();
        BlockPos origin = context.origin();
        TreeConfiguration config = context.config();
        int height = config.trunkPlacer.getTreeHeight(context.random());
        if (!level.getBlockState(origin.below()).is(BlockTags.DIRT) || origin.getY() + height >= level.getMaxBuildHeight()) {
            return false;
        }
        for (int y = 0; y < height; y++) {
            BlockPos pos = origin.above(y);
            if (!level.getBlockState(pos).isAir() && !level.getBlockState(pos).is(BlockTags.REPLACEABLE_BY_TREES)) {
                return false;
            }
        }
        for (int y = 0; y < height; y++) {
            BlockPos pos = origin.above(y);
            level.setBlock(pos, config.trunkProvider.getState(context.random(), pos), Block.UPDATE_ALL);
        }
        return true;
    }
}
