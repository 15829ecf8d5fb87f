/*
 * Builds and draws cobweb geometry in 32×32-block column regions. Registry positions are grouped
 * into connected clusters, joined by bridges, split into planar sheets and baked into
 * triangle-strip ribbons, with one static vertex buffer per region. Event hooks (registry changes,
 * nearby block changes, chunk load and unload, registry clears) add region keys to dirty or
 * invalidated sets. Each render call drains invalidations, rebuilds at most two nearest dirty
 * regions within a time budget, then culls and draws the resident meshes with the registered
 * shader. A global ownership epoch and per-region lifecycle epochs are captured before a build and
 * checked again before upload, so stale builds are dropped and re-queued, while published coverage
 * records which source positions each region draws so their chunk sections can be marked for
 * rebuild.
 */
package net.mcreator.vrrwtreesandlandscape.client.instancing.render;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexFormatElement;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import net.mcreator.vrrwtreesandlandscape.client.instancing.config.ClientConfig;
import net.mcreator.vrrwtreesandlandscape.client.instancing.debug.ProfilerCounters;
import net.mcreator.vrrwtreesandlandscape.client.instancing.ownership.CobwebReplacementOwnership;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.SectionPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL20;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds only static state; the private constructor below keeps it from being instantiated.
 */
public final class CobwebClusterRenderer {

    private static final Logger LOGGER = LoggerFactory.getLogger("CobwebClusterRenderer");
    /**
     * Bridges and boundary links reach block offsets whose squared length is at most this radius
     * squared, so at most 3 blocks apart.
     */
    private static final int LOGICAL_LINK_RADIUS = 3;
    private static final int LOGICAL_LINK_RADIUS_SQUARED = LOGICAL_LINK_RADIUS * LOGICAL_LINK_RADIUS;
    private static final int LOGICAL_LINK_MAX_VERTICAL = 3;
    /**
     * offerBridgeCandidate keeps candidate bridges towards at most this many other components per
     * component, evicting the target with the worst best candidate.
     */
    private static final int BRIDGE_TARGETS_PER_COMPONENT = 6;
    /**
     * Each component pair keeps at most this many endpoint candidates, in compareBridges order.
     */
    private static final int BRIDGE_ENDPOINTS_PER_PAIR = 3;
    /**
     * Bridge limit per component in the first acceptance pass of buildLogicalClusters; the second
     * pass ignores it so every component that has a clear bridge still joins.
     */
    private static final int MAX_BRIDGE_DEGREE = 3;
    /**
     * Boundary links per endpoint position; buildBoundaryLinks skips a candidate once either end
     * has this many.
     */
    private static final int MAX_BOUNDARY_DEGREE = 2;
    /**
     * Caps the members collected into one sheet and is the upper clamp for the configured radial
     * count.
     */
    private static final int MAX_SHEET_NODES = 12;
    /**
     * Sheets reach at most this many blocks along each tangent axis from their hub;
     * sheetPlaneScore samples the same square.
     */
    private static final int SHEET_TANGENT_RADIUS = 2;
    /**
     * Lower clamp for sheet radials and the per-sheet minimum used for vertex budgeting outside
     * emergency mode.
     */
    private static final int MIN_SHEET_RADIALS = 4;
    /**
     * Regions are 1 << 5 = 32 blocks along X and Z and unbounded in Y; shifting a block coordinate
     * right by 5 gives its region, rounding towards negative infinity.
     */
    private static final int REGION_SHIFT = 5;
    private static final int REGION_SIZE = 1 << REGION_SHIFT;
    /**
     * The halo equals the link radius, so a region snapshot includes every neighbour that a core
     * position can link to across the region edge.
     */
    private static final int REGION_HALO = LOGICAL_LINK_RADIUS;
    /**
     * Upper limit of region builds per render call; REGION_BUILD_BUDGET_NS can stop the loop after
     * the first build.
     */
    private static final int MAX_REGION_BUILDS_PER_FRAME = 2;
    /**
     * On the third failed build of one region, failReplacement discards every region instead of
     * retrying.
     */
    private static final int MAX_REGION_FAILURES = 3;
    /**
     * 2.5 ms wall-clock budget; only checked between builds, so one build always runs even if it
     * takes longer.
     */
    private static final long REGION_BUILD_BUDGET_NS = 2_500_000L;
    /**
     * The topology log line is written at most once per second, and only while topologyLogPending
     * is set.
     */
    private static final long TOPOLOGY_LOG_INTERVAL_NS = 1_000_000_000L;
    private static final int[][] LOGICAL_LINK_OFFSETS = buildLogicalLinkOffsets();

    /**
     * Added to fadeEnd to form the build radius and again inside nearestDirtyRegion, so with
     * fadeEnd 128 regions are rebuilt up to 128 + 24 + 24 = 176 blocks from the camera in X/Z.
     */
    private static final int RANGE_GUARD_BLOCKS = 24;
    /**
     * Soft budget for sheets and anchors. Mandatory link vertices are counted first and may use it
     * up; sheets then shrink and anchors are skipped to stay within it.
     */
    private static final int DETAIL_VERTEX_BUDGET = 32_768;
    /**
     * A region whose mandatory vertices exceed this count throws from buildPersistentMesh; the
     * same count times the vertex size caps the initial byte buffer.
     */
    private static final int HARD_SAFETY_VERTEX_LIMIT = 65_536;
    /**
     * 48 blocks squared; vertices within this distance of the region's detail centre get a
     * non-zero pin byte so the shader can move them.
     */
    private static final long DEFORMABLE_PATCH_DISTANCE_SQUARED = 48L * 48L;
    private static final float SUPPORT_HALF_WIDTH = 0.008f;
    /**
     * Upper clamp for every ribbon half-width and the divisor that maps a half-width to the 0..255
     * width byte.
     */
    private static final float MAX_RIBBON_HALF_WIDTH = 0.032f;
    /**
     * Sag scales tried in order by findSafeSupportSagScale; the first one whose curve is
     * unobstructed is kept, 0 being a straight line, and none clear yields -1.
     */
    private static final float[] SUPPORT_SAG_SCALES = { 1.0f, 0.50f, 0.25f, 0.0f };
    /**
     * At most 32 source positions are sampled for anchors, at most 8 anchors are kept per cluster,
     * and each sampled source yields at most one anchor per round over 2 rounds.
     */
    private static final int MAX_ANCHOR_SOURCE_SAMPLES = 32;
    private static final int MAX_ANCHORS = 8;
    private static final int MAX_ANCHORS_PER_SOURCE = 2;

    /**
     * All 124 non-zero offsets of the 5×5×5 cube, nearest first, so anchor search tries closer
     * solid blocks before farther ones.
     */
    private static final int[][] ANCHOR_SEARCH_OFFSETS = buildAnchorSearchOffsets();
    /**
     * One candidate normal per axis; choosePatchNormal maps X to EAST, Y to UP and Z to NORTH, and
     * the seed fallback indexes this array.
     */
    private static final Direction[] PATCH_NORMALS = { Direction.UP, Direction.NORTH, Direction.EAST };
    private static final Direction[] ALL_DIRECTIONS = Direction.values();
    /**
     * Total order on link endpoints used so that links are sorted the same way on every rebuild,
     * independent of hash-map iteration order.
     */
    private static final Comparator<WebLink> WEB_LINK_ORDER = Comparator
            .comparingInt((WebLink link) -> link.fromX)
            .thenComparingInt(link -> link.fromY)
            .thenComparingInt(link -> link.fromZ)
            .thenComparingInt(link -> link.toX)
            .thenComparingInt(link -> link.toY)
            .thenComparingInt(link -> link.toZ);
    /**
     * Colour carries phase, pin (flex), width and alpha bytes; UV0 carries the ribbon side (-1 or
     * +1) in u and the position along the strand in v; Normal carries the strand tangent.
     */
    private static final VertexFormat WEB_VERTEX_FORMAT = VertexFormat.builder()
            .add("Position", VertexFormatElement.POSITION)
            .add("Color", VertexFormatElement.COLOR)
            .add("UV0", VertexFormatElement.UV0)
            .add("Normal", VertexFormatElement.NORMAL)
            .build();
    /**
     * Reused each frame; the model-view matrix is copied into it before being handed to
     * setDefaultUniforms.
     */
    private static final Matrix4f DRAW_MATRIX = new Matrix4f();

    /**
     * Regions waiting for a rebuild. Like the other concurrent collections here, event hooks add
     * keys and the render pass removes them, and drain loops check the result of remove so each
     * key is handled once.
     */
    private static final Set<Long> DIRTY_REGION_KEYS = ConcurrentHashMap.newKeySet();
    /**
     * Regions whose current mesh and coverage must be dropped at the next drain before any rebuild
     * is published.
     */
    private static final Set<Long> INVALIDATED_REGION_KEYS = ConcurrentHashMap.newKeySet();
    /**
     * Packed section keys whose chunk sections must be marked dirty; kept until a level and level
     * renderer exist, then applied by drainQueuedSectionRebuilds.
     */
    private static final Set<Long> PENDING_SECTION_REBUILD_KEYS = ConcurrentHashMap.newKeySet();
    /**
     * For each region with an uploaded mesh, the core positions it draws and the epochs it was
     * built under; isRegionGenerationPublished matches against these.
     */
    private static final Map<Long, ResidentCoverage> RESIDENT_REGION_COVERAGE = new ConcurrentHashMap<>();
    /**
     * Global epoch, bumped on shader reload, registry clear, cleanup and render failure; any
     * candidate or coverage carrying an older value no longer counts.
     */
    private static final AtomicLong OWNERSHIP_EPOCH = new AtomicLong(1);
    /**
     * Per-region epoch bumped on chunk unload; a missing entry reads as 0.
     */
    private static final Map<Long, Long> REGION_LIFECYCLE_EPOCHS = new ConcurrentHashMap<>();
    /**
     * Uploaded meshes by region; installRegionMesh and detachRegionMesh keep
     * residentRegionVertices equal to the sum of their vertex counts.
     */
    private static final Map<Long, RegionMesh> REGION_MESHES = new HashMap<>();
    /**
     * Consecutive build failures per region; reset on a successful upload or when the region is
     * dropped.
     */
    private static final Map<Long, Integer> REGION_FAILURE_COUNTS = new ConcurrentHashMap<>();
    /**
     * Set by onRegistryCleared; the next drainRegionInvalidations closes all meshes and resets
     * per-region state.
     */
    private static volatile boolean clearRegionsRequested;
    /**
     * Settings the resident meshes were built with; when the settings read in render differ, every
     * resident region is marked dirty.
     */
    private static GeometrySettings regionGeometrySettings;
    private static long residentRegionVertices;
    private static boolean topologyLogPending;
    private static long lastTopologyLogNanos;

    /**
     * Last settings object read from the config, reused while all six values match so the equality
     * check in render usually compares one instance.
     */
    private static GeometrySettings observedGeometrySettings;
    /**
     * Cached coverage mode and the window size it was measured for; -1 means not yet measured.
     */
    private static int cachedCoverageMode = -1;
    private static int coverageWindowWidth = -1;
    private static int coverageWindowHeight = -1;

    /**
     * Shader and uniform handles; all null until a shader is registered and accepted, and any
     * uniform may be null if the shader lacks it.
     */
    private static ShaderInstance webShader;
    private static Uniform timeUniform;
    private static Uniform cameraRelativeUniform;
    private static Uniform swayAmountUniform;
    private static Uniform fadeStartUniform;
    private static Uniform fadeEndUniform;
    private static Uniform ditheredUniform;

    private CobwebClusterRenderer() {
    }

    public static VertexFormat getVertexFormat() {
        return WEB_VERTEX_FORMAT;
    }

    /**
     * True only when the region of pos has coverage published under the current ownership epoch
     * and the region's current lifecycle epoch, and that coverage lists pos; null gives false.
     */
    public static boolean isRegionGenerationPublished(BlockPos pos) {
        if (pos == null) {
            return false;
        }
        long key = CobwebBlockRegistry.regionKeyForBlock(pos);
        ResidentCoverage resident = RESIDENT_REGION_COVERAGE.get(key);
        return resident != null
                && resident.ownershipEpoch == OWNERSHIP_EPOCH.get()
                && resident.regionEpoch == regionLifecycleEpoch(key)
                && resident.sourcePositions.contains(pos);
    }

    /**
     * Stores the handles first, then clears them all if the ownership class rejects the shader,
     * which makes render return before drawing.
     */
    public static void onRegisterShader(ShaderInstance shader) {
        webShader = shader;
        timeUniform = shader.getUniform("uWebTime");
        cameraRelativeUniform = shader.getUniform("uCameraRelative");
        swayAmountUniform = shader.getUniform("uSwayAmount");
        fadeStartUniform = shader.getUniform("uFadeStart");
        fadeEndUniform = shader.getUniform("uFadeEnd");
        ditheredUniform = shader.getUniform("uDithered");
        if (!CobwebReplacementOwnership.onRegisterShader(shader)) {
            clearShaderHandles();
        }
    }

    /**
     * Releases ownership state, drops all meshes and coverage, then forgets the shader; a new
     * onRegisterShader call is needed before anything draws again.
     */
    public static void clearShaderForReload() {
        CobwebReplacementOwnership.clearForReload();
        discardGpuTopology();
        clearShaderHandles();
    }

    /**
     * Bumps the ownership epoch first so any candidate built earlier fails its epoch check at
     * upload, then empties all region state and cached settings.
     */
    private static void discardGpuTopology() {
        OWNERSHIP_EPOCH.incrementAndGet();
        RESIDENT_REGION_COVERAGE.clear();
        closeAndClearRegionMeshes();
        DIRTY_REGION_KEYS.clear();
        INVALIDATED_REGION_KEYS.clear();
        REGION_FAILURE_COUNTS.clear();
        REGION_LIFECYCLE_EPOCHS.clear();
        clearRegionsRequested = false;
        regionGeometrySettings = null;
        observedGeometrySettings = null;
        invalidateCoverageMode();
        logTopologyIfDue();
    }

    /**
     * Closes directly on the render thread and otherwise defers the close through
     * recordRenderCall; errors thrown by close are swallowed in both paths.
     */
    private static void closeVertexBuffer(VertexBuffer buffer) {
        if (buffer == null) {
            return;
        }
        if (RenderSystem.isOnRenderThread()) {
            try {
                buffer.close();
            } catch (Throwable ignored) {
            }
        } else {
            RenderSystem.recordRenderCall(() -> {
                try {
                    buffer.close();
                } catch (Throwable ignored) {
                }
            });
        }
    }

    /**
     * Swaps in the new mesh and updates the running vertex total by adding the new count and
     * subtracting the replaced one. The caller owns the returned mesh and must close its buffer.
     */
    private static RegionMesh installRegionMesh(long key, RegionMesh next) {
        RegionMesh previous = REGION_MESHES.put(key, next);
        residentRegionVertices += next.vertexCount;
        if (previous != null) {
            residentRegionVertices -= previous.vertexCount;
        }
        topologyLogPending = true;
        return previous;
    }

    /**
     * Removes the mesh from the map and the running total; the caller closes the returned buffer.
     */
    private static RegionMesh detachRegionMesh(long key) {
        RegionMesh removed = REGION_MESHES.remove(key);
        if (removed != null) {
            residentRegionVertices -= removed.vertexCount;
            topologyLogPending = true;
        }
        return removed;
    }

    /**
     * Closes every buffer before clearing, and flags a log line only when something was resident.
     */
    private static void closeAndClearRegionMeshes() {
        boolean changed = !REGION_MESHES.isEmpty() || residentRegionVertices != 0;
        for (RegionMesh region : REGION_MESHES.values()) {
            closeVertexBuffer(region.vbo);
        }
        REGION_MESHES.clear();
        residentRegionVertices = 0;
        if (changed) {
            topologyLogPending = true;
        }
    }

    /**
     * Logs only when a change is pending; the first log (lastTopologyLogNanos still 0) is never
     * rate-limited, later ones wait at least one second.
     */
    private static void logTopologyIfDue() {
        if (!topologyLogPending) {
            return;
        }
        long now = System.nanoTime();
        if (lastTopologyLogNanos != 0 && now - lastTopologyLogNanos < TOPOLOGY_LOG_INTERVAL_NS) {
            return;
        }
        topologyLogPending = false;
        lastTopologyLogNanos = now;
        LOGGER.info("[Web] Chunked topology ready: registry={}, regions={}, vertices={}",
                CobwebBlockRegistry.getCount(),
                REGION_MESHES.size(),
                residentRegionVertices);
    }

    private static void clearShaderHandles() {
        webShader = null;
        timeUniform = null;
        cameraRelativeUniform = null;
        swayAmountUniform = null;
        fadeStartUniform = null;
        fadeEndUniform = null;
        ditheredUniform = null;
    }

    /**
     * Per-frame entry point: drain invalidations, check config and readiness, rebuild dirty
     * regions, then cull and draw. Invalidations are drained even when cluster webs are disabled.
     */
    public static void render(
            Matrix4f modelViewMatrix,
            Matrix4f projectionMatrix,
            float partialTick,
            Frustum frustum
    ) {
        // Runs before any return below so unloaded or cleared regions are closed and their
        // sections marked dirty even on frames that draw nothing.
        drainRegionInvalidations();
        logTopologyIfDue();

        if (!ClientConfig.safe(ClientConfig.ENABLE_CLUSTER_WEBS, true)) {
            return;
        }
        if (!CobwebReplacementOwnership.isReplacementReady()) {
            return;
        }

        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null || minecraft.player == null) {
            return;
        }

        // fadeEnd is at least 2 and fadeStart is kept below it; config start 200 with end 128
        // gives fadeStart 127.
        int fadeEnd = Math.max(2, ClientConfig.safeInt(ClientConfig.WEB_FADE_END, 128));
        int fadeStart = Mth.clamp(ClientConfig.safeInt(ClientConfig.WEB_FADE_START, 64), 0, fadeEnd - 1);
        GeometrySettings geometry = readGeometrySettings();
        // Record equality compares all six fields, so any changed setting re-queues every resident
        // region under the new geometry.
        if (!geometry.equals(regionGeometrySettings)) {
            regionGeometrySettings = geometry;
            DIRTY_REGION_KEYS.addAll(REGION_MESHES.keySet());
        }
        Vec3 camera = minecraft.gameRenderer.getMainCamera().getPosition();
        // Builds reach RANGE_GUARD_BLOCKS beyond the fade distance so regions are usually ready
        // before they fade in.
        processDirtyRegions(minecraft.level, camera, fadeEnd + RANGE_GUARD_BLOCKS, geometry);

