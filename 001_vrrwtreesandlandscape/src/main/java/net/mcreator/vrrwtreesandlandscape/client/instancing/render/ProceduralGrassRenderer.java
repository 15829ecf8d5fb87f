/*
 * Renders instanced grass blades on top of grass-block columns around the camera. Each chunk's
 * blades are kept as records of four ints per column, built either from surface cells published
 * through SurfaceNetBridge or from resumable block scans, and uploaded into a fixed 256-record
 * slot of one shared instance buffer. Each frame, renderPrepared reconciles the desired chunk
 * window with the camera, drains change events and several fairly shared scan and retry queues
 * under a time and count budget, then culls a near-to-far sorted resident list and submits
 * per-chunk draws grouped into plane-count bands. Almost all state is static and is driven from
 * the render thread. Freed GPU slots pass through a three-frame retirement ring before reuse, and
 * any change of world, scan configuration, atlas layout, biome profiles or shader layout resets
 * the cache.
 */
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
import it.unimi.dsi.fastutil.longs.LongIterator;
import net.mcreator.vrrwtreesandlandscape.client.instancing.debug.ProfilerCounters;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import net.mcreator.vrrwtreesandlandscape.client.instancing.compat.SurfaceNetBridge;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL15C;
import com.mojang.blaze3d.systems.RenderSystem;
import java.util.Arrays;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.phys.AABB;
import java.util.LinkedHashSet;
import java.util.Set;
import net.minecraft.client.color.block.BlockColors;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.LeavesBlock;
import java.nio.FloatBuffer;
import org.lwjgl.opengl.GL13C;
import org.lwjgl.opengl.GL30C;
import org.lwjgl.opengl.GL40C;
import org.lwjgl.opengl.GL45C;
import org.lwjgl.system.MemoryUtil;
import com.mojang.blaze3d.shaders.Uniform;
import it.unimi.dsi.fastutil.objects.ObjectIterator;
import org.lwjgl.opengl.ARBBaseInstance;
import org.lwjgl.opengl.ARBMultiDrawIndirect;
import org.lwjgl.opengl.GL31C;
import org.lwjgl.opengl.GL42C;
import org.lwjgl.opengl.GL43C;
import org.lwjgl.opengl.GLCapabilities;
import net.minecraft.core.QuartPos;
import org.lwjgl.opengl.ARBInstancedArrays;
import org.lwjgl.opengl.GL33C;

/**
 * Holds only static state and static methods; the private constructor keeps it from being
 * instantiated, so there is exactly one renderer per client.
 */
