/*
 * Draws OBJ-model trees with GPU instancing: each distinct mesh key gets one uploaded VAO with
 * vertex, index and per-instance buffers, and each visible tree adds four floats to its mesh's
 * instance stream. Each frame renderAllTrees takes visible buckets from ChunkSpatialIndex, uploads
 * a budgeted number of missing shared meshes, detaches legacy per-bucket buffers, and rebuilds the
 * instance arrays only when the visible bucket signature, anchor or mesh set changes. It then
 * uploads the changed streams, issues instanced draws and restores GL state in nested finally
 * blocks. Per-bucket CPU caches are checked against each bucket's geometry content revision. Tree
 * X/Z are stored relative to a 256-block-aligned anchor that moves only when the camera leaves a
 * guard band, and all state is static.
 */
package net.mcreator.vrrwtreesandlandscape.client.instancing.render.tree;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.mcreator.vrrwtreesandlandscape.client.instancing.config.ClientConfig;
import net.mcreator.vrrwtreesandlandscape.client.instancing.render.FrameConfigCache;
import net.mcreator.vrrwtreesandlandscape.client.instancing.render.ObjMesh;
import net.mcreator.vrrwtreesandlandscape.client.instancing.render.SunShadowSystem;
import net.mcreator.vrrwtreesandlandscape.world.tree.TreeInstanceTransform;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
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
 * Shared indexed-mesh renderer for OBJ trees.
 *
 * <p>Each wood/variant mesh is uploaded once. Every visible tree contributes one
 * relative XZ/yaw/scale instance tuple (16 bytes).</p>
 */
public final class ObjTreeRenderer {
    private static final Logger LOGGER = LoggerFactory.getLogger("ObjTreeRenderer");
    /**
     * Boolean.getBoolean is true only when the JVM system property is set to "true"; the periodic
     * log also needs the render profiler flag.
     */
    private static final boolean LOG_PERIODIC_DIAGNOSTICS =
            Boolean.getBoolean("vrrw.verboseTreeRendererDiagnostics");

    /**
     * Per instance: encoded X, world Y, encoded Z, and scale with block light packed together,
     * giving a 16-byte stride.
     */
    private static final int INSTANCE_FLOATS = 4;
    /**
     * Reused for every block-light lookup in addInstances to avoid allocating; calls that use it
     * must not overlap.
     */
    private static final BlockPos.MutableBlockPos LIGHT_PROBE = new BlockPos.MutableBlockPos();
    private static final int INSTANCE_STRIDE = INSTANCE_FLOATS * Float.BYTES;
    /**
     * Anchors are multiples of 256 blocks on X and Z, so anchor-relative instance coordinates stay
     * small.
     */
    private static final int INSTANCE_ANCHOR_SIZE = 256;
    /**
     * The camera may go this many blocks past either edge of the anchor cell before that axis
     * re-anchors.
     */
    private static final int INSTANCE_ANCHOR_GUARD_BLOCKS = 64;
    private static final float ALPHA_CUTOFF = 0.1f;
    /**
     * A mesh key whose build or upload failed is not tried again until this many nanoseconds have
     * passed.
     */
    private static final long MESH_RETRY_NANOS = 2_000_000_000L; // 2 s
    /**
     * Together with the next constant, warming stops after three real attempts or after one
     * millisecond, whichever comes first; the checks run after each attempt.
     */
    private static final int MAX_MESH_WARMS_PER_FRAME = 3;
    private static final long MESH_WARM_BUDGET_NANOS = 1_000_000L;

    /**
     * Mesh key to uploaded GPU mesh; the draw loops iterate this map, so its order is the draw
     * order.
     */
    private static final Map<String, SharedTreeMesh> SHARED_MESHES = new HashMap<>();
    /**
     * System.nanoTime value at which a failed key may be attempted again.
     */
    private static final Map<String, Long> FAILED_MESH_RETRY_AT = new HashMap<>();
    /**
     * Keys already tried in the current warm pass, so a key shared by several buckets is attempted
     * at most once per frame.
     */
    private static final Set<String> WARM_CHECKED_KEYS = new HashSet<>();
    /**
     * One instance cache per bucket, replaced when the bucket's revision changes and dropped by
     * onBucketRemoved, onLevelUnload and cleanup.
     */
    private static final Map<ChunkSpatialIndex.ChunkTreeBucket, BucketInstanceCache> BUCKET_INSTANCE_CACHES =
        new ConcurrentHashMap<>();
    /**
     * Off-heap staging buffer for instance uploads, grown to powers of two and freed in cleanup.
     */
    private static FloatBuffer instanceUploadBuffer;
    private static int instanceUploadCapacityFloats;
    /**
     * Set each frame to the model-view matrix shifted by the anchor offset; prepareTreeShader
     * reads it, so it must be set first.
     */
    private static final Matrix4f REUSE_MODEL_VIEW_MATRIX = new Matrix4f();

    private static boolean instanceAnchorInitialized;
    private static int instanceAnchorX;
    private static int instanceAnchorZ;

    /**
     * These three parallel arrays hold the signature of the last queued frame: bucket identity,
     * revision read at queue time, and far-fallback flag, in visible order.
     */
    private static ChunkSpatialIndex.ChunkTreeBucket[] queuedBuckets = new ChunkSpatialIndex.ChunkTreeBucket[64];
    private static long[] queuedBucketRevisions = new long[64];
    private static boolean[] queuedBucketFallbacks = new boolean[64];
    /**
     * Far-fallback buckets whose every group was drawn; they are reported to TreeImpostorRenderer
     * after a successful draw.
     */
    private static ChunkSpatialIndex.ChunkTreeBucket[] queuedDrawnFallbacks =
            new ChunkSpatialIndex.ChunkTreeBucket[16];
    private static int queuedBucketCount;
    private static int queuedDrawnFallbackCount;
    private static int queuedChunksWithInstances;
    private static int queuedTotalInstances;
    private static int queuedAnchorX;
    private static int queuedAnchorZ;
    /**
     * Incremented whenever SHARED_MESHES gains a mesh or is cleared; a mismatch with
     * queuedMeshEpoch forces a requeue.
     */
    private static long sharedMeshEpoch;
    /**
     * Starts at -1, which the counter, counting up from 0, never reaches.
     */
    private static long queuedMeshEpoch = -1L;
    private static boolean queuedSignatureValid;
    /**
     * Set when the instance arrays were rebuilt; the draw uploads them, then clears it once all
     * draws have finished.
     */
    private static boolean queuedInstanceUploadRequired;

    /**
     * Squared distance limit passed to getVisibleBuckets; 676 is 26 squared, and updateFromConfig
     * replaces it.
     */
    private static double maxRenderDistSq = 676.0;

    private static boolean initialized;
    /**
     * The two failure flags make each failure log once, then re-arm when the condition clears.
     */
    private static boolean loggedAtlasFailure;
    private static boolean loggedInstancingFailure;

    private static int frameCounter;
    private static int lastChunksDrawn;
    private static int lastDrawCalls;
    private static int lastInstancesDrawn;
    private static int lastTotalVertices;

    /**
     * READY means the mesh already exists and RETRY_DEFERRED means the key is still in backoff;
     * neither counts against the per-frame budget. ATTEMPTED covers both success and failure of a
     * build.
     */
    private enum MeshWarmResult {
        READY,
        RETRY_DEFERRED,
        ATTEMPTED
    }

