/*
 * Draws Minecraft fire and soul fire blocks as GPU-instanced cards and ember meshes through a
 * custom shader, while that shader is ready to stand in for vanilla fire. Each render call
 * refreshes config, rebuilds the cached topology from FireBlockRegistry when the registry
 * revision, player chunk, radii or bridging setting change, re-uploads instance data into three
 * GpuBatch objects when dirty, then draws them and resets GL state. Nearby fires are flood-filled
 * into at most 32 clusters that get a card and embers; every other registered fire out to a
 * fallback radius gets a single card. All state lives in shared static fields and lists, so calls
 * are expected on the render thread. Shader, instancing, overflow and upload failures clear
 * replacementReady and request an urgent section rebuild, which the log messages tie to keeping
 * vanilla fire.
 */
package net.mcreator.vrrwtreesandlandscape.client.instancing.render;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexFormatElement;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.mcreator.vrrwtreesandlandscape.client.SectionRebuildCoordinator;
import net.mcreator.vrrwtreesandlandscape.client.compat.RendererCompat;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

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

public final class VolumetricFireRenderer {
    private static final Logger LOGGER = LoggerFactory.getLogger("VolumetricFireRenderer");
    /**
     * The candidate loop in buildClustersFromRegistry stops once this many clusters exist, so only
     * the nearest fires get clusters.
     */
    private static final int MAX_CLUSTERS = 32;
    /**
     * If more registered fires than this lie within the fallback radius, both lists are cleared
     * and rendering falls back instead of drawing a partial set.
     */
    private static final int MAX_FAR_INSTANCES = 4096;
    /**
     * Eleven floats per instance: origin (3), shape X/Y/Z plus block count (4), and seed, soul,
     * kind, auxiliary (4). This matches the attribute pointers GpuBatch sets at float offsets 0, 3
     * and 7, with a 44-byte stride.
     */
    private static final int INSTANCE_FLOATS = 11;
    private static final int INSTANCE_STRIDE = INSTANCE_FLOATS * Float.BYTES;
    /**
     * Kind codes go into the third slot of the data attribute, which is the only thing marking
     * which batch an instance came from.
     */
    private static final int KIND_FLOATING_EMBER = 6;
    private static final int KIND_TIP_EMBER = 7;
    private static final int KIND_FAR_BILLBOARD = 9;
    /**
     * Three generic float elements sized 3, 4 and 4, the same sizes as attributes 1 to 3 in
     * GpuBatch.upload.
     */
    private static final VertexFormatElement INSTANCE_ORIGIN = VertexFormatElement.register(
            VertexFormatElement.findNextId(), 0, VertexFormatElement.Type.FLOAT,
            VertexFormatElement.Usage.GENERIC, 3);
    private static final VertexFormatElement INSTANCE_SHAPE = VertexFormatElement.register(
            VertexFormatElement.findNextId(), 0, VertexFormatElement.Type.FLOAT,
            VertexFormatElement.Usage.GENERIC, 4);
    private static final VertexFormatElement INSTANCE_DATA = VertexFormatElement.register(
            VertexFormatElement.findNextId(), 0, VertexFormatElement.Type.FLOAT,
            VertexFormatElement.Usage.GENERIC, 4);
    /**
     * Element order Position, InstanceOrigin, InstanceShape, InstanceData follows the attribute
     * indices 0 to 3 that GpuBatch enables, in the same order.
     */
    private static final VertexFormat FIRE_VERTEX_FORMAT = VertexFormat.builder()
            .add("Position", VertexFormatElement.POSITION)
            .add("InstanceOrigin", INSTANCE_ORIGIN)
            .add("InstanceShape", INSTANCE_SHAPE)
            .add("InstanceData", INSTANCE_DATA)
            .build();

    /**
     * Scratch collections reused on every rebuild. VISITED is filled across all floodFill calls of
     * one build and is read again by uploadGpuBatches, so that far fires already inside a cluster
     * do not get a second card.
     */
    private static final List<FireCluster> CACHED_CLUSTERS = new ArrayList<>(MAX_CLUSTERS);
    private static final List<FireCard> CARD_INSTANCES = new ArrayList<>(512);
    private static final List<BlockPos> CANDIDATES = new ArrayList<>(256);
    private static final List<BlockPos> FAR_CANDIDATES = new ArrayList<>(512);
    private static final Set<BlockPos> VISITED = new HashSet<>(512);
    private static final List<BlockPos> FLOOD_POSITIONS = new ArrayList<>(64);
    private static final List<BlockPos> FLOOD_STACK = new ArrayList<>(64);
    private static final BlockPos.MutableBlockPos NEIGHBOR_POS = new BlockPos.MutableBlockPos();
    /**
     * NEAREST_FIRST reads these statics instead of capturing a center, so they must be set before
     * each sort that uses it.
     */
    private static int sortCenterX, sortCenterZ;
    /**
     * Orders by squared horizontal distance and ignores Y. With center (0,0), a block at (3,4) and
     * one at (5,0) both score 25 and compare equal.
     */
    private static final Comparator<BlockPos> NEAREST_FIRST = (a, b) -> {
        int adx = a.getX() - sortCenterX;
        int adz = a.getZ() - sortCenterZ;
        int bdx = b.getX() - sortCenterX;
        int bdz = b.getZ() - sortCenterZ;
        return Integer.compare(adx * adx + adz * adz, bdx * bdx + bdz * bdz);
    };

    /**
     * These fields describe the inputs of the cached topology, and render rebuilds when any of
     * them differs. The -1 and MIN_VALUE sentinels force a build on the first frame and after
     * resetTopology.
     */
    private static long lastRegistryRevision = -1L;
    private static long lastPlayerChunk = Long.MIN_VALUE;
    private static int lastBuildRadius = -1;
    private static int lastFallbackRadius = -1;
    private static int lastBridgeGaps = -1;
    /**
     * Holds the last run of validateCachedTopology, which runs at most once every 500 ms.
     */
    private static long lastValidationTime;
    private static int lastLoggedClusterCount = -1;