public final class ProceduralGrassRenderer {
    private static final Logger LOGGER = LoggerFactory.getLogger("ProceduralGrassRenderer");
    /**
     * The coverage texture is registered on the first active frame and released when grass is
     * turned off or cleaned up; draw binds it unless a non-variant shader has a loaded legacy
     * texture id.
     */
    private static final ResourceLocation GRASS_TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "vrrw_trees_and_landscape", "textures/effect/grass_billboard.png");
    /**
     * Each column record is four ints: X (optionally carrying a variant in its top bits), Y
     * (optionally carrying slope bytes), Z, and a colour word. Four ints make 16 bytes, which
     * matches the attribute stride used in ensureGpuObjects and uploadChunkSlot.
     */
    private static final int INTS_PER_CELL     = 4;
    private static final int GPU_INSTANCE_STRIDE = 16;
    private static final int BASE_MAX_PLANES   = 3;
    private static final int MAX_PLANES = BASE_MAX_PLANES * 5;
    /**
     * A chunk emits at most one record per column, so 16 x 16 = 256 records bound both the scratch
     * arrays and the size of one GPU slot.
     */
    private static final int CHUNK_SLOT_CELLS  = 16 * 16;
    /**
     * Starting slot count of 32 x 32 = 1024 chunks; desiredResidentChunkCapacity never returns
     * less than this.
     */
    private static final int MIN_RESIDENT_CHUNKS   = 32 * 32;
    private static final int MAX_RESIDENT_CHUNKS_CAP = 68 * 68;
    /**
     * Number of chunk slots in the instance and indirect buffers. It only grows in renderPrepared,
     * and each growth resets the cache and deletes the GPU objects so they are re-created at the
     * new size on the next install.
     */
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
    /**
     * The attribute order gives Position index 0, InstanceCell index 1 and InstanceColor index 2,
     * which are the locations ensureGpuObjects binds the quad and the integer instance pointers
     * to.
     */
    private static final VertexFormat GRASS_VERTEX_FORMAT = VertexFormat.builder()
            .add("Position", VertexFormatElement.POSITION)
            .add("InstanceCell", VertexFormatElement.COLOR)
            .add("InstanceColor", VertexFormatElement.UV0)
            .build();

    /**
     * Maps a chunk key to its installed entry. An entry may be empty (count 0, no slot), which
     * records that the chunk was scanned and holds no grass, so queueChunk does not queue it again
     * without force.
     */
    private static final Long2ObjectOpenHashMap<GrassChunkEntry> CHUNK_CACHE        = new Long2ObjectOpenHashMap<>();
    /**
     * Main FIFO of chunk keys. Every queue here holds tokens that can go stale; QUEUED_CHUNKS and
     * the lane key sets decide whether a dequeued token still owns work, and a stale token is
     * simply dropped.
     */
    private static final LongArrayFIFOQueue                       SCAN_QUEUE         = new LongArrayFIFOQueue();
    /**
     * Near retry lane: chunks that can affect the current view but still lack usable surface data,
     * or whose install or scan failed.
     */
    private static final LongArrayFIFOQueue                       SURFACE_RETRY_QUEUE = new LongArrayFIFOQueue();
    /**
     * Chunks entering the window during an incremental camera move; served before the main queue
     * so the new edge fills in first.
     */
    private static final LongArrayFIFOQueue                       ENTERING_CHUNK_QUEUE      = new LongArrayFIFOQueue();
    /**
     * Near retries queued while processScanQueue is running land here and are moved into the near
     * lane in its finally block, so they are not served again in the same frame.
     */
    private static final LongArrayFIFOQueue                       SURFACE_POST_FRAME_RETRY_QUEUE = new LongArrayFIFOQueue();
    /**
     * Visible retry lane: chunks that already show grass and whose surface version has moved on.
     */
    private static final LongArrayFIFOQueue                       SURFACE_VISIBLE_RETRY_QUEUE   = new LongArrayFIFOQueue();
    /**
     * Background lane: surface upgrades for chunks that cannot affect the view yet;
     * promoteVisibleBackgroundRetries moves them to the near lane once they can.
     */
    private static final LongArrayFIFOQueue                       SURFACE_UPGRADE_QUEUE         = new LongArrayFIFOQueue();
    /**
     * Keys owned by any retry lane. A key in this set is skipped by the main and entering lanes
     * even if they still hold a token for it.
     */
    private static final LongOpenHashSet                          SURFACE_RETRY_KEYS = new LongOpenHashSet();
    /**
     * Near-lane ownership. It outranks the visible lane: a key here makes its visible token stale
     * and blocks new visible retries.
     */
    private static final LongOpenHashSet                          SURFACE_URGENT_RETRY_KEYS = new LongOpenHashSet();
    /**
     * Visible-lane ownership, valid only while the key is not also in the near set.
     */
    private static final LongOpenHashSet                          SURFACE_VISIBLE_RETRY_KEYS = new LongOpenHashSet();
    /**
     * Keys whose current owner is the entering lane; a main-lane token for the same key is ignored
     * while it is here.
     */
    private static final LongOpenHashSet                          ENTERING_CHUNK_KEYS = new LongOpenHashSet();
    /**
     * Master set of keys with outstanding scan work in any lane. A chunk is only scanned after its
     * key is removed from here, which stops duplicate tokens from scanning one chunk twice.
     */
    private static final LongOpenHashSet                          QUEUED_CHUNKS      = new LongOpenHashSet();
    /**
     * Keys claimed during the current processScanQueue call. A second token for an already claimed
     * key is put back for a later frame instead of being served twice.
     */
    private static final LongOpenHashSet                          FRAME_VISITED_QUEUE_KEYS = new LongOpenHashSet();
    /**
     * Scratch set reused by refreshDesiredChunks for keys whose pending work survives a full
     * rebuild; it is cleared at the start of each rebuild.
     */
    private static final LongOpenHashSet                          PENDING_CHUNK_KEYS = new LongOpenHashSet();
    /** Pending block scans, by key, together with their queue order. */
    private static final Long2ObjectOpenHashMap<PendingBlockScan> BLOCK_SCAN_TASKS   = new Long2ObjectOpenHashMap<>();
    /**
     * Round-robin order for BLOCK_SCAN_TASKS. A cancelled task stays here until
     * processPendingBlockScans sees that the map no longer points at that task object.
     */
    private static final ArrayDeque<PendingBlockScan>             BLOCK_SCAN_QUEUE   = new ArrayDeque<>();
    /**
     * How many times a visible chunk without a surface version was sent to the near lane instead
     * of being scanned; at 2 the next claim falls back to a block scan.
     */
    private static final Long2ByteOpenHashMap                     SURFACE_DEFER_COUNTS = new Long2ByteOpenHashMap();
    /**
     * Failure count per key, read as an unsigned byte, paired with SCAN_FAILURE_VERSIONS, which
     * holds the surface version those failures happened on.
     */
    private static final Long2ByteOpenHashMap                     SCAN_FAILURE_COUNTS = new Long2ByteOpenHashMap();
    private static final Long2LongOpenHashMap                     SCAN_FAILURE_VERSIONS = new Long2LongOpenHashMap();
    /**
     * Chunks whose next scan must read light from the level again because light emission changed
     * in or next to them; cleared once an entry is installed.
     */
    private static final LongOpenHashSet                          RELIGHT_CHUNK_KEYS = new LongOpenHashSet();
    /**
     * Slots ready for immediate reuse; allocateGpuSlot takes from the front.
     */
    private static final ArrayDeque<Integer>                      FREE_GPU_SLOTS     = new ArrayDeque<>();
    /**
     * Three buckets indexed by retiredSlotCursor. A slot released into bucket c becomes free only
     * when the cursor comes back to c, three advances later, so it is not rewritten while the
     * indirect buffers of the last frames may still point at it.
     */
    private static final List<ArrayDeque<Integer>>                RETIRED_GPU_SLOTS  = List.of(new ArrayDeque<>(), new ArrayDeque<>(), new ArrayDeque<>());
    /**
     * Chunks that passed distance and frustum tests this frame, in near-to-far order; rebuilt by
     * prepareVisibleChunks.
     */
    private static final List<GrassChunkEntry>                    VISIBLE_CHUNKS     = new ArrayList<>();
    /**
     * Entries polled for surface version changes when the bridge has no change queue. Unwatching
     * only clears the entry flag, so the queue may hold more tokens than surfaceWatchCount counts.
     */
    private static final ArrayDeque<GrassChunkEntry>              SURFACE_WATCH_QUEUE = new ArrayDeque<>();
    private static int surfaceWatchCount;
    /**
     * Incremented once per processScanQueue call; its low three bits give the background lane a
     * reserved turn on one frame in eight and the visible lane on another.
     */
    private static int retryFairnessFrame;

    /**
     * Long.MIN_VALUE means no change epoch has been seen yet, so the next epoch read is only
     * recorded and not treated as a change.
     */
    private static long observedSurfaceChangeEpoch = Long.MIN_VALUE;
    /**
     * True only inside processScanQueue; it sends new near retries to the post-frame queue instead
     * of the live near lane.
     */
    private static boolean processingScanQueue;

    /**
     * Orders entries by sortDistanceSq, the squared edge distance to the reference point used for
     * the last full sort.
     */
    private static final Comparator<GrassChunkEntry> NEAR_TO_FAR = Comparator.comparingDouble(entry -> entry.sortDistanceSq);

    /**
     * Shared empty entry; watchSurfaceEntry ignores it, and it is never given a slot because it
     * has no instances.
     */
    private static final GrassChunkEntry EMPTY_CHUNK = GrassChunkEntry.empty(0, 0);

    /**
     * Background-lane ownership is covered because every retry lane also adds its key to
     * SURFACE_RETRY_KEYS.
     */
    public static boolean isSettledForDebug() {
        return QUEUED_CHUNKS.isEmpty() && ENTERING_CHUNK_KEYS.isEmpty() && SURFACE_RETRY_KEYS.isEmpty()
                && SURFACE_VISIBLE_RETRY_KEYS.isEmpty() && BLOCK_SCAN_TASKS.isEmpty();
    }

    /**
     * 256 x 4 ints of scratch for scanChunkFromSurfaceNet. When the surface gather is partial, the
     * first count*4 ints are copied into the new PendingBlockScan, which then continues appending
     * after them.
     */
    private static final int[] SCAN_RECORD_SCRATCH = new int[CHUNK_SLOT_CELLS * INTS_PER_CELL];
    /**
     * Per-column scratch arrays indexed by localX << 4 | localZ; in SCAN_COLUMN_Y,
     * Integer.MIN_VALUE marks a column with no surface found.
     */
    private static final int[] SCAN_COLUMN_Y = new int[256];
    private static final int[] SCAN_COLUMN_COLOR = new int[256];
    private static final int[] SCAN_COLUMN_TORCH = new int[256];
    private static final float[] SCAN_COLUMN_TOP = new float[256];
    private static final int[] SCAN_COLUMN_TOP_SECTION = new int[256];
    private static final int[] SCAN_COLUMN_TOP_BLOCK_Y = new int[256];
    /**
     * Columns already decided by the surface publication, with or without a blade; block scans
     * skip these columns entirely.
     */
    private static final boolean[] SCAN_COLUMN_FROM_SURFACE = new boolean[256];

    /** Reused per scan for the 16 quad-resolution foliage tints. */
    private static final int[] SCAN_QUAD_TINT = new int[16];

    /**
     * Reused across surface scans on the render thread; reset for each chunk when biome profiles
     * are enabled.
     */
    private static final QuartBiomeCache SURFACE_BIOME_CACHE = new QuartBiomeCache();

    /** Visible chunk count per physical-plane band. Reused to stay allocation-light. */
    private static final int[] PLANE_BAND_COUNTS = new int[16];

    /**
     * Null whenever the linked shader lacks a required uniform; renderPrepared reads it once into
     * a local before drawing.
     */
    private static volatile ShaderBindings shaderBindings;
    private static volatile boolean        shaderReady;

    /**
     * Smooth capability selects the packed record layout (slope bytes in Y, 22-bit colour plus top
     * offset) in both scan paths.
     */
    private static volatile boolean        shaderSmoothCapable;

    /**
     * Variant capability makes both scan paths store the variant in the top four bits of X.
     */
    private static volatile boolean        shaderVariantCapable;

    /**
     * Only gates the amount uniform and the plane-count scaling; records do not depend on it.
     */
    private static volatile boolean        shaderAmountCapable;
    private static boolean instancingFailureLogged;
    /**
     * Set on the first rendered frame after the texture is registered. Chunk load, dirty and
     * block-change events are ignored while it is false.
     */
    private static boolean grassResourcesActive;
    private static boolean scanFailureLogged;
    private static Level   cachedLevel;
    /**
     * The camera chunk, radius and prefetch distance of the last desired window;
     * isInsideCurrentWindow reads these four fields. A radius of -1 means no window yet, which
     * puts every chunk outside it.
     */
    private static int lastCamChunkX = Integer.MIN_VALUE;
    private static int lastCamChunkZ = Integer.MIN_VALUE;
    private static int lastChunkRadius = -1;
    private static int lastViewDistanceSq = -1;
    /**
     * Forces a full refreshDesiredChunks on the next frame; set by every cache reset.
     */
    private static boolean desiredSetDirty = true;
    /**
     * OpenGL names; 0 means not created yet. ensureGpuObjects checks only vao to decide whether
     * creation is needed.
     */
    private static int vao;
    private static int quadVbo;
    private static int instanceVbo;
    /** Rotating draw-argument buffers; each indirect submission writes the next one. */
    private static final int[] indirectBuffers = new int[INDIRECT_BUFFER_COUNT];
    /**
     * Index of the indirect buffer the next multi-draw submission writes; advances modulo three.
     */
    private static int indirectBufferCursor;
    /**
     * 4096 bytes, exactly 256 records of 16 bytes, so one chunk fits in a single upload.
     */
    private static ByteBuffer uploadStaging;
    /**
     * residentChunkCapacity x 4 ints: room for one draw command per resident chunk.
     */
    private static IntBuffer indirectStaging;
    /**
     * High-water mark of slots handed out; slots below it come back only through the retirement
     * ring.
     */
    private static int nextGpuSlot;
    private static int retiredSlotCursor;
    /**
     * Sum of count over installed entries with instances; draws are skipped entirely while it is
     * zero.
     */
    private static int residentInstanceCount;
    /**
     * Counts of cached entries by source (surface only, block fallback only, both), kept in step
     * by accountSampleMode and unaccountSampleMode.
     */
    private static int cachedSurfaceChunkCount;
    private static int cachedFallbackChunkCount;
    private static int cachedMixedChunkCount;
    /**
     * Last count written to the debug log, so the settle message is logged only when the total
     * changes.
     */
    private static int lastLoggedInstances = -1;
    /**
     * Divisor last set on instance attributes 1 and 2, so divisor calls are issued only when the
     * band changes.
     */
    private static int lastPlaneDivisor = -1;
    private static boolean drawPathLogged;

    /**
     * Serial of the config snapshot whose static uniforms were last uploaded; Long.MIN_VALUE
     * forces an upload on the next draw.
     */
    private static long lastStaticUniformSerial = Long.MIN_VALUE;
    /**
     * The scan-config, atlas-layout and profile-generation values the cached records were built
     * with; a mismatch in any of them resets the world cache.
     */
    private static long lastScannedAtlasLayoutSerial = Long.MIN_VALUE;
    private static long lastScannedProfileGeneration = Long.MIN_VALUE;
    /**
     * -1 means coverage mode has not been measured for the current window size.
     */
    private static int cachedCoverageMode = -1;
    private static int cachedCoverageSamples;
    private static int coverageWindowWidth = -1;
    private static int coverageWindowHeight = -1;
    private static long lastScanConfigSerial = Long.MIN_VALUE;

    /**
     * Bumped by onBiomeRegistryOrTagsChanged. An AtomicLong, so a bump made on any thread is seen
     * by ensureBiomeProfileRuntime, which compares it to compiledBiomeLifecycleSerial.
     */
    private static final AtomicLong BIOME_PROFILE_LIFECYCLE_SERIAL = new AtomicLong();
    /**
     * The level and serials the current biomeProfileRuntime was compiled for; any mismatch
     * triggers a recompile or a switch to the disabled runtime.
     */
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

    // Resident chunks with instances, ordered near to far from the reference position.
    // A full sort rebuilds it; single changes are applied incrementally until marked dirty.
    private static GrassChunkEntry[] SORTED_RESIDENT = new GrassChunkEntry[MIN_RESIDENT_CHUNKS];
    /**
     * Number of live slots at the front of SORTED_RESIDENT; entries past it are null.
     */
    private static int sortedResidentCount;
    /**
     * While true, incremental updates are skipped and the next prepareVisibleChunks rebuilds the
     * whole order.
     */
    private static boolean sortedResidentDirty = true;
    /**
     * Camera X and Z at the last full sort; every sortDistanceSq is measured from here.
     */
    private static double sortedResidentReferenceX;
    private static double sortedResidentReferenceZ;
    private static final int SORT_REFRESH_BLOCKS = 16;
    /**
     * Incremented each frame; together with an entry's frustumPhase it spreads far-chunk frustum
     * tests over four frames.
     */
    private static int visibilityFrameCounter;
    private static int preparedVisibleInstanceCount;
    private static final double VISIBILITY_NEAR_DISTANCE_SQ = 112.0 * 112.0;

    /**
     * Camera block at the last full sort; moving 16 or more blocks on either axis forces a
     * rebuild.
     */
    private static int sortedResidentCamBlockX = Integer.MIN_VALUE;
    private static int sortedResidentCamBlockZ = Integer.MIN_VALUE;
    private static boolean legacyShaderHintLogged;
    private static boolean amountShaderHintLogged;
    private static final int GRASS_VERSION_RECHECK_FRAMES = 8;
    /**
     * Counts frames in polling mode; every eighth frame visible entries have their surface version
     * rechecked.
     */
    private static int grassVersionRecheckCounter;
    private static boolean recheckGrassCellVersion;

    private ProceduralGrassRenderer() {}

    public static VertexFormat getVertexFormat() {
        return GRASS_VERTEX_FORMAT;
    }

    /**
     * Drops the bindings so renderPrepared returns early until onRegisterShader succeeds again,
     * and forces the static uniforms and the coverage mode to be re-read.
     */
    public static void clearShaderForReload() {
        shaderReady = false;
        shaderBindings = null;
        shaderAmountCapable = false;
        lastStaticUniformSerial = Long.MIN_VALUE;
        invalidateCoverageMode();
    }

    /**
     * Resolves every uniform of a newly linked shader, decides which record layout and features it
     * supports, and resets the chunk cache when the layout-relevant capabilities change.
     */
    public static void onRegisterShader(ShaderInstance shader) {
        TerrainHorizonShadowSystem.onRegisterShader(shader);
        // glGetUniformLocation returns -1 for a uniform the program lacks; the capability checks
        // treat any negative location as absent.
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
        // Required: the four Uniform objects plus the twelve static locations in
        // allStaticLocationsValid. The remaining locations only switch optional features on or
        // off.
        boolean uniformsReady = bindings.camera != null
                && bindings.cameraBlockX != null
                && bindings.cameraBlockZ != null
                && bindings.time != null
                && bindings.allStaticLocationsValid();
        shaderBindings = uniformsReady ? bindings : null;
        // Ready means both GL instancing support and a complete set of required uniforms.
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
        // The amount capability affects only uniforms and the plane count, so it is updated
        // without clearing the cache.
        shaderAmountCapable = amountCapable;

        if (shaderReady) {
            LOGGER.info("[Grass] Registered persistent shared-quad cutout shader"
                    + (smoothCapable
                        ? " (smooth LOD active)"
                        : " (legacy pack shader; smooth LOD and terrain-follow inactive)"));
            // Each hint flag is never reset here, so each warning is logged at most once per run.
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

    /**
     * Reads the location directly from the linked program id; the result is -1 when the uniform
     * does not exist.
     */
    private static int uniformLocation(ShaderInstance shader, String name) {
        return GL20C.glGetUniformLocation(shader.getId(), name);
    }

    /**
     * Only chunks inside the current window are queued; a non-forced queue skips chunks that are
     * already cached or have a block scan under way.
     */
    public static void onChunkLoad(int chunkX, int chunkZ) {
        if (!grassResourcesActive) return;
        if (isInsideCurrentWindow(chunkX, chunkZ)) queueChunk(chunkX, chunkZ);
    }

    /**
     * Runs even while grass is inactive. Every per-key state is dropped; tokens left in the FIFO
     * queues become stale because their key no longer owns any lane.
     */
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

    /**
     * A forced queue cancels any block scan and rescans even a cached chunk; clearing the failure
     * state lets a chunk whose retries were blocked try again.
     */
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
        // Block states are compared by identity; an unchanged state needs no work.
        if (oldState == newState) return;
        // Only changes that can move a grass surface, change what the downward search passes
        // through, or change emitted light are relevant.
        boolean grassGroundChanged = oldState.is(Blocks.GRASS_BLOCK) || newState.is(Blocks.GRASS_BLOCK);
        boolean passThroughChanged = isGrassPassThrough(oldState) != isGrassPassThrough(newState);
        boolean emittedLightChanged = oldState.getLightEmission() != newState.getLightEmission();
        if (!grassGroundChanged && !passThroughChanged && !emittedLightChanged) return;

        // Changes far below the surface cannot affect the grass layer.
        int surfaceY = chunk.getLevel().getHeight(Heightmap.Types.MOTION_BLOCKING, pos.getX(), pos.getZ());
        // The 64-block margin matches the depth the scans search below the heightmap top.
        if (pos.getY() < surfaceY - 64) return;
        // Emitted light reaches neighbouring chunks, so the 3 x 3 chunks around the change that
        // are loaded and in the window are relit and rescanned.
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

    /**
     * Refreshes the cached config. When grass has been switched off it tears down once, guarded by
     * grassResourcesActive, and reports false so the caller skips rendering.
     */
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

    private static final int MAX_ENTRIES_FALLBACK = 1024;

    /**
     * Per-frame driver: activate resources, validate caches against config and world, update the
     * desired window, run the scan phases, then draw if anything is resident.
     */
    public static void renderPrepared(Matrix4f mv, Matrix4f proj, float partial, Frustum frustum) {
        Minecraft mc = Minecraft.getInstance();
        Level level = mc.level;

        // Runs before the early returns, so retired slots keep cycling back to the free list even
        // on frames that draw nothing.
        advanceRetiredGpuSlots();

        if (!shaderReady || level == null || mc.player == null) return;
        if (!grassResourcesActive) {
            GrassCoverageTexture.ensureRegistered(GRASS_TEXTURE);
            grassResourcesActive = true;
            }
        // Runs before the serial comparison because the profile generation is one of the three
        // values that invalidate cached records.
        ensureBiomeProfileRuntime(level);

        long scanSerial = FrameConfigCache.grassScanSerial();
        long atlasLayoutSerial = GrassCoverageTexture.loadedLayoutSerial();
        long profileGeneration = biomeProfileRuntime.generation();
        // Records depend on scan config, atlas layout and profile generation, so a change in any
        // of them discards every cached chunk.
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
        // Window size uses the prefetch distance, which reaches further than the draw distance so
        // chunks are scanned before they come into view.
        int prefetchViewDistanceSq = grassPrefetchDistanceSq(FrameConfigCache.grassViewDistanceSq);
        int chunkRadius = calculateChunkRadius(mc, prefetchViewDistanceSq);
        int requiredCapacity = desiredResidentChunkCapacity(chunkRadius);
        // Example: radius 15 gives side 33 and 1089 chunks, more than the initial 1024, so the
        // arena grows; the cache and GPU objects are rebuilt at the new size.
        if (requiredCapacity > residentChunkCapacity) {
            residentChunkCapacity = requiredCapacity;
            resetWorldCache(level);
            clearGpuObjects();
            LOGGER.info("[Grass] Slot arena grown to {} chunks for radius {}",
                residentChunkCapacity, chunkRadius);
            }
        // A full build is needed after any reset (desiredSetDirty) or before the first camera
        // position is known.
        boolean firstDesiredBuild = desiredSetDirty
            || lastCamChunkX == Integer.MIN_VALUE
            || lastCamChunkZ == Integer.MIN_VALUE;
        boolean visibilityShapeChanged = chunkRadius != lastChunkRadius
            || prefetchViewDistanceSq != lastViewDistanceSq;
        int previousCamChunkX = lastCamChunkX;
        int previousCamChunkZ = lastCamChunkZ;
        boolean cameraChunkChanged = !firstDesiredBuild
            && (camChunkX != previousCamChunkX || camChunkZ != previousCamChunkZ);
        // When the new window shares no chunk with the old one, an incremental update would walk
        // every row anyway, so a full refresh is used instead.
        boolean cameraTeleportedBeyondDesiredWindow = cameraChunkChanged
            && !visibilityShapeChanged
            && desiredWindowsDisjoint(previousCamChunkX, previousCamChunkZ,
                camChunkX, camChunkZ, chunkRadius);
        if (firstDesiredBuild || visibilityShapeChanged || cameraChunkChanged) {
            lastCamChunkX = camChunkX;
            lastCamChunkZ = camChunkZ;
            lastChunkRadius = chunkRadius;
            lastViewDistanceSq = prefetchViewDistanceSq;
            // Radius or distance changes reshape every row, so they also take the full path;
            // otherwise only the row ranges that changed are updated.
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
        // Event processing and watch polling are mutually exclusive (one needs the bridge change
        // queue, the other its absence). Both only enqueue work, which processScanQueue then
        // serves within its budget.
        processPublishedSurfaceChanges(level, cam, frustum);
        processSurfaceUpgradeChecks();
        processScanQueue(level, cam, frustum);
        if (profiling) ProfilerCounters.addTime("grass.phase.scanQueue", System.nanoTime() - scanPhaseStart);
        // Nothing resident means no draw and no GL state changes this frame.
        if (residentInstanceCount == 0) return;
        ShaderBindings bindings = shaderBindings;
        if (bindings != null) {
            long drawPhaseStart = profiling ? System.nanoTime() : 0L;
            draw(mc, mv, proj, partial, cam, frustum, bindings);
            if (profiling) ProfilerCounters.addTime("grass.phase.draw", System.nanoTime() - drawPhaseStart);
            }
        }

    /**
     * Example: a prefetch distance of 114 blocks gives (114 + 15) >> 4 = 8 chunks, and the radius
     * is min(9, renderDistance + 1), never less than 2 on the render-distance side.
     */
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

    /**
     * Example: 4096 becomes 4342, whose root rounds up to 66 blocks; adding 48 gives 114, squared
     * 12996. The long math keeps the square from overflowing before it is capped.
     */
    private static int grassPrefetchDistanceSq(int viewDistanceSq) {
        if (viewDistanceSq <= 0) return 0;
        long drawRadius = Mth.ceil(Math.sqrt(conservativeGrassDrawDistanceSq(viewDistanceSq)));
        long prefetchRadius = drawRadius + 48L;
        long distanceSq = prefetchRadius * prefetchRadius;
        return (int) Math.min(Integer.MAX_VALUE, distanceSq);
    }

    /**
     * Sized for a square one chunk wider than the radius on every side. Example: radius 20 gives
     * side 43 and 1849 slots; radius 7 gives 289, raised to the 1024 floor; large radii are capped
     * at 68 x 68.
     */
    private static int desiredResidentChunkCapacity(int chunkRadius) {
        int side = 2 * (chunkRadius + 1) + 1;
        int chunks = side * side;
        return Mth.clamp(chunks, MAX_ENTRIES_FALLBACK, 68 * 68);
    }

    /**
     * Full rebuild of the desired set: evicts entries outside the square window or the view
     * circle, keeps pending work for chunks still wanted, clears every queue, then re-enqueues
     * wanted chunks ring by ring from the camera outward.
     */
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
                // Eviction hands the slot to the retirement ring; the entry stays in
                // SORTED_RESIDENT with gpuSlot -1 until compactReleasedSortedResidents drops it.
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
        // Keys with queued or block-scan work that stay in the window and are loaded;
        // enqueueIfNeeded forces them back in even if they are cached.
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
        // A running block scan counts as pending too; all tasks are dropped below and these chunks
        // restart as forced scans.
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
        // Defer counts survive only for chunks whose work is carried over.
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
        // Ring r visits its top and bottom rows, then the side columns without corners. Example: r
        // = 1 visits 3 + 3 + 1 + 1 = 8 chunks; r = 0 visits only the camera chunk, so nearer
        // chunks dequeue first.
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

    /**
     * Walks every row touched by either window, removes the parts of the old X range that the new
     * range no longer covers and enqueues the parts of the new range that the old one did not
     * cover. Example: radius 2 with full-width rows and a move of +1 in X removes column -2 and
     * enqueues column 3 on each row.
     */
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
                    // Left remainder of the old range: from its start up to just before the new
                    // start, never past the old end.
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
            // Left and right remainders of the new range are taken the same way, so only chunks
            // newly inside the window are enqueued.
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
        // Example: a distance of 12996 (114 blocks) and a row three chunks away gives nearest Z
        // 32, 12996 - 1024 = 11972, root 109, 109 >> 4 = 6, so half-width 7, capped at the radius.
        int dz = Math.abs(chunkZ - camChunkZ);
        if (dz > chunkRadius) return -1;

        // The camera can be anywhere in its own chunk, so a chunk dz rows away is at least (dz -
        // 1) * 16 blocks from it; this matches chunkCanIntersectView.
        long nearestSampleZ = (long) Math.max(0, dz - 1) << 4;
        long xSpanSq = Math.max(0, viewDistanceSq) - (nearestSampleZ * nearestSampleZ);
        if (xSpanSq < 0L) return -1;

        long nearestSampleXLimit = (long) Math.floor(Math.sqrt(xSpanSq));
        return Math.min(chunkRadius, (int) (nearestSampleXLimit >> 4) + 1);
    }

    /**
     * Drops every per-key state for the chunks of one row range and evicts their entries. It
     * returns how many cached entries were evicted, so the caller knows whether sorted residents
     * need compacting.
     */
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

    /**
     * Skips chunks already cached, not loaded, or already owned by some lane; a new key becomes
     * owned by the entering lane.
     */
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

    /**
     * Retry lanes from most to least urgent; NEAR also receives slots that the main lane cannot
     * use.
     */
    private enum SurfaceRetryPriority {
        NEAR,
        VISIBLE,
        BACKGROUND
    }

    /**
     * Windows are squares of side 2r + 1, so they share no chunk once the offset on either axis
     * exceeds 2r. Example: r = 3 and a move of 7 chunks makes them disjoint.
     */
    private static boolean desiredWindowsDisjoint(int oldCameraChunkX, int oldCameraChunkZ,
                                                  int newCameraChunkX, int newCameraChunkZ, int radius) {
        long diameter = radius * 2L;
        return Math.abs((long) newCameraChunkX - oldCameraChunkX) > diameter
                || Math.abs((long) newCameraChunkZ - oldCameraChunkZ) > diameter;
    }

    /**
     * Chunks outside the view circle are skipped. Pending chunks are forced back in even when
     * cached; other chunks are queued only if they are not cached and are loaded.
     */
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

    /**
     * QUEUED_CHUNKS.add is the duplicate guard; if the key is already owned by any lane, no
     * main-lane token is added.
     */
    private static void queueChunk(long key, boolean force) {
        if (force) {
            cancelBlockScan(key);
        }
        if ((force || !CHUNK_CACHE.containsKey(key) && !BLOCK_SCAN_TASKS.containsKey(key)) && QUEUED_CHUNKS.add(key)) {
            SCAN_QUEUE.enqueue(key);
        }
    }

    /**
     * Hands a key to a retry lane. Any block scan is cancelled and entering ownership is dropped.
     * NEAR always wins, VISIBLE is refused while NEAR owns the key, and BACKGROUND is taken only
     * if no retry lane owns it yet.
     */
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

    /**
     * Checks whether a token of the given lane is still current: the key must still be queued and
     * retrying, and the lane must be the highest one claiming it.
     */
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

    /**
     * Releases the lane's ownership keys (claiming NEAR also drops a leftover VISIBLE claim); the
     * caller then removes the key from QUEUED_CHUNKS.
     */
    private static void claimSurfaceRetryLane(long key, SurfaceRetryPriority priority) {
        if (priority == SurfaceRetryPriority.NEAR) {
            SURFACE_URGENT_RETRY_KEYS.remove(key);
            SURFACE_VISIBLE_RETRY_KEYS.remove(key);
        } else if (priority == SurfaceRetryPriority.VISIBLE) {
            SURFACE_VISIBLE_RETRY_KEYS.remove(key);
        }
        SURFACE_RETRY_KEYS.remove(key);
    }

    /**
     * Used for tokens whose key was already claimed this frame; NEAR tokens go to the post-frame
     * queue so they are not seen again in this call.
     */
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

    /**
     * Failures counted on an older surface version no longer block a chunk whose version has moved
     * on.
     */
    private static void resetScanFailureStateForVersion(long key, long version) {
        if (SCAN_FAILURE_COUNTS.containsKey(key) && SCAN_FAILURE_VERSIONS.get(key) != version) {
            clearScanFailureState(key);
        }
    }

    // Blocks retries once a chunk has failed more than 4 times on the same surface version
    private static boolean scanFailureRetryBlocked(long key, long version) {
        // Version 0 never blocks. Example: the fifth failure on version 7 stores count 5, so
        // retries stay blocked until the chunk's version differs from 7.
        return version != 0L
                && SCAN_FAILURE_VERSIONS.get(key) == version
                && Byte.toUnsignedInt(SCAN_FAILURE_COUNTS.get(key)) > 4;
    }

    /**
     * Polling applies only when the bridge has no change queue. An entry is watched only if it
     * could upgrade, either as a candidate or because it already holds a surface version; the
     * queued flag prevents double insertion.
     */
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

    /**
     * Only the flag and counter change; the stale token is discarded when
     * processSurfaceUpgradeChecks reaches it.
     */
    private static void unwatchSurfaceEntry(GrassChunkEntry entry) {
        if (entry != null && entry.surfaceWatchQueued) {
            entry.surfaceWatchQueued = false;
            surfaceWatchCount--;
        }
    }

    /**
     * Event mode: reads changed chunk keys from the bridge. A changed epoch means events may have
     * been missed, so every cached chunk is rechecked.
     */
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
        // The first epoch read is only recorded, so enabling event mode does not recheck the whole
        // cache.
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
        // At most 128 events are drained per frame; the rest wait for later frames. Long.MIN_VALUE
        // from the poll means the queue is empty.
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

    /**
     * Chooses the retry lane for a chunk whose published version may have changed. Unchanged
     * versions, a missing entry with no version, blocked versions and unloaded chunks are ignored.
     */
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
        // Chunk can affect the view and has grass: VISIBLE. Can affect the view but has no grass
        // or no entry: NEAR. Otherwise BACKGROUND.
        SurfaceRetryPriority priority = immediate
                ? hasInstances(entry)
                        ? SurfaceRetryPriority.VISIBLE
                        : SurfaceRetryPriority.NEAR
                : SurfaceRetryPriority.BACKGROUND;
        queueSurfaceRetry(key, priority);
        ProfilerCounters.inc("grass.surfaceUpgradeQueued");
    }

    /**
     * Polling mode: examines at most 32 watch tokens and makes at most 8 version checks per frame;
     * each live entry is re-watched, which moves it to the back of the queue.
     */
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

	/**
	 * 150 microseconds per frame, shared by promotion, block-scan slices and the queue loop
	 * through one deadline.
	 */
	private static final long MAX_SCAN_NANOS = 150_000L;
	/**
	 * At most eight chunks claimed and eight scanned per frame; two slots are kept back from the
	 * fresh count for retries.
	 */
	private static final int MAX_CHUNKS_PER_FRAME = 8;
	private static final int MAX_FRESH_CHUNKS_PER_FRAME = 8;
	private static final int MAX_CHUNKS_PER_RETRY_FRAME = 2;
	private static final int MAX_BACKGROUND_RETRIES_PER_FRAME = 2;
	/**
	 * Cap on tokens dequeued per frame across all lanes, stale ones included, so long runs of
	 * stale tokens cannot stall a frame.
	 */
	private static final int MAX_VISITED_QUEUE_TOKENS_PER_FRAME = 64;

	/**
	 * Serves at most eight chunks per frame from the entering, main and three retry lanes under
	 * the time budget. Retries and fresh work alternate, with a lane-fairness rotation, and each
	 * claimed chunk is scanned from surface data or handed to a block scan.
	 */
	private static void processScanQueue(Level level, Vec3 cam, Frustum frustum) {
		boolean profile = ProfilerCounters.isEnabled();
		long deadline = System.nanoTime() + MAX_SCAN_NANOS;
		// Promotion runs first, so promoted keys are included in the near-lane token count taken
		// below.
		promoteVisibleBackgroundRetries(level, cam, frustum, deadline);
		int scanned = 0;
		int examined = 0;
		int tokensVisited = 0;
		int enteringClaimed = 0;
		int deferredSurface = 0;
		boolean budgetStopped = false;
		// Token counts are snapshots: tokens put back during this call are not visited again, so
		// each token is seen at most once per frame.
		int enteringRemaining = ENTERING_CHUNK_QUEUE.size();
		int mainRemaining = SCAN_QUEUE.size();
		// Estimates the keys owned only by the main or entering lanes by subtracting retry and
		// entering owners from all queued keys.
		int mainOwnersAtFrameStart = Math.max(0, QUEUED_CHUNKS.size() - SURFACE_RETRY_KEYS.size() - ENTERING_CHUNK_KEYS.size());
		// Up to six fresh slots are reserved for those owners, and unused ones go to the near
		// lane. Example: two main owners reserve 2, lend 4, and give the near lane 2 + 4 = 6 jobs;
		// with none, near gets 8.
		int reservedMainSlots = Math.min(mainOwnersAtFrameStart, Math.max(0, MAX_FRESH_CHUNKS_PER_FRAME - MAX_CHUNKS_PER_RETRY_FRAME));
		int borrowedMainSlots = Math.max(0, MAX_FRESH_CHUNKS_PER_FRAME - MAX_CHUNKS_PER_RETRY_FRAME - reservedMainSlots);
		int nearTokensRemaining = SURFACE_RETRY_QUEUE.size();
		int visibleTokensRemaining = SURFACE_VISIBLE_RETRY_QUEUE.size();
		int upgradeTokensRemaining = SURFACE_UPGRADE_QUEUE.size();
		int nearJobsRemaining = MAX_CHUNKS_PER_RETRY_FRAME + borrowedMainSlots;
		int visibleJobsRemaining = 2;
		int upgradeJobsRemaining = MAX_BACKGROUND_RETRIES_PER_FRAME;
		// The first pick goes to a retry lane if any lane has both tokens and job budget; after
		// that picks alternate between retry and fresh work.
		boolean preferRetry = nearTokensRemaining > 0 && nearJobsRemaining > 0
				|| visibleTokensRemaining > 0 && visibleJobsRemaining > 0
				|| upgradeTokensRemaining > 0 && upgradeJobsRemaining > 0;
		boolean hasWork = enteringRemaining > 0 || mainRemaining > 0 || preferRetry
				|| !BLOCK_SCAN_TASKS.isEmpty();
		// Values 0 to 7. On frames where it is 0 the background lane gets a reserved pass, on 4
		// the visible lane; it is cleared after the first retry pick, so it applies once per
		// frame.
		int scheduledRetryClass = retryFairnessFrame++ & 0b111;
		// Without GL 4.5, uploadChunkSlot binds GL_ARRAY_BUFFER, so the binding seen here is saved
		// and restored in the finally block.
		boolean restoreArrayBuffer = hasWork && !GL.getCapabilities().OpenGL45;
		int previousArrayBuffer = restoreArrayBuffer ? GL11C.glGetInteger(GL15C.GL_ARRAY_BUFFER_BINDING) : 0;
		FRAME_VISITED_QUEUE_KEYS.clear();
		processingScanQueue = true;
		try {

		// Resumable block scans get the budget first so tasks already started finish before new
		// chunks are claimed.
		processPendingBlockScans(level, deadline, profile);

		while (scanned < MAX_FRESH_CHUNKS_PER_FRAME
				&& examined < MAX_CHUNKS_PER_FRAME
				&& tokensVisited < MAX_VISITED_QUEUE_TOKENS_PER_FRAME
				&& (enteringRemaining > 0
					|| mainRemaining > 0
					|| nearTokensRemaining > 0 && nearJobsRemaining > 0
					|| visibleTokensRemaining > 0 && visibleJobsRemaining > 0
					|| upgradeTokensRemaining > 0 && upgradeJobsRemaining > 0)) {
			if (System.nanoTime() >= deadline) {
				budgetStopped = true;
				break;
			}
			long key = 0L;
			SurfaceRetryPriority claimedRetryPriority = null;
			boolean nearAvailable = nearTokensRemaining > 0 && nearJobsRemaining > 0;
			boolean visibleAvailable = visibleTokensRemaining > 0 && visibleJobsRemaining > 0;
			boolean upgradeAvailable = upgradeTokensRemaining > 0 && upgradeJobsRemaining > 0;
			boolean retryAvailable = nearAvailable || visibleAvailable || upgradeAvailable;
			// A retry is taken when retries are preferred this turn or when no fresh work remains.
			if (retryAvailable && (preferRetry || enteringRemaining == 0 && mainRemaining == 0)) {
				boolean reservedRetryLane = scheduledRetryClass == 0 && upgradeAvailable
						|| scheduledRetryClass == 4 && visibleAvailable;
				SurfaceRetryPriority retryPriority;
				if (scheduledRetryClass == 0 && upgradeAvailable) {
					retryPriority = SurfaceRetryPriority.BACKGROUND;
				} else if (scheduledRetryClass == 4 && visibleAvailable) {
					retryPriority = SurfaceRetryPriority.VISIBLE;
				} else if (nearAvailable) {
					retryPriority = SurfaceRetryPriority.NEAR;
				} else if (visibleAvailable) {
					retryPriority = SurfaceRetryPriority.VISIBLE;
				} else {
					retryPriority = SurfaceRetryPriority.BACKGROUND;
				}
				scheduledRetryClass = -1;
				int retryTokensRemaining;
				// A reserved lane may walk all of its tokens to find one claimable key; an
				// unreserved pick reads a single token.
				if (!reservedRetryLane) {
					retryTokensRemaining = 1;
				} else if (retryPriority == SurfaceRetryPriority.NEAR) {
					retryTokensRemaining = nearTokensRemaining;
				} else if (retryPriority == SurfaceRetryPriority.VISIBLE) {
					retryTokensRemaining = visibleTokensRemaining;
				} else {
					retryTokensRemaining = upgradeTokensRemaining;
				}
				boolean claimedRetry = false;
				while (retryTokensRemaining-- > 0) {
					if (retryPriority == SurfaceRetryPriority.NEAR) {
						key = SURFACE_RETRY_QUEUE.dequeueLong();
						nearTokensRemaining--;
					} else if (retryPriority == SurfaceRetryPriority.VISIBLE) {
						key = SURFACE_VISIBLE_RETRY_QUEUE.dequeueLong();
						visibleTokensRemaining--;
					} else {
						key = SURFACE_UPGRADE_QUEUE.dequeueLong();
						upgradeTokensRemaining--;
					}
					tokensVisited++;
					// Owned and not yet claimed this frame: claim it. Owned but already claimed:
					// put the token back. Not owned: a stale token, dropped.
					if (ownsSurfaceRetryLane(key, retryPriority)) {
						if (FRAME_VISITED_QUEUE_KEYS.add(key)) {
							claimSurfaceRetryLane(key, retryPriority);
							claimedRetryPriority = retryPriority;
							claimedRetry = true;
							break;
						}
						requeueVisitedSurfaceRetry(key, retryPriority);
					}
					if (!reservedRetryLane || tokensVisited >= MAX_VISITED_QUEUE_TOKENS_PER_FRAME) {
						break;
					}
					if (System.nanoTime() >= deadline) {
						budgetStopped = true;
						break;
					}
				}
				// Hands the next turn to fresh work whether or not a retry was claimed.
				preferRetry = false;
				if (!claimedRetry) {
					continue;
				}
			} else if (enteringRemaining > 0) {
				key = ENTERING_CHUNK_QUEUE.dequeueLong();
				enteringRemaining--;
				tokensVisited++;
				preferRetry = true;
				// Not owned by the entering lane any more, for example after a retry took the key
				// or it was removed from the window.
				if (!ENTERING_CHUNK_KEYS.contains(key)) {
					continue;
				}
				// Queued work gone, or now owned by a retry lane: entering ownership lapses
				// without a scan.
				if (!QUEUED_CHUNKS.contains(key) || SURFACE_RETRY_KEYS.contains(key)) {
					ENTERING_CHUNK_KEYS.remove(key);
					continue;
				}
				if (!FRAME_VISITED_QUEUE_KEYS.add(key)) {
					ENTERING_CHUNK_QUEUE.enqueue(key);
					continue;
				}
				ENTERING_CHUNK_KEYS.remove(key);
				enteringClaimed++;
			} else {
				key = SCAN_QUEUE.dequeueLong();
				mainRemaining--;
				tokensVisited++;
				preferRetry = true;
				// A main token is current only if no retry or entering lane owns the key.
				if (!QUEUED_CHUNKS.contains(key)
						|| SURFACE_RETRY_KEYS.contains(key)
						|| ENTERING_CHUNK_KEYS.contains(key)) {
					continue;
				}
				if (!FRAME_VISITED_QUEUE_KEYS.add(key)) {
					SCAN_QUEUE.enqueue(key);
					continue;
				}
			}
			// Removing the key is the final claim; a key already removed by another path is not
			// scanned.
			if (!QUEUED_CHUNKS.remove(key)) {
				continue;
			}
			// Lane job budgets are charged only for claims that reach this point.
			if (claimedRetryPriority == SurfaceRetryPriority.NEAR) {
				nearJobsRemaining--;
			} else if (claimedRetryPriority == SurfaceRetryPriority.VISIBLE) {
				visibleJobsRemaining--;
			} else if (claimedRetryPriority == SurfaceRetryPriority.BACKGROUND) {
				upgradeJobsRemaining--;
			}
			examined++;
			int cx = chunkX(key);
			int cz = chunkZ(key);

			// Chunks that left the window or unloaded are not scanned.
			LevelChunk chunk = isInsideCurrentWindow(cx, cz)
					? ClientChunkAccess.getLoadedFullChunk(level, cx, cz) : null;
			if (chunk == null) {
				// The cached entry stays in place; only the defer and failure state is dropped.
				SURFACE_DEFER_COUNTS.remove(key);
				clearScanFailureState(key);
				continue;
			}
			if (FrameConfigCache.grassSourceSurfaceNet
					&& SurfaceNetBridge.grassCellsAvailable()
					&& SurfaceNetBridge.getChunkGrassVersion(cx, cz) == 0L) {
				// No surface version yet: chunks outside the view wait as background retries,
				// visible chunks get up to two near retries before a fallback scan.
				Boolean smoothable = cachedSurfaceSectionSmoothability(chunk);
				// Unknown smoothability (null) is treated like smoothable and waits for surface
				// data; sections known not to be smoothable are block-scanned at once.
				if (smoothable == null || smoothable) {
					// A claimed background retry counts as visible and skips deferral, going
					// straight to a fallback scan.
					boolean retry = claimedRetryPriority == SurfaceRetryPriority.BACKGROUND;
					boolean visible = retry || grassChunkCanAffectCurrentView(chunk, cam, frustum);
					if (!visible && !retry) {
						queueSurfaceRetry(key, SurfaceRetryPriority.BACKGROUND);
						ProfilerCounters.inc("grass.queue.deferredOutsideFrustum");
						if (profile) {
							deferredSurface++;
						}
						continue;
					}
					if (!retry) {
						// Example: the first claim stores 1 and defers, the second stores 2 and
						// defers, the third sees 2 and scans.
						int deferCount = Byte.toUnsignedInt(SURFACE_DEFER_COUNTS.get(key));
						if (deferCount < 2) {
							SURFACE_DEFER_COUNTS.put(key, (byte) (deferCount + 1));
							queueSurfaceRetry(key, SurfaceRetryPriority.NEAR);
							ProfilerCounters.inc("grass.queue.deferredVisibleProducer");
							if (profile) {
								deferredSurface++;
							}
							continue;
						}
					} else {
						ProfilerCounters.inc("grass.queue.backgroundFallbackScans");
					}
				}
			}
			SURFACE_DEFER_COUNTS.remove(key);
			scanned++;
			long t0 = profile ? System.nanoTime() : 0L;
			long sourceVersion = 0L;
			try {
				boolean surfaceCellsReady = FrameConfigCache.grassSourceSurfaceNet
						&& SurfaceNetBridge.grassCellsAvailable();
				if (surfaceCellsReady) {
					sourceVersion = SurfaceNetBridge.getChunkGrassVersion(cx, cz);
				}
				// Failures counted against an older version are cleared before the block check.
				resetScanFailureStateForVersion(key, sourceVersion);
				if (scanFailureRetryBlocked(key, sourceVersion)) {
					// Keep serving the installed entry while retries for this version are blocked.
					watchSurfaceEntry(CHUNK_CACHE.get(key));
					continue;
				}
				// Light is read from the level again only for chunks marked by a light-emission
				// change.
				boolean relightRequested = RELIGHT_CHUNK_KEYS.contains(key);
				long buildStart = profile && sourceVersion != 0L ? System.nanoTime() : 0L;
				GrassChunkEntry entry = scanChunk(level, chunk, surfaceCellsReady, sourceVersion,
						relightRequested);
				if (profile && sourceVersion != 0L) {
					ProfilerCounters.addTime("grass.scan.surfaceNet", System.nanoTime() - buildStart);
					ProfilerCounters.inc("grass.scan.surfaceNetJobs");
				}
				// Null means a block scan was queued; the entry is installed when that task
				// completes.
				if (entry == null) continue;
				if (!installChunkEntry(key, entry)) {
					// Keep the previous entry and retry with near priority.
					queueSurfaceRetry(key, SurfaceRetryPriority.NEAR);
					watchSurfaceEntry(CHUNK_CACHE.get(key));
				} else {
					RELIGHT_CHUNK_KEYS.remove(key);
					clearScanFailureState(key);
				}
			} catch (RuntimeException ex) {
				// A failed chunk scan must not stop later queued chunks.
				GrassChunkEntry previous = CHUNK_CACHE.get(key);
				if (previous == null) {
					// Track an empty entry so the chunk can still take part in surface upgrades.
					previous = GrassChunkEntry.empty(cx, cz);
					previous.surfaceUpgradeCandidate = FrameConfigCache.grassSourceSurfaceNet
							&& SurfaceNetBridge.grassCellsAvailable();
					CHUNK_CACHE.put(key, previous);
				}
				watchSurfaceEntry(previous);
				// The fifth failure on one version stores 5, gets no retry, and blocks further
				// scans until the version changes.
				int failureCount = Byte.toUnsignedInt(SCAN_FAILURE_COUNTS.get(key)) + 1;
				SCAN_FAILURE_COUNTS.put(key, (byte) failureCount);
				SCAN_FAILURE_VERSIONS.put(key, sourceVersion);
				if (failureCount <= 4) {
					// Retry the first few failures with near priority.
					queueSurfaceRetry(key, SurfaceRetryPriority.NEAR);
					ProfilerCounters.inc("grass.scanFailureRetries");
				}
				if (!scanFailureLogged) {
					scanFailureLogged = true;
					LOGGER.error("[Grass] Client-chunk surface scan failed", ex);
				}
			} finally {
				if (profile) {
					ProfilerCounters.addTime("grass.chunkScanUpload", System.nanoTime() - t0);
				}
			}
		}
		// Work still pending when a count limit stopped the loop is reported as a budget stop,
		// just like a timeout.
		boolean remainingWork = enteringRemaining > 0 || mainRemaining > 0
				|| nearTokensRemaining > 0 && nearJobsRemaining > 0
				|| visibleTokensRemaining > 0 && visibleJobsRemaining > 0
				|| upgradeTokensRemaining > 0 && upgradeJobsRemaining > 0
				|| !BLOCK_SCAN_TASKS.isEmpty();
		if (remainingWork && (tokensVisited >= MAX_VISITED_QUEUE_TOKENS_PER_FRAME
				|| examined >= MAX_CHUNKS_PER_FRAME || scanned >= MAX_FRESH_CHUNKS_PER_FRAME)) {
			budgetStopped = true;
		}

		// gpuBytes is 16 bytes per resident instance.
		if (QUEUED_CHUNKS.isEmpty() && residentInstanceCount != lastLoggedInstances) {
			lastLoggedInstances = residentInstanceCount;
			LOGGER.debug("[Grass] stable patches={}, cachedChunks={}, gpuBytes={}",
					residentInstanceCount, CHUNK_CACHE.size(), residentInstanceCount * 16L);
		}
		} finally {
			processingScanQueue = false;
			// Near retries queued during the loop join the live near lane only now, to be served
			// on the next frame.
			while (!SURFACE_POST_FRAME_RETRY_QUEUE.isEmpty()) {
				SURFACE_RETRY_QUEUE.enqueue(SURFACE_POST_FRAME_RETRY_QUEUE.dequeueLong());
			}
			if (restoreArrayBuffer) {
				GL15C.glBindBuffer(GL15C.GL_ARRAY_BUFFER, previousArrayBuffer);
			}
			if (profile) {
				ProfilerCounters.add("grass.queue.tokensVisited", tokensVisited);
				ProfilerCounters.add("grass.queue.examined", examined);
				ProfilerCounters.add("grass.queue.enteringClaimed", enteringClaimed);
				ProfilerCounters.add("grass.queue.discardedPhysicalTokens", Math.max(0, tokensVisited - examined));
				ProfilerCounters.add("grass.queue.scanned", scanned);
				ProfilerCounters.add("grass.queue.deferredSurface", deferredSurface);
				ProfilerCounters.add("grass.queue.skipped", Math.max(0, examined - scanned - deferredSurface));
				if (budgetStopped) ProfilerCounters.inc("grass.queue.budgetStops");
				ProfilerCounters.set("gauge.grass.scanQueue", QUEUED_CHUNKS.size());
				ProfilerCounters.set("gauge.grass.scanMainTokens", SCAN_QUEUE.size());
				ProfilerCounters.set("gauge.grass.enteringOwners", ENTERING_CHUNK_KEYS.size());
				ProfilerCounters.set("gauge.grass.enteringPhysicalTokens", ENTERING_CHUNK_QUEUE.size());
				ProfilerCounters.set("gauge.grass.surfaceRetryQueue", SURFACE_RETRY_KEYS.size());
				ProfilerCounters.set("gauge.grass.surfaceUrgentRetry", SURFACE_URGENT_RETRY_KEYS.size());
				ProfilerCounters.set("gauge.grass.surfaceVisibleRetry", SURFACE_VISIBLE_RETRY_KEYS.size());
				ProfilerCounters.set("gauge.grass.surfaceUpgradeTokens", SURFACE_UPGRADE_QUEUE.size());
				ProfilerCounters.set("gauge.grass.surfaceWatch", surfaceWatchCount);
				ProfilerCounters.set("gauge.grass.surfaceWatchTokens", SURFACE_WATCH_QUEUE.size());
				ProfilerCounters.set("gauge.grass.cachedChunks", CHUNK_CACHE.size());
				ProfilerCounters.set("gauge.grass.blockScanTasks", BLOCK_SCAN_TASKS.size());
			}
		}
	}

    // Moves background retries whose chunk can now affect the view into the near retry lane.
    private static void promoteVisibleBackgroundRetries(Level level, Vec3 camera, Frustum frustum, long deadline) {
        // Probes at most 64 background tokens per frame; tokens that are not promoted go back to
        // the end of the lane in the same order.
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
            // Chunks that left the window or unloaded lose all queued state.
            if (chunk == null) {
                claimSurfaceRetryLane(key, SurfaceRetryPriority.BACKGROUND);
                QUEUED_CHUNKS.remove(key);
                SURFACE_DEFER_COUNTS.remove(key);
                clearScanFailureState(key);
                continue;
            }
            if (grassChunkCanAffectCurrentView(chunk, camera, frustum)) {
                // A stored defer count of 2 makes the next near claim fall back to a block scan at
                // once if the chunk still has no surface version.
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

    /**
     * Probes the section that holds the top motion-blocking block of the column at local (8, 8),
     * taken as representative of the chunk.
     */
    private static Boolean cachedSurfaceSectionSmoothability(LevelChunk chunk) {
        Heightmap surface = chunk.getOrCreateHeightmapUnprimed(Heightmap.Types.MOTION_BLOCKING);
        int surfaceBlockY = surface.getFirstAvailable(8, 8) - 1;
        return SurfaceNetBridge.cachedSectionSmoothability(
                SectionPos.of(chunk.getPos().x, surfaceBlockY >> 4, chunk.getPos().z));
    }

    /**
     * True when the chunk is within 96 blocks horizontally or inside the frustum. The frustum test
     * uses the cached bounds when available, otherwise a full-height box with the same horizontal
     * padding as createChunkBounds.
     */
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

    /**
     * Builds a chunk from published surface cells, scanning sections top down. With ownership
     * data, columns whose top block matches the published substrate are decided here; if every
     * column is decided the entry is complete, otherwise a block scan finishes the remaining
     * columns starting from this gather.
     */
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
        // The biome cache is bound to this chunk and cleared before any lookup.
        if (profileRuntime.enabled()) {
            biomeCache.reset(profileRuntime, chunk);
        }
        int count = 0;
        int lowestY = Integer.MAX_VALUE;
        int highestY = Integer.MIN_VALUE;
        BlockPos.MutableBlockPos relightPos = refreshDynamicLight ? new BlockPos.MutableBlockPos() : null;
        BlockPos.MutableBlockPos authorityPos = new BlockPos.MutableBlockPos();
        // Scratch is reset so a column is free until the first accepted cell or ownership bit
        // decides it.
        Arrays.fill(SCAN_COLUMN_Y, Integer.MIN_VALUE);
        Arrays.fill(SCAN_COLUMN_FROM_SURFACE, false);

        // With ownership v2, record the motion-blocking top block of every column.
        boolean ownershipV2 = SurfaceNetBridge.grassOwnershipAvailable();
        if (ownershipV2) {
            Heightmap topSurface = chunk.getOrCreateHeightmapUnprimed(Heightmap.Types.MOTION_BLOCKING);
            for (int localX = 0; localX < 16; localX++) {
                for (int localZ = 0; localZ < 16; localZ++) {
                    // Columns are indexed X-major: local (3, 5) is 3 << 4 | 5 = 53.
                    int column = localX << 4 | localZ;
                    int topBlockY = topSurface.getFirstAvailable(localX, localZ) - 1;
                    SCAN_COLUMN_TOP_BLOCK_Y[column] = topBlockY;
                    SCAN_COLUMN_TOP_SECTION[column] = topBlockY >> 4;
                }
            }
        }
        int minSection = level.getMinSection();
        int maxSection = level.getMaxSection();
        // Without ownership, the topmost section with a cell for a column wins, because lower
        // cells are skipped once SCAN_COLUMN_Y is set.
        for (int sectionY = maxSection - 1; sectionY >= minSection; sectionY--) {
            // Publication layout: [0] cell triples, [1] eight ints forming a 256-bit column
            // ownership mask, [2] 32 ints holding a 4-bit substrate Y per column, eight columns
            // per int. Without the Y table the mask is ignored.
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
            // Cells come in triples: packed position, packed slope and light, tint.
            for (int i = 0; cells != null && i + 2 < cells.length; i += 3) {
                int packedPosition = cells[i];
                // Position bits: 0-3 local X, 4-7 local Z, 8-18 height above the section base in
                // steps of 1/127 block.
                int localX = packedPosition & 15;
                int localZ = packedPosition >> 4 & 15;
                int column = localX << 4 | localZ;
                if (ownership != null) {
                    // Example: column 19 reads int 19 >>> 3 = 2 at nibble 3, so shift 12, giving
                    // the substrate Y within the section.
                    int yShift = (column & 7) << 2;
                    int substrateY = sectionMinY + (ownershipY[column >>> 3] >>> yShift & 0xF);
                    // An owned cell is accepted only in the column's top section, on the heightmap
                    // top block, with its ownership bit set, and only once per column.
                    if (SCAN_COLUMN_TOP_SECTION[column] != sectionY
                            || SCAN_COLUMN_TOP_BLOCK_Y[column] != substrateY
                            || (ownership[column >>> 5] & 1 << (column & 31)) == 0
                            || SCAN_COLUMN_FROM_SURFACE[column]) {
                        continue;
                    }
                } else if (SCAN_COLUMN_Y[column] != Integer.MIN_VALUE) {
                    continue;
                }
                // Example: a height field of 700 in the section based at 64 gives 64 + 700/127 =
                // 69.51, block Y 69 and a top offset byte of round(0.51 * 127) = 65.
                float surfaceY = sectionMinY + ((packedPosition >> 8) & 0x7FF) * 0.007874016F;
                int blockY = Mth.floor(surfaceY);
                // With ownership, biome profiles are resolved at the heightmap top block;
                // otherwise just below the surface height, so a surface exactly on a block
                // boundary resolves to the block beneath.
                int profileY = ownership != null ? SCAN_COLUMN_TOP_BLOCK_Y[column] : Mth.floor(surfaceY - 1.0E-4F);
                // Clamped to 1 through 254, so the top offset byte is never 0 or 255.
                int topOffsetByte = Mth.clamp(Math.round((surfaceY - blockY) * 127.0F), 1, 254);
                int packedSlopeLight = cells[i + 1];
                // Slope light word: bits 0-7 and 8-15 are the signed X and Z slope bytes, 16-19
                // block light, 20-23 sky light.
                int slopeXByte = packedSlopeLight & 0xFF;
                int slopeZByte = (packedSlopeLight >> 8) & 0xFF;
                int blockLight = (packedSlopeLight >> 16) & 15;
                int skyLight = (packedSlopeLight >> 20) & 15;
                float surfaceTop = surfaceY - blockY;
                SCAN_COLUMN_Y[column] = blockY;
                SCAN_COLUMN_TOP[column] = surfaceTop;
                GrassBiomeProfiles.ResolvedProfile profile = profileRuntime.enabled()
                        ? biomeCache.resolve(baseX + localX, profileY, baseZ + localZ) : null;
                // The column is marked decided even when the profile rejects it, so a rejected
                // column yields no blade and is not rescanned by the block path.
                if (markSurfaceAuthorityAndAccept(SCAN_COLUMN_FROM_SURFACE, column, profile,
                        baseX + localX, profileY, baseZ + localZ)) {
                    // With relight, both light levels are read from the level at the block above
                    // the profile Y instead of from the published word.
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
                        // Packed layout: Y in the low 16 bits, the slope bytes above it, copied as
                        // published.
                        records[offset + 1] = blockY & 0xFFFF | slopeXByte << 16 | slopeZByte << 24;
                        // Colour keeps 22 bits (4 of block light, three 6-bit channels), and the
                        // high byte holds the top offset.
                        records[offset + 3] = packCellColor(tint, light, blockLight) & 0x003FFFFF | topOffsetByte << 24;
                    } else {
                        records[offset + 1] = blockY;
                        records[offset + 3] = applyLight(tint, legacyLight);
                    }
                    count++;
                    lowestY = Math.min(lowestY, blockY);
                    highestY = Math.max(highestY, blockY);
                    // 256 records fill the scratch; later cells are ignored.
                    if (count >= 256) {
                        break;
                    }
                }
            }
            // Marks owned columns decided even without a cell, unless the heightmap top is a grass
            // block there, which is left to the block scan.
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
                                    // Clearing the lowest set bit moves to the next owned column.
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
        // Only full ownership of all 256 columns yields a finished entry; a count of 0 then gives
        // an empty entry that still records the version.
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

    /**
     * Without surface cells or a version, the whole chunk goes to a block scan; while surface
     * cells are enabled the result is marked as an upgrade candidate so it is watched for a later
     * version.
     */
    private static GrassChunkEntry scanChunk(Level level, LevelChunk chunk, boolean surfaceCellsEnabled,
            long fallbackVersion, boolean refreshDynamicLight) {
        if (surfaceCellsEnabled && fallbackVersion != 0L) {
            return scanChunkFromSurfaceNet(level, chunk, fallbackVersion, refreshDynamicLight);
        }
        queueBlockScan(chunk, 0, Integer.MAX_VALUE, Integer.MIN_VALUE, false, fallbackVersion, false, surfaceCellsEnabled);
        return null;
    }

    /**
     * Starts a resumable block scan unless one already exists for the chunk. With 16 tasks
     * running, the chunk is sent to the near lane instead.
     */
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

    /**
     * Gives each queued task one slice in round-robin order until the deadline. Finished tasks are
     * installed; unfinished ones go to the back of the queue.
     */
    private static void processPendingBlockScans(Level level, long deadline, boolean profileStats) {
        RenderSystem.assertOnRenderThread();
        int tokens = BLOCK_SCAN_QUEUE.size();
        while (tokens-- > 0 && System.nanoTime() < deadline) {
            PendingBlockScan task = BLOCK_SCAN_QUEUE.removeFirst();
            // The map no longer points at this task object, so it was cancelled or replaced.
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
            // A different chunk object at the same position means the chunk was reloaded, so the
            // scan restarts from scratch.
            if (chunk != task.chunk) {
                BLOCK_SCAN_TASKS.remove(task.key);
                queueChunk(task.key, true);
                continue;
            }
            // Settings captured at task creation no longer match, so its records would use the
            // wrong layout, atlas or profiles.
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
                // The surface version moved during the slices, so the preserved surface part is
                // outdated and the chunk retries.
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
                // Publishes only the counts added during this slice, using the values captured
                // before it.
                task.publishProfilerDelta(traversedBefore, haloQueriesBefore, haloMissesBefore,
                        boundaryBefore, slopeSaturatedBefore, topSaturatedBefore);
                if (profileStats) {
                    ProfilerCounters.addTime("grass.scan.blockFallback", System.nanoTime() - sliceStart);
                    ProfilerCounters.inc("grass.scan.blockFallbackSlices");
                }
            }
        }
    }

    /**
     * Keeps biomeProfileRuntime in step with config, atlas layout, level and registry lifecycle.
     * When profiles are off it installs the disabled runtime; otherwise it recompiles only when
     * one of those inputs has changed.
     */
    private static void ensureBiomeProfileRuntime(Level level) {
        RenderSystem.assertOnRenderThread();
        long configSerial = FrameConfigCache.grassBiomeProfileConfigSerial();
        long atlasSerial = GrassCoverageTexture.loadedLayoutSerial();
        long lifecycleSerial = BIOME_PROFILE_LIFECYCLE_SERIAL.get();
        if (!FrameConfigCache.grassBiomeProfilesEnabled) {
            // The disabled runtime is reinstalled, and its inputs recorded, only when something
            // changed, so repeated frames do nothing.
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
            // If compiling against the level's biome registry throws, profiles are compiled from
            // the overrides alone; the error is logged once per run of failures.
            snapshot = GrassBiomeProfiles.compileAndPublish(
                    FrameConfigCache.grassBiomeProfileOverrides(),
                    availableSuffixes);
            if (!biomeProfileCompileFailureLogged) {
                biomeProfileCompileFailureLogged = true;
                LOGGER.error("[Grass] Registry biome-profile compilation failed; using holder fallback resolution", failure);
            }
        }
        int activeProfiles = countActiveProfiles(snapshot);
        // A new runtime object changes PendingBlockScan.isStale results and the generation, which
        // resets the cache on the next frame.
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

    /**
     * Keeps suffixes 1 to 16 in first-layer order; duplicates collapse, and the result is an
     * immutable copy.
     */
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
        // Index 0 is never a suffix, and -1 means no layer. Example: {0, 3, 1} maps suffix 3 to
        // layer 1 and suffix 1 to layer 2; {0, 0} has no numbered layer, so suffix 1 maps to layer
        // 0.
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

    /**
     * Counts enabled profiles over every raw biome id the snapshot compiled.
     */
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

    /**
     * Clearing every recorded input forces a full re-evaluation on the next
     * ensureBiomeProfileRuntime call.
     */
    private static void detachBiomeProfileRuntime() {
        biomeProfileRuntime = BiomeProfileRuntime.disabled();
        compiledBiomeLevel = null;
        compiledBiomeConfigSerial = Long.MIN_VALUE;
        compiledBiomeAtlasLayoutSerial = Long.MIN_VALUE;
        compiledBiomeLifecycleSerial = Long.MIN_VALUE;
        ProfilerCounters.set("gauge.grass.activeBiomeProfiles", 0L);
    }

    /**
     * Only bumps the serial; the recompile happens on the render thread during the next frame.
     */
    public static void onBiomeRegistryOrTagsChanged() {
        BIOME_PROFILE_LIFECYCLE_SERIAL.incrementAndGet();
    }

    /**
     * Removes only the map entry; the queued task object becomes stale and is skipped later.
     */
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
        // An infinite negative sample aborts the search. A positive sample of the support block
        // gives its height capped at 1; otherwise the block above is sampled and its height is
        // added to 1. Example: 0.3 above gives 1.3.
        float v0 = SurfaceNetBridge.sampleColumn(batch, state, wx, y, wz, 0.5, 0.5);
        if (v0 == Float.NEGATIVE_INFINITY) return Float.NaN;
        if (!Float.isNaN(v0) && v0 > 0.0F) return Math.min(1.0F, v0);

        float v1 = SurfaceNetBridge.sampleColumn(batch, aboveState, wx, y + 1, wz, 0.5, 0.5);
        if (v1 == Float.NEGATIVE_INFINITY || Float.isNaN(v1) || v1 <= 0.0F) return Float.NaN;
        return 1.0F + Math.min(1.0F, v1);
    }

    /** Air, leaves, and non-occluding blocks without fluid are skipped when looking for grass. */
    private static boolean isGrassPassThrough(BlockState state) {
        // Leaves pass even when waterlogged; any other block holding fluid stops the downward
        // search.
        return state.isAir()
                || state.getBlock() instanceof LeavesBlock
                || (state.getFluidState().isEmpty() && !state.canOcclude());
    }

    /**
     * Pads 6 blocks horizontally on each side, 3.5 below the lowest cell and 8 above the highest,
     * to cover blades drawn past the column.
     */
    private static AABB createChunkBounds(int baseX, int baseZ, int minimumY, int maximumY) {
        return new AABB(baseX - 6.0D, minimumY - 3.5D, baseZ - 6.0D,
                baseX + 22.0D, maximumY + 8.0D, baseZ + 22.0D);
    }

    /**
     * Each channel is scaled by light and cut to 6 bits; block light takes bits 18-21. Example:
     * channel 200 at light 0.5 gives 100 >> 2 = 25.
     */
    private static int packCellColor(int rgb, float skyOnlyLight, int blockLight) {
        int r = Mth.clamp((int) (((rgb >>> 16) & 0xFF) * skyOnlyLight) >> 2, 0, 63);
        int g = Mth.clamp((int) (((rgb >>> 8) & 0xFF) * skyOnlyLight) >> 2, 0, 63);
        int b = Mth.clamp((int) ((rgb & 0xFF) * skyOnlyLight) >> 2, 0, 63);
        return (Mth.clamp(blockLight, 0, 15) << 18) | (r << 12) | (g << 6) | b;
    }

    /**
     * Deterministic per tint and position, so rescans give each column the same variant; the
     * result lies in 0 up to the loaded variant count, capped at 16.
     */
    private static int selectGrassVariant(int tint, int worldX, int worldZ) {
        int availableVariants = Math.min(16,
                GrassCoverageTexture.loadedVariantCount());
        if (availableVariants <= 1) return 0;
        int hash = tint * 0x9E3779B9;
        hash ^= worldX * 0x85EBCA6B;
        hash ^= worldZ * 0xC2B2AE35;
        hash ^= hash >>> 16;
        // The sign bit is masked off so the remainder is never negative.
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
        // The hashed bucket lies in 0 to 999.
        int densityBucket = GrassBiomeProfiles.boundedFromHash(
                GrassBiomeProfiles.densitySalt(profile, worldX, surfaceY, worldZ), 1000);
        int density = profile.densityPermille();
        int clumpingPermille = Mth.clamp(FrameConfigCache.grassClumpingPermille, 0, 1000);
        // Without clumping, or at full density, a bucket below the density survives. Example:
        // density 300 keeps buckets 0 to 299.
        if (clumpingPermille == 0 || density >= 1_000) {
            // Plain density percentile: only buckets below the density survive.
            if (densityBucket < density) return true;
            ProfilerCounters.inc("grass.biome.densityRejects");
            return false;
        }
        // Example: density 300 and clumping 500 give (300 * 500 + 999) / 1000 = 150, so buckets
        // below 150 always pass, 450 and up always fail, and the rest compare against the noise
        // threshold.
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
        // The threshold can move at most half of maximumSwing either way. Example: density 300,
        // strength 500 and field 800 give swing 600 and offset 300 * 600 * 500 / 1e6 = 90, so
        // threshold 390; at field 500 it stays 300.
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
        // Bilinear value noise over cells of patchSize blocks, with smoothstep weights. Example:
        // patch 8 at X -3 gives cell -1 and fraction 5/8 = 0.625, smoothed to 0.684.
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

    /**
     * Corner values lie in 0 to 1000 inclusive; the hash Y is fixed at 0.
     */
    private static int clumpCorner(int biomeSalt, int cellX, int cellZ) {
        return GrassBiomeProfiles.boundedFromHash(
                GrassBiomeProfiles.planeSalt(biomeSalt, cellX, 0, cellZ), 1001);
    }

    /**
     * Packs world X into the low 28 bits and the variant index into the top 4 bits.
     */
    static int packInstanceX(int worldX, int variant) {
        // Example: X -5 with variant 3 gives 0x0FFFFFFB | 0x30000000 = 0x3FFFFFFB.
        return (worldX & 0x0FFFFFFF) | ((variant & 0xF) << 28);
    }

    /**
     * Example: sky 15 gives (13.5 + 2) / 17 = 0.91; sky 0 gives 0.118, raised to the 0.12 floor.
     */
    private static float skyOnlyLight(int skyLight) {
        return Mth.clamp((skyLight * 0.9F + 2.0F) / 17.0F, 0.12F, 1.0F);
    }

    /**
     * Same curve with block light added at half weight; the sum is clamped to 1.
     */
    private static float combinedLight(int skyLight, int blockLight) {
        return Mth.clamp((skyLight * 0.9F + blockLight * 0.5F + 2.0F) / 17.0F,
                0.12F, 1.0F);
    }

    /**
     * Legacy colour: each 8-bit channel is scaled by light and clamped.
     */
    private static int applyLight(int rgb, float light) {
        int r = Mth.clamp((int)((rgb >>> 16 & 255) * light), 0, 255);
        int g = Mth.clamp((int)((rgb >>> 8 & 255) * light), 0, 255);
        int b = Mth.clamp((int)((rgb & 255) * light), 0, 255);
        return r << 16 | g << 8 | b;
    }

    /**
     * Restores 8-bit channels from the 6-bit packed ones and brightens them with block light.
     * Example: block light 15 gives a factor of 1 + 7.5/17 = 1.44.
     */
    private static int expandLegacyColor(int packed, int blockLight) {
        float blockBoost = Mth.clamp(1.0F + blockLight * 0.5F / 17.0F, 1.0F, 2.0F);
        int r = Mth.clamp((int)(((packed >>> 12 & 63) << 2) * blockBoost), 0, 255);
        int g = Mth.clamp((int)(((packed >>> 6 & 63) << 2) * blockBoost), 0, 255);
        int b = Mth.clamp((int)(((packed & 63) << 2) * blockBoost), 0, 255);
        return r << 16 | g << 8 | b;
    }

    /**
     * Replaces the cache entry for a key. It returns false only when no GPU slot is available; an
     * upload error is rethrown after the newly taken slot is given back. Counts, sample modes,
     * sorted order and watching are updated in every successful case.
     */
    private static boolean installChunkEntry(
            long key, GrassChunkEntry replacement) {
        RenderSystem.assertOnRenderThread();
        GrassChunkEntry previous = CHUNK_CACHE.get(key);
        // An empty replacement needs no slot; the previous slot goes to the retirement ring and
        // its sorted entry is removed.
        if (!hasInstances(replacement)) {
            if (hasInstances(previous)) {
                residentInstanceCount -= previous.count;
                removeSortedResident(previous);
                releaseEntry(previous);
            }
            unwatchSurfaceEntry(previous);
            unaccountSampleMode(previous);
            CHUNK_CACHE.put(key, replacement);
            accountSampleMode(replacement);
            watchSurfaceEntry(replacement);
            ProfilerCounters.inc("grass.coverage.emptyFallbackInstalls");
            return true;
        }
        // Identical records keep the previous entry, its slot and its upload; only its source
        // metadata is refreshed.
        if (hasInstances(previous)
                && Arrays.equals(previous.records, replacement.records)) {
            unaccountSampleMode(previous);
            previous.grassCellVersion = replacement.grassCellVersion;
            previous.surfaceUpgradeCandidate =
                    replacement.surfaceUpgradeCandidate;
            previous.surfaceNetSource = replacement.surfaceNetSource;
            previous.blockFallbackSource = replacement.blockFallbackSource;
            accountSampleMode(previous);
            watchSurfaceEntry(previous);
            return true;
        }
        ensureGpuObjects();
        // With the arena full, an entry that already has a slot is overwritten in place instead of
        // failing.
        int slot = allocateGpuSlot();
        boolean reusesPreviousSlot = false;
        if (slot < 0 && hasInstances(previous)) {
            slot = previous.gpuSlot;
            reusesPreviousSlot = true;
        }
        if (slot < 0) {
            if (!scanFailureLogged) {
                scanFailureLogged = true;
                LOGGER.error("[Grass] GPU chunk-slot arena exhausted; grass chunk skipped");
            }
            return false;
        }
        replacement.gpuSlot = slot;
        try {
            uploadChunkSlot(replacement);
        } catch (RuntimeException | Error failure) {
            replacement.gpuSlot = -1;
            // A freshly taken slot goes back to the front of the free list; a reused slot stays
            // with the previous entry.
            if (!reusesPreviousSlot) {
                FREE_GPU_SLOTS.addFirst(slot);
            }
            throw failure;
        }
        int previousCount = hasInstances(previous) ? previous.count : 0;
        residentInstanceCount += replacement.count - previousCount;
        unwatchSurfaceEntry(previous);
        unaccountSampleMode(previous);
        CHUNK_CACHE.put(key, replacement);
        accountSampleMode(replacement);
        updateSortedResident(previous, replacement);
        watchSurfaceEntry(replacement);
        // The previous entry's slot is retired only when the replacement got a different one.
        if (hasInstances(previous) && !reusesPreviousSlot) {
            releaseEntry(previous);
        }
        ProfilerCounters.inc(replacement.blockFallbackSource
                ? replacement.surfaceNetSource
                ? "grass.coverage.mixedInstalls"
                : "grass.coverage.blockFallbackInstalls"
                : "grass.coverage.surfaceInstalls");
        return true;
    }

    private static boolean hasInstances(GrassChunkEntry entry) {
        return entry != null && entry.count > 0;
    }

    /**
     * Recycled slots are used before the high-water mark grows; -1 means every slot is in use or
     * retiring.
     */
    private static int allocateGpuSlot() {
        if (!FREE_GPU_SLOTS.isEmpty()) return FREE_GPU_SLOTS.removeFirst();
        if (nextGpuSlot < residentChunkCapacity) return nextGpuSlot++;
        return -1;
    }

    /**
     * Copies the record ints into the staging buffer and writes them at byte slot * 4096, so each
     * slot starts at instance index slot * 256.
     */
    private static void uploadChunkSlot(GrassChunkEntry entry) {
        boolean profileStats = ProfilerCounters.isEnabled();
        long uploadStart = profileStats ? System.nanoTime() : 0L;
        uploadStaging.clear();
        for (int value : entry.records) {
            uploadStaging.putInt(value);
        }
        uploadStaging.flip();
        // Each GPU slot holds up to 256 instances of 16 bytes.
        long byteOffset = entry.gpuSlot * 256L * 16L;
        if (GL.getCapabilities().OpenGL45) {
            GL45C.glNamedBufferSubData(instanceVbo, byteOffset, uploadStaging);
        } else {
            GL15C.glBindBuffer(GL15C.GL_ARRAY_BUFFER, instanceVbo);
            GL15C.glBufferSubData(GL15C.GL_ARRAY_BUFFER, byteOffset, uploadStaging);
        }
        long bytes = (long) entry.count * 16L;
        ProfilerCounters.inc("grass.chunkSubUploads");
        ProfilerCounters.add("grass.uploadBytes", bytes);
        String source = entry.blockFallbackSource
                ? "blockFallback"
                : "surfaceNet";
        ProfilerCounters.inc("grass.upload." + source + "Calls");
        ProfilerCounters.add("grass.upload." + source + "Bytes", bytes);
        if (profileStats) {
            ProfilerCounters.addTime("grass.upload." + source,
                    System.nanoTime() - uploadStart);
        }
    }

    /**
     * Removes the entry and, if it had grass, subtracts its count, drops it from the sorted list
     * and retires its slot.
     */
    private static void removeChunkEntry(long key) {
        SURFACE_DEFER_COUNTS.remove(key);
        GrassChunkEntry removed = CHUNK_CACHE.remove(key);
        unwatchSurfaceEntry(removed);
        unaccountSampleMode(removed);
        if (!hasInstances(removed)) return;
        residentInstanceCount -= removed.count;
        removeSortedResident(removed);
        releaseEntry(removed);
    }

    /**
     * The slot waits in the current bucket for three advances; clearing gpuSlot makes visibility
     * and compaction skip the entry.
     */
    private static void releaseEntry(GrassChunkEntry entry) {
        if (entry == null || entry.gpuSlot < 0) return;
        RETIRED_GPU_SLOTS.get(retiredSlotCursor).addLast(entry.gpuSlot);
        entry.gpuSlot = -1;
    }

    /**
     * Moves the cursor and frees the bucket it lands on, which was filled three calls ago.
     */
    private static void advanceRetiredGpuSlots() {
        retiredSlotCursor = (retiredSlotCursor + 1) % 3;
        ArrayDeque<Integer> reusable = RETIRED_GPU_SLOTS.get(retiredSlotCursor);
        while (!reusable.isEmpty()) {
            FREE_GPU_SLOTS.addLast(reusable.removeFirst());
        }
    }

    /**
     * Created lazily on the first install that needs a slot. Current bindings are saved and
     * restored, so the caller's GL state is unchanged.
     */
    private static void ensureGpuObjects() {
        if (vao != 0) return;
        int previousVao = GL11C.glGetInteger(GL30C.GL_VERTEX_ARRAY_BINDING);
        int previousArrayBuffer = GL11C.glGetInteger(GL15C.GL_ARRAY_BUFFER_BINDING);
        boolean hasIndirectBuffers = supportsMultiDrawIndirect();
        int previousIndirectBuffer = hasIndirectBuffers
                ? GL11C.glGetInteger(GL40C.GL_DRAW_INDIRECT_BUFFER_BINDING) : 0;
        vao = GL30C.glGenVertexArrays();
        quadVbo = GL15C.glGenBuffers();
        instanceVbo = GL15C.glGenBuffers();
        uploadStaging = MemoryUtil.memAlloc(4096);
        indirectStaging = MemoryUtil.memAllocInt(residentChunkCapacity * 4);
        try {
            GL30C.glBindVertexArray(vao);
            GL15C.glBindBuffer(GL15C.GL_ARRAY_BUFFER, quadVbo);
            FloatBuffer quad = MemoryUtil.memAllocFloat(12);
            try {
                // Four vertices of a triangle strip: X from -1 to 1 and Y from 0 to 1 at Z 0.
                quad.put(-1.0F).put(0.0F).put(0.0F);
                quad.put(1.0F).put(0.0F).put(0.0F);
                quad.put(-1.0F).put(1.0F).put(0.0F);
                quad.put(1.0F).put(1.0F).put(0.0F).flip();
                GL15C.glBufferData(GL15C.GL_ARRAY_BUFFER, quad, GL15C.GL_STATIC_DRAW);
            } finally {
                MemoryUtil.memFree(quad);
            }
            GL20C.glEnableVertexAttribArray(0);
            GL20C.glVertexAttribPointer(0, 3, GL11C.GL_FLOAT, false, 3 * Float.BYTES, 0L);
            setVertexAttribDivisor(0, 0);

            GL15C.glBindBuffer(GL15C.GL_ARRAY_BUFFER, instanceVbo);
            GL15C.glBufferData(GL15C.GL_ARRAY_BUFFER,
                    residentChunkCapacity * 256L * 16L,
                    GL15C.GL_DYNAMIC_DRAW);
            GL20C.glEnableVertexAttribArray(1);
            GL30C.glVertexAttribIPointer(1, 3, GL11C.GL_INT, 16, 0L);
            // With divisor n, each record feeds n consecutive instances, which is why the draw
            // calls use count times the band as the instance count. 15 is the largest plane count.
            setVertexAttribDivisor(1, 15);
            GL20C.glEnableVertexAttribArray(2);
            GL30C.glVertexAttribIPointer(2, 1, GL11C.GL_UNSIGNED_INT, 16, 12L);
            setVertexAttribDivisor(2, 15);
            lastPlaneDivisor = 15;
            if (hasIndirectBuffers) {
                // One 4-int draw command per resident chunk.
                long indirectBufferBytes = residentChunkCapacity * 4L * 4L;
                for (int index = 0; index < indirectBuffers.length; index++) {
                    indirectBuffers[index] = GL15C.glGenBuffers();
                    GL15C.glBindBuffer(GL40C.GL_DRAW_INDIRECT_BUFFER,
                            indirectBuffers[index]);
                    GL15C.glBufferData(GL40C.GL_DRAW_INDIRECT_BUFFER,
                            indirectBufferBytes, GL15C.GL_STREAM_DRAW);
                }
            }
        } finally {
            GL30C.glBindVertexArray(previousVao);
            GL15C.glBindBuffer(GL15C.GL_ARRAY_BUFFER, previousArrayBuffer);
            if (hasIndirectBuffers) {
                GL15C.glBindBuffer(GL40C.GL_DRAW_INDIRECT_BUFFER,
                        previousIndirectBuffer);
            }
        }
    }

    /**
     * Binds the grass shader with the current matrices, camera, time and uniforms, submits every
     * visible chunk, and restores shader, colour, texture and fixed-function state even when
     * submission throws.
     */
    private static void draw(Minecraft minecraft, Matrix4f modelViewMatrix,
            Matrix4f projectionMatrix, float partialTick, Vec3 camera, Frustum frustum, ShaderBindings bindings) {
        boolean profileStats = ProfilerCounters.isEnabled();
        long visibilityStartNanos = profileStats ? System.nanoTime() : 0L;
        prepareVisibleChunks(camera, frustum);
        if (profileStats) {
            ProfilerCounters.addTime("grass.phase.visibility",
                    System.nanoTime() - visibilityStartNanos);
        }
        if (VISIBLE_CHUNKS.isEmpty()) {
            publishDrawStats(0, 0);
            return;
        }

        // Snapshot and restore shader previous color and texture.
        // Set shader color to white and bind the grass texture for drawing.
        ShaderInstance shader = bindings.shader;
        ShaderInstance previousShader = RenderSystem.getShader();
        int previousTexture = RenderSystem.getShaderTexture(0);
        float[] previousColor = RenderSystem.getShaderColor();
        float red = previousColor[0], green = previousColor[1];
        float blue = previousColor[2];
        float alpha = previousColor[3];
        boolean applied = false;
        // Mode 2 (multisampled) enables alpha-to-coverage; mode 1 disables it.
        int coverageMode = coverageMode(minecraft);
        try {
            RenderSystem.enableDepthTest();
            RenderSystem.depthMask(true);
            RenderSystem.disableCull();
            RenderSystem.disableBlend();
            if (coverageMode == 2) {
                GL13C.glEnable(GL13C.GL_SAMPLE_ALPHA_TO_COVERAGE);
            } else {
                GL13C.glDisable(GL13C.GL_SAMPLE_ALPHA_TO_COVERAGE);
            }
            RenderSystem.setShaderColor(1.0f, 1.0f, 1.0f, 1.0f);

            // Non-variant shaders use the loaded legacy texture when its id is nonzero; all other
            // cases bind GRASS_TEXTURE.
            int grassTexture = bindings.variantCapable() ? 0
                    : GrassCoverageTexture.loadedLegacyTextureId();
            if (!bindings.variantCapable() && grassTexture != 0) {
                RenderSystem.setShaderTexture(0, grassTexture);
            } else {
                RenderSystem.setShaderTexture(0, GRASS_TEXTURE);
            }
            shader.setDefaultUniforms(VertexFormat.Mode.TRIANGLE_STRIP,
                    modelViewMatrix, projectionMatrix, minecraft.getWindow());

            int cameraBlockX = Mth.floor(camera.x);
            int cameraBlockZ = Mth.floor(camera.z);
            // X and Z are sent as an integer block plus a fraction in [0, 1), so the float
            // uniforms stay small anywhere in the world.
            set3(bindings.camera,
                    (float) (camera.x - cameraBlockX),
                    (float) camera.y,
                    (float) (camera.z - cameraBlockZ));
            set1i(bindings.cameraBlockX, cameraBlockX);
            set1i(bindings.cameraBlockZ, cameraBlockZ);
            // Game ticks plus the partial tick, times 0.05, give seconds at 20 ticks per second.
            set1(bindings.time, (minecraft.level.getGameTime()
                    + partialTick) * 0.05F);
            int physicalPlanes = calculatePhysicalPlanes(bindings);
            long staticUniformSerial = FrameConfigCache.grassSnapshotSerial();
            boolean staticUniformsChanged =
                    lastStaticUniformSerial != staticUniformSerial;
            TerrainHorizonShadowSystem.prepareForApply(shader);

            // apply binds the program first; the raw glUniform calls that follow target the bound
            // program.
            shader.apply();
            applied = true;
            GL20C.glUniform1f(bindings.dayFactor, SunShadowSystem.getDayFactor());
            if (bindings.coverageMode >= 0) {
                GL20C.glUniform1i(bindings.coverageMode, coverageMode);
            }
            if (bindings.grassVariantCount >= 0) {
                GL20C.glUniform1i(bindings.grassVariantCount,
                        GrassCoverageTexture.loadedVariantCount());
            }
            // Static uniforms are uploaded only after the config snapshot changes, since the
            // program keeps uniform values between frames.
            if (staticUniformsChanged) {
                uploadStaticUniforms(bindings, physicalPlanes);
                lastStaticUniformSerial = staticUniformSerial;
                ProfilerCounters.inc("grass.staticUniformBatches");
            }
            RenderSystem.activeTexture(GL13C.GL_TEXTURE0);
            RenderSystem.bindTexture(RenderSystem.getShaderTexture(0));
            GL30C.glBindVertexArray(vao);
            long submitStartNanos = profileStats ? System.nanoTime() : 0L;
            // The VAO stays bound during submission, so the divisor and pointer changes affect
            // only the grass attributes.
            int drawCalls = submitVisibleChunks(physicalPlanes, bindings);
            if (profileStats) {
                ProfilerCounters.addTime("grass.phase.submit",
                        System.nanoTime() - submitStartNanos);
            }
            publishDrawStats(drawCalls, preparedVisibleInstanceCount);
        } finally {
            GL30C.glBindVertexArray(0);
            GL15C.glBindBuffer(GL15C.GL_ARRAY_BUFFER, 0);
            if (supportsMultiDrawIndirect()) {
                GL15C.glBindBuffer(GL40C.GL_DRAW_INDIRECT_BUFFER, 0);
            }
            if (applied) {
                shader.clear();
            }
            GL13C.glDisable(GL13C.GL_SAMPLE_ALPHA_TO_COVERAGE);
            RenderSystem.enableDepthTest();
            RenderSystem.depthMask(true);
            RenderSystem.enableCull();
            RenderSystem.disableBlend();
            RenderSystem.setShaderColor(red, green, blue, alpha);
            RenderSystem.setShaderTexture(0, previousTexture);
            RenderSystem.activeTexture(GL13C.GL_TEXTURE0);
            RenderSystem.bindTexture(previousTexture);
            if (previousShader != null) {
                RenderSystem.setShader(() -> previousShader);
            }
        }
    }

    /**
     * Fills VISIBLE_CHUNKS near to far from the sorted resident list, applying the draw distance,
     * frustum tests spread over frames, and periodic surface version rechecks.
     */
    private static void prepareVisibleChunks(Vec3 camera, Frustum frustum) {
        // Version rechecks run only in polling mode and only every eighth frame.
        recheckGrassCellVersion =
                FrameConfigCache.grassSourceSurfaceNet
                        && SurfaceNetBridge.grassCellsAvailable()
                        && !SurfaceNetBridge.grassChangeQueueAvailable()
                        && ++grassVersionRecheckCounter >= 8;
        if (recheckGrassCellVersion) {
            grassVersionRecheckCounter = 0;
        }
        int cameraBlockX = Mth.floor(camera.x);
        int cameraBlockZ = Mth.floor(camera.z);
        int sortDriftX = cameraBlockX - sortedResidentCamBlockX;
        int sortDriftZ = cameraBlockZ - sortedResidentCamBlockZ;
        // The stored order holds for the reference point; once the camera has drifted 16 blocks it
        // is rebuilt.
        if (sortedResidentDirty || Math.abs(sortDriftX) >= 16
                || Math.abs(sortDriftZ) >= 16) {
            rebuildSortedResident(camera);
            sortedResidentCamBlockX = cameraBlockX;
            sortedResidentCamBlockZ = cameraBlockZ;
        }
        VISIBLE_CHUNKS.clear();
        preparedVisibleInstanceCount = 0;
        visibilityFrameCounter++;
        double maxDistanceSq = conservativeGrassDrawDistanceSq(FrameConfigCache.grassViewDistanceSq);
        // Entries are sorted by distance to the reference point, so once one lies beyond the draw
        // range plus the drift, no later entry can be within range of the camera. Example: range
        // 100 and drift 10 stop the loop past 110 squared.
        double referenceDrift = Math.hypot(
                camera.x - sortedResidentReferenceX,
                camera.z - sortedResidentReferenceZ);
        double referenceBreakDistance = Math.sqrt(maxDistanceSq)
                + referenceDrift;
        double referenceBreakDistanceSq =
                referenceBreakDistance * referenceBreakDistance;
        for (int i = 0; i < sortedResidentCount; i++) {
            GrassChunkEntry entry = SORTED_RESIDENT[i];
            // Evicted entries that have not been compacted yet keep a gpuSlot of -1 and are
            // skipped.
            if (entry.gpuSlot < 0 || entry.count <= 0) {
                continue;
            }
            if (entry.sortDistanceSq > referenceBreakDistanceSq) {
                break;
            }
            double distanceSq = edgeDistanceSq(entry,
                    camera.x, camera.z);
            if (distanceSq > maxDistanceSq) {
                continue;
            }
            entry.drawDistanceSq = distanceSq;
            boolean visible;
            if (frustum == null) {
                visible = true;
            } else if (distanceSq <= 12544.0
                    || !entry.frustumEverTested
                    || ((entry.frustumPhase + visibilityFrameCounter) & 3) == 0) {
                // Near chunks are tested every frame, far ones every fourth frame.
                visible = frustum.isVisible(entry.bounds);
                entry.frustumVisible = visible;
                entry.frustumEverTested = true;
            } else {
                visible = entry.frustumVisible;
            }
            if (!visible) {
                continue;
            }
            VISIBLE_CHUNKS.add(entry);
            preparedVisibleInstanceCount += entry.count;
            // An entry that could take surface data gets a visible retry when its version moves to
            // a new nonzero value.
            if (recheckGrassCellVersion
                    && (entry.surfaceUpgradeCandidate
                    || entry.grassCellVersion != 0L)) {
                long current = SurfaceNetBridge.getChunkGrassVersion(
                        entry.chunkX, entry.chunkZ);
                long key = chunkKey(entry.chunkX, entry.chunkZ);
                if (current != 0L
                        && current != entry.grassCellVersion
                        && !scanFailureRetryBlocked(key, current)) {
                    ProfilerCounters.inc("grass.surfaceUpgradeQueued");
                    queueSurfaceRetry(key,
                            SurfaceRetryPriority.VISIBLE);
                }
            }
        }
    }

	/**
	 * Recomputes every entry's edge distance from the camera and sorts the entries that have
	 * grass; empty entries are never in the list.
	 */
	private static void rebuildSortedResident(Vec3 camera) {
		boolean profilerCounters = ProfilerCounters.isEnabled();
		long start = profilerCounters ? System.nanoTime() : 0L;
		ensureSortedResidentCapacity(CHUNK_CACHE.size());
		sortedResidentReferenceX = camera.x;
		sortedResidentReferenceZ = camera.z;
		int count = 0;
		for (ObjectIterator<GrassChunkEntry> iterator = CHUNK_CACHE.values().iterator(); iterator.hasNext(); ) {
			GrassChunkEntry entry = iterator.next();
			if (!hasInstances(entry))
				continue;
			entry.sortDistanceSq = edgeDistanceSq(entry, camera.x, camera.z);
			SORTED_RESIDENT[count++] = entry;
		}
		// Slots beyond the new count are nulled so stale references do not stay in the array.
		for (int i = count; i < sortedResidentCount; i++)
			SORTED_RESIDENT[i] = null;
		sortedResidentCount = count;
		Arrays.sort(SORTED_RESIDENT, 0, count, NEAR_TO_FAR);
		sortedResidentDirty = false;
		if (profilerCounters) {
			ProfilerCounters.addTime("grass.phase.residentSort", System.nanoTime() - start);
			ProfilerCounters.inc("grass.sort.calls");
			ProfilerCounters.add("grass.sort.entries", count);
		}
	}

	/**
	 * Keeps the order without a full sort: a replacement takes the old entry's place with its
	 * distance, and a new entry is inserted by binary search after any equal distances. If the old
	 * entry is missing, the whole list is marked for a rebuild.
	 */
	private static void updateSortedResident(GrassChunkEntry oldEntry, GrassChunkEntry newEntry) {
		if (sortedResidentDirty)
			return;
		boolean profilerCounters = ProfilerCounters.isEnabled();
		long start = profilerCounters ? System.nanoTime() : 0L;
		int shifted = 0;
		if (hasInstances(oldEntry)) {
			int index = indexOfSortedResident(oldEntry);
			if (index < 0) {
				sortedResidentDirty = true;
				return;
			}
			newEntry.sortDistanceSq = oldEntry.sortDistanceSq;
			// New bounds may change visibility, so the replacement is frustum-tested on its next
			// visible frame.
			newEntry.frustumEverTested = false;
			SORTED_RESIDENT[index] = newEntry;
		} else {
			newEntry.sortDistanceSq = edgeDistanceSq(newEntry,
					sortedResidentReferenceX, sortedResidentReferenceZ);
			ensureSortedResidentCapacity(sortedResidentCount + 1);
			int low = 0;
			int high = sortedResidentCount;
			while (low < high) {
				int middle = (low + high) >>> 1;
				if (SORTED_RESIDENT[middle].sortDistanceSq <= newEntry.sortDistanceSq)
					low = middle + 1;
				else
					high = middle;
			}
			// Example: inserting at index 2 of 5 shifts three entries one place right.
			shifted = sortedResidentCount - low;
			if (shifted > 0)
				System.arraycopy(SORTED_RESIDENT, low, SORTED_RESIDENT, low + 1, shifted);
			SORTED_RESIDENT[low] = newEntry;
			sortedResidentCount++;
		}
		recordSortedDelta(profilerCounters, start, shifted);
	}

	/**
	 * Removes one entry by shifting the tail left; a missing entry marks the list for a rebuild.
	 */
	private static void removeSortedResident(GrassChunkEntry entry) {
		if (sortedResidentDirty || !hasInstances(entry))
			return;
		boolean profilerCounters = ProfilerCounters.isEnabled();
		long start = profilerCounters ? System.nanoTime() : 0L;
		int index = indexOfSortedResident(entry);
		if (index < 0) {
			sortedResidentDirty = true;
			return;
		}
		int shifted = sortedResidentCount - index - 1;
		if (shifted > 0)
			System.arraycopy(SORTED_RESIDENT, index + 1, SORTED_RESIDENT, index, shifted);
		SORTED_RESIDENT[--sortedResidentCount] = null;
		recordSortedDelta(profilerCounters, start, shifted);
	}

	/**
	 * Drops entries released by eviction (null or gpuSlot -1) while keeping the order of the rest.
	 */
	private static void compactReleasedSortedResidents() {
		if (sortedResidentDirty || sortedResidentCount == 0)
			return;
		boolean profilerCounters = ProfilerCounters.isEnabled();
		long start = profilerCounters ? System.nanoTime() : 0L;
		int write = 0;
		int oldCount = sortedResidentCount;
		for (int read = 0; read < oldCount; read++) {
			GrassChunkEntry entry = SORTED_RESIDENT[read];
			if (entry == null || entry.gpuSlot < 0)
				continue;
			SORTED_RESIDENT[write++] = entry;
		}
		Arrays.fill(SORTED_RESIDENT, write, oldCount, null);
		sortedResidentCount = write;
		recordSortedDelta(profilerCounters, start, oldCount - write);
	}

	/**
	 * A linear search by identity, cost proportional to the resident count.
	 */
	private static int indexOfSortedResident(GrassChunkEntry entry) {
		for (int i = 0; i < sortedResidentCount; i++) {
			if (SORTED_RESIDENT[i] == entry)
				return i;
		}
		return -1;
	}

	/**
	 * Grows to at least double the length, at least 256, and at least the required size.
	 */
	private static void ensureSortedResidentCapacity(int required) {
		if (SORTED_RESIDENT.length >= required)
			return;
		int capacity = Math.max(required, Math.max(256, SORTED_RESIDENT.length * 2));
		SORTED_RESIDENT = Arrays.copyOf(SORTED_RESIDENT, capacity);
	}

	private static void recordSortedDelta(boolean profilerCounters, long start, int shifted) {
		if (!profilerCounters)
			return;
		ProfilerCounters.addTime("grass.phase.sortedDelta", System.nanoTime() - start);
		ProfilerCounters.inc("grass.sortedDelta.operations");
		ProfilerCounters.add("grass.sortedDelta.shifted", shifted);
	}

	/** Squared XZ distance from the camera to the chunk's nearest edge (0 when inside it). */
	private static double edgeDistanceSq(GrassChunkEntry entry, double camX, double camZ) {
		return edgeDistanceSq(entry.chunkX, entry.chunkZ, camX, camZ);
	}

	/** Same distance computed from chunk coordinates. */
	private static double edgeDistanceSq(int chunkX, int chunkZ,
			double camX, double camZ) {
		double minX = chunkX << 4;
		double minZ = chunkZ << 4;
		double maxX = minX + 16;
		double maxZ = minZ + 16;
		// Example: chunk 0 spans 0 to 16; a camera at X 20 and Z 8 is 4 blocks off on X and inside
		// on Z, giving 16.
		double dx = camX < minX ? minX - camX : (camX > maxX ? camX - maxX : 0);
		double dz = camZ < minZ ? minZ - camZ : (camZ > maxZ ? camZ - maxZ : 0);
		return dx * dx + dz * dz;
	}

	/**
	 * Counts visible chunks per plane band, then draws bands from most to fewest planes through
	 * multi-draw-indirect, per-chunk attribute pointers, or base-instance draws, depending on GL
	 * support. Returns the number of draw calls issued.
	 */
	private static int submitVisibleChunks(int physicalPlanes, ShaderBindings bindings) {
		GLCapabilities caps = GL.getCapabilities();
		boolean multiDraw = caps.OpenGL43 || (caps.GL_ARB_multi_draw_indirect && caps.GL_ARB_base_instance);
		// Banding needs more than one plane, a smooth-capable shader with the band contract
		// uniform, and smooth LOD enabled; otherwise every chunk uses the full plane count.
		boolean bandedThisFrame = physicalPlanes > 1
				&& bindings.smoothCapable() && bindings.planeBandContract >= 0
				&& FrameConfigCache.grassSmoothLod;
		int[] bandCounts = PLANE_BAND_COUNTS;
		Arrays.fill(bandCounts, 0);
		for (GrassChunkEntry entry : VISIBLE_CHUNKS)
			bandCounts[physicalPlanesForEntry(entry, physicalPlanes, bandedThisFrame)]++;

		if (multiDraw && indirectBuffers[0] != 0) {
			indirectStaging.clear();
			// Commands are written band by band in the same order as the draw loop below, so each
			// band's commands are contiguous. Each command is 4 vertices, cells times band
			// instances, first vertex 0, base instance slot * 256.
			for (int band = physicalPlanes; band >= 1; band--) {
				if (bandCounts[band] == 0)
					continue;
				for (GrassChunkEntry entry : VISIBLE_CHUNKS) {
					if (physicalPlanesForEntry(entry, physicalPlanes, bandedThisFrame) != band)
						continue;
					int submittedCount = submittedCellCount(entry);
					indirectStaging.put(4);
					indirectStaging.put(submittedCount * band);
					indirectStaging.put(0);
					indirectStaging.put(entry.gpuSlot * 256);
				}
			}
			indirectStaging.flip();
			// Writes rotate through three buffers, so a buffer is rewritten only two frames after
			// its last use.
			int indirectBuffer = indirectBuffers[indirectBufferCursor];
			indirectBufferCursor = (indirectBufferCursor + 1) % indirectBuffers.length;
			GL15C.glBindBuffer(GL43C.GL_DRAW_INDIRECT_BUFFER, indirectBuffer);
			if (caps.OpenGL45)
				GL45C.glNamedBufferSubData(indirectBuffer, 0L, indirectStaging);
			else
				GL15C.glBufferSubData(GL43C.GL_DRAW_INDIRECT_BUFFER, 0L, indirectStaging);
			int offsetIndex = 0;
			int drawCalls = 0;
			for (int band = physicalPlanes; band >= 1; band--) {
				int count = bandCounts[band];
				if (count == 0)
					continue;
				configurePhysicalPlanes(bindings, band);
				// Each command is four ints, 16 bytes. Example: a band that follows 10 commands
				// starts at byte 160.
				long indirectOffset = (long) offsetIndex * 4 * Integer.BYTES;
				if (caps.OpenGL43)
					GL43C.glMultiDrawArraysIndirect(GL11C.GL_TRIANGLE_STRIP, indirectOffset, count, 0);
				else
					ARBMultiDrawIndirect.glMultiDrawArraysIndirect(GL11C.GL_TRIANGLE_STRIP, indirectOffset, count, 0);
				offsetIndex += count;
				drawCalls++;
			}
			GL15C.glBindBuffer(GL43C.GL_DRAW_INDIRECT_BUFFER, 0);
			publishPlaneBandStats(bandCounts, physicalPlanes);
			logDrawPath(caps.OpenGL43 ? "MDI core" : "MDI ARB", drawCalls);
			return drawCalls;
		}
		// Without base-instance support, the instance pointers are moved to each chunk's slot
		// before its draw.
		if (!caps.OpenGL42 && !caps.GL_ARB_base_instance) {
			GL15C.glBindBuffer(GL15C.GL_ARRAY_BUFFER, instanceVbo);
			int drawCalls = 0;
			for (int band = physicalPlanes; band >= 1; band--) {
				if (bandCounts[band] == 0)
					continue;
				configurePhysicalPlanes(bindings, band);
				for (GrassChunkEntry entry : VISIBLE_CHUNKS) {
					if (physicalPlanesForEntry(entry, physicalPlanes, bandedThisFrame) != band)
						continue;
					int submittedCount = submittedCellCount(entry);
					bindInstancePointers((long) entry.gpuSlot * 256 * 16);
					GL31C.glDrawArraysInstanced(GL11C.GL_TRIANGLE_STRIP, 0, 4, submittedCount * band);
					drawCalls++;
				}
			}
			// Pointers are reset to the start of the buffer for later users of the VAO.
			bindInstancePointers(0L);
			publishPlaneBandStats(bandCounts, physicalPlanes);
			logDrawPath("OpenGL 3.3 slot fallback", drawCalls);
			return drawCalls;
		}
		// Base-instance path: one instanced draw per chunk, offset to its slot by the base
		// instance.
		int drawCalls = 0;
		for (int band = physicalPlanes; band >= 1; band--) {
			if (bandCounts[band] == 0)
				continue;
			configurePhysicalPlanes(bindings, band);
			for (GrassChunkEntry entry : VISIBLE_CHUNKS) {
				if (physicalPlanesForEntry(entry, physicalPlanes, bandedThisFrame) != band)
					continue;
				int submittedCount = submittedCellCount(entry);
				if (caps.OpenGL42)
					GL42C.glDrawArraysInstancedBaseInstance(GL11C.GL_TRIANGLE_STRIP, 0, 4,
							submittedCount * band, entry.gpuSlot * 256);
				else
					ARBBaseInstance.glDrawArraysInstancedBaseInstance(GL11C.GL_TRIANGLE_STRIP, 0, 4,
							submittedCount * band, entry.gpuSlot * 256);
				drawCalls++;
			}
		}
		publishPlaneBandStats(bandCounts, physicalPlanes);
		logDrawPath(caps.OpenGL42 ? "base-instance core fallback" : "base-instance ARB fallback", drawCalls);
		return drawCalls;
	}

	/**
	 * Distant chunks draw fewer planes. Example: LOD distance 4096 sends chunks beyond 4341.8 to 1
	 * plane and those beyond 3690.5 to 2 (when the maximum is at least 3); nearer chunks use the
	 * maximum.
	 */
	private static int physicalPlanesForEntry(GrassChunkEntry entry, int maximum,
			boolean bandingAvailable) {
		if (!bandingAvailable)
			return maximum;
		double distanceSq = entry.drawDistanceSq;
		double nearSq = FrameConfigCache.grassLodDistanceSq;
		if (maximum >= 2 && distanceSq > nearSq * 1.06)
			return 1;
		if (maximum >= 3 && distanceSq > nearSq * 1.06 * 0.85)
			return 2;
		return maximum;
	}

	/**
	 * Sets the plane count and band contract uniforms and matches the instance divisor to the
	 * count, so each record repeats once per plane.
	 */
	private static void configurePhysicalPlanes(ShaderBindings bindings, int count) {
		GL20C.glUniform1i(bindings.physicalPlanes, count);
		if (bindings.planeBandContract >= 0)
			GL20C.glUniform1i(bindings.planeBandContract, 1);
		if (lastPlaneDivisor != count) {
			setVertexAttribDivisor(1, count);
			setVertexAttribDivisor(2, count);
			lastPlaneDivisor = count;
		}
	}

	/**
	 * Also totals visible chunks weighted by their plane count.
	 */
	private static void publishPlaneBandStats(int[] bandCounts, int maximum) {
		if (!ProfilerCounters.isEnabled())
			return;
		long submittedUnits = 0;
		for (int band = 1; band <= maximum; band++) {
			ProfilerCounters.set("gauge.grass.band" + band + "Chunks", bandCounts[band]);
			submittedUnits += (long) bandCounts[band] * band;
		}
		// Visible chunks weighted by the number of planes they were drawn with.
		ProfilerCounters.set("gauge.grass.submittedPlaneChunkUnits", submittedUnits);
	}

	/** Instance layout: 16-byte stride, three ints at attribute 1, one unsigned int at attribute 2. */
	private static void bindInstancePointers(long offset) {
		GL30C.glVertexAttribIPointer(1, 3, GL11C.GL_INT, 16, offset);
		GL30C.glVertexAttribIPointer(2, 1, GL11C.GL_UNSIGNED_INT, 16, offset + 12L);
	}

	/**
	 * The instance count per plane equals the chunk's record count.
	 */
	private static int submittedCellCount(GrassChunkEntry entry) {
		return entry.count;
	}

	/**
	 * Sample mode 3 means mixed sources are cached, 2 surface only, 1 fallback only, 0 none.
	 */
	private static void publishDrawStats(int drawCalls, int visibleInstances) {
		ProfilerCounters.set("gauge.grass.residentInstances", residentInstanceCount);
		ProfilerCounters.set("gauge.grass.visibleInstances", visibleInstances);
		ProfilerCounters.set("gauge.grass.visibleChunks", VISIBLE_CHUNKS.size());
		ProfilerCounters.set("gauge.grass.drawCalls", drawCalls);
		ProfilerCounters.set("gauge.grass.coverageMode", Math.max(0, cachedCoverageMode));
		ProfilerCounters.set("gauge.grass.msaaSamples", cachedCoverageSamples);
		ProfilerCounters.set("gauge.grass.textureWidth", GrassCoverageTexture.loadedWidth());
		ProfilerCounters.set("gauge.grass.textureHeight", GrassCoverageTexture.loadedHeight());
		ProfilerCounters.set("gauge.grass.textureMipLevels", GrassCoverageTexture.loadedMipLevels());
		ProfilerCounters.set("gauge.grass.textureVariants", GrassCoverageTexture.loadedVariantCount());
		ProfilerCounters.set("gauge.grass.texturePackHash", GrassCoverageTexture.loadedPackHash());
		ProfilerCounters.set("gauge.grass.textureAtlasRows", GrassCoverageTexture.loadedAtlasRows());
		ProfilerCounters.set("gauge.grass.activeBiomeProfiles", biomeProfileRuntime.activeProfiles());
		ProfilerCounters.set("gauge.grass.textureGpuBytes", GrassCoverageTexture.loadedGpuBytes());
		ProfilerCounters.set("gauge.grass.amountPermille", Math.round(FrameConfigCache.grassAmountMultiplier * 1000.0f));
		ProfilerCounters.set("gauge.grass.amountShaderCapable", shaderAmountCapable ? 1L : 0L);
		ProfilerCounters.set("gauge.grass.clumpingPermille", FrameConfigCache.grassClumpingPermille);
		ProfilerCounters.set("gauge.grass.sampleSurfaceChunks", cachedSurfaceChunkCount);
		ProfilerCounters.set("gauge.grass.sampleFallbackChunks", cachedFallbackChunkCount);
		ProfilerCounters.set("gauge.grass.sampleMixedChunks", cachedMixedChunkCount);
		int sampleMode = cachedMixedChunkCount > 0
				|| (cachedSurfaceChunkCount > 0 && cachedFallbackChunkCount > 0)
				? 3
				: cachedSurfaceChunkCount > 0 ? 2
				: cachedFallbackChunkCount > 0 ? 1 : 0;
		ProfilerCounters.set("gauge.grass.sampleMode", sampleMode);
	}

	/**
	 * Classifies an entry by its source flags; an entry with neither flag is not counted.
	 */
	private static void accountSampleMode(GrassChunkEntry entry) {
		if (entry == null)
			return;
		if (entry.surfaceNetSource && entry.blockFallbackSource) {
			cachedMixedChunkCount++;
		} else if (entry.surfaceNetSource) {
			cachedSurfaceChunkCount++;
		} else if (entry.blockFallbackSource) {
			cachedFallbackChunkCount++;
		}
	}

	private static void unaccountSampleMode(GrassChunkEntry entry) {
		if (entry == null)
			return;
		if (entry.surfaceNetSource && entry.blockFallbackSource) {
			cachedMixedChunkCount = Math.max(0, cachedMixedChunkCount - 1);
		} else if (entry.surfaceNetSource) {
			cachedSurfaceChunkCount = Math.max(0, cachedSurfaceChunkCount - 1);
		} else if (entry.blockFallbackSource) {
			cachedFallbackChunkCount = Math.max(0, cachedFallbackChunkCount - 1);
		}
	}

	/** Returns 2 when the framebuffer is multisampled, otherwise 1; cached per window size. */
	private static int coverageMode(Minecraft client) {
		int width = client.getWindow().getWidth();
		int height = client.getWindow().getHeight();
		if (cachedCoverageMode >= 0 && coverageWindowWidth == width && coverageWindowHeight == height)
			return cachedCoverageMode;
		// Queries the sample buffers of the currently bound framebuffer; the result is reused
		// until the window size changes or the cache is invalidated.
		int sampleBuffers = GL11C.glGetInteger(GL13C.GL_SAMPLE_BUFFERS);
		int samples = GL11C.glGetInteger(GL13C.GL_SAMPLES);
		coverageWindowWidth = width;
		coverageWindowHeight = height;
		cachedCoverageSamples = sampleBuffers > 0 ? Math.max(1, samples) : 0;
		cachedCoverageMode = sampleBuffers > 0 && samples > 1 ? 2 : 1;
		return cachedCoverageMode;
	}

	private static void invalidateCoverageMode() {
		cachedCoverageMode = -1;
		cachedCoverageSamples = 0;
		coverageWindowWidth = -1;
		coverageWindowHeight = -1;
	}

	/**
	 * Logs the chosen path once until the GPU objects are cleared.
	 */
	private static void logDrawPath(String path, int calls) {
		if (drawPathLogged)
			return;
		drawPathLogged = true;
		LOGGER.info("[Grass] draw path={} (initial calls={}, chunk slots={})",
				path, calls, residentChunkCapacity);
	}

	/**
	 * Null Uniform objects are skipped, so missing optional uniforms are tolerated.
	 */
	private static void set1(Uniform uniform, float value) {
		if (uniform != null)
			uniform.set(value);
	}

	private static void set1i(Uniform uniform, int value) {
		if (uniform != null)
			uniform.set(value);
	}

	private static void set3(Uniform uniform, float x, float y, float z) {
		if (uniform != null)
			uniform.set(x, y, z);
	}

    /**
     * Uploads the config-derived uniforms, clamping blades to 1..3, density to 0..2 and the amount
     * to 0.25..5. The plane count sent here is overwritten per band by configurePhysicalPlanes.
     */
    private static void uploadStaticUniforms(ShaderBindings bindings, int physicalPlanes) {

        GL20C.glUniform1f(bindings.viewDistanceSq, FrameConfigCache.grassViewDistanceSq);
        GL20C.glUniform1f(bindings.waveDistanceSq, FrameConfigCache.grassWavingDistanceSq);
        GL20C.glUniform1f(bindings.lodDistanceSq, FrameConfigCache.grassLodDistanceSq);
        GL20C.glUniform1f(bindings.width, FrameConfigCache.grassWidth);
        GL20C.glUniform1f(bindings.height, FrameConfigCache.grassHeight);
        GL20C.glUniform1f(bindings.windStrength, FrameConfigCache.grassWindStrength);
        GL20C.glUniform1f(bindings.windSpeed, FrameConfigCache.grassWindSpeed);
        GL20C.glUniform1i(bindings.physicalPlanes, physicalPlanes);
        GL20C.glUniform1i(bindings.bladesPerBlock,
                Mth.clamp(FrameConfigCache.grassBladesPerBlock, 1, 3));
        GL20C.glUniform1i(bindings.density, Mth.clamp(FrameConfigCache.grassDensity, 0, 2));
        if (bindings.amountMultiplier >= 0) {
            GL20C.glUniform1f(bindings.amountMultiplier,
                    Mth.clamp(FrameConfigCache.grassAmountMultiplier, 0.25F, 5.0F));
        }
        GL20C.glUniform1i(bindings.colorVariation, FrameConfigCache.grassColorVariation ? 1 : 0);
        GL20C.glUniform1f(bindings.alphaCutoff, 0.08F);
        GL20C.glUniform1i(bindings.smoothLod, FrameConfigCache.grassSmoothLod ? 1 : 0);
        GL20C.glUniform1f(bindings.lodFadeStartSq, FrameConfigCache.grassLodFadeStartSq);
        GL20C.glUniform1f(bindings.waveFadeStartSq, FrameConfigCache.grassWaveFadeStartSq);
        GL20C.glUniform1f(bindings.viewFadeStartSq, FrameConfigCache.grassViewFadeStartSq);
        GL20C.glUniform1f(bindings.farTexDistanceSq, FrameConfigCache.grassFarTexDistanceSq);
        GL20C.glUniform1f(bindings.farTexFadeStartSq, FrameConfigCache.grassFarTexFadeStartSq);
        GL20C.glUniform1f(bindings.colorSpread, FrameConfigCache.grassColorSpread);
        GL20C.glUniform1f(bindings.colorWarmth, FrameConfigCache.grassColorWarmth);
        GL20C.glUniform1f(bindings.tipWarmth, FrameConfigCache.grassTipWarmth);
        GL20C.glUniform1f(bindings.slopeTilt,
                FrameConfigCache.grassFollowSmoothTerrain ? FrameConfigCache.grassSlopeTilt : 0.0F);
    }

    /**
     * Example: 2 blades with density 2 give 3 legacy planes; an amount of 2.5 then gives ceil(7.5)
     * = 8, clamped to 1..15, which fits PLANE_BAND_COUNTS.
     */
    private static int calculatePhysicalPlanes(ShaderBindings bindings) {
        int requested = Mth.clamp(FrameConfigCache.grassBladesPerBlock, 1, 3);
        int denseExtra = FrameConfigCache.grassDensity >= 2 ? 1 : 0;
        int legacyMaximum = Math.min(3, requested + denseExtra);

        if (!bindings.amountCapable()) return legacyMaximum;
        return Mth.clamp(
                (int) Math.ceil(legacyMaximum * FrameConfigCache.grassAmountMultiplier), 1, 15);
    }

    /**
     * Requires core 3.3 or the instanced-arrays extension, which supplies the attribute divisor.
     */
    private static boolean supportsInstancing() {
        GLCapabilities caps = GL.getCapabilities();
        return caps.OpenGL33 || caps.GL_ARB_instanced_arrays;
    }

    /**
     * The indirect path needs base instance support as well, since each command starts at a slot
     * offset.
     */
    private static boolean supportsMultiDrawIndirect() {
        GLCapabilities caps = GL.getCapabilities();
        return caps.OpenGL43 || caps.GL_ARB_multi_draw_indirect && caps.GL_ARB_base_instance;
    }

    private static void setVertexAttribDivisor(int index, int divisor) {
        GLCapabilities caps = GL.getCapabilities();
        if (caps.OpenGL33) {
            GL33C.glVertexAttribDivisor(index, divisor);
        } else {
            ARBInstancedArrays.glVertexAttribDivisorARB(index, divisor);
        }
    }

    /**
     * Tests the current desired window: the same square and view circle test used when the window
     * was built.
     */
    private static boolean isInsideCurrentWindow(int chunkX, int chunkZ) {
        return lastChunkRadius >= 0
                && Math.abs(chunkX - lastCamChunkX) <= lastChunkRadius
                && Math.abs(chunkZ - lastCamChunkZ) <= lastChunkRadius
                && chunkCanIntersectView(chunkX, chunkZ, lastCamChunkX, lastCamChunkZ,
                        lastViewDistanceSq);
    }

    /**
     * Tests whether any part of the chunk can lie within the view distance of any camera position
     * in its chunk. Example: with 1024 (32 blocks), a chunk 3 columns away gives 32 squared, which
     * fits; 4 away gives 48 squared, which does not.
     */
    private static boolean chunkCanIntersectView(int chunkX, int chunkZ, int cameraChunkX,
                                                 int cameraChunkZ, int viewDistanceSq) {
        int deltaX = Math.abs(chunkX - cameraChunkX);
        int deltaZ = Math.abs(chunkZ - cameraChunkZ);
        int nearestX = Math.max(0, deltaX - 1) << 4;
        int nearestZ = Math.max(0, deltaZ - 1) << 4;
        return (long) nearestX * nearestX + (long) nearestZ * nearestZ
                <= Math.max(0, viewDistanceSq);
    }

    /**
     * X goes in the high 32 bits and Z in the low 32 bits. Example: (-1, 2) becomes
     * 0xFFFFFFFF00000002, and chunkX and chunkZ recover -1 and 2.
     */
    private static long chunkKey(int x, int z) {
        return ((long) x << 32) | (z & 0xFFFFFFFFL);
    }

    private static int chunkX(long key) {
        return (int) (key >> 32);
    }

    private static int chunkZ(long key) {
        return (int) key;
    }

    /**
     * Forgets every chunk, queue, slot and counter and binds the renderer to the given level. GPU
     * buffers are kept; slot numbering restarts at 0, so later installs overwrite the old slot
     * contents.
     */
    private static void resetWorldCache(Level level) {
        CHUNK_CACHE.clear();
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
        FRAME_VISITED_QUEUE_KEYS.clear();
        PENDING_CHUNK_KEYS.clear();
        clearPendingBlockScans();
        SURFACE_DEFER_COUNTS.clear();
        RELIGHT_CHUNK_KEYS.clear();
        SCAN_FAILURE_COUNTS.clear();
        SCAN_FAILURE_VERSIONS.clear();
        VISIBLE_CHUNKS.clear();
        SURFACE_WATCH_QUEUE.clear();
        surfaceWatchCount = 0;
        retryFairnessFrame = 0;
        observedSurfaceChangeEpoch = Long.MIN_VALUE;
        processingScanQueue = false;
        preparedVisibleInstanceCount = 0;
        java.util.Arrays.fill(SORTED_RESIDENT, 0, sortedResidentCount, null);
        sortedResidentCount = 0;
        sortedResidentDirty = true;
        sortedResidentReferenceX = 0.0;
        sortedResidentReferenceZ = 0.0;
        sortedResidentCamBlockX = Integer.MIN_VALUE;
        sortedResidentCamBlockZ = Integer.MIN_VALUE;
        FREE_GPU_SLOTS.clear();
        for (ArrayDeque<Integer> retired : RETIRED_GPU_SLOTS) {
            retired.clear();
        }
        retiredSlotCursor = 0;
        nextGpuSlot = 0;
        residentInstanceCount = 0;
        cachedSurfaceChunkCount = 0;
        cachedFallbackChunkCount = 0;
        cachedMixedChunkCount = 0;

        cachedLevel = level;
        lastCamChunkX = Integer.MIN_VALUE;
        lastCamChunkZ = Integer.MIN_VALUE;
        lastChunkRadius = -1;
        lastViewDistanceSq = -1;
        desiredSetDirty = true;
        scanFailureLogged = false;
        // Publishes zeroed stats right away so profiler gauges do not show the old world.
        publishDrawStats(0, 0);
    }

    public static void clearCache() {
        resetWorldCache(Minecraft.getInstance().level);
    }

    /**
     * Full teardown: drops the texture, cache, biome runtime and GPU objects, and clears
     * remembered serials so the next active frame starts fresh. Texture release is deferred to the
     * render thread when called elsewhere.
     */
    public static void cleanup() {
        invalidateCoverageMode();
        grassResourcesActive = false;
        if (RenderSystem.isOnRenderThreadOrInit()) {
            GrassCoverageTexture.releaseIfRegistered(GRASS_TEXTURE);
        } else {
            RenderSystem.recordRenderCall(
                    () -> GrassCoverageTexture.releaseIfRegistered(GRASS_TEXTURE));
        }
        resetWorldCache(null);
        detachBiomeProfileRuntime();
        lastScanConfigSerial = Long.MIN_VALUE;
        lastScannedAtlasLayoutSerial = Long.MIN_VALUE;
        lastScannedProfileGeneration = Long.MIN_VALUE;
        lastLoggedInstances = -1;
        clearGpuObjects();
    }

    /**
     * The GL names and native buffers are captured, and the fields zeroed at once, so the next
     * ensureGpuObjects creates new objects. Deletion then runs on the render thread, immediately
     * or as a queued call.
     */
    private static void clearGpuObjects() {
        int oldVao = vao;
        int oldQuad = quadVbo;
        int oldInstances = instanceVbo;
        int[] oldIndirect = indirectBuffers.clone();
        ByteBuffer oldUploadStaging = uploadStaging;
        IntBuffer oldIndirectStaging = indirectStaging;
        vao = 0;
        quadVbo = 0;
        instanceVbo = 0;
        Arrays.fill(indirectBuffers, 0);
        uploadStaging = null;
        indirectStaging = null;
        indirectBufferCursor = 0;
        residentInstanceCount = 0;
        lastPlaneDivisor = -1;
        drawPathLogged = false;

        // GL objects can only be deleted on the render thread
        Runnable close = () -> {
            if (oldVao != 0) {
                GL30C.glDeleteVertexArrays(oldVao);
            }
            if (oldQuad != 0) {
                GL15C.glDeleteBuffers(oldQuad);
            }
            if (oldInstances != 0) {
                GL15C.glDeleteBuffers(oldInstances);
            }
            for (int buffer : oldIndirect) {
                if (buffer != 0) {
                    GL15C.glDeleteBuffers(buffer);
                }
            }
            if (oldUploadStaging != null) {
                MemoryUtil.memFree(oldUploadStaging);
            }
            if (oldIndirectStaging != null) {
                MemoryUtil.memFree(oldIndirectStaging);
            }
        };
        if (RenderSystem.isOnRenderThread()) {
            close.run();
        } else {
            RenderSystem.recordRenderCall(close::run);
        }
    }

    /**
     * Immutable compiled state. PendingBlockScan compares it by identity to detect a recompile.
     */
    private static final class BiomeProfileRuntime {
        private static final BiomeProfileRuntime DISABLED =
                new BiomeProfileRuntime(false, null, new int[0], 0);

        private final boolean enabled;
        private final GrassBiomeProfiles.Snapshot snapshot;
        private final int[] layerBySuffix;
        private final int activeProfiles;

        private BiomeProfileRuntime(boolean enabled,
                GrassBiomeProfiles.Snapshot snapshot,
                int[] layerBySuffix,
                int activeProfiles) {
            this.enabled = enabled;
            this.snapshot = snapshot;
            this.layerBySuffix = layerBySuffix;
            this.activeProfiles = activeProfiles;
        }

        static BiomeProfileRuntime disabled() {
            return DISABLED;
        }

        boolean enabled() {
            return enabled;
        }

        long generation() {
            return enabled && snapshot != null ? snapshot.generation() : 0L;
        }

        int activeProfiles() {
            return activeProfiles;
        }

        /**
         * Out-of-range suffixes and suffixes without a layer fall back to layer 0.
         */
        int layerForSuffix(int suffix) {
            if (suffix < 0 || suffix >= layerBySuffix.length) {
                return 0;
            }
            int layer = layerBySuffix[suffix];
            return layer >= 0 ? layer : 0;
        }
    }

    /**
     * A 64-entry direct-mapped cache from a quart (4-block) position to its resolved profile; a
     * colliding key overwrites the slot.
     */
    private static final class QuartBiomeCache {
        private static final int SIZE = 64;
        private static final int MASK = SIZE - 1;

        private final long[] keys = new long[SIZE];
        private final boolean[] occupied = new boolean[SIZE];
        private final GrassBiomeProfiles.ResolvedProfile[] profiles =
                new GrassBiomeProfiles.ResolvedProfile[SIZE];
        private BiomeProfileRuntime runtime = BiomeProfileRuntime.disabled();
        private LevelChunk chunk;

        void reset(BiomeProfileRuntime runtime, LevelChunk chunk) {
            this.runtime = runtime;
            this.chunk = chunk;
            java.util.Arrays.fill(occupied, false);
            java.util.Arrays.fill(profiles, null);
        }

        /**
         * Packs quart X and Z as 24-bit fields and Y as 16 bits, mixes the key, and uses six bits
         * as the slot; only an exact key match counts as a hit.
         */
        GrassBiomeProfiles.ResolvedProfile resolve(int x, int y, int z) {
            int quartX = QuartPos.fromBlock(x);
            int quartY = QuartPos.fromBlock(y);
            int quartZ = QuartPos.fromBlock(z);
            // Pack the quart coordinates into one key and hash it to a direct-mapped slot
            long key = ((long) (quartX & 0xFFFFFF) << 40)
                    | ((long) (quartZ & 0xFFFFFF) << 16)
                    | (quartY & 0xFFFFL);
            long mixed = key ^ (key >>> 33);
            mixed *= 0xff51afd7ed558ccdL;
            int slot = (int) (mixed ^ (mixed >>> 32)) & MASK;
            if (occupied[slot] && keys[slot] == key) {
                ProfilerCounters.inc("grass.biome.cacheHits");
                return profiles[slot];
            }
            ProfilerCounters.inc("grass.biome.lookups");
            GrassBiomeProfiles.ResolvedProfile profile = runtime.snapshot.resolve(
                    chunk.getNoiseBiome(quartX, quartY, quartZ));
            occupied[slot] = true;
            keys[slot] = key;
            profiles[slot] = profile;
            return profile;
        }
    }

    /**
     * One chunk's installed state. Records, count, bounds and phase are fixed; slot, sort,
     * visibility and source fields change while it is cached.
     */
    private static final class GrassChunkEntry {

        final int chunkX;

        final int chunkZ;

        /**
         * count * 4 ints in the upload layout; Arrays.equals on this array decides whether a
         * rescan changed anything.
         */
        final int[] records;

        final int count;

        /**
         * Null for empty entries; grassChunkCanAffectCurrentView then falls back to a full-height
         * box.
         */
        final AABB bounds;

        final int frustumPhase;

        /**
         * -1 while the entry has no slot, either because it is empty or because it was released.
         */
        int gpuSlot = -1;

        /**
         * Squared edge distance to the sort reference point, not to the current camera.
         */
        double sortDistanceSq;

        /**
         * Squared edge distance to the camera in the frame it was last found within range; it
         * drives the band choice.
         */
        double drawDistanceSq;

        boolean frustumVisible;

        boolean frustumEverTested;

        /**
         * Surface version the records were built from; 0 when built without one.
         */
        long grassCellVersion;

        /**
         * Built by a block scan while surface cells were enabled; watched so it can be rebuilt
         * when a version appears.
         */
        boolean surfaceUpgradeCandidate;

        boolean surfaceNetSource;

        boolean blockFallbackSource;

        /**
         * True while counted in surfaceWatchCount; tokens found in the watch queue with this flag
         * clear are discarded.
         */
        boolean surfaceWatchQueued;

        GrassChunkEntry(int chunkX, int chunkZ, int[] records, int count, AABB bounds) {
            this.chunkX = chunkX;
            this.chunkZ = chunkZ;
            this.records = records;
            this.count = count;
            this.bounds = bounds;
            // Spreads frustum tests: chunk (1, 1) gives 1 ^ 2 = 3, so it is tested when the frame
            // counter plus 3 is a multiple of 4.
            this.frustumPhase = (chunkX ^ (chunkZ << 1)) & 3;
        }

        static GrassChunkEntry empty(int chunkX, int chunkZ) {
            return new GrassChunkEntry(chunkX, chunkZ, new int[0], 0, null);
        }
    }

    /**
     * Uniform objects for per-frame values, raw GL locations (negative when absent) for values set
     * with glUniform after apply.
     */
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

        /**
         * The static uniforms required for any drawing.
         */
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

        /**
         * The uniforms the smooth-LOD layout needs; without them the legacy record layout is used.
         */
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

    /**
     * Block scan of one chunk split into slices: gather each column, optionally sample the ring of
     * neighbour columns for slopes, then emit records. It owns its own arrays, so several tasks
     * can be interleaved.
     */
    private static final class PendingBlockScan {

        private static final int PHASE_GATHER = 0;

        private static final int PHASE_HALO = 1;

        private static final int PHASE_EMIT = 2;

        private static final int PHASE_COMPLETE = 3;

        /**
         * 16 chunk columns plus one neighbour column on each side.
         */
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

        /**
         * A private record array, since SCAN_RECORD_SCRATCH is reused by later surface scans while
         * this task waits.
         */
        final int[] records = new int[256 * 4];

        final int[] columnY = new int[256];

        final int[] columnColor = new int[256];

        final int[] columnTorch = new int[256];

        final byte[] columnVariant = new byte[256];

        final float[] columnTop = new float[256];

        final boolean[] fromSurface = new boolean[256];

        final boolean[] emitRecord = new boolean[256];

        final int[] quadTint = new int[16];

        /**
         * Absolute surface tops on an 18 x 18 grid including the neighbour ring; NaN means
         * unknown, and slope math then uses the centre height.
         */
        final float[] slopeTop = new float[HALO_SIZE * HALO_SIZE];

        final BiomeProfileRuntime profileRuntime;

        final QuartBiomeCache biomeCache;

        /**
         * Settings captured at creation; isStale compares them with the live values.
         */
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

        /**
         * Captures the current layout, profile and smooth-terrain settings. With preserveSurface
         * it copies the partial surface gather and seeds the slope grid from the columns that
         * gather resolved.
         */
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

        /**
         * True when any captured setting no longer matches the live one, so the records would be
         * built for the wrong layout or profiles.
         */
        boolean isStale() {
            return scanConfigSerial != FrameConfigCache.grassScanSerial()
                    || atlasLayoutSerial != GrassCoverageTexture.loadedLayoutSerial()
                    || profileRuntime != ProceduralGrassRenderer.biomeProfileRuntime
                    || packedLayout != shaderSmoothCapable
                    || variantLayout != shaderVariantCapable;
        }

        /**
         * Runs up to 16 gather or halo steps, or 64 emit steps, before the deadline. Returns true
         * once every phase is done; otherwise the cursor and phase resume on the next call.
         */
        boolean advance(Level level, long deadline) {
            RenderSystem.assertOnRenderThread();
            Object smoothBatch = null;
            // The smooth-terrain batch is opened only for phases that sample surface heights and
            // is always closed when the slice ends.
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
                            // The neighbour ring is needed only for slope tilt; otherwise emission
                            // follows directly.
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

        /**
         * Walks down from the heightmap top at most 64 blocks to the first grass block with a
         * pass-through block above it. A profile-rejected column keeps its height for neighbour
         * slopes but emits no record.
         */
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
                        // Rejection comes after the height is stored, so neighbours still slope
                        // toward this column.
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
                                // Fixed tint used when the colour provider returns a negative
                                // value.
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

        /**
         * Cursor 0-15 samples the west column (X -1), 16-31 the east (X 16), 32-47 the north row
         * (Z -1) and 48-63 the south row (Z 16); corners are not sampled. An unloaded neighbour or
         * no grass leaves the grid value NaN.
         */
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

        /**
         * Turns one gathered column into a record, counting clamps of the top offset and slopes
         * for the profiler.
         */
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
                // Central differences over two columns. Example: west 65.0 and east 64.0 give 0.5,
                // stored as round(63.5) = 64; -0.5 gives -64, stored as byte 0xC0.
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

        /**
         * Unknown neighbours read as the centre height, giving a flat slope on that side.
         */
        private float haloAbsoluteTop(int localX, int localZ, float fallback) {
            float value = slopeTop[haloIndex(localX, localZ)];
            return Float.isNaN(value) ? fallback : value;
        }

        /**
         * Example: (-1, -1) maps to 0 and (16, 16) to 17 * 18 + 17 = 323, the last cell.
         */
        private static int haloIndex(int localX, int localZ) {
            return (localX + 1) * HALO_SIZE + (localZ + 1);
        }

        /**
         * Every result is marked as block-fallback sourced; entries that started from a surface
         * gather also keep the surface flag and version.
         */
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

        /**
         * Adds only the growth since the given values, so each slice is counted once.
         */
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