    private ObjTreeRenderer() {}

    /**
     * Idempotent; renderAllTrees calls this itself when cleanup has reset the flag.
     */
    public static void initialize() {
        if (initialized) return;
        ObjTreeMeshCache.initialize();
        initialized = true;
        LOGGER.info("[ObjTreeRenderer] Initialized (shared indexed instancing)");
    }

    /**
     * Adds two to the configured distance before squaring; with the default 32 the limit becomes
     * 34 squared, 1156.
     */
    public static void updateFromConfig() {
        int renderDist = ClientConfig.safeInt(ClientConfig.TREE_GEOMETRY_DISTANCE, 32);
        int geometryEnd = renderDist + 2;
        maxRenderDistSq = (double) geometryEnd * geometryEnd;
    }

    /**
     * Returns whether a bucket has every dependency required to emit an indexed
     * instance draw.
     */
    public static boolean isReadyForBucket(ChunkSpatialIndex.ChunkTreeBucket bucket) {
        // Global prerequisites come first, so the bucket cache is built only on the render thread
        // with instancing, the atlas and the instanced shader all available.
        if (bucket == null || !RenderSystem.isOnRenderThread() || !supportsInstancedAttributes()
                || !TreeTextureAtlas.isBuilt() || TreeCutoutShaders.getInstanced() == null) {
            return false;
        }
        BucketInstanceCache cache = getOrBuildBucketInstanceCache(bucket);
        // Ready only when every tree in the bucket is in OBJ mode and every mesh group already has
        // an uploaded mesh; this does not upload anything itself.
        return cache != null && cache.fallbackStructurallyComplete && cache.resolveAvailableMeshes();
    }

    private static boolean supportsInstancedAttributes() {
        // Attribute divisors come from core OpenGL 3.3 or the ARB_instanced_arrays extension.
        GLCapabilities capabilities = GL.getCapabilities();
        return capabilities.OpenGL33 || capabilities.GL_ARB_instanced_arrays;
    }

    /**
     * Uses the core entry point when available, otherwise the ARB one; with neither it issues
     * nothing.
     */
    private static void setVertexAttribDivisor(int index, int divisor) {
        GLCapabilities capabilities = GL.getCapabilities();
        if (capabilities.OpenGL33) {
            GL33C.glVertexAttribDivisor(index, divisor);
        } else if (capabilities.GL_ARB_instanced_arrays) {
            ARBInstancedArrays.glVertexAttribDivisorARB(index, divisor);
        }
    }