    /**
     * These fields record what the GPU buffers and the static uniforms currently hold. A mismatch
     * with the current config marks the data dirty or resends the uniforms.
     */
    private static int uploadedQuality = -1;
    private static int uploadedEmberCount = -1;
    private static long uploadedEffectsSerial = Long.MIN_VALUE;
    private static int uploadedUniformMaxDistance = Integer.MIN_VALUE;
    private static int uploadedUniformFallbackDistance = Integer.MIN_VALUE;
    /**
     * Chunk-aligned origin subtracted from every instance X/Z and from the camera X/Z, so the
     * floats sent to the GPU stay small near the player.
     */
    private static int renderOriginX;
    private static int renderOriginZ;
    private static boolean gpuDirty = true;
    private static boolean instancingFailureLogged;
    private static boolean farOverflowLogged;
    /**
     * Volatile because shader registration and reload write these, and render reads them.
     */
    private static volatile ShaderBindings shaderBindings;
    private static volatile boolean replacementReady;

    private static GpuBatch floatingEmberBatch;
    private static GpuBatch tipEmberBatch;
    private static GpuBatch farFireBatch;

    private VolumetricFireRenderer() {}

    public static VertexFormat getVertexFormat() {
        return FIRE_VERTEX_FORMAT;
    }

    /**
     * With bindings cleared, render returns early until onRegisterShader supplies a new shader.
     */
    public static void clearShaderForReload() {
        replacementReady = false;
        shaderBindings = null;
        invalidateStaticUniformCache();
        requestOwnershipRebuild();
    }

    /**
     * All ten uniforms must resolve and instanced arrays must be supported before replacementReady
     * becomes true. A null shader leaves bindings null, so it fails the check and requests the
     * urgent rebuild.
     */
    public static void onRegisterShader(ShaderInstance registered) {
        invalidateStaticUniformCache();
        ShaderBindings bindings = registered == null ? null : new ShaderBindings(registered,
                registered.getUniform("uCameraPos"), registered.getUniform("uTime"),
                registered.getUniform("uMaxDistance"), registered.getUniform("uFallbackDistance"),
                registered.getUniform("uAnimDistance"), registered.getUniform("uIntensity"),
                registered.getUniform("uHeightMult"), registered.getUniform("uThickness"),
                registered.getUniform("uEmission"), registered.getUniform("uUseDither"));
        boolean bindingsReady = bindings != null
                && bindings.camera != null && bindings.time != null && bindings.maxDistance != null
                && bindings.fallbackDistance != null && bindings.animDistance != null
                && bindings.intensity != null && bindings.height != null
                && bindings.thickness != null && bindings.emission != null && bindings.dither != null;
        shaderBindings = bindings;
        replacementReady = bindingsReady && supportsInstancedAttributes();
        if (replacementReady) requestOwnershipRebuild(); else requestUrgentOwnershipRebuild();
        if (!bindingsReady) LOGGER.error("[Fire] Replacement shader is missing required uniforms; keeping Vanilla fire ownership");
        else if (!replacementReady) LOGGER.error("[Fire] GPU has no instanced-array support; keeping Vanilla fire ownership");
        else LOGGER.info("[Fire] Registered persistent GPU fire shader");
    }

    /**
     * Readiness also depends on RendererCompat, so it can turn false between frames even with a
     * valid shader.
     */
    public static boolean isShaderReady() {
        return replacementReady && RendererCompat.canUseVanillaTerrainPipeline();
    }

    private static void requestOwnershipRebuild() {
        SectionRebuildCoordinator.request(2);
    }

    private static void requestUrgentOwnershipRebuild() {
        SectionRebuildCoordinator.requestUrgent(2);
    }

