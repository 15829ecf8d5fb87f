package net.mcreator.vrrwtreesandlandscape.client.instancing.render.tree;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.VertexBuffer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.mcreator.vrrwtreesandlandscape.client.instancing.config.ClientConfig;
import net.mcreator.vrrwtreesandlandscape.client.instancing.render.FrameConfigCache;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL30;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Draws the ghost-chunk tree geometry of each visible chunk bucket.
 *
 * <p>Responsibilities:
 * <ul>
 *   <li>Collect the visible tree chunk buckets (frustum and distance culled).</li>
 *   <li>Bind each bucket's VBOs and issue one draw call per chunk and pass.</li>
 *   <li>LOD gating: skip buckets shown as impostors unless they are a far-mesh fallback.</li>
 * </ul>
 */
public class TreeBatchBuffer {

    private static final Logger LOGGER = LoggerFactory.getLogger("TreeBatchBuffer");

    /** Periodic diagnostic logging, enabled through a system property. */
    private static final boolean LOG_PERIODIC_DIAGNOSTICS = Boolean.getBoolean("vrrw.verboseTreeRendererDiagnostics");

    // Rebuild throttles. These bound only background geometry work; drawing remains immediate.
    private static final int MAX_REBUILDS_PER_FRAME = 2;

    /** Upper bound on rebuild requests tried per frame, accepted or not. */
    private static final int MAX_REBUILD_ATTEMPTS_PER_FRAME = 6;

    /** Maximum squared horizontal distance of buckets that get tree geometry drawn. */
    private static double maxRenderDistSq = 30 * 30.0;

    /** Reusable matrix to avoid per-draw allocations. */
    private static final Matrix4f REUSE_VIEW_MATRIX = new Matrix4f();

    /** Per-frame draw statistics for debug. */
    private static int lastChunksDrawn = 0;
    private static int lastTotalVertices = 0;

    /** Frame counter for periodic diagnostic logging. */
    private static int frameCounter = 0;

    // === Lifecycle ============================================================

    public static void updateFromConfig() {
        int renderDist = ClientConfig.safeInt(ClientConfig.TREE_GEOMETRY_DISTANCE, 32);
        // Two more than the configured distance. The default 32 gives a geometryEnd of 34 and a
        // maxRenderDistSq of 1156.
        int geometryEnd = renderDist + 2;
        // Square once here so distance tests in the chunk loop stay sqrt-free.
        maxRenderDistSq = (double) geometryEnd * geometryEnd;
    }

    // === Drawing ==============================================================

