/*
 * Keeps a per-chunk index of registered tree positions and the GPU and impostor state built from
 * them, so renderers can find and cull tree chunks near the camera. The registration calls change
 * a ChunkTreeBucket inside an atomic compute on the authoritative buckets map, advance its content
 * revisions and dirty flags, then mirror created or emptied buckets into a lock-guarded range map
 * that distance queries scan. Builders compare their stored revisions with the bucket's counters
 * to detect stale output. VertexBuffers are not closed directly: safeClose queues them, and
 * processCleanupQueue or drainCleanupQueue closes them later.
 */
package net.mcreator.vrrwtreesandlandscape.client.instancing.render.tree;

import com.mojang.blaze3d.vertex.VertexBuffer;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Consumer;

import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Per-chunk spatial index and geometry holder for stable distant trees.
 */
public final class ChunkSpatialIndex {

    private static final Logger LOGGER = LoggerFactory.getLogger(ChunkSpatialIndex.class);

    /**
     * -- BOUNDING BOX ADD ON PER TREE --
     * amount of bounding box added to the single AABB when creating it
     */
    private static final double TREE_HORIZONTAL_AABB_MARGIN = 16;

    /**
     * Size of the list returned by the latest getVisibleBuckets or getBucketsInRange call, reset
     * to 0 by clear; the read-only range query does not update it.
     */
    private static int lastVisibleCount = 0;

    /**
     * Holds buffers handed to safeClose until a cleanup call closes them; being a concurrent
     * queue, one thread may enqueue while another polls.
     */
    private static final ConcurrentLinkedQueue<VertexBuffer> vboCleanupQueue = new ConcurrentLinkedQueue<>();

    /**
     * Closes queued buffers under a per-call cap of 32 and a budget of about half a millisecond,
     * returning early once the queue is empty; whatever is left waits for the next call.
     */
    public static void processCleanupQueue() {
        int maxCloses = 32;
        long deadline = System.nanoTime() + 500_000L;

        // The closed <= 0 clause lets the first buffer close even if the deadline has already
        // passed, so each call makes progress; later buffers stop once either the cap or the
        // deadline is reached.
        for (int closed = 0; closed < maxCloses && (closed <= 0 || System.nanoTime() < deadline); closed++) {
            VertexBuffer vbo = vboCleanupQueue.poll();
            if (vbo == null) {
                return;
            }

            closeQueuedVbo(vbo);
        }
    }

    /**
     * Closes every queued buffer with no cap or deadline, including ones enqueued by other threads
     * while the loop runs.
     */
    public static void drainCleanupQueue() {
        VertexBuffer vbo;
        while ((vbo = vboCleanupQueue.poll()) != null) {
            closeQueuedVbo(vbo);
        }
    }

    /**
     * Catches Throwable so one failing close is logged and the remaining queued buffers still get
     * closed.
     */
    private static void closeQueuedVbo(VertexBuffer vbo) {
        try {
            vbo.close();
        } catch (Throwable closeFailure) {
            LOGGER.warn("Failed to close deferred tree VBO", closeFailure);
        }
    }

    /**
     * Null is ignored; otherwise the buffer is only enqueued, so it stays open until a cleanup
     * call polls it.
     */
    public static void safeClose(VertexBuffer vbo) {
        if (vbo == null) {
            return;
        }

        vboCleanupQueue.add(vbo);
    }

    /**
     * Mutable state for one chunk column; registration and the guarded setters run while
     * synchronized on the bucket instance, and identity matters because isCurrentBucket compares
     * by reference.
     */
    public static class ChunkTreeBucket {
        public final int chunkX;
        public final int chunkZ;
        /**
         * Concurrent set, so range queries and getTotalTreeCount can check size or emptiness
         * without taking the bucket lock.
         */
        public final Set<BlockPos> treePositions = ConcurrentHashMap.newKeySet();

        // ---- Dirty flags (set when tree added/removed) ----
        public volatile boolean geometryDirty = true;
        public volatile boolean impostorDirty = true;

        /**
         * Counters start at 0 and only increase, so the -1 stored in the matching content-revision
         * fields below never equals a live revision and marks that no build is recorded.
         */
        private final AtomicLong geometryContentRevision = new AtomicLong();
        private final AtomicLong impostorContentRevision = new AtomicLong();
        private final AtomicLong shadowContentRevision = new AtomicLong();

        // ---- Cached Y bounds ----
        public float minY = 320f;
        /**
         * Starting values are inverted (minY above maxY) so the first tree sets both: a tree at
         * y=70 gives 70 < 320 and 70 > -64, leaving minY = maxY = 70.
         */
        public float maxY = -64f;