    /**
     * Works in a fixed order: config and readiness gates, topology rebuild if its inputs changed,
     * GPU upload if dirty, uniform setup, the three draws, then state reset in finally. The pose
     * stack is not used.
     */
    public static void render(PoseStack ignoredPoseStack, float partialTick) {
        FrameConfigCache.refreshEffects();
        if (!FrameConfigCache.volumetricFireEnabled) return;
        if (!isShaderReady()) return;
        Minecraft minecraft = Minecraft.getInstance();
        ShaderBindings bindings = shaderBindings;
        if (minecraft.level == null || minecraft.player == null || bindings == null) return;
        ShaderInstance activeShader = bindings.shader;
        if (!supportsInstancedAttributes()) {
            if (!instancingFailureLogged) {
                instancingFailureLogged = true;
                LOGGER.error("[Fire] GPU has no instanced-array support; replacement fire cannot be drawn");
            }
            return;
        }
        int maxDistance = FrameConfigCache.effectsMaxDistance;
        // Sets the far-card radius from the render distance (at least 2) plus two chunks, in
        // blocks, stretched to the square's diagonal. Render distance 12 gives 14*16 = 224 and
        // ceil(224*1.41421) = 317, unless maxDistance is larger.
        int loadedSquareRadius = (Math.max(2, minecraft.options.renderDistance().get()) + 2) * 16;
        int fallbackDistance = Math.max(maxDistance,
                Mth.ceil(loadedSquareRadius * Mth.SQRT_OF_TWO));
        int bridgeGaps = FrameConfigCache.fireClusterBridging;
        BlockPos playerPos = minecraft.player.blockPosition();
        // Validation can unregister stale entries before the revision is read for the comparison
        // below.
        validateCachedTopology(minecraft.level, System.currentTimeMillis());
        long capturedRevision = FireBlockRegistry.getRevision();
        // Packs the player's chunk coordinates, so crossing a chunk border triggers a rebuild and
        // a new renderOrigin.
        long playerChunk = ChunkPos.asLong(playerPos.getX() >> 4, playerPos.getZ() >> 4);
        if (capturedRevision != lastRegistryRevision || playerChunk != lastPlayerChunk
                || maxDistance != lastBuildRadius || fallbackDistance != lastFallbackRadius || bridgeGaps != lastBridgeGaps) {
            buildClustersFromRegistry(minecraft.level, playerPos, maxDistance, fallbackDistance, bridgeGaps);
            lastRegistryRevision = capturedRevision; lastPlayerChunk = playerChunk;
            lastBuildRadius = maxDistance; lastFallbackRadius = fallbackDistance; lastBridgeGaps = bridgeGaps;
            gpuDirty = true;
        }
        // Checked again because the rebuild can call requestVanillaFallback on overflow, which
        // clears replacementReady.
        if (!isShaderReady()) return;
        if (CACHED_CLUSTERS.isEmpty() && FAR_CANDIDATES.isEmpty()) return;
        int quality = FrameConfigCache.fireQuality;
        int emberCount = FrameConfigCache.fireEmberCount;
        if (quality != uploadedQuality || emberCount != uploadedEmberCount) gpuDirty = true;
        // A failed upload has already requested the fallback, so nothing is drawn this frame.
        if (gpuDirty && !uploadGpuBatches(quality, emberCount, playerPos)) return;
        // Only the card batch gates drawing. Every cluster adds a card, so embers never draw
        // without cards.
        boolean hasFire = (farFireBatch != null && farFireBatch.instanceCount > 0);
        if (!hasFire) return;

        // A non-finite config value takes the default, and finite values are clamped. For example,
        // an intensity of 7 becomes 4 and NaN becomes 1.
        float intensity = finite(FrameConfigCache.fireIntensity, 1.0f, 0.0f, 4.0f);
        float height = finite(FrameConfigCache.fireHeight, 1.0f, 0.05f, 4.0f);
        float thickness = finite(FrameConfigCache.fireThickness, 1.0f, 0.05f, 4.0f);
        float emission = finite(FrameConfigCache.fireEmission, 1.0f, 0.0f, 4.0f);
        float flickerSpeed = finite(FrameConfigCache.fireFlickerSpeed, 1.8f, 0.0f, 10.0f);
        int animDistance = FrameConfigCache.fireAnimDistance;
        boolean useDither = FrameConfigCache.fireRealisticAlpha;
        // Ticks become seconds at 0.05 each, scaled by flicker speed. Tick 200 with partial 0.5
        // and speed 1.8 gives 200.5*0.05*1.8 = 18.045.
        float time = (float) (minecraft.level.getGameTime() + partialTick) * 0.05f * flickerSpeed;
        Vec3 camera = minecraft.gameRenderer.getMainCamera().getPosition();
        long effectsSerial = FrameConfigCache.effectsSnapshotSerial();
        // Distance and look uniforms are sent only when the effects snapshot serial or either
        // distance changes. invalidateStaticUniformCache forces a resend after a shader swap.
        boolean staticUniformsDirty = effectsSerial != uploadedEffectsSerial
                || maxDistance != uploadedUniformMaxDistance
                || fallbackDistance != uploadedUniformFallbackDistance;

        // The previous shader and shader color are captured here and restored in the finally
        // block. Blend, depth and cull are reset to fixed defaults, not to saved values.
        ShaderInstance previousShader = RenderSystem.getShader();
        float[] previousColor = RenderSystem.getShaderColor();
        float previousRed = previousColor[0];
        float previousGreen = previousColor[1];
        float previousBlue = previousColor[2];
        float previousAlpha = previousColor[3];
        RenderSystem.assertOnRenderThread();
        boolean applied = false;
        try {
            RenderSystem.enableBlend();
            // Realistic alpha uses standard alpha blending. Otherwise colour is added as source
            // times its alpha and written alpha is taken from the source, which brightens without
            // darkening.
            if (useDither) RenderSystem.defaultBlendFunc();
            else RenderSystem.blendFuncSeparate(GlStateManager.SourceFactor.SRC_ALPHA,
                    GlStateManager.DestFactor.ONE, GlStateManager.SourceFactor.ONE,
                    GlStateManager.DestFactor.ZERO);
            RenderSystem.enableDepthTest();
            RenderSystem.disableCull();
            // The depth test stays on but depth writes are off, so cards don't hide each other.
            // This is why instances are sorted farthest first before upload.
            RenderSystem.depthMask(false);
            RenderSystem.setShaderColor(1.0f, 1.0f, 1.0f, 1.0f);
            activeShader.setDefaultUniforms(VertexFormat.Mode.TRIANGLES,
                    RenderSystem.getModelViewMatrix(), RenderSystem.getProjectionMatrix(), minecraft.getWindow());
            set(bindings.camera, (float) (camera.x - renderOriginX), (float) camera.y, (float) (camera.z - renderOriginZ));
            set(bindings.time, time);
            if (staticUniformsDirty) {
                set(bindings.maxDistance, maxDistance); set(bindings.fallbackDistance, fallbackDistance);
                set(bindings.animDistance, animDistance); set(bindings.intensity, intensity);
                set(bindings.height, height); set(bindings.thickness, thickness);
                set(bindings.emission, emission); bindings.dither.set(useDither ? 1 : 0);
                uploadedEffectsSerial = effectsSerial; uploadedUniformMaxDistance = maxDistance;
                uploadedUniformFallbackDistance = fallbackDistance;
            }
            activeShader.apply();
            applied = true;
            // Cards are drawn first, then floating embers, then tip embers. Each draw skips itself
            // when empty.
            farFireBatch.draw(); floatingEmberBatch.draw(); tipEmberBatch.draw();
        } catch (RuntimeException ex) {
            LOGGER.error("[Fire] Persistent GPU fire render failed", ex);
            requestVanillaFallback();
        } finally {
            // The nested finally resets the bindings and state even when shader clear throws.
            try {
                if (applied) activeShader.clear();
            } finally {
            // Unbinds the VAO and array buffer that GpuBatch.draw left bound.
            GL30C.glBindVertexArray(0); GL15C.glBindBuffer(GL15C.GL_ARRAY_BUFFER, 0);
            RenderSystem.defaultBlendFunc(); RenderSystem.depthMask(true);
            RenderSystem.enableDepthTest(); RenderSystem.enableCull(); RenderSystem.disableBlend();
            RenderSystem.setShaderColor(previousRed, previousGreen, previousBlue, previousAlpha);
            // A null previous shader is left unchanged.
            if (previousShader != null) RenderSystem.setShader(() -> previousShader);
            }
        }
    }

