/*
 * Draws registered instances for one render pass with a single shader through hardware instancing.
 * renderPass takes a map of section buckets. It drops sections beyond a distance cap or outside
 * the frustum and hands far trees to the impostor renderer. It groups the remaining instances by
 * mesh, builds a sprite-rectangle table, and writes 56-byte per-instance records into one of three
 * rotating GPU buffers. It then sets uniforms and textures and issues one instanced draw per mesh,
 * or multi-draw-indirect calls when supported and enabled. Static scratch collections and GL
 * objects are shared by every call, so init must run with a GL context and calls must stay on one
 * thread, one at a time.
 */
package net.mcreator.vrrwtreesandlandscape.client.instancing.render;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.List;
import java.util.Map;

import net.mcreator.vrrwtreesandlandscape.client.instancing.InstancedConfig;
import net.mcreator.vrrwtreesandlandscape.client.instancing.InstancedRegistry;
import net.mcreator.vrrwtreesandlandscape.client.instancing.config.ClientConfig;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.SectionPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL13C;
import org.lwjgl.opengl.GL32C;
import org.lwjgl.opengl.GL33C;
import org.lwjgl.opengl.GL42;
import org.lwjgl.opengl.GL43;
import org.lwjgl.opengl.GL44;
import org.lwjgl.system.MemoryUtil;

// Instanced batch renderer: persistent-mapped ring buffers, MDI support (runtime-detected).
public final class InstancedBatch {
        private static final org.slf4j.Logger LOGGER = org.slf4j.LoggerFactory.getLogger("InstancedBatch");
        /**
         * Incremented once per renderPass call, even when nothing is drawn; only used to throttle
         * the warning logs below.
         */
        private static int DEBUG_LOG_COUNTER = 0;
    // Layout per instance (floats): model rows(12) + light(1) + uvIdx(1) = 14 floats = 56 bytes per instance
    private static final int FLOATS_PER_INSTANCE = 14;
    /**
     * 14 floats times 4 bytes gives 56 bytes, which is the vertex stride of the instanced
     * attributes; instance i starts at byte 56 * i of a ring buffer.
     */
    private static final int BYTES_PER_INSTANCE = FLOATS_PER_INSTANCE * Float.BYTES;

    // Triple-buffering to avoid stalls: number of ring buffers (waste/perf tradeoff)
    private static final int RING_SIZE = 3;
    /**
     * Filled by init. RING_INDEX picks the buffer written by the next pass and advances by one,
     * wrapping at 3, after each pass that reaches the draw stage.
     */
    private static final RingBuffer[] RING_BUFFERS = new RingBuffer[RING_SIZE];
    private static int RING_INDEX = 0;
    /**
     * Counts renderPass calls that get past the initialization check; reset to 0 by onLevelUnload.
     */
    private static int FRAME = 0;

    // Initial ring buffer capacity (instances)
    private static final int INITIAL_CAPACITY = 16384;

    // Multi-draw indirect support
    private static int COMMAND_BUFFER = 0;
    /**
     * Both flags are set by init before any RingBuffer is built, because the RingBuffer
     * constructor and ensureCapacity read PERSISTENT_AVAILABLE to choose their allocation path.
     */
    private static boolean MDI_AVAILABLE = false;
    private static boolean PERSISTENT_AVAILABLE = false;

    // Per-mesh VAO cache for do-everything batching
    private static final java.util.Map<ObjMesh, MeshVAO> MESH_VAOS = new java.util.IdentityHashMap<>();
    
    // LRU cache limited to 96 entries; evicted tables have their textures deleted
    private static final java.util.Map<Integer, TexTables> TABLE_CACHE = new java.util.LinkedHashMap<Integer, TexTables>(128, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(java.util.Map.Entry<Integer, TexTables> eldest) {
            // Runs after each put; on the 97th entry the eldest pair of textures is deleted before
            // its entry is dropped.
            if (size() > 96) { // Keep max 96 entries
                eldest.getValue().cleanup();
                return true;
            }
            return false;
        }
    };

