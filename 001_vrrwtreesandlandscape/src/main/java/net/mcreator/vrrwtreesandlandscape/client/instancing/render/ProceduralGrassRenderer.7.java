package net.mcreator.vrrwtreesandlandscape.client.instancing.render;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.VertexFormat;

import it.unimi.dsi.fastutil.longs.Long2ByteOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.mcreator.vrrwtreesandlandscape.client.instancing.compat.SurfaceNetBridge;
import net.mcreator.vrrwtreesandlandscape.client.instancing.debug.ProfilerCounters;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL13C;
import org.lwjgl.opengl.GL15C;
import org.lwjgl.opengl.GL20C;
import org.lwjgl.opengl.GL30C;
import org.lwjgl.opengl.GL40C;
import org.lwjgl.opengl.GL45C;
import org.lwjgl.system.MemoryUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ProceduralGrassRenderer {
    private static final Logger LOGGER = LoggerFactory.getLogger("ProceduralGrassRenderer");
    private static final ResourceLocation GRASS_TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "vrrw_trees_and_landscape",
            "textures/effect/grass_billboard.png");
    private static int residentChunkCapacity = 1024;
    private static final ArrayDeque<Integer> FREE_GPU_SLOTS = new ArrayDeque<>();
    private static final List<ArrayDeque<Integer>> RETIRED_GPU_SLOTS = List.of(new ArrayDeque<>(),
            new ArrayDeque<>(), new ArrayDeque<>());

    private static final List<GrassChunkEntry> VISIBLE_CHUNKS = new ArrayList<>();
    private static boolean scanFailureLogged;

    private static float skyOnlyLight(int skyLight) {
        return Mth.clamp((skyLight * 0.9F + 2.0F) / 17.0F, 0.12F, 1.0F);
    }

    private static float combinedLight(int skyLight, int blockLight) {
        return Mth.clamp((skyLight * 0.9F + blockLight * 0.5F + 2.0F) / 17.0F,
                0.12F, 1.0F);
    }

    private static int applyLight(int rgb, float light) {
        int r = Mth.clamp((int)((rgb >>> 16 & 255) * light), 0, 255);
        int g = Mth.clamp((int)((rgb >>> 8 & 255) * light), 0, 255);
        int b = Mth.clamp((int)((rgb & 255) * light), 0, 255);
        return r << 16 | g << 8 | b;
    }

    private static int expandLegacyColor(int packed, int blockLight) {
        float blockBoost = Mth.clamp(1.0F + blockLight * 0.5F / 17.0F, 1.0F, 2.0F);
        int r = Mth.clamp((int)(((packed >>> 12 & 63) << 2) * blockBoost), 0, 255);
        int g = Mth.clamp((int)(((packed >>> 6 & 63) << 2) * blockBoost), 0, 255);
        int b = Mth.clamp((int)(((packed & 63) << 2) * blockBoost), 0, 255);
        return r << 16 | g << 8 | b;
    }

    private static final Long2ObjectOpenHashMap<GrassChunkEntry> CHUNK_CACHE =
            new Long2ObjectOpenHashMap<>();

    private static final Long2ByteOpenHashMap SURFACE_DEFER_COUNTS =
            new Long2ByteOpenHashMap();

    private static boolean installChunkEntry(
            long key, GrassChunkEntry replacement) {
        RenderSystem.assertOnRenderThread();
        GrassChunkEntry previous = CHUNK_CACHE.get(key);
        if (!hasInstances(replacement)) {
            if (hasInstances(previous)) {
                residentInstanceCount -= previous.count;
                removeSortedResident(previous);
                releaseEntry(previous);
            }
            unwatchSurfaceEntry(previous);
            unaccountSampleMode(previous);
            CHUNK_CACHE.put(key, replacement);
            accountSampleMode(replacement);
            watchSurfaceEntry(replacement);
            ProfilerCounters.inc("grass.coverage.emptyFallbackInstalls");
            return true;
        }
        if (hasInstances(previous)
                && Arrays.equals(previous.records, replacement.records)) {
            unaccountSampleMode(previous);
            previous.grassCellVersion = replacement.grassCellVersion;
            previous.surfaceUpgradeCandidate =
                    replacement.surfaceUpgradeCandidate;
            previous.surfaceNetSource = replacement.surfaceNetSource;
            previous.blockFallbackSource = replacement.blockFallbackSource;
            accountSampleMode(previous);
            watchSurfaceEntry(previous);
            return true;
        }
        ensureGpuObjects();
        int slot = allocateGpuSlot();
        boolean reusesPreviousSlot = false;
        if (slot < 0 && hasInstances(previous)) {
            slot = previous.gpuSlot;
            reusesPreviousSlot = true;
        }
        if (slot < 0) {
            if (!scanFailureLogged) {
                scanFailureLogged = true;
                LOGGER.error("[Grass] GPU chunk-slot arena exhausted; grass chunk skipped");
            }
            return false;
        }
        replacement.gpuSlot = slot;
        try {
            uploadChunkSlot(replacement);
        } catch (RuntimeException | Error failure) {
            replacement.gpuSlot = -1;
            if (!reusesPreviousSlot) {
                FREE_GPU_SLOTS.addFirst(slot);
            }
            throw failure;
        }
        int previousCount = hasInstances(previous) ? previous.count : 0;
        residentInstanceCount += replacement.count - previousCount;
        unwatchSurfaceEntry(previous);
        unaccountSampleMode(previous);
        CHUNK_CACHE.put(key, replacement);
        accountSampleMode(replacement);
        updateSortedResident(previous, replacement);
        watchSurfaceEntry(replacement);
        if (hasInstances(previous) && !reusesPreviousSlot) {
            releaseEntry(previous);
        }
        ProfilerCounters.inc(replacement.blockFallbackSource
                ? replacement.surfaceNetSource
                ? "grass.coverage.mixedInstalls"
                : "grass.coverage.blockFallbackInstalls"
                : "grass.coverage.surfaceInstalls");
        return true;
    }

    private static boolean hasInstances(GrassChunkEntry entry) {
        return entry != null && entry.count > 0;
    }

    private static int allocateGpuSlot() {
        if (!FREE_GPU_SLOTS.isEmpty()) return FREE_GPU_SLOTS.removeFirst();
        if (nextGpuSlot < residentChunkCapacity) return nextGpuSlot++;
        return -1;
    }

    private static void uploadChunkSlot(GrassChunkEntry entry) {
        boolean profileStats = ProfilerCounters.isEnabled();
        long uploadStart = profileStats ? System.nanoTime() : 0L;
        uploadStaging.clear();
        for (int value : entry.records) {
            uploadStaging.putInt(value);
        }
        uploadStaging.flip();
        // Each GPU slot holds up to 256 instances of 16 bytes.
        long byteOffset = entry.gpuSlot * 256L * 16L;
        if (GL.getCapabilities().OpenGL45) {
            GL45C.glNamedBufferSubData(instanceVbo, byteOffset, uploadStaging);
        } else {
            GL15C.glBindBuffer(GL15C.GL_ARRAY_BUFFER, instanceVbo);
            GL15C.glBufferSubData(GL15C.GL_ARRAY_BUFFER, byteOffset, uploadStaging);
        }
        long bytes = (long) entry.count * 16L;
        ProfilerCounters.inc("grass.chunkSubUploads");
        ProfilerCounters.add("grass.uploadBytes", bytes);
        String source = entry.blockFallbackSource
                ? "blockFallback"
                : "surfaceNet";
        ProfilerCounters.inc("grass.upload." + source + "Calls");
        ProfilerCounters.add("grass.upload." + source + "Bytes", bytes);
        if (profileStats) {
            ProfilerCounters.addTime("grass.upload." + source,
                    System.nanoTime() - uploadStart);
        }
    }

    private static void removeChunkEntry(long key) {
        SURFACE_DEFER_COUNTS.remove(key);
        GrassChunkEntry removed = CHUNK_CACHE.remove(key);
        unwatchSurfaceEntry(removed);
        unaccountSampleMode(removed);
        if (!hasInstances(removed)) return;
        residentInstanceCount -= removed.count;
        removeSortedResident(removed);
        releaseEntry(removed);
    }

    private static void releaseEntry(GrassChunkEntry entry) {
        if (entry == null || entry.gpuSlot < 0) return;
        RETIRED_GPU_SLOTS.get(retiredSlotCursor).addLast(entry.gpuSlot);
        entry.gpuSlot = -1;
    }

    private static void advanceRetiredGpuSlots() {
        retiredSlotCursor = (retiredSlotCursor + 1) % 3;
        ArrayDeque<Integer> reusable = RETIRED_GPU_SLOTS.get(retiredSlotCursor);
        while (!reusable.isEmpty()) {
            FREE_GPU_SLOTS.addLast(reusable.removeFirst());
        }
    }

    private static void ensureGpuObjects() {
        if (vao != 0) return;
        int previousVao = GL11C.glGetInteger(GL30C.GL_VERTEX_ARRAY_BINDING);
        int previousArrayBuffer = GL11C.glGetInteger(GL15C.GL_ARRAY_BUFFER_BINDING);
        boolean hasIndirectBuffers = supportsMultiDrawIndirect();
        int previousIndirectBuffer = hasIndirectBuffers
                ? GL11C.glGetInteger(GL40C.GL_DRAW_INDIRECT_BUFFER_BINDING) : 0;
        vao = GL30C.glGenVertexArrays();
        quadVbo = GL15C.glGenBuffers();
        instanceVbo = GL15C.glGenBuffers();
        uploadStaging = MemoryUtil.memAlloc(4096);
        indirectStaging = MemoryUtil.memAllocInt(residentChunkCapacity * 4);
        try {
            GL30C.glBindVertexArray(vao);
            GL15C.glBindBuffer(GL15C.GL_ARRAY_BUFFER, quadVbo);
            FloatBuffer quad = MemoryUtil.memAllocFloat(12);
            try {
                quad.put(-1.0F).put(0.0F).put(0.0F);
                quad.put(1.0F).put(0.0F).put(0.0F);
                quad.put(-1.0F).put(1.0F).put(0.0F);
                quad.put(1.0F).put(1.0F).put(0.0F).flip();
                GL15C.glBufferData(GL15C.GL_ARRAY_BUFFER, quad, GL15C.GL_STATIC_DRAW);
            } finally {
                MemoryUtil.memFree(quad);
            }
            GL20C.glEnableVertexAttribArray(0);
            GL20C.glVertexAttribPointer(0, 3, GL11C.GL_FLOAT, false, 3 * Float.BYTES, 0L);
            setVertexAttribDivisor(0, 0);

            GL15C.glBindBuffer(GL15C.GL_ARRAY_BUFFER, instanceVbo);
            GL15C.glBufferData(GL15C.GL_ARRAY_BUFFER,
                    residentChunkCapacity * 256L * 16L,
                    GL15C.GL_DYNAMIC_DRAW);
            GL20C.glEnableVertexAttribArray(1);
            GL30C.glVertexAttribIPointer(1, 3, GL11C.GL_INT, 16, 0L);
            setVertexAttribDivisor(1, 15);
            GL20C.glEnableVertexAttribArray(2);
            GL30C.glVertexAttribIPointer(2, 1, GL11C.GL_UNSIGNED_INT, 16, 12L);
            setVertexAttribDivisor(2, 15);
            lastPlaneDivisor = 15;
            if (hasIndirectBuffers) {
                // One 4-int draw command per resident chunk.
                long indirectBufferBytes = residentChunkCapacity * 4L * 4L;
                for (int index = 0; index < indirectBuffers.length; index++) {
                    indirectBuffers[index] = GL15C.glGenBuffers();
                    GL15C.glBindBuffer(GL40C.GL_DRAW_INDIRECT_BUFFER,
                            indirectBuffers[index]);
                    GL15C.glBufferData(GL40C.GL_DRAW_INDIRECT_BUFFER,
                            indirectBufferBytes, GL15C.GL_STREAM_DRAW);
                }
            }
        } finally {
            GL30C.glBindVertexArray(previousVao);
            GL15C.glBindBuffer(GL15C.GL_ARRAY_BUFFER, previousArrayBuffer);
            if (hasIndirectBuffers) {
                GL15C.glBindBuffer(GL40C.GL_DRAW_INDIRECT_BUFFER,
                        previousIndirectBuffer);
            }
        }
    }

    private static void draw(Minecraft minecraft, Matrix4f modelViewMatrix,
            Matrix4f projectionMatrix, float partialTick, Vec3 camera, Frustum frustum, ShaderBindings bindings) {
        boolean profileStats = ProfilerCounters.isEnabled();
        long visibilityStartNanos = profileStats ? System.nanoTime() : 0L;
        prepareVisibleChunks(camera, frustum);
        if (profileStats) {
            ProfilerCounters.addTime("grass.phase.visibility",
                    System.nanoTime() - visibilityStartNanos);
        }
        if (VISIBLE_CHUNKS.isEmpty()) {
            publishDrawStats(0, 0);
            return;
        }

        // Snapshot and restore shader previous color and texture.
        // Set shader color to white and bind the grass texture for drawing.
        ShaderInstance shader = bindings.shader;
        ShaderInstance previousShader = RenderSystem.getShader();
        int previousTexture = RenderSystem.getShaderTexture(0);
        float[] previousColor = RenderSystem.getShaderColor();
        float red = previousColor[0], green = previousColor[1];
        float blue = previousColor[2];
        float alpha = previousColor[3];
        boolean applied = false;
        int coverageMode = coverageMode(minecraft);
        try {
            RenderSystem.enableDepthTest();
            RenderSystem.depthMask(true);
            RenderSystem.disableCull();
            RenderSystem.disableBlend();
            if (coverageMode == 2) {
                GL13C.glEnable(GL13C.GL_SAMPLE_ALPHA_TO_COVERAGE);
            } else {
                GL13C.glDisable(GL13C.GL_SAMPLE_ALPHA_TO_COVERAGE);
            }
            RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);

            int grassTexture = bindings.variantCapable() ? 0
                    : GrassCoverageTexture.loadedLegacyTextureId();
            if (!bindings.variantCapable() && grassTexture != 0) {
                RenderSystem.setShaderTexture(0, grassTexture);
            } else {
                RenderSystem.setShaderTexture(0, GRASS_TEXTURE);
            }
            shader.setDefaultUniforms(VertexFormat.Mode.TRIANGLE_STRIP,
                    modelViewMatrix, projectionMatrix, minecraft.getWindow());

            int cameraBlockX = Mth.floor(camera.x);
            int cameraBlockZ = Mth.floor(camera.z);
            set3(bindings.camera,
                    (float) (camera.x - cameraBlockX),
                    (float) camera.y,
                    (float) (camera.z - cameraBlockZ));
            set1i(bindings.cameraBlockX, cameraBlockX);
            set1i(bindings.cameraBlockZ, cameraBlockZ);
            set1(bindings.time, (minecraft.level.getGameTime()
                    + partialTick) * 0.05F);
            int physicalPlanes = calculatePhysicalPlanes(bindings);
            long staticUniformSerial = FrameConfigCache.grassSnapshotSerial();
            boolean staticUniformsChanged =
                    lastStaticUniformSerial != staticUniformSerial;
            TerrainHorizonShadowSystem.prepareForApply(shader);

            shader.apply();
            applied = true;
            GL20C.glUniform1f(bindings.dayFactor, SunShadowSystem.getDayFactor());
            if (bindings.coverageMode >= 0) {
                GL20C.glUniform1i(bindings.coverageMode, coverageMode);
            }
            if (bindings.grassVariantCount >= 0) {
                GL20C.glUniform1i(bindings.grassVariantCount,
                        GrassCoverageTexture.loadedVariantCount());
            }
            if (staticUniformsChanged) {
                uploadStaticUniforms(bindings, physicalPlanes);
                lastStaticUniformSerial = staticUniformSerial;
                ProfilerCounters.inc("grass.staticUniformBatches");
            }
            RenderSystem.activeTexture(GL13C.GL_TEXTURE0);
            RenderSystem.bindTexture(RenderSystem.getShaderTexture(0));
            GL30C.glBindVertexArray(vao);
            long submitStartNanos = profileStats ? System.nanoTime() : 0L;
            int drawCalls = submitVisibleChunks(physicalPlanes, bindings);
            if (profileStats) {
                ProfilerCounters.addTime("grass.phase.submit",
                        System.nanoTime() - submitStartNanos);
            }
            publishDrawStats(drawCalls, preparedVisibleInstanceCount);
        } finally {
            GL30C.glBindVertexArray(0);
            GL15C.glBindBuffer(GL15C.GL_ARRAY_BUFFER, 0);
            if (supportsMultiDrawIndirect()) {
                GL15C.glBindBuffer(GL40C.GL_DRAW_INDIRECT_BUFFER, 0);
            }
            if (applied) {
                shader.clear();
            }
            GL13C.glDisable(GL13C.GL_SAMPLE_ALPHA_TO_COVERAGE);
            RenderSystem.enableDepthTest();
            RenderSystem.depthMask(true);
            RenderSystem.enableCull();
            RenderSystem.disableBlend();
            RenderSystem.setShaderColor(red, green, blue, alpha);
            RenderSystem.setShaderTexture(0, previousTexture);
            RenderSystem.activeTexture(GL13C.GL_TEXTURE0);
            RenderSystem.bindTexture(previousTexture);
            if (previousShader != null) {
                RenderSystem.setShader(() -> previousShader);
            }
        }
    }

    private static void prepareVisibleChunks(Vec3 camera, Frustum frustum) {
        recheckGrassCellVersion =
                FrameConfigCache.grassSourceSurfaceNet
                        && SurfaceNetBridge.grassCellsAvailable()
                        && !SurfaceNetBridge.grassChangeQueueAvailable()
                        && ++grassVersionRecheckCounter >= 8;
        if (recheckGrassCellVersion) {
            grassVersionRecheckCounter = 0;
        }
        int cameraBlockX = Mth.floor(camera.x);
        int cameraBlockZ = Mth.floor(camera.z);
        int sortDriftX = cameraBlockX - sortedResidentCamBlockX;
        int sortDriftZ = cameraBlockZ - sortedResidentCamBlockZ;
        if (sortedResidentDirty || Math.abs(sortDriftX) >= 16
                || Math.abs(sortDriftZ) >= 16) {
            rebuildSortedResident(camera);
            sortedResidentCamBlockX = cameraBlockX;
            sortedResidentCamBlockZ = cameraBlockZ;
        }
        VISIBLE_CHUNKS.clear();
        preparedVisibleInstanceCount = 0;
        visibilityFrameCounter++;
        double maxDistanceSq = conservativeGrassDrawDistanceSq(FrameConfigCache.grassViewDistanceSq);
        double referenceDrift = Math.hypot(
                camera.x - sortedResidentReferenceX,
                camera.z - sortedResidentReferenceZ);
        double referenceBreakDistance = Math.sqrt(maxDistanceSq)
                + referenceDrift;
        double referenceBreakDistanceSq =
                referenceBreakDistance * referenceBreakDistance;
        for (int i = 0; i < sortedResidentCount; i++) {
            GrassChunkEntry entry = SORTED_RESIDENT[i];
            if (entry.gpuSlot < 0 || entry.count <= 0) {
                continue;
            }
            if (entry.sortDistanceSq > referenceBreakDistanceSq) {
                break;
            }
            double distanceSq = edgeDistanceSq(entry,
                    camera.x, camera.z);
            if (distanceSq > maxDistanceSq) {
                continue;
            }
            entry.drawDistanceSq = distanceSq;
            boolean visible;
            if (frustum == null) {
                visible = true;
            } else if (distanceSq <= 12544.0
                    || !entry.frustumEverTested
                    || ((entry.frustumPhase + visibilityFrameCounter) & 3) == 0) {
                // Near chunks are tested every frame, far ones every fourth frame.
                visible = frustum.isVisible(entry.bounds);
                entry.frustumVisible = visible;
                entry.frustumEverTested = true;
            } else {
                visible = entry.frustumVisible;
            }
            if (!visible) {
                continue;
            }
            VISIBLE_CHUNKS.add(entry);
            preparedVisibleInstanceCount += entry.count;
            if (recheckGrassCellVersion
                    && (entry.surfaceUpgradeCandidate
                    || entry.grassCellVersion != 0L)) {
                long current = SurfaceNetBridge.getChunkGrassVersion(
                        entry.chunkX, entry.chunkZ);
                long key = chunkKey(entry.chunkX, entry.chunkZ);
                if (current != 0L
                        && current != entry.grassCellVersion
                        && !scanFailureRetryBlocked(key, current)) {
                    ProfilerCounters.inc("grass.surfaceUpgradeQueued");
                    queueSurfaceRetry(key,
                            SurfaceRetryPriority.VISIBLE);
                }
            }
        }
    }

    private static int vao;
    private static int quadVbo;
    private static int instanceVbo;
    private static final int[] indirectBuffers = new int[3];
    private static ByteBuffer uploadStaging;
    private static IntBuffer indirectStaging;
    private static int nextGpuSlot;
    private static int retiredSlotCursor;
    private static int residentInstanceCount;
    private static int lastPlaneDivisor = -1;
    private static long lastStaticUniformSerial = Long.MIN_VALUE;

    private static GrassChunkEntry[] SORTED_RESIDENT = new GrassChunkEntry[1024];
    private static int sortedResidentCount;
    private static boolean sortedResidentDirty = true;
    private static double sortedResidentReferenceX;
    private static double sortedResidentReferenceZ;
    private static int visibilityFrameCounter;
    private static int preparedVisibleInstanceCount;

    private static int sortedResidentCamBlockX = Integer.MIN_VALUE;
    private static int sortedResidentCamBlockZ = Integer.MIN_VALUE;
    private static int grassVersionRecheckCounter;
    private static boolean recheckGrassCellVersion;

    private enum SurfaceRetryPriority {
        NEAR,
        VISIBLE,
        BACKGROUND
    }
}
