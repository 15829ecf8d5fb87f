/*
 * Builds and draws ground shadows for nearby trees: each tree becomes one instance of a shared
 * 13x3 ribbon mesh laid along a quantized sun direction, textured from an impostor or top-down
 * footprint atlas, and bent onto receiver heights sampled from the world. Each call to render
 * picks the 64x64-block pages near the camera and advances at most one page build within a time
 * and tree budget. When a build finishes, its instance array is uploaded to that page's own VAO. A
 * page is drawn only while its stamp matches the current content signature, terrain revision,
 * geometry settings, sun bin and atlas, and it is in range and in the frustum. Page state sits in
 * a map guarded by PAGE_LOCK, because the chunk and terrain callbacks invalidate stamps or cancel
 * the active build, while GPU deletions requested off the render thread are queued and drained
 * during render. Receiver heights come from an optional reflectively bound external sampler when
 * it answers, otherwise from block collision shapes.
 */
package net.mcreator.vrrwtreesandlandscape.client.instancing.render.tree;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.mcreator.vrrwtreesandlandscape.block.TreeMarkerBlock;
import net.mcreator.vrrwtreesandlandscape.block.TreeSegmentBlock;
import net.mcreator.vrrwtreesandlandscape.client.instancing.config.ClientConfig;
import net.mcreator.vrrwtreesandlandscape.client.instancing.render.SunShadowSystem;
import net.mcreator.vrrwtreesandlandscape.client.instancing.util.ClientChunkAccess;
import net.mcreator.vrrwtreesandlandscape.world.tree.TreeInstanceTransform;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.lwjgl.opengl.ARBDrawInstanced;
import org.lwjgl.opengl.ARBInstancedArrays;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL13C;
import org.lwjgl.opengl.GL15C;
import org.lwjgl.opengl.GL20C;
import org.lwjgl.opengl.GL30C;
import org.lwjgl.opengl.GL31C;
import org.lwjgl.opengl.GL33C;
import org.lwjgl.opengl.GLCapabilities;
import org.lwjgl.system.MemoryUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Draws tree shadows as instanced ribbons projected along a binned sun direction onto sampled
 * receiver heights. Instance data is built one 64x64 block page at a time within a frame budget.
 */
public final class TreeSilhouetteShadowRenderer {

    private static final Logger LOGGER =
            LoggerFactory.getLogger("TreeSilhouetteShadowRenderer");

    /**
     * A page spans 4x4 chunks (chunk >> 2), which is 64x64 blocks (block >> 6); for example, chunk
     * (-1, 5) maps to page (-1, 1) with block origin (-64, 64).
     */
    private static final int PAGE_CHUNK_SHIFT = 2;
    private static final int PAGE_BLOCK_SHIFT = 6;
    private static final int PAGE_BLOCK_SIZE = 1 << PAGE_BLOCK_SHIFT;

    /**
     * The ribbon is a grid with 13 rows along the shadow and 3 columns across it: 39 vertices and
     * 12x2 cells, so 144 indices at 6 per cell. Every vertex has one receiver height, and the 24
     * cells fit one bit each in a cell mask.
     */
    private static final int RIBBON_ROWS = 13;
    private static final int RIBBON_COLUMNS = 3;
    private static final int RIBBON_VERTEX_COUNT = RIBBON_ROWS * RIBBON_COLUMNS;
    private static final int RIBBON_INDEX_COUNT = (RIBBON_ROWS - 1) * (RIBBON_COLUMNS - 1) * 6;
    private static final int RECEIVER_HEIGHT_COUNT = RIBBON_VERTEX_COUNT;
    /**
     * 13 packed floats at 3 bytes each hold all 39 receiver heights; each height is a byte in
     * 0.25-block steps around a per-tree base.
     */
    private static final int PACKED_HEIGHT_FLOATS = 13;
    private static final float HEIGHT_QUANTIZATION = 0.25F;

    // Center, cap fade and cell mask; atlas rect; projection axis, half width and length;
    // height base followed by packed receiver heights.
    private static final int INSTANCE_FLOATS = 28;
    /**
     * The 28 floats fill seven vec4 instance attributes (1 to 7), giving a stride of 112 bytes.
     */
    private static final int INSTANCE_STRIDE = INSTANCE_FLOATS * 4;
    /**
     * The sun azimuth is snapped to 16 bins of 22.5 degrees, and the horizontal-to-vertical ratio
     * to 0.2 steps up to 4.0 (bins 0 to 20). The hysteresis values keep the current bin until the
     * target moves that far past it, so a slowly moving sun does not rebuild every page on every
     * small step.
     */
    private static final int AZIMUTH_BINS = 16;
    private static final float AZIMUTH_STEP = (float) (Math.PI * 2.0D / AZIMUTH_BINS);
    private static final float AZIMUTH_HYSTERESIS = 0.24347344F;
    private static final float PROJECTION_RATIO_STEP = 0.20F;
    private static final float PROJECTION_RATIO_HYSTERESIS = 0.13200001F;
    private static final float MAX_PROJECTION_RATIO = 4.0F;
    /**
     * A shadow is at most 48 blocks long and 18 blocks half-wide. These two limits also widen the
     * page query range, so trees outside the shadow distance can still cast into it.
     */
    private static final float MAX_PROJECTION_LENGTH = 48.0F;
    private static final float MAX_HALF_WIDTH = 18.0F;
    /**
     * A cell is kept only if its four corner heights differ by at most 3 blocks. The bias lifts
     * every receiver height slightly above the surface it was sampled from.
     */
    private static final float MAX_RECEIVER_EDGE_DELTA = 3.0F;
    private static final float RECEIVER_BIAS = 0.024F;
    private static final int MAX_RECEIVER_SEARCH_DEPTH = 72;

    /**
     * Build budget per frame: at most 56 trees begun and about 0.85 ms of sampling. Pages that
     * sampled unloaded chunks retry after 30 frames, doubling up to 600.
     */
    private static final int MAX_TREES_SAMPLED_PER_FRAME = 56;
    private static final long BUILD_BUDGET_NANOS = 850_000L;
    private static final int RETRY_MISSING_CHUNK_FRAMES = 30;
    private static final int MAX_RETRY_FRAMES = 600;
    /**
     * Page eviction runs every 120 frames, or sooner if more than 192 pages are cached. Pages
     * unseen for over 600 frames, or any non-candidate page while the cache is over capacity, are
     * dropped.
     */
    private static final int MAX_CACHED_PAGES = 192;
    private static final int PAGE_RETENTION_FRAMES = 600;
    private static final int EVICTION_INTERVAL_FRAMES = 120;
    private static final float ALPHA_CUTOFF = 0.055F;

    /**
     * Begins a batch for one call to process; the batch object is opaque here and is passed back
     * to the sampler and the closer.
     */
    @FunctionalInterface
    private interface SurfaceNetBatchFactory {
        Object begin(BlockGetter level);
    }

    /**
     * Returns a receiver top for one block column, in the block's local units. NEGATIVE_INFINITY
     * means no answer, so the caller falls back to the vanilla collision shape; NaN means the
     * caller skips this block.
     */
    @FunctionalInterface
    private interface SurfaceNetColumnSampler {
        float sample(Object batch, BlockState state, int x, int blockY, int z, double lx, double lz);
    }

    /**
     * Releases a batch returned by begin; it is called from a finally block so the batch is closed
     * even if sampling throws.
     */
    @FunctionalInterface
    private interface SurfaceNetBatchCloser {
        void end(Object batch);
    }

    /**
     * Optional compatibility bridge. The OBJANIM receiver API is resolved reflectively and only
     * used if it is present at runtime.
     */
    private static final class OptionalSurfaceNetReceiver {
        /**
         * Any of the three may be null when the external API is absent or incompatible. The
         * wrapper methods then act as a no-op bridge: begin returns null, sample returns
         * NEGATIVE_INFINITY, and end does nothing.
         */
        final SurfaceNetBatchFactory batchFactory;
        final SurfaceNetColumnSampler columnSampler;
        final SurfaceNetBatchCloser batchCloser;

        OptionalSurfaceNetReceiver(SurfaceNetBatchFactory batchFactory,
                                   SurfaceNetColumnSampler columnSampler,
                                   SurfaceNetBatchCloser batchCloser) {
            this.batchFactory = batchFactory;
            this.columnSampler = columnSampler;
            this.batchCloser = batchCloser;
        }

        Object begin(BlockGetter level) {
            return batchFactory != null ? batchFactory.begin(level) : null;
        }

        float sample(Object batch, BlockState state, int x, int blockY, int z, double lx, double lz) {
            return columnSampler != null
                    ? columnSampler.sample(batch, state, x, blockY, z, lx, lz)
                    : Float.NEGATIVE_INFINITY;
        }

        void end(Object batch) {
            if (batchCloser != null && batch != null) batchCloser.end(batch);
        }
    }

    /**
     * Shared by the three bound lambdas. The first throwable from any of them turns all three off
     * for the rest of the session and is logged only once; enabled is volatile so the switch is
     * seen across threads.
     */
    private static final class OptionalBridgeState {
        volatile boolean enabled = true;
        boolean failureLogged;

        void disable(Throwable failure) {
            enabled = false;
            if (!failureLogged) {
                failureLogged = true;
                LOGGER.warn("OBJANIM SurfaceNet receiver fast path failed; using vanilla collision", failure);
            }
        }
    }

    /**
     * Looks up the three static methods with exact signatures, using a public lookup. A missing
     * class silently yields the no-op bridge, while a class with missing or mismatched methods
     * logs a warning and yields the same. invokeExact needs the casts below to match each
     * MethodType exactly, or it throws WrongMethodTypeException, which the lambdas catch and treat
     * as a failure.
     */
    private static OptionalSurfaceNetReceiver bindOptionalSurfaceNetReceiver() {
        try {
            // initialize is false, so the class is only located here and is not initialized until
            // a handle is first invoked.
            Class<?> collisionApi = Class.forName(
                    "com.bastegk.objanim.common.sculpt.SurfaceNetTerrainCollision",
                    false,
                    TreeSilhouetteShadowRenderer.class.getClassLoader());
            var lookup = MethodHandles.publicLookup();
            MethodHandle begin = lookup.findStatic(
                    collisionApi,
                    "beginTreeShadowReceiverBatch",
                    MethodType.methodType(Object.class, BlockGetter.class));
            MethodHandle sample = lookup.findStatic(
                    collisionApi,
                    "sampleTreeShadowReceiverColumn",
                    MethodType.methodType(
                            float.class,
                            Object.class,
                            BlockState.class,
                            int.class,
                            int.class,
                            int.class,
                            double.class,
                            double.class));
            MethodHandle end = lookup.findStatic(
                    collisionApi,
                    "endTreeShadowReceiverBatch",
                    MethodType.methodType(void.class, Object.class));
            OptionalBridgeState state = new OptionalBridgeState();

            // Returns null once the bridge is disabled, which makes the sampler lambda
            // short-circuit to NEGATIVE_INFINITY for the whole batch.
            SurfaceNetBatchFactory beginBatch = level -> {
                if (!state.enabled) return null;
                try {
                    return (Object) begin.invokeExact((BlockGetter) level);
                } catch (Throwable failure) {
                    state.disable(failure);
                    return null;
                }
            };
            // A failure mid-batch disables the bridge and returns NEGATIVE_INFINITY, so this
            // column and all later ones use vanilla collision instead.
            SurfaceNetColumnSampler sampleColumn = (batch, blockState, x, blockY, z, lx, lz) -> {
                if (!state.enabled || batch == null) return Float.NEGATIVE_INFINITY;
                try {
                    return (float) sample.invokeExact(
                            (Object) batch,
                            (BlockState) blockState,
                            (int) x,
                            (int) blockY,
                            (int) z,
                            (double) lx,
                            (double) lz);
                } catch (Throwable failure) {
                    state.disable(failure);
                    return Float.NEGATIVE_INFINITY;
                }
            };
            SurfaceNetBatchCloser endBatch = batch -> {
                if (!state.enabled || batch == null) return;
                try {
                    end.invokeExact((Object) batch);
                } catch (Throwable failure) {
                    state.disable(failure);
                }
            };
            return new OptionalSurfaceNetReceiver(beginBatch, sampleColumn, endBatch);
        } catch (ClassNotFoundException absent) {
            return new OptionalSurfaceNetReceiver(null, null, null);
        } catch (ReflectiveOperationException | LinkageError incompatible) {
            LOGGER.warn("OBJANIM SurfaceNet receiver API is incompatible; using vanilla collision", incompatible);
            return new OptionalSurfaceNetReceiver(null, null, null);
        }
    }

