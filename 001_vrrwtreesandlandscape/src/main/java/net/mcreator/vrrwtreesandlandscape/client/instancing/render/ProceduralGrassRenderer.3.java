package net.mcreator.vrrwtreesandlandscape.client.instancing.render;

import it.unimi.dsi.fastutil.longs.Long2ByteOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayFIFOQueue;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import java.util.ArrayDeque;

import net.mcreator.vrrwtreesandlandscape.client.instancing.compat.SurfaceNetBridge;
import net.mcreator.vrrwtreesandlandscape.client.instancing.debug.ProfilerCounters;
import net.mcreator.vrrwtreesandlandscape.client.instancing.util.ClientChunkAccess;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.Vec3;

public final class ProceduralGrassRenderer {
    private static final Long2ObjectOpenHashMap<GrassChunkEntry> CHUNK_CACHE = new Long2ObjectOpenHashMap<>();
    private static final LongArrayFIFOQueue SCAN_QUEUE = new LongArrayFIFOQueue();
    private static final LongArrayFIFOQueue SURFACE_RETRY_QUEUE = new LongArrayFIFOQueue();
    private static final LongArrayFIFOQueue SURFACE_POST_FRAME_RETRY_QUEUE = new LongArrayFIFOQueue();
    private static final LongArrayFIFOQueue SURFACE_VISIBLE_RETRY_QUEUE = new LongArrayFIFOQueue();
    private static final LongArrayFIFOQueue SURFACE_UPGRADE_QUEUE = new LongArrayFIFOQueue();
    private static final LongOpenHashSet SURFACE_RETRY_KEYS = new LongOpenHashSet();
    private static final LongOpenHashSet SURFACE_URGENT_RETRY_KEYS = new LongOpenHashSet();
    private static final LongOpenHashSet SURFACE_VISIBLE_RETRY_KEYS = new LongOpenHashSet();
    private static final LongOpenHashSet ENTERING_CHUNK_KEYS = new LongOpenHashSet();
    private static final LongOpenHashSet QUEUED_CHUNKS = new LongOpenHashSet();
    private static final Long2ObjectOpenHashMap<PendingBlockScan> BLOCK_SCAN_TASKS = new Long2ObjectOpenHashMap<>();
    private static final Long2ByteOpenHashMap SCAN_FAILURE_COUNTS = new Long2ByteOpenHashMap();
    private static final Long2LongOpenHashMap SCAN_FAILURE_VERSIONS = new Long2LongOpenHashMap();
    private static final ArrayDeque<GrassChunkEntry> SURFACE_WATCH_QUEUE = new ArrayDeque<>();

    private static int surfaceWatchCount;

    private static long observedSurfaceChangeEpoch = Long.MIN_VALUE;
    private static boolean processingScanQueue;
    private static final GrassChunkEntry EMPTY_CHUNK = GrassChunkEntry.empty(0, 0);

    private enum SurfaceRetryPriority {
        NEAR,
        VISIBLE,
        BACKGROUND
    }

    private static boolean desiredWindowsDisjoint(int oldCameraChunkX, int oldCameraChunkZ,
                                                  int newCameraChunkX, int newCameraChunkZ, int radius) {
        long diameter = radius * 2L;
        return Math.abs((long) newCameraChunkX - oldCameraChunkX) > diameter
                || Math.abs((long) newCameraChunkZ - oldCameraChunkZ) > diameter;
    }

    private static void enqueueIfNeeded(Level level, int chunkX, int chunkZ, int cameraChunkX, int cameraChunkZ,
                                        int viewDistanceSq, LongOpenHashSet pendingKeys) {
        if (!chunkCanIntersectView(chunkX, chunkZ, cameraChunkX, cameraChunkZ, viewDistanceSq)) {
            return;
        }

        long key = chunkKey(chunkX, chunkZ);
        boolean wasPending = pendingKeys.contains(key);
        if ((wasPending || !CHUNK_CACHE.containsKey(key))
                && ClientChunkAccess.getLoadedFullChunk(level, chunkX, chunkZ) != null) {
            queueChunk(key, wasPending);
        }
    }

    private static void queueChunk(int chunkX, int chunkZ) {
        queueChunk(chunkKey(chunkX, chunkZ));
    }

    private static void queueChunk(long key) {
        queueChunk(key, false);
    }

    private static void queueChunk(long key, boolean force) {
        if (force) {
            cancelBlockScan(key);
        }
        if ((force || !CHUNK_CACHE.containsKey(key) && !BLOCK_SCAN_TASKS.containsKey(key)) && QUEUED_CHUNKS.add(key)) {
            SCAN_QUEUE.enqueue(key);
        }
    }

