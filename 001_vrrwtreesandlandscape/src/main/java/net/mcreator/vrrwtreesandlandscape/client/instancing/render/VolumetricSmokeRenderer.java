/*
 * Draws smoke above registered fire blocks as camera-facing puffs in a single instanced GPU draw,
 * and tells the particle code which positions it covers so vanilla smoke there can be skipped.
 * Each call to render checks config and shader readiness, rebuilds the source list when the
 * registry revision, player chunk or effect radius changes, re-uploads instance data when dirty,
 * then sets uniforms, draws and restores GL state. rebuildSources keeps the 32 nearest live fires
 * and copies them into ACTIVE_SOURCES, which replacesSmokeAt reads. GL work must run on the render
 * thread; cleanup resets the caches and deletes the GL objects, deferring the deletion when called
 * from another thread.
 */
package net.mcreator.vrrwtreesandlandscape.client.instancing.render;

import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.mcreator.vrrwtreesandlandscape.client.compat.RendererCompat;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;
import org.lwjgl.opengl.ARBInstancedArrays;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL15C;
import org.lwjgl.opengl.GL20C;
import org.lwjgl.opengl.GL30C;
import org.lwjgl.opengl.GL31C;
import org.lwjgl.opengl.GL33C;
import org.lwjgl.opengl.GLCapabilities;
import org.lwjgl.system.MemoryUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class VolumetricSmokeRenderer {
    private static final Logger LOGGER = LoggerFactory.getLogger(VolumetricSmokeRenderer.class);

    /**
     * Cap on smoke sources; rebuildSources trims the sorted list to the 32 nearest positions.
     */
    private static final int MAX_SOURCES = 32;
    /**
     * Each puff is one quad of 6 vertices, so the shared mesh holds 8 * 6 = 48 vertices of 3
     * floats each.
     */
    private static final int PUFFS_PER_SOURCE = 8;
    /**
     * Per-instance layout: 3 floats of position relative to the render origin, four 1.0 values,
     * the compact seed, a soul-fire flag and two zeros, giving a 44-byte stride.
     */
    private static final int INSTANCE_FLOATS = 11;
    private static final int INSTANCE_STRIDE = INSTANCE_FLOATS * Float.BYTES;

    /** Retained across frames; contents are rebuilt when the registry revision, player chunk or effect radius changes. */
    private static final List<BlockPos> CANDIDATES = new ArrayList<>(128);
    /**
     * Same positions as CANDIDATES after each rebuild, held in a hash set so replacesSmokeAt can
     * test membership without scanning.
     */
    private static final Set<BlockPos> ACTIVE_SOURCES = new HashSet<>(64);
    /**
     * One mutable position per thread so lookups allocate nothing; BlockPos equality and hashing
     * depend only on the coordinates, so a mutable key matches stored positions.
     */
    private static final ThreadLocal<BlockPos.MutableBlockPos> PARTICLE_LOOKUP = ThreadLocal.withInitial(BlockPos.MutableBlockPos::new);
    /**
     * Sort centre, written by rebuildSources just before sorting and read by distanceSq inside
     * both comparators.
     */
    private static int sortCenterX;
    private static int sortCenterY;
    private static int sortCenterZ;
    private static final Comparator<BlockPos> NEAREST_FIRST = (a, b) -> Long.compare(distanceSq(a), distanceSq(b));
    private static final Comparator<BlockPos> FARTHEST_FIRST = (a, b) -> Long.compare(distanceSq(b), distanceSq(a));

    private static volatile ShaderBindings shaderBindings;
    private static volatile boolean replacementReady;
    /**
     * Keeps the missing-instancing error to one log line until cleanup resets it.
     */
    private static boolean instancingFailureLogged;
    /**
     * Render compares the live revision, chunk and radius with these, and any difference triggers
     * a rebuild; cleanup restores these starting values.
     */
    private static long lastRegistryRevision = -1L;
    private static long lastPlayerChunk = Long.MIN_VALUE;
    private static int lastBuildRadius = -1;
    /**
     * Block coordinates of the player's chunk corner at upload time; instance X/Z and the camera
     * uniform are stored relative to it so floats stay small far from the world origin.
     */
    private static int renderOriginX;
    private static int renderOriginZ;
    private static int lastLoggedSourceCount = -1;
    private static long uploadCount;

    /**
     * True while the instance buffer does not reflect CANDIDATES; starts true so the first render
     * uploads.
     */
    private static boolean gpuDirty = true;
    private static GpuBatch smokeBatch;

    private VolumetricSmokeRenderer() {}

    public static VertexFormat getVertexFormat() {
        return VolumetricFireRenderer.getVertexFormat();
    }

    /**
     * Drops the bindings and readiness so nothing draws until onRegisterShader runs again.
     */
    public static void clearShaderForReload() {
        replacementReady = false;
        shaderBindings = null;
    }

    /**
     * Reports not ready while an Iris shader pack is active, even after registration.
     */
    public static boolean isShaderReady() {
        return replacementReady && !RendererCompat.isIrisShaderPackInUse();
    }

    /**
     * Readiness also needs instanced-array support from the current GL context.
     */
    public static void onRegisterShader(ShaderInstance registered) {
        shaderBindings = createBindings(registered);
        replacementReady = supportsInstancedAttributes();
        LOGGER.info("[Smoke] Registered stateless GPU billboard shader");
    }

    private static ShaderBindings createBindings(ShaderInstance shader) {
        return new ShaderBindings(
                shader,
                shader.getUniform("uCameraPos"),
                shader.getUniform("uTime"),
                shader.getUniform("uMaxDistance"),
                shader.getUniform("uAnimDistance"),
                shader.getUniform("uIntensity"),
                shader.getUniform("uSpread"),
                shader.getUniform("uMaxHeight"),
                shader.getUniform("uQuality"),
                shader.getUniform("uLightDir"),
                shader.getUniform("uDaylight"));
    }

    /**
     * Returns true when the block containing the point or either of the two blocks below it is an
     * active source. Example: a particle at y = 65.7 over a fire at y = 64 checks 65, 64 and 63
     * and matches at 64. Always false while replacement is not ready.
     */
    public static boolean replacesSmokeAt(double x, double y, double z) {
        if (!replacementReady) return false;
        int blockX = Mth.floor(x);
        int blockY = Mth.floor(y);
        int blockZ = Mth.floor(z);
        BlockPos.MutableBlockPos lookup = PARTICLE_LOOKUP.get();
        for (int below = 0; below <= 2; below++) {
            lookup.set(blockX, blockY - below, blockZ);
            if (ACTIVE_SOURCES.contains(lookup)) return true;
        }
        return false;
    }

    public static void render(PoseStack ignoredPoseStack, float partialTick) {
        FrameConfigCache.refreshEffects();
        if (!FrameConfigCache.volumetricSmokeEnabled || !replacementReady || RendererCompat.isIrisShaderPackInUse()) {
            return;
        }

        Minecraft minecraft = Minecraft.getInstance();
        ShaderBindings bindings = shaderBindings;
        if (minecraft.level == null || minecraft.player == null || bindings == null) return;
        // Checked on every call; losing support turns replacement off, so replacesSmokeAt returns
        // false and vanilla smoke comes back.
        if (!supportsInstancedAttributes()) {
            if (!instancingFailureLogged) {
                instancingFailureLogged = true;
                LOGGER.error("[Smoke] No instanced-array support; keeping Vanilla smoke fallback");
            }
            replacementReady = false;
            return;
        }

        int maxDistance = FrameConfigCache.effectsMaxDistance;
        BlockPos playerPos = minecraft.player.blockPosition();
        long capturedRevision = FireBlockRegistry.getRevision();
        // Only chunk changes trigger a rebuild, so moving inside one chunk keeps the sources
        // chosen from the position at the last rebuild.
        long playerChunk = ChunkPos.asLong(playerPos.getX() >> 4, playerPos.getZ() >> 4);
        if (capturedRevision != lastRegistryRevision
                || playerChunk != lastPlayerChunk
                || maxDistance != lastBuildRadius) {
            rebuildSources(minecraft.level, playerPos, maxDistance);
            lastRegistryRevision = capturedRevision;
            lastPlayerChunk = playerChunk;
            lastBuildRadius = maxDistance;
            gpuDirty = true;
        }
        // Upload only when dirty; a failed upload skips this frame's draw.
        if (gpuDirty && !uploadGpuBatch(playerPos)) return;
        if (smokeBatch == null || smokeBatch.instanceCount == 0) return;

        // finite falls back on NaN or infinity and otherwise clamps, e.g. an intensity of 3.5
        // becomes 2.0 and NaN becomes 1.0.
        float intensity = finite(FrameConfigCache.smokeIntensity, 1.0f, 0.0f, 2.0f);
        float riseSpeed = finite(FrameConfigCache.smokeRiseSpeed, 3.0f, 0.05f, 6.0f);
        float spread = finite(FrameConfigCache.smokeSpread, 2.0f, 0.1f, 4.0f);
        float maxHeight = finite(FrameConfigCache.smokeMaxHeight, 4.0f, 0.1f, 100.0f);
        int quality = FrameConfigCache.fireQuality;
        int animDistance = FrameConfigCache.fireAnimDistance;
        // Ticks plus partial tick, times 0.05 (seconds at 20 ticks per second), scaled by rise
        // speed: tick 200 at partial 0.5 with speed 3 gives 200.5 * 0.05 * 3 = 30.075.
        float time = (minecraft.level.getGameTime() + partialTick) * 0.050f * riseSpeed;
        Camera camera = minecraft.gameRenderer.getMainCamera();
        Vec3 cameraPos = camera.getPosition();
        Vector3f left = camera.getLeftVector();
        Vector3f up = camera.getUpVector();
        Vector3f light = SunShadowSystem.getLightDirection();
        // Projects the light direction onto the camera's screen axes: the negated dot with the
        // left vector gives the rightward part and the dot with the up vector the upward part.
        float lightX = -(light.x * left.x + light.y * left.y + light.z * left.z);
        float lightY = light.x * up.x + light.y * up.y + light.z * up.z;
        // By day 0.55 + 0.40 * max(0, light.y), clamped to 0.55..0.95, e.g. light.y = 0.5 gives
        // 0.75; at night a fixed 0.28.
        float daylight = SunShadowSystem.isDaytime() ? Mth.clamp(0.55f + Math.max(0.0f, light.y) * 0.40f, 0.55f, 0.95f) : 0.28f;

        // Shader and colour are captured here and restored in the finally block.
        ShaderInstance previousShader = RenderSystem.getShader();
        float[] previousColor = RenderSystem.getShaderColor();
        float previousRed = previousColor[0];
        float previousGreen = previousColor[1];
        float previousBlue = previousColor[2];
        float previousAlpha = previousColor[3];
        ShaderInstance activeShader = bindings.shader;
        boolean applied = false;
        RenderSystem.assertOnRenderThread();
        try {
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            RenderSystem.enableDepthTest();
            // Puffs are depth-tested against the world but write no depth, so overlapping
            // translucent puffs do not hide each other; culling is off so quads show from either
            // side.
            RenderSystem.depthMask(false);
            RenderSystem.disableCull();
            RenderSystem.setShaderColor(1.0f, 1.0f, 1.0f, 1.0f);
            activeShader.setDefaultUniforms(VertexFormat.Mode.TRIANGLES, RenderSystem.getModelViewMatrix(), RenderSystem.getProjectionMatrix(), minecraft.getWindow());
            set(bindings.camera, (float) (cameraPos.x - renderOriginX), (float) cameraPos.y, (float) (cameraPos.z - renderOriginZ));
            set(bindings.time, time);
            set(bindings.maxDistance, maxDistance);
            set(bindings.animDistance, animDistance);
            set(bindings.intensity, intensity);
            set(bindings.spread, spread);
            set(bindings.maxHeight, maxHeight);
            set(bindings.quality, quality);
            set(bindings.lightDir, lightX, lightY);
            set(bindings.daylight, daylight);
            activeShader.apply();
            applied = true;
            smokeBatch.draw();
        } catch (RuntimeException ex) {
            LOGGER.error("[Smoke] Stateless GPU smoke render failed", ex);
            replacementReady = false;
        } finally {
            // Nested finally so the VAO, buffer and render state are reset even if clear throws.
            try {
                if (applied) activeShader.clear();
            } finally {
                GL30C.glBindVertexArray(0);
                GL15C.glBindBuffer(GL15C.GL_ARRAY_BUFFER, 0);
                RenderSystem.defaultBlendFunc();
                RenderSystem.depthMask(true);
                RenderSystem.enableDepthTest();
                RenderSystem.enableCull();
                RenderSystem.disableBlend();
                RenderSystem.setShaderColor(previousRed, previousGreen, previousBlue, previousAlpha);
                if (previousShader != null) RenderSystem.setShader(() -> previousShader);
            }
        }
    }

    /**
     * Walks CANDIDATES backwards so removing by index never shifts an unvisited entry. Entries
     * whose block is no longer the matching fire kind are also unregistered from the registry
     * here.
     */
    private static void rebuildSources(Level level, BlockPos center, int radius) {
        FireBlockRegistry.collectPositionsInRange(center, radius, CANDIDATES);
        sortCenterX = center.getX();
        sortCenterY = center.getY();
        sortCenterZ = center.getZ();

        for (int i = CANDIDATES.size() - 1; i >= 0; i--) {
            BlockPos pos = CANDIDATES.get(i);
            FireBlockRegistry.FireData data = FireBlockRegistry.getFireData(pos);
            if (data == null) {
                CANDIDATES.remove(i);
                continue;
            }

            BlockState state = level.getBlockState(pos);
            if ((data.isSoulFire() && !state.is(Blocks.SOUL_FIRE))
                    || (!data.isSoulFire() && !state.is(Blocks.FIRE))) {
                FireBlockRegistry.unregister(pos, data);
                CANDIDATES.remove(i);
            }
        }

        // Sorting nearest-first picks the 32 nearest; re-sorting farthest-first makes instances
        // draw back to front from the player's block, which matters for blending with depth writes
        // off.
        CANDIDATES.sort(NEAREST_FIRST);
        if (CANDIDATES.size() > MAX_SOURCES) CANDIDATES.subList(MAX_SOURCES, CANDIDATES.size()).clear();
        CANDIDATES.sort(FARTHEST_FIRST);
        ACTIVE_SOURCES.clear();
        ACTIVE_SOURCES.addAll(CANDIDATES);

        // Logs only when the source count changes.
        if (CANDIDATES.size() != lastLoggedSourceCount) {
            lastLoggedSourceCount = CANDIDATES.size();
            LOGGER.info("[Smoke] chunk sources={}, maxPuffs={}, steadyDraws=1", CANDIDATES.size(), CANDIDATES.size() * PUFFS_PER_SOURCE);
        }
    }

    /**
     * Positions whose fire data vanished since the rebuild are skipped, so the instance count can
     * be lower than CANDIDATES. The mesh is built and sent only while the batch has no vertices.
     */
    private static boolean uploadGpuBatch(BlockPos playerPos) {
        RenderSystem.assertOnRenderThread();
        if (smokeBatch == null) smokeBatch = new GpuBatch();
        // Example: player x = 1000 gives 1000 >> 4 = 62, then 62 << 4 = 992, so a fire at x = 1003
        // is stored as 11.5.
        renderOriginX = (playerPos.getX() >> 4) << 4;
        renderOriginZ = (playerPos.getZ() >> 4) << 4;
        FloatArrayBuilder instances = new FloatArrayBuilder(CANDIDATES.size() * INSTANCE_FLOATS);

        for (BlockPos pos : CANDIDATES) {
            FireBlockRegistry.FireData data = FireBlockRegistry.getFireData(pos);
            if (data == null) continue;
            instances.add(pos.getX() + 0.5f - renderOriginX);
            // Y is absolute, lifted 0.38 above the block's bottom.
            instances.add(pos.getY() + 0.38f);
            instances.add(pos.getZ() + 0.5f - renderOriginZ);
            instances.add(1.0f); instances.add(1.0f); instances.add(1.0f); instances.add(1.0f);
            instances.add(compactSeed(pos.hashCode()));
            instances.add(data.isSoulFire() ? 1.0f : 0.0f);
            instances.add(0.0f); instances.add(0.0f);
        }

        try {
            boolean needsMesh = smokeBatch.vertexCount == 0;
            smokeBatch.upload(needsMesh ? buildPuffMesh() : null, instances.toArray());
            uploadCount++;
            gpuDirty = false;
            return true;
        } catch (RuntimeException ex) {
            gpuDirty = true;
            replacementReady = false;
            LOGGER.error("[Smoke] Failed to upload persistent smoke instances", ex);
            return false;
        }
    }

    /**
     * Each puff is two triangles over the square -1..1, (-1,-1),(1,-1),(1,1) and
     * (-1,-1),(1,1),(-1,1), with the puff index 0..7 as the third component of every vertex.
     */
    private static float[] buildPuffMesh() {
        FloatArrayBuilder vertices = new FloatArrayBuilder(PUFFS_PER_SOURCE * 6 * 3);
        for (int puff = 0; puff < PUFFS_PER_SOURCE; puff++) {
            addPuffVertex(vertices, -1.0f, -1.0f, puff);
            addPuffVertex(vertices,  1.0f, -1.0f, puff);
            addPuffVertex(vertices,  1.0f,  1.0f, puff);
            addPuffVertex(vertices, -1.0f, -1.0f, puff);
            addPuffVertex(vertices,  1.0f,  1.0f, puff);
            addPuffVertex(vertices, -1.0f,  1.0f, puff);
        }
        return vertices.toArray();
    }

    private static void addPuffVertex(FloatArrayBuilder target, float x, float y, int puff) {
        target.add(x); target.add(y); target.add(puff);
    }

    /**
     * Squares are taken in long so large offsets cannot overflow; an offset of (3, 4, 0) gives 25.
     */
    private static long distanceSq(BlockPos pos) {
        long dx = pos.getX() - sortCenterX;
        long dy = pos.getY() - sortCenterY;
        long dz = pos.getZ() - sortCenterZ;
        return dx * dx + dy * dy + dz * dz;
    }

    /**
     * Folds the high 16 bits into the low ones and keeps 16 bits, giving 0..65535, which a float
     * holds exactly; 0x00010002 becomes 3.
     */
    private static float compactSeed(int seed) {
        return (seed ^ (seed >>> 16)) & 0xffff;
    }

    private static float finite(float value, float fallback, float min, float max) {
        return Float.isFinite(value) ? Mth.clamp(value, min, max) : fallback;
    }

    /**
     * The setters skip uniforms that came back null from the shader.
     */
    private static void set(Uniform uniform, float value) { if (uniform != null) uniform.set(value); }
    private static void set(Uniform uniform, float x, float y) { if (uniform != null) uniform.set(x, y); }
    private static void set(Uniform uniform, float x, float y, float z) { if (uniform != null) uniform.set(x, y, z); }

    /**
     * Instanced attributes come from core OpenGL 3.3 or the ARB extension.
     */
    private static boolean supportsInstancedAttributes() {
        GLCapabilities capabilities = GL.getCapabilities();
        return capabilities.OpenGL33 || capabilities.GL_ARB_instanced_arrays;
    }

    /**
     * Uses the core divisor call on 3.3 contexts and the ARB entry point otherwise.
     */
    private static void setVertexAttribDivisor(int index, int divisor) {
        GLCapabilities capabilities = GL.getCapabilities();
        if (capabilities.OpenGL33) {
            GL33C.glVertexAttribDivisor(index, divisor);
        } else {
            ARBInstancedArrays.glVertexAttribDivisorARB(index, divisor);
        }
    }

    public static long getUploadCount() { return uploadCount; }

    public static int getSourceCount() { return smokeBatch == null ? 0 : smokeBatch.instanceCount; }

    /**
     * Mesh vertices times instances, e.g. 48 * 32 = 1536 at full load.
     */
    public static int getSubmittedVertexCount() {
        return smokeBatch == null ? 0 : smokeBatch.vertexCount * smokeBatch.instanceCount;
    }

    /**
     * Resets every cache so the next render rebuilds and re-uploads; shader bindings and readiness
     * are left as they are. GL objects can only be deleted on the render thread, so off-thread
     * calls queue the close.
     */
    public static void cleanup() {
        CANDIDATES.clear();
        ACTIVE_SOURCES.clear();
        lastRegistryRevision = -1L;
        lastPlayerChunk = Long.MIN_VALUE;
        lastBuildRadius = -1;
        lastLoggedSourceCount = -1;
        gpuDirty = true;
        instancingFailureLogged = false;
        GpuBatch old = smokeBatch;
        smokeBatch = null;
        if (old == null) return;
        if (RenderSystem.isOnRenderThread()) old.close();
        else RenderSystem.recordRenderCall(old::close);
    }

    private record ShaderBindings(ShaderInstance shader,
                                  Uniform camera,
                                  Uniform time,
                                  Uniform maxDistance,
                                  Uniform animDistance,
                                  Uniform intensity,
                                  Uniform spread,
                                  Uniform maxHeight,
                                  Uniform quality,
                                  Uniform lightDir,
                                  Uniform daylight) {}

    /**
     * Growable float list: starts at 16 or more slots, doubles when full, and toArray returns a
     * trimmed copy.
     */
    private static final class FloatArrayBuilder {
        private float[] values;
        private int size;

        private FloatArrayBuilder(int initialCapacity) {
            this.values = new float[Math.max(16, initialCapacity)];
        }

        private void add(float value) {
            if (size == values.length) {
                float[] grown = new float[values.length << 1];
                System.arraycopy(values, 0, grown, 0, values.length);
                values = grown;
            }
            values[size++] = value;
        }

        private float[] toArray() {
            float[] result = new float[size];
            System.arraycopy(values, 0, result, 0, size);
            return result;
        }
    }

    /**
     * One VAO tying a per-vertex mesh buffer (attribute 0) to a per-instance buffer (attributes 1
     * to 3 with divisor 1).
     */
    private static final class GpuBatch {
        private int vao;
        private int vertexVbo;
        private int instanceVbo;
        private int vertexCount;
        private int instanceCount;

        /**
         * GL objects are created on first upload; a null mesh keeps the existing vertex data while
         * all attribute pointers are set again. The previous VAO and array-buffer bindings are
         * restored afterwards so surrounding rendering is undisturbed.
         */
        private void upload(float[] mesh, float[] instances) {
            int previousVao = GL11C.glGetInteger(GL30C.GL_VERTEX_ARRAY_BINDING);
            int previousArray = GL11C.glGetInteger(GL15C.GL_ARRAY_BUFFER_BINDING);
            try {
                if (vao == 0) {
                    vao = GL30C.glGenVertexArrays();
                    vertexVbo = GL15C.glGenBuffers();
                    instanceVbo = GL15C.glGenBuffers();
                }
                GL30C.glBindVertexArray(vao);

                GL15C.glBindBuffer(GL15C.GL_ARRAY_BUFFER, vertexVbo);
                if (mesh != null) {
                    uploadFloats(mesh, GL15C.GL_STATIC_DRAW);
                    vertexCount = mesh.length / 3;
                }
                GL20C.glEnableVertexAttribArray(0);
                GL20C.glVertexAttribPointer(0, 3, GL11C.GL_FLOAT, false, 3 * Float.BYTES, 0L);
                setVertexAttribDivisor(0, 0);

                GL15C.glBindBuffer(GL15C.GL_ARRAY_BUFFER, instanceVbo);
                uploadFloats(instances, GL15C.GL_STATIC_DRAW);
                instanceCount = instances.length / INSTANCE_FLOATS;
                GL20C.glEnableVertexAttribArray(1);
                GL20C.glVertexAttribPointer(1, 3, GL11C.GL_FLOAT, false, INSTANCE_STRIDE, 0L);
                setVertexAttribDivisor(1, 1);
                GL20C.glEnableVertexAttribArray(2);
                GL20C.glVertexAttribPointer(2, 4, GL11C.GL_FLOAT, false, INSTANCE_STRIDE, 3L * Float.BYTES);
                setVertexAttribDivisor(2, 1);
                GL20C.glEnableVertexAttribArray(3);
                // Attribute 3 reads the seed, the soul-fire flag and the two trailing zeros.
                GL20C.glVertexAttribPointer(3, 4, GL11C.GL_FLOAT, false, INSTANCE_STRIDE, 7L * Float.BYTES);
                setVertexAttribDivisor(3, 1);
            } finally {
                GL30C.glBindVertexArray(previousVao);
                GL15C.glBindBuffer(GL15C.GL_ARRAY_BUFFER, previousArray);
            }
        }

        /**
         * An empty array gives a zero-size buffer; otherwise the data goes through off-heap memory
         * that is freed even if the upload throws.
         */
        private static void uploadFloats(float[] values, int usage) {
            if (values.length == 0) {
                GL15C.glBufferData(GL15C.GL_ARRAY_BUFFER, 0L, usage);
                return;
            }
            FloatBuffer buffer = MemoryUtil.memAllocFloat(values.length);
            try {
                buffer.put(values).flip();
                GL15C.glBufferData(GL15C.GL_ARRAY_BUFFER, buffer, usage);
            } finally {
                MemoryUtil.memFree(buffer);
            }
        }

        /**
         * Leaves its VAO bound; render's finally block unbinds it.
         */
        private void draw() {
            if (vao == 0 || vertexCount == 0 || instanceCount == 0) return;
            GL30C.glBindVertexArray(vao);
            GL31C.glDrawArraysInstanced(GL11C.GL_TRIANGLES, 0, vertexCount, instanceCount);
        }

        private void close() {
            if (vao != 0) GL30C.glDeleteVertexArrays(vao);
            if (vertexVbo != 0) GL15C.glDeleteBuffers(vertexVbo);
            if (instanceVbo != 0) GL15C.glDeleteBuffers(instanceVbo);
            vao = 0;
            vertexVbo = 0;
            instanceVbo = 0;
            vertexCount = 0;
            instanceCount = 0;
        }
    }
}