    /**
     * Bound once, when the class is initialized.
     */
    private static final OptionalSurfaceNetReceiver SURFACE_NET_RECEIVER =
            bindOptionalSurfaceNetReceiver();

    /**
     * Guards PAGES, activeBuild and the per-page invalidation fields that the chunk and terrain
     * callbacks change. Build sampling and GL calls run outside it, and their results are checked
     * again under the lock before being committed.
     */
    private static final Object PAGE_LOCK = new Object();
    private static final CollisionContext EMPTY_COLLISION_CONTEXT = CollisionContext.empty();
    private static final Map<Long, ShadowPageState> PAGES = new HashMap<>();
    /**
     * Holds GL deletions requested off the render thread; render drains up to 32 per frame.
     */
    private static final ConcurrentLinkedQueue<GpuDelete> GPU_DELETE_QUEUE = new ConcurrentLinkedQueue<>();
    /**
     * Scratch matrix reused for every page draw, so it may only be touched on the render thread.
     */
    private static final Matrix4f PAGE_MODEL_VIEW = new Matrix4f();

    /**
     * The shared ribbon vertex and index buffers, referenced by every page VAO. Zero means they
     * are not created yet.
     */
    private static int ribbonVertexBuffer;
    private static int ribbonIndexBuffer;
    /**
     * A native staging buffer reused for all instance uploads; it only grows, and cleanup frees
     * it.
     */
    private static FloatBuffer uploadBuffer;
    private static int uploadCapacityFloats;

    /**
     * The single in-progress page build, or null. Callbacks set it to null to discard a build
     * whose samples have become stale.
     */
    private static PendingPageBuild activeBuild;
    private static ClientLevel activeLevel;
    private static SunBin stableSunBin;
    /**
     * A change in tree size or top-down mode, or in the atlas id, bumps geometrySettingsRevision.
     * This makes every page stamp stale at once.
     */
    private static int geometrySettingsFingerprint;
    private static long geometrySettingsRevision = 1L;
    private static int lastAtlasTextureId;
    /**
     * Incremented once per rendered frame. It drives retry scheduling, lastSeenFrame and eviction,
     * and it goes back to 0 on level unload.
     */
    private static long frameId;
    private static boolean loggedInstancingFailure;

    /**
     * Statistics from the last frame, volatile so that getStats can read them from another thread.
     */
    private static volatile int lastVisiblePages;
    private static volatile int lastDrawCalls;
    private static volatile int lastInstances;
    private static volatile int lastPendingTrees;
    private static volatile int lastCachedPages;
    private static volatile long lastBuildNanos;

    private TreeSilhouetteShadowRenderer() {}

    public record ShadowStats(int visiblePages, int cachedPages, int drawCalls,
                              int instances, int pendingTrees, long buildNanos) {}

    /**
     * id packs the azimuth bin (bits 0-4), ratio bin (bits 5-11), a side-view flag (bit 12) and a
     * top-down flag (bit 13). Page stamps compare only this id, so two sun states with the same id
     * share geometry.
     */
    private record SunBin(int id, int azimuthBin, int ratioBin, int viewIndex,
                          float directionX, float directionZ, float projectionRatio,
                          boolean topDown) {}

    private record FrameSettings(float maxDistance, float treeSize,
                                 float opacity, float fadeStart,
                                 float fadeEnd, long geometryRevision, int atlasTextureId,
                                 boolean topDown) {}

    private record TreeSource(BlockPos position, TreePositionRegistry.TreeRenderData renderData) {}

    /**
     * A snapshot taken under the lock. beginBuild reads the registries from it outside the lock,
     * and the result is installed only if the stamp still matches.
     */
    private record PageBuildRequest(ShadowPageState page, BuildStamp stamp,
                                    List<ChunkSpatialIndex.ChunkTreeBucket> buckets,
                                    FrameSettings settings, SunBin sun) {}

    /**
     * The inputs that built geometry depends on. A page's stored stamp is compared field by field
     * with requestedStamp to decide whether the page is current.
     */
    private record BuildStamp(long contentSignature, long terrainRevision, long settingsRevision,
                              int sunBinId, int atlasTextureId) {}

    /**
     * extraBuffer exists so cleanup can queue the shared ribbon's two buffers in a single entry
     * with vao set to 0; zero fields are skipped on delete.
     */
    private record GpuDelete(int vao, int instanceBuffer, int extraBuffer) {}

    /**
     * expectedContentSignature and terrainRevision describe what the page should show now, and
     * stamp describes what its GPU data was built from. retryAtFrame at 0 means no retry is
     * scheduled.
     */
    private static final class ShadowPageState {
        final long key;
        final int pageX;
        final int pageZ;
        long expectedContentSignature;
        long terrainRevision;
        long lastSeenFrame;
        long retryAtFrame;
        int retryDelayFrames;
        List<ChunkSpatialIndex.ChunkTreeBucket> latestBuckets = List.of();
        Set<Long> receiverChunkKeys = Set.of();
        Set<Long> missingReceiverChunkKeys = Set.of();
        BuildStamp stamp;
        GpuPage gpu;

        ShadowPageState(long key, int pageX, int pageZ) {
            this.key = key;
            this.pageX = pageX;
            this.pageZ = pageZ;
        }

        /**
         * The page's minimum block corner; for example, page (-1, 1) starts at block (-64, 64).
         */
        int originX() { return pageX << PAGE_BLOCK_SHIFT; }
        int originZ() { return pageZ << PAGE_BLOCK_SHIFT; }

        /**
         * True only when the published GPU data matches every current input. drawPages draws only
         * pages that pass this check, so a stale page disappears until it is rebuilt.
         */
        boolean hasStrictlyCurrentGeometry(FrameSettings settings, SunBin sun) {
            return stamp != null
                    && stamp.contentSignature == expectedContentSignature
                    && stamp.terrainRevision == terrainRevision
                    && stamp.settingsRevision == settings.geometryRevision
                    && stamp.sunBinId == sun.id
                    && stamp.atlasTextureId == settings.atlasTextureId;
        }

        /**
         * A current page still needs a build once a scheduled retry is due, which is how pages
         * that sampled unloaded chunks get rebuilt. Any mismatch, or a null stamp, always needs a
         * build.
         */
        boolean needsBuild(FrameSettings settings, SunBin sun, long nowFrame) {
            if (stamp != null
                    && stamp.contentSignature == expectedContentSignature
                    && stamp.terrainRevision == terrainRevision
                    && stamp.settingsRevision == settings.geometryRevision
                    && stamp.sunBinId == sun.id
                    && stamp.atlasTextureId == settings.atlasTextureId) {
                return retryAtFrame > 0L && nowFrame >= retryAtFrame;
            }
            return true;
        }
    }

    /**
     * One VAO per page over the shared ribbon buffers plus a per-page instance buffer. It must be
     * created on the render thread after ensureSharedRibbon has succeeded, because it binds
     * ribbonVertexBuffer and ribbonIndexBuffer.
     */
    private static final class GpuPage {
        final int vao;
        final int instanceBuffer;
        /**
         * Starts at 64 instances and doubles in upload; for example, 150 instances grow it 64 to
         * 128 to 256.
         */
        int capacityInstances = 64;
        int instanceCount;
        AABB bounds;
        boolean closed;

        GpuPage() {
            int newVao = 0;
            int newInstanceBuffer = 0;
            try {
                newVao = GL30C.glGenVertexArrays();
                newInstanceBuffer = GL15C.glGenBuffers();

                GL30C.glBindVertexArray(newVao);
                GL15C.glBindBuffer(GL15C.GL_ARRAY_BUFFER, ribbonVertexBuffer);
                GL20C.glEnableVertexAttribArray(0);
                // Attribute 0 is the per-vertex ribbon position (3 floats, 12-byte stride), with
                // no divisor.
                GL20C.glVertexAttribPointer(0, 3, GL11C.GL_FLOAT, false, 3 * Float.BYTES, 0L);

                // The element buffer binding is recorded in the VAO while it is bound, so later
                // draws need only glBindVertexArray.
                GL15C.glBindBuffer(GL15C.GL_ELEMENT_ARRAY_BUFFER, ribbonIndexBuffer);
                GL15C.glBindBuffer(GL15C.GL_ARRAY_BUFFER, newInstanceBuffer);
                GL15C.glBufferData(GL15C.GL_ARRAY_BUFFER,
                        (long) capacityInstances * INSTANCE_STRIDE,
                        GL15C.GL_DYNAMIC_DRAW);

                // Attributes 1 to 7 each read one vec4 at byte offset (attribute - 1) * 16 within
                // a 112-byte record. Divisor 1 advances them once per instance instead of per
                // vertex.
                for (int attribute = 1; attribute <= 7; attribute++) {
                    GL20C.glEnableVertexAttribArray(attribute);
                    GL20C.glVertexAttribPointer(attribute, 4, GL11C.GL_FLOAT, false,
                            INSTANCE_STRIDE, (long) (attribute - 1) * 4L * Float.BYTES);
                    setVertexAttribDivisor(attribute, 1);
                }
            } catch (RuntimeException | Error failure) {
                if (newVao != 0) GL30C.glDeleteVertexArrays(newVao);
                if (newInstanceBuffer != 0) GL15C.glDeleteBuffers(newInstanceBuffer);
                throw failure;
            } finally {
                // The VAO is unbound before the array buffer, so unbinding GL_ARRAY_BUFFER cannot
                // change the VAO's recorded state.
                GL30C.glBindVertexArray(0);
                GL15C.glBindBuffer(GL15C.GL_ARRAY_BUFFER, 0);
            }
            this.vao = newVao;
            this.instanceBuffer = newInstanceBuffer;
        }

        /**
         * Reallocates the whole buffer on each upload and then writes the first count records.
         * Records past the count keep undefined contents but are never drawn, because
         * instanceCount limits the draw. A count of 0 reallocates the buffer and stores no data.
         */
        void upload(float[] values, int count, AABB newBounds) {
            int requiredFloats = Math.max(0, count) * INSTANCE_FLOATS;
            while (capacityInstances < count) capacityInstances <<= 1;

            GL15C.glBindBuffer(GL15C.GL_ARRAY_BUFFER, instanceBuffer);
            GL15C.glBufferData(GL15C.GL_ARRAY_BUFFER,
                    (long) capacityInstances * INSTANCE_STRIDE,
                    GL15C.GL_DYNAMIC_DRAW);
            if (requiredFloats > 0) {
                FloatBuffer upload = acquireUploadBuffer(requiredFloats);
                upload.put(values, 0, requiredFloats).flip();
                GL15C.glBufferSubData(GL15C.GL_ARRAY_BUFFER, 0L, upload);
            }
            instanceCount = count;
            bounds = newBounds;
        }

        /**
         * Idempotent; the closed flag also tells publishCompletedBuild and drawPages to treat this
         * page's GPU data as gone.
         */
        void close() {
            if (closed) return;
            closed = true;
            scheduleDelete(new GpuDelete(vao, instanceBuffer, 0));
        }
    }

    /**
     * Per-tree values computed once in beginTree and then read by every sampleNextReceiver and
     * finishTree call for that tree. receiverCursor runs from 0 to 39.
     */
    private static final class ActiveTreeSample {
        double centerX;
        double centerZ;
        float treeBottomY;
        float treeHeight;
        float u0, v0, uScale, vScale;
        float projectionDirectionX, projectionDirectionZ;
        float lateralX, lateralZ;
        float halfWidth;
        float shadowLength;
        float startOffset;
        float capFade;
        int receiverCursor;
    }