        /**
         * Volatile so getAABB can return a cached box without locking; every change to minY or
         * maxY nulls it so the next call rebuilds it.
         */
        private volatile AABB cachedAABB = null;

        // ---- GPU geometry (split by render type for correct layer binding) ----
        public VertexBuffer geometryVbo = null;
        public VertexBuffer geometryLeafVbo = null;
        public int geometryVertexCount = 0;
        public int geometryLeafVertexCount = 0;
        /**
         * Revision of geometryContentRevision that the current geometry buffers were built from;
         * reset to -1 when the buffers are dropped.
         */
        public long geometryVboContentRevision = -1L;

        // ---- GPU geometry (impostor batch for this chunk) ----
        public volatile TreeGhostChunkBuilder.ImpostorChunkData impostorData = null;
        public int impostorVertexCount = 0;
        /**
         * Same role as geometryVboContentRevision for impostorData, measured against
         * impostorContentRevision.
         */
        public long impostorDataContentRevision = -1L;
        public volatile TreeGhostChunkBuilder.ImpostorChunkData impostorPageData = null;
        public volatile long impostorPageContentRevision = -1L;

        /**
         * World-space block coordinates of the chunk's minimum corner, used for the AABB and for
         * edge distance.
         */
        public final double chunkOriginX;
        public final double chunkOriginZ;

        /**
         * Cached LOD state for this bucket. Null means "not yet computed; compute
         * on next access". Invalidated whenever trees are added, changed or removed.
         */
        public volatile TreeLodState.LodMode lodState = null;

        /**
         * Whether geometryVbo/geometryLeafVbo hold a valid, up-to-date build.
         *
         * <p>Distinct from "GPU resource not null". Set false at invalidation.</p>
         */
        public volatile boolean geometryVboReady = false;

        /**
         * Whether {@link #impostorData} holds a valid, up-to-date bulk build.
         * Set false at invalidation.
         */
        public volatile boolean impostorVboReady = false;

        /** Exact far geometry was intentionally released after impostor handoff. */
        public volatile boolean geometryFarReleased = false;

        /**
         * Origin is the chunk index times 16, e.g. chunkX = -2 gives chunkOriginX = -32.0.
         */
        public ChunkTreeBucket(int chunkX, int chunkZ) {
            this.chunkX = chunkX;
            this.chunkZ = chunkZ;
            this.chunkOriginX = chunkX * 16.0;
            this.chunkOriginZ = chunkZ * 16.0;
        }

        public long geometryContentRevision() { return geometryContentRevision.get(); }
        public long impostorContentRevision() { return impostorContentRevision.get(); }
        public long shadowContentRevision() { return shadowContentRevision.get(); }

        private void incrementGeometryContentRevision() { geometryContentRevision.incrementAndGet(); }
        /**
         * Every impostor revision bump also notifies TreeImpostorRenderer with this bucket, so
         * callers inside a synchronized block make that call while holding the bucket lock.
         */
        private void incrementImpostorContentRevision() {
            impostorContentRevision.incrementAndGet();
            TreeImpostorRenderer.onBucketImpostorContentChanged(this);
        }
        private void incrementShadowContentRevision() { shadowContentRevision.incrementAndGet(); }

        /**
         * Resets to the never-built state: both dirty flags set, ready flags cleared, page data
         * dropped, geometry and impostor revisions advanced, AABB and LOD cache cleared; the
         * shadow revision is left unchanged.
         */
        public synchronized void invalidateAll() {
            geometryDirty = true;
            impostorDirty = true;
            geometryVboReady = false;
            impostorVboReady = false;
            impostorPageContentRevision = -1L;
            impostorPageData = null;
            incrementGeometryContentRevision();
            incrementImpostorContentRevision();
            cachedAABB = null;
            lodState = null;
        }

        /**
         * @see #safeClose(VertexBuffer)
         */
        public synchronized void closeVbos() {
            // Ready flags drop first so that, together with the bucket lock, no caller sees
            // ready=true while the buffers below are being detached.
            geometryVboReady = false;
            impostorVboReady = false;
            impostorPageContentRevision = -1L;
            impostorPageData = null;

            // Buffers are detached and queued; the GPU objects are released only when a cleanup
            // call polls them.
            if (geometryVbo != null) {
                safeClose(geometryVbo);
                geometryVbo = null;
            }
            if (geometryLeafVbo != null) {
                safeClose(geometryLeafVbo);
                geometryLeafVbo = null;
            }
            impostorData = null;
            geometryVertexCount = 0;
            geometryLeafVertexCount = 0;
            impostorVertexCount = 0;
            geometryVboContentRevision = -1L;
            impostorDataContentRevision = -1L;
            impostorPageContentRevision = -1L;
            impostorPageData = null;
        }