    /**
     * Must run on the render thread with a current GL context. It returns early without touching
     * GL state when instancing, the atlas, trees, visible buckets, queued instances or the shader
     * are absent.
     */
    public static void renderAllTrees(Vec3 cameraPos, Matrix4f projectionMatrix, Frustum frustum) {
        if (!initialized) initialize();
        if (!supportsInstancedAttributes()) {
            if (!loggedInstancingFailure) {
                loggedInstancingFailure = true;
                LOGGER.warn("[ObjTreeRenderer] Instanced arrays unavailable; keeping billboard fallback active");
            }
            return;
        }
        // Clearing the flag lets a later loss of instancing log again.
        loggedInstancingFailure = false;

        TreeTextureAtlas.buildIfNeeded();
        if (!TreeTextureAtlas.isBuilt()) {
            if (!loggedAtlasFailure) {
                loggedAtlasFailure = true;
                LOGGER.error("[ObjTreeRenderer] TreeTextureAtlas unavailable; shared tree meshes cannot be built");
            }
            return;
        }
        loggedAtlasFailure = false;

        // Nothing is registered, so no bucket can contribute instances.
        if (TreePositionRegistry.getTreeCount() == 0) return;

        List<ChunkSpatialIndex.ChunkTreeBucket> visibleBuckets =
                ChunkSpatialIndex.getVisibleBuckets(frustum, cameraPos.x, cameraPos.z, maxRenderDistSq);
        // Adds buckets that TreeImpostorRenderer wants drawn as meshes beyond the normal range.
        visibleBuckets = TreeImpostorRenderer.withFarMeshFallbacks(visibleBuckets);

        if (visibleBuckets.isEmpty()) return;

        // The anchor is fixed before queueing, so all instances encoded this frame share one
        // origin.
        updateInstanceAnchor(cameraPos);
        int anchorX = instanceAnchorX;
        int anchorZ = instanceAnchorZ;

        // Shared mesh uploads are budgeted per frame; deferred ones are retried on later frames.
        warmVisibleMeshes(visibleBuckets);

        // Consume only old public geometry-dirty markers. Instanced uploads do not need
        // the legacy ghost geometry, so those buffers are closed outside the bucket lock.
        for (ChunkSpatialIndex.ChunkTreeBucket bucket : visibleBuckets) {
            // Unlocked check to skip clean buckets cheaply; the flag is tested again under the
            // lock before anything changes.
            if (!bucket.geometryDirty) continue;
            VertexBuffer legacyBark = null;
            VertexBuffer legacyLeaves = null;
            synchronized (bucket) {
                if (bucket.geometryDirty) {
                    // Clears the marker and detaches both legacy buffers, zeroing their vertex
                    // counts and setting the legacy revision to -1; the buffers are held in locals
                    // and closed below.
                    bucket.geometryDirty = false;
                    bucket.geometryVboReady = true;
                    legacyBark = bucket.geometryVbo;
                    legacyLeaves = bucket.geometryLeafVbo;
                    bucket.geometryVbo = null;
                    bucket.geometryLeafVbo = null;
                    bucket.geometryVertexCount = 0;
                    bucket.geometryLeafVertexCount = 0;
                    bucket.geometryVboContentRevision = -1L;
                }
            }
            ChunkSpatialIndex.safeClose(legacyBark);
            ChunkSpatialIndex.safeClose(legacyLeaves);
        }

        // Reuses the previous frame's instance arrays when nothing relevant changed; otherwise
        // rebuilds them and requests an upload.
        queueVisibleInstances(visibleBuckets, anchorX, anchorZ);
        int chunksWithInstances = queuedChunksWithInstances;
        int totalInstances = queuedTotalInstances;
        // Zero instances also means no GL state is changed this frame.
        if (totalInstances == 0) return;

        ShaderInstance shader = TreeCutoutShaders.getInstanced();
        if (shader == null) return;

        ShaderInstance seasonalLeafShader = null;
        // The seasonal leaf shader is used only when prepareLeafTint accepts it; otherwise leaves
        // draw with the main shader.
        if (TreeSeasonRuntime.isRenderingEnabled()) {
            ShaderInstance candidate = TreeCutoutShaders.getSeasonalInstanced();
            if (candidate != null && TreeSeasonRuntime.prepareLeafTint(candidate)) {
                seasonalLeafShader = candidate;
            }
        }

        long vertexSubmission = 0L;
        int drawCalls = 0;

        ShaderInstance activeShader = shader;
        boolean shaderApplied = false;
        // The previous texture and color components are copied into locals before the color is
        // forced to white, so the finally block can restore them.
        int previousShaderTexture = RenderSystem.getShaderTexture(0);
        float[] previousShaderColor = RenderSystem.getShaderColor();
        float previousRed = previousShaderColor[0];
        float previousGreen = previousShaderColor[1];
        float previousBlue = previousShaderColor[2];
        float previousAlpha = previousShaderColor[3];
        try {
            // Set the culling, depth and blend state this pass relies on.
            GL11C.glEnable(GL11C.GL_CULL_FACE);
            GL11C.glEnable(GL11C.GL_DEPTH_TEST);
            GL11C.glDepthFunc(GL11C.GL_LEQUAL);
            // Opaque pass; cutout edges use alpha-to-coverage.
            GL11C.glDisable(GL11C.GL_BLEND);
            GL11C.glEnable(GL13C.GL_SAMPLE_ALPHA_TO_COVERAGE);
            RenderSystem.depthMask(true);
            RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
            RenderSystem.setShaderTexture(0, TreeTextureAtlas.getAtlasTexture());

            // The instance X and Z are anchor-relative and Y is absolute world Y, so the matrix is
            // shifted by anchor minus camera on X/Z and by minus camera on Y. Example: anchor 256,
            // camera x 300.5 gives -44.5, so a tree 4 blocks into the cell lands at -40.5 in view
            // space.
            REUSE_MODEL_VIEW_MATRIX.set(RenderSystem.getModelViewMatrix())
                    .translate((float) (anchorX - cameraPos.x),
                               (float) -cameraPos.y,
                               (float) (anchorZ - cameraPos.z));

            // Uniforms are set before apply so that apply sends them with the program.
            prepareTreeShader(shader, projectionMatrix);
            shader.apply();
            shaderApplied = true;

            // Atlas is bound directly on unit 0 after the program is active.
            GlStateManager._activeTexture(GL13C.GL_TEXTURE0);
            GlStateManager._bindTexture(TreeTextureAtlas.getAtlasTextureId());

            // drawInstances issues bark with face culling and then leaves without, per mesh.
            if (seasonalLeafShader == null) {
                // Bark and leaves both draw with the shared shader.
                for (SharedTreeMesh mesh : SHARED_MESHES.values()) {
                    if (mesh.instanceCount == 0) continue;
                    // Uploads only after a rebuild; uploadInstances also skips the transfer when
                    // the rebuilt data matches what is on the GPU.
                    if (queuedInstanceUploadRequired) {
                        mesh.uploadInstances();
                    }
                    // Counts submitted indices times instances, widened to long so large counts do
                    // not overflow.
                    vertexSubmission += mesh.indexCount * (long) mesh.instanceCount;
                    drawCalls += mesh.drawInstances();
                }
            } else {
                // Bark with the shared shader, then leaves with the seasonal tint shader.
                for (SharedTreeMesh mesh : SHARED_MESHES.values()) {
                    if (mesh.instanceCount == 0) continue;
                    // In the seasonal path uploads happen only in this bark loop; the leaf loop
                    // below reuses the same instance buffer.
                    if (queuedInstanceUploadRequired) {
                        mesh.uploadInstances();
                    }
                    vertexSubmission += mesh.barkIndexCount * (long) mesh.instanceCount;
                    drawCalls += mesh.drawBarkInstances();
                }

                // Release the opaque state/program before entering the leaf state.
                shader.clear();
                shaderApplied = false;
                activeShader = seasonalLeafShader;
                prepareTreeShader(seasonalLeafShader, projectionMatrix);
                seasonalLeafShader.apply();
                shaderApplied = true;

                // Rebinds the atlas after the second shader is applied.
                GlStateManager._activeTexture(GL13C.GL_TEXTURE0);
                GlStateManager._bindTexture(TreeTextureAtlas.getAtlasTextureId());

                for (SharedTreeMesh mesh : SHARED_MESHES.values()) {
                    if (mesh.instanceCount == 0) continue;
                    vertexSubmission += mesh.leafIndexCount * (long) mesh.instanceCount;
                    drawCalls += mesh.drawLeafInstances();
                }
            }
            // Reached only when every draw completes; if a draw throws, the flag stays set and the
            // next frame uploads again.
            queuedInstanceUploadRequired = false;
        } finally {
            try {
                // Unbinding the VAO and array buffer and invalidating BufferUploader keeps later
                // vanilla draws from using this renderer's bindings.
                GL30C.glBindVertexArray(0);
                GL15C.glBindBuffer(GL15C.GL_ARRAY_BUFFER, 0);
                BufferUploader.invalidate();
            } finally {
                try {
                    // activeShader is whichever program is applied at this point: the main one, or
                    // the seasonal one after the switch.
                    if (shaderApplied) {
                        activeShader.clear();
                    }
                } finally {
                    RenderSystem.setShaderColor(previousRed, previousGreen, previousBlue, previousAlpha);
                    // Culling, depth test, blend and alpha-to-coverage are set to fixed values
                    // here, not to whatever was active before the call; only color and texture are
                    // restored from saved values.
                    RenderSystem.enableCull();
                    RenderSystem.enableDepthTest();
                    RenderSystem.disableBlend();
                    RenderSystem.defaultBlendFunc();
                    GL11C.glDisable(GL13C.GL_SAMPLE_ALPHA_TO_COVERAGE);
                    RenderSystem.depthMask(true);
                    GL11C.glDepthFunc(GL11C.GL_LEQUAL);
                    RenderSystem.setShaderTexture(0, previousShaderTexture);
                    RenderSystem.activeTexture(GL13C.GL_TEXTURE0);
                    RenderSystem.bindTexture(previousShaderTexture);
                }
            }
        }

        // Handoff runs only after the draw block returns normally, since an exception leaves this
        // method before reaching it.
        for (int i = 0; i < queuedDrawnFallbackCount; i++) {
            TreeImpostorRenderer.markFarMeshFallbackDrawn(queuedDrawnFallbacks[i]);
        }

        lastChunksDrawn = chunksWithInstances;
        lastDrawCalls = drawCalls;
        lastInstancesDrawn = totalInstances;
        // Clamped because the long count can exceed int range.
        lastTotalVertices = (int) Math.min(Integer.MAX_VALUE, vertexSubmission);

        frameCounter++;
        // Logs on frames 1, 201, 401 and so on.
        if (LOG_PERIODIC_DIAGNOSTICS && FrameConfigCache.renderProfilerEnabled && frameCounter % 200 == 1) {
            LOGGER.info("[ObjTreeRenderer] sharedMeshes={}, visibleChunks={}, instances={}, draws={}, submittedIndices={}",
                    SHARED_MESHES.size(), chunksWithInstances, totalInstances, drawCalls, vertexSubmission);
        }
    }

    /**
     * Visible buckets are visited in order, so earlier buckets get their meshes first. Example:
     * with three ATTEMPTED results the method returns at once, and the rest of the missing meshes
     * wait for later frames.
     */
    private static void warmVisibleMeshes(List<ChunkSpatialIndex.ChunkTreeBucket> visibleBuckets) {
        WARM_CHECKED_KEYS.clear();
        long startNanos = System.nanoTime();
        int attempts = 0;
        for (ChunkSpatialIndex.ChunkTreeBucket bucket : visibleBuckets) {
            BucketInstanceCache cache = getOrBuildBucketInstanceCache(bucket);
            if (cache == null) continue;
            for (MeshInstanceGroup group : cache.groups) {
                // Skips groups whose mesh is already available and keys already tried this pass,
                // because Set.add returns false for a duplicate.
                if (group.resolveAvailableMesh() != null || !WARM_CHECKED_KEYS.add(group.meshKey)) continue;
                MeshWarmResult result = warmSharedMesh(group.meshKey, group.woodType, group.variantId);
                // Resolves again so the group stores the mesh that may have just been uploaded.
                group.resolveAvailableMesh();
                if (result == MeshWarmResult.ATTEMPTED
                        && (++attempts >= MAX_MESH_WARMS_PER_FRAME
                        || System.nanoTime() - startNanos >= MESH_WARM_BUDGET_NANOS)) {
                    return;
                }
            }
        }
    }

