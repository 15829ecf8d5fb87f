/*
 * Declares the mod's blocks and their block items through two deferred registers under the
 * "vrrw_trees_and_landscape" namespace, so each entry is built only when the game fires the
 * matching registration event. Seven tree blocks and six sapling blocks are each paired with a
 * BlockItem of the same registry name, whose supplier fetches the block through its holder. Eight
 * tree segment blocks share one set of properties apart from map color, sound and wood type. A
 * marker block with its own lighter settings is added last, and a spawn egg for a boss entity sits
 * in the item register.
 */
package net.mcreator.vrrwtreesandlandscape.init;

import net.mcreator.vrrwtreesandlandscape.block.AccaciaTree1Block;
import net.mcreator.vrrwtreesandlandscape.block.Birchtree1Block;
import net.mcreator.vrrwtreesandlandscape.block.DarkoakTree1Block;
import net.mcreator.vrrwtreesandlandscape.block.JungleTree1Block;
import net.mcreator.vrrwtreesandlandscape.block.Oaktree1Block;
import net.mcreator.vrrwtreesandlandscape.block.Oaktree2Block;
import net.mcreator.vrrwtreesandlandscape.block.SpruceTree1Block;
import net.mcreator.vrrwtreesandlandscape.block.TreeMarkerBlock;
import net.mcreator.vrrwtreesandlandscape.block.TreeSegmentBlock;
import net.mcreator.vrrwtreesandlandscape.block.VrrwAcaciaSaplingBlock;
import net.mcreator.vrrwtreesandlandscape.block.VrrwBirchSaplingBlock;
import net.mcreator.vrrwtreesandlandscape.block.VrrwDarkOakSaplingBlock;
import net.mcreator.vrrwtreesandlandscape.block.VrrwJungleSaplingBlock;
import net.mcreator.vrrwtreesandlandscape.block.VrrwOakSaplingBlock;
import net.mcreator.vrrwtreesandlandscape.block.VrrwSpruceSaplingBlock;
import net.mcreator.vrrwtreesandlandscape.entity.ModEntities;
import net.mcreator.vrrwtreesandlandscape.world.tree.TreeWoodType;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.neoforged.neoforge.common.DeferredSpawnEggItem;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

public class CustomBlocks {
	/**
	 * Both registers must stay declared above every field that calls register on them. Static
	 * fields initialise in text order, so a register call placed earlier would see null.
	 */
	public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("vrrw_trees_and_landscape");
	public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("vrrw_trees_and_landscape");
	/**
	 * The constructor reference runs only when the block registry is populated. The field is just
	 * a holder, and calling get on it before then fails.
	 */
	public static final DeferredBlock<Block> OAKTREE_1 = BLOCKS.register("oaktree_1", Oaktree1Block::new);
	/**
	 * The item supplier calls OAKTREE_1.get() lazily, which works because blocks are registered
	 * before items. It reuses the block's name string so the item and block IDs match, and every
	 * tree and sapling pair below follows the same pattern.
	 */
	public static final DeferredItem<BlockItem> OAKTREE_1_ITEM = ITEMS.register("oaktree_1", () -> new BlockItem(OAKTREE_1.get(), new Item.Properties()));



	public static final DeferredBlock<Block> BIRCH_TREE_1 = BLOCKS.register("birch_tree_1", Birchtree1Block::new);
	public static final DeferredItem<BlockItem> BIRCH_TREE_1_ITEM = ITEMS.register("birch_tree_1", () -> new BlockItem(BIRCH_TREE_1.get(), new Item.Properties()));

	public static final DeferredBlock<Block> OAKTREE_2 = BLOCKS.register("oaktree_2", Oaktree2Block::new);
	public static final DeferredItem<BlockItem> OAKTREE_2_ITEM = ITEMS.register("oaktree_2", () -> new BlockItem(OAKTREE_2.get(), new Item.Properties()));

	/**
	 * This string is the block's registry ID as written, and stored worlds refer to blocks by that
	 * ID, so renaming it changes which block they resolve to.
	 */
	public static final DeferredBlock<Block> ACACCIA_TREE_1 = BLOCKS.register("acaccia_tree_1", AccaciaTree1Block::new);
	public static final DeferredItem<BlockItem> ACACCIA_TREE_1_ITEM = ITEMS.register("acaccia_tree_1", () -> new BlockItem(ACACCIA_TREE_1.get(), new Item.Properties()));