    /**
     * One GL array buffer for instance data. capacity and writeOffset are in bytes, and mapped is
     * a CPU view of the whole buffer only on the persistent path. fence marks when the GPU has
     * finished the draws that read this buffer.
     */
    private static final class RingBuffer {
        int vbo;
        java.nio.ByteBuffer mapped;
        long fence;
        int capacity;
        int writeOffset;
        RingBuffer(int initialCapacity) {
            this.capacity = initialCapacity;
            this.vbo = GL33C.glGenBuffers();
            GL33C.glBindBuffer(GL33C.GL_ARRAY_BUFFER, vbo);
            // Buffer storage is immutable and mapped once with persistent and coherent flags, so
            // later writes through mapped reach the GPU without unmapping or explicit flushing.
            if (PERSISTENT_AVAILABLE) {
                int flags = GL44.GL_MAP_WRITE_BIT | GL44.GL_MAP_PERSISTENT_BIT | GL44.GL_MAP_COHERENT_BIT;
                GL44.glBufferStorage(GL33C.GL_ARRAY_BUFFER, capacity, flags);
                this.mapped = GL44.glMapBufferRange(GL33C.GL_ARRAY_BUFFER, 0, capacity, flags);
            } else {
                // Without buffer storage, the buffer only gets streaming storage here and is
                // filled later by glBufferSubData from a CPU scratch buffer.
                GL33C.glBufferData(GL33C.GL_ARRAY_BUFFER, capacity, GL33C.GL_STREAM_DRAW);
                this.mapped = null;
            }
            this.fence = 0;
            this.writeOffset = 0;
        }
        /**
         * Blocks for up to 1,000,000,000 ns (one second) until the GPU passes the fence, then
         * deletes it; the flush bit makes sure the fence command is submitted so the wait can
         * finish.
         */
        void waitForFence() {
            if (fence != 0 && PERSISTENT_AVAILABLE) {
                GL32C.glClientWaitSync(fence, GL32C.GL_SYNC_FLUSH_COMMANDS_BIT, 1000000000L);
                GL32C.glDeleteSync(fence);
                fence = 0;
            }
        }
        /**
         * Any earlier fence is deleted before a new one is inserted after this pass's draws, so at
         * most one sync object is held per buffer.
         */
        void placeFence() {
            if (PERSISTENT_AVAILABLE) {
                if (fence != 0)
                    GL32C.glDeleteSync(fence);
                fence = GL32C.glFenceSync(GL32C.GL_SYNC_GPU_COMMANDS_COMPLETE, 0);
            }
        }
        /**
         * needed is in bytes. Growth at least doubles: with capacity 917,504 and needed 1,000,000,
         * newCap = max(1,000,000, 1,835,008) = 1,835,008; a request at or under capacity does
         * nothing.
         */
        void ensureCapacity(int needed) {
            if (needed <= capacity)
                return;
            int newCap = Math.max(needed, capacity * 2);
            GL33C.glBindBuffer(GL33C.GL_ARRAY_BUFFER, vbo);
            if (PERSISTENT_AVAILABLE && mapped != null)
                GL33C.glUnmapBuffer(GL33C.GL_ARRAY_BUFFER);
            // Storage made with glBufferStorage cannot be respecified, so growing means deleting
            // the buffer and creating a new name. Old contents are lost, which is acceptable only
            // because renderPass writes from offset 0 after this call.
            GL33C.glDeleteBuffers(vbo);
            vbo = GL33C.glGenBuffers();
            // Every cached VAO still points its instanced attributes at the deleted buffer name;
            // clearing the cache makes bindInstanceBuffer re-point them on next use.
            for (MeshVAO v : MESH_VAOS.values())
                v.boundInstanceVBO = -1;
            GL33C.glBindBuffer(GL33C.GL_ARRAY_BUFFER, vbo);
            capacity = newCap;
            if (PERSISTENT_AVAILABLE) {
                int flags = GL44.GL_MAP_WRITE_BIT | GL44.GL_MAP_PERSISTENT_BIT | GL44.GL_MAP_COHERENT_BIT;
                GL44.glBufferStorage(GL33C.GL_ARRAY_BUFFER, capacity, flags);
                mapped = GL44.glMapBufferRange(GL33C.GL_ARRAY_BUFFER, 0, capacity, flags);
            } else {
                GL33C.glBufferData(GL33C.GL_ARRAY_BUFFER, capacity, GL33C.GL_STREAM_DRAW);
                mapped = null;
            }
        }
        /**
         * Only rewinds the byte offset; buffer contents and the fence are left alone.
         */
        void reset() {
            writeOffset = 0;
        }
        /**
         * Deletes the fence, unmaps on the persistent path and deletes the buffer; the object must
         * not be used afterwards.
         */
        void cleanup() {
            if (fence != 0) {
                GL32C.glDeleteSync(fence);
                fence = 0;
            }
            if (mapped != null && PERSISTENT_AVAILABLE) {
                GL33C.glBindBuffer(GL33C.GL_ARRAY_BUFFER, vbo);
                GL33C.glUnmapBuffer(GL33C.GL_ARRAY_BUFFER);
            }
            GL33C.glDeleteBuffers(vbo);
        }
    }

    /**
     * Vertex array for one mesh. It holds the mesh's own vertex and index buffers plus four
     * instanced attribute slots whose source buffer is switched per pass. It deletes only its VAO;
     * the mesh's buffers belong to the ObjMesh.
     */
    private static final class MeshVAO {
        final int vao;
        final ObjMesh mesh;
        int boundInstanceVBO = -1; // cache to avoid redundant binds
        MeshVAO(ObjMesh mesh) {
            this.mesh = mesh;
            this.vao = GL33C.glGenVertexArrays();
            GL33C.glBindVertexArray(vao);
            GL33C.glBindBuffer(GL33C.GL_ARRAY_BUFFER, mesh.vbo);
            GL33C.glBindBuffer(GL33C.GL_ELEMENT_ARRAY_BUFFER, mesh.ibo);
            // Per-vertex records are 8 floats (32 bytes): location 0 reads 3 floats at byte 0,
            // location 1 reads 2 floats at byte 12, location 2 reads 3 floats at byte 20.
            int stride = 8 * Float.BYTES;
            GL33C.glEnableVertexAttribArray(0);
            GL33C.glVertexAttribPointer(0, 3, GL33C.GL_FLOAT, false, stride, 0);
            GL33C.glEnableVertexAttribArray(1);
            GL33C.glVertexAttribPointer(1, 2, GL33C.GL_FLOAT, false, stride, 3 * Float.BYTES);
            GL33C.glEnableVertexAttribArray(2);
            GL33C.glVertexAttribPointer(2, 3, GL33C.GL_FLOAT, false, stride, 5 * Float.BYTES);
            // Instance attributes on locations 3..6 (model rows + light + uvIndex)
            for (int i = 0; i < 3; i++) {
                GL33C.glEnableVertexAttribArray(3 + i);
                GL33C.glVertexAttribDivisor(3 + i, 1);
            }
            GL33C.glEnableVertexAttribArray(6);
            GL33C.glVertexAttribDivisor(6, 1);
            // The element buffer binding is recorded in the VAO, so draws only need to bind the
            // VAO to get this mesh's indices.
            GL33C.glBindVertexArray(0);
        }
        /**
         * Skips all GL work when the VAO already points at this buffer name; the cache is reset to
         * -1 by RingBuffer.ensureCapacity when a buffer name changes.
         */
        void bindInstanceBuffer(int instanceVBO) {
            if (this.boundInstanceVBO == instanceVBO)
                return;
            GL33C.glBindVertexArray(vao);
            GL33C.glBindBuffer(GL33C.GL_ARRAY_BUFFER, instanceVBO);
            for (int i = 0; i < 3; i++) {
                GL33C.glVertexAttribPointer(3 + i, 4, GL33C.GL_FLOAT, false, BYTES_PER_INSTANCE, i * 4 * Float.BYTES);
            }
            // Locations 3 to 5 read the three 4-float matrix rows at bytes 0, 16 and 32. Location
            // 6 reads 2 floats at byte 48: the light value and the uv index, matching the write
            // order in renderPass.
            GL33C.glVertexAttribPointer(6, 2, GL33C.GL_FLOAT, false, BYTES_PER_INSTANCE, 12 * Float.BYTES);
            this.boundInstanceVBO = instanceVBO;
        }
        void cleanup() {
            GL33C.glDeleteVertexArrays(vao);
        }
    }

    /**
     * A pair of texture names built for one sprite list; a zero name is skipped on cleanup.
     */
    private record TexTables(int uvTex, int matTex) {
        void cleanup() {
            if (uvTex != 0)
                GL33C.glDeleteTextures(uvTex);
            if (matTex != 0)
                GL33C.glDeleteTextures(matTex);
        }
    }