    /**
     * A cache is reused only while its stored revision equals the bucket's current one. A null
     * rebuild, caused by the revision changing mid-build, removes the stale entry so the next call
     * tries again.
     */
    private static BucketInstanceCache getOrBuildBucketInstanceCache(ChunkSpatialIndex.ChunkTreeBucket bucket) {
        long revision = bucket.geometryContentRevision();
        BucketInstanceCache cached = BUCKET_INSTANCE_CACHES.get(bucket);
        if (cached != null && cached.geometryContentRevision == revision) return cached;
        BucketInstanceCache rebuilt = buildBucketInstanceCache(bucket, revision);
        if (rebuilt == null) {
            BUCKET_INSTANCE_CACHES.remove(bucket);
            return null;
        }
        BUCKET_INSTANCE_CACHES.put(bucket, rebuilt);
        return rebuilt;
    }

    /**
     * Reads the bucket's tree list under its lock and checks the revision before, after the loop,
     * and after building the arrays; any change returns null. Trees with no render data or not in
     * OBJ mode are skipped and mark the bucket incomplete.
     */
    private static BucketInstanceCache buildBucketInstanceCache(ChunkSpatialIndex.ChunkTreeBucket bucket, long expectedRevision) {
        Map<String, MeshInstanceGroupBuilder> groupsByKey = new HashMap<>();
        boolean fallbackStructurallyComplete = true;
        synchronized (bucket) {
            if (bucket.geometryContentRevision() != expectedRevision) return null;
            for (BlockPos pos : bucket.treePositions) {
                TreePositionRegistry.TreeRenderData tree = TreePositionRegistry.getTreeData(pos);
                if (tree == null || tree.renderMode != TreePositionRegistry.TreeRenderMode.OBJ) {
                    fallbackStructurallyComplete = false;
                    continue;
                }
                // Trees are grouped by resolved mesh key, so different wood/variant pairs that
                // resolve to one key share a group, and the group keeps the first tree's wood type
                // and variant.
                String key = ObjTreeMeshCache.resolveMeshKey(tree.woodType, tree.variantId);
                MeshInstanceGroupBuilder group = groupsByKey.get(key);
                if (group == null) {
                    group = new MeshInstanceGroupBuilder(key, tree.woodType, tree.variantId);
                    groupsByKey.put(key, group);
                }
                // Scale is clamped to at least 0.01, so zero or negative scales still yield a
                // visible instance.
                group.add(pos, Math.max(0.01f, tree.scale));
            }
            if (bucket.geometryContentRevision() != expectedRevision) return null;
        }

        MeshInstanceGroup[] groups = new MeshInstanceGroup[groupsByKey.size()];
        int groupIndex = 0;
        for (MeshInstanceGroupBuilder builder : groupsByKey.values()) {
            groups[groupIndex++] = builder.build();
        }
        if (bucket.geometryContentRevision() != expectedRevision) return null;
        return new BucketInstanceCache(expectedRevision, groups, fallbackStructurallyComplete);
    }

    /**
     * Failures from either building or uploading set a retry time two seconds ahead, and both
     * count as ATTEMPTED.
     */
    private static MeshWarmResult warmSharedMesh(String key, String woodType, int variantId) {
        SharedTreeMesh existing = SHARED_MESHES.get(key);
        if (existing != null) return MeshWarmResult.READY;

        long now = System.nanoTime();
        Long retryAt = FAILED_MESH_RETRY_AT.get(key);
        // Compares by subtracting the two nanoTime values instead of comparing them directly,
        // which stays correct if the counter wraps.
        if (retryAt != null && now - retryAt < 0L) return MeshWarmResult.RETRY_DEFERRED;

        ObjMesh cpuMesh = ObjTreeMeshCache.getTreeMesh(woodType, variantId);
        TreeGhostChunkBuilder.SharedObjMeshData sharedData =
                TreeGhostChunkBuilder.buildSharedObjMesh(cpuMesh);
        if (sharedData == null) {
            FAILED_MESH_RETRY_AT.put(key, now + MESH_RETRY_NANOS);
            LOGGER.error("[ObjTreeRenderer] Could not build shared atlas mesh for {}", key);
            return MeshWarmResult.ATTEMPTED;
        }
        try {
            SharedTreeMesh created = new SharedTreeMesh(key, sharedData);
            SHARED_MESHES.put(key, created);
            // Bumping the epoch makes the next queue pass rebuild, so groups that had no mesh last
            // frame are now included.
            sharedMeshEpoch++;
            FAILED_MESH_RETRY_AT.remove(key);
            LOGGER.info("[ObjTreeRenderer] Uploaded shared mesh {}: {} unique vertices, {} indices",
                    key, sharedData.vertices().length / 5, sharedData.indices().length);
        } catch (RuntimeException ex) {
            FAILED_MESH_RETRY_AT.put(key, System.nanoTime() + MESH_RETRY_NANOS);
            LOGGER.error("[ObjTreeRenderer] GPU upload failed for shared mesh {}", key, ex);
        }
        return MeshWarmResult.ATTEMPTED;
    }

    /**
     * The first call aligns both axes to the camera. Later calls move each axis on its own, only
     * once the camera leaves the guard band, so small movements do not change the encoded instance
     * data.
     */
    private static void updateInstanceAnchor(Vec3 cameraPos) {
        if (!instanceAnchorInitialized) {
            instanceAnchorX = alignedAnchor(cameraPos.x);
            instanceAnchorZ = alignedAnchor(cameraPos.z);
            instanceAnchorInitialized = true;
            return;
        }

        if (outsideAnchorGuard(cameraPos.x, instanceAnchorX)) {
            instanceAnchorX = alignedAnchor(cameraPos.x);
        }
        if (outsideAnchorGuard(cameraPos.z, instanceAnchorZ)) {
            instanceAnchorZ = alignedAnchor(cameraPos.z);
        }
    }

    /**
     * Example: anchor 256 stays valid for coordinates from 192 up to but not including 576; at 576
     * that axis moves to 512.
     */
    private static boolean outsideAnchorGuard(double coordinate, int anchor) {
        return coordinate < anchor - INSTANCE_ANCHOR_GUARD_BLOCKS
                || coordinate >= anchor + INSTANCE_ANCHOR_SIZE + INSTANCE_ANCHOR_GUARD_BLOCKS;
    }

    /**
     * floorDiv rounds toward negative infinity, so x = 300 gives 256 and x = -10 gives -256, not
     * 0.
     */
    private static int alignedAnchor(double coordinate) {
        return Math.floorDiv((int) Math.floor(coordinate), INSTANCE_ANCHOR_SIZE) * INSTANCE_ANCHOR_SIZE;
    }


    private static int totalQueuedInstances() {
        int total = 0;
        for (SharedTreeMesh mesh : SHARED_MESHES.values()) {
            total += mesh.instanceCount;
        }
        return total;
    }