    /**
     * One page build that is resumable across frames: sources are consumed by sourceCursor, a
     * partly sampled tree stays in activeTree, and finished trees are appended to instances.
     */
    private static final class PendingPageBuild {
        final long pageKey;
        final int pageX;
        final int pageZ;
        final int pageOriginX;
        final int pageOriginZ;
        final BuildStamp stamp;
        final SunBin sun;
        final FrameSettings settings;
        final TreeSource[] sources;
        final float[] instances;
        /**
         * Reused for each tree; heights are written by receiver index and read by finishTree only
         * after all 39 are filled.
         */
        final float[] scratchHeights = new float[RECEIVER_HEIGHT_COUNT];
        final ActiveTreeSample activeTree = new ActiveTreeSample();
        final BlockPos.MutableBlockPos receiverPos = new BlockPos.MutableBlockPos();
        /**
         * Every receiver chunk touched, loaded or not, and separately those found unloaded. They
         * are published onto the page so terrain and chunk callbacks can find the pages that
         * depend on a chunk.
         */
        final Set<Long> receiverChunkKeys = new HashSet<>();
        final Set<Long> missingReceiverChunkKeys = new HashSet<>();
        int sourceCursor;
        int instanceCount;
        boolean treeActive;
        boolean missingReceiverChunk;
        /**
         * Running bounds over all accepted instances, starting inverted so the first finished tree
         * sets them. bounds() returns null if no tree was accepted.
         */
        double minX = Double.POSITIVE_INFINITY;
        double minY = Double.POSITIVE_INFINITY;
        double minZ = Double.POSITIVE_INFINITY;
        double maxX = Double.NEGATIVE_INFINITY;
        double maxY = Double.NEGATIVE_INFINITY;
        double maxZ = Double.NEGATIVE_INFINITY;

        PendingPageBuild(ShadowPageState page, BuildStamp stamp, SunBin sun,
                         FrameSettings settings, TreeSource[] sources) {
            this.pageKey = page.key;
            this.pageX = page.pageX;
            this.pageZ = page.pageZ;
            this.pageOriginX = page.originX();
            this.pageOriginZ = page.originZ();
            this.stamp = stamp;
            this.sun = sun;
            this.settings = settings;
            this.sources = sources;
            // Each source adds at most one instance, so this array never overflows; the minimum of
            // one record keeps it non-empty when there are no sources.
            this.instances = new float[Math.max(1, sources.length) * INSTANCE_FLOATS];
        }

        /**
         * A tree whose sampling is partly done counts as one remaining tree in addition to those
         * not yet begun.
         */
        int remainingTrees() {
            return Math.max(0, sources.length - sourceCursor) + (treeActive ? 1 : 0);
        }

        /**
         * Samples one receiver per loop pass until all trees are done or the budget runs out. It
         * returns true only when every source has been consumed and no tree is mid-sample.
         */
        boolean process(ClientLevel level) {
            long started = System.nanoTime();
            Object surfaceNetBatch = SURFACE_NET_RECEIVER.begin(level);
            int advancedTrees = treeActive ? 1 : 0;
            int sampledReceivers = 0;
            try {
                // The sampledReceivers <= 0 clause guarantees at least one sample per call even if
                // the time budget is already spent, so the build always moves forward.
                while ((treeActive || sourceCursor < sources.length)
                        && (sampledReceivers <= 0 || System.nanoTime() - started < BUILD_BUDGET_NANOS)) {
                    if (!treeActive) {
                        // Caps trees begun per call; continuing a tree counts as one. Trees
                        // rejected by beginTree also count, so a page of rejected trees still
                        // yields to the next frame.
                        if (advancedTrees >= MAX_TREES_SAMPLED_PER_FRAME) break;
                        treeActive = beginTree(sources[sourceCursor++]);
                        advancedTrees++;
                        if (!treeActive) continue;
                    }
                    sampleNextReceiver(level, surfaceNetBatch);
                    sampledReceivers++;
                    if (activeTree.receiverCursor >= RECEIVER_HEIGHT_COUNT) {
                        finishTree();
                        treeActive = false;
                    }
                }
            } finally {
                SURFACE_NET_RECEIVER.end(surfaceNetBatch);
            }
            // Overwritten by advanceOnePageBuild when the build completes in this same call.
            lastBuildNanos = System.nanoTime() - started;
            return sourceCursor >= sources.length && !treeActive;
        }

        /**
         * Computes the ribbon placement and atlas region for one tree. It returns false, and emits
         * no instance, when the tree has no usable profile, the required atlas region is missing,
         * or the sun is overhead while footprint mode is off.
         */
        private boolean beginTree(TreeSource source) {
            TreePositionRegistry.TreeRenderData data = source.renderData;
            TreeGhostChunkBuilder.TreeSilhouetteProfile profile =
                    TreeGhostChunkBuilder.getTreeSilhouetteProfile(data);
            if (profile == null || profile.height() <= 0.01F) return false;

            boolean objMode = data.renderMode == TreePositionRegistry.TreeRenderMode.OBJ;
            // The atlas key combines the wood type and variant, matching how regions are looked up
            // in both atlases.
            String atlasKey = data.woodType.toLowerCase() + "_" + data.variantId;
            // OBJ-mode trees are centered in their block and rotated by a yaw derived from their
            // position; other trees use identity rotation.
            double baseOffset = objMode ? 0.5D : 0.0D;
            int yawCode = objMode ? TreeInstanceTransform.yawCode(source.position) : 0;
            float yawCos = objMode ? TreeInstanceTransform.yawCosine(yawCode) : 1.0F;
            float yawSin = objMode ? TreeInstanceTransform.yawSine(yawCode) : 0.0F;

            // Rotates the profile's horizontal center offset by the tree's yaw before adding it to
            // the block position.
            float rotatedCenterX = profile.centerOffsetX() * yawCos - profile.centerOffsetZ() * yawSin;
            float rotatedCenterZ = profile.centerOffsetX() * yawSin + profile.centerOffsetZ() * yawCos;
            double centerX = source.position.getX() + baseOffset + rotatedCenterX;
            double centerZ = source.position.getZ() + baseOffset + rotatedCenterZ;
            float treeBottomY = source.position.getY() + profile.bottomOffset();
            float u0, v0, uScale, vScale, halfWidth, shadowLength, startOffset;
            float projectionDirectionX, projectionDirectionZ, capFade;

            if (settings.topDown) {
                TreeShadowFootprintAtlas.AtlasRegion footprint =
                        TreeShadowFootprintAtlas.getRegion(atlasKey, objMode);
                if (footprint == null) return false;
                u0 = footprint.u0();
                v0 = footprint.v0();
                uScale = footprint.scaleU();
                vScale = footprint.scaleV();
                // Top-down footprint: the ribbon runs along the tree's yaw axis across the full X
                // extent, from -halfLength to +halfLength, with Z as its half width. The cap fade
                // is not needed and stays at 1.
                float halfLength = clamp(profile.halfExtentX() * settings.treeSize, 0.35F, 24.0F);
                halfWidth = clamp(profile.halfExtentZ() * settings.treeSize, 0.35F, MAX_HALF_WIDTH);
                shadowLength = halfLength * 2.0F;
                startOffset = -halfLength;
                projectionDirectionX = yawCos;
                projectionDirectionZ = yawSin;
                capFade = 1.0F;
                float crownShift = profile.height() * sun.projectionRatio * 0.45F;
                centerX += sun.directionX * crownShift;
                centerZ += sun.directionZ * crownShift;
            } else {
                // With an overhead sun but footprint mode off (atlas not built), no side shadow is
                // drawn either.
                if (sun.topDown) return false;
                // Rotates the sun direction into the tree's local frame. If local X dominates, the
                // side view with index 2 is used, otherwise index 0; the other view is the
                // fallback when the chosen region is missing.
                float localProjectionX = yawCos * sun.directionX + yawSin * sun.directionZ;
                float localProjectionZ = -yawSin * sun.directionX + yawCos * sun.directionZ;
                int localViewIndex = Math.abs(localProjectionX) >= Math.abs(localProjectionZ) ? 2 : 0;
                ImpostorTextureAtlas.AtlasRegion region =
                        ImpostorTextureAtlas.getRegion(atlasKey, localViewIndex, objMode);
                if (region == null) {
                    int fallbackView = localViewIndex == 2 ? 0 : 2;
                    region = ImpostorTextureAtlas.getRegion(atlasKey, fallbackView, objMode);
                }
                if (region == null) return false;
                u0 = region.u0();
                v0 = region.v0();
                uScale = region.scaleU();
                vScale = region.scaleV();
                // halfWidth follows the tree's height times the region's aspect ratio times tree
                // size, clamped to 0.35 to 18. For example, height 10, aspect 0.6 and size 1.0
                // give 3.0.
                halfWidth = clamp(profile.height() * Math.max(0.05F, region.aspectRatio())
                        * 0.5F * settings.treeSize, 0.35F, MAX_HALF_WIDTH);
                // Continuing the example with ratio 1.0: raw projection is 10, minimum depth is
                // max(0.75, 1.95) = 1.95, and requested length is 10 + 1.05 = 11.05, so
                // shadowLength is 11.05.
                float rawProjection = profile.height() * sun.projectionRatio;
                float minimumDepth = Math.max(0.75F, halfWidth * 0.65F);
                float requestedLength = Math.max(minimumDepth, rawProjection + halfWidth * 0.35F);
                shadowLength = Math.min(MAX_PROJECTION_LENGTH, requestedLength);
                // Lengths over 48 are cut off, and the cap fades by the overshoot over 72 (18 *
                // 4), never below 0.22. For example, a requested 60 gives 1 - 12/72 = 0.833.
                capFade = requestedLength <= MAX_PROJECTION_LENGTH ? 1.0F
                        : clamp(1.0F - (requestedLength - MAX_PROJECTION_LENGTH)
                        / (MAX_HALF_WIDTH * MAX_PROJECTION_RATIO), 0.22F, 1.0F);
                // The ribbon starts slightly behind the trunk. In the example, startOffset is
                // -min(1.95, 3.09) = -1.95.
                startOffset = -Math.min(halfWidth * 0.65F, shadowLength * 0.28F);
                projectionDirectionX = sun.directionX;
                projectionDirectionZ = sun.directionZ;
                // Flips U by moving u0 to the far edge and negating the scale, so the silhouette
                // faces the projection side for the chosen view.
                boolean mirrorU = (localViewIndex == 2 && localProjectionX < 0.0F)
                        || (localViewIndex == 0 && localProjectionZ > 0.0F);
                if (mirrorU) {
                    u0 += uScale;
                    uScale = -uScale;
                }
            }

            activeTree.centerX = centerX;
            activeTree.centerZ = centerZ;
            activeTree.treeBottomY = treeBottomY;
            activeTree.treeHeight = profile.height();
            activeTree.u0 = u0;
            activeTree.v0 = v0;
            activeTree.uScale = uScale;
            activeTree.vScale = vScale;
            activeTree.projectionDirectionX = projectionDirectionX;
            activeTree.projectionDirectionZ = projectionDirectionZ;
            // The lateral axis is the projection direction rotated 90 degrees in XZ; the ribbon
            // columns sit at -1, 0 and +1 times halfWidth along it.
            activeTree.lateralX = -projectionDirectionZ;
            activeTree.lateralZ = projectionDirectionX;
            activeTree.halfWidth = halfWidth;
            activeTree.shadowLength = shadowLength;
            activeTree.startOffset = startOffset;
            activeTree.capFade = capFade;
            activeTree.receiverCursor = 0;
            return true;
        }

        /**
         * Maps the next receiver index to its ribbon vertex and samples the world there. Row and
         * column follow the same layout as the shared vertex buffer and as finishTree's bounds
         * loop.
         */
        private void sampleNextReceiver(ClientLevel level, Object surfaceNetBatch) {
            ActiveTreeSample tree = activeTree;
            int receiver = tree.receiverCursor++;
            // Index to grid position; for example, receiver 20 is row 6 and column 2, giving t =
            // 0.5 and sideSign = +1.
            int row = receiver / RIBBON_COLUMNS;
            int column = receiver - row * RIBBON_COLUMNS;
            float t = row / (float) (RIBBON_ROWS - 1);
            float along = tree.startOffset + tree.shadowLength * t;
            float across = column / (float) (RIBBON_COLUMNS - 1);
            float sideSign = across * 2.0F - 1.0F;
            double sampleX = tree.centerX
                    + tree.projectionDirectionX * along
                    + tree.lateralX * sideSign * tree.halfWidth;
            double sampleZ = tree.centerZ
                    + tree.projectionDirectionZ * along
                    + tree.lateralZ * sideSign * tree.halfWidth;
            // In side mode the ceiling rises along the ribbon with t, so the far end may land on
            // terrain up to crown height; at t = 0.5 the ceiling is bottom + height/2 + 0.4. In
            // top-down mode the full tree height is used everywhere.
            float receiverCeiling = settings.topDown
                    ? tree.treeBottomY + tree.treeHeight + 0.4F
                    : tree.treeBottomY + tree.treeHeight * t + 0.4F;
            scratchHeights[receiver] = findReceiverHeight(level, sampleX, sampleZ, receiverCeiling, this, surfaceNetBatch);
        }

