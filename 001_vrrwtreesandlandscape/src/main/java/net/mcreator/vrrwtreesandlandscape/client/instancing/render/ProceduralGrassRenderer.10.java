package net.mcreator.vrrwtreesandlandscape.client.instancing.render;

import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.systems.RenderSystem;
import java.util.Arrays;

import net.mcreator.vrrwtreesandlandscape.client.instancing.compat.SurfaceNetBridge;
import net.mcreator.vrrwtreesandlandscape.client.instancing.debug.ProfilerCounters;
import net.mcreator.vrrwtreesandlandscape.client.instancing.util.ClientChunkAccess;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;

public final class ProceduralGrassRenderer {

    private static final int[] SCAN_RECORD_SCRATCH = new int[256 * 4];

    private static final int[] SCAN_COLUMN_Y = new int[256];

    private static final int[] SCAN_COLUMN_COLOR = new int[256];

    private static final int[] SCAN_COLUMN_TORCH = new int[256];

    private static final float[] SCAN_COLUMN_TOP = new float[256];

    private static final boolean[] SCAN_COLUMN_FROM_SURFACE = new boolean[256];

    private static volatile boolean shaderSmoothCapable;

    private static volatile boolean shaderVariantCapable;

    private static BiomeProfileRuntime biomeProfileRuntime = BiomeProfileRuntime.disabled();

    private static final class GrassChunkEntry {

        final int chunkX;

        final int chunkZ;

        final int[] records;

        final int count;

        final AABB bounds;

        final int frustumPhase;

        int gpuSlot = -1;

        double sortDistanceSq;

        double drawDistanceSq;

        boolean frustumVisible;

        boolean frustumEverTested;

        long grassCellVersion;

        boolean surfaceUpgradeCandidate;

        boolean surfaceNetSource;

        boolean blockFallbackSource;

        boolean surfaceWatchQueued;

        GrassChunkEntry(int chunkX, int chunkZ, int[] records, int count, AABB bounds) {
            this.chunkX = chunkX;
            this.chunkZ = chunkZ;
            this.records = records;
            this.count = count;
            this.bounds = bounds;
            this.frustumPhase = (chunkX ^ (chunkZ << 1)) & 3;
        }

        static GrassChunkEntry empty(int chunkX, int chunkZ) {
            return new GrassChunkEntry(chunkX, chunkZ, new int[0], 0, null);
        }
    }

    private enum SurfaceRetryPriority {

        NEAR,

        VISIBLE,

        BACKGROUND
    }

    private record ShaderBindings(
            ShaderInstance shader,
            Uniform camera,
            Uniform cameraBlockX,
            Uniform cameraBlockZ,
            Uniform time,
            int viewDistanceSq,
            int waveDistanceSq,
            int lodDistanceSq,
            int width,
            int height,
            int windStrength,
            int windSpeed,
            int physicalPlanes,
            int planeBandContract,
            int bladesPerBlock,
            int density,
            int amountMultiplier,
            int colorVariation,
            int alphaCutoff,
            int smoothLod,
            int lodFadeStartSq,
            int waveFadeStartSq,
            int viewFadeStartSq,
            int farTexDistanceSq,
            int farTexFadeStartSq,
            int slopeTilt,
            int dayFactor,
            int colorSpread,
            int colorWarmth,
            int tipWarmth,
            int grassVariantCount,
            int coverageMode
    ) {

        boolean allStaticLocationsValid() {
            return viewDistanceSq >= 0
                    && waveDistanceSq >= 0
                    && lodDistanceSq >= 0
                    && width >= 0
                    && height >= 0
                    && windStrength >= 0
                    && windSpeed >= 0
                    && physicalPlanes >= 0
                    && bladesPerBlock >= 0
                    && density >= 0
                    && colorVariation >= 0
                    && alphaCutoff >= 0;
        }

        boolean smoothCapable() {
            return smoothLod >= 0
                    && lodFadeStartSq >= 0
                    && waveFadeStartSq >= 0
                    && viewFadeStartSq >= 0
                    && slopeTilt >= 0
                    && dayFactor >= 0
                    && colorSpread >= 0
                    && colorWarmth >= 0
                    && tipWarmth >= 0;
        }

        boolean variantCapable() {
            return grassVariantCount >= 0;
        }

        boolean amountCapable() {
            return amountMultiplier >= 0;
        }
    }