    /**
     * Every bucket that is not impostor-only is recorded in the signature, even when it yields no
     * instances, so canReuseVisibleInstances compares the same sequence.
     */
    private static void queueVisibleInstances(List<ChunkSpatialIndex.ChunkTreeBucket> visibleBuckets,
                                              int anchorX, int anchorZ) {
        // The queued instance CPU and GPU buffers survive across frames. Rebuild only
        // when visible bins change identity/revision, LOD state changes, shared meshes
        // change, or the 256-block origin changes. Camera-local translation still happens each frame.
        if (canReuseVisibleInstances(visibleBuckets, anchorX, anchorZ)) return;

        for (SharedTreeMesh mesh : SHARED_MESHES.values()) {
            mesh.clearInstances();
        }
        ensureQueuedBucketCapacity(visibleBuckets.size());
        queuedBucketCount = 0;
        queuedDrawnFallbackCount = 0;
        queuedChunksWithInstances = 0;

        for (ChunkSpatialIndex.ChunkTreeBucket bucket : visibleBuckets) {
            boolean farFallback = TreeImpostorRenderer.isFarMeshFallback(bucket);
            // Buckets already shown as impostors are skipped unless they are also far-mesh
            // fallbacks.
            if (bucket.lodState == TreeLodState.LodMode.IMPOSTOR_ACTIVE && !farFallback) continue;
            int signatureIndex = queuedBucketCount++;
            queuedBuckets[signatureIndex] = bucket;
            // The revision read here is stored; if the bucket changes after this point, the next
            // comparison fails and the queue rebuilds.
            queuedBucketRevisions[signatureIndex] = bucket.geometryContentRevision();
            queuedBucketFallbacks[signatureIndex] = farFallback;
            BucketInstanceCache bucketCache = getOrBuildBucketInstanceCache(bucket);
            // A null cache means the bucket changed during the build; it stays in the signature
            // but adds nothing this frame.
            if (bucketCache == null) {
                continue;
            }

            boolean addedInstance = false;
            boolean completeBucket = bucketCache.fallbackStructurallyComplete;
            for (MeshInstanceGroup group : bucketCache.groups) {
                SharedTreeMesh mesh = group.resolveAvailableMesh();
                // A group whose mesh is not uploaded yet is left out, and the bucket is then not
                // reported as a fully drawn fallback.
                if (mesh == null) {
                    completeBucket = false;
                    continue;
                }
                mesh.addInstances(group, anchorX, anchorZ);
                addedInstance = true;
            }
            // Buckets with nothing added do not count toward chunks drawn.
            if (!addedInstance) continue;
            queuedChunksWithInstances++;
            // A missing shared mesh only suppresses fallback handoff.
            if (completeBucket && farFallback) addQueuedDrawnFallback(bucket);
        }

        // Meshes were cleared at the start, so this sum is exactly what this pass queued.
        queuedTotalInstances = totalQueuedInstances();
        queuedAnchorX = anchorX;
        queuedAnchorZ = anchorZ;
        queuedMeshEpoch = sharedMeshEpoch;
        queuedSignatureValid = true;
        queuedInstanceUploadRequired = true;
    }

    /**
     * Order-sensitive: the filtered visible list must match the stored signature bucket by bucket,
     * with the same revisions and fallback flags and the same length. A reordered but identical
     * set therefore rebuilds.
     */
    private static boolean canReuseVisibleInstances(List<ChunkSpatialIndex.ChunkTreeBucket> visibleBuckets,
                                                    int anchorX, int anchorZ) {
        if (!queuedSignatureValid || queuedAnchorX != anchorX || queuedAnchorZ != anchorZ
                || queuedMeshEpoch != sharedMeshEpoch) return false;
        int index = 0;
        for (ChunkSpatialIndex.ChunkTreeBucket bucket : visibleBuckets) {
            boolean farFallback = TreeImpostorRenderer.isFarMeshFallback(bucket);
            if (bucket.lodState == TreeLodState.LodMode.IMPOSTOR_ACTIVE && !farFallback) continue;
            if (index >= queuedBucketCount || queuedBuckets[index] != bucket
                    || queuedBucketRevisions[index] != bucket.geometryContentRevision()
                    || queuedBucketFallbacks[index] != farFallback) return false;
            index++;
        }
        return index == queuedBucketCount;
    }

    /**
     * Doubles until large enough, copying all three parallel arrays; for example 64 with 100
     * required becomes 128.
     */
    private static void ensureQueuedBucketCapacity(int required) {
        if (required <= queuedBuckets.length) return;
        int capacity = queuedBuckets.length;
        while (capacity < required) capacity <<= 1;
        queuedBuckets = Arrays.copyOf(queuedBuckets, capacity);
        queuedBucketRevisions = Arrays.copyOf(queuedBucketRevisions, capacity);
        queuedBucketFallbacks = Arrays.copyOf(queuedBucketFallbacks, capacity);
    }

    private static void addQueuedDrawnFallback(ChunkSpatialIndex.ChunkTreeBucket bucket) {
        // Doubles when full, so the array always has room for the next bucket.
        if (queuedDrawnFallbackCount == queuedDrawnFallbacks.length) {
            queuedDrawnFallbacks = Arrays.copyOf(queuedDrawnFallbacks, queuedDrawnFallbacks.length << 1);
        }
        queuedDrawnFallbacks[queuedDrawnFallbackCount++] = bucket;
    }

    /**
     * Forces both a rebuild and an upload on the next frame and zeroes all queued counts.
     */
    private static void invalidateQueuedInstances() {
        queuedSignatureValid = false;
        queuedInstanceUploadRequired = true;
        queuedBucketCount = 0;
        queuedDrawnFallbackCount = 0;
        queuedChunksWithInstances = 0;
        queuedTotalInstances = 0;
    }

    /**
     * Reallocates only when too small, freeing the old native buffer first. Capacity is a power of
     * two of at least 64, so 300 floats gives 512. clear resets position and limit before the
     * caller fills and flips it.
     */
    private static FloatBuffer getInstanceUploadBuffer(int requiredFloats) {
        if (instanceUploadBuffer == null || instanceUploadCapacityFloats < requiredFloats) {
            if (instanceUploadBuffer != null) {
                MemoryUtil.memFree(instanceUploadBuffer);
            }
            int capacity = 64;
            while (capacity < requiredFloats) {
                capacity <<= 1;
            }
            instanceUploadBuffer = MemoryUtil.memAllocFloat(capacity);
            instanceUploadCapacityFloats = capacity;
        }
        instanceUploadBuffer.clear();
        return instanceUploadBuffer;
    }

    public static void markDirty() {
        // Forces the next frame to requeue visible instances; per-bucket caches
        // are still reused while their revision is unchanged.
        queuedSignatureValid = false;
    }

    /**
     * Removes CPU instance caches for an evicted bucket. Shared GPU meshes may
     * intentionally remain alive because other chunks can still reference them.
     */
    public static void onBucketRemoved(ChunkSpatialIndex.ChunkTreeBucket bucket) {
        if (bucket != null) {
            BUCKET_INSTANCE_CACHES.remove(bucket);
            // Invalidating the signature keeps a requeue from reusing arrays that still contain
            // the removed bucket.
            queuedSignatureValid = false;
        }
    }