	public static final DeferredBlock<Block> DARKOAK_TREE_1 = BLOCKS.register("darkoak_tree_1", DarkoakTree1Block::new);
	public static final DeferredItem<BlockItem> DARKOAK_TREE_1_ITEM = ITEMS.register("darkoak_tree_1", () -> new BlockItem(DARKOAK_TREE_1.get(), new Item.Properties()));

	public static final DeferredBlock<Block> JUNGLE_TREE_1 = BLOCKS.register("jungle_tree_1", JungleTree1Block::new);
	public static final DeferredItem<BlockItem> JUNGLE_TREE_1_ITEM = ITEMS.register("jungle_tree_1", () -> new BlockItem(JUNGLE_TREE_1.get(), new Item.Properties()));

	public static final DeferredBlock<Block> SPRUCE_TREE_1 = BLOCKS.register("spruce_tree_1", SpruceTree1Block::new);
	public static final DeferredItem<BlockItem> SPRUCE_TREE_1_ITEM = ITEMS.register("spruce_tree_1", () -> new BlockItem(SPRUCE_TREE_1.get(), new Item.Properties()));

	/**
	 * Names such as "oak_sapling" match vanilla paths but live in this mod's namespace, so the IDs
	 * do not clash.
	 */
	public static final DeferredBlock<Block> OAK_SAPLING = BLOCKS.register("oak_sapling", VrrwOakSaplingBlock::new);
	public static final DeferredItem<BlockItem> OAK_SAPLING_ITEM = ITEMS.register("oak_sapling", () -> new BlockItem(OAK_SAPLING.get(), new Item.Properties()));

	public static final DeferredBlock<Block> BIRCH_SAPLING = BLOCKS.register("birch_sapling", VrrwBirchSaplingBlock::new);
	public static final DeferredItem<BlockItem> BIRCH_SAPLING_ITEM = ITEMS.register("birch_sapling", () -> new BlockItem(BIRCH_SAPLING.get(), new Item.Properties()));

	public static final DeferredBlock<Block> SPRUCE_SAPLING = BLOCKS.register("spruce_sapling", VrrwSpruceSaplingBlock::new);
	public static final DeferredItem<BlockItem> SPRUCE_SAPLING_ITEM = ITEMS.register("spruce_sapling", () -> new BlockItem(SPRUCE_SAPLING.get(), new Item.Properties()));

	public static final DeferredBlock<Block> JUNGLE_SAPLING = BLOCKS.register("jungle_sapling", VrrwJungleSaplingBlock::new);
	public static final DeferredItem<BlockItem> JUNGLE_SAPLING_ITEM = ITEMS.register("jungle_sapling", () -> new BlockItem(JUNGLE_SAPLING.get(), new Item.Properties()));

	public static final DeferredBlock<Block> DARK_OAK_SAPLING = BLOCKS.register("dark_oak_sapling", VrrwDarkOakSaplingBlock::new);
	public static final DeferredItem<BlockItem> DARK_OAK_SAPLING_ITEM = ITEMS.register("dark_oak_sapling", () -> new BlockItem(DARK_OAK_SAPLING.get(), new Item.Properties()));

	public static final DeferredBlock<Block> ACACIA_SAPLING = BLOCKS.register("acacia_sapling", VrrwAcaciaSaplingBlock::new);
	public static final DeferredItem<BlockItem> ACACIA_SAPLING_ITEM = ITEMS.register("acacia_sapling", () -> new BlockItem(ACACIA_SAPLING.get(), new Item.Properties()));

	/**
	 * DeferredSpawnEggItem takes the entity holder rather than a resolved type, so the entity type
	 * need not exist yet when this item is built. The two hex ints are the egg's base and spot
	 * colors in 0xRRGGBB form.
	 */
	public static final DeferredItem<Item> GIANT_CLUB_BOSS_SPAWN_EGG = ITEMS.register("giant_club_boss_spawn_egg", () -> new DeferredSpawnEggItem(
			ModEntities.GIANT_CLUB_BOSS, 0x3D2817, 0x8B4513, new Item.Properties()));

