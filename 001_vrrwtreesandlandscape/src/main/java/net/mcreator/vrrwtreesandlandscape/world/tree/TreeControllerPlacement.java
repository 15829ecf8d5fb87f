/*
 * Places a tree as a marker block at a root position plus a skeleton of wood-specific segment
 * blocks at layout offsets around it, making every write through a journaled transaction so a
 * failure undoes the writes already made. placeInternal first claims the root with a staged marker
 * whose collision-schema flag is off, then builds the skeleton from the final marker state, and
 * only then swaps the root to that final marker. The transaction rechecks the root before each
 * write and fails if anything else changed it. A committed placement is then passed to
 * ObjanimTreeCollisionBridge when the level is a concrete Level.
 */
package net.mcreator.vrrwtreesandlandscape.world.tree;

import java.util.ArrayList;

import net.mcreator.vrrwtreesandlandscape.block.TreeMarkerBlock;
import net.mcreator.vrrwtreesandlandscape.block.TreeSegmentBlock;
import net.mcreator.vrrwtreesandlandscape.compat.ObjanimTreeCollisionBridge;
import net.mcreator.vrrwtreesandlandscape.init.CustomBlocks;
import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SaplingBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

public final class TreeControllerPlacement {
	private TreeControllerPlacement() {
	}

	/**
	 * Folds the packed 64-bit position into 32 bits by XORing its high and low halves, then
	 * floorMod keeps the result in 0..7 even when the folded int is negative, e.g. -3 gives 5.
	 */
	public static int variantFromPosition(BlockPos origin) {
		long seed = origin.asLong();
		return Math.floorMod((int) (seed ^ (seed >>> 32)), 8);
	}

	public static boolean place(LevelAccessor level, BlockPos origin, String requestedWoodType, int requestedVariant) {
		return placeInternal(level, origin, requestedWoodType, requestedVariant, null);
	}

	public static boolean placeReplacing(LevelAccessor level, BlockPos origin, String requestedWoodType,
			int requestedVariant, Block allowedRoot) {
		return placeInternal(level, origin, requestedWoodType, requestedVariant, allowedRoot);
	}

	private static boolean placeInternal(LevelAccessor level, BlockPos origin, String requestedWoodType,
			int requestedVariant, Block allowedRoot) {
		TreeWoodType wood = TreeWoodType.fromName(requestedWoodType);
		String woodType = wood.getSerializedName();
		// Any int maps into the eight variants, e.g. -1 gives 7 and 9 gives 1.
		int variantId = Math.floorMod(requestedVariant, 8);
		boolean procedural = TreeWorldModeData.modeFor(level) == 1;
		int minY = level.getMinBuildHeight();
		int maxY = level.getMaxBuildHeight();
		// The maximum build height is exclusive, so a root at exactly maxY is rejected.
		if (origin.getY() < minY || origin.getY() >= maxY)
			return false;
		boolean allowWater = woodType.equals("mangrove");
		// A null state aborts placement before anything is written.
		BlockState originalRoot = TreeCollisionLayout.getLoadedBlockState(level, origin);
		if (originalRoot == null)
			return false;
		// place passes null for allowedRoot, so only canReplace decides there; placeReplacing also
		// accepts a root that is exactly the given block.
		if (!canReplace(originalRoot, allowWater) && originalRoot.getBlock() != allowedRoot)
			return false;
		BlockState authoredMarker = CustomBlocks.TREE_MARKER.get().defaultBlockState()
				.setValue(TreeMarkerBlock.VARIANT, variantId)
				.setValue(TreeMarkerBlock.WOOD_TYPE, wood)
				.setValue(TreeMarkerBlock.PROCEDURAL, procedural)
				.setValue(TreeMarkerBlock.COLLISION_SCHEMA, true);
		// The staged marker differs from the final one only in COLLISION_SCHEMA, so the root is
		// claimed while segments are built, and the final marker appears only after every segment
		// is in place.
		BlockState stagedMarker = authoredMarker.setValue(TreeMarkerBlock.COLLISION_SCHEMA, false);
		// Yields null if the root no longer equals originalRoot.
		PlacementTransaction transaction = beginTransaction(level, origin, originalRoot);
		// Any failure here rolls back the staged marker and whatever segments were written, newest
		// first.
		if (transaction == null || !transaction.write(origin, originalRoot, stagedMarker, Block.UPDATE_CLIENTS)
				|| !placeSkeleton(transaction, authoredMarker)) {
			if (transaction != null)
				transaction.rollback();
			return false;
		}
		// Swaps staged for final marker, then confirms the root really holds it before committing.
		if (!transaction.write(origin, stagedMarker, authoredMarker, Block.UPDATE_CLIENTS)
				|| !transaction.rootMatches(authoredMarker)) {
			transaction.rollback();
			return false;
		}
		transaction.commit();
		// Only a concrete Level is registered; other LevelAccessor implementations skip this step.
		if (level instanceof Level concreteLevel)
			ObjanimTreeCollisionBridge.registerTree(concreteLevel, origin, authoredMarker);
		return true;
	}