    /**
     * The null checks let these setters tolerate a missing uniform.
     */
    private static void set(Uniform uniform, float value) { if (uniform != null) uniform.set(value); }
    private static void set(Uniform uniform, float x, float y, float z) { if (uniform != null) uniform.set(x, y, z); }
    /**
     * Returns fallback for NaN or infinity, otherwise value clamped to [min, max].
     */
    private static float finite(float value, float fallback, float min, float max) {
        return Float.isFinite(value) ? Mth.clamp(value, min, max) : fallback;
    }

    /**
     * Resets to sentinels so the next render resends the static uniforms.
     */
    private static void invalidateStaticUniformCache() {
        uploadedEffectsSerial = Long.MIN_VALUE;
        uploadedUniformMaxDistance = Integer.MIN_VALUE;
        uploadedUniformFallbackDistance = Integer.MIN_VALUE;
    }

    /**
     * Rebuilds CACHED_CLUSTERS from registered fires near center and FAR_CANDIDATES from those
     * within fallbackRadius, dropping registry entries whose block no longer matches. On overflow
     * it leaves both lists empty and requests the fallback.
     */
    private static void buildClustersFromRegistry(Level level, BlockPos center, int radius,
            int fallbackRadius, int bridgeGaps) {
        CACHED_CLUSTERS.clear(); VISITED.clear();
        FireBlockRegistry.collectPositionsInRange(center, radius, CANDIDATES);
        sortCenterX = center.getX(); sortCenterZ = center.getZ();
        // Sorting nearest first means the 32-cluster cap keeps the closest fires.
        CANDIDATES.sort(NEAREST_FIRST);
        int radiusSq = radius * radius;
        int centerX = center.getX(); int centerY = center.getY(); int centerZ = center.getZ();
        for (BlockPos firePos : CANDIDATES) {
            if (CACHED_CLUSTERS.size() >= MAX_CLUSTERS) break;
            if (VISITED.contains(firePos)) continue;
            int dx = firePos.getX() - centerX; int dz = firePos.getZ() - centerZ;
            // Applies a circular horizontal radius and a 24-block vertical band. With radius 64,
            // dx=40 and dz=50 give 4100 > 4096, so the fire is skipped.
            if (dx * dx + dz * dz > radiusSq || Math.abs(firePos.getY() - centerY) > 24) continue;
            FireBlockRegistry.FireData data = FireBlockRegistry.getFireData(firePos);
            if (data == null) continue;
            boolean soul = data.isSoulFire(); BlockState state = level.getBlockState(firePos);
            // A registry entry whose block is no longer the recorded fire type is removed and
            // skipped.
            if ((soul && !state.is(Blocks.SOUL_FIRE)) || (!soul && !state.is(Blocks.FIRE))) {
                FireBlockRegistry.unregister(firePos, data); continue;
            }
            // floodFill adds every cluster member to VISITED, so later candidates inside it are
            // skipped at the VISITED check.
            FireCluster cluster = floodFill(level, firePos, soul, bridgeGaps);
            if (cluster != null) CACHED_CLUSTERS.add(cluster);
        }
        // Sorts clusters farthest first (b before a), which gives back-to-front order.
        CACHED_CLUSTERS.sort((a, b) -> Double.compare(
                horizontalDistanceSq(b.centerX, b.centerZ, centerX, centerZ),
                horizontalDistanceSq(a.centerX, a.centerZ, centerX, centerZ)));
        // Includes near fires too. Stale entries are removed in a backward loop, so each removal
        // only shifts indices already checked.
        FireBlockRegistry.collectPositionsInRange(center, fallbackRadius, FAR_CANDIDATES);
        for (int index = FAR_CANDIDATES.size() - 1; index >= 0; index--) {
            BlockPos firePos = FAR_CANDIDATES.get(index);
            FireBlockRegistry.FireData data = FireBlockRegistry.getFireData(firePos);
            if (data == null) { FAR_CANDIDATES.remove(index); continue; }
            BlockState state = level.getBlockState(firePos);
            if ((data.isSoulFire() && !state.is(Blocks.SOUL_FIRE))
                    || (!data.isSoulFire() && !state.is(Blocks.FIRE))) {
                FireBlockRegistry.unregister(firePos, data);
                FAR_CANDIDATES.remove(index);
            }
        }
        // The error is logged once per overflow episode, and the flag is re-armed once the count
        // fits again.
        if (FAR_CANDIDATES.size() > MAX_FAR_INSTANCES) {
            if (!farOverflowLogged) {
                farOverflowLogged = true;
                LOGGER.error("[Fire] {} visible fire blocks exceed the safe GPU-card cap {}; restoring Vanilla rendering instead of hiding fire",
                        FAR_CANDIDATES.size(), MAX_FAR_INSTANCES);
            }
            CACHED_CLUSTERS.clear(); FAR_CANDIDATES.clear();
            requestVanillaFallback();
            return;
        } else {
            farOverflowLogged = false;
            // Reversed so the farthest fires come first.
            FAR_CANDIDATES.sort(NEAREST_FIRST.reversed());
        }
        // Logs only when the cluster count changes, to avoid a line every rebuild.
        if (CACHED_CLUSTERS.size() != lastLoggedClusterCount) {
            lastLoggedClusterCount = CACHED_CLUSTERS.size();
            LOGGER.info("[Fire] back-to-front topology: registry={}, heroClusters={}, visibleSources={}",
                    FireBlockRegistry.getCount(), CACHED_CLUSTERS.size(), FAR_CANDIDATES.size());
        }
    }

    private static double horizontalDistanceSq(double x, double z, double centerX, double centerZ) {
        double dx = x - centerX;
        double dz = z - centerZ;
        return dx * dx + dz * dz;
    }

