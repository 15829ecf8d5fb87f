/*
 * Holds the geometry of one tree as a list of tapered cylinder segments, together with a wood
 * type, a leaf-plane flag and size, and an optional root position, base flag and variant id.
 * addSegment and setLeafPlane mark the entity changed and, on the server, push a block update.
 * getUpdateTag reuses saveAdditional, so clients receive the same fields that are written to disk.
 * On the client, loadAdditional and setLevel both register the position with TreePositionRegistry,
 * either as a tree base with its variant or as a segment linked to its root. A content hash,
 * rebuilt when a segment is added and when data is loaded, lets consumers detect geometry changes.
 */
package net.mcreator.vrrwtreesandlandscape.block.entity;

import java.util.ArrayList;
import java.util.List;

import net.mcreator.vrrwtreesandlandscape.client.instancing.render.tree.TreePositionRegistry;
import net.mcreator.vrrwtreesandlandscape.init.VrrwTreesAndLandscapeModBlockEntities;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.fml.loading.FMLEnvironment;

import org.jetbrains.annotations.Nullable;

/**
 * Block entity that stores tree wood segment data.
 * Each segment is represented by a cylinder with start/end points and radius.
 * Multiple segments create a full tree structure (trunk + branches).
 */
public class TreeSegmentBlockEntity extends BlockEntity {
	
	// Wood type name
	private String woodType = "oak";

	// Multiple cylinder segments - allows storing entire tree in one block entity
	private final List<CylinderSegment> segments = new ArrayList<>();
	
	// Flag to indicate this block should render as a leaf plane (for tree tops)
	private boolean hasLeafPlane = false;
	/**
	 * Only meaningful when hasLeafPlane is set; on load, zero or negative values are replaced with
	 * 1.0.
	 */
	private float leafSize = 1.0f;
	
	// Cache for hash computation
	private int cachedContentHash = 0;

	// Explicit tree root and variant information
	private BlockPos treeRootPos = null;
	/**
	 * When true and variantId is 0 or more, client registration records this position as a whole
	 * tree rather than as a segment.
	 */
	private boolean isTreeBase = false;
	/**
	 * -1 means no variant; hasVariant and tree-base registration both need a value of 0 or more.
	 */
	private int variantId = -1;

	/**
	 * Represents a single cylinder segment
	 */
	public static class CylinderSegment {
		public float startX, startY, startZ;
		public float startRadius;
		public float endX, endY, endZ;
		public float endRadius;
		public boolean isBranch;
		
		// Full 3D direction vector (can differ from end-start for branches)
		public float branchDirX, branchDirY, branchDirZ;

		public CylinderSegment(float startX, float startY, float startZ, float startRadius,
							   float endX, float endY, float endZ, float endRadius,
							   boolean isBranch, float branchDirX, float branchDirY, float branchDirZ) {
			this.startX = startX;
			this.startY = startY;
			this.startZ = startZ;
			this.startRadius = startRadius;
			this.endX = endX;
			this.endY = endY;
			this.endZ = endZ;
			this.endRadius = endRadius;
			this.isBranch = isBranch;
			this.branchDirX = branchDirX;
			this.branchDirY = branchDirY;
			this.branchDirZ = branchDirZ;
		}
		
		/**
		 * Derives the branch direction as end minus start; for example, start (0,0,0) and end
		 * (1,2,0) give direction (1,2,0).
		 */
		public CylinderSegment(float startX, float startY, float startZ, float startRadius,
							   float endX, float endY, float endZ, float endRadius,
							   boolean isBranch) {
			this(startX, startY, startZ, startRadius, endX, endY, endZ, endRadius, isBranch,
				 endX - startX, endY - startY, endZ - startZ);
		}

		/**
		 * Key names must match those read by fromTag, which uses the presence of bdx to decide
		 * whether a stored direction exists.
		 */
		public CompoundTag toTag() {
			CompoundTag tag = new CompoundTag();
			tag.putFloat("sx", startX);
			tag.putFloat("sy", startY);
			tag.putFloat("sz", startZ);
			tag.putFloat("sr", startRadius);
			tag.putFloat("ex", endX);
			tag.putFloat("ey", endY);
			tag.putFloat("ez", endZ);
			tag.putFloat("er", endRadius);
			tag.putBoolean("branch", isBranch);
			tag.putFloat("bdx", branchDirX);
			tag.putFloat("bdy", branchDirY);
			tag.putFloat("bdz", branchDirZ);
			return tag;
		}

