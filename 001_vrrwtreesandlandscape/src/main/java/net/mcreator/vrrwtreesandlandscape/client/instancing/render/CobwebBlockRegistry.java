/*
 * Keeps a set of replacement-cobweb block positions, bucketed by 16x16 chunk, and accepts new
 * positions only in chunks first marked loaded. Alongside the buckets it tracks a total count,
 * per-32-block region counts, and a per-bucket lifecycle and generation stamp that lets region
 * snapshots be checked for staleness later. A visible revision and timestamp advance when a change
 * falls inside the range last queried, or on any change if no range was queried. Mutations happen
 * under LIFECYCLE_LOCK, while CobwebClusterRenderer callbacks run after the lock is released.
 */
package net.mcreator.vrrwtreesandlandscape.client.instancing.render;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import net.mcreator.vrrwtreesandlandscape.client.instancing.ownership.CobwebReplacementOwnership;
import net.minecraft.core.BlockPos;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class CobwebBlockRegistry {

    private static final Logger LOGGER = LoggerFactory.getLogger("CobwebBlockRegistry");
    /**
     * 32 is 2^5, which is why regionKeyForBlock shifts block coordinates right by 5.
     */
    public static final int REGION_SIZE_BLOCKS = 32;

    /**
     * Concurrent map so that register's fast path, hasBlock and range scans can read without
     * taking LIFECYCLE_LOCK.
     */
    private static final ConcurrentHashMap<Long, ChunkBucket> BY_CHUNK = new ConcurrentHashMap<>();
    /**
     * Chunks that currently accept registrations; register rejects a position whose chunk is
     * absent here.
     */
    private static final Set<Long> ACTIVE_CHUNKS = ConcurrentHashMap.newKeySet();
    /**
     * Plain HashMap, so it is read and written only under LIFECYCLE_LOCK; an entry exists only
     * while its region holds at least one position.
     */
    private static final Map<Long, Integer> REGION_POSITION_COUNTS = new HashMap<>();
    private static final Object LIFECYCLE_LOCK = new Object();
    /**
     * Starts at 1 so that a lifecycle of 0 in a BucketGeneration can stand for "no bucket".
     */
    private static long nextBucketLifecycle = 1L;
    /**
     * Written under the lock but volatile so getCount can read it without locking.
     */
    private static volatile int registeredCount;
    private static final AtomicLong VISIBLE_REVISION = new AtomicLong();
    /**
     * System.nanoTime of the last visible change; 0 means none recorded yet.
     */
    private static final AtomicLong LAST_VISIBLE_MUTATION_NS = new AtomicLong();
    /**
     * Range from the latest getPositionsInRangeSnapshot call; while null, every change counts as
     * visible.
     */
    private static Observation observedRange;

    private CobwebBlockRegistry() {}

    public static long chunkKey(int cx, int cz) {
        // Masking cz keeps a negative value from filling the high half: cx=1, cz=-1 gives
        // 0x00000001FFFFFFFF, and chunkX/chunkZ decode it back to 1 and -1.
        return ((long) cx << 32) | ((long) cz & 0xFFFFFFFFL);
    }

    public static int chunkX(long key) {
        return (int) (key >> 32);
    }

    public static int chunkZ(long key) {
        return (int) key;
    }

    public static long regionKey(int regionX, int regionZ) {
        return ((long) regionX << 32) | ((long) regionZ & 0xFFFFFFFFL);
    }

    public static long regionKeyForBlock(int blockX, int blockZ) {
        // Arithmetic shift floors toward negative infinity, so block 31 maps to region 0 and block
        // -1 to region -1.
        return regionKey(blockX >> 5, blockZ >> 5);
    }

    public static long regionKeyForBlock(BlockPos pos) {
        return regionKeyForBlock(pos.getX(), pos.getZ());
    }

    public static int regionX(long key) {
        return (int) (key >> 32);
    }

    public static int regionZ(long key) {
        return (int) key;
    }

    public static boolean register(BlockPos pos) {
        if (pos == null || !CobwebReplacementOwnership.isReplacementReady()) return false;
        long key = chunkKey(pos.getX() >> 4, pos.getZ() >> 4);
        // Lock-free fast path for an already registered position; reading BY_CHUNK a second time
        // confirms the bucket was not swapped in between.
        ChunkBucket fastBucket = BY_CHUNK.get(key);
        if (fastBucket != null && fastBucket.positions.contains(pos)
            && BY_CHUNK.get(key) == fastBucket && ACTIVE_CHUNKS.contains(key)) {
            // The return value reports whether the renderer has published this region, not whether
            // a position was added.
            return CobwebClusterRenderer.isRegionGenerationPublished(pos);
        }

        BlockPos addedPosition = null;
        boolean firstPosition = false;
        synchronized (LIFECYCLE_LOCK) {
            // Re-checked under the lock because the chunk may have been unloaded or the
            // replacement disabled since the fast path.
            if (!CobwebReplacementOwnership.isReplacementReady() || !ACTIVE_CHUNKS.contains(key)) return false;
            ChunkBucket bucket = BY_CHUNK.get(key);
            if (bucket == null) return false;
            if (!bucket.positions.contains(pos)) {
                // An immutable copy is stored so later changes to the caller's BlockPos cannot
                // alter the set.
                BlockPos immutable = pos.immutable();
                if (bucket.positions.add(immutable)) {
                    // A generation bump makes any region snapshot covering this chunk fail
                    // isSnapshotCurrent.
                    bucket.generation++;
                    registeredCount++;
                    incrementRegionCountLocked(immutable);
                    recordVisibleMutationLocked(immutable);
                    addedPosition = immutable;
                    // True only for the change from zero to one registered position.
                    firstPosition = registeredCount == 1;
                }
            }
        }
        // Callbacks and logging run outside the lock so renderer code never runs while holding
        // LIFECYCLE_LOCK.
        if (addedPosition != null) {
            notifyPositionChanged(addedPosition);
            if (firstPosition) {
                LOGGER.info("[CobwebBlockRegistry] First replacement cobweb registered at {}", addedPosition);
            }
        }
        return CobwebClusterRenderer.isRegionGenerationPublished(pos);
    }

    public static void markChunkLoaded(int chunkX, int chunkZ) {
        long key = chunkKey(chunkX, chunkZ);
        List<BlockPos> stalePositions = List.of();
        synchronized (LIFECYCLE_LOCK) {
            // Every load installs a fresh bucket with a new lifecycle, so positions left from an
            // earlier load of the same chunk are dropped and snapshots stamped with the old bucket
            // become stale.
            ChunkBucket previous = BY_CHUNK.put(key, new ChunkBucket(nextBucketLifecycle++));
            ACTIVE_CHUNKS.add(key);
            if (previous != null && !previous.positions.isEmpty()) {
                stalePositions = new ArrayList<>(previous.positions);
                // With no observed range, any drop counts as visible; otherwise only a drop inside
                // the range does.
                boolean visibleMutation = observedRange == null;
                for (BlockPos stalePos : previous.positions) {
                    registeredCount--;
                    decrementRegionCountLocked(stalePos);
                    visibleMutation |= isRelevantToObservedRangeLocked(stalePos);
                }
                previous.positions.clear();
                // Passing null makes recordVisibleMutationLocked treat the change as relevant, so
                // the revision advances once for the whole batch.
                if (visibleMutation) recordVisibleMutationLocked(null);
            }
        }
        notifyPositionChanges(stalePositions);
        CobwebClusterRenderer.onChunkLoad(chunkX, chunkZ);
    }

    public static Set<BlockPos> getAllPositions() {
        synchronized (LIFECYCLE_LOCK) {
            Set<BlockPos> result = new LinkedHashSet<>(Math.max(16, registeredCount * 2));
            for (ChunkBucket bucket : BY_CHUNK.values()) result.addAll(bucket.positions);
            // The LinkedHashSet gathers positions from all buckets, and Set.copyOf returns an
            // immutable copy of it.
            return Set.copyOf(result);
        }
    }

    /**
     * stable is true when the visible revision did not change while the scan ran.
     */
    public record RangeSnapshot(long revision, List<BlockPos> positions, boolean stable) {
        public RangeSnapshot {
            positions = Collections.unmodifiableList(positions);
        }
    }

    public record BucketGeneration(long chunkKey, long lifecycle, long generation) {}

    /**
     * Holds the positions in a region plus halo, together with a stamp for every chunk scanned,
     * including chunks that had no bucket.
     */
    public record RegionSnapshot(int regionX, int regionZ, int haloBlocks, List<BlockPos> positions,
        List<BucketGeneration> bucketGenerations) {
        public RegionSnapshot {
            positions = List.copyOf(positions);
            bucketGenerations = List.copyOf(bucketGenerations);
        }
    }

    private static final class ChunkBucket {
        private final long lifecycle;
        private long generation;
        private final Set<BlockPos> positions = ConcurrentHashMap.newKeySet();

        private ChunkBucket(long lifecycle) {
            this.lifecycle = lifecycle;
        }
    }

    private record Observation(int centerX, int centerY, int centerZ, long radiusSq) {}

    private static int checkedChunkCoordinate(long coordinate) {
        if (coordinate < Integer.MIN_VALUE || coordinate > Integer.MAX_VALUE) {
            throw new IllegalArgumentException("Chunk coordinate outside integer range: " + coordinate);
        }
        return (int) coordinate;
    }

    private static void incrementRegionCountLocked(BlockPos pos) {
        REGION_POSITION_COUNTS.merge(regionKeyForBlock(pos), 1, Integer::sum);
    }

    /**
     * A count of 1 or a missing entry removes the key, so occupied-region queries only see regions
     * that hold positions.
     */
    private static void decrementRegionCountLocked(BlockPos pos) {
        long key = regionKeyForBlock(pos);
        Integer count = REGION_POSITION_COUNTS.get(key);
        if (count != null && count > 1) {
            REGION_POSITION_COUNTS.put(key, count - 1);
        } else {
            REGION_POSITION_COUNTS.remove(key);
        }
    }

    private static void notifyPositionChanges(List<BlockPos> positions) {
        if (positions == null || positions.isEmpty()) return;
        // Removes duplicates while keeping order; a single position skips building a
        // LinkedHashSet.
        Set<BlockPos> unique = positions.size() == 1
            ? Set.of(positions.get(0))
            : new LinkedHashSet<>(positions);
        for (BlockPos position : unique) {
            notifyPositionChanged(position);
        }
    }

    private static void notifyPositionChanged(BlockPos position) {
        try {
            CobwebClusterRenderer.onRegistryPositionChanged(position);
        } catch (Throwable failure) {
            LOGGER.error("[CobwebBlockRegistry] Failed to publish position mutation at {}",
                position, failure);
        }
    }

    private static void notifyRegistryCleared() {
        try {
            CobwebClusterRenderer.onRegistryCleared();
        } catch (Throwable failure) {
            LOGGER.error("[CobwebBlockRegistry] Failed to publish registry clear", failure);
        }
    }

    public static List<BlockPos> getPositionsInRange(BlockPos center, int radiusBlocks) {
        return getPositionsInRangeSnapshot(center, radiusBlocks).positions();
    }

    public static RangeSnapshot getPositionsInRangeSnapshot(BlockPos center, int radiusBlocks) {
        int safeRadius = Math.max(0, radiusBlocks);
        long revision;
        synchronized (LIFECYCLE_LOCK) {
            // The observed range and starting revision are recorded under the lock; the scan
            // itself reads the concurrent sets without the lock and so is not atomic.
            observedRange = new Observation(
                center.getX(), center.getY(), center.getZ(), (long) safeRadius * safeRadius);
            revision = VISIBLE_REVISION.get();
        }
        List<BlockPos> result = new ArrayList<>();
        long radiusSq = (long) safeRadius * safeRadius;
        int centerX = center.getX(), centerY = center.getY(), centerZ = center.getZ();

        // One chunk beyond radius/16 covers any offset of the center inside its chunk: radius 20
        // gives (20>>4)+1 = 2, a 5x5 block of chunks.
        int chunkRadius = (safeRadius >> 4) + 1;
        int centerChunkX = centerX >> 4, centerChunkZ = centerZ >> 4;

        for (int dcx = -chunkRadius; dcx <= chunkRadius; dcx++) {
            for (int dcz = -chunkRadius; dcz <= chunkRadius; dcz++) {
                ChunkBucket bucket = BY_CHUNK.get(chunkKey(centerChunkX + dcx, centerChunkZ + dcz));
                if (bucket == null) continue;

                for (BlockPos webPos : bucket.positions) {
                    long dx = (long) webPos.getX() - centerX;
                    long dy = (long) webPos.getY() - centerY;
                    long dz = (long) webPos.getZ() - centerZ;
                    // Long arithmetic keeps the squared distances from overflowing; the sphere
                    // test includes its boundary.
                    if (dx * dx + dy * dy + dz * dz <= radiusSq) {
                        result.add(webPos);
                    }
                }
            }
        }
        // Comparing the revision again tells callers whether a visible change happened during the
        // scan.
        return new RangeSnapshot(revision, result, revision == VISIBLE_REVISION.get());
    }

    public static RegionSnapshot getRegionSnapshot(int regionX, int regionZ, int haloBlocks) {
        int safeHalo = Math.max(0, haloBlocks);
        // Region 1 with halo 8 spans blocks 24..71 on each axis, which floorDiv maps to chunks
        // 1..4.
        long minBlockX = (long) regionX * REGION_SIZE_BLOCKS - safeHalo;
        long minBlockZ = (long) regionZ * REGION_SIZE_BLOCKS - safeHalo;
        long maxBlockX = (long) regionX * REGION_SIZE_BLOCKS + REGION_SIZE_BLOCKS - 1L + safeHalo;
        long maxBlockZ = (long) regionZ * REGION_SIZE_BLOCKS + REGION_SIZE_BLOCKS - 1L + safeHalo;
        int minChunkX = checkedChunkCoordinate(Math.floorDiv(minBlockX, 16L));
        int minChunkZ = checkedChunkCoordinate(Math.floorDiv(minBlockZ, 16L));
        int maxChunkX = checkedChunkCoordinate(Math.floorDiv(maxBlockX, 16L));
        int maxChunkZ = checkedChunkCoordinate(Math.floorDiv(maxBlockZ, 16L));
        // A large halo can cover more chunks than a list can hold; fail before allocating.
        long chunkColumns = (long) maxChunkX - minChunkX + 1L;
        long chunkRows = (long) maxChunkZ - minChunkZ + 1L;
        long stampCount = chunkColumns * chunkRows;
        if (stampCount > Integer.MAX_VALUE) {
            throw new IllegalArgumentException(
                "Cobweb region halo spans too many chunks: " + haloBlocks);
        }

        synchronized (LIFECYCLE_LOCK) {
            List<BlockPos> positions = new ArrayList<>();
            // Each stamp is a BucketGeneration in the returned RegionSnapshot; the size check
            // above keeps this capacity within int range.
            List<BucketGeneration> generations = new ArrayList<>((int) stampCount);
            for (int chunkX = minChunkX; chunkX <= maxChunkX; chunkX++) {
                for (int chunkZ = minChunkZ; chunkZ <= maxChunkZ; chunkZ++) {
                    long key = chunkKey(chunkX, chunkZ);
                    ChunkBucket bucket = BY_CHUNK.get(key);
                    // A missing bucket is stamped (0, 0), so loading that chunk later changes the
                    // lifecycle and marks the snapshot stale.
                    generations.add(bucket == null
                        ? new BucketGeneration(key, 0L, 0L)
                        : new BucketGeneration(key, bucket.lifecycle, bucket.generation));
                    if (bucket == null) continue;
                    for (BlockPos webPos : bucket.positions) {
                        // Positions are filtered to the x/z rectangle only; the y coordinate is
                        // not limited.
                        if (webPos.getX() >= minBlockX && webPos.getX() <= maxBlockX
                            && webPos.getZ() >= minBlockZ && webPos.getZ() <= maxBlockZ) {
                            positions.add(webPos);
                        }
                    }
                }
            }
            return new RegionSnapshot(regionX, regionZ, safeHalo, positions, generations);
        }
    }

    public static boolean isSnapshotCurrent(RegionSnapshot snapshot) {
        if (snapshot == null) return false;
        synchronized (LIFECYCLE_LOCK) {
            for (BucketGeneration expected : snapshot.bucketGenerations()) {
                ChunkBucket current = BY_CHUNK.get(expected.chunkKey());
                long currentLifecycle = current != null ? current.lifecycle : 0L;
                long currentGeneration = current != null ? current.generation : 0L;
                // Any lifecycle change (reload, unload) or generation change (register,
                // unregister, clear) for any recorded chunk makes the snapshot stale.
                if (currentLifecycle != expected.lifecycle()
                    || currentGeneration != expected.generation()) return false;
            }
            return true;
        }
    }

    /**
     * Returns an immutable copy of the keys of all regions that hold at least
     * one registered cobweb.
     */
    public static Set<Long> getOccupiedRegionKeys() {
        synchronized (LIFECYCLE_LOCK) {
            return Set.copyOf(REGION_POSITION_COUNTS.keySet());
        }
    }

    public static boolean isRegionOccupied(long key) {
        synchronized (LIFECYCLE_LOCK) {
            return REGION_POSITION_COUNTS.containsKey(key);
        }
    }

    public static boolean hasPositionNear(BlockPos center, int radiusBlocks) {
        if (center == null) return false;
        int radius = Math.max(0, radiusBlocks);
        long minX = (long) center.getX() - radius;
        long maxX = (long) center.getX() + radius;
        long minZ = (long) center.getZ() - radius;
        long maxZ = (long) center.getZ() + radius;
        // floorDiv keeps chunk bounds correct for negative coordinates, and checkedChunkCoordinate
        // rejects bounds outside int range.
        int minChunkX = checkedChunkCoordinate(Math.floorDiv(minX, 16L));
        int maxChunkX = checkedChunkCoordinate(Math.floorDiv(maxX, 16L));
        int minChunkZ = checkedChunkCoordinate(Math.floorDiv(minZ, 16L));
        int maxChunkZ = checkedChunkCoordinate(Math.floorDiv(maxZ, 16L));
        synchronized (LIFECYCLE_LOCK) {
            for (int chunkX = minChunkX; chunkX <= maxChunkX; chunkX++) {
                for (int chunkZ = minChunkZ; chunkZ <= maxChunkZ; chunkZ++) {
                    ChunkBucket bucket = BY_CHUNK.get(chunkKey(chunkX, chunkZ));
                    if (bucket == null) continue;
                    for (BlockPos webPos : bucket.positions) {
                        // This is a cube test on all three axes, not the sphere used by the range
                        // snapshot; the first match returns at once.
                        if (Math.abs((long) webPos.getX() - center.getX()) <= radius
                            && Math.abs((long) webPos.getY() - center.getY()) <= radius
                            && Math.abs((long) webPos.getZ() - center.getZ()) <= radius) {
                            return true;
                        }
                    }
                }
            }
            return false;
        }
    }

    public static int getCount() {
        return registeredCount;
    }

    public static boolean hasBlock(BlockPos pos) {
        if (pos == null) return false;
        // Lock-free lookup through the concurrent map and set.
        ChunkBucket bucket = BY_CHUNK.get(chunkKey(pos.getX() >> 4, pos.getZ() >> 4));
        return bucket != null && bucket.positions.contains(pos);
    }

    public static long getRevision() {
        return VISIBLE_REVISION.get();
    }

    public static boolean hasBeenStableFor(long nowNs, long quietPeriodNs) {
        long lastMutation = LAST_VISIBLE_MUTATION_NS.get();
        // Example: last change at 4e9 ns, now 5e9 ns, quiet period 2e9 ns gives false; if nothing
        // was ever recorded, the result is true.
        return lastMutation == 0L || (nowNs - lastMutation) >= quietPeriodNs;
    }

    public static void unregister(BlockPos pos) {
        if (pos == null) return;
        long key = chunkKey(pos.getX() >> 4, pos.getZ() >> 4);
        BlockPos removedPosition = null;
        synchronized (LIFECYCLE_LOCK) {
            ChunkBucket bucket = BY_CHUNK.get(key);
            // An unknown chunk or an absent position returns without any change or notification.
            if (bucket == null || !bucket.positions.remove(pos)) return;
            removedPosition = pos.immutable();
            bucket.generation++;
            registeredCount--;
            decrementRegionCountLocked(removedPosition);
            recordVisibleMutationLocked(removedPosition);
        }
        notifyPositionChanged(removedPosition);
    }

    public static void removeChunk(int chunkX, int chunkZ) {
        long key = chunkKey(chunkX, chunkZ);
        List<BlockPos> removedPositions = List.of();
        synchronized (LIFECYCLE_LOCK) {
            // Once the chunk is removed from ACTIVE_CHUNKS, register rejects it until
            // markChunkLoaded runs again.
            ACTIVE_CHUNKS.remove(key);
            ChunkBucket existing = BY_CHUNK.remove(key);
            if (existing != null && !existing.positions.isEmpty()) {
                removedPositions = new ArrayList<>(existing.positions);
                boolean visibleMutation = observedRange == null;
                for (BlockPos registeredPos : removedPositions) {
                    registeredCount--;
                    decrementRegionCountLocked(registeredPos);
                    visibleMutation |= isRelevantToObservedRangeLocked(registeredPos);
                }
                existing.positions.clear();
                if (visibleMutation) recordVisibleMutationLocked(null);
            }
        }
        notifyPositionChanges(removedPositions);
        // The renderer hears about the unload after the per-position notifications.
        CobwebClusterRenderer.onChunkUnload(chunkX, chunkZ);
    }

    public static void clear() {
        boolean changed;
        synchronized (LIFECYCLE_LOCK) {
            // changed also counts empty buckets or active chunks, which is enough to notify the
            // renderer even when no positions existed.
            changed = registeredCount != 0 || !BY_CHUNK.isEmpty() || !ACTIVE_CHUNKS.isEmpty();
            boolean positionsChanged = registeredCount != 0;
            registeredCount = 0;
            REGION_POSITION_COUNTS.clear();
            BY_CHUNK.clear();
            ACTIVE_CHUNKS.clear();
            // Resetting the observed range makes every later change count as visible until the
            // next range query.
            observedRange = null;
            // The revision only advances if positions were actually removed.
            if (positionsChanged) {
                VISIBLE_REVISION.incrementAndGet();
                LAST_VISIBLE_MUTATION_NS.set(System.nanoTime());
            }
        }
        if (changed) notifyRegistryCleared();
        LOGGER.info("[CobwebBlockRegistry] Cleared all replacement cobwebs");
    }

    /**
     * Removes every registered position but keeps the loaded chunk buckets, so
     * those chunks stay active for later registrations. Buckets that lost
     * positions get a new generation.
     */
    public static void clearPositionsPreservingLoadedChunks() {
        boolean changed;
        synchronized (LIFECYCLE_LOCK) {
            changed = registeredCount != 0;
            registeredCount = 0;
            REGION_POSITION_COUNTS.clear();
            for (ChunkBucket bucket : BY_CHUNK.values()) {
                // Only buckets that lost positions get a new generation; lifecycles and
                // ACTIVE_CHUNKS are kept, so the chunks still accept registrations.
                if (!bucket.positions.isEmpty()) bucket.generation++;
                bucket.positions.clear();
            }
            // Unlike the per-position paths, this bumps the revision whenever any position
            // existed, without checking the observed range.
            if (changed) {
                VISIBLE_REVISION.incrementAndGet();
                LAST_VISIBLE_MUTATION_NS.set(System.nanoTime());
            }
        }
        if (changed) notifyRegistryCleared();
    }

    public static String getDebugStats() {
        // Reads the values without the lock, so the three numbers may come from slightly different
        // moments.
        return String.format("Cobwebs: %d | Loaded buckets: %d | Visible revision: %d",
            registeredCount, BY_CHUNK.size(), VISIBLE_REVISION.get());
    }

    private static boolean isRelevantToObservedRangeLocked(BlockPos pos) {
        Observation range = observedRange;
        // With no observed range, or a null position, every change counts as relevant.
        if (range == null || pos == null) return true;
        long dx = (long) pos.getX() - range.centerX();
        long dy = (long) pos.getY() - range.centerY();
        long dz = (long) pos.getZ() - range.centerZ();
        return dx * dx + dy * dy + dz * dz <= range.radiusSq();
    }

    private static void recordVisibleMutationLocked(BlockPos pos) {
        // Changes outside the observed sphere leave both the revision and the quiet-period
        // timestamp unchanged.
        if (!isRelevantToObservedRangeLocked(pos)) return;
        VISIBLE_REVISION.incrementAndGet();
        LAST_VISIBLE_MUTATION_NS.set(System.nanoTime());
    }
}