	/**
	 * Water counts as replaceable only when allowWater is set, which callers do for mangrove; the
	 * && binds before the ||.
	 */
	private static boolean canReplace(BlockState state, boolean allowWater) {
		return state.isAir() || state.is(BlockTags.REPLACEABLE_BY_TREES) || state.getBlock() instanceof SaplingBlock
				|| allowWater && state.is(Blocks.WATER);
	}

	/**
	 * Rebuilds the skeleton around a marker already in the world, in its own transaction whose
	 * expected root is the current marker; the root block itself is not rewritten.
	 */
	public static boolean placeSkeleton(LevelAccessor level, BlockPos controllerPos, BlockState controllerState) {
		BlockState currentRoot = TreeCollisionLayout.getLoadedBlockState(level, controllerPos);
		if (currentRoot == null || !(currentRoot.getBlock() instanceof TreeMarkerBlock))
			return false;
		PlacementTransaction transaction = beginTransaction(level, controllerPos, currentRoot);
		if (transaction == null || !placeSkeleton(transaction, controllerState)) {
			if (transaction != null)
				transaction.rollback();
			return false;
		}
		transaction.commit();
		return true;
	}

	/**
	 * Fails before any write if the state is not a marker, is not a schema state, the root has
	 * changed, or the footprint is not loaded. Inside the loop a cell out of build height,
	 * unloaded, or occupied by something it may neither replace nor reuse returns false and leaves
	 * rollback to the caller.
	 */
	static boolean placeSkeleton(PlacementTransaction transaction, BlockState controllerState) {
		LevelAccessor level = transaction.level;
		BlockPos controllerPos = transaction.root;
		if (!(controllerState.getBlock() instanceof TreeMarkerBlock)
				|| !TreeCollisionLayout.isSchemaState(controllerState)
				|| !transaction.rootMatches()
				|| !TreeCollisionLayout.isControllerFootprintLoaded(level, controllerPos, controllerState))
			return false;
		String woodType = TreeCollisionLayout.controllerWood(controllerState).getSerializedName();
		Block segmentBlock = segmentBlock(woodType);
		boolean allowWater = "mangrove".equals(woodType);
		int minY = level.getMinBuildHeight();
		int maxY = level.getMaxBuildHeight();
		TreeWoodType wood = TreeCollisionLayout.controllerWood(controllerState);
		for (TreeCollisionLayout.Segment segment : TreeCollisionLayout.controllerSegments(controllerState)) {
			BlockPos target = controllerPos.offset(segment.offset());
			if (target.getY() < minY || target.getY() >= maxY)
				return false;
			BlockState present = TreeCollisionLayout.getLoadedBlockState(level, target);
			if (present == null)
				return false;
			// A cell already holding the expected segment is left alone, so rerunning over a
			// partly built skeleton only fills the missing cells.
			if (TreeCollisionLayout.isOwnedSegment(present, wood, segment))
				continue;
			if (!canReplace(present, allowWater)
					&& !canReuseSkeletonCell(level, controllerPos, wood, target, present))
				return false;
			BlockState collision = segmentBlock.defaultBlockState()
					.setValue(TreeSegmentBlock.COLLISION_ID, segment.collisionId());
			// Fails if the cell changed since it was read or if the root no longer matches.
			if (!transaction.write(target, present, collision, Block.UPDATE_CLIENTS))
				return false;
		}
		// A final root check catches a root changed after the last segment write.
		return transaction.rootMatches();
	}

	/**
	 * Returns null for any null argument or when the root currently differs from expectedRoot; the
	 * root is stored as an immutable copy.
	 */
	static PlacementTransaction beginTransaction(LevelAccessor level, BlockPos root, BlockState expectedRoot) {
		if (level == null || root == null || expectedRoot == null)
			return null;
		BlockState current = TreeCollisionLayout.getLoadedBlockState(level, root);
		return expectedRoot.equals(current) ? new PlacementTransaction(level, root.immutable(), expectedRoot) : null;
	}

	/**
	 * A segment of the same wood may be overwritten when resolving its controller gives this
	 * controllerPos, found or deferred; otherwise only a segment whose collision id is 0 (or that
	 * has no such property) standing in the controller's own column qualifies.
	 */
	private static boolean canReuseSkeletonCell(LevelAccessor level, BlockPos controllerPos, TreeWoodType wood,
			BlockPos target, BlockState present) {
		if (!(present.getBlock() instanceof TreeSegmentBlock segment) || segment.woodType() != wood)
			return false;
		TreeCollisionLayout.ControllerResolution owner = TreeCollisionLayout.resolveControllerLoaded(level, target);
		if (controllerPos.equals(owner.controllerPos())
				&& (owner.found() || owner.status() == TreeCollisionLayout.ControllerResolutionStatus.DEFERRED))
			return true;
		int collisionId = present.hasProperty(TreeSegmentBlock.COLLISION_ID)
				? present.getValue(TreeSegmentBlock.COLLISION_ID) : 0;
		return collisionId == 0 && target.getX() == controllerPos.getX() && target.getZ() == controllerPos.getZ();
	}