    /**
     * baseInstance and instanceCount are in instances, not bytes, and select one mesh's contiguous
     * slice of the current ring buffer.
     */
    private record DrawCommand(ObjMesh mesh, int baseInstance, int instanceCount) {
    }

    /**
     * Set only after every step of init has succeeded, so a failed or context-less attempt is
     * simply retried on the next renderPass.
     */
    private static volatile boolean INITIALIZED = false;
    public static void init() {
        if (INITIALIZED)
            return;
        try {
            org.lwjgl.opengl.GLCapabilities caps = org.lwjgl.opengl.GL.getCapabilities();
            // No GL context is current on this thread, so nothing is created and INITIALIZED stays
            // false.
            if (caps == null)
                return;

            // Runtime feature checks
            MDI_AVAILABLE = caps.GL_ARB_multi_draw_indirect || caps.OpenGL43;
            // Each feature counts as available either through its extension or through a core
            // version that includes it.
            PERSISTENT_AVAILABLE = caps.GL_ARB_buffer_storage || caps.OpenGL44;

            // Init ring buffers with initial capacity
            for (int i = 0; i < RING_SIZE; i++)
                RING_BUFFERS[i] = new RingBuffer(INITIAL_CAPACITY * BYTES_PER_INSTANCE);

            // Command buffer for multi-draw indirect
            if (MDI_AVAILABLE) {
                COMMAND_BUFFER = GL33C.glGenBuffers();
            }
            INITIALIZED = true;
        } catch (Throwable t) {
            // Any failure is logged to stderr only. Objects already created are kept, and init
            // runs again on the next call.
            System.err.println("[VRRW Instancing] Failed to init GL: " + t.getMessage());
        }
    }
    
    /**
     * Lazy entry point used by renderPass; a no-op once init has succeeded.
     */
    private static void ensureInit() {
        if (!INITIALIZED) init();
    }

    /**
     * Returns the cached mesh for the instance's model, or the fallback block mesh when that is
     * not cached; the result is still null if neither is in MeshCache, and callers skip such
     * instances.
     */
    private static ObjMesh resolveMesh(ResourceLocation primary, InstancedConfig.Band band) {
        // Simple direct resolve; band is currently unused
        ObjMesh m = MeshCache.get(primary);
        if (m != null)
            return m;
        return MeshCache.get(ResourceLocation.fromNamespaceAndPath("vrrw_trees_and_landscape", "models/instancing/block.obj"));
    }

    private static MeshVAO getOrCreateVAO(ObjMesh mesh) {
        // Creates the VAO on first use of a mesh, so it must be called with the GL context
        // current.
        return MESH_VAOS.computeIfAbsent(mesh, MeshVAO::new);
    }

    // Public utilities to manage lifecycle
    public static void clearTextureTableCache() {
        // Deletes both textures of every cached entry and empties the cache; the next renderPass
        // rebuilds the tables it needs.
        for (TexTables e : TABLE_CACHE.values()) {
            GL33C.glDeleteTextures(e.uvTex);
            GL33C.glDeleteTextures(e.matTex);
        }
        TABLE_CACHE.clear();
    }

    public static void onLevelUnload() {
        // Frees the current ring buffers, then immediately allocates three new ones at the initial
        // size, so a later renderPass finds them ready. Both steps need a current GL context.
        for (RingBuffer rb : RING_BUFFERS) {
            if (rb != null)
                rb.cleanup();
        }
        for (int i = 0; i < RING_SIZE; i++)
            RING_BUFFERS[i] = new RingBuffer(INITIAL_CAPACITY * BYTES_PER_INSTANCE);
        // Deleting the VAOs and emptying the map makes each mesh get a freshly built VAO the next
        // time it is drawn.
        for (MeshVAO vao : MESH_VAOS.values())
            vao.cleanup();
        MESH_VAOS.clear();
        clearTextureTableCache();
        // Restarting at index 0 keeps the rotation in step with the newly created buffers, none of
        // which holds a fence.
        FRAME = 0;
        RING_INDEX = 0;
    }

    // Build tables
    private static int buildUvTable(List<TextureAtlasSprite> sprites) {
        // Width is at least 1 so an empty list still yields a valid 1x1 texture. Each texel holds
        // one sprite's atlas rectangle as RGBA = (u0, v0, u1, v1), so 3 sprites give a 3x1 texture
        // of 12 floats.
        int w = Math.max(1, sprites.size());
        int tex = GL33C.glGenTextures();
        GL33C.glBindTexture(GL33C.GL_TEXTURE_2D, tex);
        // Only level 0 is uploaded, so a non-mipmapped minification filter is needed for the
        // texture to be complete. Nearest filtering and clamping make each texel read back exactly
        // by index.
        GL33C.glTexParameteri(GL33C.GL_TEXTURE_2D, GL33C.GL_TEXTURE_MIN_FILTER, GL33C.GL_NEAREST);
        GL33C.glTexParameteri(GL33C.GL_TEXTURE_2D, GL33C.GL_TEXTURE_MAG_FILTER, GL33C.GL_NEAREST);
        GL33C.glTexParameteri(GL33C.GL_TEXTURE_2D, GL33C.GL_TEXTURE_WRAP_S, GL33C.GL_CLAMP_TO_EDGE);
        GL33C.glTexParameteri(GL33C.GL_TEXTURE_2D, GL33C.GL_TEXTURE_WRAP_T, GL33C.GL_CLAMP_TO_EDGE);
        // Native memory from MemoryUtil is not garbage collected; it is freed right after the
        // upload copies it.
        java.nio.FloatBuffer fb = MemoryUtil.memAllocFloat(w * 4);
        // An empty list and any null entry both map to the full 0..1 rectangle.
        if (sprites.isEmpty()) {
            fb.put(0f).put(0f).put(1f).put(1f);
        } else {
            for (TextureAtlasSprite s : sprites)
                if (s != null)
                    fb.put(s.getU0()).put(s.getV0()).put(s.getU1()).put(s.getV1());
                else
                    fb.put(0f).put(0f).put(1f).put(1f);
        }
        fb.flip();
        GL33C.glTexImage2D(GL33C.GL_TEXTURE_2D, 0, GL33C.GL_RGBA32F, w, 1, 0, GL33C.GL_RGBA, GL33C.GL_FLOAT, fb);
        MemoryUtil.memFree(fb);
        return tex;
    }

