/*
 * Holds client-side fire positions in a position map plus a per-chunk index, accepting new fires
 * only for chunks marked loaded. Each entry records the chunk's lifecycle generation and a global
 * epoch, so chunk unloads and a full clear can tell current entries from stale ones, and
 * snapshot-based removal only deletes an entry that still matches exactly. Every mutation runs
 * under one lock; readers use the concurrent maps directly and watch a revision counter that is
 * bumped whenever entries are added, replaced or removed.
 */
package net.mcreator.vrrwtreesandlandscape.client.instancing.render;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.core.BlockPos;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client-side registry of fire blocks, indexed by position and by chunk.
 *
 * Tracks fire positions as blocks are placed and removed, and drops them when
 * their chunk unloads.
 */
public final class FireBlockRegistry {

    private static final Logger LOGGER = LoggerFactory.getLogger("FireBlockRegistry");

    /**
     * Per-chunk state: accepting gates registration, and generation is stamped into each FireData
     * registered while the chunk is open.
     */
    private static final class ChunkLifecycle {
        private final AtomicLong generation = new AtomicLong(1L);
        private volatile boolean accepting = true;

        void openNextGeneration() {
            generation.incrementAndGet();
            accepting = true;
        }

        /**
         * Stops registration and advances the generation, returning the new value; every fire
         * registered under the old generation is lower than it.
         */
        long closeCurrentGeneration() {
            accepting = false;
            return generation.incrementAndGet();
        }
    }

    /** Per-fire data, tagged with the chunk lifecycle generation and registry epoch it was registered in. */
    public record FireData(boolean isSoulFire, long lifecycleGeneration, long registryEpoch) {}

    /**
     * Position to fire data; keys are immutable positions.
     */
    private static final ConcurrentHashMap<BlockPos, FireData> REGISTRY = new ConcurrentHashMap<>();

    /**
     * Chunk key to the positions of that chunk present in REGISTRY, used for range queries and
     * bulk chunk removal.
     */
    private static final ConcurrentHashMap<Long, Set<BlockPos>> BY_CHUNK = new ConcurrentHashMap<>();

    private static final ConcurrentHashMap<Long, ChunkLifecycle> CHUNK_LIFECYCLES = new ConcurrentHashMap<>();
    /**
     * Chunks reported loaded and not yet removed; register rejects any position outside them.
     */
    private static final Set<Long> ACTIVE_CHUNKS = ConcurrentHashMap.newKeySet();
    private static final Object LIFECYCLE_LOCK = new Object();

    /**
     * Bumped on each visible change so readers can detect that a cached upload is out of date.
     */
    private static final AtomicLong REVISION = new AtomicLong();
    /**
     * Advanced by clear so that entries registered afterwards never equal a FireData snapshot
     * taken before it.
     */
    private static final AtomicLong REGISTRY_EPOCH = new AtomicLong(1L);

    private FireBlockRegistry() {}

    private static long chunkKey(int chunkX, int chunkZ) {
        // Packs chunkX into the high 32 bits and chunkZ into the low 32; the mask stops a negative
        // Z from sign-extending over X, so (1, -1) becomes 0x00000001FFFFFFFF.
        return ((long) chunkX << 32) | ((long) chunkZ & 0xFFFFFFFFL);
    }

    public static void onChunkLoad(int chunkX, int chunkZ) {
        long key = chunkKey(chunkX, chunkZ);
        synchronized (LIFECYCLE_LOCK) {
            ChunkLifecycle lifecycle = CHUNK_LIFECYCLES.computeIfAbsent(key, unused -> new ChunkLifecycle());
            // Reopens a closed lifecycle with a fresh generation instead of reusing the closed
            // one.
            if (!lifecycle.accepting) {
                lifecycle.openNextGeneration();
            }
            ACTIVE_CHUNKS.add(key);
        }
    }