    private static final class PendingBlockScan {

        private static final int PHASE_GATHER = 0;

        private static final int PHASE_HALO = 1;

        private static final int PHASE_EMIT = 2;

        private static final int PHASE_COMPLETE = 3;

        private static final int HALO_SIZE = 18;

        final long key;

        final int chunkX;

        final int chunkZ;

        final int baseX;

        final int baseZ;

        final LevelChunk chunk;

        final Heightmap heightmap;

        final BlockPos.MutableBlockPos samplePos = new BlockPos.MutableBlockPos();

        final BlockPos.MutableBlockPos sampleAbove = new BlockPos.MutableBlockPos();

        final int[] records = new int[256 * 4];

        final int[] columnY = new int[256];

        final int[] columnColor = new int[256];

        final int[] columnTorch = new int[256];

        final byte[] columnVariant = new byte[256];

        final float[] columnTop = new float[256];

        final boolean[] fromSurface = new boolean[256];

        final boolean[] emitRecord = new boolean[256];

        final int[] quadTint = new int[16];

        final float[] slopeTop = new float[HALO_SIZE * HALO_SIZE];

        final BiomeProfileRuntime profileRuntime;

        final QuartBiomeCache biomeCache;

        final long scanConfigSerial;

        final long atlasLayoutSerial;

        final boolean packedLayout;

        final boolean variantLayout;

        final boolean followSmooth;

        final boolean slopeTilt;

        final long version;

        final boolean surfaceNetSource;

        final boolean surfaceUpgradeCandidate;

        int count;

        int lowestY;

        int highestY;

        int phase = PHASE_GATHER;

        int cursor;

        long traversedBlocks;

        long haloQueries;

        long haloMisses;

        long slopeBoundaryCells;

        long slopeSaturatedAxes;

        long topOffsetSaturations;

        PendingBlockScan(
                LevelChunk chunk,
                int initialCount,
                int initialLowestY,
                int initialHighestY,
                boolean preserveSurface,
                long version,
                boolean surfaceNetSource,
                boolean surfaceUpgradeCandidate
        ) {
            this.chunk = chunk;
            this.heightmap = chunk.getOrCreateHeightmapUnprimed(Heightmap.Types.MOTION_BLOCKING);
            this.chunkX = chunk.getPos().x;
            this.chunkZ = chunk.getPos().z;
            this.key = chunkKey(chunkX, chunkZ);
            this.baseX = chunkX << 4;
            this.baseZ = chunkZ << 4;
            this.count = initialCount;
            this.lowestY = initialLowestY;
            this.highestY = initialHighestY;
            this.version = version;
            this.surfaceNetSource = surfaceNetSource;
            this.surfaceUpgradeCandidate = surfaceUpgradeCandidate;
            this.profileRuntime = biomeProfileRuntime;
            this.biomeCache = new QuartBiomeCache();
            if (profileRuntime.enabled()) {
                biomeCache.reset(profileRuntime, chunk);
            }
            this.scanConfigSerial = FrameConfigCache.grassScanSerial();
            this.atlasLayoutSerial = GrassCoverageTexture.loadedLayoutSerial();
            this.packedLayout = shaderSmoothCapable;
            this.variantLayout = shaderVariantCapable;
            this.followSmooth = packedLayout
                    && FrameConfigCache.grassFollowSmoothTerrain
                    && SurfaceNetBridge.available();
            this.slopeTilt = followSmooth && FrameConfigCache.grassSlopeTilt > 0.0F;
            Arrays.fill(columnY, Integer.MIN_VALUE);
            Arrays.fill(quadTint, Integer.MIN_VALUE);
            Arrays.fill(slopeTop, Float.NaN);

            if (preserveSurface) {
                System.arraycopy(SCAN_RECORD_SCRATCH, 0, records, 0, initialCount * 4);
                System.arraycopy(SCAN_COLUMN_Y, 0, columnY, 0, 256);
                System.arraycopy(SCAN_COLUMN_COLOR, 0, columnColor, 0, 256);
                System.arraycopy(SCAN_COLUMN_TORCH, 0, columnTorch, 0, 256);
                System.arraycopy(SCAN_COLUMN_TOP, 0, columnTop, 0, 256);
                System.arraycopy(SCAN_COLUMN_FROM_SURFACE, 0, fromSurface, 0, 256);

                for (int localX = 0; localX < 16; localX++) {
                    for (int localZ = 0; localZ < 16; localZ++) {
                        int column = (localX << 4) | localZ;
                        if (columnY[column] != Integer.MIN_VALUE) {
                            slopeTop[haloIndex(localX, localZ)] = columnY[column] + columnTop[column];
                        }
                    }
                }
            }
        }