    /**
     * Every 500 ms, checks each position in the cached clusters against the world and unregisters
     * mismatched entries. The clusters themselves are left unchanged here.
     */
    private static void validateCachedTopology(Level level, long now) {
        // The timestamp is not advanced while there are no clusters, so checking resumes at once
        // when clusters appear.
        if (now - lastValidationTime < 500L || CACHED_CLUSTERS.isEmpty()) return;
        lastValidationTime = now;
        for (FireCluster cluster : CACHED_CLUSTERS) for (BlockPos pos : cluster.positions) {
            FireBlockRegistry.FireData data = FireBlockRegistry.getFireData(pos);
            if (data == null) continue;
            BlockState state = level.getBlockState(pos);
            if ((data.isSoulFire() && !state.is(Blocks.SOUL_FIRE)) || (!data.isSoulFire() && !state.is(Blocks.FIRE))) {
                FireBlockRegistry.unregister(pos, data);
            }
        }
    }

    /**
     * Depth-first fill from start over same-type fire via an explicit LIFO stack. It visits four
     * horizontal neighbours, above, below, and bridged targets, and tracks the bounding box and
     * whether any member is floor-attached. The seed is the start position's hash.
     */
    private static FireCluster floodFill(Level level, BlockPos start, boolean soul, int bridgeGaps) {
        FLOOD_POSITIONS.clear(); FLOOD_STACK.clear(); FLOOD_STACK.add(start);
        int minX = start.getX(); int maxX = minX; int minY = start.getY(); int maxY = minY;
        int minZ = start.getZ(); int maxZ = minZ; boolean hasFloor = false;
        // Growth stops at 64 blocks. Positions still on the stack are not marked visited, so they
        // can start another cluster later in the candidate loop.
        while (!FLOOD_STACK.isEmpty() && FLOOD_POSITIONS.size() < 64) {
            BlockPos pos = FLOOD_STACK.remove(FLOOD_STACK.size() - 1);
            if (VISITED.contains(pos)) continue;
            BlockState state = level.getBlockState(pos);
            // Positions that fail the check are not added to VISITED, so another path can reach
            // them again.
            if (!(soul ? state.is(Blocks.SOUL_FIRE) : state.is(Blocks.FIRE))) continue;
            VISITED.add(pos);
            FLOOD_POSITIONS.add(pos); if (hasFloorAttachment(level, pos)) hasFloor = true;
            minX = Math.min(minX, pos.getX()); maxX = Math.max(maxX, pos.getX());
            minY = Math.min(minY, pos.getY()); maxY = Math.max(maxY, pos.getY());
            minZ = Math.min(minZ, pos.getZ()); maxZ = Math.max(maxZ, pos.getZ());

            for (Direction direction : Direction.Plane.HORIZONTAL) {
                BlockPos neighbor = pos.relative(direction);
                if (!VISITED.contains(neighbor)) FLOOD_STACK.add(neighbor);

                // Join fires separated by up to bridgeGaps air blocks in a straight line.
                for (int gap = 1; gap <= bridgeGaps; gap++) {
                    // With bridgeGaps 2, fire at x=0, air at x=1 and fire at x=2: gap 1 finds air
                    // at x=1 and pushes x=2. Gap 2 finds fire at x=2, not air, and stops.
                    BlockPos between = pos.relative(direction, gap);
                    if (!level.getBlockState(between).isAir()) break;
                    BlockPos target = pos.relative(direction, gap + 1);
                    BlockState targetState = level.getBlockState(target);
                    boolean targetMatches = soul ? targetState.is(Blocks.SOUL_FIRE) : targetState.is(Blocks.FIRE);
                    if (targetMatches && !VISITED.contains(target)) FLOOD_STACK.add(target);
                }
            }
            // Vertical neighbours are pushed without checks. The visited and block-type filters
            // run when they are popped.
            FLOOD_STACK.add(pos.above()); FLOOD_STACK.add(pos.below());
        }
        // The result is null when start was already visited or is not the expected fire type.
        if (FLOOD_POSITIONS.isEmpty()) return null;
        return new FireCluster(new ArrayList<>(FLOOD_POSITIONS), minX, maxX, minY, maxY, minZ, maxZ,
                start.hashCode(), soul, hasFloor);
    }

    // True when a solid block lies below, or when no solid block touches the sides or the top.
    private static boolean hasFloorAttachment(Level level, BlockPos firePos) {
        // Below is checked first, so a solid block underneath wins even when walls or a ceiling
        // also touch the fire.
        NEIGHBOR_POS.set(firePos.getX(), firePos.getY() - 1, firePos.getZ());
        if (isSolidForFire(level.getBlockState(NEIGHBOR_POS))) return true;
        NEIGHBOR_POS.set(firePos.getX(), firePos.getY(), firePos.getZ() - 1);
        if (isSolidForFire(level.getBlockState(NEIGHBOR_POS))) return false;
        NEIGHBOR_POS.set(firePos.getX(), firePos.getY(), firePos.getZ() + 1);
        if (isSolidForFire(level.getBlockState(NEIGHBOR_POS))) return false;
        NEIGHBOR_POS.set(firePos.getX() - 1, firePos.getY(), firePos.getZ());
        if (isSolidForFire(level.getBlockState(NEIGHBOR_POS))) return false;
        NEIGHBOR_POS.set(firePos.getX() + 1, firePos.getY(), firePos.getZ());
        if (isSolidForFire(level.getBlockState(NEIGHBOR_POS))) return false;
        NEIGHBOR_POS.set(firePos.getX(), firePos.getY() + 1, firePos.getZ());
        return !isSolidForFire(level.getBlockState(NEIGHBOR_POS));
    }

    /**
     * Any block that is neither air nor fire counts, whatever its shape.
     */
    private static boolean isSolidForFire(BlockState state) {
        return !state.isAir() && !state.is(Blocks.FIRE) && !state.is(Blocks.SOUL_FIRE);
    }