    private static void queueSurfaceRetry(long key, SurfaceRetryPriority priority) {
        cancelBlockScan(key);
        ENTERING_CHUNK_KEYS.remove(key);
        if (priority == SurfaceRetryPriority.NEAR) {
            if (SURFACE_URGENT_RETRY_KEYS.add(key)) {
                SURFACE_RETRY_KEYS.add(key);
                QUEUED_CHUNKS.add(key);
                // While the scan queue is being drained, defer to the post-frame queue
                if (processingScanQueue) {
                    SURFACE_POST_FRAME_RETRY_QUEUE.enqueue(key);
                } else {
                    SURFACE_RETRY_QUEUE.enqueue(key);
                }
            }
        } else if (priority == SurfaceRetryPriority.VISIBLE) {
            if (SURFACE_URGENT_RETRY_KEYS.contains(key)) {
                return;
            }
            if (SURFACE_VISIBLE_RETRY_KEYS.add(key)) {
                SURFACE_RETRY_KEYS.add(key);
                QUEUED_CHUNKS.add(key);
                SURFACE_VISIBLE_RETRY_QUEUE.enqueue(key);
            }
        } else if (SURFACE_RETRY_KEYS.add(key)) {
            QUEUED_CHUNKS.add(key);
            SURFACE_UPGRADE_QUEUE.enqueue(key);
        }
    }

    private static boolean ownsSurfaceRetryLane(long key, SurfaceRetryPriority priority) {
        if (!QUEUED_CHUNKS.contains(key) || !SURFACE_RETRY_KEYS.contains(key)) {
            return false;
        }
        if (priority == SurfaceRetryPriority.NEAR) {
            return SURFACE_URGENT_RETRY_KEYS.contains(key);
        }
        if (priority == SurfaceRetryPriority.VISIBLE) {
            return !SURFACE_URGENT_RETRY_KEYS.contains(key)
                    && SURFACE_VISIBLE_RETRY_KEYS.contains(key);
        }
        return !SURFACE_URGENT_RETRY_KEYS.contains(key)
                && !SURFACE_VISIBLE_RETRY_KEYS.contains(key);
    }

    private static void claimSurfaceRetryLane(long key, SurfaceRetryPriority priority) {
        if (priority == SurfaceRetryPriority.NEAR) {
            SURFACE_URGENT_RETRY_KEYS.remove(key);
            SURFACE_VISIBLE_RETRY_KEYS.remove(key);
        } else if (priority == SurfaceRetryPriority.VISIBLE) {
            SURFACE_VISIBLE_RETRY_KEYS.remove(key);
        }
        SURFACE_RETRY_KEYS.remove(key);
    }

    private static void requeueVisitedSurfaceRetry(long key, SurfaceRetryPriority priority) {
        if (priority == SurfaceRetryPriority.NEAR) {
            SURFACE_POST_FRAME_RETRY_QUEUE.enqueue(key);
        } else if (priority == SurfaceRetryPriority.VISIBLE) {
            SURFACE_VISIBLE_RETRY_QUEUE.enqueue(key);
        } else {
            SURFACE_UPGRADE_QUEUE.enqueue(key);
        }
    }

    private static void clearScanFailureState(long key) {
        SCAN_FAILURE_COUNTS.remove(key);
        SCAN_FAILURE_VERSIONS.remove(key);
    }

    private static void resetScanFailureStateForVersion(long key, long version) {
        if (SCAN_FAILURE_COUNTS.containsKey(key) && SCAN_FAILURE_VERSIONS.get(key) != version) {
            clearScanFailureState(key);
        }
    }

    // Blocks retries once a chunk has failed more than 4 times on the same surface version
    private static boolean scanFailureRetryBlocked(long key, long version) {
        return version != 0L
                && SCAN_FAILURE_VERSIONS.get(key) == version
                && Byte.toUnsignedInt(SCAN_FAILURE_COUNTS.get(key)) > 4;
    }

    private static void watchSurfaceEntry(GrassChunkEntry entry) {
        if (SurfaceNetBridge.grassChangeQueueAvailable()) {
            unwatchSurfaceEntry(entry);
            return;
        }
        if (entry == null || entry == EMPTY_CHUNK
                || !entry.surfaceUpgradeCandidate && entry.grassCellVersion == 0L) {
            unwatchSurfaceEntry(entry);
            return;
        }
        if (!entry.surfaceWatchQueued) {
            entry.surfaceWatchQueued = true;
            surfaceWatchCount++;
            SURFACE_WATCH_QUEUE.addLast(entry);
        }
    }

