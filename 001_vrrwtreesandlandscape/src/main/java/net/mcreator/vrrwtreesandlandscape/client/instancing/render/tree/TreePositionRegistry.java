/*
 * Keeps the client's record of registered tree roots with their render data, and of tree segments
 * (block positions mapped to their root). Two reverse indexes, by packed chunk key and by root,
 * let segments be dropped per chunk or per tree. Every mutating method is synchronized and keeps
 * registeredSegments, segmentsByChunk and segmentsByRoot in step, while the lookup and count
 * methods read the concurrent maps without the lock. Tree additions, changes and removals are
 * passed on to ChunkSpatialIndex. On chunk unload, the roots returned by
 * ChunkSpatialIndex.removeChunk decide which trees are dropped.
 */
package net.mcreator.vrrwtreesandlandscape.client.instancing.render.tree;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;

import org.jetbrains.annotations.Nullable;

/**
 * Registry der aktuell registrierten Bäume und ihrer Segmente.
 * - {@code registeredTrees} : Baumwurzel → Render-Daten
 * - {@code registeredSegments} : Segment → Baumwurzel, indiziert nach Chunk und Wurzel
 */
public class TreePositionRegistry {

    /**
     * Render-Modus für Bäume
     */
    public enum TreeRenderMode {
        OBJ,      // Klassischer OBJ-basierter Renderer
        PROCEDURAL // Procedural Renderer
    }
    /**
     * Keys are immutable root positions; a root has at most one entry, and re-registering with
     * different data replaces the whole object.
     */
    private static final Map<BlockPos, TreeRenderData> registeredTrees = new ConcurrentHashMap<>();
    /**
     * Segment to root; every entry here should also appear in segmentsByChunk under the segment's
     * chunk and in segmentsByRoot under this root.
     */
    private static final Map<BlockPos, BlockPos> registeredSegments = new ConcurrentHashMap<>();
    /**
     * Indexed by ChunkPos.asLong of the segment's block coordinates (see chunkKey);
     * removeFromIndex deletes sets once they are empty.
     */
    private static final Map<Long, Set<BlockPos>> segmentsByChunk = new ConcurrentHashMap<>();
    /**
     * Lets unregisterTree and onChunkUnload drop all segments of one tree without scanning
     * registeredSegments.
     */
    private static final Map<BlockPos, Set<BlockPos>> segmentsByRoot = new ConcurrentHashMap<>();

    public static class TreeRenderData {
        public final String woodType;
        public final int variantId;
        public final TreeRenderMode renderMode;
        public final float scale;
        /**
         * These three mutable fields are not part of matchesRenderIdentity, so a replacement
         * object starts again from these defaults.
         */
        public float imposterRotation = 0.0f;
        public int imposterViewIndex = 0;
        public boolean needsImposterUpdate = true;

        public TreeRenderData(String woodType, int variantId, TreeRenderMode renderMode, float scale) {
            this.woodType = woodType;
            this.variantId = variantId;
            this.renderMode = renderMode;
            this.scale = scale;
        }

        // Convenience constructor for OBJ mode at scale 1
        public TreeRenderData(String woodType, int variantId) {
            this(woodType, variantId, TreeRenderMode.OBJ, 1.0f);
        }

        /**
         * Float.compare treats NaN as equal to NaN and 0.0f as different from -0.0f;
         * Objects.equals allows a null woodType.
         */
        private boolean matchesRenderIdentity(String candidateWoodType, int candidateVariantId, TreeRenderMode candidateRenderMode, float candidateScale) {
            return Objects.equals(this.woodType, candidateWoodType)
                    && this.variantId == candidateVariantId
                    && this.renderMode == candidateRenderMode
                    && Float.compare(this.scale, candidateScale) == 0;
        }
    }

    public record TreeRegistration(BlockPos pos, String woodType, int variantId, TreeRenderMode renderMode, float scale) {
    }