    /** Registers a fire block. Rejects chunks that are not currently resident. */
    public static void register(BlockPos pos, boolean isSoulFire) {
        if (pos == null) return;

        BlockPos immutablePos = pos.immutable();
        // Arithmetic shift floors toward negative infinity, so block X -1 lands in chunk -1, not
        // 0.
        long chunk = chunkKey(immutablePos.getX() >> 4, immutablePos.getZ() >> 4);
        synchronized (LIFECYCLE_LOCK) {
            if (!ACTIVE_CHUNKS.contains(chunk)) {
                return;
            }

            ChunkLifecycle lifecycle = CHUNK_LIFECYCLES.get(chunk);
            if (lifecycle == null || !lifecycle.accepting) {
                return;
            }

            long epoch = REGISTRY_EPOCH.get();
            long generation = lifecycle.generation.get();
            FireData existing = REGISTRY.get(immutablePos);
            // Re-registering the same kind in the same generation and epoch changes nothing and
            // leaves the revision untouched.
            if (existing != null && existing.isSoulFire() == isSoulFire
                    && existing.lifecycleGeneration() == generation
                    && existing.registryEpoch() == epoch) {
                return;
            }

            FireData inserted = new FireData(isSoulFire, generation, epoch);
            FireData previous = REGISTRY.put(immutablePos, inserted);
            BY_CHUNK.computeIfAbsent(chunk, unused -> ConcurrentHashMap.newKeySet()).add(immutablePos);

            // The revision moves only when the stored entry is new or differs in kind, generation
            // or epoch.
            if (previous == null || previous.isSoulFire() != isSoulFire
                    || previous.lifecycleGeneration() != generation
                    || previous.registryEpoch() != epoch) {
                REVISION.incrementAndGet();
            }

            if (previous == null && REGISTRY.size() == 1) {
                LOGGER.info("[FireBlockRegistry] First replacement fire registered at {}", immutablePos);
            }
        }
    }

    /** Returns all fire positions for bulk uploads. */
    public static Set<Map.Entry<BlockPos, FireData>> getAllFires() {
        // Returns the live ConcurrentHashMap view, not a copy, so it reflects later registrations
        // and removals during iteration.
        return REGISTRY.entrySet();
    }

    public static Set<BlockPos> getAllPositions() {
        return REGISTRY.keySet();
    }

    /** Returns all fire positions within radius blocks of center. */
    public static List<BlockPos> getPositionsInRange(BlockPos center, int radiusBlocks) {
        List<BlockPos> result = new ArrayList<>();
        collectPositionsInRange(center, radiusBlocks, result);
        return result;
    }

    /** Collects in-range fire positions into a caller-owned reusable buffer. */
    public static void collectPositionsInRange(BlockPos center, int radiusBlocks, List<BlockPos> result) {
        result.clear();

        // Distance is checked in the horizontal plane only, and the chunk ring covers the radius
        // plus one chunk; for example, radius 40 gives radiusSq 1600 and chunkRadius 3, so 7 by 7
        // chunks are visited.
        int radiusSq = radiusBlocks * radiusBlocks;
        int chunkRadius = (radiusBlocks >> 4) + 1;

        int centerChunkX = center.getX() >> 4;
        int centerChunkZ = center.getZ() >> 4;
        int centerX = center.getX();
        int centerZ = center.getZ();

        for (int dcx = -chunkRadius; dcx <= chunkRadius; dcx++) {
            for (int dcz = -chunkRadius; dcz <= chunkRadius; dcz++) {
                long key = chunkKey(centerChunkX + dcx, centerChunkZ + dcz);

                Set<BlockPos> posSet = BY_CHUNK.get(key);
                if (posSet == null) continue;

                // Runs without the lock; iteration over the concurrent set tolerates concurrent
                // changes but may miss or include fires changing at the same moment.
                for (BlockPos pos : posSet) {
                    int dx = pos.getX() - centerX;
                    int dz = pos.getZ() - centerZ;
                    if (dx * dx + dz * dz <= radiusSq) {
                        result.add(pos);
                    }
                }
            }
        }
    }

    public static int getCount() {
        return REGISTRY.size();
    }

    public static boolean hasBlock(BlockPos pos) {
        return REGISTRY.containsKey(pos);
    }