        /**
         * Double-checked caching: the volatile read returns a built box without locking, and the
         * recheck inside the lock keeps two racing callers from both building one.
         */
        public AABB getAABB() {
            AABB current = cachedAABB;
            if (current != null) {
                return current;
            }
            // padded generously around the chunk, with extra headroom above the highest tree
            synchronized (this) {
                current = cachedAABB;
                if (current == null) {
                    // Example: chunk 1 (origin 16) with trees spanning y 70 to 90 gives X and Z
                    // from 0 to 48 and Y from 65 to 154.
                    current = new AABB(
                            chunkOriginX - TREE_HORIZONTAL_AABB_MARGIN,
                            minY - 5.0,
                            chunkOriginZ - TREE_HORIZONTAL_AABB_MARGIN,
                            chunkOriginX + 16 + TREE_HORIZONTAL_AABB_MARGIN,
                            maxY + 64.0,
                            chunkOriginZ + 16 + TREE_HORIZONTAL_AABB_MARGIN
                    );
                    cachedAABB = current;
                }
            }
            return current;
        }

        /**
         * Clears the cached box only when a bound actually changes, so repeated calls with the
         * same values keep it.
         */
        public synchronized void updateYBounds(float newMinY, float newMaxY) {
            if (newMinY != minY || newMaxY != maxY) {
                minY = newMinY;
                maxY = newMaxY;
                cachedAABB = null;
            }
        }
    }

    /**
     * Authoritative chunkKey-to-bucket map; a bucket is current only while it is the value stored
     * here under its own key.
     */
    private static final ConcurrentHashMap<Long, ChunkTreeBucket> buckets = new ConcurrentHashMap<>();

    /**
     * Copy of the buckets map used by spatial scans, written only under the write lock and read
     * under the read lock; it can lag buckets briefly, since publishing happens after the compute
     * that creates a bucket.
     */
    private static final Long2ObjectOpenHashMap<ChunkTreeBucket> rangeBuckets = new Long2ObjectOpenHashMap<>();
    private static final ReentrantReadWriteLock rangeBucketsLock = new ReentrantReadWriteLock();

    private ChunkSpatialIndex() {}

    // =====================================================================
    // Tree Registration
    // =====================================================================

    public static void onTreeAdded(BlockPos pos, TreePositionRegistry.TreeRenderData data) {
        // Chunk indices come from arithmetic shifts, which floor for negatives: x = -1 gives chunk
        // -1, x = 15 gives chunk 0.
        long key = chunkKey(pos.getX() >> 4, pos.getZ() >> 4);
        AtomicReference<ChunkTreeBucket> createdBucket = new AtomicReference<>();
        AtomicBoolean shadowChanged = new AtomicBoolean();

        // compute runs atomically per key, so concurrent registrations for one chunk cannot both
        // create a bucket; results leave the lambda through atomics because it cannot assign outer
        // locals.
        buckets.compute(key, (k, bucket) -> {
            if (bucket == null) {
                bucket = new ChunkTreeBucket(pos.getX() >> 4, pos.getZ() >> 4);
                createdBucket.set(bucket);
            }

            synchronized (bucket) {
                // A position already present returns the bucket untouched, so re-adding a known
                // tree bumps no revision and triggers no shadow update.
                if (!bucket.treePositions.add(pos.immutable())) {
                    return bucket;
                }

                float y = pos.getY();
                boolean boundsChanged = false;
                if (y < bucket.minY) {
                    bucket.minY = y;
                    boundsChanged = true;
                }
                if (y > bucket.maxY) {
                    bucket.maxY = y;
                    boundsChanged = true;
                }
                // Only a bound change invalidates the box; a tree inside the current Y range keeps
                // it.
                if (boundsChanged) bucket.cachedAABB = null;

                // All three revisions advance and both dirty flags are set so geometry, impostor
                // and shadow builds made before this add are seen as stale.
                bucket.incrementGeometryContentRevision();
                bucket.incrementImpostorContentRevision();
                bucket.incrementShadowContentRevision();
                shadowChanged.set(true);
                bucket.geometryDirty = true;
                bucket.impostorDirty = true;
                bucket.geometryVboReady = false;
                bucket.impostorVboReady = false;
                bucket.impostorPageContentRevision = -1L;
                bucket.impostorPageData = null;
                bucket.lodState = null;
                return bucket;
            }
        });
        // Publishing happens after compute returns because publishRangeBucket only accepts a
        // bucket already stored in buckets, and a new bucket is stored only once the lambda
        // finishes; for an existing bucket null is passed and nothing happens.
        publishRangeBucket(key, createdBucket.get());
        if (shadowChanged.get()) {
            TreeSilhouetteShadowRenderer.onTreeChunkChanged(pos.getX() >> 4, pos.getZ() >> 4);
        }
    }