    /**
     * GPU meshes and SHARED_MESHES are kept across levels; only instance data, caches, anchor and
     * stats reset. Setting the uploaded count to -1 forces the next upload even if the new count
     * matches the old one.
     */
    public static void onLevelUnload() {
        BUCKET_INSTANCE_CACHES.clear();
        for (SharedTreeMesh mesh : SHARED_MESHES.values()) {
            mesh.resetWorldInstances();
        }
        invalidateQueuedInstances();
        instanceAnchorInitialized = false;
        instanceAnchorX = 0;
        instanceAnchorZ = 0;
        frameCounter = 0;
        lastChunksDrawn = 0;
        lastDrawCalls = 0;
        lastInstancesDrawn = 0;
        lastTotalVertices = 0;
    }

    /**
     * Deletes GL objects, so it needs a current GL context. The epoch bump and invalidation make
     * any later frame rebuild from scratch, and clearing the initialized flag makes renderAllTrees
     * initialize again.
     */
    public static void cleanup() {
        BUCKET_INSTANCE_CACHES.clear();
        for (SharedTreeMesh mesh : SHARED_MESHES.values()) {
            mesh.close();
        }
        SHARED_MESHES.clear();
        sharedMeshEpoch++;
        invalidateQueuedInstances();
        FAILED_MESH_RETRY_AT.clear();
        WARM_CHECKED_KEYS.clear();
        if (instanceUploadBuffer != null) {
            MemoryUtil.memFree(instanceUploadBuffer);
            instanceUploadBuffer = null;
            instanceUploadCapacityFloats = 0;
        }
        TreeCutoutShaders.cleanup();
        TreeTextureAtlas.cleanup();
        ImpostorTextureAtlas.cleanup();
        initialized = false;
        instanceAnchorInitialized = false;
        instanceAnchorX = 0;
        instanceAnchorZ = 0;
        loggedAtlasFailure = false;
        loggedInstancingFailure = false;
        frameCounter = 0;
        lastChunksDrawn = 0;
        lastDrawCalls = 0;
        lastInstancesDrawn = 0;
        lastTotalVertices = 0;
    }

    public static String getDebugStats() {
        // The last value is the submitted index count from the last frame that drew.
        return String.format("ObjTrees: %d instances, %d shared meshes, %d draws, %d submitted indices",
                lastInstancesDrawn, SHARED_MESHES.size(), lastDrawCalls, lastTotalVertices);
    }

    public static boolean isInitialized() {
        return initialized;
    }

    /**
     * Immutable instance data for one mesh key within one bucket; worldPositions holds x, y, z
     * triples. The mesh reference is cached once found; cleanup clears these caches whenever it
     * clears SHARED_MESHES, so a held reference never outlives its mesh there.
     */
    private static final class MeshInstanceGroup {
        private final String meshKey;
        private final String woodType;
        private final int variantId;
        private final int[] worldPositions;
        private final float[] scales;
        private final float[] yawCosines;
        private final float[] yawSines;
        private final int instanceCount;
        private SharedTreeMesh mesh;

        private MeshInstanceGroup(String meshKey, String woodType, int variantId,
                                  int[] worldPositions, float[] scales,
                                  float[] yawCosines, float[] yawSines, int instanceCount) {
            this.meshKey = meshKey;
            this.woodType = woodType;
            this.variantId = variantId;
            this.worldPositions = worldPositions;
            this.scales = scales;
            this.yawCosines = yawCosines;
            this.yawSines = yawSines;
            this.instanceCount = instanceCount;
            this.mesh = SHARED_MESHES.get(meshKey);
        }

        private SharedTreeMesh resolveAvailableMesh() {
            if (mesh == null) mesh = SHARED_MESHES.get(meshKey);
            return mesh;
        }
    }

    private static final class BucketInstanceCache {
        private final long geometryContentRevision;
        private final MeshInstanceGroup[] groups;
        private final boolean fallbackStructurallyComplete;

        private BucketInstanceCache(long geometryContentRevision,
                                    MeshInstanceGroup[] groups,
                                    boolean fallbackStructurallyComplete) {
            this.geometryContentRevision = geometryContentRevision;
            this.groups = groups;
            this.fallbackStructurallyComplete = fallbackStructurallyComplete;
        }

        /**
         * Visits every group without stopping early, so each group can pick up a newly uploaded
         * mesh.
         */
        private boolean resolveAvailableMeshes() {
            boolean complete = true;
            for (MeshInstanceGroup group : groups) {
                if (group.resolveAvailableMesh() == null) complete = false;
            }
            return complete;
        }
    }

    /**
     * Optional uniforms are set only when the shader declares them, so shaders without AlphaCutoff
     * or uDayFactor still work.
     */
    private static void prepareTreeShader(ShaderInstance shader, Matrix4f projectionMatrix) {
        shader.setDefaultUniforms(
                VertexFormat.Mode.TRIANGLES,
                REUSE_MODEL_VIEW_MATRIX,
                projectionMatrix,
                Minecraft.getInstance().getWindow());

        Uniform alphaCutoff = shader.getUniform("AlphaCutoff");
        if (alphaCutoff != null) {
            alphaCutoff.set(ALPHA_CUTOFF);
        }

        Uniform dayFactor = shader.getUniform("uDayFactor");
        if (dayFactor != null) {
            dayFactor.set(SunShadowSystem.getDayFactor());
        }
    }

    /**
     * Mutable build-time staging arrays for one mesh identity within a geometry
     * bucket, kept as parallel primitive arrays.
     */
    private static final class MeshInstanceGroupBuilder {
        private static final int INITIAL_CAPACITY = 4;

        private final String meshKey;
        private final String woodType;
        private final int variantId;
        /**
         * Three ints per instance, so this array is three times the length of the others.
         */
        private int[] worldPositions = new int[INITIAL_CAPACITY * 3];
        private float[] scales = new float[INITIAL_CAPACITY];
        private float[] yawCosines = new float[INITIAL_CAPACITY];
        private float[] yawSines = new float[INITIAL_CAPACITY];
        private int instanceCount;

        private MeshInstanceGroupBuilder(String meshKey, String woodType, int variantId) {
            this.meshKey = meshKey;
            this.woodType = woodType;
            this.variantId = variantId;
        }

        private void add(BlockPos pos, float scale) {
            // All four arrays grow together, sized by scales.length, and keep a common capacity.
            if (instanceCount == scales.length) {
                int newCapacity = scales.length << 1;
                int[] grownPositions = new int[newCapacity * 3];
                float[] grownScales = new float[newCapacity];
                float[] grownYawCosines = new float[newCapacity];
                float[] grownYawSines = new float[newCapacity];
                System.arraycopy(worldPositions, 0, grownPositions, 0, instanceCount * 3);
                System.arraycopy(scales, 0, grownScales, 0, instanceCount);
                System.arraycopy(yawCosines, 0, grownYawCosines, 0, instanceCount);
                System.arraycopy(yawSines, 0, grownYawSines, 0, instanceCount);
                worldPositions = grownPositions;
                scales = grownScales;
                yawCosines = grownYawCosines;
                yawSines = grownYawSines;
            }
            int positionOffset = instanceCount * 3;
            worldPositions[positionOffset] = pos.getX();
            worldPositions[positionOffset + 1] = pos.getY();
            worldPositions[positionOffset + 2] = pos.getZ();
            scales[instanceCount] = scale;
            // Yaw is derived from the block position, and its cosine and sine are stored for the
            // instance encoding.
            int yawCode = TreeInstanceTransform.yawCode(pos);
            yawCosines[instanceCount] = TreeInstanceTransform.yawCosine(yawCode);
            yawSines[instanceCount] = TreeInstanceTransform.yawSine(yawCode);
            instanceCount++;
        }

