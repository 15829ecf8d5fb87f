/*
 * Draws distant trees as instanced quads textured from the impostor atlas, grouping chunk buckets
 * into fixed pages of 8x8 chunks, each with its own vertex array and instance buffer.
 * collectImposters stores the in-range buckets and the frustum, and queues worker rebuilds for
 * buckets whose impostor data is missing or stale. refreshStreamingFallbacks sorts buckets that
 * have no uploaded page data into a transient batch or a capped list for the mesh path.
 * renderImposters uses the stored buckets and frustum from the latest collectImposters call. It
 * refreshes page membership, uploads a budgeted number of dirty pages, rebuilds the transient
 * batch and draws each page with a chunk-slot mask. Revision counters and page-readiness fields on
 * each bucket, checked under the bucket's lock, decide whether cached GPU data still matches the
 * bucket.
 */
package net.mcreator.vrrwtreesandlandscape.client.instancing.render.tree;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import net.mcreator.vrrwtreesandlandscape.client.instancing.config.ClientConfig;
import net.mcreator.vrrwtreesandlandscape.client.instancing.debug.ProfilerCounters;
import net.mcreator.vrrwtreesandlandscape.client.instancing.render.FrameConfigCache;
import net.mcreator.vrrwtreesandlandscape.client.instancing.render.SunShadowSystem;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.lwjgl.opengl.ARBDrawInstanced;
import org.lwjgl.opengl.ARBInstancedArrays;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL31C;
import org.lwjgl.opengl.GL33C;
import org.lwjgl.opengl.GLCapabilities;
import org.lwjgl.system.MemoryUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TreeImpostorRenderer {

    private static final Logger LOGGER = LoggerFactory.getLogger("TreeImpostorRenderer");
    /**
     * Boolean.getBoolean reads the JVM system property once, at class initialisation. Periodic
     * logging also needs the render profiler flag.
     */
    private static final boolean LOG_PERIODIC_DIAGNOSTICS =
            Boolean.getBoolean("vrrw.verboseTreeRendererDiagnostics");

    /**
     * For visible buckets, at most 12 accepted rebuild requests per frame. An attempt counts every
     * call that canRequestRebuild let through, whether or not the worker accepted it, and 24
     * attempts end the pass.
     */
    private static final int MAX_REBUILDS_PER_FRAME  = 12;
    private static final int MAX_REBUILD_ATTEMPTS_PER_FRAME = 24;
    /**
     * Off-screen prewarming accepts at most 2 requests and 4 attempts per frame, and runs only
     * while the worker has no more than 6 outstanding tasks.
     */
    private static final int MAX_OFFSCREEN_PREWARM_PER_FRAME = 2;
    private static final int OFFSCREEN_PREWARM_OUTSTANDING_LIMIT = 6;
    /**
     * A page spans 1 << 3 = 8 chunks per axis, so PAGE_BLOCK_SIZE is 8 << 4 = 128 blocks. Its 64
     * chunk slots fit exactly in one long mask.
     */
    private static final int PAGE_CHUNK_SHIFT = 3;
    private static final int PAGE_CHUNKS = 1 << PAGE_CHUNK_SHIFT;
    private static final int PAGE_BLOCK_SIZE = PAGE_CHUNKS << 4;

    /**
     * Each frame uploads at most 4 pages and stops after 1 ms once one upload has been tried. A
     * failed page waits 2 s before retrying. An unwanted page survives 120 sync frames while the
     * cache holds at most 32 pages.
     */
    private static final int MAX_PAGE_UPLOADS_PER_FRAME = 4;
    private static final long PAGE_UPLOAD_BUDGET_NANOS = 1_000_000L;
    private static final long PAGE_RETRY_NANOS = 2_000_000_000L;
    private static final long PAGE_RETAIN_FRAMES = 120L;
    private static final int MAX_RETAINED_PAGES = 32;

    /**
     * The mesh fallback list is capped at 8 buckets when the impostor path is ready and at 4 when
     * it is not. When it is not ready, only buckets within 48 blocks past the overlap end qualify.
     */
    private static final int MAX_FAR_MESH_FALLBACK_BUCKETS = 8;
    private static final int MAX_UNAVAILABLE_PATH_FALLBACK_BUCKETS = 4;
    private static final double UNAVAILABLE_PATH_FALLBACK_EXTRA_BLOCKS = 48.0;
    /**
     * Synchronous impostor builds per refresh: at most 3, and after the first only while less than
     * 0.5 ms has elapsed.
     */
    private static final int MAX_INLINE_IMPOSTOR_BUILDS_PER_FRAME = 3;
    private static final long INLINE_IMPOSTOR_BUILD_BUDGET_NANOS = 500_000L;

    private static final int SHARED_QUAD_VERTEX_FLOATS = 5;
    private static final int SHARED_QUAD_VERTEX_COUNT = 4;
    /**
     * One instance is 16 floats (64 bytes), read by the shader as four vec4 attributes.
     */
    private static final int INSTANCE_FLOATS = 16;
    private static final int INSTANCE_STRIDE = INSTANCE_FLOATS * Float.BYTES;

    private static final float ALPHA_CUTOFF = 0.13f;

    // Unit quad drawn as a triangle strip; each vertex is position xyz followed by uv.
    private static final float[] SHARED_QUAD_VERTICES = {
            -1.0f, 0.0f, 0.0f, 0.0f, 1.0f,
             1.0f, 0.0f, 0.0f, 1.0f, 1.0f,
            -1.0f, 1.0f, 0.0f, 0.0f, 0.0f,
             1.0f, 1.0f, 0.0f, 1.0f, 0.0f
    };
    /**
     * Squared horizontal limit for impostors. The default of 192 blocks gives 36864.
     */
    private static double impostorMaxDistSq = 192.0 * 192.0;

    /**
     * Totals from the most recent renderImposters call, read by getDebugStats and published as
     * profiler gauges.
     */
    private static int lastChunksDrawn = 0;
    private static int lastTotalVertices = 0;
    private static int lastDrawCalls = 0;
    private static int lastInstancesDrawn = 0;
    private static int lastSubmittedInstances = 0;

    /**
     * Pages are keyed by ChunkSpatialIndex.chunkKey of the page coordinates. ConcurrentHashMap
     * lets synchronizePages remove entries while iterating entrySet without a
     * ConcurrentModificationException.
     */
    private static final Map<Long, ImpostorPage> PAGE_CACHE = new ConcurrentHashMap<>();
    /**
     * Keys of pages whose uploaded entries differ from their desired entries. This is a plain
     * HashSet, so only the methods that touch it in this class may change it.
     */
    private static final Set<Long> DIRTY_PAGE_KEYS = new HashSet<>();
    private static long pageUploadCount = 0L;
    private static long pageSyncFrame = 0L;

    /**
     * Shared quad buffer and a reusable off-heap staging buffer for instance uploads. Both are
     * freed in destroySharedGpuResources.
     */
    private static int sharedQuadVbo = 0;
    private static FloatBuffer instanceUploadBuffer = null;
    private static int instanceUploadCapacityFloats = 0;

    /**
     * Uniform locations cached for one program id. A value of -1 means not yet resolved, or
     * resolved but missing from the shader.
     */
    private static int rawUniformProgram = -1;
    private static int rawPageTranslationLocation = -1;
    private static int rawChunkMaskLocation = -1;

    /**
     * Reads the configured distances with defaults 32, 192 and 0.12. Geometry distance and
     * hysteresis go to TreeLodState, and the impostor distance is squared here; 192 becomes 36864.
     */
    public static void updateFromConfig() {
        int geoDist = ClientConfig.safeInt(ClientConfig.TREE_GEOMETRY_DISTANCE, 32);
        int impostorDist = ClientConfig.safeInt(ClientConfig.TREE_IMPOSTOR_DISTANCE, 192);
        double factor = ClientConfig.safeDouble(ClientConfig.LOD_HYSTERESIS_FACTOR, 0.12);
        TreeLodState.updateThresholds(geoDist, factor);
        impostorMaxDistSq = (double) impostorDist * (double) impostorDist;
    }

    /**
     * A configured impostor distance of zero or less disables the feature.
     */
    public static boolean isEnabled() {
        return ClientConfig.safeInt(ClientConfig.TREE_IMPOSTOR_DISTANCE, 192) > 0;
    }

    /**
     * True only on the render thread, with the feature enabled, instancing available, the atlas
     * built and the impostor shader loaded. updateFarMeshFallbacks uses this to choose between
     * impostor handling and mesh fallbacks.
     */
    public static boolean isRenderPathReady() {
        return RenderSystem.isOnRenderThread()
                && isEnabled()
                && supportsInstancedAttributes()
                && ImpostorTextureAtlas.isBuilt()
                && TreeCutoutShaders.getImpostor() != null;
    }

    /**
     * Always returns true.
     */
    public static boolean isPerImpostorViewEnabled() {
        return true;
    }

    /**
     * Per-frame bucket selections. They are replaced wholesale with immutable lists, so readers
     * never see a list being changed.
     */
    private static List<ChunkSpatialIndex.ChunkTreeBucket> currentRangeBuckets = List.of();
    private static List<ChunkSpatialIndex.ChunkTreeBucket> currentFarMeshFallbackBuckets = List.of();
    private static Set<ChunkSpatialIndex.ChunkTreeBucket> currentFarMeshFallbackSet = Set.of();
    /**
     * Fallback buckets that the mesh path reported as drawn this frame. shouldDrawEntry and the
     * transient filter skip them, so one chunk is not drawn both as mesh and as impostor.
     */
    private static final Set<ChunkSpatialIndex.ChunkTreeBucket> currentFarMeshDrawnSet = new HashSet<>();
    private static List<ChunkSpatialIndex.ChunkTreeBucket> currentTransientImpostorBuckets = List.of();
    /**
     * A single batch holding buckets that have CPU impostor data but no uploaded page. gpu and
     * spareGpu alternate, so a failed upload leaves the live buffer untouched.
     */
    private static final class TransientImpostorBatch {
        ImpostorGpuBatch gpu;
        ImpostorGpuBatch spareGpu;
        List<BatchEntry> entries = List.of();
        int originX;
        int originZ;
        int instanceCount;
    }
    private static final TransientImpostorBatch TRANSIENT_BATCH = new TransientImpostorBatch();
    /**
     * Frustum from the latest collectImposters call. A null value means every visibility test
     * passes.
     */
    private static Frustum currentFrustum = null;
    /**
     * One-shot log guards. Each resets when its condition clears, so a later failure logs again.
     */
    private static boolean loggedAtlasUnavailable = false;
    private static boolean loggedInstancingUnavailable = false;
    private static boolean loggedUniformFailure = false;

    /**
     * With a null level the stored selections are emptied, so the next render draws nothing. With
     * a level, the atlas build is re-attempted each call.
     */
    public static void collectImposters(Level level, Vec3 cameraPos, Frustum frustum) {
        if (level == null) {
            currentFrustum = null;
            currentRangeBuckets = List.of();
            clearFarMeshFallbacks();
            return;
        }

        currentFrustum = frustum;
        ImpostorTextureAtlas.buildIfNeeded();
        if (!ImpostorTextureAtlas.isBuilt()) {
            // While the atlas is missing, the range buckets are still stored so
            // refreshStreamingFallbacks can choose mesh fallbacks, but no rebuilds are queued.
            currentRangeBuckets = ChunkSpatialIndex.getBucketsInRangeReadOnly(
                    cameraPos.x, cameraPos.z, 0.0, impostorMaxDistSq);
            return;
        }

        final double camX = cameraPos.x;
        final double camZ = cameraPos.z;
        currentRangeBuckets = ChunkSpatialIndex.getBucketsInRangeReadOnly(
                camX, camZ, 0.0, impostorMaxDistSq);
        // Queues worker rebuilds only for the buckets just found in range.
        rebuildDirtyChunks(currentRangeBuckets, camX, camZ, frustum);
    }

    /**
     * Draw order per frame: refresh page membership, evict and upload pages, rebuild the transient
     * batch, choose visible chunk slots, then issue one instanced draw per page plus one for the
     * transient batch.
     */
    public static void renderImposters(Matrix4f viewMatrix, Matrix4f projectionMatrix) {
        final int treeCount = TreePositionRegistry.getTreeCount();
        // With no registered trees, every page and the transient batch are released on the GPU
        // instead of being kept.
        if (treeCount == 0) {
            destroyAllPages();
            destroyTransientBatch();
            clearFarMeshFallbacks();
            resetLastStats();
            return;
        }

        // Without instancing nothing is drawn here; the warning names the near-mesh fallback the
        // caller relies on. The flag resets so a later loss of support logs again.
        if (!supportsInstancedAttributes()) {
            if (!loggedInstancingUnavailable) {
                loggedInstancingUnavailable = true;
                LOGGER.warn("[TreeImpostorRenderer] Instanced attributes unavailable; using near-mesh safety fallback");
            }
            resetLastStats();
            return;
        }
        loggedInstancingUnavailable = false;

        if (!ImpostorTextureAtlas.isBuilt()) {
            if (!loggedAtlasUnavailable) {
                loggedAtlasUnavailable = true;
                LOGGER.warn("[TreeImpostorRenderer] Impostor atlas is not ready; billboards wait for generated textures");
            }
            resetLastStats();
            return;
        }
        loggedAtlasUnavailable = false;

        final Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) {
            resetLastStats();
            return;
        }

        // The camera is read from the main camera here, not from the position passed to
        // collectImposters.
        final Vec3 cam = mc.gameRenderer.getMainCamera().getPosition();
        final double camX = cam.x;
        final double camY = cam.y;
        final double camZ = cam.z;

        final List<ChunkSpatialIndex.ChunkTreeBucket> rangeBuckets = currentRangeBuckets;
        // This also creates cache pages for newly wanted keys and marks pages dirty, so it must
        // run before synchronizePages.
        final Map<Long, List<BatchEntry>> desiredPages =
                collectFixedPageEntries(rangeBuckets);
        // Uploads run before drawable pages are collected, so a page uploaded this frame is drawn
        // this frame.
        synchronizePages(desiredPages, camX, camZ, currentFrustum);
        final TransientDraw transientDraw = synchronizeTransientBatch(camX, camZ, currentFrustum);
        // The transient batch is drawn only when the sync produced a draw and the batch still
        // holds a buffer with instances.
        final boolean transientBatchReady = transientDraw != null
                && TRANSIENT_BATCH.gpu != null
                && TRANSIENT_BATCH.instanceCount > 0;

        final List<PageDraw> drawPages =
                collectDrawablePages(desiredPages, currentFrustum, camX, camZ);

        if (drawPages.isEmpty() && !transientBatchReady) {
            resetLastStats();
            return;
        }

        final ShaderInstance shader = TreeCutoutShaders.getImpostor();
        // PageTranslation and ChunkMask are set through raw GL locations. If either is missing,
        // the frame is skipped rather than drawn without them.
        if (shader == null || !resolveRawUniformLocations(shader)) {
            resetLastStats();
            return;
        }

        // The previous shader texture and colour are saved so the finally block can put them back
        // even if a draw throws.
        final int shaderTexture0Was = RenderSystem.getShaderTexture(0);
        final float[] shaderColor = RenderSystem.getShaderColor();
        final float shaderRed = shaderColor[0];
        final float shaderGreen = shaderColor[1];
        final float shaderBlue = shaderColor[2];
        final float shaderAlpha = shaderColor[3];
        int chunksDrawn = 0;
        int visibleInstances = 0;
        int submittedInstances = 0;
        int drawCalls = 0;
        boolean shaderApplied = false;

        try {
            // Opaque cutout pass: depth test with LEQUAL, depth writes on, back-face culling on,
            // blending off.
            GL11.glEnable(GL11.GL_DEPTH_TEST);
            GL11.glDepthFunc(GL11.GL_LEQUAL);
            RenderSystem.depthMask(true);
            GL11.glEnable(GL11.GL_CULL_FACE);
            GL11.glDisable(GL11.GL_BLEND);
            // restoreTreeStageBaseline disables this raw capability again.
            GL11.glEnable(32926);

            RenderSystem.setShaderTexture(0, ImpostorTextureAtlas.getAtlasTexture());
            RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
            // The atlas is bound directly on unit 0 as well as registered through RenderSystem.
            GlStateManager._activeTexture(GL13.GL_TEXTURE0);
            GlStateManager._bindTexture(ImpostorTextureAtlas.getAtlasTextureId());

            final Uniform alphaCutoff = shader.getUniform("AlphaCutoff");
            if (alphaCutoff != null) alphaCutoff.set(ALPHA_CUTOFF);

            final Uniform treeTime = shader.getUniform("TreeTime");
            // Ticks times 0.05; for example, 200 ticks give 10.0.
            if (treeTime != null) treeTime.set(FrameConfigCache.animationTicks() * 0.05f);

            final Uniform dayFactor = shader.getUniform("uDayFactor");
            if (dayFactor != null) dayFactor.set(SunShadowSystem.getDayFactor());

            // Default uniforms must be set before apply() so the matrices reach the program when
            // it is bound.
            shader.setDefaultUniforms(VertexFormat.Mode.TRIANGLE_STRIP, viewMatrix, projectionMatrix, mc.getWindow());
            shader.apply();
            shaderApplied = true;

            // Each draw submits the page's whole instance buffer. Only the ChunkMask uniform
            // narrows the selection, so submittedInstances can exceed visibleInstances.
            for (PageDraw draw : drawPages) {
                final ImpostorPage page = draw.page();
                uploadPageUniforms(page.originX, page.originZ, camX, camY, camZ, draw.chunkMask());
                page.gpu.draw();
                chunksDrawn += draw.chunkCount();
                visibleInstances += draw.instanceCount();
                submittedInstances += page.instanceCount;
                drawCalls++;
            }

            if (transientBatchReady) {
                // The transient batch is drawn with a mask that sets only slot 0.
                uploadPageUniforms(TRANSIENT_BATCH.originX, TRANSIENT_BATCH.originZ, camX, camY, camZ, 1L);
                TRANSIENT_BATCH.gpu.draw();
                chunksDrawn += transientDraw.chunkCount();
                visibleInstances += transientDraw.instanceCount();
                submittedInstances += TRANSIENT_BATCH.instanceCount;
                drawCalls++;
            }
        } finally {
            // shader.clear() runs only if apply() succeeded. The VAO and array buffer are unbound
            // before the baseline state and the saved colour and texture are restored.
            if (shaderApplied) shader.clear();
            restoreVertexBindings(0, 0);

            restoreTreeStageBaseline();

            RenderSystem.setShaderColor(shaderRed, shaderGreen, shaderBlue, shaderAlpha);
            RenderSystem.setShaderTexture(0, shaderTexture0Was);
            RenderSystem.activeTexture(GL13.GL_TEXTURE0);
            RenderSystem.bindTexture(shaderTexture0Was);
        }

        lastChunksDrawn = chunksDrawn;
        lastInstancesDrawn = visibleInstances;
        lastSubmittedInstances = submittedInstances;
        // Four strip vertices per submitted instance, computed in long and capped at
        // Integer.MAX_VALUE; 1000 instances give 4000.
        lastTotalVertices = (int) Math.min(Integer.MAX_VALUE,
                submittedInstances * (long) SHARED_QUAD_VERTEX_COUNT);
        lastDrawCalls = drawCalls;
        publishDrawStats(drawPages.size() + (transientBatchReady ? 1 : 0));

        frameCounter++;
        // Logs on frames 1, 201, 401 and so on, only when both the system property and the
        // profiler flag are on.
        if (LOG_PERIODIC_DIAGNOSTICS && FrameConfigCache.renderProfilerEnabled && frameCounter % 200 == 1) {
            int visibleBatchChunks = 0;
            // Counts chunks that pass the draw and frustum tests across all desired pages, whether
            // or not their page is uploaded yet.
            for (List<BatchEntry> pageEntries : desiredPages.values()) {
                for (BatchEntry entry : pageEntries) {
                    if (shouldDrawEntry(entry, camX, camZ)
                            && (currentFrustum == null
                            || currentFrustum.isVisible(entry.bucket().getAABB()))) {
                        visibleBatchChunks++;
                    }
                }
            }
            LOGGER.info(
                    "[TreeImpostorRenderer] DIAG: trees={}, rangeChunks={}, visibleChunks={}, drawnChunks={}, cachedPages={}, drawnPages={}, visibleInstances={}, submittedInstances={}, vertexInvocations={}, drawCalls={}, pageUploads={} (atlas={})",
                    treeCount, rangeBuckets.size(), visibleBatchChunks, chunksDrawn,
                    PAGE_CACHE.size(), drawPages.size() + (transientBatchReady ? 1 : 0),
                    visibleInstances, submittedInstances, lastTotalVertices, drawCalls,
                    pageUploadCount, ImpostorTextureAtlas.getRegionCount());
        }
    }

    /**
     * Snapshot of a bucket's impostor data at one content revision. Record equality compares
     * bucket, revision and data, which is how pages detect that their uploaded entries no longer
     * match.
     */
    private record BatchEntry(ChunkSpatialIndex.ChunkTreeBucket bucket,
                              long contentRevision,
                              TreeGhostChunkBuilder.ImpostorChunkData data) {
        /**
         * Places the chunk's data at its chunk origin for batch building.
         */
        TreeGhostChunkBuilder.ImpostorBatchSource source() {
            return new TreeGhostChunkBuilder.ImpostorBatchSource(
                    bucket.chunkOriginX, bucket.chunkOriginZ, data);
        }
    }

    /**
     * GPU-side state for one page of 8x8 chunks. entries and ranges describe what is uploaded;
     * desiredEntries and desiredChunkSlots describe what should be.
     */
    private static final class ImpostorPage {
        final int pageX;
        final int pageZ;
        final int originX;
        final int originZ;
        ImpostorGpuBatch gpu;
        ImpostorGpuBatch spareGpu;
        int instanceCount;
        List<BatchEntry> entries = List.of();
        List<BatchEntry> desiredEntries = List.of();
        long desiredChunkSlots;
        /**
         * Bumped by onBucketImpostorContentChanged and onBucketRemoved. Starting the cached value
         * at Long.MIN_VALUE forces a membership rebuild on first use.
         */
        final AtomicLong membershipRevision = new AtomicLong();
        long cachedMembershipRevision = Long.MIN_VALUE;
        List<PageRange> ranges = List.of();
        AABB aabb;
        /**
         * Zero means no wait. Otherwise it is the System.nanoTime() value before which uploads are
         * not retried.
         */
        long retryAfterNanos;
        /**
         * Sync frame in which the page was last wanted. Eviction compares it against
         * PAGE_RETAIN_FRAMES.
         */
        long lastWantedFrame;

        /**
         * The origin is the page index times 128 blocks; page -1 starts at block -128.
         */
        ImpostorPage(int pageX, int pageZ) {
            this.pageX = pageX;
            this.pageZ = pageZ;
            this.originX = pageX * PAGE_BLOCK_SIZE;
            this.originZ = pageZ * PAGE_BLOCK_SIZE;
        }
    }

    private record PageBuild(ImpostorPage page, List<BatchEntry> entries, AABB aabb,
                             boolean visible, double distanceSq) {}

    /**
     * chunkSlot is the bit index, 0 to 63, of the entry's chunk inside its page mask.
     */
    private record PageRange(BatchEntry entry, int chunkSlot, int instanceCount) {}

    private record PageDraw(ImpostorPage page, long chunkMask, int chunkCount, int instanceCount) {}
    private record TransientDraw(int chunkCount, int instanceCount) {}

    /**
     * Keeps only buckets whose data is ready, has instances and belongs to the current content
     * revision. Fields are read under the bucket's lock so the revision and data form a consistent
     * pair. A non-empty result is a mutable ArrayList. The empty result is immutable, so callers
     * check isEmpty before sorting or removing.
     */
    private static List<BatchEntry> collectPreparedEntries(List<ChunkSpatialIndex.ChunkTreeBucket> buckets) {
        if (buckets.isEmpty()) return List.of();

        final List<BatchEntry> entries = new ArrayList<>(buckets.size());
        for (ChunkSpatialIndex.ChunkTreeBucket bucket : buckets) {
            if (!ChunkSpatialIndex.isCurrentBucket(bucket)) continue;

            synchronized (bucket) {
                final long revision = bucket.impostorContentRevision();
                final TreeGhostChunkBuilder.ImpostorChunkData data = bucket.impostorData;
                if (bucket.impostorVboReady
                        && data != null
                        && data.instanceCount() > 0
                        && bucket.impostorDataContentRevision == revision) {
                    entries.add(new BatchEntry(bucket, revision, data));
                }
            }
        }
        return entries;
    }

    /**
     * Maps each wanted page key to its sorted desired entries. Stale buckets are skipped. Pages
     * are shifted out of chunk coordinates arithmetically: chunk 9 goes to page 1, chunk -1 to
     * page -1.
     */
    private static Map<Long, List<BatchEntry>> collectFixedPageEntries(
            List<ChunkSpatialIndex.ChunkTreeBucket> rangeBuckets) {
        if (rangeBuckets.isEmpty()) return Map.of();

        final Set<Long> wantedPageKeys = new HashSet<>();
        for (ChunkSpatialIndex.ChunkTreeBucket bucket : rangeBuckets) {
            if (!ChunkSpatialIndex.isCurrentBucket(bucket)) continue;
            final int pageX = bucket.chunkX >> PAGE_CHUNK_SHIFT;
            final int pageZ = bucket.chunkZ >> PAGE_CHUNK_SHIFT;
            wantedPageKeys.add(ChunkSpatialIndex.chunkKey(pageX, pageZ));
        }
        if (wantedPageKeys.isEmpty()) return Map.of();

        final Map<Long, List<BatchEntry>> desiredPages = new HashMap<>(
                Math.max(4, wantedPageKeys.size() * 2));
        for (long pageKey : wantedPageKeys) {
            // This decoding assumes chunkKey puts x in the high 32 bits and z in the low 32 bits.
            final int pageX = (int) (pageKey >> 32);
            final int pageZ = (int) pageKey;
            // A page object is created for every wanted key, even one whose buckets have no
            // prepared data yet.
            final ImpostorPage page = PAGE_CACHE.computeIfAbsent(
                    pageKey, ignored -> new ImpostorPage(pageX, pageZ));
            refreshPageMembership(pageKey, page);
            desiredPages.put(pageKey, page.desiredEntries);
        }
        return desiredPages;
    }

    /**
     * Rebuilds the desired entry list only when membershipRevision moved since the last rebuild.
     */
    private static void refreshPageMembership(long pageKey, ImpostorPage page) {
        final long observedRevision = page.membershipRevision.get();
        if (page.cachedMembershipRevision == observedRevision) return;

        List<BatchEntry> entries = List.of();
        long stableRevision = Long.MIN_VALUE;
        // The revision is read before and after the query. If it changed during both of two
        // attempts, stableRevision stays Long.MIN_VALUE, so the next frame rebuilds again.
        for (int attempt = 0; attempt < 2; attempt++) {
            final long before = page.membershipRevision.get();
            List<ChunkSpatialIndex.ChunkTreeBucket> pageBuckets =
                    ChunkSpatialIndex.getBucketsInChunkPages(
                            List.of(pageKey), PAGE_CHUNK_SHIFT);
            List<BatchEntry> rebuilt = collectPreparedEntries(pageBuckets);
            // Sorting by chunkX then chunkZ makes the order deterministic, so list equality with
            // the uploaded entries does not depend on query order.
            if (rebuilt.size() > 1) {
                rebuilt.sort(Comparator
                        .comparingInt((BatchEntry candidate) -> candidate.bucket().chunkX)
                        .thenComparingInt(candidate -> candidate.bucket().chunkZ));
            }
            entries = rebuilt.isEmpty() ? List.of() : List.copyOf(rebuilt);
            final long after = page.membershipRevision.get();
            if (before == after) {
                stableRevision = after;
                break;
            }
        }

        page.desiredEntries = entries;
        long desiredChunkSlots = 0L;
        for (BatchEntry entry : entries) {
            final int localChunkX = entry.bucket().chunkX & (PAGE_CHUNKS - 1);
            final int localChunkZ = entry.bucket().chunkZ & (PAGE_CHUNKS - 1);
            // Slot is localX | localZ << 3. Chunk (10, -3) has local (2, 5) and so slot 2 | 40 =
            // 42.
            desiredChunkSlots |= 1L << (localChunkX | (localChunkZ << PAGE_CHUNK_SHIFT));
        }
        page.desiredChunkSlots = desiredChunkSlots;
        page.cachedMembershipRevision = stableRevision;
        updatePageUploadDirty(pageKey, page);
        ProfilerCounters.add("impostor.pageMembershipRebuilds", 1L);
    }

    /**
     * A page needs an upload when it has desired entries and either no buffer, no instances or
     * different uploaded entries. An empty desired list clears the dirty flag.
     */
    private static void updatePageUploadDirty(long pageKey, ImpostorPage page) {
        final boolean uploadRequired = !page.desiredEntries.isEmpty()
                && (page.gpu == null
                || page.instanceCount <= 0
                || !page.entries.equals(page.desiredEntries));
        if (uploadRequired) {
            DIRTY_PAGE_KEYS.add(pageKey);
        } else {
            DIRTY_PAGE_KEYS.remove(pageKey);
        }
    }

    /**
     * Evicts pages that are no longer wanted, then uploads dirty pages, visible first and then
     * nearest first, within the per-frame count and time budget.
     */
    private static void synchronizePages(Map<Long, List<BatchEntry>> desiredPages,
                                         double camX,
                                         double camZ,
                                         Frustum frustum) {
        // pageSyncFrame increases once per call and serves as the clock for page retention.
        final long syncFrame = ++pageSyncFrame;
        for (var entry : PAGE_CACHE.entrySet()) {
            final ImpostorPage page = entry.getValue();
            if (desiredPages.containsKey(entry.getKey())) {
                page.lastWantedFrame = syncFrame;
                continue;
            }
            // An unwanted page is kept while it was wanted within 120 frames and the cache holds
            // at most 32 pages. The size is read live, so eviction of recent pages stops once
            // removals bring the cache back to 32.
            if (syncFrame - page.lastWantedFrame <= PAGE_RETAIN_FRAMES
                    && PAGE_CACHE.size() <= MAX_RETAINED_PAGES) {
                continue;
            }
            // The two-argument remove only succeeds if the key still maps to this same page
            // object.
            if (PAGE_CACHE.remove(entry.getKey(), page)) {
                DIRTY_PAGE_KEYS.remove(entry.getKey());
                destroyPage(page);
            }
        }
        // Stamps every desired page with the current frame.
        for (long pageKey : desiredPages.keySet()) {
            final ImpostorPage touchedPage = PAGE_CACHE.get(pageKey);
            if (touchedPage != null) touchedPage.lastWantedFrame = syncFrame;
        }

        if (DIRTY_PAGE_KEYS.isEmpty()) return;

        final long now = System.nanoTime();
        List<PageBuild> dirty = null;
        // Keys whose page was evicted are dropped. Keys not desired this frame stay dirty but are
        // not built now.
        for (Iterator<Long> dirtyKeys = DIRTY_PAGE_KEYS.iterator(); dirtyKeys.hasNext(); ) {
            final long pageKey = dirtyKeys.next();
            final ImpostorPage page = PAGE_CACHE.get(pageKey);
            if (page == null) {
                dirtyKeys.remove();
                continue;
            }
            final List<BatchEntry> entries = desiredPages.get(pageKey);
            if (entries == null) continue;
            // Empty desired lists and pages that already match are no longer dirty.
            if (entries.isEmpty()
                    || (page.gpu != null
                        && page.instanceCount > 0
                        && page.entries.equals(entries))) {
                dirtyKeys.remove();
                continue;
            }
            // The nanoTime values are compared by subtraction so the check stays correct across
            // counter wrap-around.
            if (page.retryAfterNanos != 0L && now - page.retryAfterNanos < 0L) continue;

            final AABB aabb = pageBounds(page, entries);
            final boolean visible = frustum == null || frustum.isVisible(aabb);
            // Distance is measured to the page centre; a page with origin 128 has its centre at
            // 192.
            final double centerX = page.originX + PAGE_BLOCK_SIZE * 0.5;
            final double centerZ = page.originZ + PAGE_BLOCK_SIZE * 0.5;
            final double dx = centerX - camX;
            final double dz = centerZ - camZ;
            if (dirty == null) dirty = new ArrayList<>();
            dirty.add(new PageBuild(page, entries, aabb, visible, dx * dx + dz * dz));
        }

        if (dirty == null || dirty.isEmpty()) return;
        // Visible pages sort before hidden ones, then nearest first.
        dirty.sort(Comparator
                .comparingInt((PageBuild candidate) -> candidate.visible() ? 0 : 1)
                .thenComparingDouble(PageBuild::distanceSq));

        final long uploadStart = System.nanoTime();
        int attempted = 0;
        try {
            for (PageBuild build : dirty) {
                // The first upload is always tried. Later ones stop at 4 tries or after 1 ms since
                // the first started.
                if (attempted >= MAX_PAGE_UPLOADS_PER_FRAME) break;
                if (attempted > 0
                        && System.nanoTime() - uploadStart >= PAGE_UPLOAD_BUDGET_NANOS) break;
                if (uploadPage(build)) {
                    final long pageKey = ChunkSpatialIndex.chunkKey(
                            build.page().pageX, build.page().pageZ);
                    // The key is cleared only if the uploaded entries equal the page's current
                    // desired entries.
                    if (build.page().entries.equals(build.page().desiredEntries)) {
                        DIRTY_PAGE_KEYS.remove(pageKey);
                    }
                }
                attempted++;
            }
        } finally {
            // Uploads bind buffers, so the default bindings are restored even if one throws.
            restoreVertexBindings(0, 0);
        }
    }

    /**
     * For each uploaded, visible page, builds a mask of the chunk slots that are still desired,
     * pass shouldDrawEntry and are inside the frustum. Pages with an empty mask are left out.
     */
    private static List<PageDraw> collectDrawablePages(
            Map<Long, List<BatchEntry>> desiredPages,
            Frustum frustum,
            double camX,
            double camZ) {
        final List<PageDraw> result = new ArrayList<>(desiredPages.size());
        for (long pageKey : desiredPages.keySet()) {
            final ImpostorPage page = PAGE_CACHE.get(pageKey);
            if (page == null
                    || page.gpu == null
                    || page.instanceCount <= 0
                    || page.aabb == null
                    || page.ranges.isEmpty()
                    || (frustum != null && !frustum.isVisible(page.aabb))) {
                continue;
            }

            final long wantedMask = page.desiredChunkSlots;
            long chunkMask = 0L;
            int selectedChunks = 0;
            int selectedInstances = 0;
            for (PageRange range : page.ranges) {
                final long slotBit = 1L << range.chunkSlot();
                if ((wantedMask & slotBit) == 0L
                        || !shouldDrawEntry(range.entry(), camX, camZ)
                        || (frustum != null
                            && !frustum.isVisible(range.entry().bucket().getAABB()))) {
                    continue;
                }
                chunkMask |= slotBit;
                selectedChunks++;
                selectedInstances += range.instanceCount();
            }
            if (chunkMask != 0L) {
                result.add(new PageDraw(page, chunkMask,
                        selectedChunks, selectedInstances));
            }
        }
        // Pages are drawn nearest first by the horizontal distance to their bounds.
        result.sort(Comparator.comparingDouble(draw ->
                horizontalDistanceSq(draw.page().aabb, camX, camZ)));
        return result;
    }

    /**
     * Squared horizontal distance from the camera to the box, zero when the camera is inside it.
     * With camX 10 and a box from 20 to 30, dx is 10.
     */
    private static double horizontalDistanceSq(AABB bounds, double camX, double camZ) {
        final double dx = camX < bounds.minX
                ? bounds.minX - camX
                : (camX > bounds.maxX ? camX - bounds.maxX : 0.0);
        final double dz = camZ < bounds.minZ
                ? bounds.minZ - camZ
                : (camZ > bounds.maxZ ? camZ - bounds.maxZ : 0.0);
        return dx * dx + dz * dz;
    }

    /**
     * An entry is drawable only if the bucket still holds exactly this data and revision, both as
     * current data and as published page data. The mesh path must not have drawn it, and it must
     * be within the impostor distance. Past that, the IMPOSTOR_ACTIVE state qualifies it;
     * otherwise it qualifies only beyond the overlap end.
     */
    private static boolean shouldDrawEntry(BatchEntry entry, double camX, double camZ) {
        final ChunkSpatialIndex.ChunkTreeBucket bucket = entry.bucket();
        if (!ChunkSpatialIndex.isCurrentBucket(bucket)
                || bucket.impostorPageContentRevision != entry.contentRevision()
                || bucket.impostorDataContentRevision != entry.contentRevision()
                || bucket.impostorData != entry.data()
                || bucket.impostorPageData != entry.data()) return false;
        if (currentFarMeshDrawnSet.contains(bucket)) return false;

        final double distanceSq = edgeDistanceSq(bucket, camX, camZ);
        if (distanceSq > impostorMaxDistSq) return false;
        if (bucket.lodState == TreeLodState.LodMode.IMPOSTOR_ACTIVE) return true;
        return distanceSq > TreeLodState.getOverlapEndSq();
    }

    /**
     * Squared distance to the chunk's 16x16 footprint. A chunk with origin 32 seen from camera x 0
     * gives dx 32 and 1024.
     */
    private static double edgeDistanceSq(ChunkSpatialIndex.ChunkTreeBucket bucket,
                                         double camX,
                                         double camZ) {
        final double minX = bucket.chunkOriginX;
        final double maxX = minX + 16.0;
        final double minZ = bucket.chunkOriginZ;
        final double maxZ = minZ + 16.0;
        final double dx = camX < minX ? minX - camX : (camX > maxX ? camX - maxX : 0.0);
        final double dz = camZ < minZ ? minZ - camZ : (camZ > maxZ ? camZ - maxZ : 0.0);
        return dx * dx + dz * dz;
    }

    /**
     * True when the bucket's current data has been published by a page upload at the current
     * revision. These fields are read without the bucket's lock.
     */
    private static boolean hasExactPageData(ChunkSpatialIndex.ChunkTreeBucket bucket) {
        final TreeGhostChunkBuilder.ImpostorChunkData data = bucket.impostorData;
        final long revision = bucket.impostorContentRevision();
        return ChunkSpatialIndex.isCurrentBucket(bucket)
                && bucket.impostorVboReady
                && data != null
                && bucket.impostorDataContentRevision == revision
                && bucket.impostorPageContentRevision == revision
                && bucket.impostorPageData == data;
    }

    /**
     * True when current CPU impostor data with vertices exists, whether or not a page has uploaded
     * it.
     */
    private static boolean hasExactCpuData(ChunkSpatialIndex.ChunkTreeBucket bucket) {
        final TreeGhostChunkBuilder.ImpostorChunkData data = bucket.impostorData;
        final long revision = bucket.impostorContentRevision();
        return ChunkSpatialIndex.isCurrentBucket(bucket)
                && bucket.impostorVboReady
                && data != null
                && data.vertexCount() > 0
                && bucket.impostorDataContentRevision == revision;
    }

    /**
     * Considers visible buckets with trees beyond the overlap end. Each one is skipped if its page
     * data is exact, put in the transient batch if its CPU data is exact, built inline within
     * budget, or otherwise handed to the mesh path as a fallback.
     */
    private static void updateFarMeshFallbacks(List<ChunkSpatialIndex.ChunkTreeBucket> buckets,
                                               double camX,
                                               double camZ,
                                               Frustum frustum,
                                               boolean allowInlineBuild) {
        final boolean pathReady = isRenderPathReady();
        final double overlapEndSq = TreeLodState.getOverlapEndSq();
        List<ChunkSpatialIndex.ChunkTreeBucket> fallback = new ArrayList<>();
        List<ChunkSpatialIndex.ChunkTreeBucket> transientImpostors = new ArrayList<>();
        List<ChunkSpatialIndex.ChunkTreeBucket> inlineCandidates = new ArrayList<>();
        for (ChunkSpatialIndex.ChunkTreeBucket bucket : buckets) {
            final double distanceSq = edgeDistanceSq(bucket, camX, camZ);
            if (!ChunkSpatialIndex.isCurrentBucket(bucket)
                    || bucket.treePositions.isEmpty()
                    || distanceSq <= overlapEndSq
                    || (frustum != null && !frustum.isVisible(bucket.getAABB()))) continue;

            // When the impostor path is not ready, only buckets within overlapEnd + 48 blocks fall
            // back. With an overlap end of 40 that is 88 blocks, squared 7744.
            if (!pathReady) {
                final double unavailableEnd = Math.sqrt(overlapEndSq)
                        + UNAVAILABLE_PATH_FALLBACK_EXTRA_BLOCKS;
                if (distanceSq <= unavailableEnd * unavailableEnd) fallback.add(bucket);
                continue;
            }

            if (hasExactPageData(bucket)) continue;
            if (hasExactCpuData(bucket)) {
                transientImpostors.add(bucket);
                continue;
            }
            if (allowInlineBuild) {
                inlineCandidates.add(bucket);
            } else {
                fallback.add(bucket);
            }
        }

        final Comparator<ChunkSpatialIndex.ChunkTreeBucket> nearestFirst =
                Comparator.comparingDouble(candidate ->
                        edgeDistanceSq(candidate, camX, camZ));
        inlineCandidates.sort(nearestFirst);
        final long inlineStartNanos = System.nanoTime();
        int inlineAttempts = 0;
        for (ChunkSpatialIndex.ChunkTreeBucket bucket : inlineCandidates) {
            // The first inline build always runs. Later ones need fewer than 3 tries and less than
            // 0.5 ms elapsed; the rest become fallbacks.
            final boolean withinBudget = inlineAttempts < MAX_INLINE_IMPOSTOR_BUILDS_PER_FRAME
                    && (inlineAttempts == 0
                    || System.nanoTime() - inlineStartNanos
                    < INLINE_IMPOSTOR_BUILD_BUDGET_NANOS);
            if (!withinBudget) {
                fallback.add(bucket);
                continue;
            }
            inlineAttempts++;
            if (buildInlineImpostorData(bucket)) {
                transientImpostors.add(bucket);
            } else {
                fallback.add(bucket);
            }
        }
        fallback.sort(nearestFirst);
        transientImpostors.sort(nearestFirst);

        // Only the nearest buckets up to the cap are kept after sorting.
        final int limit = pathReady
                ? MAX_FAR_MESH_FALLBACK_BUCKETS
                : MAX_UNAVAILABLE_PATH_FALLBACK_BUCKETS;
        if (fallback.size() > limit) fallback.subList(limit, fallback.size()).clear();
        currentFarMeshFallbackBuckets = List.copyOf(fallback);
        currentFarMeshFallbackSet = fallback.isEmpty()
                ? Set.of() : Set.copyOf(new HashSet<>(fallback));
        currentTransientImpostorBuckets = List.copyOf(transientImpostors);
        // The drawn set is emptied on each refresh; the mesh path refills it through
        // markFarMeshFallbackDrawn.
        currentFarMeshDrawnSet.clear();
    }

    /**
     * Refreshes fallbacks with inline builds allowed, using the range buckets from the latest
     * collectImposters call.
     */
    public static void refreshStreamingFallbacks(Vec3 cameraPos, Frustum frustum) {
        if (cameraPos == null) return;
        updateFarMeshFallbacks(currentRangeBuckets, cameraPos.x, cameraPos.z, frustum, true);
    }

    /**
     * Returns the input unchanged when there are no fallbacks. Otherwise it appends the fallback
     * buckets that are still current after the near buckets.
     */
    public static List<ChunkSpatialIndex.ChunkTreeBucket> withFarMeshFallbacks(
            List<ChunkSpatialIndex.ChunkTreeBucket> nearBuckets) {
        if (currentFarMeshFallbackBuckets.isEmpty()) return nearBuckets;
        List<ChunkSpatialIndex.ChunkTreeBucket> merged = new ArrayList<>(
                nearBuckets.size() + currentFarMeshFallbackBuckets.size());
        merged.addAll(nearBuckets);
        for (ChunkSpatialIndex.ChunkTreeBucket bucket : currentFarMeshFallbackBuckets) {
            if (ChunkSpatialIndex.isCurrentBucket(bucket)) merged.add(bucket);
        }
        return merged;
    }

    public static boolean isFarMeshFallback(ChunkSpatialIndex.ChunkTreeBucket bucket) {
        return currentFarMeshFallbackSet.contains(bucket);
    }

    /**
     * Only buckets in the current fallback set are recorded.
     */
    public static void markFarMeshFallbackDrawn(ChunkSpatialIndex.ChunkTreeBucket bucket) {
        if (currentFarMeshFallbackSet.contains(bucket)) currentFarMeshDrawnSet.add(bucket);
    }

    private static void clearFarMeshFallbacks() {
        currentFarMeshFallbackBuckets = List.of();
        currentFarMeshFallbackSet = Set.of();
        currentFarMeshDrawnSet.clear();
        currentTransientImpostorBuckets = List.of();
        invalidateTransientBatch();
    }

    /**
     * Collects transient candidates whose data is ready and which are in range, visible, beyond
     * the overlap end, not page-backed and not drawn as mesh. Their instances are uploaded
     * relative to an origin snapped to the 128-block grid under the camera.
     */
    private static TransientDraw synchronizeTransientBatch(double camX,
                                                           double camZ,
                                                           Frustum frustum) {
        final List<BatchEntry> entries = collectPreparedEntries(
                currentTransientImpostorBuckets);
        if (!entries.isEmpty()) {
            entries.removeIf(candidate -> hasExactPageData(candidate.bucket())
                    || currentFarMeshDrawnSet.contains(candidate.bucket())
                    || edgeDistanceSq(candidate.bucket(), camX, camZ)
                            <= TreeLodState.getOverlapEndSq()
                    || edgeDistanceSq(candidate.bucket(), camX, camZ) > impostorMaxDistSq
                    || (frustum != null && !frustum.isVisible(candidate.bucket().getAABB())));
        }
        if (entries.isEmpty()) {
            invalidateTransientBatch();
            return null;
        }
        entries.sort(Comparator
                .comparingInt((BatchEntry candidate) -> candidate.bucket().chunkX)
                .thenComparingInt(candidate -> candidate.bucket().chunkZ));
        final List<BatchEntry> exactEntries = List.copyOf(entries);
        // floorDiv rounds toward negative infinity: camX -5 gives -1 * 128 = -128, and camX 300
        // gives 256.
        final int originX = Math.floorDiv((int) Math.floor(camX), PAGE_BLOCK_SIZE)
                * PAGE_BLOCK_SIZE;
        final int originZ = Math.floorDiv((int) Math.floor(camZ), PAGE_BLOCK_SIZE)
                * PAGE_BLOCK_SIZE;
        // The upload is skipped when the same entries at the same origin are already in the live
        // buffer.
        final boolean reusable = TRANSIENT_BATCH.gpu != null
                && TRANSIENT_BATCH.instanceCount > 0
                && TRANSIENT_BATCH.originX == originX
                && TRANSIENT_BATCH.originZ == originZ
                && TRANSIENT_BATCH.entries.equals(exactEntries);
        if (!reusable) {
            final List<TreeGhostChunkBuilder.ImpostorBatchSource> sources =
                    new ArrayList<>(exactEntries.size());
            for (BatchEntry entry : exactEntries) sources.add(entry.source());
            final TreeGhostChunkBuilder.ImpostorBatchData batch =
                    TreeGhostChunkBuilder.buildImpostorBatch(
                            sources, originX, originZ, false, PAGE_CHUNKS);
            if (batch == null || batch.instanceCount() <= 0) {
                invalidateTransientBatch();
                return null;
            }

            // The spare buffer receives the upload. Only after it succeeds does it become live,
            // and the previous live buffer becomes the spare.
            ImpostorGpuBatch replacement = TRANSIENT_BATCH.spareGpu;
            TRANSIENT_BATCH.spareGpu = null;
            try {
                if (replacement == null) replacement = new ImpostorGpuBatch();
                replacement.upload(batch);
                final ImpostorGpuBatch previous = TRANSIENT_BATCH.gpu;
                TRANSIENT_BATCH.gpu = replacement;
                // Nulling the local before the remaining assignments keeps the catch block from
                // closing a buffer that is now live.
                replacement = null;
                TRANSIENT_BATCH.spareGpu = previous;
                TRANSIENT_BATCH.entries = exactEntries;
                TRANSIENT_BATCH.originX = originX;
                TRANSIENT_BATCH.originZ = originZ;
                TRANSIENT_BATCH.instanceCount = batch.instanceCount();
            } catch (Throwable failure) {
                LOGGER.error("[TreeImpostorRenderer] Failed to upload transient impostor bridge",
                        failure);
                closeGpuBatch(replacement);
                invalidateTransientBatch();
                return null;
            } finally {
                restoreVertexBindings(0, 0);
            }
        }

        final int chunkCount = TRANSIENT_BATCH.entries.size();
        return chunkCount == 0 || TRANSIENT_BATCH.instanceCount <= 0
                ? null : new TransientDraw(chunkCount, TRANSIENT_BATCH.instanceCount);
    }

    /**
     * Builds impostor data for one bucket synchronously, outside its lock. Revision checks decide
     * whether the result may be installed.
     */
    private static boolean buildInlineImpostorData(ChunkSpatialIndex.ChunkTreeBucket bucket) {
        if (!ChunkSpatialIndex.isCurrentBucket(bucket) || bucket.treePositions.isEmpty()) {
            return false;
        }
        final long revision = bucket.impostorContentRevision();
        final TreeGhostChunkBuilder.ImpostorChunkData data;
        try {
            data = TreeGhostChunkBuilder.buildImpostorQuads(bucket);
        } catch (Throwable failure) {
            LOGGER.error("[TreeImpostorRenderer] Failed visible inline impostor build for [{},{}]",
                    bucket.chunkX, bucket.chunkZ, failure);
            return false;
        }
        if (data == null || data.vertexCount() <= 0) return false;
        // The content revision may have changed during the build, so the first check avoids
        // cancelling a worker task for a result that would be discarded.
        synchronized (bucket) {
            if (!ChunkSpatialIndex.isCurrentBucket(bucket)
                    || bucket.impostorContentRevision() != revision) return false;
        }
        // The worker task is cancelled before the data is stored. The revision is checked again
        // after cancelling, since it may also change meanwhile.
        TreeMeshWorker.cancelTask(bucket, TreeMeshWorker.TaskType.IMPOSTOR);
        synchronized (bucket) {
            if (!ChunkSpatialIndex.isCurrentBucket(bucket)
                    || bucket.impostorContentRevision() != revision) return false;
            bucket.impostorData = data;
            bucket.impostorVertexCount = data.vertexCount();
            bucket.impostorDataContentRevision = revision;
            bucket.impostorVboReady = true;
            bucket.impostorDirty = false;
            // Page readiness is cleared because no page has uploaded this new data yet.
            bucket.impostorPageContentRevision = -1L;
            bucket.impostorPageData = null;
        }
        // Bumps the page's membership revision so the page picks the new data up.
        onBucketImpostorContentChanged(bucket);
        ProfilerCounters.add("impostor.inlineBuilds", 1L);
        return true;
    }

    /**
     * GPU buffers are kept for reuse. A zero instance count makes the next sync treat the batch as
     * not reusable.
     */
    private static void invalidateTransientBatch() {
        TRANSIENT_BATCH.entries = List.of();
        TRANSIENT_BATCH.instanceCount = 0;
    }

    private static void destroyTransientBatch() {
        closeGpuBatch(TRANSIENT_BATCH.gpu);
        // The identity check avoids closing the same object twice.
        if (TRANSIENT_BATCH.spareGpu != TRANSIENT_BATCH.gpu) {
            closeGpuBatch(TRANSIENT_BATCH.spareGpu);
        }
        TRANSIENT_BATCH.gpu = null;
        TRANSIENT_BATCH.spareGpu = null;
        TRANSIENT_BATCH.originX = 0;
        TRANSIENT_BATCH.originZ = 0;
        invalidateTransientBatch();
    }

    /**
     * X and Z bounds are shifted by each chunk's origin, while Y bounds are used as stored. With
     * no entries the infinities remain and the box falls back to the full page footprint from y
     * -64 to 384.
     */
    private static AABB pageBounds(ImpostorPage page, List<BatchEntry> entries) {
        double minX = Double.POSITIVE_INFINITY;
        double minY = Double.POSITIVE_INFINITY;
        double minZ = Double.POSITIVE_INFINITY;
        double maxX = Double.NEGATIVE_INFINITY;
        double maxY = Double.NEGATIVE_INFINITY;
        double maxZ = Double.NEGATIVE_INFINITY;
        for (BatchEntry entry : entries) {
            final TreeGhostChunkBuilder.ImpostorChunkData data = entry.data();
            final double originX = entry.bucket().chunkOriginX;
            final double originZ = entry.bucket().chunkOriginZ;
            minX = Math.min(minX, originX + data.minX());
            minY = Math.min(minY, data.minY());
            minZ = Math.min(minZ, originZ + data.minZ());
            maxX = Math.max(maxX, originX + data.maxX());
            maxY = Math.max(maxY, data.maxY());
            maxZ = Math.max(maxZ, originZ + data.maxZ());
        }
        if (!Double.isFinite(minX) || !Double.isFinite(minY) || !Double.isFinite(minZ)
                || !Double.isFinite(maxX) || !Double.isFinite(maxY) || !Double.isFinite(maxZ)) {
            return new AABB(page.originX, -64.0, page.originZ,
                    page.originX + PAGE_BLOCK_SIZE, 384.0,
                    page.originZ + PAGE_BLOCK_SIZE);
        }
        return new AABB(minX, minY, minZ, maxX, maxY, maxZ);
    }

    /**
     * Builds the page batch, uploads it into the spare buffer and only then swaps it live. A
     * failure leaves the previously uploaded state drawable and defers the next try by 2 s.
     */
    private static boolean uploadPage(PageBuild build) {
        final ImpostorPage page = build.page();
        final List<TreeGhostChunkBuilder.ImpostorBatchSource> sources =
                new ArrayList<>(build.entries().size());
        for (BatchEntry entry : build.entries()) sources.add(entry.source());

        final TreeGhostChunkBuilder.ImpostorBatchData batch =
                TreeGhostChunkBuilder.buildImpostorBatch(
                        sources, page.originX, page.originZ, true, PAGE_CHUNKS);
        if (batch == null || batch.instanceCount() <= 0) {
            page.retryAfterNanos = System.nanoTime() + PAGE_RETRY_NANOS;
            return false;
        }

        ImpostorGpuBatch replacement = page.spareGpu;
        page.spareGpu = null;
        try {
            if (replacement == null) replacement = new ImpostorGpuBatch();
            replacement.upload(batch);
            // Ranges are built before any page field changes, so an exception up to here leaves
            // the page as it was.
            final List<PageRange> newRanges = buildPageRanges(build.entries());
            final ImpostorGpuBatch previous = page.gpu;
            final List<BatchEntry> previousEntries = page.entries;
            // Readiness for the old entries is cleared before the new entries are published, so a
            // bucket kept on the page is re-marked with its new data.
            clearPageReadiness(previousEntries);
            page.gpu = replacement;
            replacement = null;
            page.spareGpu = previous;
            page.instanceCount = batch.instanceCount();
            page.entries = List.copyOf(build.entries());
            page.ranges = newRanges;
            page.aabb = build.aabb();
            page.retryAfterNanos = 0L;
            publishPageReadiness(page.entries);
            pageUploadCount++;
            return true;
        } catch (Throwable failure) {
            LOGGER.error("[TreeImpostorRenderer] Failed to upload impostor page [{},{}]",
                    page.pageX, page.pageZ, failure);
            page.retryAfterNanos = System.nanoTime() + PAGE_RETRY_NANOS;
            closeGpuBatch(replacement);
            return false;
        }
    }

    /**
     * Gives each entry with instances its chunk slot and instance count; entries with zero
     * instances are skipped.
     */
    private static List<PageRange> buildPageRanges(List<BatchEntry> entries) {
        final List<PageRange> ranges = new ArrayList<>(entries.size());
        for (BatchEntry entry : entries) {
            final int instanceCount = Math.max(0, entry.data().instanceCount());
            if (instanceCount <= 0) continue;
            final int localChunkX = entry.bucket().chunkX & (PAGE_CHUNKS - 1);
            final int localChunkZ = entry.bucket().chunkZ & (PAGE_CHUNKS - 1);
            final int chunkSlot = localChunkX | (localChunkZ << PAGE_CHUNK_SHIFT);
            ranges.add(new PageRange(entry, chunkSlot, instanceCount));
        }
        return List.copyOf(ranges);
    }

    /**
     * Marks a bucket as page-backed only if it still holds exactly the data and revision that were
     * uploaded. A bucket that changed meanwhile stays unmarked, so shouldDrawEntry rejects it
     * until its page re-uploads.
     */
    private static void publishPageReadiness(List<BatchEntry> entries) {
        for (BatchEntry entry : entries) {
            final ChunkSpatialIndex.ChunkTreeBucket bucket = entry.bucket();
            synchronized (bucket) {
                if (!ChunkSpatialIndex.isCurrentBucket(bucket)
                        || !bucket.impostorVboReady
                        || bucket.impostorData != entry.data()
                        || bucket.impostorDataContentRevision != entry.contentRevision()
                        || bucket.impostorContentRevision() != entry.contentRevision()) continue;
                bucket.impostorPageData = entry.data();
                bucket.impostorPageContentRevision = entry.contentRevision();
            }
        }
    }

    /**
     * Clears the page fields only when they still point at this entry's data and revision, so a
     * newer publication for the same bucket is left intact.
     */
    private static void clearPageReadiness(List<BatchEntry> entries) {
        for (BatchEntry entry : entries) {
            final ChunkSpatialIndex.ChunkTreeBucket bucket = entry.bucket();
            synchronized (bucket) {
                if (bucket.impostorPageContentRevision == entry.contentRevision()
                        && bucket.impostorPageData == entry.data()) {
                    bucket.impostorPageContentRevision = -1L;
                    bucket.impostorPageData = null;
                }
            }
        }
    }

    /**
     * Releases both buffers and resets every field. The cached revision goes back to
     * Long.MIN_VALUE, so a reused page rebuilds its membership.
     */
    private static void destroyPage(ImpostorPage page) {
        if (page == null) return;
        clearPageReadiness(page.entries);
        closeGpuBatch(page.gpu);
        if (page.spareGpu != page.gpu) closeGpuBatch(page.spareGpu);
        page.gpu = null;
        page.spareGpu = null;
        page.instanceCount = 0;
        page.entries = List.of();
        page.desiredEntries = List.of();
        page.desiredChunkSlots = 0L;
        page.cachedMembershipRevision = Long.MIN_VALUE;
        page.ranges = List.of();
        page.aabb = null;
        page.retryAfterNanos = 0L;
    }

    private static void destroyAllPages() {
        for (ImpostorPage page : PAGE_CACHE.values()) destroyPage(page);
        PAGE_CACHE.clear();
        DIRTY_PAGE_KEYS.clear();
    }

    /**
     * Only pages already in the cache are bumped; a page created later rebuilds its membership on
     * first use anyway.
     */
    static void onBucketImpostorContentChanged(ChunkSpatialIndex.ChunkTreeBucket bucket) {
        if (bucket == null) return;
        final long pageKey = ChunkSpatialIndex.chunkKey(
                bucket.chunkX >> PAGE_CHUNK_SHIFT, bucket.chunkZ >> PAGE_CHUNK_SHIFT);
        final ImpostorPage page = PAGE_CACHE.get(pageKey);
        if (page != null) page.membershipRevision.incrementAndGet();
    }

    /**
     * Drops the removed bucket from the transient batch and from page readiness. If no other
     * current bucket remains among the page's uploaded entries, the page itself is evicted and
     * released.
     */
    static void onBucketRemoved(ChunkSpatialIndex.ChunkTreeBucket removed) {
        if (removed == null) return;
        if (TRANSIENT_BATCH.entries.stream().anyMatch(candidate -> candidate.bucket() == removed)) {
            invalidateTransientBatch();
        }
        removed.impostorPageContentRevision = -1L;
        removed.impostorPageData = null;
        final int pageX = removed.chunkX >> PAGE_CHUNK_SHIFT;
        final int pageZ = removed.chunkZ >> PAGE_CHUNK_SHIFT;
        final long pageKey = ChunkSpatialIndex.chunkKey(pageX, pageZ);
        final ImpostorPage page = PAGE_CACHE.get(pageKey);
        if (page != null) {
            page.membershipRevision.incrementAndGet();
            page.retryAfterNanos = 0L;
            boolean hasLiveNeighbour = false;
            for (BatchEntry entry : page.entries) {
                if (entry.bucket() != removed
                        && ChunkSpatialIndex.isCurrentBucket(entry.bucket())) {
                    hasLiveNeighbour = true;
                    break;
                }
            }
            if (!hasLiveNeighbour && PAGE_CACHE.remove(pageKey, page)) {
                DIRTY_PAGE_KEYS.remove(pageKey);
                destroyPage(page);
            }
        }
        resetLastStats();
    }

    /**
     * Instancing needs either OpenGL 3.3 or both ARB instanced-arrays and draw-instanced
     * extensions.
     */
    private static boolean supportsInstancedAttributes() {
        final GLCapabilities capabilities = GL.getCapabilities();
        return capabilities.OpenGL33
                || (capabilities.GL_ARB_instanced_arrays && capabilities.GL_ARB_draw_instanced);
    }

    /**
     * Does nothing when neither path is available; supportsInstancedAttributes gates rendering
     * before that case arises.
     */
    private static void setVertexAttribDivisor(int index, int divisor) {
        final GLCapabilities capabilities = GL.getCapabilities();
        if (capabilities.OpenGL33) {
            GL33C.glVertexAttribDivisor(index, divisor);
        } else if (capabilities.GL_ARB_instanced_arrays) {
            ARBInstancedArrays.glVertexAttribDivisorARB(index, divisor);
        }
    }

    /**
     * Locations are re-queried only when the program id changes. The missing-uniform error logs
     * once and re-arms after a successful resolve.
     */
    private static boolean resolveRawUniformLocations(ShaderInstance shader) {
        final int program = shader.getId();
        if (rawUniformProgram != program) {
            rawUniformProgram = program;
            rawPageTranslationLocation = GL20.glGetUniformLocation(program, "PageTranslation");
            rawChunkMaskLocation = GL20.glGetUniformLocation(program, "ChunkMask");
        }

        final boolean valid = rawPageTranslationLocation >= 0 && rawChunkMaskLocation >= 0;
        if (!valid && !loggedUniformFailure) {
            loggedUniformFailure = true;
            LOGGER.error("[TreeImpostorRenderer] Impostor shader is missing PageTranslation or ChunkMask");
        } else if (valid) {
            loggedUniformFailure = false;
        }
        return valid;
    }

    // The 64-slot chunk mask is passed as four 16-bit lanes of an ivec4.
    private static void uploadPageUniforms(int originX,
                                           int originZ,
                                           double camX,
                                           double camY,
                                           double camZ,
                                           long chunkMask) {
        // The translation is the page origin minus the camera; origin 128 with camX 100.5 gives
        // 27.5. The Y component is simply -camY.
        GL20.glUniform3f(rawPageTranslationLocation,
                (float) (originX - camX),
                (float) -camY,
                (float) (originZ - camZ));
        // Slot 42, for example, lands in the third lane (bits 32 to 47) as 1 << 10 = 1024.
        GL20.glUniform4i(rawChunkMaskLocation,
                (int) (chunkMask & 0xFFFFL),
                (int) ((chunkMask >>> 16) & 0xFFFFL),
                (int) ((chunkMask >>> 32) & 0xFFFFL),
                (int) ((chunkMask >>> 48) & 0xFFFFL));
    }

    /**
     * Grows by doubling or straight to the required size, whichever is larger. With capacity 16
     * and 100 needed it becomes 100; then 150 needed gives 200. Old contents are discarded on
     * growth.
     */
    private static FloatBuffer getInstanceUploadBuffer(int requiredFloats) {
        if (instanceUploadBuffer == null || instanceUploadCapacityFloats < requiredFloats) {
            if (instanceUploadBuffer != null) MemoryUtil.memFree(instanceUploadBuffer);
            int capacity = Math.max(INSTANCE_FLOATS, instanceUploadCapacityFloats);
            while (capacity < requiredFloats) capacity = Math.max(capacity << 1, requiredFloats);
            instanceUploadBuffer = MemoryUtil.memAllocFloat(capacity);
            instanceUploadCapacityFloats = capacity;
        }
        instanceUploadBuffer.clear();
        instanceUploadBuffer.limit(requiredFloats);
        return instanceUploadBuffer;
    }

    /**
     * Created once and kept until destroySharedGpuResources. On failure the new buffer name is
     * deleted and the error rethrown. On success it is left bound to GL_ARRAY_BUFFER.
     */
    private static void ensureSharedQuadVbo() {
        if (sharedQuadVbo != 0) return;
        final int created = GL15.glGenBuffers();
        final FloatBuffer vertices = MemoryUtil.memAllocFloat(SHARED_QUAD_VERTICES.length);
        try {
            vertices.put(SHARED_QUAD_VERTICES).flip();
            GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, created);
            GL15.glBufferData(GL15.GL_ARRAY_BUFFER, vertices, GL15.GL_STATIC_DRAW);
            sharedQuadVbo = created;
        } catch (RuntimeException | Error failure) {
            GL15.glDeleteBuffers(created);
            throw failure;
        } finally {
            MemoryUtil.memFree(vertices);
        }
    }

    /**
     * Owns one VAO and one instance buffer. The VAO reads attributes 0 and 1, position and uv,
     * from the shared quad buffer and advances them per vertex.
     */
    private static final class ImpostorGpuBatch implements AutoCloseable {
        private int vao;
        private int instanceVbo;
        private int instanceCount;

        ImpostorGpuBatch() {
            int newVao = 0;
            int newInstanceVbo = 0;
            try {
                ensureSharedQuadVbo();
                newVao = GL30.glGenVertexArrays();
                newInstanceVbo = GL15.glGenBuffers();

                GL30.glBindVertexArray(newVao);
                GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, sharedQuadVbo);
                final int quadStride = SHARED_QUAD_VERTEX_FLOATS * Float.BYTES;
                GL20.glEnableVertexAttribArray(0);
                GL20.glVertexAttribPointer(0, 3, GL11.GL_FLOAT, false, quadStride, 0L);
                setVertexAttribDivisor(0, 0);
                GL20.glEnableVertexAttribArray(1);
                GL20.glVertexAttribPointer(1, 2, GL11.GL_FLOAT, false,
                        quadStride, 3L * Float.BYTES);
                setVertexAttribDivisor(1, 0);

                // Per-instance data: four vec4 attributes (locations 2..5), advanced once per instance.
                GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, newInstanceVbo);
                // The buffer is sized to one instance at creation; upload replaces the storage
                // with the real data.
                GL15.glBufferData(GL15.GL_ARRAY_BUFFER, INSTANCE_STRIDE,
                        GL15.GL_STATIC_DRAW);
                for (int attribute = 0; attribute < INSTANCE_FLOATS / 4; attribute++) {
                    final int location = 2 + attribute;
                    GL20.glEnableVertexAttribArray(location);
                    GL20.glVertexAttribPointer(location, 4, GL11.GL_FLOAT, false,
                            INSTANCE_STRIDE, (long) attribute * 4L * Float.BYTES);
                    setVertexAttribDivisor(location, 1);
                }
            } catch (RuntimeException | Error failure) {
                if (newVao != 0) GL30.glDeleteVertexArrays(newVao);
                if (newInstanceVbo != 0) GL15.glDeleteBuffers(newInstanceVbo);
                throw failure;
            } finally {
                restoreVertexBindings(0, 0);
            }
            this.vao = newVao;
            this.instanceVbo = newInstanceVbo;
        }

        /**
         * The count is the smaller of the declared count and the whole instances in the array; a
         * declared 10 with 144 floats uploads 9. A zero count leaves the old data in the buffer
         * but makes draw a no-op.
         */
        void upload(TreeGhostChunkBuilder.ImpostorBatchData batch) {
            final float[] instances = batch.instances();
            final int count = Math.min(Math.max(0, batch.instanceCount()),
                    instances == null ? 0 : instances.length / INSTANCE_FLOATS);
            if (count <= 0) {
                instanceCount = 0;
                return;
            }
            final int floats = count * INSTANCE_FLOATS;
            final FloatBuffer upload = getInstanceUploadBuffer(floats);
            upload.put(instances, 0, floats).flip();
            GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, instanceVbo);
            GL15.glBufferData(GL15.GL_ARRAY_BUFFER, upload,
                    GL15.GL_STATIC_DRAW);
            instanceCount = count;
        }

        /**
         * Leaves the VAO bound; callers restore bindings afterwards.
         */
        void draw() {
            if (vao == 0 || instanceCount <= 0) return;
            GL30.glBindVertexArray(vao);
            final GLCapabilities capabilities = GL.getCapabilities();
            if (capabilities.OpenGL33) {
                GL31C.glDrawArraysInstanced(GL11.GL_TRIANGLE_STRIP,
                        0, SHARED_QUAD_VERTEX_COUNT, instanceCount);
            } else {
                ARBDrawInstanced.glDrawArraysInstancedARB(GL11.GL_TRIANGLE_STRIP,
                        0, SHARED_QUAD_VERTEX_COUNT, instanceCount);
            }
        }

        @Override
        public void close() {
            if (vao != 0) GL30.glDeleteVertexArrays(vao);
            if (instanceVbo != 0) GL15.glDeleteBuffers(instanceVbo);
            vao = 0;
            instanceVbo = 0;
            instanceCount = 0;
        }
    }

    /**
     * Close failures are logged rather than thrown, so cleanup loops keep going.
     */
    private static void closeGpuBatch(ImpostorGpuBatch batch) {
        if (batch == null) return;
        try {
            batch.close();
        } catch (Throwable failure) {
            LOGGER.warn("[TreeImpostorRenderer] Failed to release impostor GPU batch", failure);
        }
    }

    /**
     * Also forgets the cached uniform locations, so the next frame resolves them again.
     */
    private static void destroySharedGpuResources() {
        if (sharedQuadVbo != 0) {
            GL15.glDeleteBuffers(sharedQuadVbo);
            sharedQuadVbo = 0;
        }
        if (instanceUploadBuffer != null) {
            MemoryUtil.memFree(instanceUploadBuffer);
            instanceUploadBuffer = null;
            instanceUploadCapacityFloats = 0;
        }
        rawUniformProgram = -1;
        rawPageTranslationLocation = -1;
        rawChunkMaskLocation = -1;
        loggedUniformFailure = false;
    }

    private static void restoreVertexArrayBinding(int vertexArray) {
        GL30.glBindVertexArray(vertexArray);
    }

    /**
     * BufferUploader.invalidate drops the vanilla uploader's record of bound buffers before the
     * raw GL bindings are reset.
     */
    private static void restoreVertexBindings(int vertexArray, int arrayBuffer) {
        BufferUploader.invalidate();
        restoreVertexArrayBinding(vertexArray);
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, arrayBuffer);
    }

    /**
     * Puts back the depth, cull and blend state the tree stage expects after impostor drawing.
     */
    private static void restoreTreeStageBaseline() {
        RenderSystem.enableDepthTest();
        GL11.glDepthFunc(GL11.GL_LEQUAL);
        RenderSystem.depthMask(true);
        RenderSystem.enableCull();
        RenderSystem.disableBlend();
        GL11.glDisable(32926);
    }

    private static void publishDrawStats(int drawnPages) {
        ProfilerCounters.set("gauge.impostors.visibleInstances", lastInstancesDrawn);
        ProfilerCounters.set("gauge.impostors.submittedInstances", lastSubmittedInstances);
        ProfilerCounters.set("gauge.impostors.drawCalls", lastDrawCalls);
        ProfilerCounters.set("gauge.impostors.pages", drawnPages);
    }

    private static void resetLastStats() {
        lastChunksDrawn = 0;
        lastTotalVertices = 0;
        lastDrawCalls = 0;
        lastInstancesDrawn = 0;
        lastSubmittedInstances = 0;
        publishDrawStats(0);
    }

    /**
     * Splits buckets that need impostor data into visible and off-screen lists, nearest chunk
     * centre first. It queues worker rebuilds for visible buckets within the frame caps, then
     * prewarms a few off-screen ones at a lower priority.
     */
    private static void rebuildDirtyChunks(List<ChunkSpatialIndex.ChunkTreeBucket> candidates,
                                           double camX,
                                           double camZ,
                                           Frustum frustum) {
        if (!ImpostorTextureAtlas.isBuilt()) return;

        List<ChunkSpatialIndex.ChunkTreeBucket> visibleDirty = new ArrayList<>();
        List<ChunkSpatialIndex.ChunkTreeBucket> offscreenDirty = new ArrayList<>();
        for (ChunkSpatialIndex.ChunkTreeBucket bucket : candidates) {
            if (!needsImpostorBuild(bucket)) continue;
            if (frustum != null && !frustum.isVisible(bucket.getAABB())) {
                offscreenDirty.add(bucket);
            } else {
                visibleDirty.add(bucket);
            }
        }

        final Comparator<ChunkSpatialIndex.ChunkTreeBucket> nearestFirst =
                Comparator.comparingDouble(candidate -> {
                    final double dx = candidate.chunkOriginX + 8.0 - camX;
                    final double dz = candidate.chunkOriginZ + 8.0 - camZ;
                    return dx * dx + dz * dz;
                });
        visibleDirty.sort(nearestFirst);
        offscreenDirty.sort(nearestFirst);

        int requestsThisFrame = 0;
        int attemptsThisFrame = 0;
        for (ChunkSpatialIndex.ChunkTreeBucket bucket : visibleDirty) {
            if (requestsThisFrame >= MAX_REBUILDS_PER_FRAME
                    || attemptsThisFrame >= MAX_REBUILD_ATTEMPTS_PER_FRAME) break;
            if (!TreeMeshWorker.canRequestRebuild(bucket,
                    TreeMeshWorker.TaskType.IMPOSTOR)) continue;
            attemptsThisFrame++;
            // A refused request stops the loop only if the worker is at capacity; otherwise the
            // next bucket is tried.
            if (requestImpostorBuild(bucket, camX, camZ, 0.0)) {
                requestsThisFrame++;
            } else if (TreeMeshWorker.isAtCapacity()) {
                break;
            }
        }

        // Off-screen chunks are only prewarmed while the worker queue is short.
        if (TreeMeshWorker.getOutstandingTaskCount() > OFFSCREEN_PREWARM_OUTSTANDING_LIMIT) return;
        int offscreenRequests = 0;
        int offscreenAttempts = 0;
        for (ChunkSpatialIndex.ChunkTreeBucket bucket : offscreenDirty) {
            if (offscreenRequests >= MAX_OFFSCREEN_PREWARM_PER_FRAME
                    || offscreenAttempts >= MAX_OFFSCREEN_PREWARM_PER_FRAME * 2) break;
            if (!TreeMeshWorker.canRequestRebuild(bucket,
                    TreeMeshWorker.TaskType.IMPOSTOR)) continue;
            offscreenAttempts++;
            // Off-screen requests carry a penalty of four times the squared impostor distance; at
            // 192 blocks that is 147456.
            if (requestImpostorBuild(bucket, camX, camZ, impostorMaxDistSq * 4.0)) {
                offscreenRequests++;
            } else if (TreeMeshWorker.isAtCapacity()) {
                break;
            }
        }
    }

    /**
     * Needs a build when it has trees and is flagged dirty, or its data is missing, empty or from
     * an older revision.
     */
    private static boolean needsImpostorBuild(ChunkSpatialIndex.ChunkTreeBucket bucket) {
        if (bucket.treePositions.isEmpty()) return false;
        final boolean missingData = !bucket.impostorVboReady
                || bucket.impostorData == null
                || bucket.impostorVertexCount == 0
                || bucket.impostorDataContentRevision != bucket.impostorContentRevision();
        return bucket.impostorDirty || missingData;
    }

    /**
     * Priority distance is measured from the chunk centre at chunk * 16 + 8, and the penalty is
     * passed through to the worker unchanged.
     */
    private static boolean requestImpostorBuild(ChunkSpatialIndex.ChunkTreeBucket bucket,
                                                double camX, double camZ,
                                                double priorityPenaltySq) {
        final double centerX = bucket.chunkX * 16.0 + 8.0;
        final double centerZ = bucket.chunkZ * 16.0 + 8.0;
        final double dx = centerX - camX;
        final double dz = centerZ - camZ;
        return TreeMeshWorker.requestRebuild(bucket,
                TreeMeshWorker.TaskType.IMPOSTOR, dx * dx + dz * dz, priorityPenaltySq);
    }

    private static int frameCounter = 0;

    /**
     * Besides releasing pages and the transient batch, this frees the shared quad and staging
     * buffers. It marks every bucket's impostor dirty, clears the bounds caches and zeroes the
     * upload and sync counters.
     */
    public static void clearAll() {
        destroyAllPages();
        destroyTransientBatch();
        destroySharedGpuResources();
        currentRangeBuckets = List.of();
        currentFrustum = null;
        clearFarMeshFallbacks();
        ChunkSpatialIndex.markAllImpostorsDirty();
        TreeGhostChunkBuilder.clearImpostorBoundsCaches();
        resetLastStats();
        pageUploadCount = 0L;
        pageSyncFrame = 0L;
    }

    /**
     * Releases pages and the transient batch but keeps the shared GPU resources and the bucket
     * data.
     */
    public static void deactivate() {
        destroyAllPages();
        destroyTransientBatch();
        currentRangeBuckets = List.of();
        currentFrustum = null;
        clearFarMeshFallbacks();
        resetLastStats();
    }

    public static int getPendingCount() { return ChunkSpatialIndex.getTotalTreeCount(); }
    public static int getCurrentViewIndex() { return -1; }

    /**
     * Page count is the live cache size; the other figures come from the last render.
     */
    public static String getDebugStats() {
        return String.format(
                "Impostors: %d chunks, %d pages, %d/%d visible/submitted instances, %d vertex invocations, %d draws, %d page uploads",
                lastChunksDrawn,
                PAGE_CACHE.size(),
                lastInstancesDrawn,
                lastSubmittedInstances,
                lastTotalVertices,
                lastDrawCalls,
                pageUploadCount);
    }
}