        /**
         * Turns the 39 sampled heights into one instance, or drops the tree if no cell is usable
         * after validation and encoding.
         */
        private void finishTree() {
            ActiveTreeSample tree = activeTree;
            float[] heights = scratchHeights;
            // The mask is built before the gaps are filled, so cells with a missing corner stay
            // disabled even though their corners get replacement heights.
            int cellMask = computeValidCellMask(heights);
            if (cellMask == 0) return;
            // Every height must be finite before packing and bounds; missing ones borrow a nearby
            // finite sample, or the bias-lifted tree bottom if none exists.
            fillInvalidReceiverHeights(heights, tree.treeBottomY + RECEIVER_BIAS);
            // The base depends only on vertices of valid cells, and cells with a corner outside
            // the byte range are then dropped too.
            float heightBase = selectReceiverHeightBase(heights, cellMask);
            cellMask = maskUnencodableReceiverCells(heights, cellMask, heightBase);
            if (cellMask == 0) return;

            int cursor = instanceCount * INSTANCE_FLOATS;
            // Stored relative to the page origin, which keeps values small; drawPages translates
            // each page's model-view matrix back to that origin.
            instances[cursor] = (float) (tree.centerX - pageOriginX);
            instances[cursor + 1] = (float) (tree.centerZ - pageOriginZ);
            instances[cursor + 2] = tree.capFade;
            // top-down ownership is encoded in the sign of length; this slot stores the height mask
            instances[cursor + 3] = cellMask;
            instances[cursor + 4] = tree.u0;
            instances[cursor + 5] = tree.v0;
            instances[cursor + 6] = tree.uScale;
            instances[cursor + 7] = tree.vScale;
            instances[cursor + 8] = tree.projectionDirectionX;
            instances[cursor + 9] = tree.projectionDirectionZ;
            instances[cursor + 10] = tree.halfWidth;
            // In top-down mode the sign of the length carries the footprint flag, since slot 3
            // already holds the mask.
            instances[cursor + 11] = settings.topDown ? -tree.shadowLength : tree.shadowLength;
            packReceiverHeights(heights, heightBase, instances, cursor + 12);
            instanceCount++;

            // Repeats the placement math of sampleNextReceiver to extend the page bounds with
            // every ribbon vertex at its filled height.
            for (int row = 0; row < RIBBON_ROWS; row++) {
                float t = row / (float) (RIBBON_ROWS - 1);
                float along = tree.startOffset + tree.shadowLength * t;
                for (int column = 0; column < RIBBON_COLUMNS; column++) {
                    float across = column / (float) (RIBBON_COLUMNS - 1);
                    float sideSign = across * 2.0F - 1.0F;
                    double worldX = tree.centerX
                            + tree.projectionDirectionX * along
                            + tree.lateralX * sideSign * tree.halfWidth;
                    double worldZ = tree.centerZ
                            + tree.projectionDirectionZ * along
                            + tree.lateralZ * sideSign * tree.halfWidth;
                    float y = heights[row * RIBBON_COLUMNS + column];
                    minX = Math.min(minX, worldX); maxX = Math.max(maxX, worldX);
                    minY = Math.min(minY, y);      maxY = Math.max(maxY, y);
                    minZ = Math.min(minZ, worldZ); maxZ = Math.max(maxZ, worldZ);
                }
            }
        }

        /**
         * The padding keeps culling from clipping the ribbon edges; Y gets a little more padding
         * on top than below.
         */
        AABB bounds() {
            if (instanceCount == 0 || !Double.isFinite(minX)) return null;
            return new AABB(minX - 0.05D, minY - 0.05D, minZ - 0.05D,
                    maxX + 0.05D, maxY + 0.12D, maxZ + 0.05D);
        }
    }

    /**
     * Uses the current RenderSystem model-view matrix, copied so later changes to it do not affect
     * this call.
     */
    public static void render(Vec3 cameraPosition, Matrix4f projection, Frustum frustum) {
        render(new Matrix4f(RenderSystem.getModelViewMatrix()), projection, cameraPosition, frustum);
    }

    /**
     * Renders only when the given level is the current client level.
     */
    public static void render(ClientLevel level, Vec3 cameraPosition, Matrix4f modelView,
                              Matrix4f projection, Frustum frustum) {
        // Skips rendering for a level other than the one the client currently shows.
        if (level == null || level != net.minecraft.client.Minecraft.getInstance().level) return;
        render(modelView, projection, cameraPosition, frustum);
    }

    public static void render(Matrix4f modelView, Matrix4f projection, Vec3 cameraPosition, Frustum frustum) {
        // All GL work here requires the render thread; the other overloads also end here.
        if (!RenderSystem.isOnRenderThread() || modelView == null || projection == null || cameraPosition == null) return;
        // Frees up to 32 GL objects queued from other threads before any new allocation this
        // frame.
        processGpuDeletes(32);

        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel level = minecraft.level;
        // When shadows are disabled, frame stats are reset, but cached pages and any pending build
        // are kept.
        if (level == null || minecraft.player == null
                || !ClientConfig.safe(ClientConfig.ENABLE_BLOB_SHADOWS, true)
                || !ClientConfig.safe(ClientConfig.ENABLE_TREE_SHADOWS, true)
                || !SunShadowSystem.areShadowsEnabled()) {
            resetFrameStats();
            return;
        }

        // Logs the missing instancing support once. The flag is cleared after a supported frame,
        // so a later loss would be logged again.
        if (!supportsInstancing()) {
            if (!loggedInstancingFailure) {
                loggedInstancingFailure = true;
                LOGGER.warn("Tree silhouette instancing is unavailable; pass disabled");
            }
            resetFrameStats();
            return;
        }
        loggedInstancingFailure = false;

        // The impostor atlas is required even in footprint mode; without it nothing is drawn.
        ImpostorTextureAtlas.buildIfNeeded();
        int atlasTextureId = ImpostorTextureAtlas.getAtlasTextureId();
        if (!ImpostorTextureAtlas.isBuilt() || atlasTextureId == 0
                || ImpostorTextureAtlas.getAtlasTexture() == null) {
            resetFrameStats();
            return;
        }
        TreeShadowFootprintAtlas.buildIfNeeded();

        // The ribbon buffers are created lazily here, before any GpuPage can need them.
        ShaderInstance shader = TreeCutoutShaders.getSilhouetteShadow();
        if (shader == null || !ensureSharedRibbon()) {
            resetFrameStats();
            return;
        }

        // Incremented before the pages are collected, so lastSeenFrame and retry checks in this
        // frame use the new value.
        frameId++;
        SunBin sun = updateStableSunBin();
        // Footprint mode needs both an overhead sun bin and a ready footprint atlas. Switching
        // atlas id or mode bumps the geometry revision inside readFrameSettings.
        boolean useTopFootprint = sun.topDown
                && TreeShadowFootprintAtlas.isBuilt()
                && TreeShadowFootprintAtlas.getAtlasTexture() != null
                && TreeShadowFootprintAtlas.getAtlasTextureId() != 0;
        int selectedAtlasTextureId = useTopFootprint
                ? TreeShadowFootprintAtlas.getAtlasTextureId()
                : atlasTextureId;
        FrameSettings settings = readFrameSettings(
                minecraft, selectedAtlasTextureId, useTopFootprint);
        List<ShadowPageState> candidates = collectCandidatePages(cameraPosition, settings, sun);

        // Building happens before drawing, so a page finished this frame is drawn this frame.
        // Eviction comes last and never removes this frame's candidates.
        advanceOnePageBuild(level, candidates, cameraPosition, settings, sun);
        drawPages(shader, candidates, modelView, projection, cameraPosition, frustum, settings, sun);
        evictColdPages(candidates);
    }

    /**
     * Invalidates the page that holds casters in the unloaded chunk, and every page whose
     * receivers sampled it or found it missing. The GPU objects of those pages are closed after
     * the lock is released.
     */
    public static void onChunkUnload(int chunkX, int chunkZ) {
        long casterPageKey = pageKey(chunkX >> PAGE_CHUNK_SHIFT, chunkZ >> PAGE_CHUNK_SHIFT);
        long unloadedChunkKey = receiverChunkKey(chunkX, chunkZ);
        List<GpuPage> detachedPages = new ArrayList<>();
        synchronized (PAGE_LOCK) {
            for (ShadowPageState page : PAGES.values()) {
                boolean ownsCasters = page.key == casterPageKey;
                // Pages that sampled (or failed to sample) receiver heights in the unloaded chunk
                // are invalidated as well.
                boolean ownsReceivers = page.receiverChunkKeys.contains(unloadedChunkKey)
                        || page.missingReceiverChunkKeys.contains(unloadedChunkKey);
                if (!ownsCasters && !ownsReceivers) continue;
                if (page.gpu != null) detachedPages.add(page.gpu);
                page.gpu = null;
                page.stamp = null;
                page.receiverChunkKeys = Set.of();
                page.missingReceiverChunkKeys = Set.of();
                // Clears any retry: the null stamp already forces a rebuild.
                page.retryAtFrame = 0L;
                page.retryDelayFrames = 0;
            }
            // Discards the active build if it belongs to an invalidated page or has touched the
            // chunk.
            if (activeBuild != null
                    && (activeBuild.pageKey == casterPageKey
                    || activeBuild.receiverChunkKeys.contains(unloadedChunkKey)
                    || activeBuild.missingReceiverChunkKeys.contains(unloadedChunkKey))) {
                activeBuild = null;
            }
            lastCachedPages = PAGES.size();
        }
        for (GpuPage detached : detachedPages) detached.close();
    }

    /** Invalidates the page that owns the changed tree chunk. */
    public static void onTreeChunkChanged(int chunkX, int chunkZ) {
        // Only the page holding the changed chunk's casters is affected; receiver-only pages are
        // handled by onTerrainChanged.
        long key = pageKey(chunkX >> PAGE_CHUNK_SHIFT, chunkZ >> PAGE_CHUNK_SHIFT);
        synchronized (PAGE_LOCK) {
            ShadowPageState page = PAGES.get(key);
            if (page == null) return;
            page.stamp = null;
            page.retryAtFrame = 0L;
            page.retryDelayFrames = 0;
            if (activeBuild != null && activeBuild.pageKey == key) activeBuild = null;
        }
    }

    /** Rebuilds pages that borrowed height data from the changed 16×16 receiver chunk. */
    public static void onTerrainChanged(BlockPos position) {
        if (position == null) return;
        // receiverChunkKeys also holds chunks that were missing at sample time, because
        // findReceiverHeight records each key before it checks the load state.
        long changedChunkKey = receiverChunkKey(position.getX() >> 4, position.getZ() >> 4);
        synchronized (PAGE_LOCK) {
            PendingPageBuild building = activeBuild;
            // A page is affected if its published samples, or the active build for that page,
            // touched the chunk.
            boolean activeAffected = building != null
                    && building.receiverChunkKeys.contains(changedChunkKey);
            for (ShadowPageState page : PAGES.values()) {
                boolean publishedAffected = page.receiverChunkKeys.contains(changedChunkKey);
                boolean buildingAffected = activeAffected && building.pageKey == page.key;
                if (!publishedAffected && !buildingAffected) continue;
                // Bumping the revision makes requestedStamp differ from the stored stamp, so the
                // page rebuilds while its stale geometry stops drawing.
                page.terrainRevision++;
                page.retryAtFrame = 0L;
            }
            // A terrain edit can complete while this one-page-per-frame builder is copying samples.
            // Discard that snapshot so all receiver reads belong to one terrain revision.
            if (activeAffected) activeBuild = null;
        }
    }