    /** Registers many trees with one structural bucket update per chunk. */
    public static void onTreesRegisteredBatch(Collection<BlockPos> positions) {
        if (positions == null || positions.isEmpty()) {
            return;
        }
        // Groups positions by chunk so each chunk gets one compute, one revision bump and one
        // shadow notification however many trees it receives; null entries are skipped.
        Map<Long, List<BlockPos>> positionsByChunk = new HashMap<>();
        for (BlockPos pos : positions) {
            if (pos == null) {
                continue;
            }
            long key = chunkKey(pos.getX() >> 4, pos.getZ() >> 4);
            positionsByChunk.computeIfAbsent(key, ignored -> new ArrayList<>()).add(pos);
        }
        for (Map.Entry<Long, List<BlockPos>> entry : positionsByChunk.entrySet()) {
            long key = entry.getKey();
            List<BlockPos> chunkPositions = entry.getValue();
            if (chunkPositions.isEmpty()) {
                continue;
            }
            AtomicReference<ChunkTreeBucket> createdBucket = new AtomicReference<>();
            AtomicBoolean contentChanged = new AtomicBoolean();
            buckets.compute(key, (ignored, bucket) -> {
                if (bucket == null) {
                    // Every position in a group shares one chunk key, so the first one supplies
                    // the chunk indices.
                    BlockPos first = chunkPositions.get(0);
                    bucket = new ChunkTreeBucket(first.getX() >> 4, first.getZ() >> 4);
                    createdBucket.set(bucket);
                }
                synchronized (bucket) {
                    boolean boundsChanged = false;
                    for (BlockPos position : chunkPositions) {
                        // Only positions newly added to the set can widen the Y bounds.
                        if (bucket.treePositions.add(position.immutable())) {
                            float y = position.getY();
                            if (y < bucket.minY) {
                                bucket.minY = y;
                                boundsChanged = true;
                            }
                            if (y > bucket.maxY) {
                                bucket.maxY = y;
                                boundsChanged = true;
                            }
                        }
                        contentChanged.set(true);
                    }
                    if (boundsChanged) {
                        bucket.cachedAABB = null;
                    }
                    // Revisions and flags are updated once for the whole group rather than per
                    // tree.
                    if (contentChanged.get()) {
                        bucket.incrementGeometryContentRevision();
                        bucket.incrementImpostorContentRevision();
                        bucket.incrementShadowContentRevision();
                        bucket.geometryDirty = true;
                        bucket.impostorDirty = true;
                        bucket.geometryVboReady = false;
                        bucket.impostorVboReady = false;
                        bucket.impostorPageContentRevision = -1L;
                        bucket.impostorPageData = null;
                        bucket.lodState = null;
                    }
                }
                return bucket;
            });
            publishRangeBucket(key, createdBucket.get());
            if (contentChanged.get()) {
                BlockPos changed = chunkPositions.get(0);
                TreeSilhouetteShadowRenderer.onTreeChunkChanged(changed.getX() >> 4, changed.getZ() >> 4);
            }
        }
    }

    /**
     * Unlike onTreeAdded, this always counts as a content change: a registered position still
     * bumps every revision, and an unknown one is registered, creating the bucket if needed.
     */
    public static void onTreeChanged(BlockPos pos) {
        long key = chunkKey(pos.getX() >> 4, pos.getZ() >> 4);

        AtomicReference<ChunkTreeBucket> createdBucket = new AtomicReference<>();
        AtomicBoolean shadowChanged = new AtomicBoolean();
        buckets.compute(key, (k, bucket) -> {
            if (bucket == null) {
                bucket = new ChunkTreeBucket(pos.getX() >> 4, pos.getZ() >> 4);
                createdBucket.set(bucket);
            }

            synchronized (bucket) {
                boolean added = bucket.treePositions.add(pos.immutable());

                if (added) {
                    float y = pos.getY();
                    // Bounds only widen here; the box is cleared whenever a position was added,
                    // even if neither bound moved.
                    if (y < bucket.minY) bucket.minY = y;
                    if (y > bucket.maxY) bucket.maxY = y;
                    bucket.cachedAABB = null;
                }

                bucket.incrementGeometryContentRevision();
                bucket.incrementImpostorContentRevision();
                bucket.incrementShadowContentRevision();
                shadowChanged.set(true);
                bucket.geometryDirty = true;
                bucket.impostorDirty = true;
                bucket.geometryVboReady = false;
                bucket.impostorVboReady = false;
                bucket.impostorPageContentRevision = -1L;
                bucket.impostorPageData = null;
                bucket.lodState = null;
                return bucket;
            }
        });
        publishRangeBucket(key, createdBucket.get());
        if (shadowChanged.get()) {
            TreeSilhouetteShadowRenderer.onTreeChunkChanged(pos.getX() >> 4, pos.getZ() >> 4);
        }
    }