        boolean isStale() {
            return scanConfigSerial != FrameConfigCache.grassScanSerial()
                    || atlasLayoutSerial != GrassCoverageTexture.loadedLayoutSerial()
                    || profileRuntime != biomeProfileRuntime
                    || packedLayout != shaderSmoothCapable
                    || variantLayout != shaderVariantCapable;
        }

        boolean advance(Level level, long deadline) {
            RenderSystem.assertOnRenderThread();
            Object smoothBatch = null;
            if (followSmooth && phase <= PHASE_HALO) {
                smoothBatch = SurfaceNetBridge.beginBatch(level);
            }
            try {
                int processed = 0;
                while (phase != PHASE_COMPLETE && System.nanoTime() < deadline) {
                    int limit = phase == PHASE_EMIT
                            ? 64
                            : 16;
                    if (processed >= limit) {
                        break;
                    }

                    if (phase == PHASE_GATHER) {
                        gatherColumn(level, smoothBatch, cursor++);
                        processed++;
                        if (cursor == 256) {
                            phase = slopeTilt ? PHASE_HALO : PHASE_EMIT;
                            cursor = 0;
                        }
                    } else if (phase == PHASE_HALO) {
                        gatherHalo(level, smoothBatch, cursor++);
                        processed++;
                        // four 16-cell edges around the chunk
                        if (cursor == 64) {
                            phase = PHASE_EMIT;
                            cursor = 0;
                        }
                    } else {
                        emitColumn(cursor++);
                        processed++;
                        if (cursor == 256) {
                            phase = PHASE_COMPLETE;
                        }
                    }
                }
            } finally {
                if (smoothBatch != null) {
                    SurfaceNetBridge.endBatch(smoothBatch);
                }
            }
            return phase == PHASE_COMPLETE;
        }