    /** Schedules an immediate retry for pages that were missing the loaded receiver chunk. */
    public static void onReceiverChunkLoad(int chunkX, int chunkZ) {
        long loadedChunkKey = receiverChunkKey(chunkX, chunkZ);
        synchronized (PAGE_LOCK) {
            for (ShadowPageState page : PAGES.values()) {
                if (!page.missingReceiverChunkKeys.contains(loadedChunkKey)) continue;
                // Sets the retry to the current frame so needsBuild fires on the next check.
                // max(1, ...) is needed because 0 means no retry is scheduled.
                page.retryAtFrame = Math.max(1L, frameId);
                page.retryDelayFrames = 0;
            }
            // An active build that saw this chunk as missing is dropped, and its owner is told to
            // retry with the loaded chunk.
            if (activeBuild != null && activeBuild.missingReceiverChunkKeys.contains(loadedChunkKey)) {
                ShadowPageState owner = PAGES.get(activeBuild.pageKey);
                if (owner != null) owner.retryAtFrame = Math.max(1L, frameId);
                activeBuild = null;
            }
        }
    }

    /**
     * Drops all pages and resets the sun bin and frame counter. The shared ribbon and upload
     * buffers are kept for the next level; cleanup releases those.
     */
    public static void onLevelUnload() {
        List<GpuPage> pages = new ArrayList<>();
        synchronized (PAGE_LOCK) {
            for (ShadowPageState page : PAGES.values()) {
                if (page.gpu != null) pages.add(page.gpu);
            }
            PAGES.clear();
            activeBuild = null;
            activeLevel = null;
            stableSunBin = null;
            frameId = 0L;
            lastCachedPages = 0;
        }
        for (GpuPage page : pages) page.close();
        resetFrameStats();
    }

    public static void cleanup() {
        onLevelUnload();
        if (ribbonVertexBuffer != 0 || ribbonIndexBuffer != 0) {
            // Both shared buffers go in one delete entry, in the instance and extra slots, with no
            // VAO.
            scheduleDelete(new GpuDelete(0, ribbonVertexBuffer, ribbonIndexBuffer));
            ribbonVertexBuffer = 0;
            ribbonIndexBuffer = 0;
        }
        if (uploadBuffer != null) {
            MemoryUtil.memFree(uploadBuffer);
            uploadBuffer = null;
            uploadCapacityFloats = 0;
        }
        // Shader, atlas and queued GL deletes are released only on the render thread; off it, the
        // ribbon deletion stays queued until a later render drains it.
        if (RenderSystem.isOnRenderThread()) {
            TreeCutoutShaders.cleanupSilhouetteShadow();
            TreeShadowFootprintAtlas.cleanup();
            processGpuDeletes(Integer.MAX_VALUE);
        }
        // Resetting the fingerprint and atlas id makes the first later frame bump the revision
        // again.
        geometrySettingsFingerprint = 0;
        geometrySettingsRevision = 1L;
        lastAtlasTextureId = 0;
        loggedInstancingFailure = false;
    }

    public static ShadowStats getStats() {
        return new ShadowStats(lastVisiblePages, lastCachedPages, lastDrawCalls,
                lastInstances, lastPendingTrees, lastBuildNanos);
    }

    /**
     * buildNanos is shown in microseconds.
     */
    public static String getDebugStats() {
        ShadowStats stats = getStats();
        return String.format("TreeShadows: %d instances, %d/%d pages, %d draws, pending=%d, build=%dus, atlas=%s",
                stats.instances, stats.visiblePages, stats.cachedPages,
                stats.drawCalls, stats.pendingTrees, stats.buildNanos / 1_000L,
                TreeShadowFootprintAtlas.getDebugStatus());
    }

    /**
     * Derives per-frame draw settings and bumps geometrySettingsRevision when any input that
     * changes built geometry differs from the previous frame.
     */
    private static FrameSettings readFrameSettings(Minecraft minecraft, int atlasTextureId,
                                                   boolean topDown) {
        int configuredDistance = ClientConfig.safeInt(ClientConfig.SHADOW_MAX_DISTANCE, 64);
        // For example, a configured 64 with render distance 12 (192 blocks) gives maxDistance 64;
        // the result is never below 16.
        int viewDistance = Math.max(2, minecraft.options.renderDistance().get()) * 16;
        float maxDistance = Math.max(16.0F, Math.min(configuredDistance, viewDistance));
        float treeSize = clamp((float) ClientConfig.safeDouble(ClientConfig.TREE_SHADOW_SIZE, 1.02D), 0.5F, 3.0F);
        float intensity = clamp((float) ClientConfig.safeDouble(ClientConfig.SHADOW_INTENSITY, 0.4D), 0.0F, 1.0F);
        Vector3f sun = SunShadowSystem.getSunDirection();
        // Opacity fades in as the sun's Y rises from 0.05 to 0.2 and is 0 below that, which makes
        // drawPages skip drawing at night.
        float daylight = smoothstep(0.05F, 0.2F, sun.y);
        float opacity = intensity * daylight * 0.72F;
        // The fade band is a quarter of the distance, clamped to 8 to 32; at 64 this gives a fade
        // from 48 to 64.
        float fadeBand = clamp(maxDistance * 0.25F, 8.0F, 32.0F);

        // Only tree size and top-down mode affect geometry; opacity and distance apply at draw
        // time without rebuilding.
        int fingerprint = 31 * Float.floatToIntBits(treeSize) + (topDown ? 1 : 0);
        if (fingerprint != geometrySettingsFingerprint
                || atlasTextureId != lastAtlasTextureId) {
            geometrySettingsFingerprint = fingerprint;
            lastAtlasTextureId = atlasTextureId;
            geometrySettingsRevision++;
        }
        return new FrameSettings(maxDistance, treeSize, opacity,
                Math.max(0.0F, maxDistance - fadeBand), maxDistance,
                geometrySettingsRevision, atlasTextureId, topDown);
    }

    /**
     * Snaps the sun to an azimuth bin and a projection-ratio bin with hysteresis. The same SunBin
     * instance is returned until its id changes, so pages are rebuilt only when the bin really
     * moves.
     */
    private static SunBin updateStableSunBin() {
        Vector3f source = SunShadowSystem.getSunDirection();
        float sunX = source.x;
        // Sun Y is floored at 0.05 here, and the ratio below divides by at least 0.12, so a low or
        // set sun cannot push the ratio past its clamp through division.
        float sunY = Math.max(0.05F, source.y);
        float sunZ = source.z;
        float horizontal = (float) Math.sqrt(sunX * sunX + sunZ * sunZ);
        float targetAngle;
        // With an almost vertical sun the azimuth is undefined, so the current bin's angle is
        // kept, or 0 is used on the first frame.
        if (horizontal < 0.015F && stableSunBin != null) {
            targetAngle = (float) Math.atan2(stableSunBin.directionZ, stableSunBin.directionX);
        } else if (horizontal < 0.015F) {
            targetAngle = 0.0F;
        } else {
            // The shadow points away from the sun, hence the negated horizontal components.
            targetAngle = (float) Math.atan2(-sunZ / horizontal, -sunX / horizontal);
        }

        int azimuthBin;
        if (stableSunBin == null) {
            azimuthBin = wrapBin(Math.round(targetAngle / AZIMUTH_STEP), AZIMUTH_BINS);
        } else {
            float currentAngle = stableSunBin.azimuthBin * AZIMUTH_STEP;
            float angularDelta = wrapAngle(targetAngle - currentAngle);
            // The bin changes only when the target angle is more than the hysteresis away from the
            // current bin's center; wrapAngle keeps that difference within plus or minus pi.
            azimuthBin = Math.abs(angularDelta) > AZIMUTH_HYSTERESIS
                    ? wrapBin(Math.round(targetAngle / AZIMUTH_STEP), AZIMUTH_BINS)
                    : stableSunBin.azimuthBin;
        }

        // For example, sun direction (0.6, 0.5, 0) gives horizontal 0.6 and ratio 1.2, so ratio
        // bin 6; its angle atan2(0, -1) = pi gives azimuth bin 8.
        float targetRatio = clamp(horizontal / Math.max(0.12F, sunY),
                0.0F, MAX_PROJECTION_RATIO);
        int ratioBin;
        if (stableSunBin == null) {
            ratioBin = Math.round(targetRatio / PROJECTION_RATIO_STEP);
        } else {
            float currentRatio = stableSunBin.ratioBin * PROJECTION_RATIO_STEP;
            ratioBin = Math.abs(targetRatio - currentRatio) > PROJECTION_RATIO_HYSTERESIS
                    ? Math.round(targetRatio / PROJECTION_RATIO_STEP)
                    : stableSunBin.ratioBin;
        }
        // Limits the ratio bin to 0..20, that is ratio 4.0 / 0.2.
        ratioBin = Math.max(0, Math.min(
                Math.round(MAX_PROJECTION_RATIO / PROJECTION_RATIO_STEP), ratioBin));
        float quantizedAngle = azimuthBin * AZIMUTH_STEP;
        float directionX = (float) Math.cos(quantizedAngle);
        float directionZ = (float) Math.sin(quantizedAngle);
        // In the example, the direction is (-1, 0), X dominates and the view index is 2, so id = 8
        // | 6 << 5 | 1 << 12 = 4296. Any overhead bin gets id 8192.
        int viewIndex = Math.abs(directionX) >= Math.abs(directionZ) ? 2 : 0;

        // With the sun effectively overhead the azimuth is meaningless, so every overhead
        // orientation shares one fixed direction and view.
        boolean topDown = ratioBin == 0;
        if (topDown) {
            directionX = 1.0F;
            directionZ = 0.0F;
            viewIndex = 0;
        }
        int id = (topDown ? 0 : azimuthBin)
                | (ratioBin << 5)
                | (!topDown && viewIndex == 2 ? 1 << 12 : 0)
                | (topDown ? 1 << 13 : 0);
        if (stableSunBin == null || stableSunBin.id != id) {
            stableSunBin = new SunBin(id, azimuthBin, ratioBin, viewIndex,
                    directionX, directionZ, ratioBin * PROJECTION_RATIO_STEP, topDown);
        }
        return stableSunBin;
    }

    /**
     * Returns the pages near the camera, nearest first, creating page state for new ones and
     * refreshing the content signature and buckets of existing ones.
     */
    private static List<ShadowPageState> collectCandidatePages(Vec3 camera,
                                                               FrameSettings settings,
                                                               SunBin sun) {
        // The query reaches past the shadow distance by the maximum shadow length plus half width,
        // so distant trees whose shadows reach into range are still found.
        double queryDistance = settings.maxDistance
                + MAX_PROJECTION_LENGTH + MAX_HALF_WIDTH;
        List<ChunkSpatialIndex.ChunkTreeBucket> nearBuckets =
                ChunkSpatialIndex.getBucketsInRangeReadOnly(camera.x, camera.z, 0.0,
                        queryDistance * queryDistance);
        if (nearBuckets.isEmpty()) {
            lastVisiblePages = 0;
            lastCachedPages = cachedPageCount();
            return List.of();
        }

        Set<Long> pageKeys = new HashSet<>();
        for (ChunkSpatialIndex.ChunkTreeBucket bucket : nearBuckets) {
            pageKeys.add(pageKey(bucket.chunkX >> PAGE_CHUNK_SHIFT,
                    bucket.chunkZ >> PAGE_CHUNK_SHIFT));
        }

        // A second query fetches every bucket of the touched pages, so a page's content is always
        // complete and not only the part inside the radius.
        List<ChunkSpatialIndex.ChunkTreeBucket> completeBuckets =
                ChunkSpatialIndex.getBucketsInChunkPages(pageKeys, PAGE_CHUNK_SHIFT);
        Map<Long, List<ChunkSpatialIndex.ChunkTreeBucket>> grouped = new HashMap<>();
        for (ChunkSpatialIndex.ChunkTreeBucket bucket : completeBuckets) {
            long key = pageKey(bucket.chunkX >> PAGE_CHUNK_SHIFT,
                    bucket.chunkZ >> PAGE_CHUNK_SHIFT);
            grouped.computeIfAbsent(key, ignored -> new ArrayList<>()).add(bucket);
        }

        List<ShadowPageState> result = new ArrayList<>(grouped.size());
        synchronized (PAGE_LOCK) {
            for (var entry : grouped.entrySet()) {
                long key = entry.getKey();
                int pageX = (int) (key >> 32);
                int pageZ = (int) key;
                long signature = contentSignature(entry.getValue());
                // The page X sits in the high 32 bits of the key and Z in the low 32 bits,
                // matching pageKey.
                ShadowPageState page = PAGES.computeIfAbsent(key,
                        ignored -> new ShadowPageState(key, pageX, pageZ));
                // New content resets retries and cancels a build for this page; the stamp mismatch
                // then triggers a rebuild.
                if (page.expectedContentSignature != signature) {
                    page.expectedContentSignature = signature;
                    page.latestBuckets = List.copyOf(entry.getValue());
                    page.retryAtFrame = 0L;
                    page.retryDelayFrames = 0;
                    if (activeBuild != null && activeBuild.pageKey == key) activeBuild = null;
                } else if (page.latestBuckets.isEmpty()) {
                    page.latestBuckets = List.copyOf(entry.getValue());
                }
                page.lastSeenFrame = frameId;
                result.add(page);
            }
            lastCachedPages = PAGES.size();
        }
        result.sort(Comparator.comparingDouble(candidate -> pageDistanceSq(candidate, camera)));
        return result;
    }