    /**
     * Builds a count x 1 float texture with one texel per sprite index; every texel gets the same
     * constant value whatever the sprite.
     */
    private static int buildMatTable(int count) {
        int tex = GL33C.glGenTextures();
        GL33C.glBindTexture(GL33C.GL_TEXTURE_2D, tex);
        GL33C.glTexParameteri(GL33C.GL_TEXTURE_2D, GL33C.GL_TEXTURE_MIN_FILTER, GL33C.GL_NEAREST);
        GL33C.glTexParameteri(GL33C.GL_TEXTURE_2D, GL33C.GL_TEXTURE_MAG_FILTER, GL33C.GL_NEAREST);
        java.nio.FloatBuffer fb = MemoryUtil.memAllocFloat(count * 4);
        for (int i = 0; i < count; i++)
            fb.put(0.6f).put(0f).put(0.2f).put(0f);
        fb.flip();
        GL33C.glTexImage2D(GL33C.GL_TEXTURE_2D, 0, GL33C.GL_RGBA32F, count, 1, 0, GL33C.GL_RGBA, GL33C.GL_FLOAT, fb);
        MemoryUtil.memFree(fb);
        return tex;
    }

    /**
     * Order-sensitive hash of the sprites' identity hash codes, with 0 for a null entry and for an
     * empty list. Lists whose sprites come in the same order map to the same key and so reuse the
     * same textures.
     */
    private static int signatureForSprites(List<TextureAtlasSprite> sprites) {
        if (sprites.isEmpty())
            return 0;
        int[] ids = new int[sprites.size()];
        for (int i = 0; i < sprites.size(); i++) {
            TextureAtlasSprite s = sprites.get(i);
            ids[i] = (s != null) ? System.identityHashCode(s) : 0;
        }
        return java.util.Arrays.hashCode(ids);
    }

    /**
     * A cache hit returns the existing textures and refreshes their recency. A miss builds both
     * textures, and the put may evict and delete the least recently used pair through
     * removeEldestEntry.
     */
    private static TexTables getOrCreateTables(List<TextureAtlasSprite> sprites) {
        int sig = signatureForSprites(sprites);
        TexTables cached = TABLE_CACHE.get(sig);
        if (cached != null)
            return cached;
        int uv = buildUvTable(sprites);
        int mat = buildMatTable(sprites.size());
        TexTables tt = new TexTables(uv, mat);
        TABLE_CACHE.put(sig, tt);
        if (TABLE_CACHE.size() > 256) {
            java.util.Iterator<java.util.Map.Entry<Integer, TexTables>> it = TABLE_CACHE.entrySet()
                    .iterator();
            if (it.hasNext()) {
                java.util.Map.Entry<Integer, TexTables> e = it.next();
                GL33C.glDeleteTextures(e.getValue().uvTex);
                GL33C.glDeleteTextures(e.getValue().matTex);
                it.remove();
            }
        }
        return tt;
    }