    /**
     * Renders all tree chunk buckets using ghost-chunk bind+draw: a solid pass
     * for bark and a cutout pass for leaves.
     *
     * <p>Dirty buckets are rebuilt in the background; their current buffers
     * stay in use until the replacements are ready.
     *
     * @param cameraPos camera world position
     * @param projectionMatrix current projection matrix
     * @param frustum frustum used to cull the buckets
     */
    public static void renderAllTrees(Vec3 cameraPos, Matrix4f projectionMatrix, Frustum frustum) {
        int treeCount = TreePositionRegistry.getTreeCount();
        // With no registered trees this returns before any render state is touched, so there is
        // nothing to restore.
        if (treeCount == 0) {
            return;
        }
        double camX = cameraPos.x;
        double camY = cameraPos.y;
        double camZ = cameraPos.z;

        List<ChunkSpatialIndex.ChunkTreeBucket> visibleBuckets = ChunkSpatialIndex.getVisibleBuckets(
                frustum, camX, camZ, maxRenderDistSq);
        // Far-mesh fallbacks are merged in after culling, so the list can hold impostor buckets
        // that both passes must still filter.
        visibleBuckets = TreeImpostorRenderer.withFarMeshFallbacks(visibleBuckets);
        if (visibleBuckets.isEmpty()) {
            return;
        }

        // If the UVs are not ready, no rebuild is requested this frame and dirty buckets keep
        // their flag. Drawing still goes ahead with the existing buffers.
        if (TreeGhostChunkBuilder.prepareBezierTextureUvs()) {
            // Rebuild a small nearest batch; stale buffers remain visible meanwhile.
            rebuildDirtyChunks(visibleBuckets, camX, camZ);
        }

        int chunksDrawn = 0;
        int totalVertices = 0;
        // Kept per pass so the loop after the passes can tell whether both parts of a fallback
        // were drawn.
        Set<ChunkSpatialIndex.ChunkTreeBucket> barkFallbackDrawn = new HashSet<>();
        Set<ChunkSpatialIndex.ChunkTreeBucket> leafFallbackDrawn = new HashSet<>();

        // Both passes run over the same buckets; only the vanilla render state and
        // the shader differ. The finally block restores GL defaults afterwards.
        RenderType solidType = RenderType.solid();
        RenderType cutoutType = RenderType.cutout();
        boolean solidStateActive = false;
        boolean cutoutStateActive = false;
        try {
            solidType.setupRenderState();
            // This is set only once setup succeeds and is cleared right after the mid-try clear,
            // so the finally block clears each state at most once.
            solidStateActive = true;
            // Back-face culling stays off for both passes.
            GL11.glDisable(GL11.GL_CULL_FACE);

            // ---- Pass 1 — solid bark ------------------------------------------
            GL11.glDepthFunc(GL11.GL_LEQUAL);
            // A null shader skips the whole bark pass. A fallback with bark then cannot count as
            // drawn this frame.
            ShaderInstance s1 = RenderSystem.getShader();
            if (s1 != null) {
                for (ChunkSpatialIndex.ChunkTreeBucket bucket : visibleBuckets) {
                    if ((bucket.lodState == TreeLodState.LodMode.IMPOSTOR_ACTIVE
                            && !TreeImpostorRenderer.isFarMeshFallback(bucket))
                            || bucket.geometryVbo == null || bucket.geometryVertexCount == 0) {
                        continue;
                    }
                    // Offset the bucket's geometry from its chunk origin into camera space.
                    float tx = (float) (bucket.chunkOriginX - camX);
                    // Y has no chunk-origin term, so vertex heights in these buffers are world Y.
                    float ty = (float) -camY;
                    float tz = (float) (bucket.chunkOriginZ - camZ);
                    REUSE_VIEW_MATRIX.set(RenderSystem.getModelViewMatrix())
                            .translate(tx, ty, tz);
                    bucket.geometryVbo.bind();
                    bucket.geometryVbo.drawWithShader(REUSE_VIEW_MATRIX, projectionMatrix, s1);
                    if (TreeImpostorRenderer.isFarMeshFallback(bucket)) {
                        barkFallbackDrawn.add(bucket);
                    }
                    chunksDrawn++;
                    totalVertices += bucket.geometryVertexCount;
                }
            }
            // Unbinds the bark buffer before the cutout state is applied.
            restoreVertexArrayBinding(0);
            solidType.clearRenderState();
            solidStateActive = false;

            // ---- Pass 2 — cutout leaves with alpha-to-coverage ----------------
            cutoutType.setupRenderState();
            cutoutStateActive = true;
            // Repeated after setupRenderState because that call applies the cutout type's own cull
            // state.
            GL11.glDisable(GL11.GL_CULL_FACE);
            // Alpha-to-coverage only has an effect on a multisampled target. The finally block
            // turns it off again.
            GL11.glEnable(GL13.GL_SAMPLE_ALPHA_TO_COVERAGE);

            // The seasonal leaf shader replaces the default cutout shader when its tint is ready.
            ShaderInstance s2 = RenderSystem.getShader();
            if (TreeSeasonRuntime.isRenderingEnabled()) {
                ShaderInstance seasonal = TreeCutoutShaders.getSeasonalBezier();
                // If the tint cannot be prepared, the default cutout shader is kept. The seasonal
                // shader is loaded with the BLOCK format, and the same leaf buffer is drawn with
                // either shader.
                if (seasonal != null && TreeSeasonRuntime.prepareLeafTint(seasonal)) {
                    s2 = seasonal;
                }
            }
            if (s2 != null) {
                for (ChunkSpatialIndex.ChunkTreeBucket bucket : visibleBuckets) {
                    if ((bucket.lodState == TreeLodState.LodMode.IMPOSTOR_ACTIVE
                            && !TreeImpostorRenderer.isFarMeshFallback(bucket))
                            || bucket.geometryLeafVbo == null || bucket.geometryLeafVertexCount == 0) {
                        continue;
                    }
                    // Same offset as the solid pass.
                    float tx = (float) (bucket.chunkOriginX - camX);
                    float ty = (float) -camY;
                    float tz = (float) (bucket.chunkOriginZ - camZ);
                    REUSE_VIEW_MATRIX.set(RenderSystem.getModelViewMatrix())
                            .translate(tx, ty, tz);
                    bucket.geometryLeafVbo.bind();
                    bucket.geometryLeafVbo.drawWithShader(REUSE_VIEW_MATRIX, projectionMatrix, s2);
                    if (TreeImpostorRenderer.isFarMeshFallback(bucket)) {
                        leafFallbackDrawn.add(bucket);
                    }
                    // Leaf vertices add to totalVertices but not to chunksDrawn, which counts bark
                    // draws only.
                    totalVertices += bucket.geometryLeafVertexCount;
                }
            }
        } finally {
            // The nested finally blocks let each clear and the GL reset still run if an earlier
            // clear throws.
            try {
                // Clear the cutout state before the solid state.
                if (cutoutStateActive) {
                    cutoutType.clearRenderState();
                }
            } finally {
                try {
                    if (solidStateActive) {
                        solidType.clearRenderState();
                    }
                } finally {
                    // Restore the GL state vanilla rendering expects after these passes.
                    restoreVertexArrayBinding(0);
                    RenderSystem.enableCull();
                    RenderSystem.enableDepthTest();
                    RenderSystem.disableBlend();
                    RenderSystem.defaultBlendFunc();
                    GL11.glDisable(GL13.GL_SAMPLE_ALPHA_TO_COVERAGE);
                    RenderSystem.depthMask(true);
                    GL11.glDepthFunc(GL11.GL_LEQUAL);
                }
            }
        }

        // A far-mesh fallback counts as drawn only when something was drawn and
        // every part it has (bark and leaves) was drawn this frame.
        for (ChunkSpatialIndex.ChunkTreeBucket bucket : visibleBuckets) {
            if (!TreeImpostorRenderer.isFarMeshFallback(bucket)) {
                continue;
            }
            boolean drewBark = barkFallbackDrawn.contains(bucket);
            boolean drewLeaves = leafFallbackDrawn.contains(bucket);
            // Missing or empty parts count as complete. For example, drawn bark with no leaf
            // buffer marks the bucket, but drawn leaves with existing undrawn bark do not.
            boolean barkComplete = bucket.geometryVbo == null || bucket.geometryVertexCount <= 0 || drewBark;
            boolean leavesComplete = bucket.geometryLeafVbo == null || bucket.geometryLeafVertexCount <= 0 || drewLeaves;
            // A bucket with neither part draws nothing, so it is never marked.
            if (!drewBark && !drewLeaves) {
                continue;
            }
            if (!barkComplete || !leavesComplete) {
                continue;
            }
            TreeImpostorRenderer.markFarMeshFallbackDrawn(bucket);
        }

        lastChunksDrawn = chunksDrawn;
        lastTotalVertices = totalVertices;
        // frameCounter is incremented before the check below, so logging fires on frames 1, 201,
        // 401 and so on after each reset.
        frameCounter++;

        // Periodic diagnostic — every 200 frames
        if (LOG_PERIODIC_DIAGNOSTICS && FrameConfigCache.renderProfilerEnabled
                && frameCounter % 200 == 1) {
            int totalBuckets = ChunkSpatialIndex.getBucketCount();
            int visibleCount = visibleBuckets.size();
            int noVboCount = 0;
            for (ChunkSpatialIndex.ChunkTreeBucket b : visibleBuckets) {
                if (b.geometryVbo == null || b.geometryVertexCount == 0) {
                    noVboCount++;
                }
            }
            LOGGER.info("[TreeBatchBuffer] DIAG: trees={}, totalBuckets={}, " +
                            "visible={}, noVbo={}, drawn={}, verts={}",
                    treeCount, totalBuckets, visibleCount, noVboCount,
                    chunksDrawn, totalVertices);
        }
    }

