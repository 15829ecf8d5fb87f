// Stand-in for Minecraft's class net.minecraft.world.level.block.Blocks: the vanilla blocks the mod names,
// registered under their ids.
package net.minecraft.world.level.block;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.grower.TreeGrower;
import net.minecraft.world.level.block.state.BlockBehaviour.Properties;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;

public class Blocks {
    public static final Block AIR = register("air", new AirBlock(Properties.of().replaceable().noCollission().air()));
    public static final Block STONE = register("stone", new Block(Properties.of().mapColor(MapColor.STONE).strength(1.5F, 6.0F)));
    public static final Block GRASS_BLOCK = register("grass_block", new Block(Properties.of().mapColor(MapColor.GRASS).strength(0.6F).sound(SoundType.GRASS)));
    public static final Block DIRT = register("dirt", new Block(Properties.of().mapColor(MapColor.DIRT).strength(0.5F).sound(SoundType.GRAVEL)));
    public static final Block WATER = register("water", new LiquidBlock(Fluids.WATER, Properties.of().mapColor(MapColor.WATER).replaceable().noCollission().strength(100.0F)));
    /**
     * A plain one-block Block here; Minecraft's rose bush is a two-block-tall flower.
     */
    public static final Block ROSE_BUSH = register("rose_bush", new Block(Properties.of().mapColor(MapColor.PLANT).noCollission().instabreak().sound(SoundType.GRASS).pushReaction(PushReaction.DESTROY)));
    public static final Block LAVA = register("lava", new LiquidBlock(Fluids.LAVA, Properties.of().mapColor(MapColor.FIRE).replaceable().noCollission().strength(100.0F).lightLevel(state -> 15)));
    /**
     * Fire and soul fire are plain blocks here, without Minecraft's fire behaviour such as
     * spreading and burning out.
     */
    public static final Block FIRE = register("fire", new Block(Properties.of().mapColor(MapColor.FIRE).replaceable().noCollission().instabreak().lightLevel(state -> 15)));
    public static final Block SOUL_FIRE = register("soul_fire", new Block(Properties.of().mapColor(MapColor.COLOR_LIGHT_BLUE).replaceable().noCollission().instabreak().lightLevel(state -> 10)));
    public static final Block COBWEB = register("cobweb", new Block(Properties.of().mapColor(MapColor.WOOL).noCollission().strength(4.0F).pushReaction(PushReaction.DESTROY)));
    public static final Block OAK_LEAVES = register("oak_leaves", new LeavesBlock(Properties.of().mapColor(MapColor.PLANT).strength(0.2F).sound(SoundType.GRASS).noOcclusion()));
    public static final Block OAK_LOG = log("oak_log", MapColor.WOOD);
    public static final Block BIRCH_LOG = log("birch_log", MapColor.SAND);
    public static final Block SPRUCE_LOG = log("spruce_log", MapColor.PODZOL);
    public static final Block JUNGLE_LOG = log("jungle_log", MapColor.DIRT);
    public static final Block DARK_OAK_LOG = log("dark_oak_log", MapColor.COLOR_BROWN);
    public static final Block ACACIA_LOG = log("acacia_log", MapColor.COLOR_ORANGE);
    public static final Block CHERRY_LOG = log("cherry_log", MapColor.TERRACOTTA_WHITE);
    public static final Block MANGROVE_LOG = log("mangrove_log", MapColor.COLOR_RED);
    public static final Block MUD = register("mud", new Block(Properties.of().mapColor(MapColor.DIRT).strength(0.5F)));
    public static final Block OAK_SAPLING = sapling("oak_sapling", TreeGrower.OAK);
    public static final Block BIRCH_SAPLING = sapling("birch_sapling", TreeGrower.BIRCH);
    public static final Block SPRUCE_SAPLING = sapling("spruce_sapling", TreeGrower.SPRUCE);
    public static final Block JUNGLE_SAPLING = sapling("jungle_sapling", TreeGrower.JUNGLE);
    public static final Block DARK_OAK_SAPLING = sapling("dark_oak_sapling", TreeGrower.DARK_OAK);
    public static final Block ACACIA_SAPLING = sapling("acacia_sapling", TreeGrower.ACACIA);
    public static final Block CHERRY_SAPLING = sapling("cherry_sapling", TreeGrower.CHERRY);
    /**
     * Made as an ordinary sapling here; Minecraft's mangrove propagule is its own block type that
     * can also hang under leaves.
     */
    public static final Block MANGROVE_PROPAGULE = sapling("mangrove_propagule", TreeGrower.MANGROVE);

    static {
        // The vanilla data pack's tags, for the blocks this host has.
        MappedRegistry<Block> blocks = (MappedRegistry<Block>) BuiltInRegistries.BLOCK;
        blocks.bindTag(BlockTags.LOGS, OAK_LOG, BIRCH_LOG, SPRUCE_LOG, JUNGLE_LOG, DARK_OAK_LOG, ACACIA_LOG, CHERRY_LOG, MANGROVE_LOG);
        blocks.bindTag(BlockTags.DIRT, GRASS_BLOCK, DIRT);
        blocks.bindTag(BlockTags.LEAVES, OAK_LEAVES);
        blocks.bindTag(BlockTags.REPLACEABLE_BY_TREES, ROSE_BUSH, WATER);
    }

    private static Block sapling(String id, TreeGrower grower) {
        return register(id, new SaplingBlock(grower, Properties.of().mapColor(MapColor.PLANT).noCollission().randomTicks()
                .instabreak().sound(SoundType.GRASS).pushReaction(PushReaction.DESTROY)));
    }

    /**
     * Logs are plain blocks with no axis property, unlike Minecraft's pillar logs that turn with
     * the face they are placed against.
     */
    private static Block log(String id, MapColor color) {
        return register(id, new Block(Properties.of().mapColor(color).strength(2.0F).sound(SoundType.WOOD)));
    }

    private static Block register(String id, Block block) {
        return Registry.register(BuiltInRegistries.BLOCK, ResourceLocation.withDefaultNamespace(id), block);
    }
}