	/**
	 * strength(2f) sets both hardness and explosion resistance to 2. noOcclusion stops the block
	 * from hiding neighbouring faces during culling. The TreeWoodType argument ties each of the
	 * eight segment blocks to its variant, and all of them share one block entity type.
	 */
	public static final DeferredBlock<TreeSegmentBlock> TREE_SEGMENT_OAK = BLOCKS.register("tree_segment_oak",
			() -> new TreeSegmentBlock(BlockBehaviour.Properties.of().mapColor(MapColor.WOOD).strength(2f)
					.sound(SoundType.WOOD).noOcclusion(), TreeWoodType.OAK));

	public static final DeferredBlock<TreeSegmentBlock> TREE_SEGMENT_BIRCH = BLOCKS.register("tree_segment_birch",
			() -> new TreeSegmentBlock(BlockBehaviour.Properties.of().mapColor(MapColor.SAND).strength(2f)
					.sound(SoundType.WOOD).noOcclusion(), TreeWoodType.BIRCH));

	public static final DeferredBlock<TreeSegmentBlock> TREE_SEGMENT_SPRUCE = BLOCKS.register("tree_segment_spruce",
			() -> new TreeSegmentBlock(BlockBehaviour.Properties.of().mapColor(MapColor.PODZOL).strength(2f)
					.sound(SoundType.WOOD).noOcclusion(), TreeWoodType.SPRUCE));

	public static final DeferredBlock<TreeSegmentBlock> TREE_SEGMENT_JUNGLE = BLOCKS.register("tree_segment_jungle",
			() -> new TreeSegmentBlock(BlockBehaviour.Properties.of().mapColor(MapColor.DIRT).strength(2f)
					.sound(SoundType.WOOD).noOcclusion(), TreeWoodType.JUNGLE));

	public static final DeferredBlock<TreeSegmentBlock> TREE_SEGMENT_DARK_OAK = BLOCKS.register("tree_segment_dark_oak",
			() -> new TreeSegmentBlock(BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_BROWN).strength(2f)
					.sound(SoundType.WOOD).noOcclusion(), TreeWoodType.DARK_OAK));

	public static final DeferredBlock<TreeSegmentBlock> TREE_SEGMENT_ACACIA = BLOCKS.register("tree_segment_acacia",
			() -> new TreeSegmentBlock(BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_ORANGE).strength(2f)
					.sound(SoundType.WOOD).noOcclusion(), TreeWoodType.ACACIA));

	/**
	 * Cherry is the only segment with SoundType.CHERRY_WOOD, while every other variant uses the
	 * generic wood sound.
	 */
	public static final DeferredBlock<TreeSegmentBlock> TREE_SEGMENT_CHERRY = BLOCKS.register("tree_segment_cherry",
			() -> new TreeSegmentBlock(BlockBehaviour.Properties.of().mapColor(MapColor.TERRACOTTA_WHITE).strength(2f)
					.sound(SoundType.CHERRY_WOOD).noOcclusion(), TreeWoodType.CHERRY));

	/**
	 * A new wood variant added after this one must also be added to the valid-block list of the
	 * shared tree segment block entity type. Without that, the type will not accept the new block.
	 */
	public static final DeferredBlock<TreeSegmentBlock> TREE_SEGMENT_MANGROVE = BLOCKS.register("tree_segment_mangrove",
			() -> new TreeSegmentBlock(BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_RED).strength(2f)
					.sound(SoundType.WOOD).noOcclusion(), TreeWoodType.MANGROVE));

	// Marker block: no map color, no loot, never blocks view or suffocates, destroyed when pushed
	public static final DeferredBlock<TreeMarkerBlock> TREE_MARKER = BLOCKS.register("tree_marker",
			() -> new TreeMarkerBlock(BlockBehaviour.Properties.of()
					.mapColor(MapColor.NONE)
					.strength(0.5f)
					.sound(SoundType.WOOD)
					.noOcclusion()
					.noLootTable()
					.pushReaction(PushReaction.DESTROY)
					.isViewBlocking((state, level, pos) -> false)
					.isSuffocating((state, level, pos) -> false)));
}
