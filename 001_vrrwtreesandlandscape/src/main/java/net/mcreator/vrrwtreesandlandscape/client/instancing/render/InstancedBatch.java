/*
 * Draws instanced OBJ meshes for one render pass at a time. renderPass takes the visible instances
 * from section buckets and groups them by resolved LOD mesh and by source model id. It writes one
 * 32-byte record per instance into one of eight rotating GL buffers, builds or reuses a pair of
 * sprite lookup textures, then issues one base-instance draw per group, switching between the base
 * shader and the material shader as each model needs. Every piece of state is static and reused
 * across calls: ring slots with fences, per-mesh VAOs, scratch collections and cached uniform
 * handles. init must succeed with a GL context current before anything is drawn, and onLevelUnload
 * frees and rebuilds the GPU objects.
 */
package net.mcreator.vrrwtreesandlandscape.client.instancing.render;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.systems.RenderSystem;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.mcreator.vrrwtreesandlandscape.client.instancing.InstancedConfig;
import net.mcreator.vrrwtreesandlandscape.client.instancing.InstancedRegistry;
import net.mcreator.vrrwtreesandlandscape.client.instancing.config.ClientConfig;
import net.mcreator.vrrwtreesandlandscape.client.instancing.config.ObjDepthManager;
import net.mcreator.vrrwtreesandlandscape.client.instancing.config.ObjPatternManager;
import net.mcreator.vrrwtreesandlandscape.client.parallax.PatternAtlasRuntime;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.SectionPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.lwjgl.opengl.ARBInstancedArrays;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL12C;
import org.lwjgl.opengl.GL13C;
import org.lwjgl.opengl.GL20C;
import org.lwjgl.opengl.GL30C;
import org.lwjgl.opengl.GL32C;
import org.lwjgl.opengl.GL33C;
import org.lwjgl.opengl.GL42;
import org.lwjgl.opengl.GL43;
import org.lwjgl.opengl.GL44;
import org.lwjgl.opengl.GLCapabilities;
import org.lwjgl.system.MemoryUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Every member is static and most methods issue GL calls directly, so all of them need a current
 * GL context and share the scratch state below between calls.
 */
public final class InstancedBatch {
    private static final Logger LOGGER = LoggerFactory.getLogger("InstancedBatch");
    /**
     * Incremented on every renderPass call, even ones that return early; it throttles the debug
     * logs to one every 300 or 600 calls.
     */
    private static int DEBUG_LOG_COUNTER = 0;
    /**
     * An instance record is position xyz, cosR, sinR, scale, light and sprite index, 8 floats or
     * 32 bytes. The attribute offsets 0, 12 and 28 in bindInstanceBuffer must match this order.
     */
    private static final int FLOATS_PER_INSTANCE = 8;
    private static final int BYTES_PER_INSTANCE = 8 * Float.BYTES;

    /**
     * Eight instance buffers rotate so a buffer the GPU may still be reading is not rewritten
     * while its fence is pending.
     */
    private static final int RING_SIZE = 8;
    /**
     * Counted in instances, so each ring buffer starts at 16384 * 32 = 524288 bytes.
     */
    private static final int INITIAL_CAPACITY = 16384;

    /**
     * 16 ms expressed in nanoseconds; it bounds the blocking fence wait in acquireRingBuffer's
     * fallback and in RingBuffer.cleanup.
     */
    private static final long FENCE_WAIT_TIMEOUT_NANOS = 16_000_000L;
    private static final RingBuffer[] RING_BUFFERS = new RingBuffer[RING_SIZE];
    private static int RING_INDEX = 0;
    /**
     * Counts the passes that got past initialization; onLevelUnload resets it to 0.
     */
    private static int FRAME = 0;
    /**
     * Each GL buffer allocation gets a new value here, so MeshVAO can detect a recreated buffer
     * even when GL hands back the same buffer name.
     */
    private static long NEXT_INSTANCE_BUFFER_GENERATION = 0;

    /**
     * Keyed by mesh object identity, so two equal but distinct mesh objects would each get their
     * own VAO.
     */
    private static final Map<ObjMesh, MeshVAO> MESH_VAOS = new IdentityHashMap<>();

    private record LodKey(ResourceLocation primary, InstancedConfig.Band band) {
    }

    /**
     * Memoizes the LOD path chosen for each (model, band) pair so the resource manager is queried
     * once per pair rather than once per instance; clearTextureTableCache empties it.
     */
    private static final Map<LodKey, ResourceLocation> LOD_RESOLUTION_CACHE = new HashMap<>();

    private static final int TABLE_CACHE_DEFAULT = 64;