    public static void onTreeRemoved(BlockPos pos) {
        long key = chunkKey(pos.getX() >> 4, pos.getZ() >> 4);

        AtomicReference<ChunkTreeBucket> emptiedBucket = new AtomicReference<>();
        AtomicBoolean shadowChanged = new AtomicBoolean();
        // computeIfPresent makes removal from an untracked chunk a no-op, and returning null from
        // the lambda deletes the mapping from buckets atomically.
        buckets.computeIfPresent(key, (k, bucket) -> {
            synchronized (bucket) {
                // Removing a position that is not registered returns the bucket unchanged, with no
                // revision bump or shadow update.
                if (!bucket.treePositions.remove(pos)) {
                    return bucket;
                }

                bucket.incrementGeometryContentRevision();
                bucket.incrementImpostorContentRevision();
                bucket.incrementShadowContentRevision();
                shadowChanged.set(true);

                // When the last tree leaves, buffers are queued for close and the bucket is
                // dropped from buckets; the range index and renderers are updated after compute
                // returns.
                if (bucket.treePositions.isEmpty()) {
                    bucket.closeVbos();
                    emptiedBucket.set(bucket);
                    return null;
                }

                // The removed tree may have held a bound, so both reset to the sentinels and are
                // rebuilt from the rest; e.g. trees at 64, 70 and 90 with 90 removed leave minY 64
                // and maxY 70.
                bucket.minY = 320f;
                bucket.maxY = -64f;
                for (BlockPos p : bucket.treePositions) {
                    float y = p.getY();
                    if (y < bucket.minY) bucket.minY = y;
                    if (y > bucket.maxY) bucket.maxY = y;
                }
                bucket.cachedAABB = null;

                bucket.geometryDirty = true;
                bucket.impostorDirty = true;
                bucket.geometryVboReady = false;
                bucket.impostorVboReady = false;
                bucket.impostorPageContentRevision = -1L;
                bucket.impostorPageData = null;
                bucket.lodState = null;
                return bucket;
            }
        });
        // Cleanup of an emptied bucket runs in order: range index, pending mesh work, impostor
        // renderer, then the OBJ renderer.
        ChunkTreeBucket emptied = emptiedBucket.get();
        if (emptied != null) {
            removeRangeBucket(key, emptied);
            TreeMeshWorker.cancelBucket(emptied);
            TreeImpostorRenderer.onBucketRemoved(emptied);
            ObjTreeRenderer.onBucketRemoved(emptied);
        }
        if (shadowChanged.get()) {
            TreeSilhouetteShadowRenderer.onTreeChunkChanged(pos.getX() >> 4, pos.getZ() >> 4);
        }
    }

    // =====================================================================
    // Dirty Flag Management
    // =====================================================================

    public static void markGeometryDirty(ChunkTreeBucket bucket) {
        // Null is ignored, and a bucket that is no longer current is left unchanged; the check
        // runs under the bucket lock, the same lock onTreeRemoved holds while emptying a bucket.
        if (bucket == null) return;
        synchronized (bucket) {
            if (!isCurrentBucket(bucket)) {
                return;
            }
            bucket.geometryDirty = true;
        }
    }

    public static void markImpostorDirty(ChunkTreeBucket bucket) {
        if (bucket == null) return;
        synchronized (bucket) {
            if (!isCurrentBucket(bucket)) {
                return;
            }
            bucket.impostorDirty = true;
        }
    }

    // =====================================================================
    // Frustum Culling
    // =====================================================================
    public static List<ChunkTreeBucket> getVisibleBuckets(Frustum frustum, double camX, double camZ, double maxDistSq) {
        // Scans only range-indexed chunks near the camera, then filters by edge distance and, when
        // a frustum is given, by the bucket's padded AABB; a null frustum disables culling.
        List<ChunkTreeBucket> result = new ArrayList<>(64);
        forEachBucketInChunkRange(camX, camZ, maxDistSq, (bucket) -> {
            if (bucket.treePositions.isEmpty()) {
                return;
            }
            // The chunk scan covers a square larger than the circle, so exact distance to the
            // chunk's XZ square decides membership.
            double distSq = edgeDistanceSq(bucket, camX, camZ);
            if (distSq > maxDistSq) {
                return;
            }
            if (frustum != null && !frustum.isVisible(bucket.getAABB())) {
                return;
            }
            result.add(bucket);

        });
        lastVisibleCount = result.size();
        return result;
    }