        /**
         * Trims the staging arrays to the exact instance count, so the built group holds no spare
         * capacity.
         */
        private MeshInstanceGroup build() {
            int[] exactPositions = new int[instanceCount * 3];
            float[] exactScales = new float[instanceCount];
            float[] exactYawCosines = new float[instanceCount];
            float[] exactYawSines = new float[instanceCount];
            System.arraycopy(worldPositions, 0, exactPositions, 0, exactPositions.length);
            System.arraycopy(scales, 0, exactScales, 0, exactScales.length);
            System.arraycopy(yawCosines, 0, exactYawCosines, 0, exactYawCosines.length);
            System.arraycopy(yawSines, 0, exactYawSines, 0, exactYawSines.length);
            return new MeshInstanceGroup(
                    meshKey, woodType, variantId, exactPositions,
                    exactScales, exactYawCosines, exactYawSines, instanceCount);
        }
    }

    /**
     * Vertex attributes 0 and 1 come from the interleaved vertex buffer, and attribute 2 is the
     * per-instance tuple. Indices hold the bark range first and the leaf range after it, which is
     * why the leaf draws start at a byte offset.
     */
    private static final class SharedTreeMesh {
        private final String key;
        private final int vao;
        private final int vertexVbo;
        private final int indexBuffer;
        private final int instanceVbo;
        private final int indexCount;
        private final int barkIndexCount;
        private final int leafIndexCount;
        private final int indexType;
        private final int indexStrideBytes;
        private float[] instanceValues = new float[256]; // 64 instances
        /**
         * Copy of the last uploaded floats, compared bit by bit to skip identical uploads.
         */
        private float[] uploadedInstanceValues = new float[256];
        private int instanceCount;
        /**
         * -1 never equals a real count, so the first upload always happens.
         */
        private int uploadedInstanceCount = -1;
        /**
         * Capacity of the GPU instance buffer in instances, not bytes.
         */
        private int gpuInstanceCapacity = 64;

        /**
         * If any GL step throws, the objects created so far are deleted and the failure is
         * rethrown. The native staging buffers are always freed and the bindings reset.
         */
        private SharedTreeMesh(String key, TreeGhostChunkBuilder.SharedObjMeshData data) {
            this.key = key;
            this.indexCount = data.indices().length;
            this.barkIndexCount = data.barkIndexCount();
            this.leafIndexCount = data.leafIndexCount();
            int uniqueVertexCount = data.vertices().length / 5;
            // 16-bit indices when the vertex count fits, otherwise 32-bit indices.
            boolean shortIndices = uniqueVertexCount <= 0xFFFF;
            this.indexType = shortIndices ? GL11C.GL_UNSIGNED_SHORT : GL11C.GL_UNSIGNED_INT;
            this.indexStrideBytes = shortIndices ? Short.BYTES : Integer.BYTES;
            int newVao = 0;
            int newVertexVbo = 0;
            int newIndexBuffer = 0;
            int newInstanceVbo = 0;
            FloatBuffer vertices = null;
            IntBuffer intIndices = null;
            ShortBuffer shortIndexBuffer = null;
            try {
                newVao = GL30C.glGenVertexArrays();
                newVertexVbo = GL15C.glGenBuffers();
                newIndexBuffer = GL15C.glGenBuffers();
                newInstanceVbo = GL15C.glGenBuffers();

                vertices = MemoryUtil.memAllocFloat(data.vertices().length);
                intIndices = shortIndices ? null : MemoryUtil.memAllocInt(data.indices().length);
                shortIndexBuffer = shortIndices ? MemoryUtil.memAllocShort(data.indices().length) : null;
                vertices.put(data.vertices()).flip();
                if (shortIndices) {
                    for (int index : data.indices()) {
                        // Masking before the cast keeps the low 16 bits, which GL reads back as an
                        // unsigned value.
                        shortIndexBuffer.put((short) (index & 0xFFFF));
                    }
                    shortIndexBuffer.flip();
                } else {
                    intIndices.put(data.indices()).flip();
                }

                // The VAO is bound first so the element buffer binding and attribute pointers are
                // recorded in it.
                GL30C.glBindVertexArray(newVao);
                GL15C.glBindBuffer(GL15C.GL_ARRAY_BUFFER, newVertexVbo);
                GL15C.glBufferData(GL15C.GL_ARRAY_BUFFER, vertices, GL15C.GL_STATIC_DRAW);
                GL15C.glBindBuffer(GL15C.GL_ELEMENT_ARRAY_BUFFER, newIndexBuffer);
                if (shortIndices) {
                    GL15C.glBufferData(GL15C.GL_ELEMENT_ARRAY_BUFFER, shortIndexBuffer, GL15C.GL_STATIC_DRAW);
                } else {
                    GL15C.glBufferData(GL15C.GL_ELEMENT_ARRAY_BUFFER, intIndices, GL15C.GL_STATIC_DRAW);
                }

                // 20-byte stride: attribute 0 reads three floats at offset 0 and attribute 1 reads
                // two floats at offset 12.
                int vertexStride = 5 * Float.BYTES;
                GL20C.glEnableVertexAttribArray(0);
                GL20C.glVertexAttribPointer(0, 3, GL11C.GL_FLOAT, false, vertexStride, 0L);
                GL20C.glEnableVertexAttribArray(1);
                GL20C.glVertexAttribPointer(1, 2, GL11C.GL_FLOAT, false, vertexStride, 3L * Float.BYTES);

                GL15C.glBindBuffer(GL15C.GL_ARRAY_BUFFER, newInstanceVbo);
                // Initial instance stream; uploadInstances re-specifies it on each upload.
                GL15C.glBufferData(GL15C.GL_ARRAY_BUFFER, (long) gpuInstanceCapacity * INSTANCE_STRIDE,
                        GL15C.GL_DYNAMIC_DRAW);
                GL20C.glEnableVertexAttribArray(2);
                GL20C.glVertexAttribPointer(2, INSTANCE_FLOATS, GL11C.GL_FLOAT, false, INSTANCE_STRIDE, 0L);
                // Divisor 1 advances attribute 2 once per instance instead of once per vertex.
                setVertexAttribDivisor(2, 1);
            } catch (RuntimeException | Error failure) {
                try { if (newVao != 0) GL30C.glDeleteVertexArrays(newVao); } catch (Throwable ignored) { }
                try { if (newVertexVbo != 0) GL15C.glDeleteBuffers(newVertexVbo); } catch (Throwable ignored) { }
                try { if (newIndexBuffer != 0) GL15C.glDeleteBuffers(newIndexBuffer); } catch (Throwable ignored) { }
                try { if (newInstanceVbo != 0) GL15C.glDeleteBuffers(newInstanceVbo); } catch (Throwable ignored) { }
                throw failure;
            } finally {
                if (vertices != null) MemoryUtil.memFree(vertices);
                if (intIndices != null) MemoryUtil.memFree(intIndices);
                if (shortIndexBuffer != null) MemoryUtil.memFree(shortIndexBuffer);
                // The VAO is unbound first so later buffer bindings do not change this mesh's
                // recorded state.
                GL30C.glBindVertexArray(0);
                GL15C.glBindBuffer(GL15C.GL_ARRAY_BUFFER, 0);
                BufferUploader.invalidate();
            }
            this.vao = newVao;
            this.vertexVbo = newVertexVbo;
            this.indexBuffer = newIndexBuffer;
            this.instanceVbo = newInstanceVbo;
        }