    /**
     * Creates the three batches on first use and sets renderOrigin. It builds floating and tip
     * ember instances for floor-attached clusters, and cards for clusters and for far fires
     * outside them. Cards are sorted farthest first, then all three buffers are uploaded.
     */
    private static boolean uploadGpuBatches(int quality, int maxTipEmbers, BlockPos playerPos) {
        RenderSystem.assertOnRenderThread();
        boolean cardMeshChanged = farFireBatch == null;
        boolean emberMeshChanged = floatingEmberBatch == null;
        if (farFireBatch == null) {
            floatingEmberBatch = new GpuBatch(); tipEmberBatch = new GpuBatch(); farFireBatch = new GpuBatch();
        }
        // Rounds down to a multiple of 16. For example, x = -5 gives -5>>4 = -1, then -1<<4 = -16.
        renderOriginX = playerPos.getX() >> 4 << 4;
        renderOriginZ = playerPos.getZ() >> 4 << 4;
        // Capacities are only estimates; FloatArrayBuilder grows past them.
        FloatArrayBuilder floating = new FloatArrayBuilder(CACHED_CLUSTERS.size() * INSTANCE_FLOATS * 12);
        FloatArrayBuilder tips = new FloatArrayBuilder(CACHED_CLUSTERS.size() * INSTANCE_FLOATS * 6);
        FloatArrayBuilder fireCards = new FloatArrayBuilder((FAR_CANDIDATES.size() + CACHED_CLUSTERS.size()) * INSTANCE_FLOATS);
        CARD_INSTANCES.clear();

        for (FireCluster cluster : CACHED_CLUSTERS) {
            float soul = cluster.soul ? 1.0f : 0.0f; float clusterSeed = compactSeed(cluster.seed);
            float sizeX = cluster.maxX - cluster.minX + 1.0f; float sizeZ = cluster.maxZ - cluster.minZ + 1.0f;
            // countGrowth is 0 for one block, 1 for four and 2 for nine. Nine flat blocks give
            // clusterAmount 1 after clamping and baseHeight 1 + min(0.84, 1.1) = 1.84, plus 0.55
            // per block of vertical span.
            float countGrowth = Mth.sqrt((float) cluster.blockCount) - 1.0f;
            float clusterAmount = Mth.clamp(countGrowth * 0.85f, 0.0f, 1.0f);
            float verticalSpan = (float) (cluster.maxY - cluster.minY);
            float baseHeight = 1.0f + Math.min(countGrowth * 0.42f, 1.1f) + verticalSpan * 0.55f;
            // Subtracts a single block's diagonal so one block gives width 1. A 3x3 footprint
            // gives sqrt(18) - 1.414 = 2.83, times 1.1, plus 1, for about 4.11.
            float diagonalExcess = Math.max(0.0f, Mth.sqrt(sizeX * sizeX + sizeZ * sizeZ) - Mth.SQRT_OF_TWO);
            float cardWidth = 1.0f + diagonalExcess * 1.1f;
            CARD_INSTANCES.add(new FireCard((float) cluster.centerX, cluster.minY, (float) cluster.centerZ,
                    cardWidth, baseHeight, Math.max(sizeX, sizeZ), cluster.blockCount,
                    clusterSeed, soul, clusterAmount));
            if (cluster.hasFloor && maxTipEmbers > 0) {
                // For quality 2 and 5 blocks: (2+2)*min(6,4) = 16, under the 24 cap, then limited
                // by maxTipEmbers. That parameter caps both ember kinds.
                int floatingCount = Math.min(maxTipEmbers, Math.min((quality + 2) * Math.min(cluster.blockCount + 1, 4), 24));
                // The loop index goes in the auxiliary slot, which is all that tells apart the
                // instances of one cluster.
                for (int index = 0; index < floatingCount; index++) addInstance(floating,
                        (float) cluster.centerX, cluster.minY, (float) cluster.centerZ,
                        sizeX * 0.45f, baseHeight, sizeZ * 0.45f, cluster.blockCount,
                        clusterSeed, soul, KIND_FLOATING_EMBER, index);
                int tipCount = Math.min(cluster.blockCount + 3, maxTipEmbers);
                for (int index = 0; index < tipCount; index++) addInstance(tips,
                        (float) cluster.centerX, cluster.minY, (float) cluster.centerZ,
                        0.0f, baseHeight, 0.0f, cluster.blockCount, clusterSeed, soul,
                        KIND_TIP_EMBER, index);
            }
        }

        for (BlockPos firePos : FAR_CANDIDATES) {
            // VISITED still holds the positions of the last cluster build, so fires drawn as part
            // of a cluster are skipped.
            if (VISITED.contains(firePos)) continue;
            FireBlockRegistry.FireData data = FireBlockRegistry.getFireData(firePos);
            if (data == null) continue;
            float seed = compactSeed(firePos.hashCode());
            // A lone fire becomes a unit card centred on its block, with block count 1 and
            // clusterAmount 0.
            CARD_INSTANCES.add(new FireCard(firePos.getX() + 0.5f, firePos.getY(), firePos.getZ() + 0.5f,
                    1f, 1f, 1f, 1f, seed, data.isSoulFire() ? 1 : 0, 0f));
        }

        int playerX = playerPos.getX(); int playerZ = playerPos.getZ();
        // Cluster and single cards are merged and sorted farthest first, because depth writes are
        // off while drawing.
        CARD_INSTANCES.sort((a, b) -> Double.compare(
                horizontalDistanceSq(b.originX, b.originZ, playerX, playerZ),
                horizontalDistanceSq(a.originX, a.originZ, playerX, playerZ)));
        for (FireCard card : CARD_INSTANCES) addInstance(fireCards, card.originX, card.originY,
                card.originZ, card.width, card.height, card.depth, card.blockCount,
                card.seed, card.soul, KIND_FAR_BILLBOARD, card.clusterAmount);

        try {
            // A mesh is passed only when the batch is new. Null keeps the vertex buffer already on
            // the GPU.
            farFireBatch.upload(cardMeshChanged ? buildFarFireMesh() : null, fireCards.toArray());
            floatingEmberBatch.upload(emberMeshChanged ? buildFloatingEmberMesh() : null, floating.toArray());
            tipEmberBatch.upload(emberMeshChanged ? buildTipEmberMesh() : null, tips.toArray());
            // The uploaded settings are recorded, and the dirty flag cleared, only after all three
            // uploads succeed.
            uploadedQuality = quality; uploadedEmberCount = maxTipEmbers; gpuDirty = false;
            return true;
        } catch (RuntimeException ex) {
            // The data stays dirty, so a later render after the shader becomes ready again retries
            // the upload.
            gpuDirty = true;
            LOGGER.error("[Fire] Failed to upload persistent fire topology", ex);
            requestVanillaFallback();
            return false;
        }
    }

