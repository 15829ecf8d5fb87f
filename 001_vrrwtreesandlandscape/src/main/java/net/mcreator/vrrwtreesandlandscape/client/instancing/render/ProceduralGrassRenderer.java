package net.mcreator.vrrwtreesandlandscape.client.instancing.render;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexFormatElement;

import it.unimi.dsi.fastutil.longs.Long2ByteOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayFIFOQueue;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import net.mcreator.vrrwtreesandlandscape.client.instancing.util.ClientChunkAccess;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL20C;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ProceduralGrassRenderer {
    private static final Logger LOGGER = LoggerFactory.getLogger("ProceduralGrassRenderer");
    private static final ResourceLocation GRASS_TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "vrrw_trees_and_landscape", "textures/effect/grass_billboard.png");
    private static final int INTS_PER_CELL     = 4;
    private static final int GPU_INSTANCE_STRIDE = 16;
    private static final int BASE_MAX_PLANES   = 3;
    private static final int MAX_PLANES = 15;
    private static final int CHUNK_SLOT_CELLS  = 16 * 16;
    private static final int MIN_RESIDENT_CHUNKS   = 32 * 32;
    private static final int MAX_RESIDENT_CHUNKS_CAP = 68 * 68;
    private static int residentChunkCapacity = MIN_RESIDENT_CHUNKS;

    private static final int MAX_CHUNK_SCANS_PER_FRAME = 8;
    private static final long CHUNK_SCAN_BUDGET_NANOS  = 150_000L;
    private static final int MAX_VISIBLE_SURFACE_DEFER_ROUNDS = 2;
    private static final int MAX_SCAN_FAILURE_RETRIES = 4;
    private static final int MAX_QUEUE_EXAMINED_PER_FRAME = 8;
    private static final int MAX_QUEUE_TOKENS_PER_FRAME = 64;
    private static final int MAX_SURFACE_RETRIES_PER_FRAME = 2;
    private static final int MAX_SURFACE_VERSION_CHECKS_PER_FRAME = 8;
    private static final int MAX_SURFACE_WATCH_TOKENS_PER_FRAME = 32;
    private static final int MAX_SURFACE_CHANGE_EVENTS_PER_FRAME = 128;
    private static final int MAX_BACKGROUND_VISIBILITY_PROBES_PER_FRAME = 64;
    private static final double VIEW_DISTANCE_JITTER_MAX = 1.06;
    private static final int PREFETCH_BLOCKS = 48;

    private static final double IMMEDIATE_FALLBACK_RADIUS_SQ = 96.0 * 96.0;

    private static final int MAX_GRASS_SURFACE_SEARCH_DEPTH = 64;
    private static final int MAX_BLOCK_COLUMNS_PER_SLICE = 16;
    private static final int MAX_PENDING_BLOCK_SCANS = 16;
    private static final int INDIRECT_COMMAND_INTS = 4;
    private static final int INDIRECT_BUFFER_COUNT = 3;
    private static final int SLOT_RETIRE_FRAME_COUNT = INDIRECT_BUFFER_COUNT;
    private static final VertexFormat GRASS_VERTEX_FORMAT = VertexFormat.builder()
            .add("Position", VertexFormatElement.POSITION)
            .add("InstanceCell", VertexFormatElement.COLOR)
            .add("InstanceColor", VertexFormatElement.UV0)
            .build();

    private static final Long2ObjectOpenHashMap<GrassChunkEntry> CHUNK_CACHE        = new Long2ObjectOpenHashMap<>();
    private static final LongArrayFIFOQueue                       SCAN_QUEUE         = new LongArrayFIFOQueue();
    private static final LongArrayFIFOQueue                       SURFACE_RETRY_QUEUE = new LongArrayFIFOQueue();
    private static final LongArrayFIFOQueue                       ENTERING_CHUNK_QUEUE      = new LongArrayFIFOQueue();
    private static final LongArrayFIFOQueue                       SURFACE_POST_FRAME_RETRY_QUEUE = new LongArrayFIFOQueue();
    private static final LongArrayFIFOQueue                       SURFACE_VISIBLE_RETRY_QUEUE   = new LongArrayFIFOQueue();
    private static final LongArrayFIFOQueue                       SURFACE_UPGRADE_QUEUE         = new LongArrayFIFOQueue();
    private static final LongOpenHashSet                          SURFACE_RETRY_KEYS = new LongOpenHashSet();
    private static final LongOpenHashSet                          SURFACE_URGENT_RETRY_KEYS = new LongOpenHashSet();
    private static final LongOpenHashSet                          SURFACE_VISIBLE_RETRY_KEYS = new LongOpenHashSet();
    private static final LongOpenHashSet                          ENTERING_CHUNK_KEYS = new LongOpenHashSet();
    private static final LongOpenHashSet                          QUEUED_CHUNKS      = new LongOpenHashSet();
    private static final LongOpenHashSet                          FRAME_VISITED_QUEUE_KEYS = new LongOpenHashSet();
    private static final LongOpenHashSet                          PENDING_CHUNK_KEYS = new LongOpenHashSet();
    private static final Long2ObjectOpenHashMap<PendingBlockScan> BLOCK_SCAN_TASKS   = new Long2ObjectOpenHashMap<>();
    private static final ArrayDeque<PendingBlockScan>             BLOCK_SCAN_QUEUE   = new ArrayDeque<>();
    private static final Long2ByteOpenHashMap                     SURFACE_DEFER_COUNTS = new Long2ByteOpenHashMap();
    private static final Long2ByteOpenHashMap                     SCAN_FAILURE_COUNTS = new Long2ByteOpenHashMap();
    private static final Long2LongOpenHashMap                     SCAN_FAILURE_VERSIONS = new Long2LongOpenHashMap();
    private static final LongOpenHashSet                          RELIGHT_CHUNK_KEYS = new LongOpenHashSet();
    private static final ArrayDeque<Integer>                      FREE_GPU_SLOTS     = new ArrayDeque<>();
    private static final List<ArrayDeque<Integer>>                RETIRED_GPU_SLOTS  = List.of(new ArrayDeque<>(), new ArrayDeque<>(), new ArrayDeque<>());
    private static final List<GrassChunkEntry>                    VISIBLE_CHUNKS     = new ArrayList<>();
    private static final ArrayDeque<GrassChunkEntry>              SURFACE_WATCH_QUEUE = new ArrayDeque<>();
    private static int surfaceWatchCount;
    private static int retryFairnessFrame;

    private static long observedSurfaceChangeEpoch = Long.MIN_VALUE;
    private static boolean processingScanQueue;

    private static final Comparator<GrassChunkEntry> NEAR_TO_FAR = Comparator.comparingDouble(entry -> entry.sortDistanceSq);

    private static final GrassChunkEntry EMPTY_CHUNK = GrassChunkEntry.empty(0, 0);

    public static boolean isSettledForDebug() {
        return QUEUED_CHUNKS.isEmpty() && ENTERING_CHUNK_KEYS.isEmpty() && SURFACE_RETRY_KEYS.isEmpty()
                && SURFACE_VISIBLE_RETRY_KEYS.isEmpty() && BLOCK_SCAN_TASKS.isEmpty();
    }

    private static final int[] SCAN_RECORD_SCRATCH = new int[CHUNK_SLOT_CELLS * INTS_PER_CELL];
    private static final int[] SCAN_COLUMN_Y = new int[256];
    private static final int[] SCAN_COLUMN_COLOR = new int[256];
    private static final int[] SCAN_COLUMN_TORCH = new int[256];
    private static final float[] SCAN_COLUMN_TOP = new float[256];
    private static final int[] SCAN_COLUMN_TOP_SECTION = new int[256];
    private static final int[] SCAN_COLUMN_TOP_BLOCK_Y = new int[256];
    private static final boolean[] SCAN_COLUMN_FROM_SURFACE = new boolean[256];

    private static final int[] SCAN_QUAD_TINT = new int[16];

    private static final QuartBiomeCache SURFACE_BIOME_CACHE = new QuartBiomeCache();

    private static final int[] PLANE_BAND_COUNTS = new int[16];

    private static volatile ShaderBindings shaderBindings;
    private static volatile boolean        shaderReady;

    private static volatile boolean        shaderSmoothCapable;

    private static volatile boolean        shaderVariantCapable;

    private static volatile boolean        shaderAmountCapable;
    private static boolean instancingFailureLogged;
    private static boolean grassResourcesActive;
    private static boolean scanFailureLogged;
    private static Level   cachedLevel;
    private static int lastCamChunkX = Integer.MIN_VALUE;
    private static int lastCamChunkZ = Integer.MIN_VALUE;
    private static int lastChunkRadius = -1;
    private static int lastViewDistanceSq = -1;
    private static boolean desiredSetDirty = true;
    private static int vao;
    private static int quadVbo;
    private static int instanceVbo;
    private static final int[] indirectBuffers = new int[INDIRECT_BUFFER_COUNT];
    private static int indirectBufferCursor;
    private static ByteBuffer uploadStaging;
    private static IntBuffer indirectStaging;
    private static int nextGpuSlot;
    private static int retiredSlotCursor;
    private static int residentInstanceCount;
    private static int cachedSurfaceChunkCount;
    private static int cachedFallbackChunkCount;
    private static int cachedMixedChunkCount;
    private static int lastLoggedInstances = -1;
    private static int lastPlaneDivisor = -1;
    private static boolean drawPathLogged;

    private static long lastStaticUniformSerial = Long.MIN_VALUE;
    private static long lastScannedAtlasLayoutSerial = Long.MIN_VALUE;
    private static long lastScannedProfileGeneration = Long.MIN_VALUE;
    private static int cachedCoverageMode = -1;
    private static int cachedCoverageSamples;
    private static int coverageWindowWidth = -1;
    private static int coverageWindowHeight = -1;
    private static long lastScanConfigSerial = Long.MIN_VALUE;

    private static final AtomicLong BIOME_PROFILE_LIFECYCLE_SERIAL = new AtomicLong();
    private static long compiledBiomeLifecycleSerial = Long.MIN_VALUE;
    private static long compiledBiomeConfigSerial = Long.MIN_VALUE;
    private static long compiledBiomeAtlasLayoutSerial = Long.MIN_VALUE;
    private static Level compiledBiomeLevel;
    private static BiomeProfileRuntime biomeProfileRuntime = BiomeProfileRuntime.disabled();
    private static boolean biomeProfileCompileFailureLogged;
    private static final String PROF_BIOME_LOOKUPS = "grass.biome.lookups";
    private static final String PROF_BIOME_CACHE_HITS = "grass.biome.cacheHits";
    private static final String PROF_BIOME_DENSITY_REJECTS = "grass.biome.densityRejects";
    private static final String PROF_BIOME_PROFILE_OFF_REJECTS = "grass.biome.profileOffRejects";
    private static final String PROF_BIOME_STALE_TASKS = "grass.biome.staleTasks";
    private static final String GAUGE_ACTIVE_BIOME_PROFILES = "gauge.grass.activeBiomeProfiles";

    private static GrassChunkEntry[] SORTED_RESIDENT = new GrassChunkEntry[MIN_RESIDENT_CHUNKS];
    private static int sortedResidentCount;
    private static boolean sortedResidentDirty = true;
    private static double sortedResidentReferenceX;
    private static double sortedResidentReferenceZ;
    private static final int SORT_REFRESH_BLOCKS = 16;
    private static int visibilityFrameCounter;
    private static int preparedVisibleInstanceCount;
    private static final double VISIBILITY_NEAR_DISTANCE_SQ = 112.0 * 112.0;

    private static int sortedResidentCamBlockX = Integer.MIN_VALUE;
    private static int sortedResidentCamBlockZ = Integer.MIN_VALUE;
    private static boolean legacyShaderHintLogged;
    private static boolean amountShaderHintLogged;
    private static final int GRASS_VERSION_RECHECK_FRAMES = 8;
    private static int grassVersionRecheckCounter;
    private static boolean recheckGrassCellVersion;

    private ProceduralGrassRenderer() {}

    public static VertexFormat getVertexFormat() {
        return GRASS_VERTEX_FORMAT;
    }

    public static void clearShaderForReload() {
        shaderReady = false;
        shaderBindings = null;
        shaderAmountCapable = false;
        lastStaticUniformSerial = Long.MIN_VALUE;
        invalidateCoverageMode();
    }

    public static void onRegisterShader(ShaderInstance shader) {
        TerrainHorizonShadowSystem.onRegisterShader(shader);
        ShaderBindings bindings = new ShaderBindings(
                shader,
                shader.getUniform("uCameraPos"),
                shader.getUniform("uCameraBlockX"),
                shader.getUniform("uCameraBlockZ"),
                shader.getUniform("uTime"),
                uniformLocation(shader, "uViewDistanceSq"),
                uniformLocation(shader, "uWaveDistanceSq"),
                uniformLocation(shader, "uLodDistanceSq"),
                uniformLocation(shader, "uWidth"),
                uniformLocation(shader, "uHeight"),
                uniformLocation(shader, "uWindStrength"),
                uniformLocation(shader, "uWindSpeed"),
                uniformLocation(shader, "uPhysicalPlanes"),
                uniformLocation(shader, "uPlaneBandContract"),
                uniformLocation(shader, "uBladesPerBlock"),
                uniformLocation(shader, "uDensity"),
                uniformLocation(shader, "uAmountMultiplier"),
                uniformLocation(shader, "uColorVariation"),
                uniformLocation(shader, "AlphaCutoff"),
                uniformLocation(shader, "uSmoothLod"),
                uniformLocation(shader, "uLodFadeStartSq"),
                uniformLocation(shader, "uWaveFadeStartSq"),
                uniformLocation(shader, "uViewFadeStartSq"),
                uniformLocation(shader, "uFarTexDistanceSq"),
                uniformLocation(shader, "uFarTexFadeStartSq"),
                uniformLocation(shader, "uSlopeTilt"),
                uniformLocation(shader, "uDayFactor"),
                uniformLocation(shader, "uColorSpread"),
                uniformLocation(shader, "uColorWarmth"),
                uniformLocation(shader, "uTipWarmth"),
                uniformLocation(shader, "uGrassVariantCount"),
                uniformLocation(shader, "uCoverageMode")
        );
        boolean uniformsReady = bindings.camera != null
                && bindings.cameraBlockX != null
                && bindings.cameraBlockZ != null
                && bindings.time != null
                && bindings.allStaticLocationsValid();
        shaderBindings = uniformsReady ? bindings : null;
        shaderReady = supportsInstancing() && uniformsReady;

        instancingFailureLogged = false;
        lastStaticUniformSerial = Long.MIN_VALUE;
        boolean smoothCapable = uniformsReady && bindings.smoothCapable();
        boolean variantCapable = uniformsReady && bindings.variantCapable();
        boolean amountCapable = uniformsReady && bindings.amountCapable();
        // A change in shader capabilities invalidates every cached chunk layout.
        if (shaderSmoothCapable != smoothCapable || shaderVariantCapable != variantCapable) {
            shaderSmoothCapable = smoothCapable;
            shaderVariantCapable = variantCapable;
            clearCache();
        }
        shaderAmountCapable = amountCapable;

        if (shaderReady) {
            LOGGER.info("[Grass] Registered persistent shared-quad cutout shader"
                    + (smoothCapable
                        ? " (smooth LOD active)"
                        : " (legacy pack shader; smooth LOD and terrain-follow inactive)"));
            if (!smoothCapable && !legacyShaderHintLogged) {
                legacyShaderHintLogged = true;
                LOGGER.warn("[Grass] An active resource pack overrides "
                        + "shaders/core/grass_instanced_cutout.{vsh,fsh} with a version that "
                        + "predates the smooth-LOD uniforms. Grass renders with the previous "
                        + "hard LOD steps, stays on vanilla block tops and is not tilted along "
                        + "smooth terrain. Move a pack containing the updated shader above the "
                        + "grass pack in the resource-pack list to enable those features.");
            }
            if (!amountCapable && !amountShaderHintLogged) {
                amountShaderHintLogged = true;
                LOGGER.warn("[Grass] Active resource-pack shader has no uAmountMultiplier "
                        + "contract; Grass Amount x safely remains at the legacy 1x topology "
                        + "until the modern grass shader is restored.");
            }
        } else {
            LOGGER.error("[Grass] Shader linked without all required uniforms or instancing support");
        }
    }

    private static int uniformLocation(ShaderInstance shader, String name) {
        return GL20C.glGetUniformLocation(shader.getId(), name);
    }

    public static void onChunkLoad(int chunkX, int chunkZ) {
        if (!grassResourcesActive) return;
        if (isInsideCurrentWindow(chunkX, chunkZ)) queueChunk(chunkX, chunkZ);
    }

    public static void onChunkUnload(int chunkX, int chunkZ) {
        long key = chunkKey(chunkX, chunkZ);
        cancelBlockScan(key);
        QUEUED_CHUNKS.remove(key);
        ENTERING_CHUNK_KEYS.remove(key);
        SURFACE_RETRY_KEYS.remove(key);
        SURFACE_URGENT_RETRY_KEYS.remove(key);
        SURFACE_VISIBLE_RETRY_KEYS.remove(key);
        SURFACE_DEFER_COUNTS.remove(key);
        RELIGHT_CHUNK_KEYS.remove(key);
        clearScanFailureState(key);
        removeChunkEntry(key);
    }

    public static void markChunkDirty(int chunkX, int chunkZ) {
        if (!grassResourcesActive) return;
        long key = chunkKey(chunkX, chunkZ);
        if (isInsideCurrentWindow(chunkX, chunkZ)) {
            clearScanFailureState(key);
            queueChunk(key, true);
        }
    }

    public static void onClientBlockStateChanged(LevelChunk chunk, BlockPos pos, BlockState oldState, BlockState newState) {
        if (!grassResourcesActive) return;
        if (oldState == newState) return;
        boolean grassGroundChanged = oldState.is(Blocks.GRASS_BLOCK) || newState.is(Blocks.GRASS_BLOCK);
        boolean passThroughChanged = isGrassPassThrough(oldState) != isGrassPassThrough(newState);
        boolean emittedLightChanged = oldState.getLightEmission() != newState.getLightEmission();
        if (!grassGroundChanged && !passThroughChanged && !emittedLightChanged) return;

        // Changes far below the surface cannot affect the grass layer.
        int surfaceY = chunk.getLevel().getHeight(Heightmap.Types.MOTION_BLOCKING, pos.getX(), pos.getZ());
        if (pos.getY() < surfaceY - 64) return;
        if (emittedLightChanged) {
            int centerX = chunk.getPos().x;
            int centerZ = chunk.getPos().z;
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    int affectedX = centerX + dx;
                    int affectedZ = centerZ + dz;
                    if (isInsideCurrentWindow(affectedX, affectedZ)
                            && ClientChunkAccess.getLoadedFullChunk(chunk.getLevel(), affectedX, affectedZ) != null) {
                        RELIGHT_CHUNK_KEYS.add(chunkKey(affectedX, affectedZ));
                        markChunkDirty(affectedX, affectedZ);
                    }
                }
            }
        } else {
            markChunkDirty(chunk.getPos().x, chunk.getPos().z);
        }
    }

    public static boolean prepareFrame() {
        FrameConfigCache.refreshGrass();
        Minecraft mc = Minecraft.getInstance();
        Level level = mc.level;
        if (!FrameConfigCache.proceduralGrassEnabled) {
            if (grassResourcesActive) {
                grassResourcesActive = false;
                resetWorldCache(level);
                clearGpuObjects();
                GrassCoverageTexture.releaseIfRegistered(GRASS_TEXTURE);
                detachBiomeProfileRuntime();
            }
            return false;
        }
        return true;
    }

    public static void render(Matrix4f modelViewMatrix, Matrix4f projectionMatrix, float partialTick, Frustum frustum) {
        if (!prepareFrame()) return;
        renderPrepared(modelViewMatrix, projectionMatrix, partialTick, frustum);
    }
}