        List<RegionMesh> visible = collectVisibleRegions(camera, fadeEnd, frustum);
        ProfilerCounters.set("gauge.web.regions", REGION_MESHES.size());
        ProfilerCounters.set("gauge.web.dirtyRegions", DIRTY_REGION_KEYS.size());
        ProfilerCounters.set("gauge.web.visibleRegions", visible.size());
        if (visible.isEmpty()) {
            return;
        }
        // Set only after uniforms are written; the outer finally restores GL state only when this
        // is true, so an early return when the shader is missing leaves state untouched.
        boolean webStateConfigured = false;
        try {
            int coverageMode = coverageMode(minecraft);
            // Mode 0 blends with depth writes off, so regions are drawn farthest first; the list
            // from collectVisibleRegions is nearest first.
            if (coverageMode == 0) {
                visible.sort(Comparator.comparingDouble((RegionMesh region)
                        -> distanceSquaredToAabb(camera, region.bounds)).reversed());
            }
            ShaderInstance shader = webShader;
            if (shader == null) {
                return;
            }

            DRAW_MATRIX.set(modelViewMatrix);
            setWebUniforms(camera, fadeStart, fadeEnd, coverageMode, geometry);
            shader.setDefaultUniforms(
                    VertexFormat.Mode.TRIANGLE_STRIP,
                    DRAW_MATRIX,
                    projectionMatrix,
                    minecraft.getWindow()
            );
            webStateConfigured = true;
            try {
                // The shader is applied before configureWebState so the blend and depth settings
                // below hold for the draws.
                shader.apply();
                configureWebState(coverageMode);

                int submittedVertices = 0;
                // One bind and draw per region; submittedVertices sums the uploaded vertex counts
                // for the profiler gauge.
                for (RegionMesh region : visible) {
                    region.vbo.bind();
                    region.vbo.draw();
                    submittedVertices += region.vertexCount;
                }
                ProfilerCounters.add("web.drawCalls", visible.size());
                ProfilerCounters.set("gauge.web.submittedVertices", submittedVertices);
            } finally {
                // Clears the shader even when a draw throws, before the outer catch runs.
                shader.clear();
            }
        } catch (Throwable failure) {
            // Any throwable from drawing discards all region state and returns ownership through
            // failReplacement; the finally below still restores GL state.
            failReplacement("[Web] Chunked cluster render failed", failure);
            return;
        } finally {
            if (webStateConfigured) {
                restoreWebState();
            }
        }
    }

    /**
     * Clamps each setting into its range. The configured radial count is halved rounding up and
     * then clamped to 4..12: 12 gives 6, 3 gives 2 then 4, and 30 gives 15 then 12.
     */
    private static GeometrySettings readGeometrySettings() {
        float thickness = Mth.clamp(
                (float) ClientConfig.safeDouble(ClientConfig.WEB_STRAND_THICKNESS, 0.05D),
                0.016F,
                0.100F
        );
        float variety = Mth.clamp(
                (float) ClientConfig.safeDouble(ClientConfig.WEB_VARIETY, 0.75D),
                0.0F,
                1.0F
        );
        int layers = Mth.clamp(
                ClientConfig.safeInt(ClientConfig.WEB_VOLUMETRIC_LAYERS, 1),
                1,
                2
        );
        int radialCount = Mth.clamp(
                (ClientConfig.safeInt(ClientConfig.WEB_RADIAL_COUNT, 12) + 1) / 2,
                MIN_SHEET_RADIALS,
                MAX_SHEET_NODES
        );
        float spiralDensity = Mth.clamp(
                (float) ClientConfig.safeDouble(ClientConfig.WEB_SPIRAL_DENSITY, 0.80D),
                0.30F,
                1.50F
        );
        int quality = Mth.clamp(
                ClientConfig.safeInt(ClientConfig.WEB_QUALITY, 1),
                0,
                2
        );
        // Returning the previous instance when the values match lets render's equality test pass
        // without re-queuing regions.
        if (observedGeometrySettings != null
                && observedGeometrySettings.matches(thickness, variety, layers, radialCount, spiralDensity, quality)) {
            return observedGeometrySettings;
        }
        observedGeometrySettings = new GeometrySettings(thickness, variety, layers, radialCount, spiralDensity, quality);
        return observedGeometrySettings;
    }

    private static void setWebUniforms(
            Vec3 camera,
            int fadeStart,
            int fadeEnd,
            int coverageMode,
            GeometrySettings geometry
    ) {
        // Time advances 0.05 per animation tick; sway setting 0 gives no sway, 1 gives 0.008 and
        // any other value gives 0.020.
        float time = FrameConfigCache.animationTicks() * 0.05f;
        int sway = ClientConfig.safeInt(ClientConfig.WEB_SWAY, 1);
        float swayAmount = sway == 0
                ? 0.0F
                : sway == 1 ? 0.008F : 0.020F;

        if (timeUniform != null) {
            timeUniform.set(time);
        }
        if (cameraRelativeUniform != null) {
            // X and Z go through the same centeredShaderCoordinate conversion that GeometryWriter
            // applies to region origins, so camera and vertex positions reach the shader in one
            // frame; Y is passed unchanged.
            cameraRelativeUniform.set(
                    FrameConfigCache.centeredShaderCoordinate(camera.x),
                    (float) camera.y,
                    FrameConfigCache.centeredShaderCoordinate(camera.z)
            );
        }
        if (swayAmountUniform != null) {
            swayAmountUniform.set(swayAmount);
        }
        if (fadeStartUniform != null) {
            fadeStartUniform.set((float) fadeStart);
        }
        if (fadeEndUniform != null) {
            fadeEndUniform.set((float) fadeEnd);
        }
        if (ditheredUniform != null) {
            // The shader receives the coverage mode as a float: 0 blended, 1 opaque, 2 opaque with
            // alpha-to-coverage.
            ditheredUniform.set((float) coverageMode);
        }
    }

    /**
     * Returns 0 when dithered alpha is disabled; otherwise 2 when the framebuffer has sample
     * buffers and more than one sample, else 1. The GL queries run only when the window size
     * differs from the cached measurement.
     */
    private static int coverageMode(Minecraft minecraft) {
        if (!ClientConfig.safe(ClientConfig.WEB_DITHERED_ALPHA, true)) {
            return 0;
        }
        int windowWidth = minecraft.getWindow().getWidth();
        int windowHeight = minecraft.getWindow().getHeight();
        if (cachedCoverageMode >= 0
                && coverageWindowWidth == windowWidth
                && coverageWindowHeight == windowHeight) {
            return cachedCoverageMode;
        }
        int sampleBuffers = GL11.glGetInteger(GL13.GL_SAMPLE_BUFFERS);
        int samples = GL11.glGetInteger(GL13.GL_SAMPLES);
        coverageWindowWidth = windowWidth;
        coverageWindowHeight = windowHeight;
        cachedCoverageMode = sampleBuffers > 0 && samples > 1 ? 2 : 1;
        return cachedCoverageMode;
    }

    private static void invalidateCoverageMode() {
        cachedCoverageMode = -1;
        coverageWindowWidth = -1;
        coverageWindowHeight = -1;
    }

    /**
     * Modes 1 and 2 draw opaque with depth writes, and mode 2 also turns on alpha-to-coverage.
     * Mode 0 blends colour with source alpha and alpha with ONE, ONE_MINUS_SRC_ALPHA, and turns
     * depth writes off. Culling is disabled because ribbons are single quads seen from both sides.
     */
    private static void configureWebState(int coverageMode) {
        if (coverageMode > 0) {
            RenderSystem.disableBlend();
            RenderSystem.depthMask(true);
        } else {
            RenderSystem.enableBlend();
            RenderSystem.blendFuncSeparate(
                    GlStateManager.SourceFactor.SRC_ALPHA,
                    GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA,
                    GlStateManager.SourceFactor.ONE,
                    GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA
            );
            GL20.glBlendEquationSeparate(GL14.GL_FUNC_ADD, GL14.GL_FUNC_ADD);
            RenderSystem.depthMask(false);
        }
        if (coverageMode == 2) {
            GL11.glEnable(GL13.GL_SAMPLE_ALPHA_TO_COVERAGE);
        } else {
            GL11.glDisable(GL13.GL_SAMPLE_ALPHA_TO_COVERAGE);
        }
        RenderSystem.enableDepthTest();
        RenderSystem.disableCull();
    }

    /**
     * Resets to fixed defaults rather than to values saved earlier; anything drawn after this sees
     * depth test and writes on, culling on and blending off.
     */
    private static void restoreWebState() {
        VertexBuffer.unbind();
        GL11.glDisable(GL13.GL_SAMPLE_ALPHA_TO_COVERAGE);
        RenderSystem.enableDepthTest();
        RenderSystem.depthMask(true);
        RenderSystem.enableCull();
        RenderSystem.disableBlend();
        RenderSystem.defaultBlendFunc();
    }

    /**
     * Marks every region within the halo of pos in X/Z; a change at x = 31 covers blocks 28..34
     * and so regions 0 and 1.
     */
    public static void onRegistryPositionChanged(BlockPos pos) {
        if (pos == null) {
            return;
        }
        markRegionsAround(pos.getX(), pos.getZ(), REGION_HALO, DIRTY_REGION_KEYS);
    }

    /**
     * Only changes near a registered web matter, and only in the properties the build reads:
     * air-ness and solid rendering for anchor search, collision emptiness for path checks.
     */
    public static void onPotentialAnchorChanged(Level level, BlockPos pos, BlockState oldState, BlockState newState) {
        if (level == null || pos == null || oldState == null || newState == null) {
            return;
        }
        if (!CobwebBlockRegistry.hasPositionNear(pos, REGION_HALO)) {
            return;
        }
        boolean airChanged = oldState.isAir() != newState.isAir();
        boolean solidRenderChanged = oldState.isSolidRender(level, pos) != newState.isSolidRender(level, pos);
        boolean collisionEmptyChanged = oldState.getCollisionShape(level, pos).isEmpty() != newState.getCollisionShape(level, pos).isEmpty();
        if (!airChanged && !solidRenderChanged && !collisionEmptyChanged) {
            return;
        }
        markRegionsAround(pos.getX(), pos.getZ(), REGION_HALO, DIRTY_REGION_KEYS);
    }

    /**
     * Bumps the epoch, queues section rebuilds for every published position and drops coverage
     * immediately; the meshes themselves are closed at the next drain through
     * clearRegionsRequested.
     */
    public static void onRegistryCleared() {
        OWNERSHIP_EPOCH.incrementAndGet();
        for (ResidentCoverage resident : RESIDENT_REGION_COVERAGE.values()) {
            queueSectionRebuilds(resident.sourcePositions);
        }
        RESIDENT_REGION_COVERAGE.clear();
        clearRegionsRequested = true;
    }

    /**
     * Region bounds come from arithmetic shifts, so negative blocks round down: block -1 is in
     * region -1, not 0.
     */
    private static void markRegionsAround(int blockX, int blockZ, int radius, Set<Long> target) {
        int minRegionX = (blockX - radius) >> REGION_SHIFT;
        int maxRegionX = (blockX + radius) >> REGION_SHIFT;
        int minRegionZ = (blockZ - radius) >> REGION_SHIFT;
        int maxRegionZ = (blockZ + radius) >> REGION_SHIFT;
        for (int regionX = minRegionX; regionX <= maxRegionX; regionX++) {
            for (int regionZ = minRegionZ; regionZ <= maxRegionZ; regionZ++) {
                target.add(regionKey(regionX, regionZ));
            }
        }
    }

    /**
     * Packs region X in the high 32 bits and Z in the low 32; masking Z stops its sign bits from
     * overwriting X. Region (-1, 2) gives 0xFFFFFFFF00000002.
     */
    private static long regionKey(int regionX, int regionZ) {
        return (((long) regionX) << 32) | (regionZ & 0xFFFFFFFFL);
    }

    private static int regionX(long key) {
        return (int) (key >> 32);
    }

    /**
     * The low 32 bits reinterpreted as a signed int restore a negative Z.
     */
    private static int regionZ(long key) {
        return (int) key;
    }

    private static long regionLifecycleEpoch(long key) {
        return REGION_LIFECYCLE_EPOCHS.getOrDefault(key, 0L);
    }

    /**
     * Adds 1 to the stored epoch, starting from 1 when none is stored, and returns the new value.
     */
    private static long bumpRegionLifecycleEpoch(long key) {
        return REGION_LIFECYCLE_EPOCHS.merge(key, 1L, Long::sum);
    }

    /**
     * Applies a pending clear first, then for each invalidated region drops its coverage (queuing
     * its old positions), closes its mesh, resets its failures and marks its current registry
     * positions' sections dirty. It does not re-queue a build; the lifecycle hooks do that.
     */
    private static void drainRegionInvalidations() {
        if (clearRegionsRequested) {
            clearRegionsRequested = false;
            RESIDENT_REGION_COVERAGE.clear();
            closeAndClearRegionMeshes();
            REGION_FAILURE_COUNTS.clear();
            REGION_LIFECYCLE_EPOCHS.clear();
            INVALIDATED_REGION_KEYS.clear();
        }
        for (Long key : INVALIDATED_REGION_KEYS) {
            // A false remove means another caller took the key, so it is not processed twice.
            if (!INVALIDATED_REGION_KEYS.remove(key)) {
                continue;
            }
            ResidentCoverage publication = RESIDENT_REGION_COVERAGE.remove(key);
            if (publication != null) {
                queueSectionRebuilds(publication.sourcePositions);
            }
            RegionMesh removed = detachRegionMesh(key);
            REGION_FAILURE_COUNTS.remove(key);
            if (removed != null) {
                closeVertexBuffer(removed.vbo);
            }
            requestRegionSectionRebuilds(key);
        }
        drainQueuedSectionRebuilds();
    }

    /**
     * A halo of 0 gives only the region's own positions, whose sections the region's coverage
     * covered.
     */
    private static void requestRegionSectionRebuilds(long key) {
        CobwebBlockRegistry.RegionSnapshot current = CobwebBlockRegistry.getRegionSnapshot(
                regionX(key), regionZ(key), 0);
        requestSectionRebuilds(current.positions());
    }

    /**
     * Marks each distinct chunk section containing a position; does nothing without a level or
     * level renderer.
     */
    private static void requestSectionRebuilds(List<BlockPos> positions) {
        if (positions == null || positions.isEmpty()) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null || minecraft.levelRenderer == null) {
            return;
        }
        Set<Long> sections = new HashSet<>();
        for (BlockPos pos : positions) {
            int sectionX = SectionPos.blockToSectionCoord(pos.getX());
            int sectionY = SectionPos.blockToSectionCoord(pos.getY());
            int sectionZ = SectionPos.blockToSectionCoord(pos.getZ());
            long sectionKey = SectionPos.asLong(sectionX, sectionY, sectionZ);
            if (sections.add(sectionKey)) {
                minecraft.levelRenderer.setSectionDirty(sectionX, sectionY, sectionZ);
            }
        }
    }

    /**
     * Records section keys without touching the level renderer, so it can run when no level is
     * present; drainQueuedSectionRebuilds applies them later.
     */
    private static void queueSectionRebuilds(Iterable<BlockPos> positions) {
        if (positions == null) {
            return;
        }
        for (BlockPos pos : positions) {
            PENDING_SECTION_REBUILD_KEYS.add(SectionPos.asLong(
                    SectionPos.blockToSectionCoord(pos.getX()),
                    SectionPos.blockToSectionCoord(pos.getY()),
                    SectionPos.blockToSectionCoord(pos.getZ())
            ));
        }
    }

    /**
     * Keys stay queued until a level and level renderer exist.
     */
    private static void drainQueuedSectionRebuilds() {
        if (PENDING_SECTION_REBUILD_KEYS.isEmpty()) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null || minecraft.levelRenderer == null) {
            return;
        }
        for (Long key : PENDING_SECTION_REBUILD_KEYS) {
            if (!PENDING_SECTION_REBUILD_KEYS.remove(key)) {
                continue;
            }
            minecraft.levelRenderer.setSectionDirty(
                    SectionPos.x(key),
                    SectionPos.y(key),
                    SectionPos.z(key)
            );
        }
    }

    /**
     * Marks sections only for positions present in exactly one of the old and new coverage; old
     * {a, b} and new {b, c} give {a, c}, while b keeps its state.
     */
    private static void requestCoverageDeltaRebuilds(ResidentCoverage previous, ResidentCoverage next) {
        if (previous == null && next == null) {
            return;
        }
        Set<BlockPos> changed = new HashSet<>();
        if (previous != null) {
            changed.addAll(previous.sourcePositions);
        }
        if (next != null) {
            for (BlockPos pos : next.sourcePositions) {
                if (!changed.remove(pos)) {
                    changed.add(pos);
                }
            }
        }
        if (!changed.isEmpty()) {
            requestSectionRebuilds(new ArrayList<>(changed));
        }
    }

    /**
     * Builds up to two regions per call, nearest first, re-queuing stale or failed ones. The
     * attempted set keeps a re-queued key from being picked again in the same call.
     */
    private static void processDirtyRegions(
            Level level,
            Vec3 camera,
            int buildRadius,
            GeometrySettings geometry
    ) {
        if (DIRTY_REGION_KEYS.isEmpty()) {
            return;
        }
        Set<Long> attemptedThisFrame = new HashSet<>(MAX_REGION_BUILDS_PER_FRAME * 2);
        long frameStart = System.nanoTime();
        for (int built = 0; built < MAX_REGION_BUILDS_PER_FRAME; built++) {
            // Stops when nothing dirty lies in range, or when another caller removed the key
            // between selection and removal.
            long key = nearestDirtyRegion(camera, buildRadius, attemptedThisFrame);
            if (key == Long.MIN_VALUE || !DIRTY_REGION_KEYS.remove(key)) {
                break;
            }
            attemptedThisFrame.add(key);
            long buildStart = System.nanoTime();
            RegionCandidate candidate = null;
            try {
                candidate = buildRegionCandidate(level, key, geometry);
                // A null candidate means the snapshot or an epoch changed during the build.
                if (candidate == null) {
                    // The block snapshot is stale. Keep at most one replacement request pending.
                    DIRTY_REGION_KEYS.add(key);
                } else {
                    // After this call the candidate's mesh is owned elsewhere or already closed,
                    // so the finally below must not close it again.
                    uploadRegionCandidate(candidate);
                    // uploadRegionCandidate owns and closes the candidate in both paths.
                    candidate = null;
                }
            } catch (Throwable failure) {
                // Counts failures per region; the third one for the same region triggers
                // failReplacement, which discards everything, and the method returns without
                // further builds.
                int failures = REGION_FAILURE_COUNTS.merge(key, 1, Integer::sum);
                if (failures >= MAX_REGION_FAILURES) {
                    failReplacement("[Web] Region " + regionX(key) + ":" + regionZ(key)
                            + " failed " + failures + " times; returning ownership to Vanilla", failure);
                    return;
                }
                LOGGER.warn("[Web] Region {}:{} build failed ({}/{})",
                        regionX(key), regionZ(key), failures, MAX_REGION_FAILURES, failure);
                DIRTY_REGION_KEYS.add(key);
            } finally {
                // Non-null only when an exception escaped before upload took ownership.
                if (candidate != null) {
                    candidate.close();
                }
                ProfilerCounters.addTime("web.regionBuild", System.nanoTime() - buildStart);
            }
            // The budget is checked only between builds; if the first build took 2.5 ms or more,
            // the second is skipped.
            if (built + 1 < MAX_REGION_BUILDS_PER_FRAME
                    && System.nanoTime() - frameStart >= REGION_BUILD_BUDGET_NS) {
                return;
            }
        }
    }

    /**
     * Scans every Chebyshev ring up to regionRadius and keeps the dirty region whose centre is
     * closest in X/Z; Long.MIN_VALUE means none. With allowed 176, regionRadius is ceil(176 / 32)
     * + 1 = 7.
     */
    private static long nearestDirtyRegion(Vec3 camera, int buildRadius, Set<Long> attemptedThisFrame) {
        double allowed = buildRadius + RANGE_GUARD_BLOCKS;
        double allowedSq = allowed * allowed;
        int cameraRegionX = Mth.floor(camera.x) >> REGION_SHIFT;
        int cameraRegionZ = Mth.floor(camera.z) >> REGION_SHIFT;
        int regionRadius = Mth.ceil(allowed / REGION_SIZE) + 1;

        RegionSelection selected = null;
        // Search outward by Chebyshev ring around the camera region.
        for (int ring = 0; ring <= regionRadius; ring++) {
            if (ring == 0) {
                selected = considerDirtyRegion(
                        cameraRegionX, cameraRegionZ, camera, allowedSq, attemptedThisFrame, selected);
                continue;
            }

            // Ring edges: the full top and bottom rows, then the side columns without their
            // corners, so each cell of the ring is visited once.
            int minX = cameraRegionX - ring;
            int maxX = cameraRegionX + ring;
            int minZ = cameraRegionZ - ring;
            int maxZ = cameraRegionZ + ring;
            for (int regionX = minX; regionX <= maxX; regionX++) {
                selected = considerDirtyRegion(
                        regionX, minZ, camera, allowedSq, attemptedThisFrame, selected);
                selected = considerDirtyRegion(
                        regionX, maxZ, camera, allowedSq, attemptedThisFrame, selected);
            }
            for (int regionZ = minZ + 1; regionZ < maxZ; regionZ++) {
                selected = considerDirtyRegion(
                        minX, regionZ, camera, allowedSq, attemptedThisFrame, selected);
                selected = considerDirtyRegion(
                        maxX, regionZ, camera, allowedSq, attemptedThisFrame, selected);
            }
        }
        return selected != null ? selected.key : Long.MIN_VALUE;
    }

    /**
     * Returns a selection for this cell when it is dirty, untried, within range and closer than
     * the current one. As a side effect it forgets dirty regions that have neither published
     * coverage nor registry occupancy.
     */
    private static RegionSelection considerDirtyRegion(
            int candidateRegionX,
            int candidateRegionZ,
            Vec3 camera,
            double allowedSq,
            Set<Long> attemptedThisFrame,
            RegionSelection selected
    ) {
        long key = regionKey(candidateRegionX, candidateRegionZ);
        if (attemptedThisFrame.contains(key) || !DIRTY_REGION_KEYS.contains(key)) {
            return selected;
        }
        // Distance is measured from the region's centre in X/Z only; region 0 has its centre at
        // block 16.
        double centerX = candidateRegionX * (double) REGION_SIZE + REGION_SIZE * 0.5;
        double centerZ = candidateRegionZ * (double) REGION_SIZE + REGION_SIZE * 0.5;
        double dx = centerX - camera.x;
        double dz = centerZ - camera.z;
        double distanceSq = dx * dx + dz * dz;
        // Equal distances keep the earlier selection, which favours inner rings.
        if (distanceSq > allowedSq || selected != null && distanceSq >= selected.distanceSquared) {
            return selected;
        }
        // Nothing to build or to remove, so the key, its failure count and its lifecycle epoch are
        // all dropped.
        if (!RESIDENT_REGION_COVERAGE.containsKey(key) && !CobwebBlockRegistry.isRegionOccupied(key)) {
            DIRTY_REGION_KEYS.remove(key);
            REGION_FAILURE_COUNTS.remove(key);
            REGION_LIFECYCLE_EPOCHS.remove(key);
            return selected;
        }
        return new RegionSelection(key, distanceSq);
    }

    /**
     * Captures both epochs before reading anything, so changes during the build are detected.
     * Positions that are no longer cobwebs are unregistered; the candidate is then abandoned
     * because the registry no longer matches the snapshot.
     */
    private static RegionCandidate buildRegionCandidate(Level level, long key, GeometrySettings geometry) {
        long ownershipEpoch = OWNERSHIP_EPOCH.get();
        long regionEpoch = regionLifecycleEpoch(key);
        int regionX = regionX(key), regionZ = regionZ(key);
        CobwebBlockRegistry.RegionSnapshot snapshot = CobwebBlockRegistry.getRegionSnapshot(regionX, regionZ, REGION_HALO);
        List<BlockPos> nearby = new ArrayList<>(snapshot.positions().size());
        boolean removedStale = false;
        for (BlockPos pos : snapshot.positions()) {
            if (level.getBlockState(pos).is(Blocks.COBWEB)) {
                nearby.add(pos);
            } else {
                CobwebBlockRegistry.unregister(pos);
                removedStale = true;
            }
        }
        // The first of three identical staleness checks: after validation, after topology, and
        // after meshing.
        if (removedStale
                || ownershipEpoch != OWNERSHIP_EPOCH.get()
                || regionEpoch != regionLifecycleEpoch(key)
                || !CobwebBlockRegistry.isSnapshotCurrent(snapshot)) {
            return null;
        }
        // Sorting makes the cluster, link and seed order independent of snapshot order.
        nearby.sort(CobwebClusterRenderer::comparePositions);
        Set<BlockPos> nearbySet = new HashSet<>(nearby);
        List<BlockPos> corePositions = new ArrayList<>();
        // Only positions inside the region are core; halo positions serve as path exemptions,
        // anchor exclusions and boundary-link targets.
        for (BlockPos pos : nearby) {
            if (ownsBlock(regionX, regionZ, pos.getX(), pos.getZ())) {
                corePositions.add(pos);
            }
        }
        Set<BlockPos> coreSet = new HashSet<>(corePositions);
        List<WebCluster> ownedClusters = new ArrayList<>(buildLogicalClusters(
                level, corePositions, coreSet, nearbySet, geometry));
        List<WebLink> boundaryLinks = buildBoundaryLinks(
                level, corePositions, nearbySet, regionX, regionZ);
        if (!boundaryLinks.isEmpty()) {
            // Boundary links travel in a cluster with no positions, sheets or anchors, centred at
            // the region centre at Y 64, so mesh baking draws them like any other link.
            ownedClusters.add(new WebCluster(
                    baseCenter(regionX), 64.0D, baseCenter(regionZ), mixLongSeed(key),
                    List.of(), List.of(), List.copyOf(boundaryLinks), List.of()));
        }
        if (ownershipEpoch != OWNERSHIP_EPOCH.get()
                || regionEpoch != regionLifecycleEpoch(key)
                || !CobwebBlockRegistry.isSnapshotCurrent(snapshot)) {
            return null;
        }
        int baseX = regionX << REGION_SHIFT;
        int baseZ = regionZ << REGION_SHIFT;
        // Y 64 is used when no cluster has positions; the boundary cluster adds none to the
        // average.
        int averageY = 64;
        int ownedCount = 0;
        long ySum = 0;
        for (WebCluster cluster : ownedClusters) {
            for (BlockPos pos : cluster.positions) {
                ySum += pos.getY();
                ownedCount++;
            }
        }
        if (ownedCount > 0) {
            averageY = (int) (ySum / ownedCount);
        }
        // The detail centre depends only on the region and its webs, not on the camera, so flex
        // flags stay the same between rebuilds.
        BlockPos stableDetailCenter = new BlockPos(
                baseX + REGION_SIZE / 2,
                averageY,
                baseZ + REGION_SIZE / 2
        );
        // Vertices are written relative to (baseX, 0, baseZ), keeping their float values small.
        MeshBuild meshBuild = buildPersistentMesh(ownedClusters, geometry,
                baseX, 0, baseZ, stableDetailCenter);
        // Re-check the source snapshot before publishing the built mesh.
        if (ownershipEpoch != OWNERSHIP_EPOCH.get()
                || regionEpoch != regionLifecycleEpoch(key)
                || !CobwebBlockRegistry.isSnapshotCurrent(snapshot)) {
            // The mesh is discarded here rather than uploaded, and the caller re-queues the
            // region.
            meshBuild.close();
            return null;
        }
        // Geometry bounds grow by 0.06, beyond the 0.032 maximum ribbon half-width; regionBounds
        // is used only when nothing was written.
        AABB bounds = meshBuild.bounds != null
                ? meshBuild.bounds.inflate(0.06D)
                : regionBounds(baseX, baseZ, corePositions);
        return new RegionCandidate(key, ownershipEpoch, regionEpoch, snapshot, bounds,
                List.copyOf(corePositions), meshBuild);
    }

    /**
     * Block coordinate of the region centre: region 1 gives 32 + 16 = 48.
     */
    private static double baseCenter(int regionCoordinate) {
        return (regionCoordinate << REGION_SHIFT) + REGION_SIZE * 0.5D;
    }

    /**
     * Links core positions to halo positions owned by other regions. A candidate is kept only when
     * the core end sorts before the halo end, so of two neighbouring regions only the one owning
     * the lower endpoint emits a given cross-border pair.
     */
    private static List<WebLink> buildBoundaryLinks(
            Level level,
            List<BlockPos> corePositions,
            Set<BlockPos> nearby,
            int ownerRegionX,
            int ownerRegionZ
    ) {
        // If every nearby position is core, there is no halo web to link to.
        if (corePositions.isEmpty() || nearby.size() == corePositions.size()) {
            return List.of();
        }
        Map<WebEdge, BoundaryCandidate> uniqueCandidates = new HashMap<>();
        BlockPos.MutableBlockPos lookup = new BlockPos.MutableBlockPos();
        for (BlockPos source : corePositions) {
            // With a halo of 3 only local coordinates 0..2 or 29..31 on either axis can reach a
            // neighbour; the literal 32 is REGION_SIZE.
            int localX = source.getX() - (ownerRegionX << REGION_SHIFT);
            int localZ = source.getZ() - (ownerRegionZ << REGION_SHIFT);
            // Cells farther than the halo from every region edge cannot reach another region.
            if (localX >= REGION_HALO && localX < 32 - REGION_HALO
                    && localZ >= REGION_HALO && localZ < 32 - REGION_HALO) {
                continue;
            }
            // Face neighbours first, then the logical offsets in both signs, since the offset
            // table holds only one half of each pair.
            for (Direction direction : ALL_DIRECTIONS) {
                lookup.set(source.getX() + direction.getStepX(),
                        source.getY() + direction.getStepY(),
                        source.getZ() + direction.getStepZ());
                addBoundaryCandidate(source, lookup, nearby, ownerRegionX, ownerRegionZ, uniqueCandidates);
            }
            for (int[] offset : LOGICAL_LINK_OFFSETS) {
                lookup.set(source.getX() + offset[0], source.getY() + offset[1],
                        source.getZ() + offset[2]);
                addBoundaryCandidate(source, lookup, nearby, ownerRegionX, ownerRegionZ, uniqueCandidates);
                lookup.set(source.getX() - offset[0], source.getY() - offset[1],
                        source.getZ() - offset[2]);
                addBoundaryCandidate(source, lookup, nearby, ownerRegionX, ownerRegionZ, uniqueCandidates);
            }
        }

        List<BoundaryCandidate> candidates = new ArrayList<>(uniqueCandidates.values());
        // Shortest links first, then the less vertical ones, then endpoint order, so degree limits
        // favour the tightest links.
        candidates.sort(Comparator.comparingLong(BoundaryCandidate::distanceSquared)
                .thenComparingInt(BoundaryCandidate::verticalDistance)
                .thenComparing(BoundaryCandidate::from, CobwebClusterRenderer::comparePositions)
                .thenComparing(BoundaryCandidate::to, CobwebClusterRenderer::comparePositions));

        // Degrees count both ends, so a halo position is also held to MAX_BOUNDARY_DEGREE among
        // this region's boundary links.
        Map<Long, Integer> degreeByEndpoint = new HashMap<>();
        List<WebLink> result = new ArrayList<>(Math.min(candidates.size(), corePositions.size() * MAX_BOUNDARY_DEGREE));
        for (BoundaryCandidate candidate : candidates) {
            long fromKey = candidate.from.asLong();
            long toKey = candidate.to.asLong();
            if (degreeByEndpoint.getOrDefault(fromKey, 0) >= MAX_BOUNDARY_DEGREE
                    || degreeByEndpoint.getOrDefault(toKey, 0) >= MAX_BOUNDARY_DEGREE) {
                continue;
            }
            // The seed depends on the unordered pair, so both regions would derive the same curve
            // for the same pair.
            int seed = supportSeed(candidate.from, candidate.to);
            float sagScale = findSafeSupportSagScale(level,
                    candidate.from.getX() + 0.5D, candidate.from.getY() + 0.5D,
                    candidate.from.getZ() + 0.5D, candidate.to.getX() + 0.5D,
                    candidate.to.getY() + 0.5D, candidate.to.getZ() + 0.5D,
                    seed, nearby, null);
            // No sag scale gave an unobstructed curve, so the link is dropped and neither
            // endpoint's degree grows.
            if (sagScale < 0.0F) {
                continue;
            }
            degreeByEndpoint.put(fromKey, degreeByEndpoint.getOrDefault(fromKey, 0) + 1);
            degreeByEndpoint.put(toKey, degreeByEndpoint.getOrDefault(toKey, 0) + 1);
            // Links longer than one block (squared distance above 1) are flagged as logical
            // bridges.
            result.add(new WebLink(candidate.from.getX(), candidate.from.getY(), candidate.from.getZ(),
                    candidate.to.getX(), candidate.to.getY(), candidate.to.getZ(),
                    seed, candidate.distanceSquared > 1L, sagScale));
        }
        result.sort(WEB_LINK_ORDER);
        return result;
    }

    /**
     * Records the pair when the looked-up cell is a nearby web in another region and sorts after
     * the source; the mutable lookup is copied because it is reused.
     */
    private static void addBoundaryCandidate(
            BlockPos source,
            BlockPos.MutableBlockPos lookup,
            Set<BlockPos> nearby,
            int ownerRegionX,
            int ownerRegionZ,
            Map<WebEdge, BoundaryCandidate> result
    ) {
        // Lookups with the mutable position work because BlockPos equality and hashing depend only
        // on coordinates.
        if (!nearby.contains(lookup) || ownsBlock(ownerRegionX, ownerRegionZ, lookup.getX(), lookup.getZ())) {
            return;
        }
        BlockPos target = lookup.immutable();
        if (comparePositions(source, target) >= 0) {
            return;
        }
        WebEdge edge = new WebEdge(source, target);
        if (result.containsKey(edge)) {
            return;
        }
        long dx = (long) target.getX() - source.getX();
        long dy = (long) target.getY() - source.getY();
        long dz = (long) target.getZ() - source.getZ();
        result.put(edge, new BoundaryCandidate(
                source, target, dx * dx + dy * dy + dz * dz, (int) Math.abs(dy)));
    }

    /**
     * True when the block's X and Z both shift down to this region's coordinates.
     */
    private static boolean ownsBlock(int regionX, int regionZ, int blockX, int blockZ) {
        return (blockX >> REGION_SHIFT) == regionX && (blockZ >> REGION_SHIFT) == regionZ;
    }

    /**
     * Column box over the region plus a 4-block margin; with no positions it spans Y -64..320
     * before the margin.
     */
    private static AABB regionBounds(int baseX, int baseZ, List<BlockPos> positions) {
        int minY = Integer.MAX_VALUE;
        int maxY = Integer.MIN_VALUE;
        for (BlockPos pos : positions) {
            minY = Math.min(minY, pos.getY());
            maxY = Math.max(maxY, pos.getY());
        }
        if (minY == Integer.MAX_VALUE) {
            minY = -64;
            maxY = 320;
        }
        double halo = 4.0D;
        return new AABB(baseX - halo, minY - halo, baseZ - halo,
                baseX + REGION_SIZE + halo, maxY + 1.0D + halo, baseZ + REGION_SIZE + halo);
    }

    /**
     * Rechecks clear requests, invalidation, both epochs and the snapshot before any GPU work; a
     * stale candidate is re-queued and closed.
     */
    private static void uploadRegionCandidate(RegionCandidate candidate) {
        if (clearRegionsRequested
                || INVALIDATED_REGION_KEYS.contains(candidate.key)
                || candidate.ownershipEpoch != OWNERSHIP_EPOCH.get()
                || candidate.regionEpoch != regionLifecycleEpoch(candidate.key)
                || !CobwebBlockRegistry.isSnapshotCurrent(candidate.snapshot)) {
            DIRTY_REGION_KEYS.add(candidate.key);
            candidate.close();
            return;
        }

        // Takes the mesh out of the candidate so closing the candidate leaves it alone; the
        // finally below closes it after upload.
        MeshBuild meshBuild = candidate.takeMeshBuild();
        MeshData mesh = meshBuild != null ? meshBuild.mesh() : null;
        VertexBuffer replacement = null;
        long uploadStart = System.nanoTime();
        try {
            // An empty build creates no buffer and is handled below as removing the region's mesh.
            if (mesh != null && meshBuild.vertexCount > 0) {
                replacement = new VertexBuffer(VertexBuffer.Usage.STATIC);
                replacement.bind();
                replacement.upload(mesh);
            }
            VertexBuffer.unbind();
            // Checked again after the upload; if the region went stale meanwhile, the finally
            // closes the new buffer and the region is re-queued.
            if (clearRegionsRequested
                    || INVALIDATED_REGION_KEYS.contains(candidate.key)
                    || candidate.ownershipEpoch != OWNERSHIP_EPOCH.get()
                    || candidate.regionEpoch != regionLifecycleEpoch(candidate.key)
                    || !CobwebBlockRegistry.isSnapshotCurrent(candidate.snapshot)) {
                DIRTY_REGION_KEYS.add(candidate.key);
                return;
            }

            RegionMesh previous;
            ResidentCoverage previousCoverage;
            ResidentCoverage nextCoverage = null;
            // Installing transfers the buffer to REGION_MESHES; setting replacement to null stops
            // the finally from closing it.
            if (replacement != null) {
                previous = installRegionMesh(candidate.key,
                        new RegionMesh(candidate.bounds, replacement, meshBuild.vertexCount));
                nextCoverage = ResidentCoverage.from(candidate.ownershipEpoch,
                        candidate.regionEpoch, candidate.corePositions);
                previousCoverage = RESIDENT_REGION_COVERAGE.put(candidate.key, nextCoverage);
                replacement = null;
                ProfilerCounters.inc("web.regionUploads");
                ProfilerCounters.add("web.uploadBytes",
                        (long) meshBuild.vertexCount * WEB_VERTEX_FORMAT.getVertexSize());
            } else {
                // An empty build leaves the region with no mesh and no published coverage.
                previousCoverage = RESIDENT_REGION_COVERAGE.remove(candidate.key);
                previous = detachRegionMesh(candidate.key);
            }
            REGION_FAILURE_COUNTS.remove(candidate.key);
            if (previous != null) {
                closeVertexBuffer(previous.vbo);
            }
            // Marks sections only for positions that gained or lost coverage in this swap.
            requestCoverageDeltaRebuilds(previousCoverage, nextCoverage);
        } finally {
            // Unbinds again, closes a buffer that was not installed, and frees the CPU-side mesh
            // data, which the uploaded buffer no longer needs.
            VertexBuffer.unbind();
            if (replacement != null) {
                closeVertexBuffer(replacement);
            }
            if (meshBuild != null) {
                meshBuild.close();
            }
            ProfilerCounters.addTime("web.regionUpload", System.nanoTime() - uploadStart);
        }
        logTopologyIfDue();
    }

    /**
     * Keeps meshes whose box lies within fadeEnd + 2 of the camera and, when enabled, inside the
     * frustum, sorted nearest first.
     */
    private static List<RegionMesh> collectVisibleRegions(
            Vec3 camera,
            int fadeEnd,
            Frustum frustum
    ) {
        List<RegionMesh> visible = new ArrayList<>();
        boolean useFrustum = frustum != null
                && ClientConfig.safe(ClientConfig.ENABLE_FRUSTUM_CULL, true);
        double maximumDistanceSq = (fadeEnd + 2.0D) * (fadeEnd + 2.0D);
        for (RegionMesh region : REGION_MESHES.values()) {
            if (distanceSquaredToAabb(camera, region.bounds) > maximumDistanceSq) {
                continue;
            }
            if (useFrustum && !frustum.isVisible(region.bounds)) {
                continue;
            }
            visible.add(region);
        }
        visible.sort(Comparator.comparingDouble(region -> distanceSquaredToAabb(camera, region.bounds)));
        return visible;
    }

    /**
     * Distance from a point to the nearest point of the box, zero inside it, so large regions are
     * not culled for a far-away centre.
     */
    private static double distanceSquaredToAabb(Vec3 point, AABB bounds) {
        double dx = point.x < bounds.minX ? bounds.minX - point.x
                : point.x > bounds.maxX ? point.x - bounds.maxX : 0.0D;
        double dy = point.y < bounds.minY ? bounds.minY - point.y
                : point.y > bounds.maxY ? point.y - bounds.maxY : 0.0D;
        double dz = point.z < bounds.minZ ? bounds.minZ - point.z
                : point.z > bounds.maxZ ? point.z - bounds.maxZ : 0.0D;
        return dx * dx + dy * dy + dz * dz;
    }

    /**
     * Groups core webs into face-connected components by breadth-first search, bridges nearby
     * components with up to three-block links chosen Kruskal-style under union-find, then turns
     * each joined group into one cluster.
     */
    private static List<WebCluster> buildLogicalClusters(
            Level level,
            List<BlockPos> sortedPositions,
            Set<BlockPos> topologyNodes,
            Set<BlockPos> allNearbyWebs,
            GeometrySettings geometry
    ) {
        if (sortedPositions.isEmpty()) {
            return List.of();
        }

        List<PhysicalComponent> physicalComponents = new ArrayList<>();
        Map<Long, int[]> physicalConnectionAxes = new HashMap<>(Math.max(16, sortedPositions.size() * 2));
        Map<BlockPos, Integer> componentByPosition = new HashMap<>(Math.max(16, sortedPositions.size() * 2));
        Set<BlockPos> visited = new HashSet<>(Math.max(16, sortedPositions.size() * 2));
        ArrayDeque<BlockPos> pending = new ArrayDeque<>();
        for (BlockPos start : sortedPositions) {
            if (!visited.add(start)) {
                continue;
            }
            int componentId = physicalComponents.size();
            List<BlockPos> positions = new ArrayList<>();
            List<WebLink> physicalLinks = new ArrayList<>();
            pending.addLast(start);
            while (!pending.isEmpty()) {
                BlockPos pos = pending.removeFirst();
                positions.add(pos);
                componentByPosition.put(pos, componentId);
                for (Direction direction : ALL_DIRECTIONS) {
                    BlockPos neighbor = pos.relative(direction);
                    // Only core positions take part; halo positions never join a component here.
                    if (!topologyNodes.contains(neighbor)) {
                        continue;
                    }
                    // Axes are counted for every face neighbour, including already visited ones,
                    // so each adjacency adds to both its ends.
                    addConnectionAxes(physicalConnectionAxes, pos.asLong(),
                            Math.abs(direction.getStepX()), Math.abs(direction.getStepY()),
                            Math.abs(direction.getStepZ()));
                    if (visited.add(neighbor)) {
                        // Only the first discovery of a neighbour adds a link, so physical links
                        // form a spanning tree of the component rather than every adjacency.
                        physicalLinks.add(new WebLink(pos.getX(), pos.getY(), pos.getZ(),
                                neighbor.getX(), neighbor.getY(), neighbor.getZ(),
                                mixSeed(pos.hashCode() ^ Integer.rotateLeft(neighbor.hashCode(), 13)), false, 1.0f));
                        pending.addLast(neighbor);
                    }
                }
            }
            physicalComponents.add(new PhysicalComponent(positions, physicalLinks));
        }

        int componentCount = physicalComponents.size();
        // A single component needs no bridges.
        if (componentCount == 1) {
            return List.of(createLogicalCluster(level, physicalComponents.get(0).positions,
                    physicalComponents.get(0).links, List.of(), allNearbyWebs, geometry, physicalConnectionAxes));
        }

        // Each component keeps its best bridge endpoints towards a bounded number of other components.
        List<Map<Integer, List<BridgeCandidate>>> boundedCandidates = new ArrayList<>(componentCount);
        for (int i = 0; i < componentCount; i++) {
            boundedCandidates.add(new HashMap<>(BRIDGE_TARGETS_PER_COMPONENT));
        }
        // Offsets cover one half-space, but componentByPosition holds both ends, so each
        // cross-component pair is seen once from its lower end.
        for (BlockPos from : sortedPositions) {
            int fromComponent = componentByPosition.get(from);
            BlockPos.MutableBlockPos lookup = new BlockPos.MutableBlockPos();
            for (int[] offset : LOGICAL_LINK_OFFSETS) {
                lookup.set(from.getX() + offset[0], from.getY() + offset[1], from.getZ() + offset[2]);
                Integer toComponent = componentByPosition.get(lookup);
                if (toComponent == null || fromComponent == toComponent) {
                    continue;
                }
                BlockPos to = lookup.immutable();
                // Squared distance from the offset itself; (1, 1, 0) gives 2 and (0, 2, 1) gives
                // 5.
                long distanceSq = (long) offset[0] * offset[0]
                        + (long) offset[1] * offset[1]
                        + (long) offset[2] * offset[2];
                BridgeCandidate candidate = new BridgeCandidate(
                        fromComponent, toComponent, from, to,
                        distanceSq, Math.abs(offset[1]));
                // Offered to both components, so either side can keep the candidate within its own
                // target limit.
                offerBridgeCandidate(boundedCandidates.get(fromComponent), candidate, fromComponent);
                offerBridgeCandidate(boundedCandidates.get(toComponent), candidate, toComponent);
            }
        }

        // Merges both components' views into at most BRIDGE_ENDPOINTS_PER_PAIR best candidates per
        // unordered pair.
        Map<Long, List<BridgeCandidate>> endpointsByComponentPair = new HashMap<>();
        for (Map<Integer, List<BridgeCandidate>> componentCandidates : boundedCandidates) {
            for (List<BridgeCandidate> endpointCandidates : componentCandidates.values()) {
                for (BridgeCandidate candidate : endpointCandidates) {
                    int low = Math.min(candidate.componentA, candidate.componentB);
                    int high = Math.max(candidate.componentA, candidate.componentB);
                    long pairKey = (((long) low) << 32) | (high & 0xFFFFFFFFL);
                    offerEndpointCandidate(
                            endpointsByComponentPair.computeIfAbsent(pairKey, ignored -> new ArrayList<>()),
                            candidate);
                }
            }
        }
        // The merged candidates are sorted by compareBridges, giving the order Kruskal's selection
        // needs.
        List<BridgeCandidate> candidates = new ArrayList<>(endpointsByComponentPair.size() * BRIDGE_ENDPOINTS_PER_PAIR);
        for (List<BridgeCandidate> endpoints : endpointsByComponentPair.values()) {
            candidates.addAll(endpoints);
        }
        candidates.sort(CobwebClusterRenderer::compareBridges);

        // Sizes in the disjoint sets are block counts, so the larger cluster stays the root.
        DisjointWebSets sets = new DisjointWebSets(physicalComponents);
        int[] bridgeDegree = new int[componentCount];
        // Caches path checks per candidate because the second pass retests the same candidates.
        Map<BridgeCandidate, Boolean> clearPathCache = new HashMap<>(candidates.size());
        List<BridgeCandidate> acceptedBridges = new ArrayList<>(componentCount - 1);
        for (BridgeCandidate candidate : candidates) {
            int rootA = sets.find(candidate.componentA);
            int rootB = sets.find(candidate.componentB);
            // A candidate is skipped if it would close a cycle, exceed a component's bridge limit,
            // or pass through a blocking block along a straight line.
            if (rootA == rootB
                    || bridgeDegree[candidate.componentA] >= MAX_BRIDGE_DEGREE
                    || bridgeDegree[candidate.componentB] >= MAX_BRIDGE_DEGREE
                    || !isBridgePathClearCached(level, candidate, allNearbyWebs, clearPathCache)) {
                continue;
            }
            sets.union(rootA, rootB);
            bridgeDegree[candidate.componentA]++;
            bridgeDegree[candidate.componentB]++;
            acceptedBridges.add(candidate);
        }
        // Second pass connects any still separate components without the degree limit.
        for (BridgeCandidate candidate : candidates) {
            int rootA = sets.find(candidate.componentA);
            int rootB = sets.find(candidate.componentB);
            // The unlimited pass still needs a clear path; components without any clear bridge
            // remain separate clusters.
            if (rootA != rootB && isBridgePathClearCached(level, candidate, allNearbyWebs, clearPathCache)) {
                sets.union(rootA, rootB);
                acceptedBridges.add(candidate);
            }
        }

        Map<Integer, LogicalClusterBuilder> grouped = new HashMap<>();
        // Every component, joined or not, lands in the group of its root.
        for (int component = 0; component < componentCount; component++) {
            int root = sets.find(component);
            LogicalClusterBuilder builder = grouped.computeIfAbsent(root, ignored -> new LogicalClusterBuilder());
            PhysicalComponent physical = physicalComponents.get(component);
            builder.positions.addAll(physical.positions);
            builder.physicalLinks.addAll(physical.links);
        }
        for (BridgeCandidate bridge : acceptedBridges) {
            int root = sets.find(bridge.componentA);
            // After union both ends share a root, so looking up componentA finds the right group;
            // bridges are flagged as logical with a sag scale of 1.
            grouped.get(root).bridges.add(new WebLink(
                    bridge.from.getX(), bridge.from.getY(), bridge.from.getZ(),
                    bridge.to.getX(), bridge.to.getY(), bridge.to.getZ(),
                    mixSeed(bridge.from.hashCode() ^ Integer.rotateLeft(bridge.to.hashCode(), 13)), true, 1.0f));
        }

        List<WebCluster> result = new ArrayList<>(grouped.size());
        for (LogicalClusterBuilder builder : grouped.values()) {
            result.add(createLogicalCluster(level, builder.positions, builder.physicalLinks,
                    builder.bridges, allNearbyWebs, geometry, physicalConnectionAxes));
        }
        // Cluster order is fixed by centre and seed so the baked vertex order is stable between
        // rebuilds.
        result.sort(Comparator.comparingDouble((WebCluster cluster) -> cluster.centerX)
                .thenComparingDouble(cluster -> cluster.centerY)
                .thenComparingDouble(cluster -> cluster.centerZ)
                .thenComparingInt(cluster -> cluster.seed));
        return result;
    }

    /**
     * Turns one group of positions and links into a cluster: sorted positions, bounding box,
     * connection axes, sheets with routed links, and anchors found from sheet hubs. The centre is
     * the middle of the block box, so X from 3 to 5 gives (3 + 5 + 1) / 2 = 4.5.
     */
    private static WebCluster createLogicalCluster(
            Level level,
            List<BlockPos> inputPositions,
            List<WebLink> physicalLinks,
            List<WebLink> bridges,
            Set<BlockPos> nearby,
            GeometrySettings geometry,
            Map<Long, int[]> physicalConnectionAxes
    ) {
        List<BlockPos> positions = new ArrayList<>(inputPositions);
        positions.sort(CobwebClusterRenderer::comparePositions);
        BlockPos first = positions.get(0);
        int minX = first.getX(), maxX = first.getX();
        int minY = first.getY(), maxY = first.getY();
        int minZ = first.getZ(), maxZ = first.getZ();
        for (BlockPos pos : positions) {
            minX = Math.min(minX, pos.getX());
            maxX = Math.max(maxX, pos.getX());
            minY = Math.min(minY, pos.getY());
            maxY = Math.max(maxY, pos.getY());
            minZ = Math.min(minZ, pos.getZ());
            maxZ = Math.max(maxZ, pos.getZ());
        }

        List<WebLink> links = new ArrayList<>(physicalLinks);
        links.addAll(bridges);
        links.sort(Comparator.comparingInt((WebLink link) -> link.fromX)
                .thenComparingInt(link -> link.fromY)
                .thenComparingInt(link -> link.fromZ)
                .thenComparingInt(link -> link.toX)
                .thenComparingInt(link -> link.toY)
                .thenComparingInt(link -> link.toZ));
        // Axis totals guide each position's sheet normal; bridges count here along with the
        // physical adjacencies.
        Map<Long, int[]> connectionAxes = buildConnectionAxes(positions, links, physicalConnectionAxes);

        List<WebSheet> sheets;
        List<WebLink> visualLinks;
        // A lone position has no physical links and no accepted bridge, since a bridge always
        // joins two positions, so it becomes one sheet facing a normal chosen from its axes.
        if (positions.size() == 1) {
            BlockPos singleton = positions.get(0);
            int seed = mixSeed(singleton.hashCode());
            Direction facing = choosePatchNormal(seed, connectionAxes.get(singleton.asLong()));
            sheets = List.of(createWebSheet(singleton, facing, List.of(singleton)));
            visualLinks = links;
        } else {
            SheetTopology topology = buildWebSheets(level, positions, links, connectionAxes, nearby);
            sheets = topology.sheets;
            visualLinks = topology.links;
        }

        // Anchors are searched around sheet hubs rather than every position, which keeps one
        // anchor source per sheet.
        List<BlockPos> anchorSources = positions;
        if (!sheets.isEmpty()) {
            anchorSources = new ArrayList<>(sheets.size());
            for (WebSheet sheet : sheets) {
                anchorSources.add(new BlockPos(sheet.hubX, sheet.hubY, sheet.hubZ));
            }
            anchorSources.sort(CobwebClusterRenderer::comparePositions);
        }
        List<AnchorPoint> anchors = findAnchorPoints(level, anchorSources, nearby);
        // Cluster seed from the first sorted position and the member count.
        int seed = mixSeed(first.hashCode() ^ (positions.size() * 0x6D2B79F5));
        return new WebCluster(
                (minX + maxX + 1) * 0.5D,
                (minY + maxY + 1) * 0.5D,
                (minZ + maxZ + 1) * 0.5D,
                seed,
                List.copyOf(positions),
                List.copyOf(sheets),
                List.copyOf(visualLinks),
                List.copyOf(anchors)
        );
    }

    /**
     * Keeps offsets that are positive in lexicographic (dx, dy, dz) order, with squared length
     * from 2 to 9; face neighbours (1) are excluded because physical links cover them. Sorted
     * nearest first and then least vertical, so (1, 1, 0) at 2 precedes (0, 2, 0) at 4.
     */
    private static int[][] buildLogicalLinkOffsets() {
        List<int[]> offsets = new ArrayList<>();
        for (int dx = -LOGICAL_LINK_RADIUS; dx <= LOGICAL_LINK_RADIUS; dx++) {
            for (int dy = -LOGICAL_LINK_RADIUS; dy <= LOGICAL_LINK_RADIUS; dy++) {
                for (int dz = -LOGICAL_LINK_RADIUS; dz <= LOGICAL_LINK_RADIUS; dz++) {
                    if (dx < 0 || dx == 0 && (dy < 0 || dy == 0 && dz <= 0)) {
                        continue;
                    }
                    int distanceSq = dx * dx + dy * dy + dz * dz;
                    if (distanceSq > 1 && distanceSq <= LOGICAL_LINK_RADIUS_SQUARED) {
                        offsets.add(new int[] { dx, dy, dz });
                    }
                }
            }
        }
        offsets.sort(Comparator.comparingInt((int[] offset)
                        -> offset[0] * offset[0] + offset[1] * offset[1] + offset[2] * offset[2])
                .thenComparingInt(offset -> Math.abs(offset[1]))
                .thenComparingInt(offset -> offset[0])
                .thenComparingInt(offset -> offset[1])
                .thenComparingInt(offset -> offset[2]));
        return offsets.toArray(int[][]::new);
    }

    /**
     * Same ordering as the link offsets, over the full cube minus the centre.
     */
    private static int[][] buildAnchorSearchOffsets() {
        List<int[]> offsets = new ArrayList<>(5 * 5 * 5 - 1);
        for (int dx = -2; dx <= 2; dx++) {
            for (int dy = -2; dy <= 2; dy++) {
                for (int dz = -2; dz <= 2; dz++) {
                    if (dx != 0 || dy != 0 || dz != 0) {
                        offsets.add(new int[] { dx, dy, dz });
                    }
                }
            }
        }
        offsets.sort(Comparator.comparingInt((int[] offset)
                        -> offset[0] * offset[0] + offset[1] * offset[1] + offset[2] * offset[2])
                .thenComparingInt(offset -> Math.abs(offset[1]))
                .thenComparingInt(offset -> offset[0])
                .thenComparingInt(offset -> offset[1])
                .thenComparingInt(offset -> offset[2]));
        return offsets.toArray(int[][]::new);
    }

    /**
     * Orders by X, then Y, then Z.
     */
    private static int comparePositions(BlockPos first, BlockPos second) {
        int result = Integer.compare(first.getX(), second.getX());
        if (result != 0) return result;
        result = Integer.compare(first.getY(), second.getY());
        if (result != 0) return result;
        return Integer.compare(first.getZ(), second.getZ());
    }

    /**
     * Keeps, per component, a map from target component to a sorted endpoint list. A new target is
     * admitted while fewer than six are held; otherwise it must beat the worst target's best
     * candidate, which is then evicted.
     */
    private static void offerBridgeCandidate(
            Map<Integer, List<BridgeCandidate>> candidates,
            BridgeCandidate offered,
            int ownerComponent
    ) {
        int offeredTarget = offered.other(ownerComponent);
        List<BridgeCandidate> sameTarget = candidates.get(offeredTarget);
        if (sameTarget != null) {
            offerEndpointCandidate(sameTarget, offered);
            return;
        }
        if (candidates.size() >= BRIDGE_TARGETS_PER_COMPONENT) {
            int worstTarget = Integer.MIN_VALUE;
            BridgeCandidate worstBest = null;
            for (Map.Entry<Integer, List<BridgeCandidate>> entry : candidates.entrySet()) {
                // Lists are kept sorted by offerEndpointCandidate, so element 0 is each target's
                // best candidate.
                BridgeCandidate best = entry.getValue().get(0);
                if (worstBest == null || compareBridges(best, worstBest) > 0) {
                    worstTarget = entry.getKey();
                    worstBest = best;
                }
            }
            // Ties lose, so an equally ranked newcomer never displaces a held target.
            if (worstBest != null && compareBridges(offered, worstBest) >= 0) {
                return;
            }
            candidates.remove(worstTarget);
        }
        List<BridgeCandidate> newTarget = new ArrayList<>(BRIDGE_ENDPOINTS_PER_PAIR);
        newTarget.add(offered);
        candidates.put(offeredTarget, newTarget);
    }

    /**
     * Inserts into a sorted list capped at three, after any equal entries. For [2, 4, 5], an offer
     * at 3 gives [2, 3, 4] and an offer at 6 is rejected; records already present are ignored.
     */
    private static void offerEndpointCandidate(List<BridgeCandidate> candidates, BridgeCandidate offered) {
        if (candidates.contains(offered)) {
            return;
        }
        int insertAt = 0;
        while (insertAt < candidates.size()
                && compareBridges(candidates.get(insertAt), offered) <= 0) {
            insertAt++;
        }
        if (insertAt >= BRIDGE_ENDPOINTS_PER_PAIR) {
            return;
        }
        candidates.add(insertAt, offered);
        if (candidates.size() > BRIDGE_ENDPOINTS_PER_PAIR) {
            candidates.remove(candidates.size() - 1);
        }
    }

    /**
     * Ranks by squared length, then vertical distance, then endpoint order, giving a total order
     * over distinct candidates.
     */
    private static int compareBridges(BridgeCandidate first, BridgeCandidate second) {
        int result = Long.compare(first.distanceSquared, second.distanceSquared);
        if (result != 0) return result;
        result = Integer.compare(first.verticalDistance, second.verticalDistance);
        if (result != 0) return result;
        result = comparePositions(first.from, second.from);
        return result != 0 ? result : comparePositions(first.to, second.to);
    }

    /**
     * Bridges are tested only as straight lines (sag 0); sagging versions are chosen later when
     * sheet routes are added.
     */
    private static boolean isBridgePathClear(Level level, BridgeCandidate bridge, Set<BlockPos> nearby) {
        return isSupportCurvePathClear(level,
                bridge.from.getX() + 0.5D, bridge.from.getY() + 0.5D, bridge.from.getZ() + 0.5D,
                bridge.to.getX() + 0.5D, bridge.to.getY() + 0.5D, bridge.to.getZ() + 0.5D,
                supportSeed(bridge.from, bridge.to), 0.0F, nearby, null);
    }

    /**
     * Keyed on record equality, so the same candidate offered by both components shares one
     * result.
     */
    private static boolean isBridgePathClearCached(
            Level level,
            BridgeCandidate bridge,
            Set<BlockPos> nearby,
            Map<BridgeCandidate, Boolean> cache
    ) {
        Boolean cached = cache.get(bridge);
        if (cached != null) {
            return cached;
        }
        boolean clear = isBridgePathClear(level, bridge, nearby);
        cache.put(bridge, clear);
        return clear;
    }

    /**
     * Splits a cluster into sheets and joins them. Positions are ranked by how many webs lie in
     * their best plane, then each unclaimed one claims neighbours within that plane. For each pair
     * of sheets touching through a link, the hubs are linked directly when clear, else routed hub
     * to boundary, across, then boundary to hub.
     */
    private static SheetTopology buildWebSheets(
            Level level,
            List<BlockPos> positions,
            List<WebLink> links,
            Map<Long, int[]> connectionAxes,
            Set<BlockPos> nearbyWebs
    ) {
        Map<Long, List<BlockPos>> adjacency = new HashMap<>(Math.max(16, positions.size() * 2));
        for (WebLink link : links) {
            BlockPos from = new BlockPos(link.fromX, link.fromY, link.fromZ);
            BlockPos to = new BlockPos(link.toX, link.toY, link.toZ);
            adjacency.computeIfAbsent(from.asLong(), ignored -> new ArrayList<>()).add(to);
            adjacency.computeIfAbsent(to.asLong(), ignored -> new ArrayList<>()).add(from);
        }
        for (List<BlockPos> neighbors : adjacency.values()) {
            // Sorted neighbour lists make the breadth-first searches below pick the same members
            // and paths each time.
            neighbors.sort(CobwebClusterRenderer::comparePositions);
        }

        Set<BlockPos> allPositions = new HashSet<>(positions);
        List<SheetCandidate> candidates = new ArrayList<>(positions.size());
        for (BlockPos position : positions) {
            candidates.add(createSheetCandidate(position, connectionAxes, allPositions));
        }
        // Highest score first, ties by position; reversed applies to the score only.
        candidates.sort(Comparator.comparingInt(SheetCandidate::score).reversed()
                .thenComparing(SheetCandidate::center, CobwebClusterRenderer::comparePositions));

        Set<BlockPos> remaining = new HashSet<>(positions);
        // Initial capacity: each sheet admits at most MAX_SHEET_NODES members.
        List<WebSheet> sheets = new ArrayList<>(Math.max(1, (positions.size() + MAX_SHEET_NODES - 1) / MAX_SHEET_NODES));
        for (SheetCandidate candidate : candidates) {
            if (!remaining.contains(candidate.center)) {
                continue;
            }
            // Earlier sheets may have claimed neighbours, so scores above 1 are recomputed against
            // the remaining set; a score of 1 counts only the centre and cannot change.
            SheetCandidate refreshed = candidate.score > 1
                    ? createSheetCandidate(candidate.center, connectionAxes, remaining)
                    : candidate;
            List<BlockPos> members = collectSheetMembers(
                    refreshed.center, refreshed.facing, remaining, adjacency);
            remaining.removeAll(members);
            members.sort(CobwebClusterRenderer::comparePositions);
            sheets.add(createWebSheet(refreshed.center, refreshed.facing, members));
        }

        Map<Long, Integer> sheetByPosition = new HashMap<>(Math.max(16, positions.size() * 2));
        Map<Long, BlockPos> hubByPosition = new HashMap<>(Math.max(16, positions.size() * 2));
        for (int sheetIndex = 0; sheetIndex < sheets.size(); sheetIndex++) {
            WebSheet sheet = sheets.get(sheetIndex);
            BlockPos hub = new BlockPos(sheet.hubX, sheet.hubY, sheet.hubZ);
            for (BlockPos member : sheet.members) {
                sheetByPosition.put(member.asLong(), sheetIndex);
                hubByPosition.put(member.asLong(), hub);
            }
        }

        // One representative link per unordered pair of sheets: the first in links order, which
        // the caller has sorted.
        Map<Long, WebLink> representativeByPair = new HashMap<>();
        for (WebLink link : links) {
            Integer fromSheet = sheetByPosition.get(BlockPos.asLong(link.fromX, link.fromY, link.fromZ));
            Integer toSheet = sheetByPosition.get(BlockPos.asLong(link.toX, link.toY, link.toZ));
            if (fromSheet == null || toSheet == null || fromSheet.equals(toSheet)) {
                continue;
            }
            int low = Math.min(fromSheet, toSheet);
            int high = Math.max(fromSheet, toSheet);
            long pairKey = (((long) low) << 32) | (high & 0xFFFFFFFFL);
            representativeByPair.putIfAbsent(pairKey, link);
        }

        List<WebLink> representatives = new ArrayList<>(representativeByPair.values());
        representatives.sort(WEB_LINK_ORDER);
        Map<WebEdge, WebLink> routedByEdge = new HashMap<>();
        for (WebLink representative : representatives) {
            BlockPos boundaryFrom = new BlockPos(
                    representative.fromX, representative.fromY, representative.fromZ);
            BlockPos boundaryTo = new BlockPos(
                    representative.toX, representative.toY, representative.toZ);
            int fromSheet = sheetByPosition.get(boundaryFrom.asLong());
            int toSheet = sheetByPosition.get(boundaryTo.asLong());
            BlockPos fromHub = hubByPosition.get(boundaryFrom.asLong());
            BlockPos toHub = hubByPosition.get(boundaryTo.asLong());

            // A clear direct link between hubs replaces the whole route.
            if (addCollisionAwareLink(level, nearbyWebs, routedByEdge, fromHub, toHub)) {
                continue;
            }
            appendSheetRoute(level, nearbyWebs, routedByEdge, fromHub, boundaryFrom, fromSheet, adjacency, sheetByPosition);
            if (!addCollisionAwareLink(level, nearbyWebs, routedByEdge, boundaryFrom, boundaryTo)) {
                // These exceptions propagate out of buildRegionCandidate and are counted as build
                // failures in processDirtyRegions.
                throw new IllegalStateException("Accepted cobweb boundary route became obstructed");
            }
            appendSheetRoute(level, nearbyWebs, routedByEdge, boundaryTo, toHub, toSheet, adjacency, sheetByPosition);
        }

        // Only the routed links are drawn; physical links inside a sheet are represented by the
        // sheet's own rays.
        List<WebLink> contractedLinks = new ArrayList<>(routedByEdge.values());
        contractedLinks.sort(Comparator.comparingInt((WebLink link) -> link.fromX)
                .thenComparingInt(link -> link.fromY)
                .thenComparingInt(link -> link.fromZ)
                .thenComparingInt(link -> link.toX)
                .thenComparingInt(link -> link.toY)
                .thenComparingInt(link -> link.toZ));
        return new SheetTopology(List.copyOf(sheets), List.copyOf(contractedLinks));
    }

    /**
     * Adds a link for each step of the in-sheet path from start to end; a start equal to end gives
     * a one-node path and adds nothing.
     */
    private static void appendSheetRoute(
            Level level,
            Set<BlockPos> nearbyWebs,
            Map<WebEdge, WebLink> routedByEdge,
            BlockPos start,
            BlockPos end,
            int sheetIndex,
            Map<Long, List<BlockPos>> adjacency,
            Map<Long, Integer> sheetByPosition
    ) {
        List<BlockPos> path = findPathWithinSheet(start, end, sheetIndex, adjacency, sheetByPosition);
        if (path.isEmpty()) {
            throw new IllegalStateException("Disconnected cobweb sheet route");
        }
        for (int index = 1; index < path.size(); index++) {
            BlockPos from = path.get(index - 1);
            BlockPos to = path.get(index);
            if (!addCollisionAwareLink(level, nearbyWebs, routedByEdge, from, to)) {
                throw new IllegalStateException("Cobweb sheet route became obstructed");
            }
        }
    }

    /**
     * Breadth-first search restricted to nodes of the given sheet; returns the fewest-hop path
     * with both ends included, or an empty list when end is unreachable.
     */
    private static List<BlockPos> findPathWithinSheet(
            BlockPos start,
            BlockPos end,
            int sheetIndex,
            Map<Long, List<BlockPos>> adjacency,
            Map<Long, Integer> sheetByPosition
    ) {
        if (start.equals(end)) {
            return List.of(start);
        }
        ArrayDeque<BlockPos> pending = new ArrayDeque<>();
        Map<BlockPos, BlockPos> parent = new HashMap<>(MAX_SHEET_NODES * 2);
        pending.addLast(start);
        parent.put(start, start);
        while (!pending.isEmpty() && !parent.containsKey(end)) {
            BlockPos position = pending.removeFirst();
            List<BlockPos> neighbors = adjacency.get(position.asLong());
            if (neighbors == null) {
                continue;
            }
            for (BlockPos neighbor : neighbors) {
                Integer assignedSheet = sheetByPosition.get(neighbor.asLong());
                if (!parent.containsKey(neighbor)
                        && assignedSheet != null && assignedSheet == sheetIndex) {
                    parent.put(neighbor, position);
                    pending.addLast(neighbor);
                }
            }
        }
        if (!parent.containsKey(end)) {
            return List.of();
        }
        List<BlockPos> reverse = new ArrayList<>(MAX_SHEET_NODES);
        // Walks parent pointers back from end; start is its own parent, so the loop stops there
        // and start is appended separately.
        for (BlockPos position = end; !position.equals(start); position = parent.get(position)) {
            reverse.add(position);
        }
        reverse.add(start);
        List<BlockPos> path = new ArrayList<>(reverse.size());
        for (int index = reverse.size() - 1; index >= 0; index--) {
            path.add(reverse.get(index));
        }
        return path;
    }

    /**
     * Adds a link between two positions with the first sag scale that clears the world; true when
     * added or already present (or both ends equal), false when every sag scale is blocked.
     */
    private static boolean addCollisionAwareLink(
            Level level,
            Set<BlockPos> nearbyWebs,
            Map<WebEdge, WebLink> routedByEdge,
            BlockPos first,
            BlockPos second
    ) {
        if (first.equals(second)) {
            return true;
        }
        // Endpoints are ordered so that the edge key and the seed match whichever way the pair is
        // given.
        BlockPos from = comparePositions(first, second) <= 0 ? first : second;
        BlockPos to = from.equals(first) ? second : first;
        WebEdge edge = new WebEdge(from, to);
        if (routedByEdge.containsKey(edge)) {
            return true;
        }
        int seed = supportSeed(from, to);
        float sagScale = findSafeSupportSagScale(level,
                from.getX() + 0.5D, from.getY() + 0.5D, from.getZ() + 0.5D,
                to.getX() + 0.5D, to.getY() + 0.5D, to.getZ() + 0.5D,
                seed, nearbyWebs, null);
        if (sagScale < 0.0F) {
            return false;
        }
        routedByEdge.put(edge, new WebLink(
                from.getX(), from.getY(), from.getZ(),
                to.getX(), to.getY(), to.getZ(), seed, true, sagScale));
        return true;
    }

    /**
     * Ordering the pair first makes the seed symmetric.
     */
    private static int supportSeed(BlockPos first, BlockPos second) {
        BlockPos from = comparePositions(first, second) <= 0 ? first : second;
        BlockPos to = from.equals(first) ? second : first;
        return mixLongSeed(from.asLong() ^ Long.rotateLeft(to.asLong(), 17));
    }

    /**
     * Scores all three normals on the given set and keeps the best; a tie goes to the
     * axis-preferred normal, or else to the earlier entry of PATCH_NORMALS.
     */
    private static SheetCandidate createSheetCandidate(
            BlockPos center,
            Map<Long, int[]> connectionAxes,
            Set<BlockPos> positions
    ) {
        int seed = mixSeed(center.hashCode());
        Direction preferred = choosePatchNormal(seed, connectionAxes.get(center.asLong()));
        Direction bestFacing = preferred;
        int bestScore = Integer.MIN_VALUE;
        for (Direction facing : PATCH_NORMALS) {
            int score = sheetPlaneScore(center, facing, positions);
            if (score > bestScore || score == bestScore && facing == preferred) {
                bestScore = score;
                bestFacing = facing;
            }
        }
        return new SheetCandidate(center, bestFacing, bestScore);
    }

    /**
     * Counts set positions in the 5×5 square of the plane around the centre. With radius 2 the
     * limit 8 equals the corner value 2² + 2², so all 25 cells are sampled; the centre itself is
     * counted.
     */
    private static int sheetPlaneScore(BlockPos center, Direction facing, Set<BlockPos> positions) {
        Direction[] tangents = getTangentDirections(facing);
        Direction right = tangents[0];
        Direction up = tangents[1];
        int score = 0;
        BlockPos.MutableBlockPos sample = new BlockPos.MutableBlockPos();
        for (int rightOffset = -SHEET_TANGENT_RADIUS; rightOffset <= SHEET_TANGENT_RADIUS; rightOffset++) {
            for (int upOffset = -SHEET_TANGENT_RADIUS; upOffset <= SHEET_TANGENT_RADIUS; upOffset++) {
                if (rightOffset * rightOffset + upOffset * upOffset
                        > 2 * SHEET_TANGENT_RADIUS * SHEET_TANGENT_RADIUS) {
                    continue;
                }
                sample.set(
                        center.getX() + right.getStepX() * rightOffset + up.getStepX() * upOffset,
                        center.getY() + right.getStepY() * rightOffset + up.getStepY() * upOffset,
                        center.getZ() + right.getStepZ() * rightOffset + up.getStepZ() * upOffset
                );
                if (positions.contains(sample)) {
                    score++;
                }
            }
        }
        return score;
    }

    /**
     * Breadth-first search from the centre along links, admitting unclaimed positions within one
     * block of the plane and two blocks along each tangent.
     */
    private static List<BlockPos> collectSheetMembers(
            BlockPos center,
            Direction facing,
            Set<BlockPos> remaining,
            Map<Long, List<BlockPos>> adjacency
    ) {
        Direction[] tangents = getTangentDirections(facing);
        Direction right = tangents[0];
        Direction up = tangents[1];
        List<BlockPos> members = new ArrayList<>(MAX_SHEET_NODES);
        Set<BlockPos> admitted = new HashSet<>(MAX_SHEET_NODES * 2);
        ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        admitted.add(center);
        queue.addLast(center);
        while (!queue.isEmpty() && members.size() < MAX_SHEET_NODES) {
            BlockPos position = queue.removeFirst();
            members.add(position);
            List<BlockPos> neighbors = adjacency.get(position.asLong());
            if (neighbors == null) {
                continue;
            }
            for (BlockPos neighbor : neighbors) {
                // Queued entries count too, so no more than MAX_SHEET_NODES positions are ever
                // admitted.
                if (members.size() + queue.size() >= MAX_SHEET_NODES
                        || !remaining.contains(neighbor)
                        || admitted.contains(neighbor)
                        || !fitsSheetBounds(center, neighbor, facing, right, up)) {
                    continue;
                }
                admitted.add(neighbor);
                queue.addLast(neighbor);
            }
        }
        return members;
    }

    /**
     * True when the offset lies within ±1 along the normal and ±SHEET_TANGENT_RADIUS along both
     * tangents.
     */
    private static boolean fitsSheetBounds(
            BlockPos center,
            BlockPos position,
            Direction normal,
            Direction right,
            Direction up
    ) {
        int dx = position.getX() - center.getX();
        int dy = position.getY() - center.getY();
        int dz = position.getZ() - center.getZ();
        int normalOffset = dx * normal.getStepX() + dy * normal.getStepY() + dz * normal.getStepZ();
        if (Math.abs(normalOffset) > 1) {
            return false;
        }
        int rightOffset = dx * right.getStepX() + dy * right.getStepY() + dz * right.getStepZ();
        int upOffset = dx * up.getStepX() + dy * up.getStepY() + dz * up.getStepZ();
        return Math.abs(rightOffset) <= SHEET_TANGENT_RADIUS
                && Math.abs(upOffset) <= SHEET_TANGENT_RADIUS;
    }

    /**
     * Extents start at 0.48 on each side and grow to the farthest member offset plus 0.48, so a
     * member two blocks right gives 2.48. The bow is 0.13 to 0.165 for one member, otherwise 0.075
     * + 0.055 × (largest extent − 0.48), capped at 0.24 (2.48 gives 0.185); the seed's low bit
     * flips its sign.
     */
    private static WebSheet createWebSheet(
            BlockPos hub,
            Direction facing,
            List<BlockPos> members
    ) {
        Direction[] tangents = getTangentDirections(facing);
        Direction right = tangents[0];
        Direction up = tangents[1];
        float negativeRight = 0.48f;
        float positiveRight = 0.48f;
        float negativeUp = 0.48f;
        float positiveUp = 0.48f;
        for (BlockPos member : members) {
            int dx = member.getX() - hub.getX();
            int dy = member.getY() - hub.getY();
            int dz = member.getZ() - hub.getZ();
            int rightOffset = dx * right.getStepX() + dy * right.getStepY() + dz * right.getStepZ();
            int upOffset = dx * up.getStepX() + dy * up.getStepY() + dz * up.getStepZ();
            if (rightOffset < 0) {
                negativeRight = Math.max(negativeRight, -rightOffset + 0.48f);
            } else if (rightOffset > 0) {
                positiveRight = Math.max(positiveRight, rightOffset + 0.48f);
            }
            if (upOffset < 0) {
                negativeUp = Math.max(negativeUp, -upOffset + 0.48f);
            } else if (upOffset > 0) {
                positiveUp = Math.max(positiveUp, upOffset + 0.48f);
            }
        }

        int seed = mixSeed(hub.hashCode() ^ (members.size() * 0x45D9F3B));
        float maximumExtent = Math.max(Math.max(negativeRight, positiveRight),
                Math.max(negativeUp, positiveUp));
        float bow = members.size() == 1
                ? 0.13f + phaseForSeed(seed ^ 0x632BE59B) * 0.035f
                : Math.min(0.24f, 0.075f + Math.max(0.0f, maximumExtent - 0.48f) * 0.055f);
        if ((seed & 1) == 0) {
            bow = -bow;
        }
        return new WebSheet(
                hub.getX(), hub.getY(), hub.getZ(), facing,
                negativeRight, positiveRight, negativeUp, positiveUp,
                bow, seed, List.copyOf(members));
    }

    /**
     * Clones each member's physical axis totals so the shared map is left unchanged, then adds the
     * absolute deltas of every bridge-flagged link to both of its ends.
     */
    private static Map<Long, int[]> buildConnectionAxes(
            List<BlockPos> positions,
            List<WebLink> links,
            Map<Long, int[]> physicalAxes
    ) {
        Map<Long, int[]> result = new HashMap<>(Math.max(16, links.size() * 2));
        for (BlockPos position : positions) {
            int[] axes = physicalAxes.get(position.asLong());
            if (axes != null) {
                result.put(position.asLong(), axes.clone());
            }
        }
        for (WebLink link : links) {
            if (!link.logicalBridge) {
                continue;
            }
            int dx = Math.abs(link.toX - link.fromX);
            int dy = Math.abs(link.toY - link.fromY);
            int dz = Math.abs(link.toZ - link.fromZ);
            addConnectionAxes(result, BlockPos.asLong(link.fromX, link.fromY, link.fromZ), dx, dy, dz);
            addConnectionAxes(result, BlockPos.asLong(link.toX, link.toY, link.toZ), dx, dy, dz);
        }
        return result;
    }

    /**
     * Slots 0..2 accumulate absolute X, Y and Z steps; slot 3 counts connections.
     */
    private static void addConnectionAxes(Map<Long, int[]> connectionAxes, long positionKey, int dx, int dy, int dz) {
        int[] axes = connectionAxes.computeIfAbsent(positionKey, ignored -> new int[4]);
        axes[0] += dx;
        axes[1] += dy;
        axes[2] += dz;
        axes[3]++;
    }

    /**
     * Without connections the seed picks one of the three normals. Otherwise the normal lies along
     * the least-used axis, so the sheet plane contains the directions the web extends in; totals
     * {2, 0, 2} give UP. Ties are broken by seed bits.
     */
    private static Direction choosePatchNormal(int seed, int[] axes) {
        if (axes == null || axes[3] == 0) {
            return PATCH_NORMALS[Math.floorMod(seed, PATCH_NORMALS.length)];
        }
        int minimum = Math.min(axes[0], Math.min(axes[1], axes[2]));
        int tieCount = (axes[0] == minimum ? 1 : 0) + (axes[1] == minimum ? 1 : 0) + (axes[2] == minimum ? 1 : 0);
        int selectedTie = Math.floorMod(seed >>> 8, tieCount);
        for (int axis = 0; axis < 3; axis++) {
            if (axes[axis] != minimum) {
                continue;
            }
            if (selectedTie-- == 0) {
                return axis == 0 ? Direction.EAST : axis == 1 ? Direction.UP : Direction.NORTH;
            }
        }
        return Direction.UP;
    }

    /**
     * Deterministic integer mixer of xor-shift and multiply steps, so seeds derived from positions
     * give the same geometry on every rebuild.
     */
    private static int mixSeed(int value) {
        int mixed = value ^ (value >>> 16);
        mixed *= 0x7FEB352D;
        mixed ^= mixed >>> 15;
        mixed *= 0x846CA68B;
        return mixed ^ (mixed >>> 16);
    }

    /**
     * Folds the high 32 bits into the low ones before mixing.
     */
    private static int mixLongSeed(long value) {
        return mixSeed((int) (value ^ (value >>> 32)));
    }

    /**
     * Samples up to 32 sources spread over the list and searches each for the nearest exposed
     * solid block. Each round gives one anchor per source, two rounds allow a second, farther
     * anchor, and the shared checked set stops a block from being reused.
     */
    private static List<AnchorPoint> findAnchorPoints(Level level, List<BlockPos> webPositions, Set<BlockPos> allNearbyWebs) {
        List<AnchorPoint> anchors = new ArrayList<>(MAX_ANCHORS);
        Set<Long> checked = new HashSet<>(1024);
        BlockPos.MutableBlockPos check = new BlockPos.MutableBlockPos();
        BlockPos.MutableBlockPos face = new BlockPos.MutableBlockPos();
        int sourceSamples = Math.min(MAX_ANCHOR_SOURCE_SAMPLES, webPositions.size());
        int sourceStride = distributedSampleStride(sourceSamples);
        for (int anchorRound = 0; anchorRound < MAX_ANCHORS_PER_SOURCE; anchorRound++) {
            for (int sampleIndex = 0; sampleIndex < sourceSamples; sampleIndex++) {
                // Visits sample slots in a strided order and maps each to an index spread across
                // the list. For 5 samples the stride is 3, giving slots 0, 3, 1, 4, 2; with 10
                // positions these become indices 0, 6, 2, 9, 4.
                int distributedIndex = Math.floorMod(sampleIndex * sourceStride, sourceSamples);
                int positionIndex = sourceSamples == 1
                        ? 0
                        : (int) ((long) distributedIndex * (webPositions.size() - 1) / (sourceSamples - 1));
                BlockPos webPos = webPositions.get(positionIndex);
                for (int[] offset : ANCHOR_SEARCH_OFFSETS) {
                    check.set(webPos.getX() + offset[0], webPos.getY() + offset[1], webPos.getZ() + offset[2]);
                    // Web cells are never anchors, and the checked set skips blocks already tried
                    // by any source.
                    if (allNearbyWebs.contains(check) || !checked.add(check.asLong())) {
                        continue;
                    }
                    BlockState state = level.getBlockState(check);
                    if (!state.isSolidRender(level, check)) {
                        continue;
                    }
                    // Picks the open face (air or web) whose direction points most towards the
                    // web, measured by the dot product with the block-to-web offset.
                    Direction bestFace = null;
                    int bestFacingScore = Integer.MIN_VALUE;
                    for (Direction direction : ALL_DIRECTIONS) {
                        face.set(check.getX() + direction.getStepX(),
                                check.getY() + direction.getStepY(),
                                check.getZ() + direction.getStepZ());
                        if (allNearbyWebs.contains(face) || level.getBlockState(face).isAir()) {
                            int facingScore = (webPos.getX() - check.getX()) * direction.getStepX()
                                    + (webPos.getY() - check.getY()) * direction.getStepY()
                                    + (webPos.getZ() - check.getZ()) * direction.getStepZ();
                            if (facingScore > bestFacingScore) {
                                bestFacingScore = facingScore;
                                bestFace = direction;
                            }
                        }
                    }
                    if (bestFace == null) {
                        continue;
                    }
                    BlockPos anchorBlock = check.immutable();
                    // The anchor sits 0.501 from the block centre on that face, just outside the
                    // block's surface.
                    double anchorX = anchorBlock.getX() + 0.5 + bestFace.getStepX() * 0.501;
                    double anchorY = anchorBlock.getY() + 0.5 + bestFace.getStepY() * 0.501;
                    double anchorZ = anchorBlock.getZ() + 0.5 + bestFace.getStepZ() * 0.501;
                    int anchorSeed = mixSeed(anchorBlock.hashCode() ^ (bestFace.ordinal() * 0x6D2B79F5));
                    int curveSeed = mixSeed(webPos.hashCode() ^ anchorSeed);
                    float sagScale = findSafeSupportSagScale(level,
                            webPos.getX() + 0.5D, webPos.getY() + 0.5D, webPos.getZ() + 0.5D,
                            anchorX, anchorY, anchorZ, curveSeed, allNearbyWebs, anchorBlock);
                    // The anchor block itself is passed as the allowed solid so the curve may
                    // touch it at its end.
                    if (sagScale < 0.0F) {
                        continue;
                    }
                    anchors.add(new AnchorPoint(anchorX, anchorY, anchorZ, anchorSeed, webPos, anchorBlock, sagScale));
                    if (anchors.size() == MAX_ANCHORS) {
                        return anchors;
                    }
                    // One anchor per source per round; the next round may add a second.
                    break;
                }
            }
        }
        return anchors;
    }

    /**
     * The smallest stride above count / 2 that shares no factor with count, so stepping by it
     * visits every slot once; 32 gives 17.
     */
    private static int distributedSampleStride(int count) {
        if (count <= 1) {
            return 1;
        }
        int stride = (count / 2) + 1;
        while (greatestCommonDivisor(stride, count) != 1) {
            stride++;
        }
        return stride;
    }

    /**
     * Euclid's algorithm on the two values.
     */
    private static int greatestCommonDivisor(int first, int second) {
        int a = first;
        int b = second;
        while (b != 0) {
            int remainder = a % b;
            a = b;
            b = remainder;
        }
        return a;
    }

    /**
     * Returns the first sag scale in SUPPORT_SAG_SCALES whose curve is unobstructed, or -1 when
     * none is.
     */
    private static float findSafeSupportSagScale(
            Level level,
            double startX,
            double startY,
            double startZ,
            double endX,
            double endY,
            double endZ,
            int seed,
            Set<BlockPos> nearbyWebs,
            BlockPos allowedSolid
    ) {
        for (float sagScale : SUPPORT_SAG_SCALES) {
            if (isSupportCurvePathClear(level, startX, startY, startZ, endX, endY, endZ,
                    seed, sagScale, nearbyWebs, allowedSolid)) {
                return sagScale;
            }
        }
        return -1.0F;
    }

    /**
     * Samples four points per block along the curve, skipping both ends, and fails on any sample
     * cell with a non-empty collision shape unless it is a nearby web or the allowed block. Length
     * 2 gives 8 steps and 7 samples; length under 0.001 always passes.
     */
    private static boolean isSupportCurvePathClear(
            Level level,
            double startX,
            double startY,
            double startZ,
            double endX,
            double endY,
            double endZ,
            int seed,
            float sagScale,
            Set<BlockPos> nearbyWebs,
            BlockPos allowedSolid
    ) {
        double dx = endX - startX;
        double dy = endY - startY;
        double dz = endZ - startZ;
        float length = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (length < 0.001f) {
            return true;
        }
        // Uses the same sag formula and seed that drawSupportCurve will use, so the tested curve
        // is the drawn one.
        float sag = supportSagAmount(length, seed, sagScale);
        int steps = Math.max(2, (int) Math.ceil(length * 4.0f));
        BlockPos.MutableBlockPos sample = new BlockPos.MutableBlockPos();
        for (int step = 1; step < steps; step++) {
            double t = step / (double) steps;
            sample.set(Mth.floor(startX + dx * t),
                    Mth.floor(supportCurveY(startY, endY, t, sag)),
                    Mth.floor(startZ + dz * t));
            if (allowedSolid != null && sample.equals(allowedSolid)) {
                continue;
            }
            if (!nearbyWebs.contains(sample) && blocksWebPath(level, sample)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Straight in Y plus a parabolic dip of sag × 4t(1 − t), which is zero at both ends and equals
     * sag at t = 0.5.
     */
    private static double supportCurveY(double startY, double endY, double t, float sag) {
        if (t <= 0.0D) {
            return startY;
        }
        if (t >= 1.0D) {
            return endY;
        }
        return startY + (endY - startY) * t - sag * 4.0D * t * (1.0D - t);
    }

    /**
     * The base sag is 0.075 per block up to 0.36 (length 3 gives 0.225), scaled by 0.8..1.2 from
     * seed bits 16..23 and then by the chosen sag scale.
     */
    private static float supportSagAmount(float length, int seed, float sagScale) {
        float seedScale = 0.8f + ((seed >>> 16) & 255) / 255.0f * 0.4f;
        return Math.min(0.36f, length * 0.075f) * seedScale * sagScale;
    }

    /**
     * Any block with a collision shape blocks a strand, including partial shapes.
     */
    private static boolean blocksWebPath(Level level, BlockPos position) {
        BlockState state = level.getBlockState(position);
        return !state.getCollisionShape(level, position).isEmpty();
    }

    /**
     * Returns the right and up axes of the plane whose normal lies on facing's axis; the sign of
     * facing does not matter.
     */
    private static Direction[] getTangentDirections(Direction facing) {
        return switch (facing.getAxis()) {
            case X -> new Direction[] { Direction.SOUTH, Direction.UP };
            case Y -> new Direction[] { Direction.EAST, Direction.SOUTH };
            case Z -> new Direction[] { Direction.EAST, Direction.UP };
        };
    }

    /**
     * Bakes all clusters into one triangle strip. Link vertices are mandatory; sheets are sorted
     * nearest the view centre first and given level of detail from what the budget leaves; anchors
     * fill any rest. Over the detail budget sheets use compact minimum detail, and over the hard
     * limit an emergency mode drops rays from sheets whose hub is already linked.
     */
    private static MeshBuild buildPersistentMesh(
            List<WebCluster> clusters,
            GeometrySettings settings,
            int originX,
            int originY,
            int originZ,
            BlockPos viewCenter
    ) {
        long criticalLinkVertexCount = 0;
        long optionalAnchorVertexCount = 0;
        List<WebSheet> orderedSheets = new ArrayList<>();
        Set<Long> linkedWebPositions = new HashSet<>();
        for (WebCluster cluster : clusters) {
            for (WebLink link : cluster.links) {
                criticalLinkVertexCount += supportCurveVertexCount(link);
                linkedWebPositions.add(BlockPos.asLong(link.fromX, link.fromY, link.fromZ));
                linkedWebPositions.add(BlockPos.asLong(link.toX, link.toY, link.toZ));
            }
            orderedSheets.addAll(cluster.sheets);
            for (AnchorPoint anchor : cluster.anchors) {
                optionalAnchorVertexCount += supportCurveVertexCount(anchor);
            }
        }
        // Nearer sheets are baked first, so budget cuts fall on far sheets; hub order breaks ties.
        orderedSheets.sort(Comparator.comparingLong((WebSheet sheet) -> distanceSquared(sheet, viewCenter))
                .thenComparingInt(WebSheet::hubX)
                .thenComparingInt(WebSheet::hubY)
                .thenComparingInt(WebSheet::hubZ));

        int minimumSheetRadials = MIN_SHEET_RADIALS;
        // With 4 radials, no rings and one subdivision a sheet needs 4 × 6 + 12 = 36 vertices.
        long minimumSheetVertexCount = (long) orderedSheets.size()
                * sheetVertexCount(minimumSheetRadials, 0, 1);
        boolean compactVisuals = minimumSheetVertexCount + criticalLinkVertexCount > DETAIL_VERTEX_BUDGET;
        if (compactVisuals) {
            minimumSheetRadials = MIN_SHEET_RADIALS;
            minimumSheetVertexCount = (long) orderedSheets.size()
                    * sheetVertexCount(minimumSheetRadials, 0, 1);
        }
        long minimumRequiredVertexCount = minimumSheetVertexCount + criticalLinkVertexCount;
        boolean emergencyTopology = minimumRequiredVertexCount > HARD_SAFETY_VERTEX_LIMIT;
        if (emergencyTopology) {
            // Links are kept in full; sheets whose hub is already linked drop their rays,
            // the other sheets keep two.
            minimumSheetVertexCount = 0;
            // In emergency mode a sheet whose hub is a link endpoint needs 0 radials, since the
            // link already marks it, and the others need 2.
            for (WebSheet sheet : orderedSheets) {
                int radials = linkedWebPositions.contains(BlockPos.asLong(sheet.hubX, sheet.hubY, sheet.hubZ))
                        ? 0 : 2;
                minimumSheetVertexCount += sheetVertexCount(radials, 0, 1);
            }
            minimumRequiredVertexCount = minimumSheetVertexCount + criticalLinkVertexCount;
        }
        // Thrown inside buildRegionCandidate, so processDirtyRegions counts it as a region
        // failure.
        if (minimumRequiredVertexCount > HARD_SAFETY_VERTEX_LIMIT) {
            throw new IllegalStateException("Cobweb replacement requires " + minimumRequiredVertexCount
                    + " mandatory vertices; safe limit is " + HARD_SAFETY_VERTEX_LIMIT);
        }
        int minimumSheetVertices = (int) minimumSheetVertexCount;

        // Estimated at full desired detail; sizes only the initial buffer, at least 65,536 bytes
        // and at most the hard limit's bytes.
        long estimatedVertices = criticalLinkVertexCount + optionalAnchorVertexCount;
        for (WebSheet sheet : orderedSheets) {
            SheetLod desired = desiredSheetLod(sheet, settings, compactVisuals);
            estimatedVertices += sheetVertexCount(desired.radials, desired.captureRings, desired.curveSubdivisions);
        }
        long maximumInitialBytes = (long) HARD_SAFETY_VERTEX_LIMIT * WEB_VERTEX_FORMAT.getVertexSize();
        long estimatedBytes = Math.min(maximumInitialBytes,
                estimatedVertices * WEB_VERTEX_FORMAT.getVertexSize());
        int initialBytes = (int) Math.min(maximumInitialBytes, Math.max(65_536L, estimatedBytes));
        ByteBufferBuilder byteBuffer = new ByteBufferBuilder(initialBytes);
        MeshData mesh = null;
        try {
            // Ribbons are joined by degenerate vertices in GeometryWriter, so the whole region is
            // one strip.
            BufferBuilder builder = new BufferBuilder(byteBuffer, VertexFormat.Mode.TRIANGLE_STRIP, WEB_VERTEX_FORMAT);
            GeometryWriter writer = new GeometryWriter(builder, originX, originY, originZ);

            // Links are baked before sheets, so sheet LOD can reduce density but never drop a link.
            for (WebCluster cluster : clusters) {
                // Links are written first, so a sheet's level of detail can shrink but no link is
                // dropped.
                for (WebLink link : cluster.links) {
                    bakeSupportLink(writer, link, originX, originY, originZ,
                            viewCenter, compactVisuals);
                }
            }
            // Reserves each later sheet's minimum, so this sheet gets the budget left after
            // already written vertices and those reservations, but never less than its own
            // minimum. With 10 sheets of 36 and 20,000 written, the first sheet gets 32,768 −
            // 20,000 − 324 = 12,444.
            int remainingSheetVertices = minimumSheetVertices;
            for (WebSheet sheet : orderedSheets) {
                int sheetMinimumRadials = emergencyTopology
                        ? (linkedWebPositions.contains(BlockPos.asLong(sheet.hubX, sheet.hubY, sheet.hubZ))
                            ? 0 : 2)
                        : minimumSheetRadials;
                int minimumForSheet = sheetVertexCount(sheetMinimumRadials, 0, 1);
                remainingSheetVertices -= minimumForSheet;
                int available = Math.max(minimumForSheet,
                        DETAIL_VERTEX_BUDGET - writer.vertexCount - remainingSheetVertices);
                SheetLod desired = desiredSheetLod(sheet, settings, compactVisuals);
                SheetLod selected = fitSheetLod(desired, sheetMinimumRadials, available);
                // A zero-radial sheet in emergency mode writes nothing.
                if (selected.radials == 0) {
                    continue;
                }
                bakeWebSheet(writer, sheet, selected, settings, originX, originY, originZ,
                        viewCenter, compactVisuals);
            }
            for (WebCluster cluster : clusters) {
                for (AnchorPoint anchor : cluster.anchors) {
                    // break ends only this cluster's anchors; later clusters' anchors are still
                    // tried against the budget.
                    if (writer.vertexCount + supportCurveVertexCount(anchor) > DETAIL_VERTEX_BUDGET) {
                        break;
                    }
                    bakeAnchorLink(writer, anchor.source, anchor,
                            originX, originY, originZ, viewCenter, compactVisuals);
                }
            }

            // Nothing written: the buffer is freed and the empty build tells the upload to remove
            // the region's mesh.
            if (writer.vertexCount == 0) {
                byteBuffer.close();
                return new MeshBuild(null, null, 0, null);
            }
            mesh = builder.build();
            if (mesh == null) {
                byteBuffer.close();
                return new MeshBuild(null, null, 0, null);
            }
            // The MeshBuild now owns mesh and buffer; clearing the local keeps the catch from
            // closing them.
            MeshBuild result = new MeshBuild(mesh, byteBuffer, writer.vertexCount, writer.bounds());
            mesh = null;
            return result;
        } catch (Throwable failure) {
            if (mesh != null) {
                try {
                    mesh.close();
                } catch (Throwable ignored) {
                    // Propagate the original mesh-construction failure.
                }
            }
            try {
                byteBuffer.close();
            } catch (Throwable ignored) {
                // Propagate the original mesh-construction failure.
            }
            throw failure;
        }
    }

    /**
     * Squared block distance from a sheet hub, in longs so large coordinates cannot overflow.
     */
    private static long distanceSquared(WebSheet sheet, BlockPos center) {
        long dx = (long) sheet.hubX - center.getX();
        long dy = (long) sheet.hubY - center.getY();
        long dz = (long) sheet.hubZ - center.getZ();
        return dx * dx + dy * dy + dz * dz;
    }

    /**
     * Two vertices per centreline point plus the two degenerate joining vertices; 3 segments gives
     * 10. The first ribbon in a writer skips the join, so totals may exceed the written count by
     * two.
     */
    private static int ribbonVertexCount(int centerlineSegments) {
        if (centerlineSegments <= 0) {
            return 0;
        }
        return 2 * (centerlineSegments + 1) + 2;
    }

    /**
     * Mirrors drawSupportCurve: longer than 3 blocks (squared above 9) uses 3 segments, otherwise
     * 2.
     */
    private static int supportCurveVertexCount(WebLink link) {
        long dx = (long) link.toX - link.fromX;
        long dy = (long) link.toY - link.fromY;
        long dz = (long) link.toZ - link.fromZ;
        return ribbonVertexCount(dx * dx + dy * dy + dz * dz > 9 ? 3 : 2);
    }

    /**
     * Same rule as for links, measured from the source block centre to the anchor point.
     */
    private static int supportCurveVertexCount(AnchorPoint anchor) {
        double dx = anchor.x - (anchor.source.getX() + 0.5D);
        double dy = anchor.y - (anchor.source.getY() + 0.5D);
        double dz = anchor.z - (anchor.source.getZ() + 0.5D);
        return ribbonVertexCount(dx * dx + dy * dy + dz * dz > 9.0D ? 3 : 2);
    }

    /**
     * Spokes, rings and rim as drawn by bakeWebSheet. Each spoke has (rings + 1) × subdivisions
     * segments; rings and rim exist only with three or more radials. Six radials, two rings and
     * one subdivision give 6 × 10 + 2 × 24 + 16 = 124.
     */
    private static int sheetVertexCount(int radials, int captureRings, int curveSubdivisions) {
        if (radials <= 0) {
            return 0;
        }
        int subdivisions = Math.max(1, curveSubdivisions);
        int spokeSegments = (captureRings + 1) * subdivisions;
        long total = (long) radials * ribbonVertexCount(spokeSegments);
        if (radials >= 3) {
            int captureRingVertices = Math.max(2 * radials * subdivisions + 4, 4 * radials);
            total += (long) captureRings * captureRingVertices;
            total += ribbonVertexCount(radials * subdivisions);
        }
        return (int) Math.min(Integer.MAX_VALUE, total);
    }

    /**
     * Compact mode uses the minimum. Otherwise a multi-member sheet asks for 5 + members / 2
     * radials within 4..configured, and rings come from spiral density and layers, clamped to 1..3
     * (density 0.8 with 1 layer gives 2). Quality 0 caps at 7 radials and 1 ring, quality 2
     * doubles subdivisions, and quality 1 caps at 8 radials.
     */
    private static SheetLod desiredSheetLod(WebSheet sheet, GeometrySettings settings, boolean compactVisuals) {
        if (compactVisuals) {
            return new SheetLod(MIN_SHEET_RADIALS, 0, 1);
        }
        int configuredRadials = settings.radialCount;
        int nodeRadials = sheet.members.size() <= 1
                ? configuredRadials
                : Mth.clamp(5 + sheet.members.size() / 2, MIN_SHEET_RADIALS, configuredRadials);
        int captureRings = Mth.clamp(Math.round(settings.spiralDensity * 2.0F) + settings.layers - 1, 1, 3);
        if (settings.quality == 0) {
            return new SheetLod(Math.min(7, nodeRadials), 1, 1);
        }
        if (settings.quality == 2) {
            return new SheetLod(nodeRadials, captureRings, 2);
        }
        return new SheetLod(Math.min(8, nodeRadials), captureRings, 1);
    }

    /**
     * Drops subdivisions first, then rings, then radials down to the minimum until the sheet fits.
     * Callers pass at least the minimum's own count, so the loop ends within budget.
     */
    private static SheetLod fitSheetLod(SheetLod desired, int minimumRadials, int availableVertices) {
        int radials = Math.max(minimumRadials, desired.radials);
        int captureRings = desired.captureRings;
        int curveSubdivisions = desired.curveSubdivisions;
        while (sheetVertexCount(radials, captureRings, curveSubdivisions) > availableVertices) {
            if (curveSubdivisions > 1) {
                curveSubdivisions--;
            } else if (captureRings > 0) {
                captureRings--;
            } else if (radials > minimumRadials) {
                radials--;
            } else {
                break;
            }
        }
        return new SheetLod(radials, captureRings, curveSubdivisions);
    }

    /**
     * Draws one sheet: a spoke per ray from the hub through each capture ring to the ray's end,
     * then a Hermite curve per capture ring with some arcs left out, then a closed rim through the
     * ray ends.
     */
    private static void bakeWebSheet(
            GeometryWriter writer,
            WebSheet sheet,
            SheetLod lod,
            GeometrySettings settings,
            int originX,
            int originY,
            int originZ,
            BlockPos viewCenter,
            boolean compactVisuals
    ) {
        float hubX = sheet.hubX + 0.5f - originX;
        float hubY = sheet.hubY + 0.5f - originY;
        float hubZ = sheet.hubZ + 0.5f - originZ;
        // Only near, non-compact sheets get flex; others write a pin byte of 0 and stay still in
        // the shader.
        boolean deformable = !compactVisuals && distanceSquared(sheet, viewCenter) <= DEFORMABLE_PATCH_DISTANCE_SQUARED;
        // Strand half-width is 16% of the configured thickness within 0.004..0.016; 0.05 gives
        // 0.008.
        float strandWidth = Mth.clamp(settings.thickness * 0.16f, 0.004f, 0.016f);
        List<SheetRay> rays = buildSheetRays(sheet, lod.radials, settings.variety,
                originX, originY, originZ);
        int radialCount = rays.size();
        if (radialCount == 0) {
            return;
        }
        float normalX = sheet.facing.getStepX();
        float normalY = sheet.facing.getStepY();
        float normalZ = sheet.facing.getStepZ();
        int subdivisions = Math.max(1, lod.curveSubdivisions);
        // Rings need at least three rays to enclose anything.
        int captureRings = radialCount >= 3 ? lod.captureRings : 0;
        int ringNodeCount = radialCount * captureRings;
        float[] ringT = new float[ringNodeCount];
        float[] ringX = new float[ringNodeCount];
        float[] ringY = new float[ringNodeCount];
        float[] ringZ = new float[ringNodeCount];
        float[] ringFlex = new float[ringNodeCount];
        float stylePhase = phaseForSeed(sheet.seed ^ 0x51ED270B) * Mth.TWO_PI;
        int waveCount = 1 + Math.min(2, (sheet.seed >>> 27) & 3);

        for (int ring = 0; ring < captureRings; ring++) {
            // Evenly spaced base positions along each ray: two rings sit at t 1/4 and 2/4.
            float baseT = (ring + 1.0f) / (captureRings + 2.0f);
            for (int radial = 0; radial < radialCount; radial++) {
                int index = ring * radialCount + radial;
                float angle = Mth.TWO_PI * radial / radialCount;
                float jitter = (phaseForSeed(sheet.seed ^ (radial * 0x6D2B79F5) ^ (ring * 0x45D9F3B)) - 0.5f)
                        * 0.040f * settings.variety;
                float wave = Mth.sin(angle * waveCount + stylePhase + ring * 0.73f)
                        * 0.020f * settings.variety;
                float drift = Mth.cos(angle + stylePhase * 0.61f)
                        * (ring - (captureRings - 1) * 0.5f) * 0.0035f * settings.variety;
                // Each ring sits at least 0.065 beyond the previous ring on the same ray and
                // leaves 0.065 per outer ring below 0.90; with two rings, ring 0 stays within
                // 0.10..0.835.
                float minimumT = ring == 0 ? 0.10f : ringT[index - radialCount] + 0.065f;
                float maximumT = 0.90f - (captureRings - ring - 1) * 0.065f;
                float t = Mth.clamp(baseT + jitter + wave + drift, minimumT, maximumT);
                SheetRay ray = rays.get(radial);
                ringT[index] = t;
                ringX[index] = quadraticPoint(hubX, ray.controlX, ray.endX, t);
                ringY[index] = quadraticPoint(hubY, ray.controlY, ray.endY, t);
                ringZ[index] = quadraticPoint(hubZ, ray.controlZ, ray.endZ, t);
                // Flex falls from 1 at the hub to 0 at the ray end, so the rim stays pinned.
                ringFlex[index] = deformable ? 1.0f - t * t : 0.0f;
            }
        }

        for (int radial = 0; radial < radialCount; radial++) {
            SheetRay ray = rays.get(radial);
            // Top byte of the ray seed, written as the phase colour channel.
            int phaseByte = (ray.seed >>> 24) & 255;
            float tangentX = quadraticTangent(hubX, ray.controlX, ray.endX, 0.0f);
            float tangentY = quadraticTangent(hubY, ray.controlY, ray.endY, 0.0f);
            float tangentZ = quadraticTangent(hubZ, ray.controlZ, ray.endZ, 0.0f);
            writer.startRibbon(hubX, hubY, hubZ, phaseByte, deformable ? 255 : 0, 205,
                    0.0f, tangentX, tangentY, tangentZ, strandWidth * 1.08f);
            float previousT = 0.0f;
            for (int target = 0; target <= captureRings; target++) {
                boolean ringTarget = target < captureRings;
                int ringIndex = ringTarget ? target * radialCount + radial : -1;
                float targetT = ringTarget ? ringT[ringIndex] : 1.0f;
                for (int step = 1; step <= subdivisions; step++) {
                    float intervalT = step / (float) subdivisions;
                    float t = Mth.lerp(intervalT, previousT, targetT);
                    float x;
                    float y;
                    float z;
                    float flex;
                    // The last step towards a ring uses the stored ring node, so spoke and ring
                    // share that exact point.
                    if (ringTarget && step == subdivisions) {
                        x = ringX[ringIndex];
                        y = ringY[ringIndex];
                        z = ringZ[ringIndex];
                        flex = ringFlex[ringIndex];
                    } else {
                        x = quadraticPoint(hubX, ray.controlX, ray.endX, t);
                        y = quadraticPoint(hubY, ray.controlY, ray.endY, t);
                        z = quadraticPoint(hubZ, ray.controlZ, ray.endZ, t);
                        flex = deformable ? 1.0f - t * t : 0.0f;
                    }
                    tangentX = quadraticTangent(hubX, ray.controlX, ray.endX, t);
                    tangentY = quadraticTangent(hubY, ray.controlY, ray.endY, t);
                    tangentZ = quadraticTangent(hubZ, ray.controlZ, ray.endZ, t);
                    writer.appendRibbon(x, y, z, phaseByte, Math.round(Mth.clamp(flex, 0.0f, 1.0f) * 255.0f), 205,
                            t, tangentX, tangentY, tangentZ, strandWidth * 1.08f);
                }
                previousT = targetT;
            }
        }

        // Two or fewer rays get spokes only.
        if (radialCount < 3) {
            return;
        }
        float[] tangentX = new float[radialCount];
        float[] tangentY = new float[radialCount];
        float[] tangentZ = new float[radialCount];
        boolean[] skippedArcs = new boolean[radialCount];
        // An arc may be left out only on rings after the first and never directly after another
        // left-out arc; the chance is 0.025 + 0.06 × variety.
        for (int ring = 0; ring < captureRings; ring++) {
            int offset = ring * radialCount;
            boolean previousSkipped = false;
            for (int radial = 0; radial < radialCount; radial++) {
                float defect = phaseForSeed(sheet.seed ^ ring * 0x7F4A7C15 ^ radial * 0x632BE59B);
                boolean skip = ring > 0 && !previousSkipped
                        && defect < 0.025f + settings.variety * 0.060f;
                skippedArcs[radial] = skip;
                previousSkipped = skip;
            }
            // The first and last arcs are adjacent around the loop, so both cannot be left out.
            if (skippedArcs[0] && skippedArcs[radialCount - 1]) {
                skippedArcs[radialCount - 1] = false;
            }
            computeClosedTangents(ringX, ringY, ringZ, offset, radialCount,
                    tangentX, tangentY, tangentZ,
                    0.46f + phaseForSeed(sheet.seed ^ ring * 0x1B873593) * 0.080f);
            // Capture rings use alpha 178 and 0.72 of the strand width.
            drawHermiteRing(writer, ringX, ringY, ringZ, ringFlex, offset, radialCount,
                    tangentX, tangentY, tangentZ, skippedArcs, subdivisions,
                    mixSeed(sheet.seed ^ ring * 0x1B873593), 178, strandWidth * 0.72f,
                    normalX, normalY, normalZ, settings.variety);
        }

        // rimFlex stays all zero, so the rim is pinned; the rim has no gaps.
        float[] rimX = new float[radialCount];
        float[] rimY = new float[radialCount];
        float[] rimZ = new float[radialCount];
        float[] rimFlex = new float[radialCount];
        for (int radial = 0; radial < radialCount; radial++) {
            SheetRay ray = rays.get(radial);
            rimX[radial] = ray.endX;
            rimY[radial] = ray.endY;
            rimZ[radial] = ray.endZ;
        }
        computeClosedTangents(rimX, rimY, rimZ, 0, radialCount,
                tangentX, tangentY, tangentZ, 0.500f);
        drawHermiteRing(writer, rimX, rimY, rimZ, rimFlex, 0, radialCount,
                tangentX, tangentY, tangentZ, null, subdivisions,
                mixSeed(sheet.seed ^ 0x165667B1), 158, strandWidth * 0.82f,
                normalX, normalY, normalZ, settings.variety * 0.72f);
    }

    /**
     * Quadratic Bézier point; t 0 gives start and t 1 gives end.
     */
    private static float quadraticPoint(float start, float control, float end, float t) {
        float inverse = 1.0f - t;
        return inverse * inverse * start + 2.0f * inverse * t * control + t * t * end;
    }

    /**
     * Derivative of the quadratic Bézier with respect to t.
     */
    private static float quadraticTangent(float start, float control, float end, float t) {
        return 2.0f * ((1.0f - t) * (control - start) + t * (end - control));
    }

    /**
     * Central-difference tangents around a closed loop, scaled by tension and clamped to the
     * shorter adjacent chord so Hermite arcs do not overshoot; a near-zero chord gives a zero
     * tangent. Points spaced 1 apart on a line with tension 0.5 give a tangent of length 1, which
     * is kept.
     */
    private static void computeClosedTangents(
            float[] x,
            float[] y,
            float[] z,
            int offset,
            int count,
            float[] tangentX,
            float[] tangentY,
            float[] tangentZ,
            float tension
    ) {
        for (int index = 0; index < count; index++) {
            int previous = offset + Math.floorMod(index - 1, count);
            int current = offset + index;
            int next = offset + ((index + 1) % count);
            // Catmull-Rom style tangent, clamped to the shorter neighbouring segment.
            float tx = (x[next] - x[previous]) * tension;
            float ty = (y[next] - y[previous]) * tension;
            float tz = (z[next] - z[previous]) * tension;
            float previousDx = x[current] - x[previous];
            float previousDy = y[current] - y[previous];
            float previousDz = z[current] - z[previous];
            float nextDx = x[next] - x[current];
            float nextDy = y[next] - y[current];
            float nextDz = z[next] - z[current];
            float previousLengthSquared = previousDx * previousDx
                    + previousDy * previousDy + previousDz * previousDz;
            float nextLengthSquared = nextDx * nextDx + nextDy * nextDy + nextDz * nextDz;
            float tangentLengthSquared = tx * tx + ty * ty + tz * tz;
            float maximumLengthSquared = Math.min(previousLengthSquared, nextLengthSquared);
            // Coincident neighbours leave no direction, so the tangent is zeroed rather than
            // scaled.
            if (maximumLengthSquared <= 1.0e-8F) {
                tx = 0.0F;
                ty = 0.0F;
                tz = 0.0F;
            } else if (tangentLengthSquared > maximumLengthSquared) {
                float scale = Mth.sqrt(maximumLengthSquared / tangentLengthSquared);
                tx *= scale;
                ty *= scale;
                tz *= scale;
            }
            tangentX[index] = tx;
            tangentY[index] = ty;
            tangentZ[index] = tz;
        }
    }

    /**
     * Draws all arcs as one closed run when none is left out; otherwise walks from just after the
     * first left-out arc and draws each maximal run of kept arcs as its own ribbon, with a seed
     * varied by the run's start.
     */
    private static void drawHermiteRing(
            GeometryWriter writer,
            float[] x,
            float[] y,
            float[] z,
            float[] flex,
            int offset,
            int count,
            float[] tangentX,
            float[] tangentY,
            float[] tangentZ,
            boolean[] skippedArcs,
            int subdivisions,
            int seed,
            int alpha,
            float halfWidth,
            float normalX,
            float normalY,
            float normalZ,
            float variety
    ) {
        int firstSkipped = -1;
        if (skippedArcs != null) {
            for (int arc = 0; arc < count; arc++) {
                if (skippedArcs[arc]) {
                    firstSkipped = arc;
                    break;
                }
            }
        }
        if (firstSkipped < 0) {
            drawHermiteRun(writer, x, y, z, flex, offset, count,
                    tangentX, tangentY, tangentZ, 0, count, subdivisions,
                    seed, alpha, halfWidth, normalX, normalY, normalZ, variety);
            return;
        }

        // Starting after a left-out arc guarantees each run begins at a gap, so no run wraps
        // across the starting point.
        int cursor = (firstSkipped + 1) % count;
        int visited = 0;
        while (visited < count) {
            while (visited < count && skippedArcs[cursor]) {
                cursor = (cursor + 1) % count;
                visited++;
            }
            if (visited >= count) {
                break;
            }
            int runStart = cursor;
            int runLength = 0;
            while (visited < count && !skippedArcs[cursor]) {
                cursor = (cursor + 1) % count;
                visited++;
                runLength++;
            }
            if (runLength > 0) {
                drawHermiteRun(writer, x, y, z, flex, offset, count,
                        tangentX, tangentY, tangentZ, runStart, runLength, subdivisions,
                        seed ^ (runStart * 0x27D4EB2D), alpha, halfWidth,
                        normalX, normalY, normalZ, variety);
            }
        }
    }

    /**
     * Samples cubic Hermite curves between consecutive nodes, with matching derivatives for
     * tangents. A bulge term pushes each arc along the sheet normal and a gravity term lowers it,
     * both zero at the nodes. v runs 0..1 over the whole run.
     */
    private static void drawHermiteRun(
            GeometryWriter writer,
            float[] x,
            float[] y,
            float[] z,
            float[] flex,
            int offset,
            int count,
            float[] tangentX,
            float[] tangentY,
            float[] tangentZ,
            int startArc,
            int arcCount,
            int subdivisions,
            int seed,
            int alpha,
            float halfWidth,
            float normalX,
            float normalY,
            float normalZ,
            float variety
    ) {
        int phaseByte = (seed >>> 24) & 255;
        int startNode = startArc % count;
        // The run starts at its first node; later samples start at step 1 so nodes are not written
        // twice.
        writer.startRibbon(x[offset + startNode], y[offset + startNode], z[offset + startNode],
                phaseByte, Math.round(Mth.clamp(flex[offset + startNode], 0.0f, 1.0f) * 255.0f),
                alpha, 0.0f, tangentX[startNode], tangentY[startNode], tangentZ[startNode], halfWidth);
        int curveSteps = Math.max(1, subdivisions);
        for (int runArc = 0; runArc < arcCount; runArc++) {
            int arc = (startArc + runArc) % count;
            int next = (arc + 1) % count;
            float p0x = x[offset + arc];
            float p0y = y[offset + arc];
            float p0z = z[offset + arc];
            float p1x = x[offset + next];
            float p1y = y[offset + next];
            float p1z = z[offset + next];
            float dx = p1x - p0x;
            float dy = p1y - p0y;
            float dz = p1z - p0z;
            float length = Mth.sqrt(dx * dx + dy * dy + dz * dz);
            float arcNoise = phaseForSeed(seed ^ arc * 0x632BE59B) - 0.5f;
            float normalWarp = arcNoise * 0.070f * variety;
            // Longer arcs sag more, up to 0.06 blocks, scaled by seed noise and variety.
            float gravitySag = Math.min(0.060f, length * 0.024f)
                    * (0.62f + phaseForSeed(seed ^ arc * 0x85EBCA6B) * 0.38f) * (0.45f + 0.55f * variety);
            for (int step = 1; step <= curveSteps; step++) {
                float t = step / (float) curveSteps;
                float t2 = t * t;
                float t3 = t2 * t;
                float h00 = 2.0f * t3 - 3.0f * t2 + 1.0f;
                float h10 = t3 - 2.0f * t2 + t;
                float h01 = -2.0f * t3 + 3.0f * t2;
                float h11 = t3 - t2;
                float dh00 = 6.0f * t2 - 6.0f * t;
                float dh10 = 3.0f * t2 - 4.0f * t + 1.0f;
                float dh01 = -6.0f * t2 + 6.0f * t;
                float dh11 = 3.0f * t2 - 2.0f * t;
                float inverse = 1.0f - t;
                // 16t²(1 − t)² is 0 at both ends and 1 at t = 0.5, so warp and sag act fully
                // mid-arc and leave nodes in place.
                float bulge = 16.0f * t2 * inverse * inverse;
                float bulgeDerivative = 32.0f * t * inverse * (1.0f - 2.0f * t);
                float sampleX = h00 * p0x + h10 * tangentX[arc] + h01 * p1x + h11 * tangentX[next]
                        + normalX * normalWarp * bulge;
                float sampleY = h00 * p0y + h10 * tangentY[arc] + h01 * p1y + h11 * tangentY[next]
                        + normalY * normalWarp * bulge - gravitySag * bulge;
                float sampleZ = h00 * p0z + h10 * tangentZ[arc] + h01 * p1z + h11 * tangentZ[next]
                        + normalZ * normalWarp * bulge;
                float sampleTangentX = dh00 * p0x + dh10 * tangentX[arc] + dh01 * p1x
                        + dh11 * tangentX[next] + normalX * normalWarp * bulgeDerivative;
                float sampleTangentY = dh00 * p0y + dh10 * tangentY[arc] + dh01 * p1y
                        + dh11 * tangentY[next] + normalY * normalWarp * bulgeDerivative
                        - gravitySag * bulgeDerivative;
                float sampleTangentZ = dh00 * p0z + dh10 * tangentZ[arc] + dh01 * p1z
                        + dh11 * tangentZ[next] + normalZ * normalWarp * bulgeDerivative;
                // Flex is interpolated between the two nodes' flex values.
                float sampleFlex = Mth.lerp(t, flex[offset + arc], flex[offset + next]);
                float v = (runArc + t) / arcCount;
                writer.appendRibbon(sampleX, sampleY, sampleZ, phaseByte,
                        Math.round(Mth.clamp(sampleFlex, 0.0f, 1.0f) * 255.0f), alpha, v,
                        sampleTangentX, sampleTangentY, sampleTangentZ, halfWidth);
            }
        }
    }

    /**
     * Builds one ray per angular sector. A sector holding members points at its farthest member,
     * extended 0.42 beyond it; an empty sector uses its evenly spaced angle with jitter and
     * reaches 0.88..0.97 of the distance to the sheet's extent rectangle.
     */
    private static List<SheetRay> buildSheetRays(
            WebSheet sheet,
            int radials,
            float variety,
            int originX,
            int originY,
            int originZ
    ) {
        Direction[] tangents = getTangentDirections(sheet.facing);
        Direction right = tangents[0];
        Direction up = tangents[1];
        float[] selectedU = new float[radials];
        float[] selectedV = new float[radials];
        float[] selectedNormal = new float[radials];
        float[] selectedDistance = new float[radials];
        for (int radial = 0; radial < radials; radial++) {
            selectedDistance[radial] = -1.0f;
        }
        for (BlockPos member : sheet.members) {
            int dx = member.getX() - sheet.hubX;
            int dy = member.getY() - sheet.hubY;
            int dz = member.getZ() - sheet.hubZ;
            float u = dx * right.getStepX() + dy * right.getStepY() + dz * right.getStepZ();
            float v = dx * up.getStepX() + dy * up.getStepY() + dz * up.getStepZ();
            float normalOffset = dx * sheet.facing.getStepX()
                    + dy * sheet.facing.getStepY() + dz * sheet.facing.getStepZ();
            float distanceSquared = u * u + v * v;
            // Members with no in-plane offset (the hub, or positions only along the normal) have
            // no direction and are skipped.
            if (distanceSquared < 0.010f) {
                continue;
            }
            float turns = (float) (Math.atan2(v, u) / (Math.PI * 2.0D));
            // Sector from the rounded fraction of a turn: with 4 radials a member at u 0, v 2 lies
            // at a quarter turn, sector 1.
            int sector = Math.floorMod(Math.round(turns * radials), radials);
            if (distanceSquared > selectedDistance[sector]) {
                selectedDistance[sector] = distanceSquared;
                selectedU[sector] = u;
                selectedV[sector] = v;
                selectedNormal[sector] = normalOffset;
            }
        }

        float hubX = sheet.hubX + 0.5f - originX;
        float hubY = sheet.hubY + 0.5f - originY;
        float hubZ = sheet.hubZ + 0.5f - originZ;
        float normalX = sheet.facing.getStepX();
        float normalY = sheet.facing.getStepY();
        float normalZ = sheet.facing.getStepZ();
        List<SheetRay> result = new ArrayList<>(radials);
        for (int radial = 0; radial < radials; radial++) {
            int raySeed = mixSeed(sheet.seed ^ (radial * 0x9E3779B9));
            float u;
            float v;
            float sourceNormalOffset = 0.0f;
            // A filled sector keeps its member's own direction rather than the sector's nominal
            // angle.
            if (selectedDistance[radial] >= 0.0f) {
                u = selectedU[radial];
                v = selectedV[radial];
                sourceNormalOffset = selectedNormal[radial];
                float length = Mth.sqrt(u * u + v * v);
                u += (u / length) * 0.42f;
                v += (v / length) * 0.42f;
            } else {
                float angleJitter = (phaseForSeed(raySeed) - 0.5f)
                        * (float) (Math.PI * 2.0D / radials) * 0.18f * variety;
                float angle = (float) (Math.PI * 2.0D * radial / radials) + angleJitter;
                float directionU = Mth.cos(angle);
                float directionV = Mth.sin(angle);
                float extentU = directionU < 0.0f ? sheet.negativeRight : sheet.positiveRight;
                float extentV = directionV < 0.0f ? sheet.negativeUp : sheet.positiveUp;
                // Distance along the direction to the rectangle edge; extents of 0.48 at 45
                // degrees give 0.48 / 0.707 ≈ 0.68.
                float boundary = Math.min(extentU / Math.max(Math.abs(directionU), 0.001f),
                        extentV / Math.max(Math.abs(directionV), 0.001f));
                float organicScale = 0.88f + phaseForSeed(raySeed ^ 0x85EBCA6B) * 0.09f;
                u = directionU * boundary * organicScale;
                v = directionV * boundary * organicScale;
            }

            // Ray ends are pushed along the normal by the sheet bow with small per-ray variation,
            // which curves the sheet.
            float endpointBow = sheet.bow * (0.88f + phaseForSeed(raySeed ^ 0xC2B2AE35) * 0.12f);
            float endX = hubX + right.getStepX() * u + up.getStepX() * v
                    + normalX * (sourceNormalOffset + endpointBow);
            float endY = hubY + right.getStepY() * u + up.getStepY() * v
                    + normalY * (sourceNormalOffset + endpointBow);
            float endZ = hubZ + right.getStepZ() * u + up.getStepZ() * v
                    + normalZ * (sourceNormalOffset + endpointBow);
            float planarLength = Mth.sqrt(u * u + v * v);
            float sideways = (phaseForSeed(raySeed ^ 0x27D4EB2D) - 0.5f) * 0.100f * variety;
            float sideU = planarLength > 0.001f ? -v / planarLength : 0.0f;
            float sideV = planarLength > 0.001f ? u / planarLength : 0.0f;
            // The control point sits halfway along the ray, nudged sideways and lowered by twice
            // the sag; a quadratic's midpoint is a quarter start, half control and a quarter end,
            // so the ray's middle drops by about the sag.
            float gravitySag = Math.min(0.14f, planarLength * 0.028f)
                    * (0.65f + phaseForSeed(raySeed ^ 0x165667B1) * 0.35f);
            float controlX = hubX + right.getStepX() * (u * 0.50f + sideU * sideways)
                    + up.getStepX() * (v * 0.50f + sideV * sideways)
                    + normalX * (sourceNormalOffset * 0.48f + endpointBow * 0.08f);
            float controlY = hubY + right.getStepY() * (u * 0.50f + sideU * sideways)
                    + up.getStepY() * (v * 0.50f + sideV * sideways)
                    + normalY * (sourceNormalOffset * 0.48f + endpointBow * 0.08f)
                    - gravitySag * 2.0f;
            float controlZ = hubZ + right.getStepZ() * (u * 0.50f + sideU * sideways)
                    + up.getStepZ() * (v * 0.50f + sideV * sideways)
                    + normalZ * (sourceNormalOffset * 0.48f + endpointBow * 0.08f);
            result.add(new SheetRay(controlX, controlY, controlZ, endX, endY, endZ, raySeed));
        }
        return result;
    }

    /**
     * Each end gets full flex when near the view centre and not compact, else zero; links use
     * alpha 185.
     */
    private static void bakeSupportLink(
            GeometryWriter writer,
            WebLink link,
            int originX,
            int originY,
            int originZ,
            BlockPos viewCenter,
            boolean compactPrimaries
    ) {
        float startFlex = !compactPrimaries && isDeformable(link.fromX, link.fromY, link.fromZ, viewCenter) ? 1.0f : 0.0f;
        float endFlex = !compactPrimaries && isDeformable(link.toX, link.toY, link.toZ, viewCenter) ? 1.0f : 0.0f;
        drawSupportCurve(writer,
                link.fromX + 0.5f - originX, link.fromY + 0.5f - originY, link.fromZ + 0.5f - originZ,
                link.toX + 0.5f - originX, link.toY + 0.5f - originY, link.toZ + 0.5f - originZ,
                link.seed, 185, startFlex, endFlex, link.sagScale);
    }

    /**
     * The anchor end is pinned with zero flex. The seed mixes source and anchor seed exactly as
     * findAnchorPoints did when testing the path, so the tested and drawn curves match.
     */
    private static void bakeAnchorLink(
            GeometryWriter writer,
            BlockPos source,
            AnchorPoint anchor,
            int originX,
            int originY,
            int originZ,
            BlockPos viewCenter,
            boolean compactPrimaries
    ) {
        float sourceFlex = !compactPrimaries && isDeformable(source.getX(), source.getY(), source.getZ(), viewCenter) ? 1.0f : 0.0f;
        drawSupportCurve(writer,
                source.getX() + 0.5f - originX, source.getY() + 0.5f - originY, source.getZ() + 0.5f - originZ,
                (float) anchor.x - originX, (float) anchor.y - originY, (float) anchor.z - originZ,
                mixSeed(source.hashCode() ^ anchor.seed), 170, sourceFlex, 0.0f, anchor.sagScale);
    }

    /**
     * Same 48-block test as for sheets, but per point.
     */
    private static boolean isDeformable(int x, int y, int z, BlockPos viewCenter) {
        long dx = (long) x - viewCenter.getX();
        long dy = (long) y - viewCenter.getY();
        long dz = (long) z - viewCenter.getZ();
        return dx * dx + dy * dy + dz * dz <= DEFORMABLE_PATCH_DISTANCE_SQUARED;
    }

    /**
     * Two or three segments, straight in X and Z and parabolic in Y; below 0.001 blocks nothing is
     * written. Flex moves by t² so it stays near the start value for most of the strand.
     */
    private static void drawSupportCurve(
            GeometryWriter writer,
            float x1,
            float y1,
            float z1,
            float x2,
            float y2,
            float z2,
            int seed,
            int alpha,
            float startFlex,
            float endFlex,
            float sagScale
    ) {
        float dx = x2 - x1;
        float dy = y2 - y1;
        float dz = z2 - z1;
        float length = Mth.sqrt(dx * dx + dy * dy + dz * dz);
        if (length < 0.001f) {
            return;
        }
        float sag = supportSagAmount(length, seed, sagScale);
        int phaseByte = (seed >>> 24) & 255;
        int segments = length > 3.0f ? 3 : 2;
        for (int segment = 0; segment <= segments; segment++) {
            float t = segment / (float) segments;
            float x = Mth.lerp(t, x1, x2);
            float y = (float) supportCurveY(y1, y2, t, sag);
            float z = Mth.lerp(t, z1, z2);
            float flex = Mth.lerp(t * t, startFlex, endFlex);
            // Y derivative of the parabola: the straight slope minus 4 × sag × (1 − 2t).
            float tangentY = dy - 4.0f * sag * (1.0f - 2.0f * t);
            if (segment == 0) {
                writer.startRibbon(x, y, z, phaseByte, Math.round(Mth.clamp(flex, 0.0f, 1.0f) * 255.0f),
                        alpha, t, dx, tangentY, dz, SUPPORT_HALF_WIDTH);
            } else {
                writer.appendRibbon(x, y, z, phaseByte, Math.round(Mth.clamp(flex, 0.0f, 1.0f) * 255.0f),
                        alpha, t, dx, tangentY, dz, SUPPORT_HALF_WIDTH);
            }
        }
    }

    /**
     * Low 16 bits of the seed as a fraction in [0, 1); floorMod keeps negative seeds non-negative,
     * so 32768 gives 0.5.
     */
    private static float phaseForSeed(int seed) {
        return Math.floorMod(seed, 65_536) / 65536.0f;
    }

    static void onChunkLoad(int chunkX, int chunkZ) {
        markChunkLifecycleHaloDirty(chunkX, chunkZ, false);
    }

    static void onChunkUnload(int chunkX, int chunkZ) {
        markChunkLifecycleHaloDirty(chunkX, chunkZ, true);
    }

    /**
     * Covers regions touched by the chunk widened by the halo; chunk 1 spans blocks 13..34, so
     * regions 0 and 1. On unload, published regions lose coverage and are invalidated. A region is
     * then re-queued if occupied, or on load if it had coverage; otherwise its key is forgotten.
     */
    private static void markChunkLifecycleHaloDirty(int chunkX, int chunkZ, boolean detachResident) {
        int minBlockX = (chunkX << 4) - REGION_HALO;
        int maxBlockX = (chunkX << 4) + 15 + REGION_HALO;
        int minBlockZ = (chunkZ << 4) - REGION_HALO;
        int maxBlockZ = (chunkZ << 4) + 15 + REGION_HALO;
        int minRegionX = minBlockX >> REGION_SHIFT;
        int maxRegionX = maxBlockX >> REGION_SHIFT;
        int minRegionZ = minBlockZ >> REGION_SHIFT;
        int maxRegionZ = maxBlockZ >> REGION_SHIFT;
        for (int regionX = minRegionX; regionX <= maxRegionX; regionX++) {
            for (int regionZ = minRegionZ; regionZ <= maxRegionZ; regionZ++) {
                long key = regionKey(regionX, regionZ);
                ResidentCoverage resident = RESIDENT_REGION_COVERAGE.get(key);
                boolean occupied = CobwebBlockRegistry.isRegionOccupied(key);
                boolean hasPendingWork = DIRTY_REGION_KEYS.contains(key);
                // Regions with no coverage, no registered webs and no queued build are untouched.
                if (resident == null && !occupied && !hasPendingWork) {
                    continue;
                }
                if (detachResident) {
                    // Bump the region epoch so builds from the pre-unload snapshot cannot publish.
                    bumpRegionLifecycleEpoch(key);
                    ResidentCoverage detached = RESIDENT_REGION_COVERAGE.remove(key);
                    if (detached != null) {
                        queueSectionRebuilds(detached.sourcePositions);
                    }
                    INVALIDATED_REGION_KEYS.add(key);
                }
                // After unload only occupancy keeps a region queued; after load, published
                // coverage also does.
                if (occupied || !detachResident && resident != null) {
                    DIRTY_REGION_KEYS.add(key);
                } else {
                    DIRTY_REGION_KEYS.remove(key);
                    REGION_FAILURE_COUNTS.remove(key);
                    REGION_LIFECYCLE_EPOCHS.remove(key);
                }
            }
        }
    }

    /**
     * Resets everything, including queued section keys, and clears registry positions through
     * clearPositionsPreservingLoadedChunks; the shader handles are kept.
     */
    public static void cleanup() {
        OWNERSHIP_EPOCH.incrementAndGet();
        RESIDENT_REGION_COVERAGE.clear();
        closeAndClearRegionMeshes();
        DIRTY_REGION_KEYS.clear();
        INVALIDATED_REGION_KEYS.clear();
        REGION_FAILURE_COUNTS.clear();
        REGION_LIFECYCLE_EPOCHS.clear();
        PENDING_SECTION_REBUILD_KEYS.clear();
        clearRegionsRequested = false;
        regionGeometrySettings = null;
        CobwebBlockRegistry.clearPositionsPreservingLoadedChunks();
        observedGeometrySettings = null;
        invalidateCoverageMode();
        logTopologyIfDue();
    }

    /**
     * Logs, bumps the epoch, queues section rebuilds for every published position, discards all
     * region state and notifies the ownership class. Shader handles stay, so drawing can resume
     * once ownership is ready again.
     */
    private static void failReplacement(String message, Throwable failure) {
        LOGGER.error(message, failure);
        OWNERSHIP_EPOCH.incrementAndGet();
        for (ResidentCoverage resident : RESIDENT_REGION_COVERAGE.values()) {
            queueSectionRebuilds(resident.sourcePositions);
        }
        RESIDENT_REGION_COVERAGE.clear();
        closeAndClearRegionMeshes();
        DIRTY_REGION_KEYS.clear();
        INVALIDATED_REGION_KEYS.clear();
        REGION_FAILURE_COUNTS.clear();
        REGION_LIFECYCLE_EPOCHS.clear();
        clearRegionsRequested = false;
        CobwebReplacementOwnership.onRenderFailure();
        logTopologyIfDue();
    }

    private record GeometrySettings(
            float thickness,
            float variety,
            int layers,
            int radialCount,
            float spiralDensity,
            int quality
    ) {
        /**
         * Compares floats by bit pattern, so 0.0 and -0.0 differ while identical NaNs match.
         */
        private boolean matches(
                float otherThickness,
                float otherVariety,
                int otherLayers,
                int otherRadialCount,
                float otherSpiralDensity,
                int otherQuality
        ) {
            return Float.floatToIntBits(thickness) == Float.floatToIntBits(otherThickness)
                    && Float.floatToIntBits(variety) == Float.floatToIntBits(otherVariety)
                    && layers == otherLayers
                    && radialCount == otherRadialCount
                    && Float.floatToIntBits(spiralDensity) == Float.floatToIntBits(otherSpiralDensity)
                    && quality == otherQuality;
        }
    }

    private record RegionMesh(AABB bounds, VertexBuffer vbo, int vertexCount) {
    }

    private record RegionSelection(long key, double distanceSquared) {
    }

    /**
     * Coverage copies the positions into an immutable set for membership checks and deltas.
     */
    private record ResidentCoverage(
            long ownershipEpoch,
            long regionEpoch,
            Set<BlockPos> sourcePositions
    ) {
        private static ResidentCoverage from(
                long ownershipEpoch,
                long regionEpoch,
                List<BlockPos> positions
        ) {
            return new ResidentCoverage(ownershipEpoch, regionEpoch, Set.copyOf(positions));
        }
    }

    /**
     * Holds a built mesh between build and upload; synchronized take and close ensure it is either
     * taken once or closed once.
     */
    private static final class RegionCandidate implements AutoCloseable {
        private final long key;
        private final long ownershipEpoch;
        private final long regionEpoch;
        private final CobwebBlockRegistry.RegionSnapshot snapshot;
        private final AABB bounds;
        private final List<BlockPos> corePositions;
        private MeshBuild meshBuild;

        private RegionCandidate(
                long key,
                long ownershipEpoch,
                long regionEpoch,
                CobwebBlockRegistry.RegionSnapshot snapshot,
                AABB bounds,
                List<BlockPos> corePositions,
                MeshBuild meshBuild
        ) {
            this.key = key;
            this.ownershipEpoch = ownershipEpoch;
            this.regionEpoch = regionEpoch;
            this.snapshot = snapshot;
            this.bounds = bounds;
            this.corePositions = corePositions;
            this.meshBuild = meshBuild;
        }

        /**
         * Transfers ownership to the caller and leaves nothing for close to release.
         */
        private synchronized MeshBuild takeMeshBuild() {
            MeshBuild result = meshBuild;
            meshBuild = null;
            return result;
        }

        /**
         * Closing after takeMeshBuild does nothing.
         */
        @Override
        public synchronized void close() {
            MeshBuild owned = meshBuild;
            meshBuild = null;
            if (owned != null) {
                owned.close();
            }
        }
    }

    /**
     * Cluster data consumed by buildPersistentMesh: sheets and links are drawn, anchors are
     * optional; positions feed the detail centre's average Y.
     */
    private record WebCluster(
            double centerX, double centerY, double centerZ,
            int seed, List<BlockPos> positions, List<WebSheet> sheets, List<WebLink> links,
            List<AnchorPoint> anchors
    ) {
    }

    /**
     * Hub block, normal, extents along the negative and positive right and up axes measured from
     * the hub centre, signed bow, seed and sorted members.
     */
    private record WebSheet(
            int hubX, int hubY, int hubZ,
            Direction facing,
            float negativeRight, float positiveRight, float negativeUp, float positiveUp,
            float bow, int seed, List<BlockPos> members
    ) {
    }

    private record SheetTopology(List<WebSheet> sheets, List<WebLink> links) {
    }

    private record SheetCandidate(BlockPos center, Direction facing, int score) {
    }

    private record SheetRay(
            float controlX, float controlY, float controlZ,
            float endX, float endY, float endZ,
            int seed
    ) {
    }

    /**
     * Radial count, capture ring count and curve subdivisions, the inputs of sheetVertexCount.
     */
    private record SheetLod(int radials, int captureRings, int curveSubdivisions) {
    }

    /**
     * logicalBridge marks links longer than a face step; only those add axes in
     * buildConnectionAxes.
     */
    private record WebLink(int fromX, int fromY, int fromZ, int toX, int toY, int toZ,
                           int seed, boolean logicalBridge, float sagScale) {
    }

    /**
     * Unordered edge key; callers put the lower position first.
     */
    private record WebEdge(BlockPos from, BlockPos to) {
    }

    private record BoundaryCandidate(BlockPos from, BlockPos to,
                                     long distanceSquared, int verticalDistance) {
    }

    private record PhysicalComponent(List<BlockPos> positions, List<WebLink> links) {
    }

    /**
     * Anchor point in world coordinates, seed, web position it starts from, solid block it
     * attaches to, and chosen sag scale.
     */
    private record AnchorPoint(
            double x, double y, double z,
            int seed, BlockPos source, BlockPos target,
            float sagScale
    ) {
    }

    /**
     * Record equality lets duplicate candidates be detected and path results be cached.
     */
    private record BridgeCandidate(
            int componentA, int componentB,
            BlockPos from, BlockPos to,
            long distanceSquared, int verticalDistance
    ) {
        private int other(int component) {
            return component == componentA ? componentB : componentA;
        }
    }

    /**
     * Accumulates positions, physical links and accepted bridges for one union-find root.
     */
    private static final class LogicalClusterBuilder {
        private final List<BlockPos> positions = new ArrayList<>();
        private final List<WebLink> physicalLinks = new ArrayList<>();
        private final List<WebLink> bridges = new ArrayList<>();
    }

    /**
     * Union-find over component indices, united by block count with path compression.
     */
    private static final class DisjointWebSets {
        private final int[] parent;
        private final int[] sizes;

        private DisjointWebSets(List<PhysicalComponent> components) {
            parent = new int[components.size()];
            sizes = new int[components.size()];
            for (int index = 0; index < components.size(); index++) {
                parent[index] = index;
                sizes[index] = components.get(index).positions.size();
            }
        }

        /**
         * First pass finds the root, second points every node on the path straight at it.
         */
        private int find(int value) {
            int root = value;
            while (root != parent[root]) {
                root = parent[root];
            }
            while (value != root) {
                int next = parent[value];
                parent[value] = root;
                value = next;
            }
            return root;
        }

        /**
         * The root with fewer blocks is attached under the larger one.
         */
        private void union(int firstRoot, int secondRoot) {
            int first = find(firstRoot);
            int second = find(secondRoot);
            if (first == second) {
                return;
            }
            if (sizes[first] < sizes[second]) {
                int swap = first;
                first = second;
                second = swap;
            }
            parent[second] = first;
            sizes[first] += sizes[second];
        }
    }

    /**
     * Writes ribbons into one triangle strip. Positions are relative to the region origin, offset
     * by converted X/Z origins; bounds are tracked in world coordinates using the unconverted
     * origin.
     */
    private static final class GeometryWriter {
        private final BufferBuilder builder;
        private final int worldOriginX;
        private final float wrappedOriginX;
        private final int worldOriginY;
        private final int worldOriginZ;
        private final float wrappedOriginZ;
        private double minX = Double.POSITIVE_INFINITY;
        private double minY = Double.POSITIVE_INFINITY;
        private double minZ = Double.POSITIVE_INFINITY;
        private double maxX = Double.NEGATIVE_INFINITY;
        private double maxY = Double.NEGATIVE_INFINITY;
        private double maxZ = Double.NEGATIVE_INFINITY;
        private int vertexCount;
        private boolean hasRibbon;
        private float lastX;
        private float lastY;
        private float lastZ;
        private int lastPhaseByte;
        private int lastPinByte;
        private int lastAlpha;
        private float lastU;
        private float lastV;
        private float lastTangentX;
        private float lastTangentY;
        private float lastTangentZ;
        private float lastHalfWidth;

        private GeometryWriter(BufferBuilder builder, int originX, int originY, int originZ) {
            this.builder = builder;
            this.worldOriginX = originX;
            // Same conversion as the camera uniform in setWebUniforms, so the shader sees both in
            // one coordinate frame.
            this.wrappedOriginX = FrameConfigCache.centeredShaderCoordinate(originX);
            this.worldOriginY = originY;
            this.worldOriginZ = originZ;
            this.wrappedOriginZ = FrameConfigCache.centeredShaderCoordinate(originZ);
        }

        /**
         * Normalises the tangent, falling back to the previous tangent or +X when it is near zero,
         * and clamps the width. When a ribbon precedes, it repeats the last vertex and then the
         * new first vertex, which produces zero-area triangles joining the two ribbons in one
         * strip.
         */
        private void startRibbon(float x, float y, float z, int phaseByte, int pinByte, int alpha, float v,
                                 float tangentX, float tangentY, float tangentZ, float halfWidth) {
            float lengthSquared = tangentX * tangentX + tangentY * tangentY + tangentZ * tangentZ;
            if (lengthSquared < 1.0e-8f) {
                tangentX = hasRibbon ? lastTangentX : 1.0f;
                tangentY = hasRibbon ? lastTangentY : 0.0f;
                tangentZ = hasRibbon ? lastTangentZ : 0.0f;
            } else {
                float inverseLength = 1.0f / Mth.sqrt(lengthSquared);
                tangentX *= inverseLength;
                tangentY *= inverseLength;
                tangentZ *= inverseLength;
            }
            float width = Mth.clamp(halfWidth, 0.0005f, MAX_RIBBON_HALF_WIDTH);
            if (hasRibbon) {
                // Degenerate bridge before the next ribbon keeps topological independence.
                supportVertex(lastX, lastY, lastZ, lastPhaseByte, lastPinByte, lastAlpha,
                        lastU, lastV, lastTangentX, lastTangentY, lastTangentZ, lastHalfWidth);
                // Side -1 with the new ribbon's data, so the join ends on the new ribbon's first
                // vertex.
                supportVertex(x, y, z, phaseByte, pinByte, alpha, -1.0f, v,
                        tangentX, tangentY, tangentZ, width);
            }
            supportVertex(x, y, z, phaseByte, pinByte, alpha, -1.0f, v,
                    tangentX, tangentY, tangentZ, width);
            supportVertex(x, y, z, phaseByte, pinByte, alpha, 1.0f, v,
                    tangentX, tangentY, tangentZ, width);
            hasRibbon = true;
        }

        /**
         * Starts a ribbon when none exists yet; otherwise adds one cross-section of two vertices,
         * reusing the last tangent when the given one is near zero.
         */
        private void appendRibbon(float x, float y, float z, int phaseByte, int pinByte, int alpha, float v,
                                  float tangentX, float tangentY, float tangentZ, float halfWidth) {
            if (!hasRibbon) {
                startRibbon(x, y, z, phaseByte, pinByte, alpha, v,
                        tangentX, tangentY, tangentZ, halfWidth);
                return;
            }
            float lengthSquared = tangentX * tangentX + tangentY * tangentY + tangentZ * tangentZ;
            if (lengthSquared < 1.0e-8f) {
                tangentX = lastTangentX;
                tangentY = lastTangentY;
                tangentZ = lastTangentZ;
            } else {
                float inverseLength = 1.0f / Mth.sqrt(lengthSquared);
                tangentX *= inverseLength;
                tangentY *= inverseLength;
                tangentZ *= inverseLength;
            }
            float width = Mth.clamp(halfWidth, 0.0005f, MAX_RIBBON_HALF_WIDTH);
            supportVertex(x, y, z, phaseByte, pinByte, alpha, -1.0f, v,
                    tangentX, tangentY, tangentZ, width);
            supportVertex(x, y, z, phaseByte, pinByte, alpha, 1.0f, v,
                    tangentX, tangentY, tangentZ, width);
        }

        /**
         * Packs phase, pin, width and alpha into the colour bytes; a 0.008 half-width maps to
         * round(0.25 × 255) = 64. Every vertex updates bounds, count and the last-vertex copy used
         * for the next join.
         */
        private void supportVertex(float x, float y, float z, int phaseByte, int pinByte, int alpha, float u, float v,
                                   float tangentX, float tangentY, float tangentZ, float halfWidth) {
            int widthByte = Math.round(Mth.clamp(halfWidth / MAX_RIBBON_HALF_WIDTH, 0.0f, 1.0f) * 255.0f);
            builder.addVertex(wrappedOriginX + x, worldOriginY + y, wrappedOriginZ + z)
                    .setColor(phaseByte, pinByte, widthByte, alpha)
                    .setUv(u, v)
                    .setNormal(tangentX, tangentY, tangentZ);
            trackBounds(x, y, z);
            vertexCount++;
            lastX = x;
            lastY = y;
            lastZ = z;
            lastPhaseByte = phaseByte;
            lastPinByte = pinByte;
            lastAlpha = alpha;
            lastU = u;
            lastV = v;
            lastTangentX = tangentX;
            lastTangentY = tangentY;
            lastTangentZ = tangentZ;
            lastHalfWidth = halfWidth;
        }

        /**
         * Bounds use world coordinates so they can feed culling directly.
         */
        private void trackBounds(float x, float y, float z) {
            double worldX = (double) worldOriginX + x;
            double worldY = (double) worldOriginY + y;
            double worldZ = (double) worldOriginZ + z;
            minX = Math.min(minX, worldX);
            minY = Math.min(minY, worldY);
            minZ = Math.min(minZ, worldZ);
            maxX = Math.max(maxX, worldX);
            maxY = Math.max(maxY, worldY);
            maxZ = Math.max(maxZ, worldZ);
        }

        /**
         * Null when nothing was written.
         */
        private AABB bounds() {
            return vertexCount == 0 ? null
                    : new AABB(minX, minY, minZ, maxX, maxY, maxZ);
        }
    }

    /**
     * Owns both the mesh data and its backing buffer until close; close clears the fields first so
     * a second close does nothing.
     */
    private static final class MeshBuild implements AutoCloseable {
        private MeshData mesh;
        private ByteBufferBuilder backing;
        private final int vertexCount;
        private final AABB bounds;

        private MeshBuild(MeshData mesh, ByteBufferBuilder backing, int vertexCount, AABB bounds) {
            this.mesh = mesh;
            this.backing = backing;
            this.vertexCount = vertexCount;
            this.bounds = bounds;
        }

        private synchronized MeshData mesh() {
            return mesh;
        }

        @Override
        public synchronized void close() {
            MeshData ownedMesh = mesh;
            ByteBufferBuilder ownedBacking = backing;
            mesh = null;
            backing = null;
            // The backing buffer is closed even when closing the mesh throws.
            try {
                if (ownedMesh != null) {
                    ownedMesh.close();
                }
            } finally {
                if (ownedBacking != null) {
                    ownedBacking.close();
                }
            }
        }
    }
}