    private static void unwatchSurfaceEntry(GrassChunkEntry entry) {
        if (entry != null && entry.surfaceWatchQueued) {
            entry.surfaceWatchQueued = false;
            surfaceWatchCount--;
        }
    }

    private static void processPublishedSurfaceChanges(
            Level level,
            Vec3 camera,
            Frustum frustum) {
        if (!FrameConfigCache.grassSourceSurfaceNet
                || !SurfaceNetBridge.grassCellsAvailable()
                || !SurfaceNetBridge.grassChangeQueueAvailable()) {
            observedSurfaceChangeEpoch = Long.MIN_VALUE;
            return;
        }

        long epoch = SurfaceNetBridge.getGrassChangeEpoch();
        if (observedSurfaceChangeEpoch == Long.MIN_VALUE) {
            observedSurfaceChangeEpoch = epoch;
        } else if (observedSurfaceChangeEpoch != epoch) {
            // The change epoch moved: recheck every cached chunk
            observedSurfaceChangeEpoch = epoch;
            for (Long2ObjectMap.Entry<GrassChunkEntry> cached
                    : CHUNK_CACHE.long2ObjectEntrySet()) {
                queueChangedSurfaceChunk(level, camera, frustum,
                        cached.getLongKey(), cached.getValue());
            }
            ProfilerCounters.inc("grass.surfaceChangeResyncs");
        }

        int drained = 0;
        while (drained < 128) {
            long key = SurfaceNetBridge.pollChangedGrassChunkKey();
            if (key == Long.MIN_VALUE) {
                break;
            }
            drained++;
            if (!isInsideCurrentWindow(chunkX(key), chunkZ(key))) {
                continue;
            }
            queueChangedSurfaceChunk(level, camera, frustum, key, CHUNK_CACHE.get(key));
        }
        if (drained > 0) {
            ProfilerCounters.add("grass.surfaceChangeEvents", drained);
        }
    }

    private static void queueChangedSurfaceChunk(Level level, Vec3 camera, Frustum frustum,
                                                 long key, GrassChunkEntry entry) {
        int chunkX = chunkX(key);
        int chunkZ = chunkZ(key);
        if (!isInsideCurrentWindow(chunkX, chunkZ)) {
            return;
        }
        long current = SurfaceNetBridge.getChunkGrassVersion(chunkX, chunkZ);
        if (entry == null && current == 0L
                || entry != null && current == entry.grassCellVersion
                || scanFailureRetryBlocked(key, current)) {
            return;
        }
        LevelChunk chunk = ClientChunkAccess.getLoadedFullChunk(level, chunkX, chunkZ);
        if (chunk == null) {
            return;
        }
        boolean immediate = grassChunkCanAffectCurrentView(chunk, camera, frustum);
        SurfaceRetryPriority priority = immediate
                ? hasInstances(entry)
                        ? SurfaceRetryPriority.VISIBLE
                        : SurfaceRetryPriority.NEAR
                : SurfaceRetryPriority.BACKGROUND;
        queueSurfaceRetry(key, priority);
        ProfilerCounters.inc("grass.surfaceUpgradeQueued");
    }

    private static void processSurfaceUpgradeChecks() {
        if (!FrameConfigCache.grassSourceSurfaceNet
                || !SurfaceNetBridge.grassCellsAvailable()
                || SurfaceNetBridge.grassChangeQueueAvailable()) {
            return;
        }

        int liveChecks = 0;
        int tokensRemaining = Math.min(SURFACE_WATCH_QUEUE.size(), 32);
        while (tokensRemaining-- > 0 && liveChecks < 8) {
            GrassChunkEntry entry = SURFACE_WATCH_QUEUE.removeFirst();
            if (!entry.surfaceWatchQueued) {
                continue;
            }
            entry.surfaceWatchQueued = false;
            surfaceWatchCount--;
            long key = chunkKey(entry.chunkX, entry.chunkZ);
            if (CHUNK_CACHE.get(key) != entry || !isInsideCurrentWindow(entry.chunkX, entry.chunkZ)) {
                continue;
            }
            liveChecks++;
            long current = SurfaceNetBridge.getChunkGrassVersion(entry.chunkX, entry.chunkZ);
            ProfilerCounters.inc("grass.surfaceVersionChecks");
            if (current != 0L && current != entry.grassCellVersion
                    && !scanFailureRetryBlocked(key, current)) {
                ProfilerCounters.inc("grass.surfaceUpgradeQueued");
                queueSurfaceRetry(key, SurfaceRetryPriority.BACKGROUND);
            }
            watchSurfaceEntry(entry);
        }
    }

}