		/**
		 * Builds through the nine-argument constructor first, so a tag without bdx keeps the
		 * end-minus-start direction; only bdx is checked before all three direction components are
		 * read.
		 */
		public static CylinderSegment fromTag(CompoundTag tag) {
			CylinderSegment seg = new CylinderSegment(
				tag.getFloat("sx"),
				tag.getFloat("sy"),
				tag.getFloat("sz"),
				tag.getFloat("sr"),
				tag.getFloat("ex"),
				tag.getFloat("ey"),
				tag.getFloat("ez"),
				tag.getFloat("er"),
				tag.getBoolean("branch")
			);
			// Load branch direction if available (backwards compatibility)
			if (tag.contains("bdx")) {
				seg.branchDirX = tag.getFloat("bdx");
				seg.branchDirY = tag.getFloat("bdy");
				seg.branchDirZ = tag.getFloat("bdz");
			}
			return seg;
		}
	}

	/**
	 * Always binds to the TREE_SEGMENT type from the mod's block entity registry.
	 */
	public TreeSegmentBlockEntity(BlockPos pos, BlockState state) {
		super(VrrwTreesAndLandscapeModBlockEntities.TREE_SEGMENT.get(), pos, state);
	}

	// === Segment Management ===
	
	/**
	 * Add a new cylinder segment to this block entity
	 */
	public void addSegment(String woodType, float startX, float startY, float startZ, float startRadius,
						   float endX, float endY, float endZ, float endRadius, boolean isBranch,
						   float branchDirX, float branchDirY, float branchDirZ) {
		// Each call overwrites woodType, so the wood type passed with the last added segment
		// applies to the whole entity.
		this.woodType = woodType;
		segments.add(new CylinderSegment(startX, startY, startZ, startRadius, endX, endY, endZ, endRadius, isBranch,
										 branchDirX, branchDirY, branchDirZ));
		// The hash must be rebuilt after the list grows, or getContentHash would still report the
		// old geometry.
		recomputeContentHash();
		setChanged();
		// Only the server pushes a block update to clients; on the client, the change stays local.
		if (this.level != null && !this.level.isClientSide) {
			level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 3);
		}
	}
	
	/**
	 * Add a new cylinder segment (backwards compatible - computes direction from start to end)
	 */
	public void addSegment(String woodType, float startX, float startY, float startZ, float startRadius,
						   float endX, float endY, float endZ, float endRadius, boolean isBranch) {
		addSegment(woodType, startX, startY, startZ, startRadius, endX, endY, endZ, endRadius, isBranch,
				   endX - startX, endY - startY, endZ - startZ);
	}

	/**
	 * Mark this block as a leaf plane position
	 */
	public void setLeafPlane(float size) {
		// Marks the entity changed and, on the server, sends a block update so clients receive the
		// flag through getUpdateTag.
		this.hasLeafPlane = true;
		this.leafSize = size;
		setChanged();
		if (this.level != null && !this.level.isClientSide) {
			level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 3);
		}
	}

	// === Getters ===
	
	public String getWoodType() {
		return woodType;
	}
	
	/**
	 * Returns the internal list itself; changes made through it neither rebuild the content hash
	 * nor send the block update that addSegment does.
	 */
	public List<CylinderSegment> getSegments() {
		return segments;
	}
	
	public boolean hasLeafPlane() {
		return hasLeafPlane;
	}
	
	public float getLeafSize() {
		return leafSize;
	}
	
	/**
	 * Get content hash for cache invalidation
	 */
	public int getContentHash() {
		// Returns 0 until a segment has been added or data has been loaded.
		return cachedContentHash;
	}

	public BlockPos getTreeRootPos() {
		return treeRootPos;
	}

	public boolean hasExplicitTreeRoot() {
		return treeRootPos != null;
	}

	public boolean isTreeBase() {
		return isTreeBase;
	}

	public int getVariantId() {
		return variantId;
	}

	/**
	 * True for any id of 0 or more; the default of -1, which is also used when the tag lacks the
	 * key, counts as no variant.
	 */
	public boolean hasVariant() {
		return variantId >= 0;
	}

	/**
	 * These setters only assign fields; they neither mark the entity changed nor send an update,
	 * and client registration sees the values only on the next load or setLevel.
	 */
	public void setTreeRootPos(BlockPos rootPos) {
		this.treeRootPos = rootPos;
	}

	public void setTreeBase(boolean isBase) {
		this.isTreeBase = isBase;
	}

	public void setVariantId(int variantId) {
		this.variantId = variantId;
	}
	
	/**
	 * Folds the segment count, the wood type's hash, each segment's eight coordinates and radii,
	 * and the leaf flag into one 31-based rolling hash; branch flags, directions and leafSize are
	 * not part of it. With no segments, the result is 31 * woodType.hashCode() plus 1 if a leaf
	 * plane is set.
	 */
	private void recomputeContentHash() {
		int hash = segments.size();
		hash = 31 * hash + woodType.hashCode();
		for (CylinderSegment seg : segments) {
			hash = 31 * hash + Float.floatToIntBits(seg.startX);
			hash = 31 * hash + Float.floatToIntBits(seg.startY);
			hash = 31 * hash + Float.floatToIntBits(seg.startZ);
			hash = 31 * hash + Float.floatToIntBits(seg.startRadius);
			hash = 31 * hash + Float.floatToIntBits(seg.endX);
			hash = 31 * hash + Float.floatToIntBits(seg.endY);
			hash = 31 * hash + Float.floatToIntBits(seg.endZ);
			hash = 31 * hash + Float.floatToIntBits(seg.endRadius);
		}
		hash = 31 * hash + (hasLeafPlane ? 1 : 0);
		cachedContentHash = hash;
	}

	// === Convenience methods for backwards compatibility ===
	
	public float getStartX() {
		// Each of these getters reads only the first segment. With no segments, each returns the
		// value of the default segment that loadAdditional creates: a vertical trunk from y -0.5
		// to 0.5, with radius 0.4 tapering to 0.35.
		return segments.isEmpty() ? 0f : segments.get(0).startX;
	}

	public float getStartY() {
		return segments.isEmpty() ? -0.5f : segments.get(0).startY;
	}

	public float getStartZ() {
		return segments.isEmpty() ? 0f : segments.get(0).startZ;
	}

	public float getStartRadius() {
		return segments.isEmpty() ? 0.4f : segments.get(0).startRadius;
	}

	public float getEndX() {
		return segments.isEmpty() ? 0f : segments.get(0).endX;
	}

	public float getEndY() {
		return segments.isEmpty() ? 0.5f : segments.get(0).endY;
	}

	public float getEndZ() {
		return segments.isEmpty() ? 0f : segments.get(0).endZ;
	}

	public float getEndRadius() {
		return segments.isEmpty() ? 0.35f : segments.get(0).endRadius;
	}
	
	public boolean isBranch() {
		return segments.isEmpty() ? false : segments.get(0).isBranch;
	}

	/**
	 * Alias for the first segment's start radius.
	 */
	public float getRadius() {
		return getStartRadius();
	}

	/**
	 * Derived from the first segment's endpoints, not from its stored branch direction; with no
	 * segments, the three getters give (0, 1, 0).
	 */
	public float getDirX() {
		return getEndX() - getStartX();
	}

	public float getDirY() {
		return getEndY() - getStartY();
	}

	public float getDirZ() {
		return getEndZ() - getStartZ();
	}

	// === NBT Serialization ===

	@Override
	protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
		super.saveAdditional(tag, registries);
		tag.putString("WoodType", woodType);
		
		// Save segments list
		ListTag segmentList = new ListTag();
		for (CylinderSegment seg : segments) {
			segmentList.add(seg.toTag());
		}
		tag.put("Segments", segmentList);
		
		tag.putBoolean("HasLeafPlane", hasLeafPlane);
		tag.putFloat("LeafSize", leafSize);

		// Root coordinates are written only when a root is set; loadAdditional uses the presence
		// of RootX to restore null.
		if (treeRootPos != null) {
			tag.putInt("RootX", treeRootPos.getX());
			tag.putInt("RootY", treeRootPos.getY());
			tag.putInt("RootZ", treeRootPos.getZ());
		}
		tag.putBoolean("IsTreeBase", isTreeBase);
		// Written even when -1; the -1 fallback on load covers only tags that lack the key.
		tag.putInt("VariantId", variantId);
	}

	@Override
	protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
		super.loadAdditional(tag, registries);
		// A missing WoodType reads as an empty string, which is replaced by the oak default.
		woodType = tag.getString("WoodType");
		if (woodType.isEmpty()) woodType = "oak";
		
		// Cleared first so that a repeated load into the same instance replaces the segments
		// rather than appending to them.
		segments.clear();
		
		// Load segments list
		if (tag.contains("Segments", 9)) { // 9 = ListTag type
			ListTag segmentList = tag.getList("Segments", 10); // 10 = CompoundTag type
			for (int i = 0; i < segmentList.size(); i++) {
				segments.add(CylinderSegment.fromTag(segmentList.getCompound(i)));
			}
		}
		
		// Backwards compatibility: load single segment if old format
		if (segments.isEmpty() && tag.contains("StartX")) {
			// The old single-segment format has no stored direction, so it is derived from end
			// minus start.
			segments.add(new CylinderSegment(
				tag.getFloat("StartX"),
				tag.getFloat("StartY"),
				tag.getFloat("StartZ"),
				tag.getFloat("StartRadius"),
				tag.getFloat("EndX"),
				tag.getFloat("EndY"),
				tag.getFloat("EndZ"),
				tag.getFloat("EndRadius"),
				tag.getBoolean("IsBranch")
			));
		}
		
		// If no segments at all, create default
		if (segments.isEmpty()) {
			// Guarantees at least one segment after loading, matching the empty-list fallbacks of
			// the first-segment getters.
			segments.add(new CylinderSegment(0, -0.5f, 0, 0.4f, 0, 0.5f, 0, 0.35f, false));
		}
		
		hasLeafPlane = tag.getBoolean("HasLeafPlane");
		// A missing LeafSize reads as 0, which the next line turns into 1.0.
		leafSize = tag.getFloat("LeafSize");
		if (leafSize <= 0) leafSize = 1.0f;

		if (tag.contains("RootX")) {
			treeRootPos = new BlockPos(
				tag.getInt("RootX"),
				tag.getInt("RootY"),
				tag.getInt("RootZ")
			);
		} else {
			treeRootPos = null;
		}
		isTreeBase = tag.getBoolean("IsTreeBase");
		variantId = tag.contains("VariantId") ? tag.getInt("VariantId") : -1;
		// The hash is rebuilt from the freshly loaded fields before client registration runs.
		recomputeContentHash();
		registerOnClient();
	}
	
	@Override
	public void setLevel(Level level) {
		super.setLevel(level);
		// Registration is attempted both here and after loading, because data may be loaded before
		// a level is assigned; a load with no level registers nothing until this call.
		registerOnClient();
	}
	
	private void registerOnClient() {
		// Only register on client side
		if (level != null && level.isClientSide && FMLEnvironment.dist.isClient()) {
			registerOnClientInternal();
		}
	}

	private void registerOnClientInternal() {
		// A tree base with a variant takes precedence; otherwise a segment with a known root is
		// linked to it, and a segment with neither is not registered.
		if (isTreeBase && variantId >= 0) {
			TreePositionRegistry.registerTree(worldPosition, woodType, variantId);
		} else if (treeRootPos != null) {
			TreePositionRegistry.registerSegment(worldPosition, treeRootPos);
		}
	}

	// === Network Sync ===

	@Nullable
	@Override
	public Packet<ClientGamePacketListener> getUpdatePacket() {
		return ClientboundBlockEntityDataPacket.create(this);
	}

	@Override
	public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
		// Adds the full saved data to the base update tag, so the packet from getUpdatePacket and
		// chunk sync both carry segments, leaf data and root data.
		CompoundTag tag = super.getUpdateTag(registries);
		saveAdditional(tag, registries);
		return tag;
	}
}