        private void gatherColumn(Level level, Object smoothBatch, int column) {
            if (fromSurface[column]) {
                return;
            }
            int localX = column >>> 4;
            int localZ = column & 15;
            int worldX = baseX + localX;
            int worldZ = baseZ + localZ;
            int surfaceY = heightmap.getFirstAvailable(localX, localZ);
            int minCandidateY = Math.max(level.getMinBuildHeight(), surfaceY - 64);

            for (int y = surfaceY - 1; y >= minCandidateY; y--) {
                traversedBlocks++;
                samplePos.set(worldX, y, worldZ);
                BlockState state = chunk.getBlockState(samplePos);
                if (state.is(Blocks.GRASS_BLOCK)) {
                    sampleAbove.set(worldX, y + 1, worldZ);
                    BlockState aboveState = chunk.getBlockState(sampleAbove);
                    if (isGrassPassThrough(aboveState)) {
                        float top = 1.0F;
                        if (smoothBatch != null) {
                            float smoothTop = sampleSmoothTop(smoothBatch, state, aboveState, worldX, y, worldZ);
                            if (!Float.isNaN(smoothTop)) {
                                top = smoothTop;
                            }
                        }
                        columnY[column] = y;
                        columnTop[column] = top;
                        slopeTop[haloIndex(localX, localZ)] = y + top;
                        GrassBiomeProfiles.ResolvedProfile profile = profileRuntime.enabled()
                                ? biomeCache.resolve(worldX, y, worldZ)
                                : null;
                        if (profile != null && !acceptBiomeProfile(profile, worldX, y, worldZ)) {
                            emitRecord[column] = false;
                            break;
                        }
                        int quad = ((localX >> 2) << 2) | (localZ >> 2);
                        int tint = quadTint[quad];
                        if (tint == Integer.MIN_VALUE) {
                            tint = Minecraft.getInstance()
                                    .getBlockColors()
                                    .getColor(state, level, samplePos, 0);
                            if (tint < 0) {
                                tint = 7257414;
                            }
                            quadTint[quad] = tint;
                        }
                        if (profile != null) {
                            tint = profile.applyTintMultiplier(tint);
                        }
                        int blockLight = level.getBrightness(LightLayer.BLOCK, sampleAbove);
                        int skyLight = level.getBrightness(LightLayer.SKY, sampleAbove);
                        columnColor[column] = packCellColor(tint, skyOnlyLight(skyLight), blockLight);
                        columnVariant[column] = (byte) (profile != null
                                ? profileRuntime.layerForSuffix(profile.pickSuffix(
                                GrassBiomeProfiles.variantSalt(profile, worldX, y, worldZ)
                        ))
                                : selectGrassVariant(tint, worldX, worldZ));
                        columnTorch[column] = blockLight;
                        emitRecord[column] = true;
                        lowestY = Math.min(lowestY, y);
                        highestY = Math.max(highestY, y);
                    }
                    break;
                }
                if (!isGrassPassThrough(state)) {
                    break;
                }
            }
        }

        private void gatherHalo(Level level, Object smoothBatch, int haloCursor) {
            int localX;
            int localZ;
            if (haloCursor < 16) {
                localX = -1;
                localZ = haloCursor;
            } else if (haloCursor < 32) {
                localX = 16;
                localZ = haloCursor - 16;
            } else if (haloCursor < 48) {
                localX = haloCursor - 32;
                localZ = -1;
            } else {
                localX = haloCursor - 48;
                localZ = 16;
            }
            haloQueries++;

            int worldX = baseX + localX;
            int worldZ = baseZ + localZ;
            int targetChunkX = worldX >> 4;
            int targetChunkZ = worldZ >> 4;
            LevelChunk target = ClientChunkAccess.getLoadedFullChunk(level, targetChunkX, targetChunkZ);
            if (target == null) {
                haloMisses++;
                return;
            }
            Heightmap surface = target.getOrCreateHeightmapUnprimed(Heightmap.Types.MOTION_BLOCKING);
            int targetLocalX = worldX & 15;
            int targetLocalZ = worldZ & 15;
            int surfaceY = surface.getFirstAvailable(targetLocalX, targetLocalZ);
            int minCandidateY = Math.max(level.getMinBuildHeight(), surfaceY - 64);
            for (int y = surfaceY - 1; y >= minCandidateY; y--) {
                traversedBlocks++;
                samplePos.set(worldX, y, worldZ);
                BlockState state = target.getBlockState(samplePos);
                if (state.is(Blocks.GRASS_BLOCK)) {
                    sampleAbove.set(worldX, y + 1, worldZ);
                    BlockState aboveState = target.getBlockState(sampleAbove);
                    if (isGrassPassThrough(aboveState)) {
                        float top = 1.0F;
                        if (smoothBatch != null) {
                            float smoothTop = sampleSmoothTop(smoothBatch, state, aboveState, worldX, y, worldZ);
                            if (!Float.isNaN(smoothTop)) {
                                top = smoothTop;
                            }
                        }
                        slopeTop[haloIndex(localX, localZ)] = y + top;
                        return;
                    }
                    break;
                }
                if (!isGrassPassThrough(state)) {
                    break;
                }
            }
            haloMisses++;
        }