    /**
     * Like getVisibleBuckets but also drops buckets nearer than minDistSq, giving a distance ring;
     * both bounds are inclusive.
     */
    public static List<ChunkTreeBucket> getBucketsInRange(Frustum frustum, double camX, double camZ, double minDistSq, double maxDistSq) {
        List<ChunkTreeBucket> result = new ArrayList<>(64);
        forEachBucketInChunkRange(camX, camZ, maxDistSq, (bucket) -> {
            if (bucket.treePositions.isEmpty()) {
                return;
            }
            double distSq = edgeDistanceSq(bucket, camX, camZ);
            if (distSq < minDistSq || distSq > maxDistSq) {
                return;
            }
            if (frustum != null && !frustum.isVisible(bucket.getAABB())) {
                return;
            }
            result.add(bucket);
        });
        lastVisibleCount = result.size();
        return result;
    }

    /**
     * Same distance/range membership as {@link #getBucketsInRange}, without a
     * frustum test.
     */
    public static List<ChunkTreeBucket> getBucketsInRangeReadOnly(double camX, double camZ,
                                                                  double minDistSq, double maxDistSq) {
        // Leaves lastVisibleCount unchanged.
        List<ChunkTreeBucket> result = new ArrayList<>(64);
        forEachBucketInChunkRange(camX, camZ, maxDistSq, (bucket) -> {
            if (bucket.treePositions.isEmpty()) {
                return;
            }
            double distSq = edgeDistanceSq(bucket, camX, camZ);
            if (distSq < minDistSq || distSq > maxDistSq) {
                return;
            }
            result.add(bucket);
        });
        return result;
    }

    /** Non-frustum presentation range for coarse far-field page projection. */
    public static List<ChunkTreeBucket> getBucketsInChunkPages(Collection<Long> pageKeys, int pageChunkShift) {
        // Page keys use the chunkKey layout, page X in the high 32 bits and page Z in the low 32
        // bits; each page covers a square of chunks.
        if (pageKeys == null || pageKeys.isEmpty()) {
            return List.of();
        }
        // Shift is clamped to 0..8, so a page spans 1 to 256 chunks per side; e.g. shift 2 makes
        // 4x4 pages and page X 3 covers chunks 12 to 15.
        int shift = Math.max(0, Math.min(8, pageChunkShift));
        int pageChunks = 1 << shift;
        List<ChunkTreeBucket> result = new ArrayList<>(pageKeys.size() * 4);
        ReentrantReadWriteLock.ReadLock readLock = rangeBucketsLock.readLock();
        readLock.lock();
        try {
            for (long pageKey : pageKeys) {
                int pageX = (int) (pageKey >> 32);
                int pageZ = (int) pageKey;
                int firstChunkX = pageX << shift;
                int firstChunkZ = pageZ << shift;
                // Every chunk of every page is visited under one read lock; a page key given twice
                // adds its buckets twice.
                for (int chunkX = firstChunkX; chunkX < firstChunkX + pageChunks; chunkX++) {
                    for (int chunkZ = firstChunkZ; chunkZ < firstChunkZ + pageChunks; chunkZ++) {
                        ChunkTreeBucket bucket = rangeBuckets.get(chunkKey(chunkX, chunkZ));
                        if (bucket != null && !bucket.treePositions.isEmpty()) {
                            result.add(bucket);
                        }
                    }
                }
            }
        } finally {
            readLock.unlock();
        }
        return result;
    }

    /**
     * Invalidates only exact Bezier geometry. Visual tree ownership, registry
     * presence, LOD state, impostor pages and shadow revisions are never
     * cleared here.
     */
    public static void releaseBezierGeometryForImpostor(ChunkTreeBucket bucket) {
        // The unlocked check is an early exit; it is repeated under the bucket lock because the
        // bucket may be removed in between.
        if (!isCurrentBucket(bucket)) {
            return;
        }
        VertexBuffer bark;
        VertexBuffer leaves;
        synchronized (bucket) {
            if (!isCurrentBucket(bucket)) {
                return;
            }
            // The geometry revision advances only on the first release, so repeated releases do
            // not keep invalidating consumers keyed to it.
            if (!bucket.geometryFarReleased) {
                bucket.incrementGeometryContentRevision();
                bucket.geometryFarReleased = true;
            }
            // Nothing built and already dirty: only counters are reset, with no buffers to queue.
            if (bucket.geometryVbo == null && bucket.geometryLeafVbo == null
                    && !bucket.geometryVboReady && bucket.geometryDirty) {
                bucket.geometryVertexCount = 0;
                bucket.geometryLeafVertexCount = 0;
                bucket.geometryVboContentRevision = -1L;
                return;
            }
            // Buffers are detached under the lock and queued after it; safeClose ignores a null
            // when only one of the two exists.
            bark = bucket.geometryVbo;
            leaves = bucket.geometryLeafVbo;
            bucket.geometryVbo = null;
            bucket.geometryLeafVbo = null;
            bucket.geometryVertexCount = 0;
            bucket.geometryLeafVertexCount = 0;
            bucket.geometryVboContentRevision = -1L;
            bucket.geometryVboReady = false;
            bucket.geometryDirty = true;
        }

        safeClose(bark);
        safeClose(leaves);
    }