    /**
     * Translucent passes blend colour by source alpha and alpha with ONE / ONE_MINUS_SRC_ALPHA,
     * and stop writing depth so later translucent geometry is still depth-tested against opaque
     * geometry. Every pass tests depth with LEQUAL.
     */
    private static void setPassStates(InstancedRegistry.Pass pass) {
        if (pass == InstancedRegistry.Pass.TRANSLUCENT) {
            RenderSystem.enableBlend();
            RenderSystem.blendFuncSeparate(
                    GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA,
                    GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
            RenderSystem.depthMask(false);
        } else {
            RenderSystem.disableBlend();
            RenderSystem.depthMask(true);
        }
        RenderSystem.enableDepthTest();
        RenderSystem.depthFunc(GL33C.GL_LEQUAL);
        // Cutout draws with face culling off, so both sides of its faces are rasterized; the other
        // passes cull. renderPass restores culling after drawing.
        if (pass == InstancedRegistry.Pass.CUTOUT)
            RenderSystem.disableCull();
        else
            RenderSystem.enableCull();
    }

    public static void renderPass(InstancedRegistry.Pass pass, Map<Long, InstancedRegistry.SectionBucket> sections,
                                 Matrix4f viewProj, Frustum frustum) {
        DEBUG_LOG_COUNTER++; // Heartbeat
               
        // Returns before any GL call, so an empty map never triggers init, counts a frame or
        // touches the ring buffers.
        if (sections.isEmpty()) return; 
        
        ensureInit();
        if (!INITIALIZED) {
            // The counter starts this call at 1 or more, so this logs on calls 1, 301, 601 and so
            // on instead of every frame.
            if (DEBUG_LOG_COUNTER % 300 == 1) LOGGER.warn("[InstancedBatch] Not initialized!");
            return;
        }
        FRAME++;
        Minecraft mc = Minecraft.getInstance();
        // GL texture name of the block atlas, later bound to unit 0; the sprite UV rectangles in
        // the table refer to this atlas.
        int atlasTex = mc.getModelManager().getAtlas(net.minecraft.client.renderer.texture.TextureAtlas.LOCATION_BLOCKS).getId();
        ShaderInstance shader = InstancedRenderType.getShader();
        if (shader == null) {
            if (DEBUG_LOG_COUNTER % 600 == 0) LOGGER.warn("[InstancedBatch] Shader is NULL! Instancing disabled.");
            return;
        }

        Camera mainCam = mc.gameRenderer.getMainCamera();
        Vec3 camPos = mainCam.getPosition();

        boolean useCap = ClientConfig.safe(ClientConfig.ENABLE_SECTION_DISTANCE_CAP, true);
        // Cap instanced section rendering to Blob Shadows distance (and config limit)
        int shadowDist = BlobShadowRenderer.getEffectiveShadowDistance();
        int configDist = ClientConfig.safeInt(ClientConfig.MAX_SECTION_DISTANCE_BLOCKS, 256);
        // The cap is the smaller of the shadow distance and the configured limit. A value at or
        // below 0 disables it through an infinite squared cap. Example: shadow 128 and config 256
        // give cap2 = 16384, so a section centre 130 blocks away (16900) is skipped.
        int capBlocks = Math.min(shadowDist, configDist);
        double cap2 = capBlocks <= 0 ? Double.POSITIVE_INFINITY : (double) capBlocks * (double) capBlocks;
        boolean doFrustum = ClientConfig.safe(ClientConfig.ENABLE_FRUSTUM_CULL, true);
        boolean doLOD = ClientConfig.safe(ClientConfig.ENABLE_MESH_LOD, true);
        // Sorting is only needed when blending, since translucent instances must be drawn far to
        // near to composite correctly.
        boolean doSort = (pass == InstancedRegistry.Pass.TRANSLUCENT)
                && ClientConfig.safe(ClientConfig.ENABLE_TRANSLUCENT_SORT, true);

        // Collect instances by mesh + unique sprites (reuse maps)
        for (java.util.List<InstancedRegistry.Instance> list : REUSE_MESH_GROUPS.values()) list.clear();
        REUSE_UNIQUE_SPRITES.clear();
        int totalInstances = 0;

        double[] aabbCoords = new double[6]; // Scratch section AABB coords
        
        for (java.util.Map.Entry<Long, InstancedRegistry.SectionBucket> e : sections.entrySet()) {
            long sec = e.getKey();
            // Shifting section coordinates left by 4 gives the block coordinate of the section's
            // minimum corner; adding 8.0 gives its centre, so the cap is measured centre to
            // camera.
            int sx = SectionPos.x(sec) << 4, sy = SectionPos.y(sec) << 4, sz = SectionPos.z(sec) << 4;
            double dx = sx + 8.0 - camPos.x, dy = sy + 8.0 - camPos.y, dz = sz + 8.0 - camPos.z;
            double d2 = dx * dx + dy * dy + dz * dz;
            if (useCap && d2 > cap2)
                continue;
            
            if (doFrustum) {
                aabbCoords[0] = sx;
                aabbCoords[1] = sy;
                aabbCoords[2] = sz;
                aabbCoords[3] = sx + 16;
                aabbCoords[4] = sy + 16;
                aabbCoords[5] = sz + 16;
                // Tests the whole 16-block section cube against the frustum, so all instances of a
                // visible section are kept even if a single one lies outside.
                if (!frustum.isVisible(new net.minecraft.world.phys.AABB(aabbCoords[0], aabbCoords[1], aabbCoords[2], aabbCoords[3], aabbCoords[4], aabbCoords[5])))
                    continue;
            }
            for (InstancedRegistry.Instance inst : e.getValue().instances) {
                // m30, m31, m32 are the translation column of the model matrix, which gives the
                // instance's world position.
                float ix = inst.model.m30(), iy = inst.model.m31(), iz = inst.model.m32();
                double instDistSq = (ix - camPos.x) * (ix - camPos.x) + (iy - camPos.y) * (iy - camPos.y) + (iz - camPos.z) * (iz - camPos.z);

                // Tree Impostor: instances handled as impostors are collected instead of drawn here
                if (TreeImpostorRenderer.shouldUseImpostor(instDistSq, inst.meshId)) {
                    TreeImpostorRenderer.collectImpostor(ix, iy, iz, inst.meshId);
                    continue;
                }

                ObjMesh mesh = doLOD ? resolveMesh(inst.meshId, inst.band) : resolveMesh(inst.meshId, InstancedConfig.Band.NEAR);
                if (mesh == null)
                    continue;
                java.util.List<InstancedRegistry.Instance> list = REUSE_MESH_GROUPS.get(mesh);
                if (list == null) {
                    list = new java.util.ArrayList<>(64);
                    REUSE_MESH_GROUPS.put(mesh, list);
                }
                list.add(inst);
                // Null sprites are not added to the table; their instances later get uv index 0.
                if (inst.sprite != null)
                    REUSE_UNIQUE_SPRITES.add(inst.sprite);
                totalInstances++;
            }
        }
        // Every section was culled or every instance went to impostors, so nothing is uploaded and
        // the ring index does not advance.
        if (totalInstances == 0)
            return;

        if (doSort) {
            for (java.util.List<InstancedRegistry.Instance> list : REUSE_MESH_GROUPS.values()) {
                if (!list.isEmpty()) {
                    // The comparator swaps the arguments (db before da), so the farthest instance
                    // comes first. Order is sorted only within each mesh group; groups are still
                    // drawn in map iteration order.
                    list.sort((a, b) -> {
                        double da = distSq(a, camPos);
                        double db = distSq(b, camPos);
                        return Double.compare(db, da);
                    });
                }
            }
        }

        // Prepare sprite table
        REUSE_SPRITE_LIST.clear();
        REUSE_SPRITE_LIST.addAll(REUSE_UNIQUE_SPRITES);
        REUSE_SPRITE_TO_ID.clear();
        // A sprite's index in this list is its column in the UV table and the uvIndex written per
        // instance, so both must come from the same list in the same order.
        for (int i = 0; i < REUSE_SPRITE_LIST.size(); i++) REUSE_SPRITE_TO_ID.put(REUSE_SPRITE_LIST.get(i), i);

        // Build or fetch UV/material tables
        TexTables tables = getOrCreateTables(REUSE_SPRITE_LIST);

        // Upload instance data to ring VBO (persistent mapped or glBufferSubData fallback)
        RingBuffer rb = RING_BUFFERS[RING_INDEX];
        // Waiting on the fence placed when this buffer was last drawn keeps the CPU from
        // overwriting data the GPU may still be reading; with three buffers this fence was placed
        // two passes earlier.
        rb.waitForFence();
        rb.reset();
        int totalBytes = totalInstances * BYTES_PER_INSTANCE;
        // Runs before dest is chosen because growth replaces rb.vbo and rb.mapped; totalBytes is
        // the exact number of bytes written below.
        rb.ensureCapacity(totalBytes);

        GL33C.glBindBuffer(GL33C.GL_ARRAY_BUFFER, rb.vbo);
        java.nio.ByteBuffer dest;
        // Writes go straight into the mapped GPU memory from byte 0; coherent mapping makes them
        // visible without a flush, and the fence wait above guarantees the GPU has finished with
        // the old contents.
        if (PERSISTENT_AVAILABLE && rb.mapped != null) {
            dest = rb.mapped;
            dest.position(0);
        } else {
            // Reuse CPU scratch and upload with a single glBufferSubData
            if (REUSE_BYTE_BUFFER == null || REUSE_BYTE_BUFFER_CAPACITY < totalBytes) {
                if (REUSE_BYTE_BUFFER != null) MemoryUtil.memFree(REUSE_BYTE_BUFFER);
                REUSE_BYTE_BUFFER_CAPACITY = Math.max(totalBytes, REUSE_BYTE_BUFFER_CAPACITY * 2);
                REUSE_BYTE_BUFFER = MemoryUtil.memAlloc(REUSE_BYTE_BUFFER_CAPACITY);
            }
            REUSE_BYTE_BUFFER.clear();
            dest = REUSE_BYTE_BUFFER;
        }

        REUSE_COMMANDS.clear();
        int baseInstance = 0;
        // Instances of one mesh are written contiguously and baseInstance counts every instance
        // written so far, so each command's slice is [start, start + size) and slices never
        // overlap.
        for (java.util.Map.Entry<ObjMesh, java.util.List<InstancedRegistry.Instance>> entry : REUSE_MESH_GROUPS.entrySet()) {
            ObjMesh mesh = entry.getKey();
            java.util.List<InstancedRegistry.Instance> insts = entry.getValue();
            if (insts.isEmpty())
                continue;
            int start = baseInstance;
            for (InstancedRegistry.Instance inst : insts) {
                org.joml.Matrix4f m = inst.model;
                // Writes the upper three rows of the matrix (each row's three rotation-scale terms
                // followed by that row's translation) so the shader can rebuild the affine
                // transform; the constant bottom row is not stored.
                dest.putFloat(m.m00()).putFloat(m.m10()).putFloat(m.m20()).putFloat(m.m30());
                dest.putFloat(m.m01()).putFloat(m.m11()).putFloat(m.m21()).putFloat(m.m31());
                dest.putFloat(m.m02()).putFloat(m.m12()).putFloat(m.m22()).putFloat(m.m32());
                dest.putFloat(inst.light);
                // The integer sprite index is stored as a float in the second component of
                // location 6; sprites missing from the map, including null, fall back to index 0.
                dest.putFloat(REUSE_SPRITE_TO_ID.getOrDefault(inst.sprite, 0).intValue()); // uvIndex
                baseInstance++;
            }
            REUSE_COMMANDS.add(new DrawCommand(mesh, start, insts.size()));
        }

        // On the fallback path the scratch is flipped so its limit equals the bytes written, then
        // copied to offset 0 of the buffer bound above.
        if (!PERSISTENT_AVAILABLE) {
            dest.flip();
            GL33C.glBufferSubData(GL33C.GL_ARRAY_BUFFER, 0L, dest);
        }

        // Setup shader and draw
        shader.apply();
        // Each uniform is looked up by name and set only if the shader declares it, so shaders
        // without a given uniform still work.
        Uniform uVP = shader.getUniform("uViewProj");
        if (uVP != null)
            uVP.set(viewProj);
        Uniform uCamPos = shader.getUniform("uCameraPos");
        if (uCamPos != null)
            uCamPos.set((float) camPos.x, (float) camPos.y, (float) camPos.z);
        Uniform uLambertScale = shader.getUniform("uLambertScale");
        if (uLambertScale != null)
            uLambertScale.set(ClientConfig.safe(ClientConfig.ENABLE_LAMBERT, true) ? 1.0f : 0.0f);
        Uniform uSpec = shader.getUniform("uSpecularScale");
        if (uSpec != null)
            uSpec.set(ClientConfig.safe(ClientConfig.ENABLE_SPECULAR, true) ? 1.0f : 0.0f);
        Uniform uAlphaCutoff = shader.getUniform("uAlphaCutoff");
        // Cutout passes with alpha testing enabled discard below 0.5; all other passes send 0.0.
        float alphaCut = (pass == InstancedRegistry.Pass.CUTOUT
                && ClientConfig.safe(ClientConfig.ENABLE_CUTOUT_ALPHA_TEST, true)) ? 0.5f : 0.0f;
        if (uAlphaCutoff != null)
            uAlphaCutoff.set(alphaCut);
        boolean parallaxEnabled = ClientConfig.safe(ClientConfig.ENABLE_PARALLAX, false);
        Uniform uParallax = shader.getUniform("uParallaxScale");
        if (uParallax != null) {
            float pScale = parallaxEnabled
                    ? (float) ClientConfig.safeDouble(ClientConfig.PARALLAX_SCALE, 0.04)
                    : 0.0f;
            uParallax.set(pScale);
        }
        
        // DIAGNOSTIC: Pass debug mode to shader
        Uniform uParallaxDebug = shader.getUniform("uParallaxDebug");
        if (uParallaxDebug != null) {
            int debugMode = ClientConfig.safeInt(ClientConfig.PARALLAX_DEBUG, 0);
            uParallaxDebug.set(debugMode);
        }
        Uniform uPlayerPos = shader.getUniform("uPlayerPos");
        Uniform uParallaxRadius = shader.getUniform("uParallaxRadius");
        if (parallaxEnabled && mc.player != null) {
            float px = (float) mc.player.getX();
            float py = (float) mc.player.getY();
            float pz = (float) mc.player.getZ();
            float radius = (float) ClientConfig.safeDouble(ClientConfig.PARALLAX_RADIUS, 12.0);
            if (uPlayerPos != null) uPlayerPos.set(px, py, pz);
            if (uParallaxRadius != null) uParallaxRadius.set(radius);
        } else {
            // With parallax off or no player, the player position is sent far below the world and
            // the radius as 0.
            if (uPlayerPos != null) uPlayerPos.set(0f, -1000f, 0f);
            if (uParallaxRadius != null) uParallaxRadius.set(0f);
        }
        
        // Set sun direction uniform for shadow calculations
        org.joml.Vector3f sunDir = SunShadowSystem.getLightDirection();
        Uniform uSunDir = shader.getUniform("uSunDir");
        if (uSunDir != null) {
            uSunDir.set(sunDir.x, sunDir.y, sunDir.z);
        }
        
        // TAA sharpening uniform
        Uniform uTaaSharpness = shader.getUniform("uTaaSharpness");
        if (uTaaSharpness != null) {
            float sharpness = ClientConfig.safe(ClientConfig.ENABLE_TAA, false) 
                ? (float) ClientConfig.safeDouble(ClientConfig.TAA_SHARPNESS, 0.5) 
                : 0.0f;
            uTaaSharpness.set(sharpness);
        }
        
        // -------------------------------------------------------------------------
        // Pattern Overlay System (up to 5 layers)
        // -------------------------------------------------------------------------
        
        // Load pattern configuration
        net.mcreator.vrrwtreesandlandscape.client.parallax.PatternAtlasRuntime.loadFromConfig();
        
        int patternLayerMask = net.mcreator.vrrwtreesandlandscape.client.parallax.PatternAtlasRuntime.getEnabledLayerMask();
        
        // Set pattern uniforms
        Uniform uPatternLayers = shader.getUniform("uPatternLayers");
        if (uPatternLayers != null) {
            uPatternLayers.set(patternLayerMask);
        }
        
        Uniform uPatternIntensity = shader.getUniform("uPatternIntensity");
        if (uPatternIntensity != null) {
            uPatternIntensity.set(
                (float) ClientConfig.safeDouble(ClientConfig.PATTERN_L1_INTENSITY, 0.5),
                (float) ClientConfig.safeDouble(ClientConfig.PATTERN_L2_INTENSITY, 0.5),
                (float) ClientConfig.safeDouble(ClientConfig.PATTERN_L3_INTENSITY, 0.5),
                (float) ClientConfig.safeDouble(ClientConfig.PATTERN_L4_INTENSITY, 0.5)
            );
        }
        
        Uniform uPatternIntensity5 = shader.getUniform("uPatternIntensity5");
        if (uPatternIntensity5 != null) {
            uPatternIntensity5.set((float) ClientConfig.safeDouble(ClientConfig.PATTERN_L5_INTENSITY, 0.5));
        }
        
        Uniform uPatternScale = shader.getUniform("uPatternScale");
        if (uPatternScale != null) {
            uPatternScale.set(
                (float) ClientConfig.safeDouble(ClientConfig.PATTERN_L1_SCALE, 1.0),
                (float) ClientConfig.safeDouble(ClientConfig.PATTERN_L2_SCALE, 1.0),
                (float) ClientConfig.safeDouble(ClientConfig.PATTERN_L3_SCALE, 1.0),
                (float) ClientConfig.safeDouble(ClientConfig.PATTERN_L4_SCALE, 1.0)
            );
        }
        
        Uniform uPatternScale5 = shader.getUniform("uPatternScale5");
        if (uPatternScale5 != null) {
            uPatternScale5.set((float) ClientConfig.safeDouble(ClientConfig.PATTERN_L5_SCALE, 1.0));
        }
        
        Uniform uPatternBlend = shader.getUniform("uPatternBlend");
        if (uPatternBlend != null) {
            uPatternBlend.set(
                ClientConfig.safeInt(ClientConfig.PATTERN_L1_BLEND, 0),
                ClientConfig.safeInt(ClientConfig.PATTERN_L2_BLEND, 0),
                ClientConfig.safeInt(ClientConfig.PATTERN_L3_BLEND, 0),
                ClientConfig.safeInt(ClientConfig.PATTERN_L4_BLEND, 0)
            );
        }
        
        Uniform uPatternBlend5 = shader.getUniform("uPatternBlend5");
        if (uPatternBlend5 != null) {
            uPatternBlend5.set(ClientConfig.safeInt(ClientConfig.PATTERN_L5_BLEND, 0));
        }
        
        // Bind textures for pattern overlay
        GL13C.glActiveTexture(GL13C.GL_TEXTURE0);
        GL33C.glBindTexture(GL33C.GL_TEXTURE_2D, atlasTex);
        
        // First pattern texture (unit 2)
        GL13C.glActiveTexture(GL13C.GL_TEXTURE2);
        int patternTex1 = net.mcreator.vrrwtreesandlandscape.client.parallax.PatternAtlasRuntime.getPatternTexture(0);
        // Unit 2 gets the first pattern texture when any layer bit is set and it exists; otherwise
        // it is unbound.
        if ((patternLayerMask != 0) && (patternTex1 != 0)) {
            GL33C.glBindTexture(GL33C.GL_TEXTURE_2D, patternTex1);
        } else {
            GL33C.glBindTexture(GL33C.GL_TEXTURE_2D, 0);
        }
        
        // Second pattern texture (unit 3)
        GL13C.glActiveTexture(GL13C.GL_TEXTURE3);
        int patternTex2 = net.mcreator.vrrwtreesandlandscape.client.parallax.PatternAtlasRuntime.getPatternTexture(1);
        // Unit 3 gets the second pattern texture only for layers on bits 2 to 4. Example: mask
        // 0b00011 sets only bits 0 and 1, so unit 3 is left unbound.
        if ((patternLayerMask & 0b11100) != 0 && patternTex2 != 0) { // Any of mask bits 2-4 set
            GL33C.glBindTexture(GL33C.GL_TEXTURE_2D, patternTex2);
        } else {
            GL33C.glBindTexture(GL33C.GL_TEXTURE_2D, 0);
        }
        
        // Bind material table AFTER patterns (unit 4)
        GL13C.glActiveTexture(GL13C.GL_TEXTURE4);
        // Unit 4 holds the per-sprite table built by buildMatTable.
        GL33C.glBindTexture(GL33C.GL_TEXTURE_2D, tables.matTex);
        
        // Restore ACTIVE_TEXTURE to unit 0
        GL13C.glActiveTexture(GL13C.GL_TEXTURE0);

        // Set per-pass render states
        setPassStates(pass);

        // The indirect path is taken only when the driver supports it, the config allows it and
        // there are at least two commands; a single command always goes through renderDirect.
        if (MDI_AVAILABLE && ClientConfig.safe(ClientConfig.ENABLE_MDI, true) && REUSE_COMMANDS.size() > 1) {
            renderWithMDI(REUSE_COMMANDS, rb.vbo);
        } else {
            renderDirect(REUSE_COMMANDS, rb.vbo);
        }

        // The fence covers this pass's draws, and advancing the index makes the next pass write a
        // different buffer while the GPU may still read this one.
        rb.placeFence();
        RING_INDEX = (RING_INDEX + 1) % RING_SIZE;
        GL33C.glBindVertexArray(0);
        shader.clear();
        // Units 2 to 4 are unbound and unit 0 is made active again so later rendering sees the
        // usual active texture state.
        GL13C.glActiveTexture(GL13C.GL_TEXTURE4);
        GL33C.glBindTexture(GL33C.GL_TEXTURE_2D, 0);
        GL13C.glActiveTexture(GL13C.GL_TEXTURE3);
        GL33C.glBindTexture(GL33C.GL_TEXTURE_2D, 0);
        GL13C.glActiveTexture(GL13C.GL_TEXTURE2);
        GL33C.glBindTexture(GL33C.GL_TEXTURE_2D, 0);
        GL13C.glActiveTexture(GL13C.GL_TEXTURE0);
        // Unbind buffer bindings
        GL33C.glBindBuffer(GL33C.GL_ARRAY_BUFFER, 0);
        GL33C.glBindBuffer(GL33C.GL_ELEMENT_ARRAY_BUFFER, 0);

        // Restore RenderSystem-managed baseline
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.enableCull();
        RenderSystem.depthMask(true);
    }

    /**
     * One instanced draw per command with its mesh's VAO. The base instance offsets only the
     * per-instance attributes (divisor 1), so every draw uses the mesh's full index range from
     * offset 0 while reading its own slice of instance records.
     */
    private static void renderDirect(List<DrawCommand> commands, int instanceVBO) {
        for (DrawCommand cmd : commands) {
            MeshVAO vao = getOrCreateVAO(cmd.mesh);
            vao.bindInstanceBuffer(instanceVBO);
            GL33C.glBindVertexArray(vao.vao);
            // Base instance selects this command's slice of the instance buffer
            GL42.glDrawElementsInstancedBaseInstance(GL33C.GL_TRIANGLES, cmd.mesh.indexCount, cmd.mesh.indexType, 0L,
                    cmd.instanceCount, cmd.baseInstance);
        }
    }

    // Reused structures for MDI to avoid per-frame allocations
    private static final java.util.Map<ObjMesh, java.util.List<DrawCommand>> MDI_BY_MESH = new java.util.IdentityHashMap<>();
    /**
     * Native int buffer reused across calls for indirect commands; it grows to max(needed, double
     * its size) and is freed only when replaced.
     */
    private static java.nio.IntBuffer MDI_CMD_BUFFER = null;
    private static int MDI_CMD_BUFFER_CAPACITY = 0;
    /**
     * Groups commands by mesh, then for each mesh issues one glMultiDrawElementsIndirect covering
     * all its commands. Lists in MDI_BY_MESH are cleared but kept between calls, so empty lists
     * from earlier passes are skipped.
     */
    private static void renderWithMDI(List<DrawCommand> commands, int instanceVBO) {
        for (java.util.List<DrawCommand> list : MDI_BY_MESH.values()) list.clear();
        for (DrawCommand cmd : commands) {
            java.util.List<DrawCommand> list = MDI_BY_MESH.get(cmd.mesh);
            if (list == null) {
                list = new java.util.ArrayList<>(16);
                MDI_BY_MESH.put(cmd.mesh, list);
            }
            list.add(cmd);
        }

        for (java.util.Map.Entry<ObjMesh, java.util.List<DrawCommand>> entry : MDI_BY_MESH.entrySet()) {
            ObjMesh mesh = entry.getKey();
            java.util.List<DrawCommand> cmds = entry.getValue();
            if (cmds.isEmpty())
                continue;

            MeshVAO vao = getOrCreateVAO(mesh);
            vao.bindInstanceBuffer(instanceVBO);
            GL33C.glBindVertexArray(vao.vao);

            // Reuse MDI command buffer with growth
            int needed = cmds.size() * 5;
            // Each command takes 5 ints, so 3 commands need 15; the buffer grows only when that
            // exceeds its capacity.
            if (MDI_CMD_BUFFER == null || MDI_CMD_BUFFER_CAPACITY < needed) {
                if (MDI_CMD_BUFFER != null) MemoryUtil.memFree(MDI_CMD_BUFFER);
                MDI_CMD_BUFFER_CAPACITY = Math.max(needed, MDI_CMD_BUFFER_CAPACITY * 2);
                MDI_CMD_BUFFER = MemoryUtil.memAllocInt(MDI_CMD_BUFFER_CAPACITY);
            }
            MDI_CMD_BUFFER.clear();
            for (DrawCommand cmd : cmds) {
                // Fills the standard five-int indirect layout per command: index count, instance
                // count, first index 0, base vertex 0, base instance.
                MDI_CMD_BUFFER.put(cmd.mesh.indexCount);
                MDI_CMD_BUFFER.put(cmd.instanceCount);
                MDI_CMD_BUFFER.put(0);
                MDI_CMD_BUFFER.put(0);
                MDI_CMD_BUFFER.put(cmd.baseInstance);
            }
            MDI_CMD_BUFFER.flip();

            GL33C.glBindBuffer(GL43.GL_DRAW_INDIRECT_BUFFER, COMMAND_BUFFER);
            // Replaces the command buffer's whole contents for each mesh. Offset 0 and stride 0
            // mean tightly packed 20-byte commands read from its start.
            GL33C.glBufferData(GL43.GL_DRAW_INDIRECT_BUFFER, MDI_CMD_BUFFER, GL33C.GL_STREAM_DRAW);
            GL43.glMultiDrawElementsIndirect(GL33C.GL_TRIANGLES, mesh.indexType, 0L, cmds.size(), 0);
        }
    }

    /**
     * Squared distance from the camera to the instance's translation; used only as a sort key, so
     * the square root is not needed.
     */
    private static double distSq(InstancedRegistry.Instance inst, Vec3 cam) {
        float x = inst.model.m30();
        float y = inst.model.m31();
        float z = inst.model.m32();
        return (cam.x - x) * (cam.x - x) + (cam.y - y) * (cam.y - y) + (cam.z - z) * (cam.z - z);
    }

    // =========================
    // ZERO-GC REUSABLE BUFFERS
    // =========================
    private static final java.util.Map<ObjMesh, java.util.List<InstancedRegistry.Instance>> REUSE_MESH_GROUPS = new java.util.IdentityHashMap<>();
    /**
     * Identity-based set of sprites seen this pass, cleared at the start of each renderPass.
     */
    private static final java.util.Set<TextureAtlasSprite> REUSE_UNIQUE_SPRITES = java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());
    private static final java.util.List<TextureAtlasSprite> REUSE_SPRITE_LIST = new java.util.ArrayList<>(64);
    /**
     * Maps each sprite to its UV table column for the current pass; rebuilt from REUSE_SPRITE_LIST
     * on every pass.
     */
    private static final java.util.Map<TextureAtlasSprite, Integer> REUSE_SPRITE_TO_ID = new java.util.IdentityHashMap<>();
    /**
     * Draw commands for the current pass, rebuilt in the upload loop and consumed by renderDirect
     * or renderWithMDI.
     */
    private static final java.util.List<DrawCommand> REUSE_COMMANDS = new java.util.ArrayList<>(128);
    private static final java.util.List<InstancedRegistry.Instance> REUSE_INSTANCE_POOL = new java.util.ArrayList<>(256);
    /**
     * CPU-side upload scratch for the non-persistent path, allocated with MemoryUtil, so it lives
     * outside the Java heap until it is freed on growth.
     */
    private static java.nio.ByteBuffer REUSE_BYTE_BUFFER = null;
    private static int REUSE_BYTE_BUFFER_CAPACITY = 0;
}