        private void emitColumn(int column) {
            if (fromSurface[column] || !emitRecord[column]) {
                return;
            }
            int y = columnY[column];
            if (y == Integer.MIN_VALUE) {
                return;
            }

            int localX = column >>> 4;
            int localZ = column & 15;
            int rawTop = Math.round(columnTop[column] * 127.0F);
            if (rawTop < 1 || rawTop > 254) {
                topOffsetSaturations++;
            }
            int topOffsetByte = Mth.clamp(rawTop, 1, 254);

            int slopeXByte = 0;
            int slopeZByte = 0;
            if (slopeTilt) {
                float center = y + columnTop[column];
                float west = haloAbsoluteTop(localX - 1, localZ, center);
                float east = haloAbsoluteTop(localX + 1, localZ, center);
                float north = haloAbsoluteTop(localX, localZ - 1, center);
                float south = haloAbsoluteTop(localX, localZ + 1, center);
                float slopeX = (west - east) * 0.5F;
                float slopeZ = (north - south) * 0.5F;
                if (Math.abs(slopeX) > 1.0F) {
                    slopeSaturatedAxes++;
                }
                if (Math.abs(slopeZ) > 1.0F) {
                    slopeSaturatedAxes++;
                }
                slopeXByte = Mth.clamp(Math.round(slopeX * 127.0F), -127, 127) & 0xFF;
                slopeZByte = Mth.clamp(Math.round(slopeZ * 127.0F), -127, 127) & 0xFF;
                if (localX == 0 || localX == 15 || localZ == 0 || localZ == 15) {
                    slopeBoundaryCells++;
                }
            }

            int offset = count * 4;
            records[offset] = variantLayout
                    ? packInstanceX(
                    baseX + localX,
                    Byte.toUnsignedInt(columnVariant[column])
            )
                    : baseX + localX;
            records[offset + 2] = baseZ + localZ;
            if (packedLayout) {
                // y in the low 16 bits, signed slope bytes above; color in the low 22 bits, top offset in the high byte
                records[offset + 1] = (y & 0xFFFF) | (slopeXByte << 16) | (slopeZByte << 24);
                records[offset + 3] = (columnColor[column] & 0x3F_FFFF) | (topOffsetByte << 24);
            } else {
                records[offset + 1] = y;
                records[offset + 3] = expandLegacyColor(columnColor[column], columnTorch[column]);
            }
            count++;
        }

        private float haloAbsoluteTop(int localX, int localZ, float fallback) {
            float value = slopeTop[haloIndex(localX, localZ)];
            return Float.isNaN(value) ? fallback : value;
        }

        private static int haloIndex(int localX, int localZ) {
            return (localX + 1) * HALO_SIZE + (localZ + 1);
        }

        GrassChunkEntry finish() {
            GrassChunkEntry entry = count == 0
                    ? GrassChunkEntry.empty(chunkX, chunkZ)
                    : new GrassChunkEntry(
                    chunkX,
                    chunkZ,
                    Arrays.copyOf(records, count * 4),
                    count,
                    createChunkBounds(baseX, baseZ, lowestY, highestY)
            );
            entry.grassCellVersion = version;
            entry.surfaceNetSource = surfaceNetSource;
            entry.blockFallbackSource = true;
            entry.surfaceUpgradeCandidate = surfaceUpgradeCandidate;
            return entry;
        }

        void publishProfilerDelta(
                long traversedBefore,
                long haloQueriesBefore,
                long haloMissesBefore,
                long boundaryBefore,
                long slopeSaturatedBefore,
                long topSaturatedBefore
        ) {
            ProfilerCounters.add("grass.scan.traversedBlocks", traversedBlocks - traversedBefore);
            ProfilerCounters.add("grass.slope.haloQueries", haloQueries - haloQueriesBefore);
            ProfilerCounters.add("grass.slope.haloMisses", haloMisses - haloMissesBefore);
            ProfilerCounters.add("grass.slope.boundaryCells", slopeBoundaryCells - boundaryBefore);
            ProfilerCounters.add("grass.slope.saturatedAxes", slopeSaturatedAxes - slopeSaturatedBefore);
            ProfilerCounters.add("grass.slope.topOffsetSaturations", topOffsetSaturations - topSaturatedBefore);
        }
    }
}