    /**
     * Keeps at most one page build in flight across frames. It first drops an active build whose
     * page is no longer a candidate or whose stamp is outdated, then starts the best candidate if
     * none is active, then advances the active build and publishes it when it completes.
     */
    private static void advanceOnePageBuild(ClientLevel level,
                                            List<ShadowPageState> candidates,
                                            Vec3 camera,
                                            FrameSettings settings,
                                            SunBin sun) {
        long start = System.nanoTime();
        PageBuildRequest request = null;
        synchronized (PAGE_LOCK) {
            if (activeBuild != null) {
                ShadowPageState owner = PAGES.get(activeBuild.pageKey);
                boolean stillCandidate = owner != null && candidates.contains(owner);
                // Comparing with a null stamp fails, so a build whose page was evicted is dropped.
                BuildStamp desired = owner == null
                        ? null : requestedStamp(owner, settings, sun);
                if (!stillCandidate || !activeBuild.stamp.equals(desired)) {
                    activeBuild = null;
                }
            }
            if (activeBuild == null) {
                ShadowPageState selected = selectBuildCandidate(candidates, camera, settings, sun);
                if (selected != null) {
                    request = new PageBuildRequest(selected,
                            requestedStamp(selected, settings, sun),
                            selected.latestBuckets, settings, sun);
                }
            }
        }
        if (request != null) {
            // Reads the tree registry without holding the lock. The result is installed only if
            // nothing has replaced the page, started another build or changed its stamp in the
            // meantime.
            PendingPageBuild prepared = beginBuild(request);
            synchronized (PAGE_LOCK) {
                ShadowPageState current = PAGES.get(request.page.key);
                if (activeBuild == null
                        && current == request.page
                        && request.stamp.equals(requestedStamp(request.page, request.settings, request.sun))) {
                    activeBuild = prepared;
                }
            }
        }

        PendingPageBuild pending = activeBuild;
        if (pending == null) {
            lastPendingTrees = 0;
            lastBuildNanos = 0L;
            return;
        }
        // Sampling runs outside the lock; callbacks may null activeBuild meanwhile, and publish
        // checks this before committing.
        boolean complete = pending.process(level);
        lastPendingTrees = pending.remainingTrees();
        if (!complete) return;

        publishCompletedBuild(pending);
        lastBuildNanos = System.nanoTime() - start;
        lastPendingTrees = 0;
    }

    /**
     * Chooses the nearest page that needs a build. Pages whose geometry is current and only due
     * for a retry get a 1e12 penalty, so any stale page, at any realistic distance, is chosen
     * first.
     */
    private static ShadowPageState selectBuildCandidate(List<ShadowPageState> candidates,
                                                        Vec3 camera,
                                                        FrameSettings settings,
                                                        SunBin sun) {
        ShadowPageState best = null;
        double bestScore = Double.POSITIVE_INFINITY;
        for (ShadowPageState page : candidates) {
            if (!page.needsBuild(settings, sun, frameId)) continue;
            boolean strictCurrent = page.hasStrictlyCurrentGeometry(settings, sun);
            double priorityBand = strictCurrent ? 1.0E12D : 0.0D;
            double score = priorityBand + pageDistanceSq(page, camera);
            if (score < bestScore) {
                best = page;
                bestScore = score;
            }
        }
        return best;
    }

    /**
     * Collects each bucket's trees that still have render data, copying the positions to an array
     * first. Sorting by packed position gives a fixed build order for the same content.
     */
    private static PendingPageBuild beginBuild(PageBuildRequest request) {
        List<TreeSource> sources = new ArrayList<>();
        for (ChunkSpatialIndex.ChunkTreeBucket bucket : request.buckets) {
            BlockPos[] positions = bucket.treePositions.toArray(new BlockPos[0]);
            for (BlockPos position : positions) {
                TreePositionRegistry.TreeRenderData data = TreePositionRegistry.getTreeData(position);
                if (data != null) sources.add(new TreeSource(position.immutable(), data));
            }
        }
        sources.sort(Comparator.comparingLong(source -> source.position.asLong()));
        return new PendingPageBuild(request.page, request.stamp, request.sun,
                request.settings, sources.toArray(new TreeSource[0]));
    }

    /**
     * Commits a finished build in three steps: a check under the lock, the GL upload outside it,
     * and a second check before the page fields are replaced. A build that fails either check is
     * discarded.
     */
    private static void publishCompletedBuild(PendingPageBuild pending) {
        ShadowPageState page;
        synchronized (PAGE_LOCK) {
            page = PAGES.get(pending.pageKey);
            if (page == null
                    || activeBuild != pending
                    || !pending.stamp.equals(requestedStamp(page, pending.settings, pending.sun))) {
                if (activeBuild == pending) activeBuild = null;
                return;
            }
        }

        GpuPage gpu = page.gpu;
        // An empty result closes the page's old GPU data, so a page with no shadows keeps no VAO.
        if (pending.instanceCount > 0) {
            if (gpu == null || gpu.closed) gpu = new GpuPage();
            try {
                gpu.upload(pending.instances, pending.instanceCount, pending.bounds());
            } finally {
                // Runs even if the upload throws, so the array buffer binding is not left pointing
                // at this page.
                GL15C.glBindBuffer(GL15C.GL_ARRAY_BUFFER, 0);
            }
        } else if (gpu != null) {
            gpu.close();
            gpu = null;
        }

        synchronized (PAGE_LOCK) {
            ShadowPageState current = PAGES.get(pending.pageKey);
            if (current != page
                    || activeBuild != pending
                    || !pending.stamp.equals(requestedStamp(page, pending.settings, pending.sun))) {
                // Closes the newly created GPU page if the commit is abandoned, but leaves the one
                // the page still owns.
                if (gpu != null && gpu != page.gpu) gpu.close();
                if (activeBuild == pending) activeBuild = null;
                return;
            }
            page.gpu = gpu;
            page.stamp = pending.stamp;
            page.receiverChunkKeys = Set.copyOf(pending.receiverChunkKeys);
            page.missingReceiverChunkKeys = Set.copyOf(pending.missingReceiverChunkKeys);
            // Retry backoff while any receiver chunk was missing: 30, 60, 120, 240, 480, then 600
            // frames. A build with all chunks loaded clears the backoff.
            if (pending.missingReceiverChunk) {
                page.retryDelayFrames = page.retryDelayFrames == 0
                        ? RETRY_MISSING_CHUNK_FRAMES
                        : Math.min(MAX_RETRY_FRAMES, page.retryDelayFrames << 1);
                page.retryAtFrame = frameId + page.retryDelayFrames;
            } else {
                page.retryDelayFrames = 0;
                page.retryAtFrame = 0L;
            }
            activeBuild = null;
        }
    }

    /**
     * Draws each current, in-range, visible page with one instanced call, then restores the GL
     * state this pass changed, even if a draw throws.
     */
    private static void drawPages(ShaderInstance shader,
                                  List<ShadowPageState> candidates,
                                  Matrix4f modelView,
                                  Matrix4f projection,
                                  Vec3 camera,
                                  Frustum frustum,
                                  FrameSettings settings,
                                  SunBin sun) {
        List<ShadowPageState> drawable = new ArrayList<>();
        int totalInstances = 0;
        synchronized (PAGE_LOCK) {
            for (ShadowPageState page : candidates) {
                // Skips pages replaced in the map, pages with outdated geometry, and pages with no
                // usable GPU data.
                if (PAGES.get(page.key) != page
                        || !page.hasStrictlyCurrentGeometry(settings, sun)
                        || page.gpu == null
                        || page.gpu.closed
                        || page.gpu.instanceCount == 0
                        || page.gpu.bounds == null) {
                    continue;
                }
                // The range test uses the horizontal distance to the instance bounds, not to the
                // page square.
                if (distanceSqToBounds(page.gpu.bounds, camera.x, camera.z)
                        > settings.maxDistance * settings.maxDistance) {
                    continue;
                }
                // A null frustum draws every page in range.
                if (frustum == null || frustum.isVisible(page.gpu.bounds)) {
                    drawable.add(page);
                    totalInstances += page.gpu.instanceCount;
                }
            }
        }
        if (drawable.isEmpty() || settings.opacity <= 0.001F) {
            lastVisiblePages = 0;
            lastDrawCalls = 0;
            lastInstances = 0;
            return;
        }

        // The shader texture on unit 0 is saved so it can be restored after the pass.
        int shaderTexture0Before = RenderSystem.getShaderTexture(0);
        int draws = 0;
        try {
            // Ribbons are drawn from both sides and depth-tested against the scene but do not
            // write depth, so overlapping shadows blend instead of hiding each other.
            GL11C.glDisable(GL11C.GL_CULL_FACE);
            GL11C.glEnable(GL11C.GL_DEPTH_TEST);
            GL11C.glDepthFunc(GL11C.GL_LEQUAL);
            GL11C.glEnable(GL11C.GL_BLEND);
            GL11C.glDisable(GL13C.GL_SAMPLE_ALPHA_TO_COVERAGE);
            RenderSystem.defaultBlendFunc();
            GL11C.glEnable(GL11C.GL_POLYGON_OFFSET_FILL);
            // Pull the ribbon toward the camera so it does not z-fight with the receiver surface.
            GL11C.glPolygonOffset(-0.65F, -1.0F);
            RenderSystem.depthMask(false);
            RenderSystem.setShaderTexture(0,
                    settings.topDown ? TreeShadowFootprintAtlas.getAtlasTexture()
                            : ImpostorTextureAtlas.getAtlasTexture());

            for (ShadowPageState page : drawable) {
                GpuPage gpu = page.gpu;
                // Instance centers are page-relative and heights are absolute, so each page
                // translates by its origin minus the camera in XZ and by -camera.y in Y.
                PAGE_MODEL_VIEW.set(modelView).translate(
                        (float) (page.originX() - camera.x),
                        (float) -camera.y,
                        (float) (page.originZ() - camera.z));
                shader.setDefaultUniforms(VertexFormat.Mode.TRIANGLES,
                        PAGE_MODEL_VIEW, projection, Minecraft.getInstance().getWindow());
                setUniform(shader, "ShadowColor", 0.012F, 0.016F, 0.020F, 1.0F);
                setUniform(shader, "ShadowOpacity", settings.opacity);
                setUniform(shader, "AlphaCutoff", ALPHA_CUTOFF);
                setUniform(shader, "FadeStart", settings.fadeStart);
                setUniform(shader, "FadeEnd", settings.fadeEnd);
                shader.apply();

                GlStateManager._activeTexture(GL13C.GL_TEXTURE0);
                // Binds the selected atlas directly on unit 0 right before the draw, after
                // shader.apply has run.
                GlStateManager._bindTexture(settings.atlasTextureId);
                GL30C.glBindVertexArray(gpu.vao);
                // Draws 144 indices per instance, once for each instance in the page.
                drawRibbonInstances(gpu.instanceCount);
                draws++;
            }
        } finally {
            // The nested finally restores blend, depth, culling and texture state even if
            // unbinding or shader.clear throws.
            try {
                GL30C.glBindVertexArray(0);
                GL15C.glBindBuffer(GL15C.GL_ARRAY_BUFFER, 0);
                shader.clear();
            } finally {
                GL11C.glPolygonOffset(0.0F, 0.0F);
                GL11C.glDisable(GL11C.GL_POLYGON_OFFSET_FILL);
                RenderSystem.enableCull();
                RenderSystem.enableDepthTest();
                GL11C.glDepthFunc(GL11C.GL_LEQUAL);
                RenderSystem.depthMask(true);
                RenderSystem.disableBlend();
                RenderSystem.defaultBlendFunc();
                GL11C.glDisable(GL13C.GL_SAMPLE_ALPHA_TO_COVERAGE);
                RenderSystem.setShaderTexture(0, shaderTexture0Before);
                RenderSystem.activeTexture(GL13C.GL_TEXTURE0);
                RenderSystem.bindTexture(shaderTexture0Before);
            }
        }
        lastVisiblePages = drawable.size();
        lastDrawCalls = draws;
        lastInstances = totalInstances;
    }