    // =====================================================================
    // Global Invalidation
    // =====================================================================

    public static void markAllImpostorsDirty() {
        // Iteration over ConcurrentHashMap values is weakly consistent, so buckets added during
        // the loop may be missed; stale ones are skipped under their lock.
        for (ChunkTreeBucket bucket : buckets.values()) {
            synchronized (bucket) {
                if (!isCurrentBucket(bucket)) {
                    continue;
                }
                bucket.incrementImpostorContentRevision();
                bucket.impostorDirty = true;
                bucket.impostorVboReady = false;
                bucket.impostorPageContentRevision = -1L;
                bucket.impostorPageData = null;
            }
        }
    }

    /**
     * Advances only the geometry revision and flags; impostor and shadow state are untouched.
     */
    public static void markAllGeometryDirty() {
        for (ChunkTreeBucket bucket : buckets.values()) {
            synchronized (bucket) {
                if (!isCurrentBucket(bucket)) {
                    continue;
                }
                bucket.incrementGeometryContentRevision();
                bucket.geometryDirty = true;
                bucket.geometryVboReady = false;
            }
        }
    }

    /**
     * Drops all GPU-owned tree VBOs without removing visual tree presence.
     */
    public static void invalidateGpuResources() {
        for (ChunkTreeBucket bucket : buckets.values()) {
            synchronized (bucket) {
                if (!isCurrentBucket(bucket)) {
                    continue;
                }
                // closeVbos queues the buffers and zeroes counts, then invalidateAll advances
                // revisions and sets dirty flags so each chunk is rebuilt from scratch.
                bucket.closeVbos();
                bucket.invalidateAll();
            }
        }
    }

    // =====================================================================
    // Chunk Removal / Clear
    // =====================================================================

    public static List<BlockPos> removeChunk(int chunkX, int chunkZ) {
        long key = chunkKey(chunkX, chunkZ);
        // Removing from buckets first makes isCurrentBucket false for this bucket, so the guarded
        // setters ignore it from here on.
        ChunkTreeBucket bucket = buckets.remove(key);

        if (bucket == null) {
            return Collections.emptyList();
        }
        removeRangeBucket(key, bucket);

        TreeMeshWorker.cancelBucket(bucket);
        TreeImpostorRenderer.onBucketRemoved(bucket);
        ObjTreeRenderer.onBucketRemoved(bucket);
        bucket.closeVbos();

        // Returns a copy of the positions so the caller keeps them after the bucket is discarded.
        return List.copyOf(bucket.treePositions);
    }

    /**
     * Reference comparison: a bucket replaced by a newer one for the same chunk is not current
     * even though its key is still present.
     */
    public static boolean isCurrentBucket(ChunkTreeBucket bucket) {
        return bucket != null && buckets.get(chunkKey(bucket.chunkX, bucket.chunkZ)) == bucket;
    }

    /**
     * Buffers of every bucket are queued for close before both maps are cleared together under the
     * write lock.
     */
    public static void clear() {
        for (ChunkTreeBucket bucket : buckets.values()) {
            ObjTreeRenderer.onBucketRemoved(bucket);
            bucket.closeVbos();
        }

        ReentrantReadWriteLock.WriteLock writeLock = rangeBucketsLock.writeLock();
        writeLock.lock();
        try {
            buckets.clear();
            rangeBuckets.clear();
        } finally {
            writeLock.unlock();
        }
        lastVisibleCount = 0;
    }

    // =====================================================================
    // Query Methods
    // =====================================================================

    public static Collection<ChunkTreeBucket> getAllBuckets() {
        // Returns the live values view of the map, not a copy, so it reflects later additions and
        // removals.
        return buckets.values();
    }

    public static int getBucketCount() {
        return buckets.size();
    }

    public static int getLastVisibleCount() {
        return lastVisibleCount;
    }

    /**
     * Sums set sizes without locking, so the total is a snapshot during concurrent registration.
     */
    public static int getTotalTreeCount() {
        int total = 0;
        for (ChunkTreeBucket bucket : buckets.values()) {
            total += bucket.treePositions.size();
        }
        return total;
    }

    public static int getTotalVertexCount() {
        int total = 0;
        for (ChunkTreeBucket bucket : buckets.values()) {
            // A bucket whose buffers were dropped contributes 0, since closeVbos and
            // releaseBezierGeometryForImpostor zero these counters.
            total += bucket.geometryVertexCount + bucket.geometryLeafVertexCount + bucket.impostorVertexCount;
        }
        return total;
    }