    /**
     * Registriert einen Baum in der Registry UND dem SpatialIndex.
     */
	public static synchronized void registerTree(BlockPos pos, String woodType, int variantId, TreeRenderMode renderMode, float scale) {
		// immutable() keeps a mutable position passed by the caller from changing a stored key
		// afterwards.
		BlockPos root = pos.immutable();
		TreeRenderData existing = registeredTrees.get(root);
		// An identical re-registration returns early, with no spatial-index notification, and
		// keeps the existing imposter state.
		if (existing != null && existing.matchesRenderIdentity(woodType, variantId, renderMode, scale)) {
			return;
		}

		TreeRenderData replacement = new TreeRenderData(woodType, variantId, renderMode, scale);
		registeredTrees.put(root, replacement);

		// Only a first registration counts as an add; any other change to a known root is reported
		// as a change.
		if (existing == null) {
			ChunkSpatialIndex.onTreeAdded(root, replacement);
		} else {
			ChunkSpatialIndex.onTreeChanged(root);
		}
	}

	/**
	 * Registriert mehrere Bäume in einem Lock. Duplikate oder bereits identisch
	 * registrierte Bäume werden schon vor dem Spatial-Index-Update übersprungen.
	 *
	 * @return Anzahl der neu oder geänderten Bäume
	 */
	public static synchronized int registerTreesBatch(List<TreeRegistration> registrations) {
		// A null or empty list returns 0 without touching the spatial index.
		if (registrations == null || registrations.isEmpty()) {
			return 0;
		}

		List<BlockPos> changedRoots = new ArrayList<>(registrations.size());
		for (TreeRegistration registration : registrations) {
			// Entries with no position or render mode are skipped silently; a null woodType is
			// accepted.
			if (registration == null || registration.pos() == null || registration.renderMode() == null) {
				continue;
			}

			BlockPos root = registration.pos().immutable();
			TreeRenderData existing = registeredTrees.get(root);
			// Because each entry is put before the next is checked, a repeated identical entry in
			// the same batch is skipped. Two differing entries for the same root both count, so
			// that root is added to changedRoots twice.
			if (existing != null && existing.matchesRenderIdentity(
					registration.woodType(), registration.variantId(),
					registration.renderMode(), registration.scale())) {
				continue;
			}

			registeredTrees.put(root, new TreeRenderData(
					registration.woodType(), registration.variantId(),
					registration.renderMode(), registration.scale()));
			changedRoots.add(root);
		}

		if (!changedRoots.isEmpty()) {
			// The spatial index receives one notification for the whole batch, not one per tree.
			ChunkSpatialIndex.onTreesRegisteredBatch(changedRoots);
		}
		return changedRoots.size();
	}

	/**
	 * Registrierung fuer OBJ-basierte Baeume mit Standardskalierung.
	 */
	public static void registerTree(BlockPos pos, String woodType, int variantId) {
		registerTree(pos, woodType, variantId, TreeRenderMode.OBJ, 1.0f);
	}

    /**
     * Entfernt einen Baum aus der Registry UND dem SpatialIndex.
     */
	public static synchronized void unregisterTree(BlockPos pos) {
		BlockPos root = pos.immutable();
		// removed is null when no tree was registered, and then the spatial index is not told.
		TreeRenderData removed = registeredTrees.remove(root);
		if (removed != null) {
			ChunkSpatialIndex.onTreeRemoved(root);
		}
		// Runs whether or not a tree was removed, so segments that point at an unregistered root
		// are still cleared.
		removeSegmentsForRoot(root);
	}

	/**
	 * Chunk-Unload-Cleanup: entfernt die Bäume des Chunks samt ihrer Segmente
	 * sowie alle Segmente, die im Chunk liegen.
	 */
	public static synchronized void onChunkUnload(int chunkX, int chunkZ) {
		// Copies the roots into a set so each is handled once. These trees are removed from
		// registeredTrees without onTreeRemoved, since removeChunk has already taken them out of
		// the spatial index.
		Set<BlockPos> roots = new HashSet<>(ChunkSpatialIndex.removeChunk(chunkX, chunkZ));
		for (BlockPos root : roots) {
			registeredTrees.remove(root);
			removeSegmentsForRoot(root);
		}

		// Segments lying in this chunk are dropped even when their root is in another chunk, which
		// also removes them from their root's index set.
		Set<BlockPos> localSegments = segmentsByChunk.remove(ChunkPos.asLong(chunkX, chunkZ));
		if (localSegments != null) {
			for (BlockPos segment : localSegments) {
				removeSegmentRegistration(segment);
			}
		}
	}