    /**
     * Stops replacement drawing and asks for an urgent rebuild.
     */
    private static void requestVanillaFallback() {
        replacementReady = false;
        requestUrgentOwnershipRebuild();
    }

    /**
     * Writes the 11 floats in attribute order, with X/Z relative to renderOrigin. renderOrigin
     * only changes inside uploadGpuBatches, and this method is only called there, so stored
     * instances and the camera uniform share one origin.
     */
    private static void addInstance(FloatArrayBuilder target,
                                   float originX, float originY, float originZ,
                                   float shapeX, float shapeY, float shapeZ,
                                   float blockCount, float seed, float soul,
                                   float kind, float auxiliary) {
        target.add(originX - renderOriginX); target.add(originY); target.add(originZ - renderOriginZ);
        target.add(shapeX); target.add(shapeY); target.add(shapeZ);
        target.add(blockCount); target.add(seed); target.add(soul); target.add(kind); target.add(auxiliary);
    }

    /**
     * XORs the high 16 bits into the low 16 and keeps only those, so the value fits exactly in a
     * float. For example, 0x00010002 becomes 0x00010002 ^ 0x1 = 3.
     */
    private static float compactSeed(int seed) { return (seed ^ (seed >>> 16)) & 0xFFFF; }

    /**
     * Twelve vertices, four triangles: a diamond in the XY plane (top 1, bottom -0.5) crossed with
     * the same diamond in the ZY plane.
     */
    private static float[] buildFloatingEmberMesh() {
        return new float[] { -1f, 0f, 0f, 1f, 0f, 0f, 0f, 1f, 0f,
                1f, 0f, 0f, -1f, 0f, 0f, 0f, -0.5f, 0f,
                0f, 0f, -1f, 0f, 0f, 1f, 0f, 1f, 0f,
                0f, 0f, 1f, 0f, 0f, -1f, 0f, -0.5f, 0f };
    }

    /**
     * Two crossed upright triangles, 2 wide and 1.5 tall.
     */
    private static float[] buildTipEmberMesh() {
        return new float[] { -1f, 0f, 0f, 1f, 0f, 0f, 0f, 1.5f, 0f,
                0f, 0f, -1f, 0f, 0f, 1f, 0f, 1.5f, 0f };
    }

    /**
     * A unit quad, 1 wide centred on X and spanning Y 0 to 1, made of two triangles.
     */
    private static float[] buildFarFireMesh() {
        return new float[] { -0.5f, 0f, 0f, 0.5f, 0f, 0f, 0.5f, 1f, 0f,
                -0.5f, 0f, 0f, 0.5f, 1f, 0f, -0.5f, 1f, 0f };
    }

    /**
     * Instanced attributes require OpenGL 3.3 or the ARB_instanced_arrays extension, the same two
     * paths setVertexAttribDivisor chooses between.
     */
    private static boolean supportsInstancedAttributes() {
        GLCapabilities capabilities = GL.getCapabilities();
        return capabilities.OpenGL33 || capabilities.GL_ARB_instanced_arrays;
    }

    private static void setVertexAttribDivisor(int index, int divisor) {
        GLCapabilities capabilities = GL.getCapabilities();
        if (capabilities.OpenGL33) GL33C.glVertexAttribDivisor(index, divisor);
        else ARBInstancedArrays.glVertexAttribDivisorARB(index, divisor);
    }

    /**
     * invalidateTopology keeps the fire registry; cleanup also clears it.
     */
    public static void invalidateTopology() { resetTopology(false); }
    public static void cleanup() { resetTopology(true); }

    private static void resetTopology(boolean clearWorldData) {
        CACHED_CLUSTERS.clear(); CARD_INSTANCES.clear(); CANDIDATES.clear();
        FAR_CANDIDATES.clear(); VISITED.clear(); FLOOD_POSITIONS.clear();
        FLOOD_STACK.clear();
        if (clearWorldData) FireBlockRegistry.clear();
        lastRegistryRevision = -1L; lastPlayerChunk = Long.MIN_VALUE;
        lastBuildRadius = -1; lastFallbackRadius = -1; lastBridgeGaps = -1;
        lastValidationTime = 0L; lastLoggedClusterCount = -1;
        uploadedQuality = -1; uploadedEmberCount = -1;
        invalidateStaticUniformCache();
        gpuDirty = true; instancingFailureLogged = false; farOverflowLogged = false;
        // The fields are nulled first so the next upload creates fresh batches. GL deletes run
        // immediately on the render thread, and are otherwise queued through recordRenderCall.
        GpuBatch oldFloating = floatingEmberBatch; GpuBatch oldTip = tipEmberBatch; GpuBatch oldFar = farFireBatch;
        floatingEmberBatch = null; tipEmberBatch = null; farFireBatch = null;
        Runnable close = () -> { if (oldFloating != null) oldFloating.close(); if (oldTip != null) oldTip.close(); if (oldFar != null) oldFar.close(); };
        if (RenderSystem.isOnRenderThread()) close.run(); else RenderSystem.recordRenderCall(close::run);
    }

    /**
     * A flood-filled group of same-type fire. The center is the middle of the block bounding box:
     * minX 2 and maxX 4 give (2+4+1)*0.5 = 3.5.
     */
    private static final class FireCluster {
        private final List<BlockPos> positions; private final int minX; private final int maxX;
        private final int minY; private final int maxY; private final int minZ; private final int maxZ;
        private final double centerX; private final double centerZ; private final int blockCount;
        private final int seed; private final boolean soul; private final boolean hasFloor;
        private FireCluster(List<BlockPos> positions, int minX, int maxX, int minY, int maxY, int minZ, int maxZ,
                int seed, boolean soul, boolean hasFloor) {
            this.positions=positions; this.minX=minX; this.maxX=maxX; this.minY=minY; this.maxY=maxY;
            this.minZ=minZ; this.maxZ=maxZ; centerX=(minX+maxX+1)*0.5; centerZ=(minZ+maxZ+1)*0.5;
            blockCount=positions.size(); this.seed=seed; this.soul=soul; this.hasFloor=hasFloor;
        }
    }