	/**
	 * Runs outside any transaction: unloaded cells and cells not holding the expected segment are
	 * skipped, and each match becomes air with UPDATE_ALL.
	 */
	public static void removeOwnedSegments(LevelAccessor level, BlockPos controllerPos, BlockState controllerState) {
		if (!(controllerState.getBlock() instanceof TreeMarkerBlock))
			return;
		TreeWoodType wood = TreeCollisionLayout.controllerWood(controllerState);
		for (TreeCollisionLayout.Segment segment : TreeCollisionLayout.controllerSegments(controllerState)) {
			BlockPos target = controllerPos.offset(segment.offset());
			BlockState current = TreeCollisionLayout.getLoadedBlockState(level, target);
			if (current == null || !TreeCollisionLayout.isOwnedSegment(current, wood, segment))
				continue;
			level.setBlock(target, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
		}
	}

	// Journals block writes so that a failed placement can be undone.
	final static class PlacementTransaction {
		private final LevelAccessor level;
		private final BlockPos root;
		private final ArrayList<JournalEntry> journal = new ArrayList<>();
		/**
		 * Follows writes at the root, so later checks compare against the marker this transaction
		 * placed.
		 */
		private BlockState expectedRoot;
		/**
		 * Cleared by commit or rollback; after that, every check and write returns false and
		 * rollback does nothing.
		 */
		private boolean active = true;

		private PlacementTransaction(LevelAccessor level, BlockPos root, BlockState expectedRoot) {
			this.level = level;
			this.root = root;
			this.expectedRoot = expectedRoot;
		}

		boolean rootMatches() {
			return rootMatches(expectedRoot);
		}

		/**
		 * False when inactive or when expected is null.
		 */
		boolean rootMatches(BlockState expected) {
			if (!active)
				return false;
			BlockState current = TreeCollisionLayout.getLoadedBlockState(level, root);
			return expected != null && expected.equals(current);
		}

		/**
		 * Acts as compare-and-set: it writes only if the cell still equals expectedBefore and the
		 * root still matches. A cell already holding the written state succeeds without being
		 * journaled, so rollback will not touch it. After setBlock the cell is read back, and a
		 * false return or a different state fails the write.
		 */
		boolean write(BlockPos pos, BlockState expectedBefore, BlockState written, int flags) {
			if (!active || pos == null || expectedBefore == null || written == null || !rootMatches())
				return false;
			BlockState current = TreeCollisionLayout.getLoadedBlockState(level, pos);
			if (!expectedBefore.equals(current))
				return false;
			if (written.equals(current))
				return true;
			boolean changed = level.setBlock(pos, written, flags);
			BlockState observed = TreeCollisionLayout.getLoadedBlockState(level, pos);
			if (!changed || !written.equals(observed))
				return false;
			journal.add(new JournalEntry(pos.immutable(), expectedBefore, written, flags));
			if (root.equals(pos))
				expectedRoot = written;
			return rootMatches();
		}

		/**
		 * Undoes writes newest first, restoring a cell only if it still holds what was written, so
		 * later changes by others are kept. E.g. after segments A, B and then the marker, the
		 * order is marker, B, A.
		 */
		void rollback() {
			if (!active)
				return;
			for (int i = journal.size() - 1; i >= 0; i--) {
				JournalEntry entry = journal.get(i);
				BlockState current = TreeCollisionLayout.getLoadedBlockState(level, entry.pos());
				if (entry.written().equals(current))
					level.setBlock(entry.pos(), entry.before(), entry.flags());
			}
			journal.clear();
			active = false;
		}

		/**
		 * Keeps the writes and drops the journal, so a later rollback does nothing.
		 */
		void commit() {
			journal.clear();
			active = false;
		}
	}

	private record JournalEntry(BlockPos pos, BlockState before, BlockState written, int flags) {
	}

	/**
	 * Any name not listed, oak included, falls back to the oak segment block.
	 */
	private static Block segmentBlock(String woodType) {
		return switch (woodType) {
			case "birch" -> CustomBlocks.TREE_SEGMENT_BIRCH.get();
			case "spruce" -> CustomBlocks.TREE_SEGMENT_SPRUCE.get();
			case "jungle" -> CustomBlocks.TREE_SEGMENT_JUNGLE.get();
			case "dark_oak" -> CustomBlocks.TREE_SEGMENT_DARK_OAK.get();
			case "acacia" -> CustomBlocks.TREE_SEGMENT_ACACIA.get();
			case "cherry" -> CustomBlocks.TREE_SEGMENT_CHERRY.get();
			case "mangrove" -> CustomBlocks.TREE_SEGMENT_MANGROVE.get();
			default -> CustomBlocks.TREE_SEGMENT_OAK.get();
		};
	}
}