    /**
     * The true flag makes this map access-ordered, so the eldest entry is the least recently used
     * table pair. The cap is read from config on every insert, and an evicted pair has its GL
     * textures deleted before the entry is dropped. Keys are sprite-list signatures from
     * signatureForSprites.
     */
    private static final Map<Integer, TexTables> TABLE_CACHE = new LinkedHashMap<>(TABLE_CACHE_DEFAULT, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<Integer, TexTables> eldest) {
            int cap = ClientConfig.safeInt(ClientConfig.TABLE_CACHE_CAP, TABLE_CACHE_DEFAULT);
            if (this.size() > cap) {
                eldest.getValue().cleanup();
                return true;
            }
            return false;
        }
    };

    /**
     * Created in init only when multi-draw-indirect is available; renderWithMDI uploads its
     * command list into this buffer.
     */
    private static int COMMAND_BUFFER = 0;
    private static boolean MDI_AVAILABLE = false;
    /**
     * Chosen once in init; it decides whether ring buffers are persistently mapped and written
     * directly, or written through a staging buffer and glBufferSubData.
     */
    private static boolean PERSISTENT_AVAILABLE = false;

    /**
     * Mesh object to source model id to that frame's instances. The lists are cleared, not
     * removed, at the start of each renderPass, so empty lists persist and are skipped when
     * commands are built.
     */
    private static final Map<ObjMesh, Map<ResourceLocation, List<InstancedRegistry.Instance>>> REUSE_MESH_GROUPS = new IdentityHashMap<>();
    /**
     * Sprites are deduplicated by identity. The list then gives each sprite a dense index, and the
     * map hands that index to each instance record and to the matching texel of the UV table.
     */
    private static final Set<TextureAtlasSprite> REUSE_UNIQUE_SPRITES = Collections.newSetFromMap(new IdentityHashMap<>());
    private static final List<TextureAtlasSprite> REUSE_SPRITE_LIST = new ArrayList<>(64);
    private static final Map<TextureAtlasSprite, Integer> REUSE_SPRITE_TO_ID = new IdentityHashMap<>();
    private static final List<DrawCommand> REUSE_COMMANDS = new ArrayList<>(128);
    private static final List<InstancedRegistry.Instance> REUSE_INSTANCE_POOL = new ArrayList<>(256);

    /**
     * Off-heap staging memory, used only on the non-persistent path; it grows when needed and is
     * freed in onLevelUnload.
     */
    private static ByteBuffer REUSE_BYTE_BUFFER = null;
    private static int REUSE_BYTE_BUFFER_CAPACITY = 0;

    /**
     * The material shader whose uniform handles are cached below. A handle is null when that
     * shader lacks the uniform, and every setter skips null handles.
     */
    private static ShaderInstance OBJ_DEPTH_UNIFORM_OWNER;
    private static Uniform OBJ_DEPTH_PARAMS;
    private static Uniform OBJ_DEPTH_EXTRA;
    private static Uniform OBJ_DEPTH_FADE;
    private static Uniform OBJ_PATTERN_PARAMS;
    private static Uniform OBJ_VISUAL_PATTERN_PARAMS;
    private static Uniform OBJ_VISUAL_PATTERN_EXTRA;
    private static Uniform OBJ_VISUAL_PATTERN_TARGET;
    private static Uniform OBJ_VISUAL_PATTERN_RELIEF;
    private static Uniform OBJ_VISUAL_ALBEDO_TARGET;
    private static Uniform OBJ_FIELD_PARAMS;
    private static Uniform OBJ_FIELD_SHAPE;
    private static Uniform OBJ_FIELD_TIME;
    /**
     * Raw GL location of Sampler5 in the owner shader; -1 means it was not found or nothing is
     * resolved.
     */
    private static int OBJ_PATTERN_SAMPLER_LOCATION = -1;
    /**
     * Per-slot pattern styles indexed by slot - 1 for slots 1..16. cacheObjPatternStyles fills the
     * first five from config and sets the rest to intensity 1, scale 1, blend 0.
     */
    private static final float[] OBJ_PATTERN_INTENSITY = new float[16];
    private static final float[] OBJ_PATTERN_SCALE = new float[16];
    private static final int[] OBJ_PATTERN_BLEND = new int[16];

    /**
     * True only when both settings are non-null, depth is enabled with strength above 0.00001, and
     * the field is enabled with a positive mode and a mix above 0.0001.
     */
    private static boolean objDepthFieldEnabled(ObjDepthManager.Settings depth, ObjPatternManager.Settings field) {
        return depth != null && depth.enabled && depth.strength > 0.00001f
                && field != null && field.enabled && field.fieldMode > 0 && field.fieldMix > 0.0001f;
    }

    /**
     * A config-only test: a pattern counts as work whenever it is requested with a positive slot,
     * whether or not a pattern texture is loaded. needsObjMaterialShader also checks that.
     */
    private static boolean objDepthHasConfiguredWork(ObjDepthManager.Settings depth, ObjPatternManager.Settings field) {
        return depth != null
                && depth.enabled
                && depth.strength > 0.00001f
                && (depth.useAlbedo
                || (depth.usePattern && depth.patternSlot > 0)
                || objDepthFieldEnabled(depth, field));
    }

    /**
     * Returns at the first selected model with depth work; the result decides whether the material
     * shader is used at all in this pass.
     */
    private static boolean anyObjDepthWorkEnabled() {
        for (ResourceLocation modelId : ObjDepthManager.selectedModels()) {
            if (objDepthHasConfiguredWork(ObjDepthManager.get(modelId), ObjPatternManager.get(modelId))) {
                return true;
            }
        }
        return false;
    }

    /**
     * The sort reference point moves only when the camera has travelled more than 2 blocks (the
     * square root of 4) from the last point. The NaN start values force a sort on the first
     * translucent pass.
     */
    private static Vec3 SORT_CAM_POS = null;
    private static double lastSortCamX = Double.NaN;
    private static double lastSortCamY = Double.NaN;
    private static double lastSortCamZ = Double.NaN;
    private static final double SORT_MOVE_THRESHOLD_SQ = 4.0;

    /**
     * The arguments are compared in reverse, so farther instances sort first, back to front.
     * Example: a at distance 3 and b at 5 give compare(25, 9) > 0, so b comes before a.
     */
    private static final Comparator<InstancedRegistry.Instance> DISTANCE_COMPARATOR = (a, b) -> {
        double da = distSq(a, SORT_CAM_POS);
        double db = distSq(b, SORT_CAM_POS);
        return Double.compare(db, da);
    };

    /**
     * Holds one instance VBO with its mapping and fence. In persistent mode the CPU writes
     * straight into mapped, and the fence placed after a pass's draws tells when the GPU has
     * finished reading. writeOffset is only ever reset to 0.
     */
    private static final class RingBuffer {
        int vbo;
        ByteBuffer mapped;
        long fence;
        long generation;
        int capacity;
        int writeOffset;

        /**
         * Leaves the new buffer bound to GL_ARRAY_BUFFER. Persistent mode allocates immutable
         * storage and maps all of it once for writing; otherwise it allocates mutable storage that
         * renderPass fills with glBufferSubData.
         */
        RingBuffer(int initialCapacity) {
            this.capacity = initialCapacity;
            this.vbo = GL33C.glGenBuffers();
            this.generation = ++NEXT_INSTANCE_BUFFER_GENERATION;
            GL33C.glBindBuffer(GL33C.GL_ARRAY_BUFFER, vbo);
            if (PERSISTENT_AVAILABLE) {
                int flags = GL44.GL_MAP_WRITE_BIT | GL44.GL_MAP_PERSISTENT_BIT | GL44.GL_MAP_COHERENT_BIT;
                GL44.glBufferStorage(GL33C.GL_ARRAY_BUFFER, capacity, flags);
                mapped = GL44.glMapBufferRange(GL33C.GL_ARRAY_BUFFER, 0, capacity, flags);
            } else {
                GL33C.glBufferData(GL33C.GL_ARRAY_BUFFER, capacity, GL33C.GL_DYNAMIC_DRAW);
                mapped = null;
            }
            this.fence = 0;
            this.writeOffset = 0;
        }

        /**
         * Returns true when the buffer may be rewritten. Without a fence, or in non-persistent
         * mode where no fence is ever placed, it returns at once. A zero timeout is a pure poll. A
         * timeout returns false and keeps the fence for a later check.
         */
        boolean waitForFence(long timeoutNanos) {
            if (fence == 0 || !PERSISTENT_AVAILABLE) {
                return true;
            }
            // The flush bit is passed only for a real wait, so a zero-timeout poll does not force
            // queued commands to be submitted.
            int flags = timeoutNanos > 0 ? GL32C.GL_SYNC_FLUSH_COMMANDS_BIT : 0;
            int result = GL32C.glClientWaitSync(fence, flags, timeoutNanos);
            if (result == GL32C.GL_ALREADY_SIGNALED || result == GL32C.GL_CONDITION_SATISFIED) {
                GL32C.glDeleteSync(fence);
                fence = 0;
                return true;
            }
            if (result == GL32C.GL_TIMEOUT_EXPIRED) {
                return false;
            }
            // Fail closed: a wait error must never authorize GPU buffer reuse.
            LOGGER.warn("Instance-buffer fence wait failed; synchronizing the GL context before reuse");
            finishAndClearFence();
            return true;
        }

        /**
         * Used when a fence must be cleared without a usable wait result; glFinish blocks until
         * all queued GL work is done, so deleting the sync afterwards loses nothing.
         */
        private void finishAndClearFence() {
            if (fence == 0) {
                return;
            }
            // Blocking fallback: glFinish waits for all queued GPU work before
            // the sync object is dropped.
            GL11C.glFinish();
            GL32C.glDeleteSync(fence);
            fence = 0;
        }

        /**
         * A fence still pending from an earlier pass is resolved by glFinish first, so a sync
         * object is never overwritten and leaked. In non-persistent mode nothing is placed.
         */
        void placeFence() {
            if (PERSISTENT_AVAILABLE) {
                if (fence != 0) {
                    finishAndClearFence();
                }
                fence = GL32C.glFenceSync(GL32C.GL_SYNC_GPU_COMMANDS_COMPLETE, 0);
            }
        }

        /**
         * Grows to at least double the old size. Example: capacity 524288 and needed 600000 give
         * 1048576. Storage from glBufferStorage cannot be resized, so the old buffer is unmapped
         * and deleted, and a new name and generation replace it. Its contents are not kept, which
         * is fine because renderPass rewrites every record after this call.
         */
        void ensureCapacity(int needed) {
            if (needed <= capacity) return;
            int newCap = Math.max(needed, capacity * 2);
            GL33C.glBindBuffer(GL33C.GL_ARRAY_BUFFER, vbo);
            if (PERSISTENT_AVAILABLE && mapped != null) {
                GL33C.glUnmapBuffer(GL33C.GL_ARRAY_BUFFER);
            }
            GL33C.glDeleteBuffers(vbo);
            this.vbo = GL33C.glGenBuffers();
            this.generation = ++NEXT_INSTANCE_BUFFER_GENERATION;
            GL33C.glBindBuffer(GL33C.GL_ARRAY_BUFFER, vbo);
            this.capacity = newCap;
            if (PERSISTENT_AVAILABLE) {
                int flags = GL44.GL_MAP_WRITE_BIT | GL44.GL_MAP_PERSISTENT_BIT | GL44.GL_MAP_COHERENT_BIT;
                GL44.glBufferStorage(GL33C.GL_ARRAY_BUFFER, capacity, flags);
                mapped = GL44.glMapBufferRange(GL33C.GL_ARRAY_BUFFER, 0, capacity, flags);
            } else {
                GL33C.glBufferData(GL33C.GL_ARRAY_BUFFER, capacity, GL33C.GL_DYNAMIC_DRAW);
                mapped = null;
            }
        }

        void reset() {
            writeOffset = 0;
        }

        /**
         * Waits up to 16 ms for a pending fence, then falls back to glFinish, so the buffer is
         * unmapped and deleted only after the GPU is done with it.
         */
        void cleanup() {
            if (fence != 0 && !waitForFence(FENCE_WAIT_TIMEOUT_NANOS)) {
                finishAndClearFence();
            }
            if (mapped != null && PERSISTENT_AVAILABLE) {
                GL33C.glBindBuffer(GL33C.GL_ARRAY_BUFFER, vbo);
                GL33C.glUnmapBuffer(GL33C.GL_ARRAY_BUFFER);
            }
            GL33C.glDeleteBuffers(vbo);
        }
    }

    /**
     * One VAO per mesh. Attributes 0..2 read the mesh VBO as 3, 2 and 3 floats at offsets 0, 12
     * and 20 of a 32-byte vertex, and the element buffer binding is captured in the VAO.
     * Attributes 3..5 advance once per instance and point into whichever ring buffer is bound
     * last.
     */
    private static final class MeshVAO {
        final int vao;
        final ObjMesh mesh;
        int boundInstanceVBO = -1;
        /**
         * Real generations start at 1, so this start value makes the first bindInstanceBuffer call
         * always set the pointers.
         */
        long boundInstanceGeneration = Long.MIN_VALUE;

        MeshVAO(ObjMesh mesh) {
            this.mesh = mesh;
            this.vao = GL33C.glGenVertexArrays();
            GL33C.glBindVertexArray(vao);

            GL33C.glBindBuffer(GL33C.GL_ARRAY_BUFFER, mesh.vbo);
            GL33C.glBindBuffer(GL33C.GL_ELEMENT_ARRAY_BUFFER, mesh.ibo);

            int stride = 8 * Float.BYTES;

            GL33C.glEnableVertexAttribArray(0);
            GL33C.glVertexAttribPointer(0, 3, GL33C.GL_FLOAT, false, stride, 0L);

            GL33C.glEnableVertexAttribArray(1);
            GL33C.glVertexAttribPointer(1, 2, GL33C.GL_FLOAT, false, stride, 3 * Float.BYTES);

            GL33C.glEnableVertexAttribArray(2);
            GL33C.glVertexAttribPointer(2, 3, GL33C.GL_FLOAT, false, stride, 5 * Float.BYTES);

            // Attributes 3..5 are per-instance; their pointers are set in bindInstanceBuffer.
            GL33C.glEnableVertexAttribArray(3);
            glSafeVertexAttribDivisor(3, 1);

            GL33C.glEnableVertexAttribArray(4);
            glSafeVertexAttribDivisor(4, 1);

            GL33C.glEnableVertexAttribArray(5);
            glSafeVertexAttribDivisor(5, 1);

            GL33C.glBindVertexArray(0);
        }

        /**
         * The pointers are skipped only when both the buffer name and its generation match. A
         * buffer recreated by ensureCapacity can reuse the old name, and the stored pointers would
         * then refer to deleted storage. The VAO is left bound with the instance VBO on
         * GL_ARRAY_BUFFER.
         */
        void bindInstanceBuffer(int instanceVBO, long instanceGeneration) {
            if (boundInstanceVBO == instanceVBO && boundInstanceGeneration == instanceGeneration) return;

            GL33C.glBindVertexArray(vao);
            GL33C.glBindBuffer(GL33C.GL_ARRAY_BUFFER, instanceVBO);

            int stride = BYTES_PER_INSTANCE;
            // glVertexAttribPointer captures the buffer bound to GL_ARRAY_BUFFER at call time,
            // which is why the instance VBO is bound first. The three attributes are xyz, then
            // cosR/sinR/scale/light, then the sprite index.
            GL33C.glVertexAttribPointer(3, 3, GL33C.GL_FLOAT, false, stride, 0L);
            GL33C.glVertexAttribPointer(4, 4, GL33C.GL_FLOAT, false, stride, 3 * Float.BYTES);
            GL33C.glVertexAttribPointer(5, 1, GL33C.GL_FLOAT, false, stride, 7 * Float.BYTES);

            boundInstanceVBO = instanceVBO;
            boundInstanceGeneration = instanceGeneration;
        }

        void cleanup() {
            GL33C.glDeleteVertexArrays(vao);
        }
    }

    /**
     * Uses core GL 3.3 when present, otherwise the ARB extension; with neither, the divisor is
     * left unset.
     */
    private static void glSafeVertexAttribDivisor(int index, int divisor) {
        GLCapabilities caps = GL.getCapabilities();
        if (caps.OpenGL33) {
            GL33C.glVertexAttribDivisor(index, divisor);
        } else if (caps.GL_ARB_instanced_arrays) {
            ARBInstancedArrays.glVertexAttribDivisorARB(index, divisor);
        }
    }

    /**
     * Texture names for the UV table and the material table; 0 means none, so cleanup skips it.
     */
    private record TexTables(int uvTex, int matTex) {
        void cleanup() {
            if (uvTex != 0) GlStateManager._deleteTexture(uvTex);
            if (matTex != 0) GlStateManager._deleteTexture(matTex);
        }
    }

    /**
     * Names the contiguous instance range [baseInstance, baseInstance + instanceCount) in the
     * current ring buffer that belongs to one mesh and one source model.
     */
    private record DrawCommand(ObjMesh mesh, ResourceLocation sourceModel, int baseInstance, int instanceCount) {
    }

    /**
     * Stays false when init fails or finds no GL capabilities, so ensureInit retries on each later
     * renderPass.
     */
    private static volatile boolean INITIALIZED = false;

    /**
     * Returns without setting the flag when no GL capabilities exist for the current thread. The
     * capability flags must be set before the ring buffers are built, because the RingBuffer
     * constructor reads PERSISTENT_AVAILABLE. Failures are logged and init is left retryable.
     */
    public static void init() {
        if (INITIALIZED) return;

        try {
            GLCapabilities caps = GL.getCapabilities();
            if (caps == null) return;

            MDI_AVAILABLE = caps.GL_ARB_multi_draw_indirect || caps.OpenGL43;
            PERSISTENT_AVAILABLE = caps.GL_ARB_buffer_storage || caps.OpenGL44;

            for (int i = 0; i < RING_SIZE; i++) {
                RING_BUFFERS[i] = new RingBuffer(INITIAL_CAPACITY * BYTES_PER_INSTANCE);
            }
            if (MDI_AVAILABLE) {
                COMMAND_BUFFER = GL33C.glGenBuffers();
            }

            INITIALIZED = true;
        } catch (Throwable t) {
            LoggerFactory.getLogger("InstancedBatch").warn("Failed to init GL: {}", t.getMessage());
        }
    }

    private static void ensureInit() {
        if (!INITIALIZED) init();
    }

    /**
     * Fallback order: the mesh at the cached LOD path, then the primary model's mesh, then the
     * built-in block.obj. The result can still be null if that too is absent, and renderPass skips
     * such instances.
     */
    private static ObjMesh resolveMesh(ResourceLocation primary, InstancedConfig.Band band) {
        ResourceLocation resolved = LOD_RESOLUTION_CACHE.computeIfAbsent(
                new LodKey(primary, band), key -> resolveLodResource(key.primary(), key.band()));

        ObjMesh m = MeshCache.get(resolved);
        if (m == null && !resolved.equals(primary)) {
            m = MeshCache.get(primary);
        }
        if (m != null) return m;

        return MeshCache.get(ResourceLocation.fromNamespaceAndPath(
                "vrrw_trees_and_landscape", "models/instancing/block.obj"));
    }

    /**
     * Maps NEAR, MID, FAR and ULTRA to LOD 0..3 and tries the requested LOD downward to 1.
     * Example: ns:models/block/oak.obj at FAR tries ns:models/lod/block/oak_lod2.obj, then
     * oak_lod1.obj, and otherwise returns the primary path.
     */
    private static ResourceLocation resolveLodResource(ResourceLocation primary, InstancedConfig.Band band) {
        int requested = switch (band) {
            case NEAR -> 0;
            case MID -> 1;
            case FAR -> 2;
            case ULTRA -> 3;
        };
        if (requested == 0) return primary;

        // Only models under models/block/ or models/item/ have LOD variants at
        // models/lod/<kind>/<name>_lodN.obj; lower LODs are tried as fallback.
        String path = primary.getPath();
        String kind;
        String name;
        if (path.startsWith("models/block/")) {
            kind = "block";
            name = path.substring("models/block/".length());
        } else if (path.startsWith("models/item/")) {
            kind = "item";
            name = path.substring("models/item/".length());
        } else {
            return primary;
        }
        if (name.endsWith(".obj")) {
            name = name.substring(0, name.length() - 4);
        }

        ResourceManager resources = Minecraft.getInstance().getResourceManager();
        for (int lod = requested; lod >= 1; lod--) {
            ResourceLocation candidate = ResourceLocation.fromNamespaceAndPath(
                    primary.getNamespace(),
                    "models/lod/" + kind + "/" + name + "_lod" + lod + ".obj");
            if (resources.getResource(candidate).isPresent()) return candidate;
        }
        return primary;
    }

    private static MeshVAO getOrCreateVAO(ObjMesh mesh) {
        return MESH_VAOS.computeIfAbsent(mesh, MeshVAO::new);
    }

    /**
     * Starting at RING_INDEX, it polls each slot with a zero timeout, takes the first whose fence
     * has cleared and advances RING_INDEX past it. Example: RING_INDEX 6, slots 6 and 7 busy, slot
     * 0 free returns slot 0 and sets RING_INDEX to 1. If all eight are busy, it waits up to 16 ms
     * on the preferred slot and otherwise returns null.
     */
    private static RingBuffer acquireRingBuffer() {
        int preferredIndex = RING_INDEX;
        for (int offset = 0; offset < RING_SIZE; offset++) {
            int index = (preferredIndex + offset) % RING_SIZE;
            RingBuffer candidate = RING_BUFFERS[index];
            if (candidate != null && candidate.waitForFence(0L)) {
                RING_INDEX = (index + 1) % RING_SIZE;
                return candidate;
            }
        }

        // Preserve liveness without blindly overwriting the oldest slot.
        RingBuffer preferred = RING_BUFFERS[preferredIndex];
        if (preferred != null && preferred.waitForFence(FENCE_WAIT_TIMEOUT_NANOS)) {
            RING_INDEX = (preferredIndex + 1) % RING_SIZE;
            return preferred;
        }
        return null;
    }

    /**
     * Deletes every cached table texture before dropping the entries. It also clears the LOD path
     * cache so resource changes are looked up again.
     */
    public static void clearTextureTableCache() {
        for (TexTables e : TABLE_CACHE.values()) e.cleanup();
        TABLE_CACHE.clear();
        LOD_RESOLUTION_CACHE.clear();
    }

    /**
     * Frees every ring buffer, VAO, table texture and the staging memory, then builds fresh ring
     * buffers at once, so it needs a current GL context. Ring rotation and the frame counter start
     * over.
     */
    public static void onLevelUnload() {
        for (RingBuffer rb : RING_BUFFERS) {
            if (rb != null) rb.cleanup();
        }
        for (int i = 0; i < RING_SIZE; i++) {
            RING_BUFFERS[i] = new RingBuffer(INITIAL_CAPACITY * BYTES_PER_INSTANCE);
        }

        for (MeshVAO vao : MESH_VAOS.values()) vao.cleanup();
        MESH_VAOS.clear();

        clearTextureTableCache();

        if (REUSE_BYTE_BUFFER != null) {
            MemoryUtil.memFree(REUSE_BYTE_BUFFER);
            REUSE_BYTE_BUFFER = null;
            REUSE_BYTE_BUFFER_CAPACITY = 0;
        }

        FRAME = 0;
        RING_INDEX = 0;
    }

    // Binds the texture on unit 0 through both raw GL and GlStateManager so its
    // cache stays coherent; the previous active unit and unit-0 binding are
    // read from GL and returned packed into one long.
    private static long bindTexture0ForEdit(int texture) {
        int previousActiveTexture = GL11C.glGetInteger(GL13C.GL_ACTIVE_TEXTURE);
        GL13C.glActiveTexture(GL13C.GL_TEXTURE0);
        GlStateManager._activeTexture(GL13C.GL_TEXTURE0);
        int previousTexture0 = GL11C.glGetInteger(GL13C.GL_TEXTURE_BINDING_2D);
        GL11C.glBindTexture(GL11C.GL_TEXTURE_2D, texture);
        GlStateManager._bindTexture(texture);
        // The active unit goes in the high 32 bits and the unit-0 binding in the low 32 bits.
        // toUnsignedLong keeps the low word from sign-extending over the high word. Example: a
        // previous binding of 5 yields (unit << 32) | 5.
        return ((long) previousActiveTexture << 32)
                | Integer.toUnsignedLong(previousTexture0);
    }

    /**
     * Unpacks the long from bindTexture0ForEdit. It rebinds unit 0's old texture first and
     * reactivates the old unit last, so both GL and GlStateManager end where they started.
     */
    private static void restoreTexture0AfterEdit(long packedState) {
        int previousActiveTexture = (int) (packedState >>> 32);
        int previousTexture0 = (int) packedState;
        GL13C.glActiveTexture(GL13C.GL_TEXTURE0);
        GlStateManager._activeTexture(GL13C.GL_TEXTURE0);
        GL11C.glBindTexture(GL11C.GL_TEXTURE_2D, previousTexture0);
        GlStateManager._bindTexture(previousTexture0);
        GL13C.glActiveTexture(previousActiveTexture);
        GlStateManager._activeTexture(previousActiveTexture);
    }

    /**
     * A snapshot of the seven GL unpack parameters, so table uploads can run with known values and
     * then put the caller's values back.
     */
    private static final class PixelUnpackState {
        private final int alignment;
        private final int rowLength;
        private final int skipRows;
        private final int skipPixels;
        private final int imageHeight;
        private final int skipImages;
        private final int swapBytes;

        private PixelUnpackState(int alignment, int rowLength, int skipRows,
                                 int skipPixels, int imageHeight, int skipImages,
                                 int swapBytes) {
            this.alignment = alignment;
            this.rowLength = rowLength;
            this.skipRows = skipRows;
            this.skipPixels = skipPixels;
            this.imageHeight = imageHeight;
            this.skipImages = skipImages;
            this.swapBytes = swapBytes;
        }

        /**
         * Alignment 4 is enough for both tables: each UV texel is four floats and each material
         * texel is four bytes, so every row is a multiple of 4 bytes.
         */
        private static PixelUnpackState captureAndReset() {
            PixelUnpackState state = new PixelUnpackState(
                    GL11C.glGetInteger(GL11C.GL_UNPACK_ALIGNMENT),
                    GL11C.glGetInteger(GL11C.GL_UNPACK_ROW_LENGTH),
                    GL11C.glGetInteger(GL11C.GL_UNPACK_SKIP_ROWS),
                    GL11C.glGetInteger(GL11C.GL_UNPACK_SKIP_PIXELS),
                    GL11C.glGetInteger(GL12C.GL_UNPACK_IMAGE_HEIGHT),
                    GL11C.glGetInteger(GL12C.GL_UNPACK_SKIP_IMAGES),
                    GL11C.glGetInteger(GL11C.GL_UNPACK_SWAP_BYTES));
            // The table uploads read their buffers as dense native rows;
            // clearing these keeps them independent of unpack state the
            // caller may have left behind.
            GL11C.glPixelStorei(GL11C.GL_UNPACK_ALIGNMENT, 4);
            GL11C.glPixelStorei(GL11C.GL_UNPACK_ROW_LENGTH, 0);
            GL11C.glPixelStorei(GL11C.GL_UNPACK_SKIP_ROWS, 0);
            GL11C.glPixelStorei(GL11C.GL_UNPACK_SKIP_PIXELS, 0);
            GL11C.glPixelStorei(GL12C.GL_UNPACK_IMAGE_HEIGHT, 0);
            GL11C.glPixelStorei(GL12C.GL_UNPACK_SKIP_IMAGES, 0);
            GL11C.glPixelStorei(GL11C.GL_UNPACK_SWAP_BYTES, 0);
            return state;
        }

        private void restore() {
            GL11C.glPixelStorei(GL11C.GL_UNPACK_ALIGNMENT, alignment);
            GL11C.glPixelStorei(GL11C.GL_UNPACK_ROW_LENGTH, rowLength);
            GL11C.glPixelStorei(GL11C.GL_UNPACK_SKIP_ROWS, skipRows);
            GL11C.glPixelStorei(GL11C.GL_UNPACK_SKIP_PIXELS, skipPixels);
            GL11C.glPixelStorei(GL12C.GL_UNPACK_IMAGE_HEIGHT, imageHeight);
            GL11C.glPixelStorei(GL12C.GL_UNPACK_SKIP_IMAGES, skipImages);
            GL11C.glPixelStorei(GL11C.GL_UNPACK_SWAP_BYTES, swapBytes);
        }
    }

    /**
     * Builds a width-by-1 RGBA16F texture where texel i holds u0, v0, u1, v1 of sprite i, the same
     * index written into each instance record. An empty list or a null sprite yields the full 0..1
     * range. Nearest filtering and clamping keep lookups exact, but values are stored at half
     * precision. If the upload throws, the texture is deleted; the float buffer is freed either
     * way.
     */
    private static int buildUvTable(List<TextureAtlasSprite> sprites) {
        int w = Math.max(1, sprites.size());

        int tex = GlStateManager._genTexture();
        FloatBuffer fb = MemoryUtil.memAllocFloat(w * 4);
        boolean uploadSucceeded = false;
        long textureState = bindTexture0ForEdit(tex);
        try {
            GL33C.glTexParameteri(GL33C.GL_TEXTURE_2D, GL33C.GL_TEXTURE_MIN_FILTER, GL33C.GL_NEAREST);
            GL33C.glTexParameteri(GL33C.GL_TEXTURE_2D, GL33C.GL_TEXTURE_MAG_FILTER, GL33C.GL_NEAREST);
            GL33C.glTexParameteri(GL33C.GL_TEXTURE_2D, GL33C.GL_TEXTURE_WRAP_S, GL33C.GL_CLAMP_TO_EDGE);
            GL33C.glTexParameteri(GL33C.GL_TEXTURE_2D, GL33C.GL_TEXTURE_WRAP_T, GL33C.GL_CLAMP_TO_EDGE);

            if (sprites.isEmpty()) {
                fb.put(0).put(0).put(1).put(1);
            } else {
                for (TextureAtlasSprite s : sprites) {
                    if (s != null) {
                        fb.put(s.getU0()).put(s.getV0()).put(s.getU1()).put(s.getV1());
                    } else {
                        fb.put(0).put(0).put(1).put(1);
                    }
                }
            }
            fb.flip();

            GL33C.glTexImage2D(GL33C.GL_TEXTURE_2D, 0, GL30C.GL_RGBA16F, w, 1, 0, GL33C.GL_RGBA, GL33C.GL_FLOAT, fb);
            uploadSucceeded = true;
            return tex;
        } finally {
            MemoryUtil.memFree(fb);
            restoreTexture0AfterEdit(textureState);
            if (!uploadSucceeded) {
                GlStateManager._deleteTexture(tex);
            }
        }
    }

    /**
     * Builds a count-by-1 RGBA8 texture in which every texel holds the same four bytes, one texel
     * per sprite index. Buffer freeing, state restore and cleanup on failure match buildUvTable.
     */
    private static int buildMatTable(int count) {
        int tex = GlStateManager._genTexture();
        ByteBuffer bb = MemoryUtil.memAlloc(count * 4);
        boolean uploadSucceeded = false;
        long textureState = bindTexture0ForEdit(tex);
        try {
            GL33C.glTexParameteri(GL33C.GL_TEXTURE_2D, GL33C.GL_TEXTURE_MIN_FILTER, GL33C.GL_NEAREST);
            GL33C.glTexParameteri(GL33C.GL_TEXTURE_2D, GL33C.GL_TEXTURE_MAG_FILTER, GL33C.GL_NEAREST);
            for (int i = 0; i < count; i++) {
                bb.put((byte) 0x99).put((byte) 0x00).put((byte) 0x33).put((byte) 0x00);
            }
            bb.flip();

            GL33C.glTexImage2D(GL33C.GL_TEXTURE_2D, 0, GL30C.GL_RGBA8, count, 1, 0, GL33C.GL_RGBA, GL33C.GL_UNSIGNED_BYTE, bb);
            uploadSucceeded = true;
            return tex;
        } finally {
            MemoryUtil.memFree(bb);
            restoreTexture0AfterEdit(textureState);
            if (!uploadSucceeded) {
                GlStateManager._deleteTexture(tex);
            }
        }
    }

    /**
     * Scratch for the sprite identity hashes. It doubles when too small and is never shrunk.
     */
    private static int[] REUSE_SIG_IDS = new int[64];
    /**
     * The quick hash and full signature from the last call, so an unchanged sprite list skips the
     * second hashing loop.
     */
    private static int lastQuickHash = 0;
    private static int lastSig = 0;

    /**
     * Hashes the sprites' identity hash codes in list order, so the same sprites in another order
     * give another signature, matching their different index assignment. A mixing hash is computed
     * first; if it equals the previous one, the previous full signature is returned. Otherwise it
     * computes 31 * hash + id over all ids. An empty list returns 0.
     */
    private static int signatureForSprites(List<TextureAtlasSprite> sprites) {
        if (sprites.isEmpty()) return 0;
        int size = sprites.size();
        if (REUSE_SIG_IDS.length < size) {
            REUSE_SIG_IDS = new int[Math.max(size, REUSE_SIG_IDS.length * 2)];
        }
        int quickHash = size;
        for (int i = 0; i < size; i++) {
            TextureAtlasSprite s = sprites.get(i);
            int id = s != null ? System.identityHashCode(s) : 0;
            REUSE_SIG_IDS[i] = id;
            quickHash ^= (id + 0x9e3779b9 + (quickHash << 6) + (quickHash >> 2));
        }
        if (quickHash == lastQuickHash) return lastSig;
        int hash = 1;
        for (int i = 0; i < size; i++) hash = 31 * hash + REUSE_SIG_IDS[i];
        lastQuickHash = quickHash;
        lastSig = hash;
        return hash;
    }

    /**
     * On a cache hit no GL state is touched. On a miss both tables are built and stored, and the
     * put may evict and delete the least recently used pair.
     */
    private static TexTables getOrCreateTables(List<TextureAtlasSprite> sprites) {
        int sig = signatureForSprites(sprites);
        TexTables cached = TABLE_CACHE.get(sig);
        if (cached != null) return cached;
        PixelUnpackState unpackState = PixelUnpackState.captureAndReset();
        int uv;
        int mat;
        try {
            // Build both immutable lookup tables within one scoped unpack-state
            // reset; table hits and early returns therefore leave caller state
            // untouched, while misses leave no partial caller-visible mutation.
            uv = buildUvTable(sprites);
            mat = buildMatTable(sprites.size());
        } finally {
            unpackState.restore();
        }
        TexTables tt = new TexTables(uv, mat);
        TABLE_CACHE.put(sig, tt);
        return tt;
    }

    /**
     * Translucent uses alpha blending for color and ONE, ONE_MINUS_SRC_ALPHA for alpha, with depth
     * writes off. The other passes draw opaque with depth writes on. Every pass tests depth with
     * LEQUAL. Cutout enables alpha-to-coverage and turns face culling off; other passes do the
     * reverse.
     */
    private static void setPassStates(InstancedRegistry.Pass pass) {
        if (pass == InstancedRegistry.Pass.TRANSLUCENT) {
            RenderSystem.enableBlend();
            RenderSystem.blendFuncSeparate(
                    GlStateManager.SourceFactor.SRC_ALPHA,
                    GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA,
                    GlStateManager.SourceFactor.ONE,
                    GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
            RenderSystem.depthMask(false);
        } else {
            RenderSystem.disableBlend();
            RenderSystem.depthMask(true);
        }
        RenderSystem.enableDepthTest();
        RenderSystem.depthFunc(GL11C.GL_LEQUAL);

        if (pass == InstancedRegistry.Pass.CUTOUT) {
            GL11C.glEnable(GL20C.GL_SAMPLE_ALPHA_TO_COVERAGE);
            RenderSystem.disableCull();
        } else {
            GL11C.glDisable(GL20C.GL_SAMPLE_ALPHA_TO_COVERAGE);
            RenderSystem.enableCull();
        }
    }

    /**
     * Order of work: cull sections, group instances by mesh and source, optionally sort, index
     * sprites and get the tables, take a ring buffer and write the records, set the uniforms,
     * draw, fence, restore state. It returns with nothing drawn when sections are empty, init
     * fails, the base shader is null, no instance survives culling, or no ring buffer frees up in
     * time.
     */
    public static void renderPass(InstancedRegistry.Pass pass, Map<Long, InstancedRegistry.SectionBucket> sections,
                                  Matrix4f viewProj, Frustum frustum) {
        DEBUG_LOG_COUNTER++;
        if (sections.isEmpty()) return;
        ensureInit();
        if (!INITIALIZED) {
            if (DEBUG_LOG_COUNTER % 300 == 1) LOGGER.debug("[InstancedBatch] Not initialized!");
            return;
        }
        FRAME++;

        Minecraft mc = Minecraft.getInstance();
        // The block atlas ID is bound to unit 0 for every draw in this pass.
        int atlasTex = mc.getModelManager().getAtlas(TextureAtlas.LOCATION_BLOCKS).getId();

        ShaderInstance shader = InstancedRenderType.getShader();
        ShaderInstance materialShader = InstancedRenderType.getMaterialShader();
        if (shader == null) {
            if (DEBUG_LOG_COUNTER % 600 == 0) LOGGER.debug("[InstancedBatch] Shader is NULL! Instancing disabled.");
            return;
        }

        Camera mainCam = mc.gameRenderer.getMainCamera();
        Vec3 camPos = mainCam.getPosition();

        final boolean useCap = ClientConfig.safe(ClientConfig.ENABLE_SECTION_DISTANCE_CAP, true);
        final int configDist = ClientConfig.safeInt(ClientConfig.MAX_SECTION_DISTANCE_BLOCKS, 256);
        // Compared with squared distances to avoid a square root. Example: 256 blocks gives 65536.
        // A setting of 0 or less becomes infinity, which disables the cap.
        final double cap2 = (configDist <= 0) ? Double.POSITIVE_INFINITY : (double) configDist * (double) configDist;

        final boolean doFrustum = ClientConfig.safe(ClientConfig.ENABLE_FRUSTUM_CULL, true);
        final boolean doLOD = ClientConfig.safe(ClientConfig.ENABLE_MESH_LOD, true);
        // Only the translucent pass sorts, since only its blending depends on draw order.
        final boolean doSort = (pass == InstancedRegistry.Pass.TRANSLUCENT)
                && ClientConfig.safe(ClientConfig.ENABLE_TRANSLUCENT_SORT, true);

        // The previous pass's lists are emptied in place so their allocations are reused.
        for (Map<ResourceLocation, List<InstancedRegistry.Instance>> bySource : REUSE_MESH_GROUPS.values()) {
            for (List<InstancedRegistry.Instance> list : bySource.values()) {
                list.clear();
            }
        }
        REUSE_UNIQUE_SPRITES.clear();
        int totalInstances = 0;

        for (Map.Entry<Long, InstancedRegistry.SectionBucket> e : sections.entrySet()) {
            long sec = e.getKey();
            // Shifting a section coordinate by 4 gives the block origin. Example: section x = 2
            // becomes block 32, and adding 8 gives the section centre at 40, which is the point
            // measured against the cap.
            int sx = SectionPos.x(sec) << 4;
            int sy = SectionPos.y(sec) << 4;
            int sz = SectionPos.z(sec) << 4;

            double dx = sx + 8.0 - camPos.x;
            double dy = sy + 8.0 - camPos.y;
            double dz = sz + 8.0 - camPos.z;
            double d2 = dx * dx + dy * dy + dz * dz;

            if (useCap && d2 > cap2) continue;
            if (doFrustum) {
                // Tests the full 16-block cube of the section, so a section partly in view keeps
                // all its instances.
                AABB box = new AABB(sx, sy, sz, sx + 16, sy + 16, sz + 16);
                if (!frustum.isVisible(box)) continue;
            }

            for (InstancedRegistry.Instance inst : e.getValue().instances) {
                // With LOD off, NEAR is passed, which resolves to the primary model. Instances are
                // grouped by resolved mesh and then by the original meshId, so models sharing one
                // LOD mesh still get separate draws with their own material settings.
                ObjMesh mesh = doLOD ? resolveMesh(inst.meshId, inst.band)
                        : resolveMesh(inst.meshId, InstancedConfig.Band.NEAR);
                if (mesh == null) continue;

                Map<ResourceLocation, List<InstancedRegistry.Instance>> bySource = REUSE_MESH_GROUPS.get(mesh);
                if (bySource == null) {
                    bySource = new HashMap<>();
                    REUSE_MESH_GROUPS.put(mesh, bySource);
                }
                List<InstancedRegistry.Instance> list = bySource.get(inst.meshId);
                if (list == null) {
                    list = new ArrayList<>(64);
                    bySource.put(inst.meshId, list);
                }
                list.add(inst);
                // Only instances that survived culling add sprites, so the table covers just this
                // pass's sprites.
                if (inst.sprite != null) REUSE_UNIQUE_SPRITES.add(inst.sprite);
                totalInstances++;
            }
        }

        if (totalInstances == 0) return;

        // SORT_CAM_POS updates only past the movement threshold, so small camera moves sort
        // against the last reference point; the first pass sees NaN and always sets it.
        if (doSort) {
            double sdx = camPos.x - lastSortCamX;
            double sdy = camPos.y - lastSortCamY;
            double sdz = camPos.z - lastSortCamZ;
            boolean needsSort = Double.isNaN(lastSortCamX)
                    || (sdx * sdx + sdy * sdy + sdz * sdz) > SORT_MOVE_THRESHOLD_SQ;
            if (needsSort) {
                SORT_CAM_POS = camPos;
                lastSortCamX = camPos.x;
                lastSortCamY = camPos.y;
                lastSortCamZ = camPos.z;
            }
            // The lists are gathered afresh each frame, so they are sorted each frame (about the last sort position).
            for (Map<ResourceLocation, List<InstancedRegistry.Instance>> bySource : REUSE_MESH_GROUPS.values()) {
                for (List<InstancedRegistry.Instance> list : bySource.values()) {
                    if (!list.isEmpty()) list.sort(DISTANCE_COMPARATOR);
                }
            }
        }

        // Indices follow the iteration order of the identity set. getOrCreateTables then signs
        // this exact order, so record indices and table texels stay consistent.
        REUSE_SPRITE_LIST.clear();
        REUSE_SPRITE_LIST.addAll(REUSE_UNIQUE_SPRITES);
        REUSE_SPRITE_TO_ID.clear();
        for (int i = 0; i < REUSE_SPRITE_LIST.size(); i++) {
            REUSE_SPRITE_TO_ID.put(REUSE_SPRITE_LIST.get(i), i);
        }
        TexTables tables = getOrCreateTables(REUSE_SPRITE_LIST);

        // No free buffer within the wait budget means this pass draws nothing, rather than
        // overwrite data the GPU may still read.
        RingBuffer rb = acquireRingBuffer();
        if (rb == null) return;
        rb.reset();

        // Example: 1000 instances need 32000 bytes; ensureCapacity grows the buffer first if that
        // exceeds its size.
        int totalBytes = totalInstances * BYTES_PER_INSTANCE;
        rb.ensureCapacity(totalBytes);

        GL33C.glBindBuffer(GL33C.GL_ARRAY_BUFFER, rb.vbo);
        ByteBuffer dest;
        // In persistent mode, records go straight into the coherent mapping from offset 0, and the
        // fence check in acquireRingBuffer has already cleared this buffer. Otherwise they go into
        // the reusable staging memory, which is replaced by a larger block when too small.
        if (PERSISTENT_AVAILABLE && rb.mapped != null) {
            dest = rb.mapped;
            dest.position(0);
        } else {
            if (REUSE_BYTE_BUFFER == null || REUSE_BYTE_BUFFER_CAPACITY < totalBytes) {
                if (REUSE_BYTE_BUFFER != null) {
                    MemoryUtil.memFree(REUSE_BYTE_BUFFER);
                    REUSE_BYTE_BUFFER = null;
                    REUSE_BYTE_BUFFER_CAPACITY = 0;
                }
                int newCap = Math.max(totalBytes, REUSE_BYTE_BUFFER_CAPACITY * 2);
                REUSE_BYTE_BUFFER = MemoryUtil.memAlloc(newCap);
                REUSE_BYTE_BUFFER_CAPACITY = newCap;
            }
            REUSE_BYTE_BUFFER.clear();
            dest = REUSE_BYTE_BUFFER;
        }

        REUSE_COMMANDS.clear();
        int baseInstance = 0;

        // Each (mesh, source) group is written contiguously in map iteration order, and a running
        // index gives its base instance. Example: group A with 3 instances gets base 0 and count
        // 3, and the next group with 5 gets base 3 and count 5.
        for (Map.Entry<ObjMesh, Map<ResourceLocation, List<InstancedRegistry.Instance>>> meshEntry : REUSE_MESH_GROUPS.entrySet()) {
            ObjMesh mesh = meshEntry.getKey();
            for (Map.Entry<ResourceLocation, List<InstancedRegistry.Instance>> sourceEntry :
                    meshEntry.getValue().entrySet()) {
                ResourceLocation sourceModel = sourceEntry.getKey();
                List<InstancedRegistry.Instance> insts = sourceEntry.getValue();
                if (insts.isEmpty()) continue;

                int start = baseInstance;
                for (InstancedRegistry.Instance inst : insts) {
                    // Only the translation column of the model matrix is read; rotation, scale and
                    // light come from the instance's precomputed fields.
                    float posX = inst.model.m30();
                    float posY = inst.model.m31();
                    float posZ = inst.model.m32();

                    dest.putFloat(posX);
                    dest.putFloat(posY);
                    dest.putFloat(posZ);
                    dest.putFloat(inst.cosR);
                    dest.putFloat(inst.sinR);
                    dest.putFloat(inst.scale);
                    dest.putFloat(inst.light);
                    // A sprite missing from the map, including a null sprite, becomes index 0.
                    dest.putFloat(REUSE_SPRITE_TO_ID.getOrDefault(inst.sprite, 0));

                    baseInstance++;
                }

                REUSE_COMMANDS.add(new DrawCommand(mesh, sourceModel, start, insts.size()));
            }
        }

        // The staging path uploads from offset 0 into the buffer still bound since the write
        // began. In persistent mode the putFloat calls above already placed the data.
        if (!PERSISTENT_AVAILABLE) {
            dest.flip();
            GL33C.glBufferSubData(GL33C.GL_ARRAY_BUFFER, 0, dest);
        }

        // The base shader's uniforms are set once per pass; the material shader gets the same
        // common values below if it is used.
        configureCommonUniforms(shader, viewProj, camPos, pass);

        ObjDepthManager.ensureLoaded();
        ObjPatternManager.ensureLoaded();
        boolean objDepthMaster = anyObjDepthWorkEnabled();
        boolean objVisualPatternMaster = ClientConfig.safe(ClientConfig.ENABLE_PATTERN_EFFECTS, false)
                && ObjPatternManager.anyEnabled();
        // The material shader is active only when it exists and some model has depth work or
        // pattern effects are on; otherwise its handles are cleared so later setters do nothing.
        ShaderInstance activeMaterialShader = materialShader != null
                && (objDepthMaster || objVisualPatternMaster) ? materialShader : null;

        // The material shader is used only when some model has depth or
        // pattern work; its uniform handles are cached per shader owner.
        if (activeMaterialShader != null) {
            configureCommonUniforms(activeMaterialShader, viewProj, camPos, pass);
            resolveObjDepthUniforms(activeMaterialShader);
            if (OBJ_FIELD_TIME != null) {
                OBJ_FIELD_TIME.set(FrameConfigCache.animationTicks());
            }
        } else {
            clearObjMaterialUniformHandles();
        }

        // The pattern atlas is loaded only when a depth pattern or a visual pattern needs it. A
        // material texture of 0 means none is available, and that is what is passed on as
        // patternAvailable.
        boolean objDepthPatternRequested = objDepthMaster && ObjDepthManager.anyPattern();
        boolean materialPatternRequested = activeMaterialShader != null
                && (objDepthPatternRequested || objVisualPatternMaster
                && ObjPatternManager.anyNeedsAtlas());
        if (materialPatternRequested) {
            PatternAtlasRuntime.loadFromConfig();
        }
        int patternLayerMask = 0;
        int materialPatternTexture = materialPatternRequested
                ? PatternAtlasRuntime.getMaterialTexture() : 0;
        // Neutral depth and pattern values are staged without upload. renderDirect then uploads
        // each model's own values just before its draw.
        if (activeMaterialShader != null) {
            if (OBJ_PATTERN_PARAMS != null) {
                OBJ_PATTERN_PARAMS.set(materialPatternTexture != 0 ? 1.0f : 0.0f,
                        0.0f, 0.0f, 0.0f);
            }
            if (objVisualPatternMaster) cacheObjPatternStyles();
            setObjDepthUniformValues(false, null, false, false);
            setObjPatternUniformValues(false, null, false, false);
        }

        GlStateManager._activeTexture(GL13C.GL_TEXTURE0);
        GlStateManager._bindTexture(atlasTex);

        // try/finally makes sure GL state is reset even when a draw throws.
        ShaderInstance activeInstancedShader = null;
        try {
            setPassStates(pass);
            activeInstancedShader = renderDirect(
                    REUSE_COMMANDS, rb, shader, activeMaterialShader,
                    objDepthMaster, objVisualPatternMaster,
                    materialPatternTexture != 0, atlasTex, tables.matTex,
                    patternLayerMask, materialPatternTexture);
            // Fence only after every draw that reads the instance buffer.
            rb.placeFence();
        } finally {
            // Undoes the draw state: alpha-to-coverage off, no VAO, the shader cleared, and units
            // 2 and 3 (by legacy mask bits), unit 5 if used, and unit 4 (the material table)
            // unbound. Unit 0 is left active with no array buffer bound and default blend,
            // culling, depth-write and depth-test state.
            GL11C.glDisable(GL20C.GL_SAMPLE_ALPHA_TO_COVERAGE);
            GL33C.glBindVertexArray(0);
            if (activeInstancedShader != null) activeInstancedShader.clear();
            if (patternLayerMask != 0) {
                if ((patternLayerMask & 3) != 0) {
                    GlStateManager._activeTexture(GL13C.GL_TEXTURE2);
                    GlStateManager._bindTexture(0);
                }
                if ((patternLayerMask & 28) != 0) {
                    GlStateManager._activeTexture(GL13C.GL_TEXTURE3);
                    GlStateManager._bindTexture(0);
                }
            }
            if (materialPatternTexture != 0) {
                GlStateManager._activeTexture(GL13C.GL_TEXTURE5);
                GlStateManager._bindTexture(0);
            }
            GlStateManager._activeTexture(GL13C.GL_TEXTURE4);
            GlStateManager._bindTexture(0);
            GlStateManager._activeTexture(GL13C.GL_TEXTURE0);
            GL33C.glBindBuffer(GL33C.GL_ARRAY_BUFFER, 0);
            RenderSystem.disableBlend();
            RenderSystem.defaultBlendFunc();
            RenderSystem.enableCull();
            RenderSystem.depthMask(true);
            RenderSystem.enableDepthTest();
        }
    }

    /**
     * Each uniform is optional, and a name missing from the shader is skipped. The alpha cutoff is
     * nonzero only in the cutout pass with alpha testing enabled, and TAA sharpness is 0 while TAA
     * is off.
     */
    private static void configureCommonUniforms(ShaderInstance shader,
                                                Matrix4f viewProj, Vec3 camera, InstancedRegistry.Pass pass) {
        if (shader == null) {
            return;
        }
        Uniform uVP = shader.getUniform("uViewProj");
        if (uVP != null) {
            uVP.set(viewProj);
        }

        Uniform uCamPos = shader.getUniform("uCameraPos");
        if (uCamPos != null) {
            uCamPos.set((float) camera.x, (float) camera.y, (float) camera.z);
        }

        Uniform uLam = shader.getUniform("uLambertScale");
        if (uLam != null) {
            uLam.set(ClientConfig.safe(ClientConfig.ENABLE_LAMBERT, true) ? 1.0f : 0.0f);
        }

        Uniform uSpec = shader.getUniform("uSpecularScale");
        if (uSpec != null) {
            uSpec.set(ClientConfig.safe(ClientConfig.ENABLE_SPECULAR, true) ? 1.0f : 0.0f);
        }

        Uniform cut = shader.getUniform("uAlphaCutoff");
        float alphaCut = pass == InstancedRegistry.Pass.CUTOUT
                && ClientConfig.safe(ClientConfig.ENABLE_CUTOUT_ALPHA_TEST, true)
                ? 0.13f : 0.0f;
        if (cut != null) {
            cut.set(alphaCut);
        }

        Vector3f sunDir = SunShadowSystem.getLightDirection();
        Uniform uSunDir = shader.getUniform("uSunDir");
        if (uSunDir != null) {
            uSunDir.set(sunDir.x, sunDir.y, sunDir.z);
        }

        Uniform uTaaSharpness = shader.getUniform("uTaaSharpness");
        if (uTaaSharpness != null) {
            float sharpness = ClientConfig.safe(ClientConfig.ENABLE_TAA, false)
                    ? (float) ClientConfig.safeDouble(ClientConfig.TAA_SHARPNESS, 0.5) : 0.0f;
            uTaaSharpness.set(sharpness);
        }
    }

    /**
     * Bits 0-1 of the mask select the texture on unit 2 and bits 2-4 the one on unit 3, as in
     * bindInstancedShaderTextures. With a zero mask only the mask uniform is set. Layers 1..4 are
     * sent as one vec4 and layer 5 separately.
     */
    private static void configureLegacyPatternUniforms(ShaderInstance shader,
                                                       int patternLayerMask) {
        if (shader == null) {
            return;
        }
        Uniform uPatternLayers = shader.getUniform("uPatternLayers");
        if (uPatternLayers != null) {
            uPatternLayers.set(patternLayerMask);
        }
        if (patternLayerMask == 0) {
            return;
        }

        Uniform uPatternIntensity = shader.getUniform("uPatternIntensity");
        if (uPatternIntensity != null) {
            uPatternIntensity.set(
                    OBJ_PATTERN_INTENSITY[0],
                    OBJ_PATTERN_INTENSITY[1],
                    OBJ_PATTERN_INTENSITY[2],
                    OBJ_PATTERN_INTENSITY[3]);
        }
        Uniform uPatternIntensity5 = shader.getUniform("uPatternIntensity5");
        if (uPatternIntensity5 != null) {
            uPatternIntensity5.set(OBJ_PATTERN_INTENSITY[4]);
        }

        Uniform uPatternScale = shader.getUniform("uPatternScale");
        if (uPatternScale != null) {
            uPatternScale.set(
                    OBJ_PATTERN_SCALE[0],
                    OBJ_PATTERN_SCALE[1],
                    OBJ_PATTERN_SCALE[2],
                    OBJ_PATTERN_SCALE[3]);
        }
        Uniform uPatternScale5 = shader.getUniform("uPatternScale5");
        if (uPatternScale5 != null) {
            uPatternScale5.set(OBJ_PATTERN_SCALE[4]);
        }

        Uniform uPatternBlend = shader.getUniform("uPatternBlend");
        if (uPatternBlend != null) {
            uPatternBlend.set(
                    OBJ_PATTERN_BLEND[0],
                    OBJ_PATTERN_BLEND[1],
                    OBJ_PATTERN_BLEND[2],
                    OBJ_PATTERN_BLEND[3]);
        }
        Uniform uPatternBlend5 = shader.getUniform("uPatternBlend5");
        if (uPatternBlend5 != null) {
            uPatternBlend5.set(OBJ_PATTERN_BLEND[4]);
        }
    }

    /**
     * Nulling the owner as well makes the next resolveObjDepthUniforms call fetch every handle
     * again.
     */
    private static void clearObjMaterialUniformHandles() {
        OBJ_DEPTH_UNIFORM_OWNER = null;
        OBJ_DEPTH_PARAMS = null;
        OBJ_DEPTH_EXTRA = null;
        OBJ_DEPTH_FADE = null;
        OBJ_PATTERN_PARAMS = null;
        OBJ_VISUAL_PATTERN_PARAMS = null;
        OBJ_VISUAL_PATTERN_EXTRA = null;
        OBJ_VISUAL_PATTERN_TARGET = null;
        OBJ_VISUAL_PATTERN_RELIEF = null;
        OBJ_VISUAL_ALBEDO_TARGET = null;
        OBJ_FIELD_PARAMS = null;
        OBJ_FIELD_SHAPE = null;
        OBJ_FIELD_TIME = null;
        OBJ_PATTERN_SAMPLER_LOCATION = -1;
    }

    /**
     * apply runs first so the program is current when Sampler5 is pointed at unit 5 with raw
     * glUniform1i. Unit 0 gets the atlas, units 2 and 3 get legacy pattern textures only for the
     * base shader, unit 5 gets the material pattern only for the material shader, and unit 4 gets
     * the material table. Unit 0 is left active.
     */
    private static void bindInstancedShaderTextures(ShaderInstance shader, boolean materialShader,
                                                    int atlasTexture, int materialTableTexture,
                                                    int legacyPatternMask, int materialPatternTexture) {
        shader.apply();
        if (materialShader && OBJ_PATTERN_SAMPLER_LOCATION >= 0) {
            GL20C.glUniform1i(OBJ_PATTERN_SAMPLER_LOCATION, 5);
        }
        GlStateManager._activeTexture(GL13C.GL_TEXTURE0);
        GlStateManager._bindTexture(atlasTexture);
        if (!materialShader && legacyPatternMask != 0) {
            if ((legacyPatternMask & 3) != 0) {
                GlStateManager._activeTexture(GL13C.GL_TEXTURE2);
                GlStateManager._bindTexture(PatternAtlasRuntime.getPatternTexture(0));
            }
            if ((legacyPatternMask & 28) != 0) {
                GlStateManager._activeTexture(GL13C.GL_TEXTURE3);
                GlStateManager._bindTexture(PatternAtlasRuntime.getPatternTexture(1));
            }
        }
        if (materialShader && materialPatternTexture != 0) {
            // Material pattern array is sampled through Sampler5.
            GlStateManager._activeTexture(GL13C.GL_TEXTURE5);
            GlStateManager._bindTexture(materialPatternTexture);
        }
        GlStateManager._activeTexture(GL13C.GL_TEXTURE4);
        GlStateManager._bindTexture(materialTableTexture);
        GlStateManager._activeTexture(GL13C.GL_TEXTURE0);
    }

    /**
     * A per-model test. Unlike objDepthHasConfiguredWork, a depth pattern counts only when a
     * pattern texture is actually available. Visual pattern work is delegated to
     * ObjPatternManager.hasAnyWork.
     */
    private static boolean needsObjMaterialShader(ResourceLocation sourceModel,
                                                  boolean depthMaster,
                                                  boolean visualPatternMaster,
                                                  boolean patternAvailable) {
        if (depthMaster) {
            ObjDepthManager.Settings depth = ObjDepthManager.get(sourceModel);
            ObjPatternManager.Settings field = ObjPatternManager.get(sourceModel);
            if (depth != null && depth.enabled && depth.strength > 0.00001f) {
                boolean albedo = depth.useAlbedo;
                boolean pattern = depth.usePattern
                        && depth.patternSlot > 0
                        && patternAvailable;
                if (albedo || pattern || objDepthFieldEnabled(depth, field)) {
                    return true;
                }
            }
        }
        if (visualPatternMaster) {
            ObjPatternManager.Settings pattern = ObjPatternManager.get(sourceModel);
            if (ObjPatternManager.hasAnyWork(pattern)) return true;
        }
        return false;
    }

    /**
     * Handles are cached per shader identity; a different shader refetches all of them, including
     * the Sampler5 location.
     */
    private static void resolveObjDepthUniforms(ShaderInstance shader) {
        if (OBJ_DEPTH_UNIFORM_OWNER == shader) return;
        OBJ_DEPTH_UNIFORM_OWNER = shader;
        OBJ_DEPTH_PARAMS = shader.getUniform("uObjDepthParams");
        OBJ_DEPTH_EXTRA = shader.getUniform("uObjDepthExtra");
        OBJ_DEPTH_FADE = shader.getUniform("uObjDepthFade");
        OBJ_PATTERN_PARAMS = shader.getUniform("uMaterialPatternParams");
        OBJ_VISUAL_PATTERN_PARAMS = shader.getUniform("uObjPatternParams");
        OBJ_VISUAL_PATTERN_EXTRA = shader.getUniform("uObjPatternExtra");
        OBJ_VISUAL_PATTERN_TARGET = shader.getUniform("uObjPatternTarget");
        OBJ_VISUAL_PATTERN_RELIEF = shader.getUniform("uObjPatternRelief");
        OBJ_VISUAL_ALBEDO_TARGET = shader.getUniform("uObjAlbedoTarget");
        OBJ_FIELD_PARAMS = shader.getUniform("uObjFieldParams");
        OBJ_FIELD_SHAPE = shader.getUniform("uObjFieldShape");
        OBJ_FIELD_TIME = shader.getUniform("uObjFieldTime");
        OBJ_PATTERN_SAMPLER_LOCATION = GL20C.glGetUniformLocation(shader.getId(), "Sampler5");
    }

    /**
     * settings must be non-null when enabled is true, since it is read without a check. Disabled
     * draws get neutral values: strength 0, contrast 1, fadeEnd 1, pattern scale 1. fadeEnd is
     * kept at least 0.25 above fadeStart; example: fadeStart 10 and fadeEnd 5 upload 10.25. upload
     * is true only once the shader has been applied, so values reach the GPU at once.
     */
    private static void setObjDepthUniformValues(boolean enabled, ObjDepthManager.Settings settings,
                                                 boolean upload, boolean patternAvailable) {
        float strength = enabled ? Math.max(0.0f, Math.min(0.12f, settings.strength)) : 0.0f;
        float contrast = enabled ? Math.max(0.25f, Math.min(4.0f, settings.contrast)) : 1.0f;
        float invert = enabled && settings.invert ? 1.0f : 0.0f;
        boolean useAlbedo = enabled && settings.useAlbedo;
        boolean usePattern = enabled && settings.usePattern
                && settings.patternSlot > 0 && patternAvailable;
        float bias = enabled ? Math.max(-0.5f, Math.min(0.5f, settings.bias)) : 0.0f;
        float weight = enabled ? Math.max(0.0f, Math.min(1.0f, settings.patternWeight)) : 0.0f;
        float fadeStart = enabled ? Math.max(0.0f, Math.min(32.0f, settings.fadeStart)) : 0.0f;
        float fadeEnd = enabled ? Math.max(fadeStart + 0.25f,
                Math.min(64.0f, settings.fadeEnd)) : 1.0f;
        float patternScale = enabled
                ? Math.max(0.1f, Math.min(8.0f, settings.patternScale)) : 1.0f;
        if (OBJ_DEPTH_PARAMS != null) {
            OBJ_DEPTH_PARAMS.set(enabled ? 1.0f : 0.0f, strength, contrast, invert);
            if (upload) OBJ_DEPTH_PARAMS.upload();
        }
        if (OBJ_DEPTH_EXTRA != null) {
            OBJ_DEPTH_EXTRA.set(useAlbedo ? 1.0f : 0.0f, usePattern ? 1.0f : 0.0f,
                    bias, weight);
            if (upload) OBJ_DEPTH_EXTRA.upload();
        }
        if (OBJ_DEPTH_FADE != null) {
            // Pattern slot is clamped to 1..16; 0 means no pattern.
            OBJ_DEPTH_FADE.set(fadeStart, fadeEnd, patternScale,
                    usePattern ? Math.max(1, Math.min(16, settings.patternSlot)) : 0.0f);
            if (upload) OBJ_DEPTH_FADE.upload();
        }
    }

    /**
     * Every slot is reset first, then only layers 1..5 come from config. A disabled layer gets
     * intensity 0, which later turns off texture sampling for any model using that slot.
     */
    private static void cacheObjPatternStyles() {
        Arrays.fill(OBJ_PATTERN_INTENSITY, 1.0f);
        Arrays.fill(OBJ_PATTERN_SCALE, 1.0f);
        Arrays.fill(OBJ_PATTERN_BLEND, 0);
        OBJ_PATTERN_INTENSITY[0] = ClientConfig.safe(ClientConfig.PATTERN_L1_ENABLED, false)
                ? (float) ClientConfig.safeDouble(ClientConfig.PATTERN_L1_INTENSITY, 0.5) : 0.0f;
        OBJ_PATTERN_INTENSITY[1] = ClientConfig.safe(ClientConfig.PATTERN_L2_ENABLED, false)
                ? (float) ClientConfig.safeDouble(ClientConfig.PATTERN_L2_INTENSITY, 0.5) : 0.0f;
        OBJ_PATTERN_INTENSITY[2] = ClientConfig.safe(ClientConfig.PATTERN_L3_ENABLED, false)
                ? (float) ClientConfig.safeDouble(ClientConfig.PATTERN_L3_INTENSITY, 0.5) : 0.0f;
        OBJ_PATTERN_INTENSITY[3] = ClientConfig.safe(ClientConfig.PATTERN_L4_ENABLED, false)
                ? (float) ClientConfig.safeDouble(ClientConfig.PATTERN_L4_INTENSITY, 0.5) : 0.0f;
        OBJ_PATTERN_INTENSITY[4] = ClientConfig.safe(ClientConfig.PATTERN_L5_ENABLED, false)
                ? (float) ClientConfig.safeDouble(ClientConfig.PATTERN_L5_INTENSITY, 0.5) : 0.0f;
        OBJ_PATTERN_SCALE[0] = (float) ClientConfig.safeDouble(ClientConfig.PATTERN_L1_SCALE, 1.0);
        OBJ_PATTERN_SCALE[1] = (float) ClientConfig.safeDouble(ClientConfig.PATTERN_L2_SCALE, 1.0);
        OBJ_PATTERN_SCALE[2] = (float) ClientConfig.safeDouble(ClientConfig.PATTERN_L3_SCALE, 1.0);
        OBJ_PATTERN_SCALE[3] = (float) ClientConfig.safeDouble(ClientConfig.PATTERN_L4_SCALE, 1.0);
        OBJ_PATTERN_SCALE[4] = (float) ClientConfig.safeDouble(ClientConfig.PATTERN_L5_SCALE, 1.0);
        OBJ_PATTERN_BLEND[0] = ClientConfig.safeInt(ClientConfig.PATTERN_L1_BLEND, 0);
        OBJ_PATTERN_BLEND[1] = ClientConfig.safeInt(ClientConfig.PATTERN_L2_BLEND, 0);
        OBJ_PATTERN_BLEND[2] = ClientConfig.safeInt(ClientConfig.PATTERN_L3_BLEND, 0);
        OBJ_PATTERN_BLEND[3] = ClientConfig.safeInt(ClientConfig.PATTERN_L4_BLEND, 0);
        OBJ_PATTERN_BLEND[4] = ClientConfig.safeInt(ClientConfig.PATTERN_L5_BLEND, 0);
    }

    /**
     * Combines the global slot style with the model's settings. Example: slot 3 with layer
     * intensity 0.5 and amount 1.5 gives intensity 0.75; a layer scale of 2 times a model scale of
     * 5 gives 10, clamped to 8. Texture sampling turns off when the combined intensity is 0.0001
     * or less, and slots above 5 use the default styles.
     */
    private static void setObjPatternUniformValues(boolean enabled, ObjPatternManager.Settings settings,
                                                   boolean upload, boolean patternAvailable) {
        boolean profileEnabled = enabled && settings != null
                && ObjPatternManager.hasAnyWork(settings);
        boolean textureEnabled = profileEnabled && patternAvailable && settings.slot > 0;
        int slot = textureEnabled ? Math.max(1, Math.min(16, settings.slot)) : 0;
        int index = slot - 1;
        float slotIntensity = index >= 0 ? OBJ_PATTERN_INTENSITY[index] : 0.0f;
        float targetAmount = settings == null ? 0.0f
                : Math.max(0.0f, Math.min(2.0f, settings.amount));
        float intensity = slotIntensity * targetAmount;
        textureEnabled = textureEnabled && intensity > 0.0001f;
        float fadeStart = profileEnabled ? Math.max(0.0f,
                Math.min(64.0f, settings.fadeStart)) : 0.0f;
        float fadeEnd = profileEnabled ? Math.max(fadeStart + 0.25f,
                Math.min(128.0f, settings.fadeEnd)) : 1.0f;
        float targetScale = settings == null ? 1.0f
                : Math.max(0.1f, Math.min(8.0f, settings.scale));
        float scale = textureEnabled
                ? Math.max(0.1f, Math.min(8.0f, OBJ_PATTERN_SCALE[index] * targetScale))
                : 1.0f;
        float contrast = profileEnabled ? Math.max(0.25f,
                Math.min(4.0f, settings.contrast)) : 1.0f;
        float blend = textureEnabled
                ? Math.max(0, Math.min(3, OBJ_PATTERN_BLEND[index])) : 0.0f;

        if (OBJ_VISUAL_PATTERN_PARAMS != null) {
            OBJ_VISUAL_PATTERN_PARAMS.set(profileEnabled ? 1.0f : 0.0f,
                    textureEnabled ? slot : 0.0f, fadeStart, fadeEnd);
            if (upload) OBJ_VISUAL_PATTERN_PARAMS.upload();
        }
        if (OBJ_VISUAL_PATTERN_EXTRA != null) {
            OBJ_VISUAL_PATTERN_EXTRA.set(textureEnabled && settings.invert ? 1.0f : 0.0f,
                    textureEnabled ? intensity : 0.0f, scale, blend);
            if (upload) OBJ_VISUAL_PATTERN_EXTRA.upload();
        }
        if (OBJ_VISUAL_PATTERN_TARGET != null) {
            OBJ_VISUAL_PATTERN_TARGET.set(contrast, 0.0f);
            if (upload) OBJ_VISUAL_PATTERN_TARGET.upload();
        }
        // Packs four booleans into bits 1, 2, 4 and 8, sent as a float; example: pulse plus albedo
        // target gives 3.
        int reliefFlags = settings == null ? 0
                : (settings.pulseEnabled ? 1 : 0)
                | (settings.albedoTargetEnabled ? 2 : 0)
                | (settings.albedoTargetInvert ? 4 : 0)
                | (settings.albedoAffectsField ? 8 : 0);
        if (OBJ_VISUAL_PATTERN_RELIEF != null) {
            OBJ_VISUAL_PATTERN_RELIEF.set(
                    profileEnabled ? Math.max(0.0f, Math.min(0.12f, settings.pulseMin)) : 0.0f,
                    profileEnabled ? Math.max(0.0f, Math.min(0.12f, settings.pulseMax)) : 0.0f,
                    profileEnabled ? Math.max(0.0f, Math.min(4.0f, settings.pulseSpeed)) : 0.0f,
                    profileEnabled ? reliefFlags : 0.0f);
            if (upload) OBJ_VISUAL_PATTERN_RELIEF.upload();
        }
        if (OBJ_VISUAL_ALBEDO_TARGET != null) {
            // The color is read as 0xRRGGBB with the top byte dropped; example: 0x80FF00 becomes
            // about (0.502, 1.0, 0.0). Without settings it is white.
            int rgb = settings == null ? 0xFFFFFF
                    : settings.albedoTargetColor & 0x00FFFFFF;
            OBJ_VISUAL_ALBEDO_TARGET.set(
                    ((rgb >> 16) & 0xFF) / 255.0f,
                    ((rgb >> 8) & 0xFF) / 255.0f,
                    (rgb & 0xFF) / 255.0f,
                    profileEnabled ? Math.max(0.0f, Math.min(1.0f, settings.albedoTargetRange)) : 0.0f);
            if (upload) OBJ_VISUAL_ALBEDO_TARGET.upload();
        }
    }

    /**
     * Runs after uploadObjDepthForDraw in renderDirect, so when the model's pattern settings are
     * enabled, the field uniforms it writes replace those the depth step just set.
     */
    private static void uploadObjPatternForDraw(ResourceLocation sourceModel,
                                                boolean patternMaster,
                                                boolean patternAvailable) {
        ObjPatternManager.Settings settings = patternMaster
                ? ObjPatternManager.get(sourceModel) : null;
        boolean enabled = ObjPatternManager.hasAnyWork(settings);
        setObjPatternUniformValues(enabled, settings, true, patternAvailable);
        if (patternMaster && settings != null && settings.enabled) {
            setObjFieldUniformValues(settings.fieldMode > 0, settings, true);
        }
    }

    /**
     * The enabled test lets usePattern count even without a slot or texture;
     * setObjDepthUniformValues repeats those checks before it reports a pattern to the shader. The
     * field uniforms are always uploaded here, as neutral values when the field is off.
     */
    private static void uploadObjDepthForDraw(ResourceLocation sourceModel,
                                              boolean depthMaster,
                                              boolean patternAvailable) {
        ObjDepthManager.Settings settings = ObjDepthManager.get(sourceModel);
        ObjPatternManager.Settings fieldSettings = ObjPatternManager.get(sourceModel);
        boolean fieldEnabled = depthMaster && objDepthFieldEnabled(settings, fieldSettings);
        boolean enabled = depthMaster && settings != null && settings.enabled
                && settings.strength > 0.00001f
                && (settings.useAlbedo || settings.usePattern || fieldEnabled);
        setObjDepthUniformValues(enabled, settings, true, patternAvailable);
        setObjFieldUniformValues(fieldEnabled, fieldSettings, true);
    }

    /**
     * Clamps the field mode to 0..3, the source to 0..2, scale to 0.01..16, speed to 0..4 and mix
     * to 0..1. When disabled it sends mode 0, mix 0, scale 1 and contrast 1.
     */
    private static void setObjFieldUniformValues(boolean enabled,
                                                 ObjPatternManager.Settings settings,
                                                 boolean upload) {
        int mode = enabled && settings != null
                ? Math.max(0, Math.min(3, settings.fieldMode)) : 0;
        float scale = enabled && settings != null
                ? Math.max(0.01f, Math.min(16.0f, settings.fieldScale)) : 1.0f;
        float speed = enabled && settings != null
                ? Math.max(0.0f, Math.min(4.0f, settings.fieldSpeed)) : 0.0f;
        float mix = enabled && settings != null
                ? Math.max(0.0f, Math.min(1.0f, settings.fieldMix)) : 0.0f;
        float contrast = enabled && settings != null
                ? Math.max(0.25f, Math.min(4.0f, settings.contrast)) : 1.0f;
        int source = enabled && settings != null
                ? Math.max(0, Math.min(2, settings.fieldSource)) : 0;
        if (OBJ_FIELD_PARAMS != null) {
            OBJ_FIELD_PARAMS.set(mode, scale, speed, mix);
            if (upload) OBJ_FIELD_PARAMS.upload();
        }
        if (OBJ_FIELD_SHAPE != null) {
            OBJ_FIELD_SHAPE.set(contrast, source, 0.0f, 1.0f);
            if (upload) OBJ_FIELD_SHAPE.upload();
        }
    }

    /**
     * Merges each run of adjacent commands with the same mesh and source whose ranges touch.
     * Example: (m, A, 0, 3) then (m, A, 3, 2) become one draw of 5 from base 0. The shader and its
     * textures are rebound only when the target shader changes, while material uniforms are
     * uploaded before every material draw. It returns the last shader used so the caller can clear
     * it.
     */
    private static ShaderInstance renderDirect(List<DrawCommand> commands, RingBuffer instanceBuffer,
                                               ShaderInstance baseShader, ShaderInstance materialShader,
                                               boolean depthMaster, boolean visualPatternMaster,
                                               boolean patternAvailable, int atlasTexture,
                                               int materialTableTexture, int legacyPatternMask,
                                               int materialPatternTexture) {
        ShaderInstance active = null;
        int size = commands.size();
        for (int i = 0; i < size; i++) {
            DrawCommand cmd = commands.get(i);
            ObjMesh mesh = cmd.mesh;
            ResourceLocation sourceModel = cmd.sourceModel;
            int mergedBase = cmd.baseInstance;
            int mergedCount = cmd.instanceCount;
            while (i + 1 < size) {
                DrawCommand next = commands.get(i + 1);
                if (next.mesh != mesh
                        || !Objects.equals(next.sourceModel, sourceModel)
                        || next.baseInstance != mergedBase + mergedCount) break;
                mergedCount += next.instanceCount;
                i++;
            }
            boolean material = materialShader != null && needsObjMaterialShader(
                    sourceModel, depthMaster, visualPatternMaster, patternAvailable);
            ShaderInstance target = material ? materialShader : baseShader;
            if (active != target) {
                if (active != null) active.clear();
                bindInstancedShaderTextures(target, material, atlasTexture,
                        materialTableTexture, legacyPatternMask, materialPatternTexture);
                active = target;
            }
            if (material) {
                uploadObjDepthForDraw(sourceModel, depthMaster, patternAvailable);
                uploadObjPatternForDraw(sourceModel, visualPatternMaster, patternAvailable);
            }

            MeshVAO vao = getOrCreateVAO(mesh);
            vao.bindInstanceBuffer(instanceBuffer.vbo, instanceBuffer.generation);
            GL33C.glBindVertexArray(vao.vao);

            // The base instance offsets only the per-instance attributes into the shared ring
            // buffer; every draw starts at index 0 of the mesh's element buffer.
            GL42.glDrawElementsInstancedBaseInstance(GL33C.GL_TRIANGLES, mesh.indexCount, mesh.indexType, 0L, mergedCount, mergedBase);
        }
        return active;
    }

    /**
     * Reusable grouping of commands by mesh for the indirect path, and the off-heap command memory
     * it fills.
     */
    private static final Map<ObjMesh, List<DrawCommand>> MDI_BY_MESH = new IdentityHashMap<>();
    private static IntBuffer MDI_CMD_BUFFER = null;
    private static int MDI_CMD_BUFFER_CAPACITY = 0;

    /**
     * Groups the commands by mesh, and for each mesh writes five ints per command: index count,
     * instance count, first index 0, base vertex 0, base instance. It uploads them to
     * COMMAND_BUFFER and issues one multi-draw with stride 0 for tightly packed commands. No
     * per-model shader or uniform switching happens on this path.
     */
    private static void renderWithMDI(List<DrawCommand> commands, RingBuffer instanceBuffer) {
        for (List<DrawCommand> list : MDI_BY_MESH.values()) list.clear();
        for (DrawCommand cmd : commands) {
            List<DrawCommand> list = MDI_BY_MESH.get(cmd.mesh);
            if (list == null) {
                list = new ArrayList<>(16);
                MDI_BY_MESH.put(cmd.mesh, list);
            }
            list.add(cmd);
        }

        for (Map.Entry<ObjMesh, List<DrawCommand>> entry : MDI_BY_MESH.entrySet()) {
            ObjMesh mesh = entry.getKey();
            List<DrawCommand> cmds = entry.getValue();
            if (cmds.isEmpty()) continue;

            MeshVAO vao = getOrCreateVAO(mesh);
            vao.bindInstanceBuffer(instanceBuffer.vbo, instanceBuffer.generation);
            GL33C.glBindVertexArray(vao.vao);

            int needed = cmds.size() * 5;
            if (MDI_CMD_BUFFER == null || MDI_CMD_BUFFER_CAPACITY < needed) {
                if (MDI_CMD_BUFFER != null) MemoryUtil.memFree(MDI_CMD_BUFFER);
                MDI_CMD_BUFFER_CAPACITY = Math.max(needed, MDI_CMD_BUFFER_CAPACITY * 2);
                MDI_CMD_BUFFER = MemoryUtil.memAllocInt(MDI_CMD_BUFFER_CAPACITY);
            }
            MDI_CMD_BUFFER.clear();

            for (DrawCommand cmd : cmds) {
                MDI_CMD_BUFFER.put(cmd.mesh.indexCount);
                MDI_CMD_BUFFER.put(cmd.instanceCount);
                MDI_CMD_BUFFER.put(0);
                MDI_CMD_BUFFER.put(0);
                MDI_CMD_BUFFER.put(cmd.baseInstance);
            }
            MDI_CMD_BUFFER.flip();

            GL33C.glBindBuffer(GL42.GL_DRAW_INDIRECT_BUFFER, COMMAND_BUFFER);
            GL33C.glBufferData(GL42.GL_DRAW_INDIRECT_BUFFER, MDI_CMD_BUFFER, GL33C.GL_DYNAMIC_DRAW);

            GL43.glMultiDrawElementsIndirect(GL33C.GL_TRIANGLES, mesh.indexType, 0L, cmds.size(), 0);
        }
    }

    /**
     * Squared distance from the camera to the instance's translation, computed in double; the sort
     * comparator only needs it for ordering.
     */
    private static double distSq(InstancedRegistry.Instance inst, Vec3 cam) {
        float x = inst.model.m30();
        float y = inst.model.m31();
        float z = inst.model.m32();
        return (cam.x - x) * (cam.x - x) + (cam.y - y) * (cam.y - y) + (cam.z - z) * (cam.z - z);
    }
}
