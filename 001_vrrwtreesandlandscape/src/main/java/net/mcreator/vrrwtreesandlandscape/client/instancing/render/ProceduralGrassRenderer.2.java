package net.mcreator.vrrwtreesandlandscape.client.instancing.render;

import it.unimi.dsi.fastutil.longs.Long2ByteOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayFIFOQueue;
import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import net.mcreator.vrrwtreesandlandscape.client.instancing.debug.ProfilerCounters;
import net.mcreator.vrrwtreesandlandscape.client.instancing.util.ClientChunkAccess;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ProceduralGrassRenderer {
    private static final Logger LOGGER = LoggerFactory.getLogger("ProceduralGrassRenderer");
    private static final ResourceLocation GRASS_TEXTURE = ResourceLocation
            .fromNamespaceAndPath("vrrw_trees_and_landscape", "textures/effect/grass_billboard.png");

    private static final int MAX_ENTRIES_FALLBACK = 1024;

    private static int residentChunkCapacity = MAX_ENTRIES_FALLBACK;

    private static final Long2ObjectOpenHashMap<GrassChunkEntry> CHUNK_CACHE = new Long2ObjectOpenHashMap<>();

    private static final LongArrayFIFOQueue SCAN_QUEUE = new LongArrayFIFOQueue();
    private static final LongArrayFIFOQueue SURFACE_RETRY_QUEUE = new LongArrayFIFOQueue();
    private static final LongArrayFIFOQueue ENTERING_CHUNK_QUEUE = new LongArrayFIFOQueue();
    private static final LongArrayFIFOQueue SURFACE_POST_FRAME_RETRY_QUEUE = new LongArrayFIFOQueue();
    private static final LongArrayFIFOQueue SURFACE_VISIBLE_RETRY_QUEUE = new LongArrayFIFOQueue();
    private static final LongArrayFIFOQueue SURFACE_UPGRADE_QUEUE = new LongArrayFIFOQueue();
    private static final LongOpenHashSet SURFACE_RETRY_KEYS = new LongOpenHashSet();
    private static final LongOpenHashSet SURFACE_URGENT_RETRY_KEYS = new LongOpenHashSet();
    private static final LongOpenHashSet SURFACE_VISIBLE_RETRY_KEYS = new LongOpenHashSet();
    private static final LongOpenHashSet ENTERING_CHUNK_KEYS = new LongOpenHashSet();
    private static final LongOpenHashSet QUEUED_CHUNKS = new LongOpenHashSet();
    private static final LongOpenHashSet PENDING_CHUNK_KEYS = new LongOpenHashSet();
    private static final Long2ObjectOpenHashMap<PendingBlockScan> BLOCK_SCAN_TASKS = new Long2ObjectOpenHashMap<>();
    private static final Long2ByteOpenHashMap SURFACE_DEFER_COUNTS = new Long2ByteOpenHashMap();
    private static final LongOpenHashSet RELIGHT_CHUNK_KEYS = new LongOpenHashSet();
    private static volatile ShaderBindings shaderBindings;
    private static volatile boolean shaderReady;
    private static boolean instancingFailureLogged;

    private static boolean grassResourcesActive;

    private static Level cachedLevel;
    private static int lastCamChunkX = Integer.MIN_VALUE;
    private static int lastCamChunkZ = Integer.MIN_VALUE;
    private static int lastChunkRadius = -1;
    private static int lastViewDistanceSq = -1;
    private static boolean desiredSetDirty = true;
    private static int residentInstanceCount;
    private static long lastScannedAtlasLayoutSerial = Long.MIN_VALUE;
    private static long lastScannedProfileGeneration = Long.MIN_VALUE;
    private static long lastScanConfigSerial = Long.MIN_VALUE;

    private static BiomeProfileRuntime biomeProfileRuntime = BiomeProfileRuntime.disabled();

    public static void renderPrepared(Matrix4f mv, Matrix4f proj, float partial, Frustum frustum) {
        Minecraft mc = Minecraft.getInstance();
        Level level = mc.level;

        advanceRetiredGpuSlots();

        if (!shaderReady || level == null || mc.player == null) return;
        if (!grassResourcesActive) {
            GrassCoverageTexture.ensureRegistered(GRASS_TEXTURE);
            grassResourcesActive = true;
            }
        ensureBiomeProfileRuntime(level);

        long scanSerial = FrameConfigCache.grassScanSerial();
        long atlasLayoutSerial = GrassCoverageTexture.loadedLayoutSerial();
        long profileGeneration = biomeProfileRuntime.generation();
        if (scanSerial != lastScanConfigSerial
            || atlasLayoutSerial != lastScannedAtlasLayoutSerial
            || profileGeneration != lastScannedProfileGeneration) {
            lastScanConfigSerial = scanSerial;
            lastScannedAtlasLayoutSerial = atlasLayoutSerial;
            lastScannedProfileGeneration = profileGeneration;
            resetWorldCache(level);
            }
        if (!supportsInstancing()) {
            if (!instancingFailureLogged) {
                instancingFailureLogged = true;
                LOGGER.error("[Grass] GPU has no instanced-array support; grass is disabled");
                }
            return;
            }
        if (cachedLevel != level) resetWorldCache(level);

        Vec3 cam = mc.gameRenderer.getMainCamera().getPosition();
        int camChunkX = Mth.floor(cam.x) >> 4;
        int camChunkZ = Mth.floor(cam.z) >> 4;
        int prefetchViewDistanceSq = grassPrefetchDistanceSq(FrameConfigCache.grassViewDistanceSq);
        int chunkRadius = calculateChunkRadius(mc, prefetchViewDistanceSq);
        int requiredCapacity = desiredResidentChunkCapacity(chunkRadius);
        if (requiredCapacity > residentChunkCapacity) {
            residentChunkCapacity = requiredCapacity;
            resetWorldCache(level);
            clearGpuObjects();
            LOGGER.info("[Grass] Slot arena grown to {} chunks for radius {}",
                residentChunkCapacity, chunkRadius);
            }
        boolean firstDesiredBuild = desiredSetDirty
            || lastCamChunkX == Integer.MIN_VALUE
            || lastCamChunkZ == Integer.MIN_VALUE;
        boolean visibilityShapeChanged = chunkRadius != lastChunkRadius
            || prefetchViewDistanceSq != lastViewDistanceSq;
        int previousCamChunkX = lastCamChunkX;
        int previousCamChunkZ = lastCamChunkZ;
        boolean cameraChunkChanged = !firstDesiredBuild
            && (camChunkX != previousCamChunkX || camChunkZ != previousCamChunkZ);
        boolean cameraTeleportedBeyondDesiredWindow = cameraChunkChanged
            && !visibilityShapeChanged
            && desiredWindowsDisjoint(previousCamChunkX, previousCamChunkZ,
                camChunkX, camChunkZ, chunkRadius);
        if (firstDesiredBuild || visibilityShapeChanged || cameraChunkChanged) {
            lastCamChunkX = camChunkX;
            lastCamChunkZ = camChunkZ;
            lastChunkRadius = chunkRadius;
            lastViewDistanceSq = prefetchViewDistanceSq;
            if (firstDesiredBuild || visibilityShapeChanged || cameraTeleportedBeyondDesiredWindow) {
                refreshDesiredChunks(level, camChunkX, camChunkZ, chunkRadius,
                    prefetchViewDistanceSq);
            } else {
                updateDesiredChunksIncrementally(level, previousCamChunkX, previousCamChunkZ,
                    camChunkX, camChunkZ, chunkRadius, prefetchViewDistanceSq);
                }
            desiredSetDirty = false;
            }
        boolean profiling = ProfilerCounters.isEnabled();
        long scanPhaseStart = profiling ? System.nanoTime() : 0L;
        processPublishedSurfaceChanges(level, cam, frustum);
        processSurfaceUpgradeChecks();
        processScanQueue(level, cam, frustum);
        if (profiling) ProfilerCounters.addTime("grass.phase.scanQueue", System.nanoTime() - scanPhaseStart);
        if (residentInstanceCount == 0) return;
        ShaderBindings bindings = shaderBindings;
        if (bindings != null) {
            long drawPhaseStart = profiling ? System.nanoTime() : 0L;
            draw(mc, mv, proj, partial, cam, frustum, bindings);
            if (profiling) ProfilerCounters.addTime("grass.phase.draw", System.nanoTime() - drawPhaseStart);
            }
        }

    private static int calculateChunkRadius(Minecraft mc, int viewDistanceSq) {
        int distBlocks = Mth.ceil(Math.sqrt(Math.max(1, viewDistanceSq)));
        int chunks = Math.max(1, (distBlocks + 15) >> 4);
        return Math.min(chunks + 1, Math.max(2, mc.options.renderDistance().get() + 1));
    }

    // Adds a 6% margin to the squared shader distance, capped at Integer.MAX_VALUE.
    private static int conservativeGrassDrawDistanceSq(int viewDistanceSq) {
        if (viewDistanceSq <= 0) return 0;
        long safe = (long) Math.ceil((double) viewDistanceSq * 1.06);
        return (int) Math.min(Integer.MAX_VALUE, safe);
    }

    private static int grassPrefetchDistanceSq(int viewDistanceSq) {
        if (viewDistanceSq <= 0) return 0;
        long drawRadius = Mth.ceil(Math.sqrt(conservativeGrassDrawDistanceSq(viewDistanceSq)));
        long prefetchRadius = drawRadius + 48L;
        long distanceSq = prefetchRadius * prefetchRadius;
        return (int) Math.min(Integer.MAX_VALUE, distanceSq);
    }

    private static int desiredResidentChunkCapacity(int chunkRadius) {
        int side = 2 * (chunkRadius + 1) + 1;
        int chunks = side * side;
        return Mth.clamp(chunks, MAX_ENTRIES_FALLBACK, 68 * 68);
    }

    private static void refreshDesiredChunks(Level level, int camChunkX, int camChunkZ, int chunkRadius, int viewDistanceSq) {
        boolean profiling = ProfilerCounters.isEnabled();
        long start = profiling ? System.nanoTime() : 0L;
        int evictedCount = 0;
        int minChunkX = camChunkX - chunkRadius;
        int maxChunkX = camChunkX + chunkRadius;
        int minChunkZ = camChunkZ - chunkRadius;
        int maxChunkZ = camChunkZ + chunkRadius;
        var it = CHUNK_CACHE.long2ObjectEntrySet().fastIterator();
        while (it.hasNext()) {
            var e = it.next();
            long key = e.getLongKey();
            int cx = chunkX(key);
            int cz = chunkZ(key);
            if (cx < minChunkX || cx > maxChunkX || cz < minChunkZ || cz > maxChunkZ
                || !chunkCanIntersectView(cx, cz, camChunkX, camChunkZ, viewDistanceSq)) {
                GrassChunkEntry entry = e.getValue();
                if (hasInstances(entry)) residentInstanceCount -= entry.count;
                unwatchSurfaceEntry(entry);
                unaccountSampleMode(entry);
                releaseEntry(entry);
                it.remove();
                QUEUED_CHUNKS.remove(key);
                SURFACE_DEFER_COUNTS.remove(key);
                clearScanFailureState(key);
                evictedCount++;
                }
            }
        if (evictedCount > 0) compactReleasedSortedResidents();
        LongOpenHashSet retainedPending = PENDING_CHUNK_KEYS;
        retainedPending.clear();
        for (LongIterator it2 = QUEUED_CHUNKS.iterator(); it2.hasNext();) {
            long key = it2.nextLong();
            int cx = chunkX(key);
            int cz = chunkZ(key);
            if (cx < minChunkX || cx > maxChunkX || cz < minChunkZ || cz > maxChunkZ
                || !chunkCanIntersectView(cx, cz, camChunkX, camChunkZ, viewDistanceSq)) continue;
            if (ClientChunkAccess.getLoadedFullChunk(level, cx, cz) == null) continue;
            retainedPending.add(key);
            }
        for (LongIterator it3 = BLOCK_SCAN_TASKS.keySet().iterator(); it3.hasNext();) {
            long key = it3.nextLong();
            int cx = chunkX(key);
            int cz = chunkZ(key);
            if (cx < minChunkX || cx > maxChunkX || cz < minChunkZ || cz > maxChunkZ
                || !chunkCanIntersectView(cx, cz, camChunkX, camChunkZ, viewDistanceSq)) continue;
            if (ClientChunkAccess.getLoadedFullChunk(level, cx, cz) == null) continue;
            retainedPending.add(key);
            }
        clearPendingBlockScans();
        for (LongIterator it4 = SURFACE_DEFER_COUNTS.keySet().iterator(); it4.hasNext();) {
            if (!retainedPending.contains(it4.nextLong())) it4.remove();
            }
        int retainedPendingCount = retainedPending.size();
        SCAN_QUEUE.clear();
        ENTERING_CHUNK_QUEUE.clear();
        SURFACE_RETRY_QUEUE.clear();
        SURFACE_POST_FRAME_RETRY_QUEUE.clear();
        SURFACE_VISIBLE_RETRY_QUEUE.clear();
        SURFACE_UPGRADE_QUEUE.clear();
        SURFACE_RETRY_KEYS.clear();
        SURFACE_URGENT_RETRY_KEYS.clear();
        SURFACE_VISIBLE_RETRY_KEYS.clear();
        ENTERING_CHUNK_KEYS.clear();
        QUEUED_CHUNKS.clear();
        for (int r = 0; r <= chunkRadius; r++) {
            for (int dx = -r; dx <= r; dx++) {
                int cx = camChunkX + dx;
                enqueueIfNeeded(level, cx, camChunkZ - r, camChunkX, camChunkZ, viewDistanceSq, retainedPending);
                if (r != 0) enqueueIfNeeded(level, cx, camChunkZ + r, camChunkX, camChunkZ, viewDistanceSq, retainedPending);
            }
            for (int dz = -r + 1; dz < r; dz++) {
                int cz = camChunkZ + dz;
                enqueueIfNeeded(level, camChunkX - r, cz, camChunkX, camChunkZ, viewDistanceSq, retainedPending);
                if (r != 0) enqueueIfNeeded(level, camChunkX + r, cz, camChunkX, camChunkZ, viewDistanceSq, retainedPending);
            }
        }
        if (profiling) {
            ProfilerCounters.addTime("grass.phase.refreshDesired", System.nanoTime() - start);
            ProfilerCounters.inc("grass.refresh.calls");
            ProfilerCounters.add("grass.refresh.evicted", evictedCount);
            ProfilerCounters.add("grass.refresh.retainedPending", retainedPendingCount);
            ProfilerCounters.add("grass.refresh.queued", SCAN_QUEUE.size());
        }
    }

    private static void updateDesiredChunksIncrementally(
        Level level, int oldCamChunkX, int oldCamChunkZ, int newCamChunkX, int newCamChunkZ,
        int chunkRadius, int viewDistanceSq) {
        boolean profiling = ProfilerCounters.isEnabled();
        long start = profiling ? System.nanoTime() : 0L;
        int removedDesiredCount = 0;
        int evictedCount = 0;
        int enqueuedCount = 0;
        int minChunkZ = Math.min(oldCamChunkZ - chunkRadius, newCamChunkZ - chunkRadius);
        int maxChunkZ = Math.max(oldCamChunkZ + chunkRadius, newCamChunkZ + chunkRadius);

        for (int cz = minChunkZ; cz <= maxChunkZ; cz++) {
            int oldHalfWidth = desiredWindowHalfWidthAtRow(oldCamChunkZ, cz, chunkRadius, viewDistanceSq);
            int newHalfWidth = desiredWindowHalfWidthAtRow(newCamChunkZ, cz, chunkRadius, viewDistanceSq);
            int oldMinChunkX = oldCamChunkX - oldHalfWidth;
            int oldMaxChunkX = oldCamChunkX + oldHalfWidth;
            int newMinChunkX = newCamChunkX - newHalfWidth;
            int newMaxChunkX = newCamChunkX + newHalfWidth;

            if (oldHalfWidth >= 0) {
                if (newHalfWidth < 0) {
                    removedDesiredCount += oldMaxChunkX - oldMinChunkX + 1;
                    evictedCount += removeDesiredRange(cz, oldMinChunkX, oldMaxChunkX);
                } else {
                    int leftEnd = Math.min(oldMaxChunkX, newMinChunkX - 1);
                    if (oldMinChunkX <= leftEnd) {
                        removedDesiredCount += leftEnd - oldMinChunkX + 1;
                        evictedCount += removeDesiredRange(cz, oldMinChunkX, leftEnd);
                    }
                    int rightStart = Math.max(oldMinChunkX, newMaxChunkX + 1);
                    if (rightStart <= oldMaxChunkX) {
                        removedDesiredCount += oldMaxChunkX - rightStart + 1;
                        evictedCount += removeDesiredRange(cz, rightStart, oldMaxChunkX);
                    }
                }
                }

            if (newHalfWidth < 0) continue;
            if (oldHalfWidth < 0) {
                enqueuedCount += enqueueEnteringRange(level, cz, newMinChunkX, newMaxChunkX);
                continue;
            }
            int leftEnd = Math.min(newMaxChunkX, oldMinChunkX - 1);
            if (newMinChunkX <= leftEnd) enqueuedCount += enqueueEnteringRange(level, cz, newMinChunkX, leftEnd);
            int rightStart = Math.max(newMinChunkX, oldMaxChunkX + 1);
            if (rightStart <= newMaxChunkX) enqueuedCount += enqueueEnteringRange(level, cz, rightStart, newMaxChunkX);
            }

        if (evictedCount > 0) compactReleasedSortedResidents();
        if (profiling) {
            ProfilerCounters.addTime("grass.phase.refreshDesired", System.nanoTime() - start);
            ProfilerCounters.inc("grass.refresh.calls");
            ProfilerCounters.inc("grass.refresh.incrementalCalls");
            ProfilerCounters.add("grass.refresh.incrementalDeparted", removedDesiredCount);
            ProfilerCounters.add("grass.refresh.evicted", evictedCount);
            ProfilerCounters.add("grass.refresh.queued", enqueuedCount);
            }
        }

    // Half-width in chunks of the desired window on the given row, or -1 when the row lies outside it.
    private static int desiredWindowHalfWidthAtRow(int camChunkZ, int chunkZ, int chunkRadius, int viewDistanceSq) {
        int dz = Math.abs(chunkZ - camChunkZ);
        if (dz > chunkRadius) return -1;

        long nearestSampleZ = (long) Math.max(0, dz - 1) << 4;
        long xSpanSq = Math.max(0, viewDistanceSq) - (nearestSampleZ * nearestSampleZ);
        if (xSpanSq < 0L) return -1;

        long nearestSampleXLimit = (long) Math.floor(Math.sqrt(xSpanSq));
        return Math.min(chunkRadius, (int) (nearestSampleXLimit >> 4) + 1);
    }

    private static int removeDesiredRange(int chunkZ, int minChunkX, int maxChunkX) {
        int evictedCount = 0;
        for (int chunkX = minChunkX; chunkX <= maxChunkX; chunkX++) {
            long key = chunkKey(chunkX, chunkZ);
            QUEUED_CHUNKS.remove(key);
            ENTERING_CHUNK_KEYS.remove(key);
            SURFACE_RETRY_KEYS.remove(key);
            SURFACE_URGENT_RETRY_KEYS.remove(key);
            SURFACE_VISIBLE_RETRY_KEYS.remove(key);
            SURFACE_DEFER_COUNTS.remove(key);
            RELIGHT_CHUNK_KEYS.remove(key);
            cancelBlockScan(key);
            clearScanFailureState(key);
            GrassChunkEntry entry = CHUNK_CACHE.remove(key);
            if (entry == null) continue;
            if (hasInstances(entry)) residentInstanceCount -= entry.count;
            unwatchSurfaceEntry(entry);
            unaccountSampleMode(entry);
            releaseEntry(entry);
            evictedCount++;
            }
        return evictedCount;
    }

    private static int enqueueEnteringRange(Level level, int chunkZ, int minChunkX, int maxChunkX) {
        int queued = 0;
        for (int chunkX = minChunkX; chunkX <= maxChunkX; chunkX++) {
            long key = chunkKey(chunkX, chunkZ);
            if (CHUNK_CACHE.containsKey(key)) continue;
            if (ClientChunkAccess.getLoadedFullChunk(level, chunkX, chunkZ) == null) continue;
            if (!QUEUED_CHUNKS.add(key)) continue;
            ENTERING_CHUNK_KEYS.add(key);
            ENTERING_CHUNK_QUEUE.enqueue(key);
            queued++;
            }
        return queued;
        }

}
