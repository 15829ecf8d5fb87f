// Stand-in for Minecraft's class net.minecraft.world.level.block.grower.TreeGrower: what tree a sapling grows:
// the tree feature with the grower's configuration, placed where the sapling stood.
package net.minecraft.world.level.block.grower;

import net.minecraft.core.BlockPos;
import net.minecraft.data.worldgen.features.TreeFeatures;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.TreeConfiguration;

public final class TreeGrower {
    public static final TreeGrower OAK = new TreeGrower("oak", TreeFeatures.OAK);
    public static final TreeGrower BIRCH = new TreeGrower("birch", TreeFeatures.BIRCH);
    public static final TreeGrower SPRUCE = new TreeGrower("spruce", TreeFeatures.SPRUCE);
    public static final TreeGrower JUNGLE = new TreeGrower("jungle", TreeFeatures.JUNGLE_TREE);
    public static final TreeGrower DARK_OAK = new TreeGrower("dark_oak", TreeFeatures.DARK_OAK);
    public static final TreeGrower ACACIA = new TreeGrower("acacia", TreeFeatures.ACACIA);
    public static final TreeGrower CHERRY = new TreeGrower("cherry", TreeFeatures.CHERRY);
    public static final TreeGrower MANGROVE = new TreeGrower("mangrove", TreeFeatures.MANGROVE);

    private final String name;
    private final TreeConfiguration tree;

    private TreeGrower(String name, TreeConfiguration tree) {
        this.name = name;
        this.tree = tree;
    }

    /** Clears the sapling and places the tree there; puts the sapling back if the tree could not be placed. */
    public boolean growTree(ServerLevel level, BlockPos pos, BlockState state, RandomSource random) {
        // Always clears to air, where Minecraft puts back the position's fluid block; it also
        // never picks a 2x2 tree and sends no block update after success.
        level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_NONE);
        if (Feature.TREE.place(new FeaturePlaceContext<>(level, random, pos, tree))) {
            return true;
        }
        level.setBlock(pos, state, Block.UPDATE_NONE);
        return false;
    }

    @Override
    public String toString() {
        return name;
    }
}