        /**
         * Keeps the arrays and the uploaded copy, so a rebuild with identical data can skip the
         * upload.
         */
        private void clearInstances() {
            instanceCount = 0;
        }

        private void resetWorldInstances() {
            instanceCount = 0;
            uploadedInstanceCount = -1;
        }

        /**
         * Appends one group's instances after those already queued, doubling the array as needed.
         * Example: 60 queued plus 10 new needs 280 floats, so 256 becomes 512.
         */
        private void addInstances(MeshInstanceGroup group, int anchorX, int anchorZ) {
            int requiredFloats = (instanceCount + group.instanceCount) * INSTANCE_FLOATS;
            if (requiredFloats > instanceValues.length) {
                int newLength = instanceValues.length;
                while (newLength < requiredFloats) newLength <<= 1;
                float[] grown = new float[newLength];
                System.arraycopy(instanceValues, 0, grown, 0, instanceCount * INSTANCE_FLOATS);
                instanceValues = grown;
            }

            ClientLevel lightLevel = Minecraft.getInstance().level;
            int targetOffset = instanceCount * INSTANCE_FLOATS;
            int sourceOffset = 0;
            for (int index = 0; index < group.instanceCount; index++) {
                instanceValues[targetOffset] = TreeInstanceTransform.encodeRelativeComponent(
                        group.worldPositions[sourceOffset], anchorX, group.yawCosines[index]);
                // Y is stored as the absolute world block Y, matching the Y-only camera shift
                // applied in the matrix.
                instanceValues[targetOffset + 1] = group.worldPositions[sourceOffset + 1];
                instanceValues[targetOffset + 2] = TreeInstanceTransform.encodeRelativeComponent(
                        group.worldPositions[sourceOffset + 2], anchorZ, group.yawSines[index]);
                // Scale is capped at 63 so it stays below 64 and cannot overlap the light steps
                // added below.
                float treeScale = Math.min(63.0f, group.scales[index]);
                int torch = 0;
                if (lightLevel != null) {
                    // Block light is sampled one block above the tree's base position; with no
                    // client level it stays 0.
                    LIGHT_PROBE.set(group.worldPositions[sourceOffset],
                            group.worldPositions[sourceOffset + 1] + 1,
                            group.worldPositions[sourceOffset + 2]);
                    torch = lightLevel.getBrightness(LightLayer.BLOCK, LIGHT_PROBE);
                }
                // Block light is packed above the scale in steps of 64.
                instanceValues[targetOffset + 3] = treeScale
                        + Math.min(15, Math.max(0, torch)) * 64.0f;
                targetOffset += INSTANCE_FLOATS;
                sourceOffset += 3;
            }
            instanceCount += group.instanceCount;
        }

        /**
         * Skips the transfer when count and every float bit pattern match the last upload.
         * Otherwise it re-specifies the buffer at the current capacity, then writes the floats
         * through the shared staging buffer.
         */
        private void uploadInstances() {
            int floats = instanceCount * INSTANCE_FLOATS;
            if (uploadedInstanceCount == instanceCount) {
                boolean unchanged = true;
                for (int i = 0; i < floats; i++) {
                    if (Float.floatToIntBits(uploadedInstanceValues[i]) != Float.floatToIntBits(instanceValues[i])) {
                        unchanged = false;
                        break;
                    }
                }
                if (unchanged) return;
            }
            GL15C.glBindBuffer(GL15C.GL_ARRAY_BUFFER, instanceVbo);
            // GPU capacity only doubles upward and never shrinks.
            if (instanceCount > gpuInstanceCapacity) {
                while (gpuInstanceCapacity < instanceCount) gpuInstanceCapacity <<= 1;
            }
            GL15C.glBufferData(GL15C.GL_ARRAY_BUFFER, (long) gpuInstanceCapacity * INSTANCE_STRIDE,
                    GL15C.GL_STREAM_DRAW);
            GL15C.glBufferSubData(GL15C.GL_ARRAY_BUFFER, 0L, ObjTreeRenderer.getInstanceUploadBuffer(floats)
                    .put(instanceValues, 0, floats).flip());
            // The uploaded copy grows to the CPU array's length so later copies fit.
            if (uploadedInstanceValues.length < floats) {
                uploadedInstanceValues = new float[instanceValues.length];
            }
            System.arraycopy(instanceValues, 0, uploadedInstanceValues, 0, floats);
            uploadedInstanceCount = instanceCount;
        }

        /**
         * Bark draws with culling and leaves without, and each range with indices draws once.
         * Example: 3000 bark indices stored as shorts put the leaf range at byte offset 6000.
         */
        private int drawInstances() {
            GL30C.glBindVertexArray(vao);
            int calls = 0;
            if (barkIndexCount > 0) {
                GL11C.glEnable(GL11C.GL_CULL_FACE);
                GL31C.glDrawElementsInstanced(GL11C.GL_TRIANGLES, barkIndexCount, indexType, 0L, instanceCount);
                calls++;
            }
            if (leafIndexCount > 0) {
                GL11C.glDisable(GL11C.GL_CULL_FACE);
                GL31C.glDrawElementsInstanced(GL11C.GL_TRIANGLES, leafIndexCount,
                        indexType, (long) barkIndexCount * indexStrideBytes, instanceCount);
                calls++;
            }
            return calls;
        }

        /** Draws only the bark/trunk index prefix. Returns the number of draw calls issued. */
        private int drawBarkInstances() {
            // Returns 0 without binding anything when the mesh has no bark indices.
            if (barkIndexCount <= 0) return 0;
            GL30C.glBindVertexArray(vao);
            GL11C.glEnable(GL11C.GL_CULL_FACE);
            GL31C.glDrawElementsInstanced(GL11C.GL_TRIANGLES, barkIndexCount,
                    indexType, 0L, instanceCount);
            return 1;
        }

        /**
         * Draws only leaves, double-sided with face culling disabled.
         */
        private int drawLeafInstances() {
            // The leaf range starts right after the bark indices, at barkIndexCount times the
            // index size in bytes.
            if (leafIndexCount <= 0) return 0;
            GL30C.glBindVertexArray(vao);
            GL11C.glDisable(GL11C.GL_CULL_FACE);
            GL31C.glDrawElementsInstanced(GL11C.GL_TRIANGLES, leafIndexCount,
                    indexType, (long) barkIndexCount * indexStrideBytes, instanceCount);
            return 1;
        }

        /**
         * Needs a current GL context; the handles are not zeroed, so the mesh must not be drawn
         * after this.
         */
        private void close() {
            GL30C.glDeleteVertexArrays(vao);
            GL15C.glDeleteBuffers(vertexVbo);
            GL15C.glDeleteBuffers(indexBuffer);
            GL15C.glDeleteBuffers(instanceVbo);
        }
    }
}
