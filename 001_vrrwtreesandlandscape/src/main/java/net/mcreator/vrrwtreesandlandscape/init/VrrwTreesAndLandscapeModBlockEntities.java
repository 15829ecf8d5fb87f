/*
 * Registers a single block entity type, TREE_SEGMENT, that all eight tree segment wood variants
 * share, so each of those blocks can hold a TreeSegmentBlockEntity.
 */
package net.mcreator.vrrwtreesandlandscape.init;

import net.mcreator.vrrwtreesandlandscape.block.entity.TreeSegmentBlockEntity;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public class VrrwTreesAndLandscapeModBlockEntities {

	/**
	 * The block list is read inside the supplier, so the segment blocks are resolved only when
	 * block entity types register, after blocks exist. build(null) passes no data-fixer type.
	 */
	public static final DeferredRegister<BlockEntityType<?>> REGISTRY = DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "vrrw_trees_and_landscape");

	// Single TreeSegmentBlockEntity type shared across all wood variants
	public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<TreeSegmentBlockEntity>> TREE_SEGMENT = REGISTRY.register("tree_segment",
			() -> BlockEntityType.Builder.of(TreeSegmentBlockEntity::new, new Block[]{
					CustomBlocks.TREE_SEGMENT_OAK.get(),
					CustomBlocks.TREE_SEGMENT_BIRCH.get(),
					CustomBlocks.TREE_SEGMENT_SPRUCE.get(),
					CustomBlocks.TREE_SEGMENT_JUNGLE.get(),
					CustomBlocks.TREE_SEGMENT_DARK_OAK.get(),
					CustomBlocks.TREE_SEGMENT_ACACIA.get(),
					CustomBlocks.TREE_SEGMENT_CHERRY.get(),
					CustomBlocks.TREE_SEGMENT_MANGROVE.get()
			}).build(null));
}