    /** Returns fire metadata for a position, or null if no fire is registered there. */
    public static FireData getFireData(BlockPos pos) {
        return REGISTRY.get(pos);
    }

    public static long getRevision() {
        return REVISION.get();
    }

    /** Removes the current fire for this exact position. */
    public static void unregister(BlockPos pos) {
        if (pos == null) return;

        synchronized (LIFECYCLE_LOCK) {
            // Removes whatever entry is currently stored, whatever its generation or epoch.
            unregisterLocked(pos, REGISTRY.get(pos));
        }
    }

    /** Removes the fire only if it is still the same snapshot produced by an async scan. */
    public static void unregister(BlockPos pos, FireData expected) {
        if (pos == null || expected == null) return;

        synchronized (LIFECYCLE_LOCK) {
            unregisterLocked(pos, expected);
        }
    }

    private static void unregisterLocked(BlockPos pos, FireData expected) {
        // The two-argument remove deletes only if the stored record equals expected field by
        // field, so a fire re-registered in a newer generation or epoch survives a stale snapshot.
        if (expected == null || !REGISTRY.remove(pos, expected)) {
            return;
        }

        long chunk = chunkKey(pos.getX() >> 4, pos.getZ() >> 4);
        Set<BlockPos> posSet = BY_CHUNK.get(chunk);
        if (posSet != null) {
            posSet.remove(pos);
            if (posSet.isEmpty()) {
                // Conditional remove keeps the map from dropping a set another path might have
                // installed for that chunk.
                BY_CHUNK.remove(chunk, posSet);
            }
        }

        REVISION.incrementAndGet();
    }

    /** Invalidates all lifecycle state before bulk-removing a chunk's fires. */
    public static void removeChunk(int chunkX, int chunkZ) {
        long chunk = chunkKey(chunkX, chunkZ);

        synchronized (LIFECYCLE_LOCK) {
            ACTIVE_CHUNKS.remove(chunk);

            ChunkLifecycle lifecycle = CHUNK_LIFECYCLES.get(chunk);
            // With no lifecycle recorded, Long.MAX_VALUE stands for no generation limit and the
            // condition below removes every fire in the chunk.
            long invalidGeneration = lifecycle != null
                    ? lifecycle.closeCurrentGeneration() : Long.MAX_VALUE;

            Set<BlockPos> posSet = BY_CHUNK.remove(chunk);
            boolean changed = false;

            if (posSet != null) {
                for (BlockPos registeredPos : posSet) {
                    FireData data = REGISTRY.get(registeredPos);
                    // Only entries older than the newly closed generation are removed, each by
                    // conditional remove so a replaced entry is not deleted.
                    if (data != null && (lifecycle == null
                            || data.lifecycleGeneration() < invalidGeneration)) {
                        changed |= REGISTRY.remove(registeredPos, data);
                    }
                }
                posSet.clear();
            }

            if (lifecycle != null) {
                CHUNK_LIFECYCLES.remove(chunk, lifecycle);
            }
            if (changed) REVISION.incrementAndGet();
        }
    }

    public static void clear() {
        synchronized (LIFECYCLE_LOCK) {
            // Generations restart at 1 once lifecycles are cleared, so the epoch bump is what
            // keeps old snapshots from matching entries registered after the clear.
            REGISTRY_EPOCH.incrementAndGet();
            boolean changed = !REGISTRY.isEmpty();
            REGISTRY.clear();
            BY_CHUNK.clear();
            CHUNK_LIFECYCLES.clear();
            // With no active chunks, every register call is rejected until onChunkLoad runs again.
            ACTIVE_CHUNKS.clear();
            if (changed) REVISION.incrementAndGet();
        }
        LOGGER.info("[FireBlockRegistry] Cleared all replacement fires");
    }

    /** Returns debug statistics. */
    public static String getDebugStats() {
        // Counts soul fires by streaming every entry, so the cost grows with the registry size.
        long soulFires = REGISTRY.values().stream().filter(FireData::isSoulFire).count();
        return String.format("Fire: %d (soul: %d) | Revision: %d",
                REGISTRY.size(), soulFires, REVISION.get());
    }
}