    public static synchronized void registerSegment(BlockPos segmentPos, BlockPos rootPos) {
        BlockPos segment = segmentPos.immutable();
        BlockPos root = rootPos.immutable();
        // Re-registering a segment under another root moves it, taking it out of the old root's
        // index set.
        BlockPos previousRoot = registeredSegments.put(segment, root);
        if (previousRoot != null && !previousRoot.equals(root)) {
            removeFromIndex(segmentsByRoot, previousRoot, segment);
        }
        segmentsByChunk.computeIfAbsent(chunkKey(segment), ignored -> ConcurrentHashMap.newKeySet()).add(segment);
        segmentsByRoot.computeIfAbsent(root, ignored -> ConcurrentHashMap.newKeySet()).add(segment);
    }

    public static synchronized void unregisterSegment(BlockPos segmentPos) {
        BlockPos segment = segmentPos.immutable();
        BlockPos rootPos = removeSegmentRegistration(segment);
        // A segment registered as its own root stands for the tree itself, so removing it also
        // unregisters the tree.
        if (rootPos != null && segment.equals(rootPos)) {
            unregisterTree(rootPos);
        }
    }

    private static BlockPos removeSegmentRegistration(BlockPos segmentPos) {
        BlockPos rootPos = registeredSegments.remove(segmentPos);
        // The chunk index is cleaned even when the segment had no registration.
        removeFromIndex(segmentsByChunk, chunkKey(segmentPos), segmentPos);
        if (rootPos != null) {
            removeFromIndex(segmentsByRoot, rootPos, segmentPos);
        }
        return rootPos;
    }

    private static void removeSegmentsForRoot(BlockPos rootPos) {
        Set<BlockPos> segments = segmentsByRoot.remove(rootPos);
        if (segments == null) {
            return;
        }
        for (BlockPos segment : segments) {
            // Two-argument remove deletes the mapping only while it still points to this root.
            registeredSegments.remove(segment, rootPos);
            removeFromIndex(segmentsByChunk, chunkKey(segment), segment);
        }
    }

    private static <K> void removeFromIndex(Map<K, Set<BlockPos>> index, K key, BlockPos pos) {
        // Returning null from computeIfPresent removes the key, so empty sets never remain in an
        // index.
        index.computeIfPresent(key, (ignored, positions) -> {
            positions.remove(pos);
            return positions.isEmpty() ? null : positions;
        });
    }

    private static long chunkKey(BlockPos pos) {
        // The shift divides by 16 rounding toward negative infinity, so x = -1 lands in chunk -1,
        // not 0.
        return ChunkPos.asLong(pos.getX() >> 4, pos.getZ() >> 4);
    }

    @Nullable
    public static BlockPos getSegmentRoot(BlockPos segmentPos) {
        // Reads here and below take no lock and may see a state partway through a concurrent
        // update.
        return registeredSegments.get(segmentPos);
    }

    public static boolean isTreeRegistered(BlockPos pos) {
        return registeredTrees.containsKey(pos);
    }

    @Nullable
    public static TreeRenderData getTreeData(BlockPos pos) {
        return registeredTrees.get(pos);
    }

	/**
	 * Only the local maps are cleared; ChunkSpatialIndex is not called here.
	 */
	public static synchronized void clear() {
		registeredTrees.clear();
		registeredSegments.clear();
		segmentsByChunk.clear();
		segmentsByRoot.clear();
	}

	/**
	 * Iteriert alle aktiven Baum-Einträge. Die Iteration bleibt lockfrei.
	 */
	public static Iterable<Map.Entry<BlockPos, TreeRenderData>> getAllTrees() {
		// Returns the live entry view; ConcurrentHashMap iteration is weakly consistent and does
		// not throw on concurrent changes.
		return registeredTrees.entrySet();
	}

    public static int getTreeCount() {
        return registeredTrees.size();
    }

    /**
     * Gibt die Anzahl der Bäume im OBJ-Modus zurück
     */
    public static int getObjTreeCount() {
        // Linear scan over all trees, as in getProceduralTreeCount.
        int count = 0;
        for (TreeRenderData data : registeredTrees.values()) {
            if (data.renderMode == TreeRenderMode.OBJ) {
                count++;
            }
        }
        return count;
    }

    /**
     * Gibt die Anzahl der Bäume im Procedural-Modus zurück
     */
    public static int getProceduralTreeCount() {
        int count = 0;
        for (TreeRenderData data : registeredTrees.values()) {
            if (data.renderMode == TreeRenderMode.PROCEDURAL) {
                count++;
            }
        }
        return count;
    }




}
