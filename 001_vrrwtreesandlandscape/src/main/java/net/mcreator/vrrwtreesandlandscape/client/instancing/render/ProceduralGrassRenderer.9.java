package net.mcreator.vrrwtreesandlandscape.client.instancing.render;

import com.mojang.blaze3d.systems.RenderSystem;

import it.unimi.dsi.fastutil.longs.Long2ByteOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayFIFOQueue;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import net.mcreator.vrrwtreesandlandscape.client.instancing.debug.ProfilerCounters;
import net.minecraft.client.Minecraft;
import net.minecraft.core.QuartPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;
import org.lwjgl.opengl.ARBInstancedArrays;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL15C;
import org.lwjgl.opengl.GL20C;
import org.lwjgl.opengl.GL30C;
import org.lwjgl.opengl.GL33C;
import org.lwjgl.opengl.GLCapabilities;
import org.lwjgl.system.MemoryUtil;

public final class ProceduralGrassRenderer {

    private static final ResourceLocation GRASS_TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "vrrw_trees_and_landscape", "textures/effect/grass_billboard.png");
    private static final Long2ObjectOpenHashMap<GrassChunkEntry> CHUNK_CACHE = new Long2ObjectOpenHashMap<>();
    private static final LongArrayFIFOQueue SCAN_QUEUE = new LongArrayFIFOQueue();
    private static final LongArrayFIFOQueue SURFACE_RETRY_QUEUE = new LongArrayFIFOQueue();
    private static final LongArrayFIFOQueue ENTERING_CHUNK_QUEUE = new LongArrayFIFOQueue();
    private static final LongArrayFIFOQueue SURFACE_POST_FRAME_RETRY_QUEUE = new LongArrayFIFOQueue();
    private static final LongArrayFIFOQueue SURFACE_VISIBLE_RETRY_QUEUE = new LongArrayFIFOQueue();
    private static final LongArrayFIFOQueue SURFACE_UPGRADE_QUEUE = new LongArrayFIFOQueue();
    private static final LongOpenHashSet SURFACE_RETRY_KEYS = new LongOpenHashSet();
    private static final LongOpenHashSet SURFACE_URGENT_RETRY_KEYS = new LongOpenHashSet();
    private static final LongOpenHashSet SURFACE_VISIBLE_RETRY_KEYS = new LongOpenHashSet();
    private static final LongOpenHashSet ENTERING_CHUNK_KEYS = new LongOpenHashSet();
    private static final LongOpenHashSet QUEUED_CHUNKS = new LongOpenHashSet();
    private static final LongOpenHashSet FRAME_VISITED_QUEUE_KEYS = new LongOpenHashSet();
    private static final LongOpenHashSet PENDING_CHUNK_KEYS = new LongOpenHashSet();
    private static final Long2ByteOpenHashMap SURFACE_DEFER_COUNTS = new Long2ByteOpenHashMap();
    private static final Long2ByteOpenHashMap SCAN_FAILURE_COUNTS = new Long2ByteOpenHashMap();
    private static final Long2LongOpenHashMap SCAN_FAILURE_VERSIONS = new Long2LongOpenHashMap();
    private static final LongOpenHashSet RELIGHT_CHUNK_KEYS = new LongOpenHashSet();
    private static final ArrayDeque<Integer> FREE_GPU_SLOTS = new ArrayDeque<>();
    private static final List<ArrayDeque<Integer>> RETIRED_GPU_SLOTS = List.of(new ArrayDeque<>(),
            new ArrayDeque<>(), new ArrayDeque<>());
    private static final List<GrassChunkEntry> VISIBLE_CHUNKS = new ArrayList<>();
    private static final ArrayDeque<GrassChunkEntry> SURFACE_WATCH_QUEUE = new ArrayDeque<>();
    private static int surfaceWatchCount;
    private static int retryFairnessFrame;
    private static long observedSurfaceChangeEpoch = Long.MIN_VALUE;
    private static boolean processingScanQueue;
    private static boolean grassResourcesActive;
    private static boolean scanFailureLogged;
    private static Level cachedLevel;
    private static int lastCamChunkX = Integer.MIN_VALUE;
    private static int lastCamChunkZ = Integer.MIN_VALUE;
    private static int lastChunkRadius = -1;
    private static int lastViewDistanceSq = -1;
    private static boolean desiredSetDirty = true;
    private static int vao;
    private static int quadVbo;
    private static int instanceVbo;
    private static final int[] indirectBuffers = new int[3];
    private static int indirectBufferCursor;
    private static ByteBuffer uploadStaging;
    private static IntBuffer indirectStaging;
    private static int nextGpuSlot;
    private static int retiredSlotCursor;

    private static int residentInstanceCount;
    private static int cachedSurfaceChunkCount;
    private static int cachedFallbackChunkCount;
    private static int cachedMixedChunkCount;
    private static int lastLoggedInstances = -1;
    private static int lastPlaneDivisor = -1;
    private static boolean drawPathLogged;
    private static long lastScannedAtlasLayoutSerial = Long.MIN_VALUE;
    private static long lastScannedProfileGeneration = Long.MIN_VALUE;
    private static long lastScanConfigSerial = Long.MIN_VALUE;
    private static GrassChunkEntry[] SORTED_RESIDENT = new GrassChunkEntry[1024];
    private static int sortedResidentCount;
    private static boolean sortedResidentDirty = true;
    private static double sortedResidentReferenceX;
    private static double sortedResidentReferenceZ;
    private static int preparedVisibleInstanceCount;
    private static int sortedResidentCamBlockX = Integer.MIN_VALUE;
    private static int sortedResidentCamBlockZ = Integer.MIN_VALUE;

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

    private static int calculatePhysicalPlanes(ShaderBindings bindings) {
        int requested = Mth.clamp(FrameConfigCache.grassBladesPerBlock, 1, 3);
        int denseExtra = FrameConfigCache.grassDensity >= 2 ? 1 : 0;
        int legacyMaximum = Math.min(3, requested + denseExtra);

        if (!bindings.amountCapable()) {
            return legacyMaximum;
        }
        return Mth.clamp(
                (int) Math.ceil(legacyMaximum * FrameConfigCache.grassAmountMultiplier), 1, 15);
    }

    private static boolean supportsInstancing() {
        GLCapabilities caps = GL.getCapabilities();
        return caps.OpenGL33 || caps.GL_ARB_instanced_arrays;
    }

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

    private static boolean isInsideCurrentWindow(int chunkX, int chunkZ) {
        return lastChunkRadius >= 0
                && Math.abs(chunkX - lastCamChunkX) <= lastChunkRadius
                && Math.abs(chunkZ - lastCamChunkZ) <= lastChunkRadius
                && chunkCanIntersectView(chunkX, chunkZ, lastCamChunkX, lastCamChunkZ,
                        lastViewDistanceSq);
    }

    private static boolean chunkCanIntersectView(int chunkX, int chunkZ, int cameraChunkX,
                                                 int cameraChunkZ, int viewDistanceSq) {
        int deltaX = Math.abs(chunkX - cameraChunkX);
        int deltaZ = Math.abs(chunkZ - cameraChunkZ);
        int nearestX = Math.max(0, deltaX - 1) << 4;
        int nearestZ = Math.max(0, deltaZ - 1) << 4;
        return (long) nearestX * nearestX + (long) nearestZ * nearestZ
                <= Math.max(0, viewDistanceSq);
    }

    private static long chunkKey(int x, int z) {
        return ((long) x << 32) | (z & 0xFFFFFFFFL);
    }

    private static int chunkX(long key) {
        return (int) (key >> 32);
    }

    private static int chunkZ(long key) {
        return (int) key;
    }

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
        publishDrawStats(0, 0);
    }

    public static void clearCache() {
        resetWorldCache(Minecraft.getInstance().level);
    }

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

        int layerForSuffix(int suffix) {
            if (suffix < 0 || suffix >= layerBySuffix.length) {
                return 0;
            }
            int layer = layerBySuffix[suffix];
            return layer >= 0 ? layer : 0;
        }
    }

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
}
