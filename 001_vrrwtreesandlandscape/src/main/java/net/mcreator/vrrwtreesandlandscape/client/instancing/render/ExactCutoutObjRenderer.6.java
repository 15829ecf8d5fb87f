package net.mcreator.vrrwtreesandlandscape.client.instancing.render;

import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.systems.RenderSystem;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.mcreator.vrrwtreesandlandscape.client.SectionRebuildCoordinator;
import net.mcreator.vrrwtreesandlandscape.client.compat.RendererCompat;
import net.mcreator.vrrwtreesandlandscape.client.instancing.HighPolyCutoutObjCatalog;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.core.SectionPos;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GLCapabilities;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ExactCutoutObjRenderer {

    public enum Pass {
        CUTOUT, CUTOUT_MIPPED, SOLID;
        static Pass of(final HighPolyCutoutObjCatalog.RenderMode mode) {
            return switch (mode) {
                case CUTOUT -> CUTOUT;
                case CUTOUT_MIPPED -> CUTOUT_MIPPED;
                case SOLID -> SOLID;
            };
        }

        RenderType renderType() {
            return switch (this) {
                case CUTOUT -> RenderType.cutout();
                case CUTOUT_MIPPED -> RenderType.cutoutMipped();
                case SOLID -> RenderType.solid();
            };
        }
    }

    private static final Logger LOGGER = LoggerFactory.getLogger("ExactCutoutObjRenderer");
    private static final int REQUESTED_DEPTH_BINS = Math.max(1, Math.min(4,
            Integer.getInteger("vrrw.exact.depthBins", 1)));
    private static final ConcurrentLinkedQueue<Long> DIRTY_SECTIONS = new ConcurrentLinkedQueue<>();
    private static final Set<Long> DIRTY_SET = ConcurrentHashMap.newKeySet();
    private static final ConcurrentLinkedQueue<Long> REMOVED_SECTIONS = new ConcurrentLinkedQueue<>();
    private static final Set<Long> OWNED_SECTION_KEYS = ConcurrentHashMap.newKeySet();
    private static final LongOpenHashSet FULL_DISTANCE_SECTION_KEYS = new LongOpenHashSet();
    private static final List<MeshGpu> GPU_MESHES = new ArrayList<>();
    private static volatile List<StaticMesh> allMeshes = List.of();

    private static volatile ShaderInstance cutoutShader;
    private static volatile ShaderInstance cutoutMippedShader;
    private static volatile ShaderInstance cutoutOpaqueShader;
    private static volatile ShaderInstance cutoutMippedOpaqueShader;
    private static volatile ShaderInstance solidShader;
    private static volatile ShaderInstance cutoutMaterialShader;
    private static volatile ShaderInstance cutoutMippedMaterialShader;
    private static volatile ShaderInstance cutoutOpaqueMaterialShader;
    private static volatile ShaderInstance cutoutMippedOpaqueMaterialShader;
    private static volatile ShaderInstance solidMaterialShader;
    private static volatile Uniform cutoutCameraBlock;
    private static volatile Uniform cutoutCameraFraction;
    private static volatile Uniform cutoutMippedCameraBlock;
    private static volatile Uniform cutoutMippedCameraFraction;
    private static volatile Uniform cutoutOpaqueCameraBlock;
    private static volatile Uniform cutoutOpaqueCameraFraction;
    private static volatile Uniform cutoutMippedOpaqueCameraBlock;
    private static volatile Uniform cutoutMippedOpaqueCameraFraction;
    private static volatile Uniform solidCameraBlock;
    private static volatile Uniform solidCameraFraction;
    private static volatile int solidAppearanceLocation = -1;
    private static volatile Uniform cutoutMaterialCameraBlock;
    private static volatile Uniform cutoutMaterialCameraFraction;
    private static volatile Uniform cutoutMippedMaterialCameraBlock;
    private static volatile Uniform cutoutMippedMaterialCameraFraction;
    private static volatile Uniform cutoutOpaqueMaterialCameraBlock;
    private static volatile Uniform cutoutOpaqueMaterialCameraFraction;
    private static volatile Uniform cutoutMippedOpaqueMaterialCameraBlock;
    private static volatile Uniform cutoutMippedOpaqueMaterialCameraFraction;
    private static volatile Uniform solidMaterialCameraBlock;
    private static volatile Uniform solidMaterialCameraFraction;
    private static volatile int solidMaterialAppearanceLocation = -1;
    private static volatile int cutoutAppearanceLocation = -1;
    private static volatile int cutoutMippedAppearanceLocation = -1;
    private static volatile int cutoutOpaqueAppearanceLocation = -1;
    private static volatile int cutoutMippedOpaqueAppearanceLocation = -1;
    private static volatile int cutoutMaterialAppearanceLocation = -1;
    private static volatile int cutoutMippedMaterialAppearanceLocation = -1;
    private static volatile int cutoutOpaqueMaterialAppearanceLocation = -1;
    private static volatile int cutoutMippedOpaqueMaterialAppearanceLocation = -1;
    private static volatile boolean modelResourcesReady;
    private static volatile boolean requiredGpuFeatures;
    private static volatile boolean reloadInvalidated;
    private static boolean depthBinningSupported;
    private static boolean depthBinningFailed;
    private static boolean persistentModeFailed;
    private static long lastTelemetryFrameToken = Long.MIN_VALUE;

    private static void uploadMissingStaticMeshes() {
        if (!RenderSystem.isOnRenderThread() || !requiredGpuFeatures) return;
        boolean becameReady = false;
        final Map<StaticGeometryKey, MeshGpu> canonicalMeshes = new HashMap<>();
        for (final StaticMesh mesh : allMeshes) {
            if (mesh.gpu != null) canonicalMeshes.putIfAbsent(new StaticGeometryKey(mesh), mesh.gpu);
        }
        for (final StaticMesh mesh : allMeshes) {
            if (mesh.gpu != null || shader(mesh.pass) == null) continue;
            final StaticGeometryKey geometry = new StaticGeometryKey(mesh);
            final MeshGpu canonical = canonicalMeshes.get(geometry);
            if (canonical != null) {
                // Reuse the GPU mesh of an identical geometry instead of uploading it again.
                mesh.shareAppearanceInterner(canonical.mesh);
                canonical.includeDescriptor(mesh);
                mesh.gpu = canonical;
                becameReady = true;
                continue;
            }
            try {
                final MeshGpu gpu = new MeshGpu(mesh, shader(mesh.pass));
                mesh.gpu = gpu;
                GPU_MESHES.add(gpu);
                canonicalMeshes.put(geometry, gpu);
                becameReady = true;
            } catch (final Throwable t) {
                LOGGER.error("[ExactCutout] GPU mesh upload failed for {}; Vanilla remains owner", mesh.blockId, t);
            }
        }
        if (becameReady) {
            lastTelemetryFrameToken = Long.MIN_VALUE;
            updateTelemetry();
            SectionRebuildCoordinator.request(32);
            logGpuMeshLayout();
        }
    }

    private static void logGpuMeshLayout() {
        int uniqueCutout = 0;
        int uniqueMipped = 0;
        int uniqueOpaque = 0;
        int descriptorCutout = 0;
        int descriptorMipped = 0;
        int descriptorSolid = 0;
        int descriptorOpaque = 0;
        int activeOpaqueMeshes = 0;
        long uniqueTriangles = 0L;
        long opaqueTriangles = 0L;
        long descriptorTriangles = 0L;
        long descriptorOpaqueTriangles = 0L;
        for (final StaticMesh descriptor : allMeshes) {
            if (descriptor.gpu == null) continue;
            if (descriptor.pass == Pass.CUTOUT_MIPPED) descriptorMipped++;
            else if (descriptor.pass == Pass.SOLID) descriptorSolid++;
            else descriptorCutout++;
            final long triangles = descriptor.indices.length / 3L;
            descriptorTriangles += triangles;
            if (descriptor.fullyOpaque) {
                descriptorOpaque++;
                descriptorOpaqueTriangles += triangles;
            }
        }
        for (final MeshGpu gpu : GPU_MESHES) {
            if (gpu.mesh.pass == Pass.CUTOUT_MIPPED) uniqueMipped++;
            else uniqueCutout++;
            final long triangles = gpu.mesh.indices.length / 3L;
            uniqueTriangles += triangles;
            if (gpu.fullyOpaque) {
                uniqueOpaque++;
                opaqueTriangles += triangles;
                if (gpu.opaqueShaderCompatible) activeOpaqueMeshes++;
            }
        }
        final int descriptors = descriptorCutout + descriptorMipped;
        final int uniqueMeshes = uniqueCutout + uniqueMipped;
        LOGGER.info("[ExactCutout] Canonical GPU geometry: {} descriptors -> {} unique meshes ({} shared); maximum visible draw calls CUTOUT {}/{}, MIPPED {}/{}",
                descriptors, uniqueMeshes, descriptors - uniqueMeshes, uniqueCutout, descriptorCutout,
                uniqueMipped, descriptorMipped);
        LOGGER.info("[ExactCutout] Proven fully opaque: descriptors {}/{}, raster triangles {}/{}; canonical meshes {}/{} ({} active no-discard), unique raster triangles {}/{}",
                descriptorOpaque, descriptors, descriptorOpaqueTriangles, descriptorTriangles,
                uniqueOpaque, uniqueMeshes, activeOpaqueMeshes, opaqueTriangles, uniqueTriangles);
    }

    private static boolean isMeshReady(final StaticMesh mesh) {
        return modelResourcesReady && requiredGpuFeatures && !reloadInvalidated && mesh.gpu != null && shader(mesh.pass) != null;
    }

    private static boolean isUploadPipelineReady() {
        return modelResourcesReady
                && requiredGpuFeatures
                && !reloadInvalidated
                && RendererCompat.canUseVanillaTerrainPipeline();
    }

    private static ShaderInstance shader(final Pass pass) {
        if (pass == Pass.SOLID) return solidShader;
        return pass == Pass.CUTOUT_MIPPED ? cutoutMippedShader : cutoutShader;
    }

    private static ShaderInstance opaqueShader(final Pass pass) {
        // Only the cutout passes have separate no-discard program objects.
        if (pass == Pass.SOLID) return null;
        return pass == Pass.CUTOUT_MIPPED ? cutoutMippedOpaqueShader : cutoutOpaqueShader;
    }

    private static ShaderInstance materialShader(final Pass pass) {
        if (pass == Pass.SOLID) return solidMaterialShader;
        return pass == Pass.CUTOUT_MIPPED
                ? cutoutMippedMaterialShader
                : cutoutMaterialShader;
    }

    private static ShaderInstance opaqueMaterialShader(final Pass pass) {
        // Only cutout passes have a second no-discard program object.
        if (pass == Pass.SOLID) return null;
        return pass == Pass.CUTOUT_MIPPED
                ? cutoutMippedOpaqueMaterialShader
                : cutoutOpaqueMaterialShader;
    }

    private static ShaderInstance shader(final Pass pass,
                                         final boolean fullyOpaque) {
        return fullyOpaque ? opaqueShader(pass) : shader(pass);
    }

    private static ShaderInstance shader(final Pass pass,
                                         final boolean fullyOpaque,
                                         final boolean materialLane) {
        if (!materialLane) return shader(pass, fullyOpaque);
        return fullyOpaque
                ? opaqueMaterialShader(pass)
                : materialShader(pass);
    }

    private static Uniform cameraBlockUniform(
            final Pass pass,
            final boolean fullyOpaque,
            final boolean materialLane) {
        if (materialLane) {
            if (pass == Pass.SOLID) return solidMaterialCameraBlock;
            if (fullyOpaque) {
                return pass == Pass.CUTOUT_MIPPED
                        ? cutoutMippedOpaqueMaterialCameraBlock
                        : cutoutOpaqueMaterialCameraBlock;
            }
            return pass == Pass.CUTOUT_MIPPED
                    ? cutoutMippedMaterialCameraBlock
                    : cutoutMaterialCameraBlock;
        }
        if (pass == Pass.SOLID) return solidCameraBlock;
        if (fullyOpaque) {
            return pass == Pass.CUTOUT_MIPPED
                    ? cutoutMippedOpaqueCameraBlock
                    : cutoutOpaqueCameraBlock;
        }
        return pass == Pass.CUTOUT_MIPPED ? cutoutMippedCameraBlock : cutoutCameraBlock;
    }

    private static Uniform cameraFractionUniform(
            final Pass pass,
            final boolean fullyOpaque,
            final boolean materialLane) {
        if (materialLane) {
            if (pass == Pass.SOLID) return solidMaterialCameraFraction;
            if (fullyOpaque) {
                return pass == Pass.CUTOUT_MIPPED
                        ? cutoutMippedOpaqueMaterialCameraFraction
                        : cutoutOpaqueMaterialCameraFraction;
            }
            return pass == Pass.CUTOUT_MIPPED
                    ? cutoutMippedMaterialCameraFraction
                    : cutoutMaterialCameraFraction;
        }
        if (pass == Pass.SOLID) return solidCameraFraction;
        if (fullyOpaque) {
            return pass == Pass.CUTOUT_MIPPED
                    ? cutoutMippedOpaqueCameraFraction
                    : cutoutOpaqueCameraFraction;
        }
        return pass == Pass.CUTOUT_MIPPED
                ? cutoutMippedCameraFraction
                : cutoutCameraFraction;
    }

    private static int appearanceLocation(
            final Pass pass,
            final boolean fullyOpaque,
            final boolean materialLane) {
        if (materialLane) {
            if (pass == Pass.SOLID) return fullyOpaque ? -1 : solidMaterialAppearanceLocation;
            if (fullyOpaque) {
                return pass == Pass.CUTOUT_MIPPED
                        ? cutoutMippedOpaqueMaterialAppearanceLocation
                        : cutoutOpaqueMaterialAppearanceLocation;
            }
            return pass == Pass.CUTOUT_MIPPED
                    ? cutoutMippedMaterialAppearanceLocation
                    : cutoutMaterialAppearanceLocation;
        }
        if (pass == Pass.SOLID) return fullyOpaque ? -1 : solidAppearanceLocation;
        if (fullyOpaque) {
            return pass == Pass.CUTOUT_MIPPED
                    ? cutoutMippedOpaqueAppearanceLocation
                    : cutoutOpaqueAppearanceLocation;
        }
        return pass == Pass.CUTOUT_MIPPED
                ? cutoutMippedAppearanceLocation
                : cutoutAppearanceLocation;
    }

    private static Uniform cameraBlockUniform(final Pass pass, final boolean fullyOpaque) {
        return cameraBlockUniform(pass, fullyOpaque, false);
    }

    private static Uniform cameraFractionUniform(final Pass pass, final boolean fullyOpaque) {
        return cameraFractionUniform(pass, fullyOpaque, false);
    }

    private static int appearanceLocation(final Pass pass, final boolean fullyOpaque) {
        return appearanceLocation(pass, fullyOpaque, false);
    }

    private static boolean supportsRequiredGpuFeatures() {
        final GLCapabilities caps = GL.getCapabilities();
        return caps.OpenGL31 && (caps.OpenGL33 || caps.GL_ARB_instanced_arrays);
    }

    private static boolean supportsBaseInstance() {
        final GLCapabilities caps = GL.getCapabilities();
        return caps.OpenGL42 || caps.GL_ARB_base_instance;
    }

    private static boolean supportsMultiDrawIndirect() {
        final GLCapabilities caps = GL.getCapabilities();
        return caps.OpenGL43 || (caps.GL_ARB_multi_draw_indirect && caps.GL_ARB_base_instance);
    }

    private static boolean persistentModeActive() {
        return FrameConfigCache.exactPersistentInstances
                && !persistentModeFailed
                && supportsMultiDrawIndirect();
    }

    private static int activeDepthBinCount() {
        return depthBinningSupported && !depthBinningFailed ? REQUESTED_DEPTH_BINS : 1;
    }

    private static void markDirty(final long sectionKey) {
        if (DIRTY_SET.add(sectionKey)) DIRTY_SECTIONS.add(sectionKey);
    }

    private static void queueRemovalIfOwned(final long sectionKey) {
        if (OWNED_SECTION_KEYS.remove(sectionKey)) REMOVED_SECTIONS.add(sectionKey);
    }

    private static void drainRemovedSections() {
        Long section;
        while ((section = REMOVED_SECTIONS.poll()) != null) {
            final GpuSection old = GPU_SECTIONS.remove(section);
            FULL_DISTANCE_SECTION_KEYS.remove(section.longValue());
            if (old != null) {
                old.release();
                gpuLayoutGeneration++;
            }
        }
    }

    private static void drainPendingUploads() {
        if (!isUploadPipelineReady() || uploadDrainFrameToken == renderFrameToken) return;
        uploadDrainFrameToken = renderFrameToken;
        final long started = System.nanoTime();
        int uploadedSections = 0;
        int queueVisits = 0;
        while (uploadedSections < 8 && queueVisits < 64) {
            final long elapsed = System.nanoTime() - started;
            if (uploadedSections >= 1 && elapsed >= 1_750_000L) break;
            final Long key = DIRTY_SECTIONS.poll();
            if (key == null) break;
            queueVisits++;
            DIRTY_SET.remove(key);
            final CpuSection cpu = PENDING_UPLOADS.get(key);
            if (cpu == null) continue;
            if (cpu.epoch != RESOURCE_EPOCH.get()
                    || cpu.worldEpoch != WORLD_EPOCH.get()
                    || SECTION_GENERATIONS.getOrDefault(key, Long.MIN_VALUE) != cpu.generation) {
                PENDING_UPLOADS.remove(key, cpu);
                continue;
            }
            boolean groupsReady = true;
            for (final StaticMesh mesh : cpu.groups.keySet()) {
                if (!isMeshReady(mesh)) {
                    groupsReady = false;
                    break;
                }
            }
            if (!groupsReady || !isUploadPipelineReady()) {
                // Preserve the newest snapshot until the missing mesh has actually uploaded.
                markDirty(key);
                return;
            }
            // Do not mutate the current renderable owner until every changed mesh lane is uploaded.
            // A capacity miss or GL fault must leave the previous section coherent instead of
            // publishing a partial replacement.
            final Map<MeshGpu, Allocation> allocations = new IdentityHashMap<>();
            try {
                final Map<MeshGpu, UploadBatch> batches = new IdentityHashMap<>();
                for (final Map.Entry<StaticMesh, List<CpuInstance>> entry : cpu.groups.entrySet()) {
                    final MeshGpu gpu = entry.getKey().gpu;
                    if (gpu != null && shader(entry.getKey().pass) != null) {
                        batches.computeIfAbsent(gpu, ignored -> new UploadBatch()).add(entry.getValue());
                    } else {
                        throw new IllegalStateException("Static GPU owner disappeared for "
                                + entry.getKey().blockId);
                    }
                }
                for (final Map.Entry<MeshGpu, UploadBatch> entry : batches.entrySet()) {
                    final Allocation allocation = entry.getKey().upload(entry.getValue());
                    if (allocation != null) allocations.put(entry.getKey(), allocation);
                }
            } catch (final Throwable t) {
                // No old allocation has been released yet; only the temporary replacement is dropped.
                releaseAllocations(allocations);
                PENDING_UPLOADS.remove(key, cpu);
                failOpen("Section sidecar upload failed for " + SectionPos.of(key), t);
                return;
            }
            if (cpu.epoch != RESOURCE_EPOCH.get()
                    || cpu.worldEpoch != WORLD_EPOCH.get()
                    || SECTION_GENERATIONS.getOrDefault(key, Long.MIN_VALUE) != cpu.generation) {
                // The CPU snapshot became stale during upload; drop the replacement allocations.
                releaseAllocations(allocations);
                PENDING_UPLOADS.remove(key, cpu);
                continue;
            }
            // Publish only a complete section bundle. GpuSection owns every allocation
            // from this point.
            final GpuSection replacement = new GpuSection(cpu.sectionKey, cpu.generation,
                    cpu.epoch, cpu.worldEpoch, allocations);
            final GpuSection old = GPU_SECTIONS.put(key, replacement);
            if (replacement.hasFullDistanceAllocations) FULL_DISTANCE_SECTION_KEYS.add(key);
            else FULL_DISTANCE_SECTION_KEYS.remove(key);
            gpuLayoutGeneration++;
            PENDING_UPLOADS.remove(key, cpu);
            SECTION_GENERATIONS.remove(key, cpu.generation);
            uploadedSections++;
            // Once the replacement is published, failure of an old handle disables the exact path.
            if (old != null) {
                try {
                    old.release();
                } catch (final Throwable fullAllocatorFailure) {
                    failOpen("Superseded section release failed for " + SectionPos.of(key),
                            fullAllocatorFailure);
                    return;
                }
            }
        }
    }

    private static void releaseAllocations(final Map<MeshGpu, Allocation> allocations) {
        allocations.forEach(MeshGpu::release);
        allocations.clear();
    }

    private static void failOpen(final String message, final Throwable t) {
        // Disabling the whole exact path lets the owning block's ordinary Vanilla model continue.
        modelResourcesReady = false;
        if (!failureLogged) {
            failureLogged = true;
            if (t == null) LOGGER.error("[ExactCutout] {}; switching loaded sections back to Vanilla", message);
            else LOGGER.error("[ExactCutout] {}; switching loaded sections back to Vanilla", message, t);
        }
        // Queue an urgent rebuild so loaded sections show the Vanilla state again.
        SectionRebuildCoordinator.requestUrgent(32);
    }

}