    /**
     * Unbinds the current vertex buffer and binds the given vertex array.
     */
    private static void restoreVertexArrayBinding(int treeVaoId) {
        VertexBuffer.unbind();
        GL30.glBindVertexArray(treeVaoId);
    }

    /**
     * Requests background rebuilds of dirty visible buckets, nearest first. At most
     * {@link #MAX_REBUILDS_PER_FRAME} requests are accepted and at most
     * {@link #MAX_REBUILD_ATTEMPTS_PER_FRAME} are tried per frame.
     */
    private static void rebuildDirtyChunks(
            List<ChunkSpatialIndex.ChunkTreeBucket> visibleBuckets,
            double camX, double camZ) {
        // Filter to dirty + non-empty. Sort by distance (nearest first) so the
        // rebuild cap favors the chunks the player can actually see.
        List<ChunkSpatialIndex.ChunkTreeBucket> dirty = new ArrayList<>();
        for (ChunkSpatialIndex.ChunkTreeBucket bucket : visibleBuckets) {
            // Impostor buckets are skipped unless they serve as a far-mesh fallback;
            // their dirty flag stays set until they are drawn as geometry again.
            if (bucket.lodState == TreeLodState.LodMode.IMPOSTOR_ACTIVE
                    && !TreeImpostorRenderer.isFarMeshFallback(bucket)) {
                continue;
            }
            if (!bucket.geometryDirty) {
                continue;
            }
            // A bucket with no tree positions keeps its dirty flag, but no rebuild is requested
            // for it.
            if (bucket.treePositions.isEmpty()) {
                continue;
            }
            if (!TreeMeshWorker.canRequestRebuild(bucket, TreeMeshWorker.TaskType.BEZIER)) {
                continue;
            }
            dirty.add(bucket);
        }
        // Orders buckets by squared distance from the camera to the chunk centre, which is the
        // origin plus 8 on each axis.
        dirty.sort((a, b) -> {
            double da = (a.chunkOriginX + 8.0 - camX) * (a.chunkOriginX + 8.0 - camX)
                    + (a.chunkOriginZ + 8.0 - camZ) * (a.chunkOriginZ + 8.0 - camZ);
            double db = (b.chunkOriginX + 8.0 - camX) * (b.chunkOriginX + 8.0 - camX)
                    + (b.chunkOriginZ + 8.0 - camZ) * (b.chunkOriginZ + 8.0 - camZ);
            return Double.compare(da, db);
        });
        int requestsThisFrame = 0;
        int attemptsThisFrame = 0;
        for (ChunkSpatialIndex.ChunkTreeBucket bucket : dirty) {
            // If every request is refused, the loop ends after six attempts. If the first two
            // requests are accepted, it ends after two.
            if (requestsThisFrame >= MAX_REBUILDS_PER_FRAME
                    || attemptsThisFrame >= MAX_REBUILD_ATTEMPTS_PER_FRAME) {
                break;
            }
            // Chunk (2, -1) has its centre at (40, -8). Its squared distance from the camera is
            // passed with the request.
            double centerX = bucket.chunkX * 16.0 + 8.0;
            double centerZ = bucket.chunkZ * 16.0 + 8.0;
            double dx = centerX - camX;
            double dz = centerZ - camZ;
            double distSq = dx * dx + dz * dz;
            attemptsThisFrame++;
            // Only accepted requests count against the rebuild cap.
            if (TreeMeshWorker.requestRebuild(bucket,
                    TreeMeshWorker.TaskType.BEZIER, distSq)) {
                requestsThisFrame++;
            }
        }
    }

    /** Marks all buckets dirty (config change). */
    public static void markDirty() {
        ChunkSpatialIndex.markAllGeometryDirty();
    }

    /** Called on level unload. */
    public static void onLevelUnload() {
        // Only the statistics and the frame counter are reset here. Bucket buffers are left as
        // they are.
        lastChunksDrawn = 0;
        lastTotalVertices = 0;
        frameCounter = 0;
    }

    /** Called on renderer cleanup. */
    public static void cleanup() {
        TreeGhostChunkBuilder.clearBezierTextureUvs();
        onLevelUnload();
    }

    /** Returns current draw stats for debug HUD (optional). */
    public static String getDebugStats() {
        return String.format("TreeBatch: %d chunks, %d verts (ghost-chunk)",
                lastChunksDrawn, lastTotalVertices);
    }
}