    /**
     * Scans down the block column under the sample point from the heightmap top and returns the
     * first receiving surface's Y plus the bias. It returns NaN when the chunk is unloaded,
     * terrain above the crown blocks the column, the surface is above the ceiling, or nothing
     * qualifies within 72 blocks below the lower of the top and the crown.
     */
    private static float findReceiverHeight(ClientLevel level, double sampleX, double sampleZ,
                                            float maximumReceiverY,
                                            PendingPageBuild pending,
                                            Object surfaceNetBatch) {
        // floor keeps negative coordinates in the right block; localX and localZ are the position
        // inside that block, in 0..1.
        int x = (int) Math.floor(sampleX);
        int z = (int) Math.floor(sampleZ);
        double localX = sampleX - x;
        double localZ = sampleZ - z;
        long chunkKey = receiverChunkKey(x >> 4, z >> 4);
        // Recorded before the load check, so even missing chunks are tracked for terrain-change
        // invalidation.
        pending.receiverChunkKeys.add(chunkKey);
        if (ClientChunkAccess.getLoadedFullChunk(level, x >> 4, z >> 4) == null) {
            pending.missingReceiverChunk = true;
            pending.missingReceiverChunkKeys.add(chunkKey);
            return Float.NaN;
        }
        // The heightmap gives the height above the highest motion-blocking block, capped to the
        // last buildable Y, so the scan starts at or above the surface.
        int top = Math.min(level.getMaxBuildHeight() - 1,
                level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z));
        int maximumCasterBlock = (int) Math.floor(maximumReceiverY);
        // For example, a top of 80 and a ceiling block of 70 give a lower limit of 70 - 72 = -2,
        // or the minimum build height if that is higher.
        int minimum = Math.max(level.getMinBuildHeight(), Math.min(top, maximumCasterBlock) - MAX_RECEIVER_SEARCH_DEPTH);

