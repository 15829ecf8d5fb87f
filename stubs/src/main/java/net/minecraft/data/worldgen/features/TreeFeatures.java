// Stand-in for Minecraft's class net.minecraft.data.worldgen.features.TreeFeatures: the vanilla trees' feature
// configurations, by name.
package net.minecraft.data.worldgen.features;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.feature.configurations.TreeConfiguration;
import net.minecraft.world.level.levelgen.feature.foliageplacers.BlobFoliagePlacer;
import net.minecraft.world.level.levelgen.feature.stateproviders.BlockStateProvider;
import net.minecraft.world.level.levelgen.feature.trunkplacers.DarkOakTrunkPlacer;
import net.minecraft.world.level.levelgen.feature.trunkplacers.ForkingTrunkPlacer;
import net.minecraft.world.level.levelgen.feature.trunkplacers.StraightTrunkPlacer;
import net.minecraft.world.level.levelgen.feature.trunkplacers.TrunkPlacer;

public class TreeFeatures {
    public static final Map<String, TreeConfiguration> BY_NAME = new LinkedHashMap<>();
    public static final TreeConfiguration OAK = tree("oak", Blocks.OAK_LOG, new StraightTrunkPlacer(4, 2, 0));
    public static final TreeConfiguration BIRCH = tree("birch", Blocks.BIRCH_LOG, new StraightTrunkPlacer(5, 2, 0));
    public static final TreeConfiguration SPRUCE = tree("spruce", Blocks.SPRUCE_LOG, new StraightTrunkPlacer(5, 2, 1));
    public static final TreeConfiguration JUNGLE_TREE = tree("jungle_tree", Blocks.JUNGLE_LOG, new StraightTrunkPlacer(4, 8, 0));
    public static final TreeConfiguration DARK_OAK = tree("dark_oak", Blocks.DARK_OAK_LOG, new DarkOakTrunkPlacer(6, 2, 1));
    public static final TreeConfiguration ACACIA = tree("acacia", Blocks.ACACIA_LOG, new ForkingTrunkPlacer(5, 2, 2));
    /**
     * Straight trunks here, while the game's cherry and mangrove use cherry and upwards-branching
     * trunk placers.
     */
    public static final TreeConfiguration CHERRY = tree("cherry", Blocks.CHERRY_LOG, new StraightTrunkPlacer(7, 1, 0));
    public static final TreeConfiguration MANGROVE = tree("mangrove", Blocks.MANGROVE_LOG, new StraightTrunkPlacer(2, 1, 4));

    /**
     * Blob foliage for every tree here, while the game gives spruce, acacia, dark oak, cherry and
     * mangrove other foliage placers.
     */
    private static TreeConfiguration tree(String name, Block log, TrunkPlacer trunk) {
        TreeConfiguration tree = new TreeConfiguration.TreeConfigurationBuilder(BlockStateProvider.simple(log), trunk,
                new BlobFoliagePlacer(2)).build();
        BY_NAME.put(name, tree);
        return tree;
    }
}