    /**
     * Returns true at the first dirty bucket; an empty list gives false.
     */
    public static boolean anyImpostorDirty(List<ChunkTreeBucket> bucketList) {
        for (ChunkTreeBucket bucket : bucketList) {
            if (bucket.impostorDirty) return true;
        }
        return false;
    }

    public static boolean anyGeometryDirty(List<ChunkTreeBucket> bucketList) {
        for (ChunkTreeBucket bucket : bucketList) {
            if (bucket.geometryDirty) return true;
        }
        return false;
    }

    /**
     * Squared distance from the camera to the nearest point of the chunk's 16x16 XZ square, 0 when
     * the camera is over it; e.g. chunk origin X 32, camera X 10 with Z inside gives dx 22 and
     * 484.
     */
    private static double edgeDistanceSq(ChunkTreeBucket bucket, double camX, double camZ) {
        double minX = bucket.chunkOriginX;
        double maxX = minX + 16.0;
        double minZ = bucket.chunkOriginZ;
        double maxZ = minZ + 16.0;
        double dx = camX < minX ? (minX - camX) : (camX > maxX ? (camX - maxX) : 0.0);
        double dz = camZ < minZ ? (minZ - camZ) : (camZ > maxZ ? (camZ - maxZ) : 0.0);
        return dx * dx + dz * dz;
    }

    private static void forEachBucketInChunkRange(
            double camX,
            double camZ,
            double maxDistSq,
            Consumer<ChunkTreeBucket> consumer) {
        double maxDist = Math.sqrt(Math.max(0.0, maxDistSq));
        // Flooring before the shift keeps negative coordinates in the right chunk: camX -0.5
        // floors to -1, and -1 >> 4 is -1.
        int centerChunkX = ((int) Math.floor(camX)) >> 4;
        int centerChunkZ = ((int) Math.floor(camZ)) >> 4;
        // The distance is rounded up to whole chunks plus one of slack; maxDistSq 1024 gives
        // distance 32, radius 3 and a 7x7 scan of 49 keys, and a negative maxDistSq is treated as
        // 0, giving radius 1.
        int chunkRadius = (int) Math.ceil(maxDist / 16.0) + 1;

        // The consumer runs while the read lock is held, and a thread holding a
        // ReentrantReadWriteLock read lock cannot take its write lock, so consumers must not
        // publish or remove range buckets.
        ReentrantReadWriteLock.ReadLock readLock = rangeBucketsLock.readLock();
        readLock.lock();
        try {
            for (int cx = centerChunkX - chunkRadius; cx <= centerChunkX + chunkRadius; cx++) {
                for (int cz = centerChunkZ - chunkRadius; cz <= centerChunkZ + chunkRadius; cz++) {
                    ChunkTreeBucket bucket = rangeBuckets.get(chunkKey(cx, cz));
                    if (bucket != null) consumer.accept(bucket);
                }
            }
        } finally {
            readLock.unlock();
        }
    }

    private static void publishRangeBucket(long key, ChunkTreeBucket bucket) {
        // Cheap unlocked check, repeated under the write lock because the bucket may be removed or
        // replaced meanwhile; a bucket already indexed is not published again.
        if (bucket == null || buckets.get(key) != bucket) return;
        boolean published = false;
        ReentrantReadWriteLock.WriteLock writeLock = rangeBucketsLock.writeLock();
        writeLock.lock();
        try {
            if (buckets.get(key) == bucket && rangeBuckets.get(key) != bucket) {
                rangeBuckets.put(key, bucket);
                published = true;
            }
        } finally {
            writeLock.unlock();
        }
        // Keep incremental GPU work outside the structural range-index lock.
        if (published) {
            // The notification fires only for a newly published bucket.
            TreeImpostorRenderer.onBucketImpostorContentChanged(bucket);
        }
    }

    /**
     * Removes only when the indexed bucket is this instance, so a newer bucket already published
     * for the same key stays.
     */
    private static void removeRangeBucket(long key, ChunkTreeBucket bucket) {
        ReentrantReadWriteLock.WriteLock writeLock = rangeBucketsLock.writeLock();
        writeLock.lock();
        try {
            if (rangeBuckets.get(key) == bucket) rangeBuckets.remove(key);
        } finally {
            writeLock.unlock();
        }
    }

    public static long chunkKey(int cx, int cz) {
        // Chunk X fills the high 32 bits and chunk Z the low 32 bits, masked to stop sign
        // extension; e.g. (-1, 2) gives 0xFFFFFFFF00000002.
        return ((long) cx << 32) | ((long) cz & 0xFFFFFFFFL);
    }
}