        for (int y = top; y >= minimum; y--) {
            pending.receiverPos.set(x, y, z);
            BlockState state = level.getBlockState(pending.receiverPos);
            // Air is tried only at the scan's top block, where only the optional sampler can
            // return a surface inside it; vanilla air has an empty collision shape and is skipped.
            boolean syntheticAirReceiver = state.isAir();
            if (syntheticAirReceiver && y != top) continue;
            // Fluids, leaves, logs and the mod's own tree blocks never receive shadows, so the
            // scan passes through them to what lies beneath.
            if (!state.getFluidState().isEmpty()) continue;
            if (state.is(BlockTags.LEAVES) || state.is(BlockTags.LOGS)) continue;
            if (state.getBlock() instanceof TreeMarkerBlock || state.getBlock() instanceof TreeSegmentBlock) continue;

            // NEGATIVE_INFINITY from the sampler, or no batch at all, falls back to the collision
            // shape; NaN skips the block.
            float surfaceNetTop = surfaceNetBatch != null
                    ? SURFACE_NET_RECEIVER.sample(
                            surfaceNetBatch, state, x, y, z, localX, localZ)
                    : Float.NEGATIVE_INFINITY;
            double shapeTop;
            if (surfaceNetTop == Float.NEGATIVE_INFINITY) {
                VoxelShape collision = state.getCollisionShape(level, pending.receiverPos,
                        EMPTY_COLLISION_CONTEXT);
                if (collision.isEmpty()) continue;
                shapeTop = collision.max(Direction.Axis.Y, localZ, localX);
            } else if (Float.isNaN(surfaceNetTop)) {
                continue;
            } else {
                shapeTop = surfaceNetTop;
            }
            // Shapes with no height or a non-finite top are passed through like empty space.
            if (!Double.isFinite(shapeTop) || shapeTop <= 0.01D) continue;
            // The first solid block found decides the column: above the crown block it blocks the
            // shadow entirely, and the scan does not look below it.
            if (y > maximumCasterBlock) {
                // Solid terrain above the crown: this column receives no shadow from this tree.
                return Float.NaN;
            }
            // Thin shapes count as receivers only at the air top or when their top face is sturdy.
            if (shapeTop < 0.45D && !syntheticAirReceiver
                    && !state.isFaceSturdy(level, pending.receiverPos, Direction.UP)) continue;

            float receiverY = y + (float) shapeTop + RECEIVER_BIAS;
            // A small 0.08 tolerance lets a surface just above the ceiling still count.
            return receiverY > maximumReceiverY + 0.08F ? Float.NaN : receiverY;
        }
        return Float.NaN;
    }

    /**
     * Marks the ribbon cells whose four corner heights are finite and differ by at most
     * MAX_RECEIVER_EDGE_DELTA.
     */
    private static int computeValidCellMask(float[] heights) {
        // Bit index is strip * 2 + cell; for example, strip 3 and cell 1 set bit 7, and the
        // highest bit is 23.
        int mask = 0;
        for (int strip = 0; strip < RIBBON_ROWS - 1; strip++) {
            for (int cell = 0; cell < RIBBON_COLUMNS - 1; cell++) {
                int row0 = strip * RIBBON_COLUMNS;
                int row1 = (strip + 1) * RIBBON_COLUMNS;
                float h00 = heights[row0 + cell];
                float h01 = heights[row0 + cell + 1];
                float h10 = heights[row1 + cell];
                float h11 = heights[row1 + cell + 1];
                if (!Float.isFinite(h00) || !Float.isFinite(h01)
                        || !Float.isFinite(h10) || !Float.isFinite(h11)) continue;
                float minimum = Math.min(Math.min(h00, h01), Math.min(h10, h11));
                float maximum = Math.max(Math.max(h00, h01), Math.max(h10, h11));
                if (maximum - minimum <= MAX_RECEIVER_EDGE_DELTA) {
                    mask |= 1 << (strip * (RIBBON_COLUMNS - 1) + cell);
                }
            }
        }
        return mask;
    }

    /**
     * Replaces each non-finite height with the nearest finite one by index, checking the lower
     * index first at equal distance. If no height is finite, the fallback is used everywhere.
     */
    private static void fillInvalidReceiverHeights(float[] heights, float fallback) {
        float firstFinite = fallback;
        for (float height : heights) {
            if (Float.isFinite(height)) {
                firstFinite = height;
                break;
            }
        }
        for (int index = 0; index < heights.length; index++) {
            if (Float.isFinite(heights[index])) continue;
            float replacement = firstFinite;
            // Searches outward from the gap; neighbors by index are vertically or diagonally
            // adjacent, since a row holds only 3 vertices.
            for (int distance = 1; distance < heights.length; distance++) {
                int before = index - distance;
                int after = index + distance;
                if (before >= 0 && Float.isFinite(heights[before])) {
                    replacement = heights[before];
                    break;
                }
                if (after < heights.length && Float.isFinite(heights[after])) {
                    replacement = heights[after];
                    break;
                }
            }
            heights[index] = replacement;
        }
    }

    /**
     * Places the quantization base 32 blocks above the lowest height used by the valid cells,
     * so that height encodes to byte 0 and the byte range reaches 63.75 blocks above it.
     */
    private static float selectReceiverHeightBase(float[] heights, int cellMask) {
        // Only vertices touching a valid cell set the base, so masked-out samples cannot drag it
        // out of range. With no valid cell the base is 0.
        float minimum = Float.POSITIVE_INFINITY;
        for (int index = 0; index < heights.length; index++) {
            if (!receiverVertexIsUsed(index, cellMask)) continue;
            float height = heights[index];
            if (Float.isFinite(height)) minimum = Math.min(minimum, height);
        }
        return Float.isFinite(minimum)
                ? minimum + 32.0F
                : 0.0F;
    }

    /**
     * A vertex belongs to up to four cells: strips row-1 and row, and cells column-1 and column,
     * clamped to the grid. For example, vertex 4 (row 1, column 1) checks bits 0 to 3.
     */
    private static boolean receiverVertexIsUsed(int vertexIndex, int cellMask) {
        int row = vertexIndex / RIBBON_COLUMNS;
        int column = vertexIndex - row * RIBBON_COLUMNS;
        int firstStrip = Math.max(0, row - 1);
        int lastStrip = Math.min(RIBBON_ROWS - 2, row);
        int firstCell = Math.max(0, column - 1);
        int lastCell = Math.min(RIBBON_COLUMNS - 2, column);
        for (int strip = firstStrip; strip <= lastStrip; strip++) {
            for (int cell = firstCell; cell <= lastCell; cell++) {
                int bit = strip * (RIBBON_COLUMNS - 1) + cell;
                if ((cellMask & (1 << bit)) != 0) return true;
            }
        }
        return false;
    }

    /** Rejects a cell only when one of its own corners cannot be represented by the byte range. */
    private static int maskUnencodableReceiverCells(float[] heights, int cellMask, float base) {
        int encodableMask = 0;
        for (int strip = 0; strip < RIBBON_ROWS - 1; strip++) {
            for (int cell = 0; cell < RIBBON_COLUMNS - 1; cell++) {
                int bit = strip * (RIBBON_COLUMNS - 1) + cell;
                if ((cellMask & (1 << bit)) == 0) continue;
                int row0 = strip * RIBBON_COLUMNS;
                int row1 = (strip + 1) * RIBBON_COLUMNS;
                if (isReceiverHeightEncodable(heights[row0 + cell], base)
                        && isReceiverHeightEncodable(heights[row0 + cell + 1], base)
                        && isReceiverHeightEncodable(heights[row1 + cell], base)
                        && isReceiverHeightEncodable(heights[row1 + cell + 1], base)) {
                    encodableMask |= 1 << bit;
                }
            }
        }
        return encodableMask;
    }

    /**
     * Encodes as round((height - base) / 0.25) + 128 and accepts 0..255. For example, with base
     * 100, height 68 encodes to 0 and height 132 to 256, which is rejected.
     */
    private static boolean isReceiverHeightEncodable(float height, float base) {
        if (!Float.isFinite(height) || !Float.isFinite(base)) return false;
        int encoded = Math.round((height - base) / HEIGHT_QUANTIZATION) + 128;
        return encoded >= 0 && encoded <= 255;
    }

    /**
     * Writes the base, then 13 floats each holding three height bytes (little end first), then
     * zeros in the last 2 of the 16 slots. Each packed value is below 2^24, so the float holds it
     * exactly.
     */
    private static void packReceiverHeights(float[] heights, float base, float[] target, int offset) {
        target[offset] = base;
        for (int packedIndex = 0; packedIndex < PACKED_HEIGHT_FLOATS; packedIndex++) {
            int packed = 0;
            for (int byteIndex = 0; byteIndex < 3; byteIndex++) {
                int heightIndex = packedIndex * 3 + byteIndex;
                // Out-of-range or absent heights encode as 128, meaning the base itself; only
                // cells masked off earlier can have such corners.
                int quantized = 128;
                if (heightIndex < heights.length) {
                    int encoded = Math.round((heights[heightIndex] - base)
                            / HEIGHT_QUANTIZATION) + 128;
                    if (encoded >= 0 && encoded <= 255) quantized = encoded;
                }
                // For example, encoded bytes 10, 20 and 30 pack to 10 + 20*256 + 30*65536 =
                // 1971210.
                packed |= quantized << (byteIndex * 8);
            }
            target[offset + 1 + packedIndex] = packed;
        }
        // The loop covers offset+14 and offset+15, completing the four height vec4s and the
        // 28-float record.
        for (int index = offset + 1 + PACKED_HEIGHT_FLOATS; index < offset + 16; index++) {
            target[index] = 0.0F;
        }
    }

    /**
     * Creates the shared ribbon buffers once; on failure it logs, deletes any partial buffers and
     * returns false, which makes render skip the frame and try again next time.
     */
    private static boolean ensureSharedRibbon() {
        if (ribbonVertexBuffer != 0 && ribbonIndexBuffer != 0) return true;
        FloatBuffer vertices = null;
        ShortBuffer indices = null;
        int newVertexBuffer = 0;
        int newIndexBuffer = 0;
        try {
            float[] vertexData = new float[RIBBON_VERTEX_COUNT * 3];
            int cursor = 0;
            for (int row = 0; row < RIBBON_ROWS; row++) {
                for (int column = 0; column < RIBBON_COLUMNS; column++) {
                    // Each vertex stores its column as 0, 0.5 or 1, its integer row, and its row
                    // as a 0..1 fraction.
                    vertexData[cursor++] = column / (float) (RIBBON_COLUMNS - 1);
                    vertexData[cursor++] = row;
                    vertexData[cursor++] = row / (float) (RIBBON_ROWS - 1);
                }
            }
            short[] indexData = new short[RIBBON_INDEX_COUNT];
            cursor = 0;
            for (int strip = 0; strip < RIBBON_ROWS - 1; strip++) {
                for (int cell = 0; cell < RIBBON_COLUMNS - 1; cell++) {
                    short topLeft = (short) (strip * RIBBON_COLUMNS + cell);
                    short topRight = (short) (topLeft + 1);
                    short bottomLeft = (short) (topLeft + RIBBON_COLUMNS);
                    short bottomRight = (short) (bottomLeft + 1);
                    // Each cell becomes two triangles: top-left, top-right, bottom-right, then
                    // top-left, bottom-right, bottom-left.
                    indexData[cursor++] = topLeft;
                    indexData[cursor++] = topRight;
                    indexData[cursor++] = bottomRight;
                    indexData[cursor++] = topLeft;
                    indexData[cursor++] = bottomRight;
                    indexData[cursor++] = bottomLeft;
                }
            }

            vertices = MemoryUtil.memAllocFloat(vertexData.length);
            vertices.put(vertexData).flip();
            indices = MemoryUtil.memAllocShort(indexData.length);
            indices.put(indexData).flip();
            newVertexBuffer = GL15C.glGenBuffers();
            newIndexBuffer = GL15C.glGenBuffers();
            GL15C.glBindBuffer(GL15C.GL_ARRAY_BUFFER, newVertexBuffer);
            GL15C.glBufferData(GL15C.GL_ARRAY_BUFFER, vertices, GL15C.GL_STATIC_DRAW);
            // The index data is uploaded through the array-buffer target; each page VAO later
            // binds it as its element buffer.
            GL15C.glBindBuffer(GL15C.GL_ARRAY_BUFFER, newIndexBuffer);
            GL15C.glBufferData(GL15C.GL_ARRAY_BUFFER, indices, GL15C.GL_STATIC_DRAW);
            ribbonVertexBuffer = newVertexBuffer;
            ribbonIndexBuffer = newIndexBuffer;
            return true;
        } catch (RuntimeException | Error failure) {
            if (newVertexBuffer != 0) GL15C.glDeleteBuffers(newVertexBuffer);
            if (newIndexBuffer != 0) GL15C.glDeleteBuffers(newIndexBuffer);
            LOGGER.error("Failed to create shared tree-shadow ribbon", failure);
            return false;
        } finally {
            // The native staging buffers are freed whether or not the upload succeeded.
            if (vertices != null) MemoryUtil.memFree(vertices);
            if (indices != null) MemoryUtil.memFree(indices);
            GL30C.glBindVertexArray(0);
            GL15C.glBindBuffer(GL15C.GL_ARRAY_BUFFER, 0);
        }
    }

    /**
     * Removes pages that are not in this frame's candidates and are cold or over capacity, closing
     * their GPU data after the lock. It runs only every 120 frames unless the cache already holds
     * more than 192 pages.
     */
    private static void evictColdPages(List<ShadowPageState> candidates) {
        if (frameId % EVICTION_INTERVAL_FRAMES != 0L && cachedPageCount() <= MAX_CACHED_PAGES) return;
        Set<Long> visibleKeys = new HashSet<>();
        for (ShadowPageState page : candidates) visibleKeys.add(page.key);
        List<GpuPage> removed = new ArrayList<>();
        synchronized (PAGE_LOCK) {
            Iterator<ShadowPageState> iterator = PAGES.values().iterator();
            while (iterator.hasNext()) {
                ShadowPageState page = iterator.next();
                boolean cold = frameId - page.lastSeenFrame > PAGE_RETENTION_FRAMES;
                // Capacity is rechecked for each entry, so removals stop once the map is back at
                // 192, apart from cold pages.
                boolean overCapacity = PAGES.size() > MAX_CACHED_PAGES;
                if (!visibleKeys.contains(page.key) && (cold || overCapacity)) {
                    iterator.remove();
                    if (page.gpu != null) removed.add(page.gpu);
                    if (activeBuild != null && activeBuild.pageKey == page.key) activeBuild = null;
                }
            }
            lastCachedPages = PAGES.size();
        }
        for (GpuPage gpu : removed) gpu.close();
    }

    /**
     * The stamp a build started now would carry; comparing it with page.stamp or with a pending
     * build's stamp shows whether that geometry is current.
     */
    private static BuildStamp requestedStamp(ShadowPageState page, FrameSettings settings, SunBin sun) {
        return new BuildStamp(page.expectedContentSignature, page.terrainRevision,
                settings.geometryRevision, sun.id, settings.atlasTextureId);
    }

    /**
     * Mixes each bucket's chunk key, shadow content revision and tree count into a 64-bit
     * xor-multiply hash, in bucket order. The bucket count is folded in at the end.
     */
    private static long contentSignature(List<ChunkSpatialIndex.ChunkTreeBucket> buckets) {
        long signature = 0xCBF29CE484222325L;
        for (ChunkSpatialIndex.ChunkTreeBucket bucket : buckets) {
            signature ^= ChunkSpatialIndex.chunkKey(bucket.chunkX, bucket.chunkZ);
            signature *= 1099511628211L;
            signature ^= bucket.shadowContentRevision();
            signature *= 1099511628211L;
            signature ^= bucket.treePositions.size();
            signature *= 1099511628211L;
        }
        return signature ^ buckets.size();
    }

    /**
     * Horizontal squared distance from the camera to the page's 64x64 square; it is 0 when the
     * camera is inside.
     */
    private static double pageDistanceSq(ShadowPageState page, Vec3 camera) {
        double minX = page.originX();
        double minZ = page.originZ();
        double maxX = minX + PAGE_BLOCK_SIZE;
        double maxZ = minZ + PAGE_BLOCK_SIZE;
        double dx = camera.x < minX ? minX - camera.x : camera.x > maxX ? camera.x - maxX : 0.0D;
        double dz = camera.z < minZ ? minZ - camera.z : camera.z > maxZ ? camera.z - maxZ : 0.0D;
        return dx * dx + dz * dz;
    }

    private static double distanceSqToBounds(AABB bounds, double x, double z) {
        double dx = x < bounds.minX ? bounds.minX - x : x > bounds.maxX ? x - bounds.maxX : 0.0D;
        double dz = z < bounds.minZ ? bounds.minZ - z : z > bounds.maxZ ? z - bounds.maxZ : 0.0D;
        return dx * dx + dz * dz;
    }

    /**
     * Instancing needs either OpenGL 3.3 or both ARB instancing extensions; the two helpers below
     * pick the same path.
     */
    private static boolean supportsInstancing() {
        GLCapabilities capabilities = GL.getCapabilities();
        return capabilities.OpenGL33
                || (capabilities.GL_ARB_instanced_arrays && capabilities.GL_ARB_draw_instanced);
    }

    private static void setVertexAttribDivisor(int attribute, int divisor) {
        GLCapabilities capabilities = GL.getCapabilities();
        if (capabilities.OpenGL33) GL33C.glVertexAttribDivisor(attribute, divisor);
        else ARBInstancedArrays.glVertexAttribDivisorARB(attribute, divisor);
    }

    private static void drawRibbonInstances(int instanceCount) {
        GLCapabilities capabilities = GL.getCapabilities();
        if (capabilities.OpenGL33) {
            GL31C.glDrawElementsInstanced(GL11C.GL_TRIANGLES, RIBBON_INDEX_COUNT,
                    GL11C.GL_UNSIGNED_SHORT, 0L, instanceCount);
        } else {
            ARBDrawInstanced.glDrawElementsInstancedARB(GL11C.GL_TRIANGLES, RIBBON_INDEX_COUNT,
                    GL11C.GL_UNSIGNED_SHORT, 0L, instanceCount);
        }
    }

    /**
     * Reuses the native buffer, growing it to a power of two from 64; for example, a page of 10
     * instances (280 floats) gets 512. The buffer is cleared before it is returned.
     */
    private static FloatBuffer acquireUploadBuffer(int requiredFloats) {
        if (uploadBuffer == null || uploadCapacityFloats < requiredFloats) {
            if (uploadBuffer != null) MemoryUtil.memFree(uploadBuffer);
            int capacity = 64;
            while (capacity < requiredFloats) capacity <<= 1;
            uploadBuffer = MemoryUtil.memAllocFloat(capacity);
            uploadCapacityFloats = capacity;
        }
        uploadBuffer.clear();
        return uploadBuffer;
    }

    /**
     * Deletes at once on the render thread, otherwise queues the deletion for render to drain.
     */
    private static void scheduleDelete(GpuDelete allocation) {
        if (allocation == null) return;
        if (RenderSystem.isOnRenderThread()) deleteGpuAllocation(allocation);
        else GPU_DELETE_QUEUE.add(allocation);
    }

    /**
     * The loop stops at the limit or when the queue is empty; cleanup passes Integer.MAX_VALUE to
     * drain everything.
     */
    private static void processGpuDeletes(int maximum) {
        GpuDelete allocation;
        for (int count = 0; count < maximum && (allocation = GPU_DELETE_QUEUE.poll()) != null; count++) {
            deleteGpuAllocation(allocation);
        }
    }

    private static void deleteGpuAllocation(GpuDelete allocation) {
        if (allocation.vao != 0) GL30C.glDeleteVertexArrays(allocation.vao);
        if (allocation.instanceBuffer != 0) GL15C.glDeleteBuffers(allocation.instanceBuffer);
        if (allocation.extraBuffer != 0) GL15C.glDeleteBuffers(allocation.extraBuffer);
    }

    /**
     * Uniforms the shader does not declare are skipped.
     */
    private static void setUniform(ShaderInstance shader, String name, float value) {
        Uniform uniform = shader.getUniform(name);
        if (uniform != null) uniform.set(value);
    }

    private static void setUniform(ShaderInstance shader, String name,
                                   float x, float y, float z, float w) {
        Uniform uniform = shader.getUniform(name);
        if (uniform != null) uniform.set(x, y, z, w);
    }

    private static int cachedPageCount() {
        synchronized (PAGE_LOCK) { return PAGES.size(); }
    }

    /**
     * Pending trees still reflect an active build, so the stats show work kept while the pass is
     * disabled.
     */
    private static void resetFrameStats() {
        lastVisiblePages = 0;
        lastDrawCalls = 0;
        lastInstances = 0;
        lastPendingTrees = activeBuild != null ? activeBuild.remainingTrees() : 0;
        lastCachedPages = cachedPageCount();
        lastBuildNanos = 0L;
    }

    /**
     * Packs X into the high 32 bits and Z into the low 32 bits; masking Z keeps negative values
     * from filling the high half with sign bits.
     */
    private static long pageKey(int pageX, int pageZ) {
        return ((long) pageX << 32) | (pageZ & 0xFFFFFFFFL);
    }

    private static long receiverChunkKey(int chunkX, int chunkZ) {
        return ((long) chunkX << 32) | (chunkZ & 0xFFFFFFFFL);
    }

    /**
     * Java's % can be negative; for example, -1 wraps to 15 for 16 bins.
     */
    private static int wrapBin(int value, int count) {
        int wrapped = value % count;
        return wrapped < 0 ? wrapped + count : wrapped;
    }

    private static float wrapAngle(float angle) {
        while (angle > Math.PI) angle -= (float) (Math.PI * 2.0D);
        while (angle < -Math.PI) angle += (float) (Math.PI * 2.0D);
        return angle;
    }

    /**
     * Hermite smoothstep; the 0.0001 floor avoids dividing by zero when the edges coincide.
     */
    private static float smoothstep(float edge0, float edge1, float value) {
        float t = clamp((value - edge0) / Math.max(0.0001F, edge1 - edge0), 0.0F, 1.0F);
        return t * t * (3.0F - 2.0F * t);
    }

    private static float clamp(float value, float minimum, float maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }
}