    /**
     * Holds the shader and its uniforms together, so render reads one consistent set from the
     * volatile field.
     */
    private record ShaderBindings(ShaderInstance shader, Uniform camera, Uniform time, Uniform maxDistance,
                                  Uniform fallbackDistance,
                                  Uniform animDistance, Uniform intensity, Uniform height, Uniform thickness,
                                  Uniform emission, Uniform dither) {}

    /**
     * One VAO that pairs a per-vertex mesh buffer with a per-instance buffer, drawn with
     * glDrawArraysInstanced.
     */
    private static final class GpuBatch {
        private int vao; private int vertexVbo; private int instanceVbo;
        private int vertexCount; private int instanceCount;
        private void upload(float[] mesh, float[] instances) {
            // The previous VAO and array buffer bindings are read and restored in finally, so an
            // upload does not change the bindings other rendering sees.
            int previousVao = GL11C.glGetInteger(GL30C.GL_VERTEX_ARRAY_BINDING);
            int previousArray = GL11C.glGetInteger(GL15C.GL_ARRAY_BUFFER_BINDING);
            try { if (vao == 0) { vao=GL30C.glGenVertexArrays(); vertexVbo=GL15C.glGenBuffers(); instanceVbo=GL15C.glGenBuffers(); }
                GL30C.glBindVertexArray(vao); GL15C.glBindBuffer(GL15C.GL_ARRAY_BUFFER, vertexVbo);
                // vertexCount is floats/3. The far mesh's 18 floats give 6 vertices.
                if (mesh != null) { uploadFloats(mesh, GL15C.GL_STATIC_DRAW); vertexCount=mesh.length/3; }
                // Attribute 0 advances per vertex (divisor 0); attributes 1 to 3 advance per
                // instance (divisor 1).
                GL20C.glEnableVertexAttribArray(0); GL20C.glVertexAttribPointer(0,3,GL11C.GL_FLOAT,false,3*Float.BYTES,0L); setVertexAttribDivisor(0,0);
                // The instance buffer is replaced on every upload. instanceCount is floats/11,
                // e.g. 440 floats give 40 instances.
                GL15C.glBindBuffer(GL15C.GL_ARRAY_BUFFER, instanceVbo); uploadFloats(instances, GL15C.GL_STATIC_DRAW); instanceCount=instances.length/INSTANCE_FLOATS;
                GL20C.glEnableVertexAttribArray(1); GL20C.glVertexAttribPointer(1,3,GL11C.GL_FLOAT,false,INSTANCE_STRIDE,0L); setVertexAttribDivisor(1,1);
                GL20C.glEnableVertexAttribArray(2); GL20C.glVertexAttribPointer(2,4,GL11C.GL_FLOAT,false,INSTANCE_STRIDE,3L*Float.BYTES); setVertexAttribDivisor(2,1);
                GL20C.glEnableVertexAttribArray(3); GL20C.glVertexAttribPointer(3,4,GL11C.GL_FLOAT,false,INSTANCE_STRIDE,7L*Float.BYTES); setVertexAttribDivisor(3,1);
            } finally {
                GL30C.glBindVertexArray(previousVao);
                GL15C.glBindBuffer(GL15C.GL_ARRAY_BUFFER, previousArray);
            }
        }
        private static void uploadFloats(float[] values, int usage) {
            // An empty array allocates a zero-size buffer, so instanceCount becomes 0 and draw
            // skips this batch.
            if (values.length == 0) { GL15C.glBufferData(GL15C.GL_ARRAY_BUFFER, 0L, usage); return; }
            // The off-heap buffer is freed in finally, even when glBufferData throws.
            FloatBuffer buffer = MemoryUtil.memAllocFloat(values.length);
            try { buffer.put(values).flip(); GL15C.glBufferData(GL15C.GL_ARRAY_BUFFER, buffer, usage); }
            finally { MemoryUtil.memFree(buffer); }
        }
        /**
         * Skips batches that were never uploaded, have no mesh or have no instances.
         */
        private void draw() { if (vao!=0&&vertexCount!=0&&instanceCount!=0){GL30C.glBindVertexArray(vao);GL31C.glDrawArraysInstanced(GL11C.GL_TRIANGLES,0,vertexCount,instanceCount);} }
        /**
         * Zeroing the ids and counts makes a closed batch draw nothing and lets close run again
         * harmlessly.
         */
        private void close(){ if(vao!=0)GL30C.glDeleteVertexArrays(vao); if(vertexVbo!=0)GL15C.glDeleteBuffers(vertexVbo); if(instanceVbo!=0)GL15C.glDeleteBuffers(instanceVbo); vao=0; vertexVbo=0; instanceVbo=0; vertexCount=0; instanceCount=0; }
    }
    private static final class FloatArrayBuilder {
        private float[] values; private int size;
        /**
         * A minimum capacity of 16 keeps doubling from ever starting at zero.
         */
        private FloatArrayBuilder(int initialCapacity) {
            values = new float[Math.max(16, initialCapacity)];
        }
        private void add(float value) {
            if (size == values.length) {
                float[] grown = new float[values.length << 1];
                System.arraycopy(values, 0, grown, 0, values.length);
                values = grown;
            }
            values[size++] = value;
        }
        /**
         * Trims to the filled size, because uploadFloats and instanceCount use the array length.
         */
        private float[] toArray() {
            float[] result = new float[size];
            System.arraycopy(values, 0, result, 0, size);
            return result;
        }
    }
    /**
     * A card before upload: origin, width/height/depth, block count, seed, soul flag and
     * clusterAmount, kept so cards can be sorted by horizontal distance before they are written.
     */
    private record FireCard(float originX, float originY, float originZ, float width, float height, float depth,
                            float blockCount, float seed, float soul, float clusterAmount) {}
}
