package net.mcreator.vrrwtreesandlandscape.client.instancing.render;
import com.mojang.blaze3d.systems.RenderSystem;

import it.unimi.dsi.fastutil.longs.Long2ByteOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayFIFOQueue;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import java.util.ArrayDeque;
import java.util.Arrays;

import net.mcreator.vrrwtreesandlandscape.client.instancing.compat.SurfaceNetBridge;
import net.mcreator.vrrwtreesandlandscape.client.instancing.debug.ProfilerCounters;
import net.mcreator.vrrwtreesandlandscape.client.instancing.util.ClientChunkAccess;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ProceduralGrassRenderer {
    private static final Logger LOGGER = LoggerFactory.getLogger("ProceduralGrassRenderer");
    private static final Long2ObjectOpenHashMap<GrassChunkEntry> CHUNK_CACHE = new Long2ObjectOpenHashMap<>();
    private static final LongArrayFIFOQueue SURFACE_UPGRADE_QUEUE = new LongArrayFIFOQueue();
    private static final LongOpenHashSet QUEUED_CHUNKS = new LongOpenHashSet();
    private static final Long2ObjectOpenHashMap<PendingBlockScan> BLOCK_SCAN_TASKS = new Long2ObjectOpenHashMap<>();
    private static final ArrayDeque<PendingBlockScan> BLOCK_SCAN_QUEUE = new ArrayDeque<>();
    private static final Long2ByteOpenHashMap SURFACE_DEFER_COUNTS = new Long2ByteOpenHashMap();
    private static final LongOpenHashSet RELIGHT_CHUNK_KEYS = new LongOpenHashSet();

    private static final int[] SCAN_RECORD_SCRATCH = new int[1024];
    private static final int[] SCAN_COLUMN_Y = new int[256];
    private static final float[] SCAN_COLUMN_TOP = new float[SCAN_COLUMN_Y.length];
    private static final int[] SCAN_COLUMN_TOP_SECTION = new int[SCAN_COLUMN_Y.length];
    private static final int[] SCAN_COLUMN_TOP_BLOCK_Y = new int[SCAN_COLUMN_Y.length];
    private static final boolean[] SCAN_COLUMN_FROM_SURFACE = new boolean[SCAN_COLUMN_Y.length];
    private static final QuartBiomeCache SURFACE_BIOME_CACHE = new QuartBiomeCache();
    private static volatile boolean shaderSmoothCapable;
    private static volatile boolean shaderVariantCapable;
    private static boolean scanFailureLogged;
    private static BiomeProfileRuntime biomeProfileRuntime = BiomeProfileRuntime.disabled();

    private enum SurfaceRetryPriority {
        NEAR,
        VISIBLE,
        BACKGROUND
    }

    // Moves background retries whose chunk can now affect the view into the near retry lane.
    private static void promoteVisibleBackgroundRetries(Level level, Vec3 camera, Frustum frustum, long deadline) {
        int probes = Math.min(SURFACE_UPGRADE_QUEUE.size(), 64);
        int promoted = 0;
        while (probes-- > 0 && System.nanoTime() < deadline) {
            long key = SURFACE_UPGRADE_QUEUE.dequeueLong();
            if (!ownsSurfaceRetryLane(key, SurfaceRetryPriority.BACKGROUND)) {
                continue;
            }
            int chunkX = chunkX(key);
            int chunkZ = chunkZ(key);
            LevelChunk chunk = isInsideCurrentWindow(chunkX, chunkZ)
                    ? ClientChunkAccess.getLoadedFullChunk(level, chunkX, chunkZ) : null;
            if (chunk == null) {
                claimSurfaceRetryLane(key, SurfaceRetryPriority.BACKGROUND);
                QUEUED_CHUNKS.remove(key);
                SURFACE_DEFER_COUNTS.remove(key);
                clearScanFailureState(key);
                continue;
            }
            if (grassChunkCanAffectCurrentView(chunk, camera, frustum)) {
                SURFACE_DEFER_COUNTS.put(key, (byte) 2);
                queueSurfaceRetry(key, SurfaceRetryPriority.NEAR);
                promoted++;
                continue;
            }
            SURFACE_UPGRADE_QUEUE.enqueue(key);
        }
        if (promoted > 0) {
            ProfilerCounters.add("grass.queue.backgroundPromoted", promoted);
        }
    }

    private static Boolean cachedSurfaceSectionSmoothability(LevelChunk chunk) {
        Heightmap surface = chunk.getOrCreateHeightmapUnprimed(Heightmap.Types.MOTION_BLOCKING);
        int surfaceBlockY = surface.getFirstAvailable(8, 8) - 1;
        return SurfaceNetBridge.cachedSectionSmoothability(
                SectionPos.of(chunk.getPos().x, surfaceBlockY >> 4, chunk.getPos().z));
    }

    private static boolean grassChunkCanAffectCurrentView(LevelChunk chunk, Vec3 camera, Frustum frustum) {
        int chunkX = chunk.getPos().x;
        int chunkZ = chunk.getPos().z;
        // Within 96 blocks of the chunk edge.
        if (edgeDistanceSq(chunkX, chunkZ, camera.x, camera.z) <= 9216.0) {
            return true;
        }
        if (frustum == null) {
            return false;
        }
        GrassChunkEntry cached = CHUNK_CACHE.get(chunkKey(chunkX, chunkZ));
        if (cached != null && cached.bounds != null) {
            return frustum.isVisible(cached.bounds);
        }
        int baseX = chunkX << 4;
        int baseZ = chunkZ << 4;
        return frustum.isVisible(new AABB(
                baseX - 6.0, chunk.getMinBuildHeight() - 4.0,
                baseZ - 6.0, baseX + 22.0,
                chunk.getMaxBuildHeight() + 8.0, baseZ + 22.0));
    }

    private static GrassChunkEntry scanChunkFromSurfaceNet(Level level, LevelChunk chunk, long version,
            boolean refreshDynamicLight) {
        RenderSystem.assertOnRenderThread();
        int chunkX = chunk.getPos().x;
        int chunkZ = chunk.getPos().z;
        int baseX = chunkX << 4;
        int baseZ = chunkZ << 4;
        int[] records = SCAN_RECORD_SCRATCH;
        BiomeProfileRuntime profileRuntime = biomeProfileRuntime;
        QuartBiomeCache biomeCache = SURFACE_BIOME_CACHE;
        if (profileRuntime.enabled()) {
            biomeCache.reset(profileRuntime, chunk);
        }
        int count = 0;
        int lowestY = Integer.MAX_VALUE;
        int highestY = Integer.MIN_VALUE;
        BlockPos.MutableBlockPos relightPos = refreshDynamicLight ? new BlockPos.MutableBlockPos() : null;
        BlockPos.MutableBlockPos authorityPos = new BlockPos.MutableBlockPos();
        Arrays.fill(SCAN_COLUMN_Y, Integer.MIN_VALUE);
        Arrays.fill(SCAN_COLUMN_FROM_SURFACE, false);

        // With ownership v2, record the motion-blocking top block of every column.
        boolean ownershipV2 = SurfaceNetBridge.grassOwnershipAvailable();
        if (ownershipV2) {
            Heightmap topSurface = chunk.getOrCreateHeightmapUnprimed(Heightmap.Types.MOTION_BLOCKING);
            for (int localX = 0; localX < 16; localX++) {
                for (int localZ = 0; localZ < 16; localZ++) {
                    int column = localX << 4 | localZ;
                    int topBlockY = topSurface.getFirstAvailable(localX, localZ) - 1;
                    SCAN_COLUMN_TOP_BLOCK_Y[column] = topBlockY;
                    SCAN_COLUMN_TOP_SECTION[column] = topBlockY >> 4;
                }
            }
        }
        int minSection = level.getMinSection();
        int maxSection = level.getMaxSection();
        for (int sectionY = maxSection - 1; sectionY >= minSection; sectionY--) {
            int[][] publication = ownershipV2 ? SurfaceNetBridge.getSectionGrassPublicationV2(chunkX, sectionY, chunkZ) : null;
            int[] cells = publication != null && publication.length > 0 ? publication[0] :
                    ownershipV2 ? null : SurfaceNetBridge.getSectionGrassCells(chunkX, sectionY, chunkZ);
            int[] ownership = publication != null && publication.length > 1 && publication[1] != null
                    && publication[1].length == 8 ? publication[1] : null;
            int[] ownershipY = publication != null && publication.length > 2 && publication[2] != null
                    && publication[2].length == 32 ? publication[2] : null;
            if (ownershipY == null) {
                ownership = null;
            }
            if ((cells == null || cells.length == 0) && ownership == null) {
                continue;
            }
            int sectionMinY = sectionY << 4;
            for (int i = 0; cells != null && i + 2 < cells.length; i += 3) {
                int packedPosition = cells[i];
                int localX = packedPosition & 15;
                int localZ = packedPosition >> 4 & 15;
                int column = localX << 4 | localZ;
                if (ownership != null) {
                    int yShift = (column & 7) << 2;
                    int substrateY = sectionMinY + (ownershipY[column >>> 3] >>> yShift & 0xF);
                    if (SCAN_COLUMN_TOP_SECTION[column] != sectionY
                            || SCAN_COLUMN_TOP_BLOCK_Y[column] != substrateY
                            || (ownership[column >>> 5] & 1 << (column & 31)) == 0
                            || SCAN_COLUMN_FROM_SURFACE[column]) {
                        continue;
                    }
                } else if (SCAN_COLUMN_Y[column] != Integer.MIN_VALUE) {
                    continue;
                }
                float surfaceY = sectionMinY + ((packedPosition >> 8) & 0x7FF) * 0.007874016F;
                int blockY = Mth.floor(surfaceY);
                int profileY = ownership != null ? SCAN_COLUMN_TOP_BLOCK_Y[column] : Mth.floor(surfaceY - 1.0E-4F);
                int topOffsetByte = Mth.clamp(Math.round((surfaceY - blockY) * 127.0F), 1, 254);
                int packedSlopeLight = cells[i + 1];
                int slopeXByte = packedSlopeLight & 0xFF;
                int slopeZByte = (packedSlopeLight >> 8) & 0xFF;
                int blockLight = (packedSlopeLight >> 16) & 15;
                int skyLight = (packedSlopeLight >> 20) & 15;
                float surfaceTop = surfaceY - blockY;
                SCAN_COLUMN_Y[column] = blockY;
                SCAN_COLUMN_TOP[column] = surfaceTop;
                GrassBiomeProfiles.ResolvedProfile profile = profileRuntime.enabled()
                        ? biomeCache.resolve(baseX + localX, profileY, baseZ + localZ) : null;
                if (markSurfaceAuthorityAndAccept(SCAN_COLUMN_FROM_SURFACE, column, profile,
                        baseX + localX, profileY, baseZ + localZ)) {
                    if (relightPos != null) {
                        relightPos.set(baseX + localX, profileY + 1, baseZ + localZ);
                        blockLight = level.getBrightness(LightLayer.BLOCK, relightPos);
                        skyLight = level.getBrightness(LightLayer.SKY, relightPos);
                    }
                    float light = skyOnlyLight(skyLight);
                    float legacyLight = combinedLight(skyLight, blockLight);
                    int tint = cells[i + 2] & 0x00FFFFFF;
                    int variant;
                    if (profile != null) {
                        tint = profile.applyTintMultiplier(tint);
                        variant = profileRuntime.layerForSuffix(profile.pickSuffix(
                                GrassBiomeProfiles.variantSalt(profile, baseX + localX, profileY, baseZ + localZ)));
                    } else {
                        variant = selectGrassVariant(tint, baseX + localX, baseZ + localZ);
                    }
                    int offset = count * 4;
                    records[offset] = shaderVariantCapable ? packInstanceX(baseX + localX, variant) : baseX + localX;
                    records[offset + 2] = baseZ + localZ;
                    if (shaderSmoothCapable) {
                        records[offset + 1] = blockY & 0xFFFF | slopeXByte << 16 | slopeZByte << 24;
                        records[offset + 3] = packCellColor(tint, light, blockLight) & 0x003FFFFF | topOffsetByte << 24;
                    } else {
                        records[offset + 1] = blockY;
                        records[offset + 3] = applyLight(tint, legacyLight);
                    }
                    count++;
                    lowestY = Math.min(lowestY, blockY);
                    highestY = Math.max(highestY, blockY);
                    if (count >= 256) {
                        break;
                    }
                }
            }
            if (ownership != null) {
                for (int word = 0; word < ownership.length; word++) {
                    int bits = ownership[word];
                    while (bits != 0) {
                        int bit = Integer.numberOfTrailingZeros(bits);
                        int column = word << 5 | bit;
                        int yShift = (column & 7) << 2;
                        int substrateY = sectionMinY + (ownershipY[column >>> 3] >>> yShift & 0xF);
                        if (SCAN_COLUMN_TOP_SECTION[column] == sectionY
                                && SCAN_COLUMN_TOP_BLOCK_Y[column] == substrateY) {
                            if (!SCAN_COLUMN_FROM_SURFACE[column]) {
                                int localX = column >>> 4;
                                int localZ = column & 15;
                                authorityPos.set(baseX + localX, substrateY, baseZ + localZ);
                                if (chunk.getBlockState(authorityPos).is(Blocks.GRASS_BLOCK)) {
                                    ProfilerCounters.inc("grass.coverage.falseNoGrassAuthority");
                                    bits &= bits - 1;
                                    continue;
                                }
                            }
                            SCAN_COLUMN_FROM_SURFACE[column] = true;
                        }
                        bits &= bits - 1;
                    }
                }
            }
            if (count >= 256) {
                break;
            }
        }
        // Discard the gather if the surface snapshot changed while it was read.
        if (SurfaceNetBridge.getChunkGrassVersion(chunkX, chunkZ) != version) {
            count = 0; lowestY = Integer.MAX_VALUE; highestY = Integer.MIN_VALUE;
            Arrays.fill(SCAN_COLUMN_Y, Integer.MIN_VALUE);
            Arrays.fill(SCAN_COLUMN_FROM_SURFACE, false);
        }
        int authoritativeColumns = 0;
        if (ownershipV2) {
            for (boolean authoritative : SCAN_COLUMN_FROM_SURFACE) {
                if (authoritative) {
                    authoritativeColumns++;
                }
            }
        }
        if (ownershipV2 && authoritativeColumns == 256) {
            GrassChunkEntry complete = count == 0 ? GrassChunkEntry.empty(chunkX, chunkZ) : new GrassChunkEntry(chunkX, chunkZ,
                    Arrays.copyOf(records, count * 4), count,
                    createChunkBounds(baseX, baseZ, lowestY, highestY));
            complete.grassCellVersion = version;
            complete.surfaceNetSource = true;
            ProfilerCounters.inc("grass.coverage.fullSurfaceAuthority");
            return complete;
        }
        if (ownershipV2) {
            ProfilerCounters.add("grass.coverage.authoritativeColumns", authoritativeColumns);
            ProfilerCounters.inc("grass.coverage.partialSurfaceGathers");
        }
        // Without full surface authority, a resumable block scan completes the chunk.
        queueBlockScan(chunk, count, lowestY, highestY, true, version, true, false);
        return null;
    }

    private static GrassChunkEntry scanChunk(Level level, LevelChunk chunk, boolean surfaceCellsEnabled,
            long fallbackVersion, boolean refreshDynamicLight) {
        if (surfaceCellsEnabled && fallbackVersion != 0L) {
            return scanChunkFromSurfaceNet(level, chunk, fallbackVersion, refreshDynamicLight);
        }
        queueBlockScan(chunk, 0, Integer.MAX_VALUE, Integer.MIN_VALUE, false, fallbackVersion, false, surfaceCellsEnabled);
        return null;
    }

    private static void queueBlockScan(LevelChunk chunk, int initialCount, int initialLowestY,
            int initialHighestY, boolean preserveSurface, long version, boolean surfaceNetSource,
            boolean surfaceUpgradeCandidate) {
        RenderSystem.assertOnRenderThread();
        long key = chunkKey(chunk.getPos().x, chunk.getPos().z);
        if (BLOCK_SCAN_TASKS.containsKey(key)) {
            return;
        }
        if (BLOCK_SCAN_TASKS.size() >= 16) {
            queueSurfaceRetry(key, SurfaceRetryPriority.NEAR);
            ProfilerCounters.inc("grass.blockScan.capacityDefers");
            return;
        }
        PendingBlockScan task = new PendingBlockScan(chunk, initialCount, initialLowestY, initialHighestY,
                preserveSurface, version, surfaceNetSource, surfaceUpgradeCandidate);
        BLOCK_SCAN_TASKS.put(key, task);
        BLOCK_SCAN_QUEUE.addLast(task);
        ProfilerCounters.inc("grass.blockScan.queued");
    }

    private static void processPendingBlockScans(Level level, long deadline, boolean profileStats) {
        RenderSystem.assertOnRenderThread();
        int tokens = BLOCK_SCAN_QUEUE.size();
        while (tokens-- > 0 && System.nanoTime() < deadline) {
            PendingBlockScan task = BLOCK_SCAN_QUEUE.removeFirst();
            if (BLOCK_SCAN_TASKS.get(task.key) != task) {
                continue;
            }
            if (!isInsideCurrentWindow(task.chunkX, task.chunkZ)) {
                BLOCK_SCAN_TASKS.remove(task.key);
                continue;
            }
            LevelChunk chunk = ClientChunkAccess.getLoadedFullChunk(level, task.chunkX, task.chunkZ);
            if (chunk == null) {
                BLOCK_SCAN_TASKS.remove(task.key);
                continue;
            }
            if (chunk != task.chunk) {
                BLOCK_SCAN_TASKS.remove(task.key);
                queueChunk(task.key, true);
                continue;
            }
            if (task.isStale()) {
                BLOCK_SCAN_TASKS.remove(task.key);
                queueChunk(task.key, true);
                ProfilerCounters.inc("grass.biome.staleTasks");
                continue;
            }
            long sliceStart = profileStats ? System.nanoTime() : 0L;
            long traversedBefore = task.traversedBlocks;
            long haloQueriesBefore = task.haloQueries;
            long haloMissesBefore = task.haloMisses;
            long boundaryBefore = task.slopeBoundaryCells;
            long slopeSaturatedBefore = task.slopeSaturatedAxes;
            long topSaturatedBefore = task.topOffsetSaturations;
            try {
                boolean complete = task.advance(level, deadline);
                if (!complete) {
                    BLOCK_SCAN_QUEUE.addLast(task);
                    continue;
                }
                BLOCK_SCAN_TASKS.remove(task.key);
                if (task.surfaceNetSource && task.version != 0L
                        && SurfaceNetBridge.getChunkGrassVersion(task.chunkX, task.chunkZ) != task.version) {
                    queueSurfaceRetry(task.key, SurfaceRetryPriority.NEAR);
                    ProfilerCounters.inc("grass.blockScan.staleSurfaceVersion");
                    continue;
                }
                GrassChunkEntry entry = task.finish();
                if (!installChunkEntry(task.key, entry)) {
                    queueSurfaceRetry(task.key, SurfaceRetryPriority.NEAR);
                    watchSurfaceEntry(CHUNK_CACHE.get(task.key));
                } else {
                    RELIGHT_CHUNK_KEYS.remove(task.key);
                    clearScanFailureState(task.key);
                }
                ProfilerCounters.inc("grass.scan.blockFallbackJobs");
            } catch (RuntimeException failure) {
                BLOCK_SCAN_TASKS.remove(task.key);
                queueSurfaceRetry(task.key, SurfaceRetryPriority.NEAR);
                ProfilerCounters.inc("grass.scanFailureRetries");
                if (!scanFailureLogged) {
                    scanFailureLogged = true;
                    LOGGER.error("[Grass] Resumable client-chunk fallback failed", failure);
                }
            } finally {
                task.publishProfilerDelta(traversedBefore, haloQueriesBefore, haloMissesBefore,
                        boundaryBefore, slopeSaturatedBefore, topSaturatedBefore);
                if (profileStats) {
                    ProfilerCounters.addTime("grass.scan.blockFallback", System.nanoTime() - sliceStart);
                    ProfilerCounters.inc("grass.scan.blockFallbackSlices");
                }
            }
        }
    }

}
