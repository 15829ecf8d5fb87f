package net.mcreator.vrrwtreesandlandscape.client.instancing.render;
import com.mojang.blaze3d.systems.RenderSystem;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import net.mcreator.vrrwtreesandlandscape.client.instancing.compat.SurfaceNetBridge;
import net.mcreator.vrrwtreesandlandscape.client.instancing.debug.ProfilerCounters;
import net.minecraft.client.Minecraft;
import net.minecraft.client.color.block.BlockColors;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ProceduralGrassRenderer {
    private static final Logger LOGGER = LoggerFactory.getLogger("ProceduralGrassRenderer");

    /** Pending block scans, by key, together with their queue order. */
    private static final Long2ObjectOpenHashMap<PendingBlockScan> BLOCK_SCAN_TASKS = new Long2ObjectOpenHashMap<>();
    private static final ArrayDeque<PendingBlockScan> BLOCK_SCAN_QUEUE = new ArrayDeque<>();
    private static final GrassChunkEntry EMPTY_CHUNK = GrassChunkEntry.empty(0, 0);

    private static final int[] SCAN_RECORD_SCRATCH = new int[1024];
    private static final int[] SCAN_COLUMN_Y = new int[256];
    private static final int[] SCAN_COLUMN_COLOR = new int[256];
    private static final int[] SCAN_COLUMN_TORCH = new int[256];
    private static final float[] SCAN_COLUMN_TOP = new float[256];
    private static final boolean[] SCAN_COLUMN_FROM_SURFACE = new boolean[256];

    /** Reused per scan for the 16 quad-resolution foliage tints. */
    private static final int[] SCAN_QUAD_TINT = new int[16];
    private static volatile boolean shaderSmoothCapable;
    private static final AtomicLong BIOME_PROFILE_LIFECYCLE_SERIAL = new AtomicLong();
    private static long compiledBiomeLifecycleSerial = Long.MIN_VALUE;
    private static long compiledBiomeConfigSerial = Long.MIN_VALUE;
    private static long compiledBiomeAtlasLayoutSerial = Long.MIN_VALUE;
    private static Level compiledBiomeLevel;
    private static BiomeProfileRuntime biomeProfileRuntime = BiomeProfileRuntime.disabled();
    private static boolean biomeProfileCompileFailureLogged;

    private static void ensureBiomeProfileRuntime(Level level) {
        RenderSystem.assertOnRenderThread();
        long configSerial = FrameConfigCache.grassBiomeProfileConfigSerial();
        long atlasSerial = GrassCoverageTexture.loadedLayoutSerial();
        long lifecycleSerial = BIOME_PROFILE_LIFECYCLE_SERIAL.get();
        if (!FrameConfigCache.grassBiomeProfilesEnabled) {
            if (biomeProfileRuntime.enabled()
                    || compiledBiomeLevel != level
                    || compiledBiomeConfigSerial != configSerial
                    || compiledBiomeAtlasLayoutSerial != atlasSerial
                    || compiledBiomeLifecycleSerial != lifecycleSerial) {
                biomeProfileRuntime = BiomeProfileRuntime.disabled();
                compiledBiomeLevel = level;
                compiledBiomeConfigSerial = configSerial;
                compiledBiomeAtlasLayoutSerial = atlasSerial;
                compiledBiomeLifecycleSerial = lifecycleSerial;
                ProfilerCounters.set("gauge.grass.activeBiomeProfiles", 0L);
            }
            return;
        }
        if (compiledBiomeLevel == level
                && compiledBiomeConfigSerial == configSerial
                && compiledBiomeAtlasLayoutSerial == atlasSerial
                && compiledBiomeLifecycleSerial == lifecycleSerial
                && biomeProfileRuntime.enabled()) {
            return;
        }

        int[] suffixByLayer = GrassCoverageTexture.loadedSuffixByLayer();
        Set<Integer> availableSuffixes = availableProfileSuffixes(suffixByLayer);
        GrassBiomeProfiles.Snapshot snapshot;
        try {
            Registry<Biome> registry = level.registryAccess().registryOrThrow(Registries.BIOME);
            snapshot = GrassBiomeProfiles.compileAndPublish(
                    registry,
                    FrameConfigCache.grassBiomeProfileOverrides(),
                    availableSuffixes);
            biomeProfileCompileFailureLogged = false;
        } catch (RuntimeException failure) {
            snapshot = GrassBiomeProfiles.compileAndPublish(
                    FrameConfigCache.grassBiomeProfileOverrides(),
                    availableSuffixes);
            if (!biomeProfileCompileFailureLogged) {
                biomeProfileCompileFailureLogged = true;
                LOGGER.error("[Grass] Registry biome-profile compilation failed; using holder fallback resolution", failure);
            }
        }
        int activeProfiles = countActiveProfiles(snapshot);
        biomeProfileRuntime = new BiomeProfileRuntime(
                true,
                snapshot,
                buildAtlasLayerBySuffix(suffixByLayer),
                activeProfiles);
        compiledBiomeLevel = level;
        compiledBiomeConfigSerial = configSerial;
        compiledBiomeAtlasLayoutSerial = atlasSerial;
        compiledBiomeLifecycleSerial = lifecycleSerial;
        ProfilerCounters.set("gauge.grass.activeBiomeProfiles", activeProfiles);
        LOGGER.info("[Grass] Compiled biome profiles generation={}, active={}, registryCompiled={}, atlasSuffixes={}, rejectedOverrides={}",
                snapshot.generation(), activeProfiles, snapshot.registryCompiled(),
                snapshot.availableSuffixes(), snapshot.rejectedEntries().size());
    }

    private static Set<Integer> availableProfileSuffixes(int[] suffixByLayer) {
        LinkedHashSet<Integer> suffixes = new LinkedHashSet<>();
        for (int suffix : suffixByLayer) {
            if (suffix >= 1 && suffix <= 16) {
                suffixes.add(suffix);
            }
        }
        return Set.copyOf(suffixes);
    }

    /**
     * Builds the suffix to atlas layer table. When no layer carries a numbered
     * suffix, a non-empty atlas maps suffix 1 to layer zero.
     */
    static int[] buildAtlasLayerBySuffix(int[] suffixByLayer) {
        int[] layers = new int[17];
        Arrays.fill(layers, -1);
        boolean numbered = false;
        for (int layer = 0; layer < suffixByLayer.length; layer++) {
            int suffix = suffixByLayer[layer];
            if (suffix >= 1 && suffix <= 16) {
                layers[suffix] = layer;
                numbered = true;
            }
        }
        if (suffixByLayer.length > 0 && !numbered) {
            layers[1] = 0;
        }
        return layers;
    }

    private static int countActiveProfiles(GrassBiomeProfiles.Snapshot snapshot) {
        int active = 0;
        for (int rawId = 0; rawId < snapshot.compiledRawIdCapacity(); rawId++) {
            GrassBiomeProfiles.ResolvedProfile profile = snapshot.resolveByRawId(rawId).orElse(null);
            if (profile != null && profile.enabled()) {
                active++;
            }
        }
        return active;
    }

    private static void detachBiomeProfileRuntime() {
        biomeProfileRuntime = BiomeProfileRuntime.disabled();
        compiledBiomeLevel = null;
        compiledBiomeConfigSerial = Long.MIN_VALUE;
        compiledBiomeAtlasLayoutSerial = Long.MIN_VALUE;
        compiledBiomeLifecycleSerial = Long.MIN_VALUE;
        ProfilerCounters.set("gauge.grass.activeBiomeProfiles", 0L);
    }

    public static void onBiomeRegistryOrTagsChanged() {
        BIOME_PROFILE_LIFECYCLE_SERIAL.incrementAndGet();
    }

    private static void cancelBlockScan(long key) {
        BLOCK_SCAN_TASKS.remove(key);
    }

    private static void clearPendingBlockScans() {
        BLOCK_SCAN_TASKS.clear();
        BLOCK_SCAN_QUEUE.clear();
    }

    private static GrassChunkEntry scanChunkFromBlocks(Level level, LevelChunk chunk) {
        Arrays.fill(SCAN_COLUMN_Y, Integer.MIN_VALUE);
        Arrays.fill(SCAN_COLUMN_FROM_SURFACE, false);
        return scanChunkFromBlocks(level, chunk, 0, Integer.MAX_VALUE, Integer.MIN_VALUE, false);
    }

    private static GrassChunkEntry scanChunkFromBlocks(Level level, LevelChunk chunk,
                                                       int initialCount, int initialLowestY,
                                                       int initialHighestY, boolean preserveSurface) {
        int baseX = chunk.getPos().x << 4;
        int baseZ = chunk.getPos().z << 4;
        int[] records = SCAN_RECORD_SCRATCH;
        int count = initialCount;
        int lowestY = initialLowestY;
        int highestY = initialHighestY;
        Heightmap surface = chunk.getOrCreateHeightmapUnprimed(Heightmap.Types.MOTION_BLOCKING);
        BlockPos.MutableBlockPos pos  = new BlockPos.MutableBlockPos();
        BlockPos.MutableBlockPos above = new BlockPos.MutableBlockPos();
        BlockColors blockColors = Minecraft.getInstance().getBlockColors();
        int minBuildHeight = level.getMinBuildHeight();

        // The packed layout and the slope word are only emitted when the shader
        // can read them; otherwise the legacy layout is kept.
        boolean packedLayout = shaderSmoothCapable;
        boolean followSmooth = packedLayout
                && FrameConfigCache.grassFollowSmoothTerrain
                && SurfaceNetBridge.available();
        Object smoothBatch = followSmooth ? SurfaceNetBridge.beginBatch(level) : null;
        boolean slopeTilt = smoothBatch != null && FrameConfigCache.grassSlopeTilt > 0.0F;
        if (!preserveSurface) {
            Arrays.fill(SCAN_COLUMN_Y, Integer.MIN_VALUE);
        }
        // Per-quad tint cache, reset for every scan.
        Arrays.fill(SCAN_QUAD_TINT, Integer.MIN_VALUE);

        // Phase 1: resolve each column's surface top, foliage tint and light once
        // into scratch, so the emission pass and the slope pass can read them
        // (including neighbouring columns) without recomputing.
        try { for (int lx = 0; lx < 16; lx++) {
            for (int lz = 0; lz < 16; lz++) {
                int column = lx << 4 | lz;
                if (SCAN_COLUMN_FROM_SURFACE[column]) continue;
                int wx = baseX + lx, wz = baseZ + lz;
                int heightY = surface.getFirstAvailable(lx, lz);
                int minY = Math.max(minBuildHeight, heightY - 64);
                for (int y = heightY - 1; y >= minY; y--) {
                    pos.set(wx, y, wz);
                    BlockState state = chunk.getBlockState(pos);
                    if (!state.is(Blocks.GRASS_BLOCK)) {
                        if (isGrassPassThrough(state)) continue;
                        break;
                    }
                    above.set(wx, y + 1, wz);
                    BlockState aboveState = chunk.getBlockState(above);
                    if (!isGrassPassThrough(aboveState)) break;

                    // Biome foliage tint, reused per 4x4 quad.
                    int quad = (lx >> 2) << 2 | (lz >> 2);
                    int tint = SCAN_QUAD_TINT[quad];
                    if (tint == Integer.MIN_VALUE) {
                        tint = blockColors.getColor(state, level, pos, 0);
                        if (tint < 0) tint = 0x6EBD46;
                        SCAN_QUAD_TINT[quad] = tint;
                    }
                    int blockLight = level.getBrightness(LightLayer.BLOCK, above);
                    int skyLight = level.getBrightness(LightLayer.SKY, above);
                    float light = skyOnlyLight(skyLight);
                    // Default: stand on the full block top; a usable SurfaceNets
                    // sample replaces it with the smoothed top.
                    float top = 1.0F;
                    if (smoothBatch != null) {
                        float smoothTop = sampleSmoothTop(
                                smoothBatch, state, aboveState, wx, y, wz);
                        if (!Float.isNaN(smoothTop)) top = smoothTop;
                    }
                    SCAN_COLUMN_Y[column] = y;
                    SCAN_COLUMN_COLOR[column] =
                            packCellColor(tint, light, blockLight);
                    SCAN_COLUMN_TORCH[column] = blockLight;
                    SCAN_COLUMN_TOP[column] = top;
                    lowestY = Math.min(lowestY, y);
                    highestY = Math.max(highestY, y);
                    break;
                }
            }
        } } finally {
            if (smoothBatch != null) SurfaceNetBridge.endBatch(smoothBatch);
        }

        // Phase 2: emit instances, deriving the optional smooth-terrain slope from the
        // already-resolved neighbour columns (no further SurfaceNets queries).
        for (int lx = 0; lx < 16; lx++) {
            for (int lz = 0; lz < 16; lz++) {
                int column = lx << 4 | lz;
                if (SCAN_COLUMN_FROM_SURFACE[column]) continue;
                int y = SCAN_COLUMN_Y[column];
                if (y == Integer.MIN_VALUE) continue;
                int topByte = Mth.clamp(Math.round(SCAN_COLUMN_TOP[column] * 127.0F), 1, 254);
                int slopeXByte = 0, slopeZByte = 0;
                if (slopeTilt) {
                    float center = y + SCAN_COLUMN_TOP[column];
                    float hL = columnAbsoluteTop(lx - 1, lz, center); // -X
                    float hR = columnAbsoluteTop(lx + 1, lz, center); // +X
                    float hN = columnAbsoluteTop(lx, lz - 1, center); // -Z
                    float hS = columnAbsoluteTop(lx, lz + 1, center); // +Z
                    // Central differences of the neighbour tops, packed as signed bytes.
                    slopeXByte = Mth.clamp(Math.round((hL - hR) * 0.5F * 127.0F), -127, 127) & 0xFF;
                    slopeZByte = Mth.clamp(Math.round((hN - hS) * 0.5F * 127.0F), -127, 127) & 0xFF;
                }
                int offset = count * 4;
                records[offset  ] = baseX + lx;
                records[offset + 2] = baseZ + lz;
                if (packedLayout) {
                    // Low 16 bits hold Y; the two bytes above carry the signed
                    // slope (x lo, z hi).
                    records[offset + 1] = (y & 0xFFFF)
                            | (slopeXByte << 16)
                            | (slopeZByte << 24);
                    // Colour word keeps the low 22 bits; top byte = top offset.
                    records[offset + 3] = (SCAN_COLUMN_COLOR[column] & 0x3FFFFF)
                            | (topByte << 24);
                } else {
                    // Legacy layout: plain Y and the expanded colour.
                    records[offset + 1] = y;
                    records[offset + 3] = expandLegacyColor(SCAN_COLUMN_COLOR[column], SCAN_COLUMN_TORCH[column]);
                }
                count++;
            }
        }
        if (count == 0) return EMPTY_CHUNK;
        return new GrassChunkEntry(chunk.getPos().x, chunk.getPos().z,
                Arrays.copyOf(records, count * 4), count,
                createChunkBounds(baseX, baseZ, lowestY, highestY));
    }

    /**
     * Absolute surface top of column ({@code localX}, {@code localZ}) from the
     * already-resolved scratch. Columns outside the chunk or without a resolved
     * surface fall back to {@code fallback}, so the slope reads a flat delta there
     * instead of the {@code MIN_VALUE} sentinel.
     */
    private static float columnAbsoluteTop(int localX, int localZ, float fallback) {
        if (localX < 0 || localX > 15 || localZ < 0 || localZ > 15) {
            return fallback;
        }
        int column = localX << 4 | localZ;
        int y = SCAN_COLUMN_Y[column];
        if (y == Integer.MIN_VALUE) {
            return fallback;
        }
        return y + SCAN_COLUMN_TOP[column];
    }

    /**
     * Smoothed surface height relative to the support block (1 = block top),
     * sampled from the support block and then the block above, or
     * {@link Float#NaN} when no usable sample is found.
     */
    private static float sampleSmoothTop(Object batch, BlockState state, BlockState aboveState,
                                         int wx, int y, int wz) {
        float v0 = SurfaceNetBridge.sampleColumn(batch, state, wx, y, wz, 0.5, 0.5);
        if (v0 == Float.NEGATIVE_INFINITY) return Float.NaN;
        if (!Float.isNaN(v0) && v0 > 0.0F) return Math.min(1.0F, v0);

        float v1 = SurfaceNetBridge.sampleColumn(batch, aboveState, wx, y + 1, wz, 0.5, 0.5);
        if (v1 == Float.NEGATIVE_INFINITY || Float.isNaN(v1) || v1 <= 0.0F) return Float.NaN;
        return 1.0F + Math.min(1.0F, v1);
    }

    /** Air, leaves, and non-occluding blocks without fluid are skipped when looking for grass. */
    private static boolean isGrassPassThrough(BlockState state) {
        return state.isAir()
                || state.getBlock() instanceof LeavesBlock
                || (state.getFluidState().isEmpty() && !state.canOcclude());
    }

    private static AABB createChunkBounds(int baseX, int baseZ, int minimumY, int maximumY) {
        return new AABB(baseX - 6.0D, minimumY - 3.5D, baseZ - 6.0D,
                baseX + 22.0D, maximumY + 8.0D, baseZ + 22.0D);
    }

    private static int packCellColor(int rgb, float skyOnlyLight, int blockLight) {
        int r = Mth.clamp((int) (((rgb >>> 16) & 0xFF) * skyOnlyLight) >> 2, 0, 63);
        int g = Mth.clamp((int) (((rgb >>> 8) & 0xFF) * skyOnlyLight) >> 2, 0, 63);
        int b = Mth.clamp((int) ((rgb & 0xFF) * skyOnlyLight) >> 2, 0, 63);
        return (Mth.clamp(blockLight, 0, 15) << 18) | (r << 12) | (g << 6) | b;
    }

    private static int selectGrassVariant(int tint, int worldX, int worldZ) {
        int availableVariants = Math.min(16,
                GrassCoverageTexture.loadedVariantCount());
        if (availableVariants <= 1) return 0;
        int hash = tint * 0x9E3779B9;
        hash ^= worldX * 0x85EBCA6B;
        hash ^= worldZ * 0xC2B2AE35;
        hash ^= hash >>> 16;
        return (hash & Integer.MAX_VALUE) % availableVariants;
    }

    /**
     * Marks the column as resolved from the surface and then consults the
     * profile; a missing profile accepts the blade.
     */
    static boolean markSurfaceAuthorityAndAccept(boolean[] authority, int column,
                                                 GrassBiomeProfiles.ResolvedProfile profile,
                                                 int worldX, int anchorY, int worldZ) {
        authority[column] = true;
        return profile == null || acceptBiomeProfile(profile, worldX, anchorY, worldZ);
    }

    /**
     * Applies a resolved per-biome profile: a disabled profile rejects the blade,
     * otherwise a hashed bucket is compared against the (optionally clumped)
     * density threshold.
     */
    static boolean acceptBiomeProfile(GrassBiomeProfiles.ResolvedProfile profile,
                                      int worldX, int surfaceY, int worldZ) {
        if (!profile.enabled()) {
            ProfilerCounters.inc("grass.biome.profileOffRejects");
            return false;
        }
        int densityBucket = GrassBiomeProfiles.boundedFromHash(
                GrassBiomeProfiles.densitySalt(profile, worldX, surfaceY, worldZ), 1000);
        int density = profile.densityPermille();
        int clumpingPermille = Mth.clamp(FrameConfigCache.grassClumpingPermille, 0, 1000);
        if (clumpingPermille == 0 || density >= 1_000) {
            // Plain density percentile: only buckets below the density survive.
            if (densityBucket < density) return true;
            ProfilerCounters.inc("grass.biome.densityRejects");
            return false;
        }
        int maximumOffset = (Math.min(density, 1_000 - density) * clumpingPermille + 999) / 1000;
        if (densityBucket < density - maximumOffset) return true;
        if (densityBucket >= density + maximumOffset) {
            ProfilerCounters.inc("grass.biome.densityRejects");
            return false;
        }
        // Only buckets within the band the clumping can shift need the noise threshold.
        int threshold = clumpedDensityThresholdPermille(
                profile, worldX, worldZ, clumpingPermille, FrameConfigCache.grassClumpSize);
        if (densityBucket >= threshold) {
            ProfilerCounters.inc("grass.biome.densityRejects");
            return false;
        }
        return true;
    }

    /**
     * Density threshold shifted by the clump noise field, scaled by the clumping
     * strength and by the distance of the density from 0 and 1000.
     */
    static int clumpedDensityThresholdPermille(GrassBiomeProfiles.ResolvedProfile profile,
                                               int worldX, int worldZ,
                                               int strengthPermille, int blocksPerClump) {
        int density = profile.densityPermille();
        int strength = Mth.clamp(strengthPermille, 0, 1_000);
        if (strength == 0 || density <= 0 || density >= 1_000) return density;
        int field = grassClumpFieldPermille(profile.biomeSalt(), worldX, worldZ,
                Mth.clamp(blocksPerClump, 2, 64));
        int maximumSwing = Math.min(density, 1_000 - density) * 2;
        long scaledOffset = (long) (field - 500) * maximumSwing * strength;
        return density + (int) Math.round(scaledOffset / 1E06);
    }

    /**
     * Smoothstep-interpolated 2D value noise in permille, used for grass clumping.
     * Corner values are hashed from the biome salt and the cell coordinates.
     */
    static int grassClumpFieldPermille(int biomeSalt, int worldX, int worldZ,
                                       int blocksPerClump) {
        int patchSize = Mth.clamp(blocksPerClump, 2, 64);
        int cellX = Math.floorDiv(worldX, patchSize);
        int cellZ = Math.floorDiv(worldZ, patchSize);
        double localX = Math.floorMod(worldX, patchSize) / (double) patchSize;
        double localZ = Math.floorMod(worldZ, patchSize) / (double) patchSize;
        localX = localX * localX * (3.0D - 2.0D * localX);
        localZ = localZ * localZ * (3.0D - 2.0D * localZ);

        int sample00 = clumpCorner(biomeSalt, cellX, cellZ);
        int sample10 = clumpCorner(biomeSalt, cellX + 1, cellZ);
        int sample01 = clumpCorner(biomeSalt, cellX, cellZ + 1);
        int sample11 = clumpCorner(biomeSalt, cellX + 1, cellZ + 1);
        double x0 = sample00 + (sample10 - sample00) * localX;
        double x1 = sample01 + (sample11 - sample01) * localX;
        return Mth.clamp((int) Math.round(x0 + (x1 - x0) * localZ), 0, 1000);
    }

    private static int clumpCorner(int biomeSalt, int cellX, int cellZ) {
        return GrassBiomeProfiles.boundedFromHash(
                GrassBiomeProfiles.planeSalt(biomeSalt, cellX, 0, cellZ), 1001);
    }

    /**
     * Packs world X into the low 28 bits and the variant index into the top 4 bits.
     */
    static int packInstanceX(int worldX, int variant) {
        return (worldX & 0x0FFFFFFF) | ((variant & 0xF) << 28);
    }

}
