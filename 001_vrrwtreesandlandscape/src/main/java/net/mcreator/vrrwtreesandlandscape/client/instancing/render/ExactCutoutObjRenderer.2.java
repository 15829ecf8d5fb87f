package net.mcreator.vrrwtreesandlandscape.client.instancing.render;

import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.systems.RenderSystem;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

import net.mcreator.vrrwtreesandlandscape.client.SectionRebuildCoordinator;
import net.mcreator.vrrwtreesandlandscape.client.instancing.debug.ProfilerCounters;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.state.BlockState;
import org.lwjgl.opengl.GL20C;

// Captures block quads into CPU-side section data, hands that data between rebuild
// threads, installs it for upload, and registers shader programs with their uniform locations.
public final class ExactCutoutObjRenderer {
    private static final AtomicInteger RESOURCE_EPOCH = new AtomicInteger(1);
    private static final AtomicInteger WORLD_EPOCH = new AtomicInteger(1);
    private static final ConcurrentHashMap<Long, Long> SECTION_GENERATIONS = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<Long, CpuSection> PENDING_UPLOADS = new ConcurrentHashMap<>();
    private static final ConcurrentLinkedQueue<Long> DIRTY_SECTIONS = new ConcurrentLinkedQueue<>();
    private static final Set<Long> DIRTY_SET = ConcurrentHashMap.newKeySet();
    private static final ConcurrentLinkedQueue<Long> REMOVED_SECTIONS = new ConcurrentLinkedQueue<>();
    private static final Set<Long> OWNED_SECTION_KEYS = ConcurrentHashMap.newKeySet();
    private static final ThreadLocal<SectionCapture> CAPTURED_SECTION = new ThreadLocal<>();
    private static final ThreadLocal<BlockCapture> CAPTURED_BLOCK = new ThreadLocal<>();
    private static final ThreadLocal<PendingSection> REBUILD_TRANSFER = new ThreadLocal<>();
    private static final ThreadLocal<BlockScratchCache> BLOCK_SCRATCH = ThreadLocal.withInitial(BlockScratchCache::new);
    private static volatile Map<ResourceLocation, StaticMesh> meshes = Map.of();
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
    private static volatile boolean modelResourcesReady;
    private static volatile boolean reloadInvalidated;

    public interface PendingCarrier {
        PendingSection vrrw$getExactCutoutPending();

        void vrrw$setExactCutoutPending(PendingSection pending);
    }

    public static final class PendingSection {
        private final long sectionKey;
        private final long generation;
        private final int epoch;
        private final int worldEpoch;
        private final Map<StaticMesh, List<CpuInstance>> groups;

        private PendingSection(long sectionKey, long generation, int epoch, int worldEpoch,
                Map<StaticMesh, List<CpuInstance>> groups) {
            this.sectionKey = sectionKey;
            this.generation = generation;
            this.epoch = epoch;
            this.worldEpoch = worldEpoch;
            this.groups = groups;
        }
    }

    private static final class BlockCapture {
        final SectionCapture section;
        final StaticMesh mesh;
        final int x;
        final int y;
        final int z;
        final float offsetX;
        final float offsetY;
        final float offsetZ;
        final int[] appearance;
        final long[] captured;
        int capturedQuads;
        long capturedIndices;
        boolean failed;

        BlockCapture(SectionCapture section, StaticMesh mesh, BlockPos pos, float offsetX, float offsetY, float offsetZ,
                BlockScratch scratch) {
            this.section = section;
            this.mesh = mesh;
            this.x = pos.getX();
            this.y = pos.getY();
            this.z = pos.getZ();
            this.offsetX = offsetX;
            this.offsetY = offsetY;
            this.offsetZ = offsetZ;
            this.appearance = scratch.appearance;
            this.captured = scratch.captured;
        }
    }

    private record CpuInstance(int x, int y, int z, float offsetX, float offsetY, float offsetZ, int[] appearance) {}

    private record CpuSection(long sectionKey, long generation, int epoch, int worldEpoch,
            Map<StaticMesh, List<CpuInstance>> groups) {}

    public static boolean tryCaptureQuad(BakedQuad quad, float brightness0, float brightness1, float brightness2,
            float brightness3, int light0, int light1, int light2, int light3, BlockAndTintGetter level,
            BlockState state, BlockPos pos) {
        BlockCapture block = CAPTURED_BLOCK.get();
        if (block == null || block.failed) {
            return false;
        }
        int tintRgb = quad.isTinted()
                ? Minecraft.getInstance().getBlockColors().getColor(state, level, pos, quad.getTintIndex()) : -1;
        Integer quadIndex = block.mesh.quadIndices.get(quad);
        if (quadIndex == null) {
            block.failed = true;
            failOpen("BakedQuad identity changed for " + block.mesh.blockId, null);
            return false;
        }
        // One bit per quad marks which quads of the mesh were already captured.
        int capturedWord = quadIndex >>> 6;
        long capturedMask = 1L << (quadIndex & 63);
        if ((block.captured[capturedWord] & capturedMask) != 0L) {
            block.failed = true;
            failOpen("BakedQuad was emitted twice for " + block.mesh.blockId, null);
            return false;
        }
        float tintR = tintRgb < 0 ? 1.0F : ((tintRgb >> 16) & 0xFF) / 255.0F;
        float tintG = tintRgb < 0 ? 1.0F : ((tintRgb >> 8) & 0xFF) / 255.0F;
        float tintB = tintRgb < 0 ? 1.0F : (tintRgb & 0xFF) / 255.0F;
        int[] source = quad.getVertices();
        int firstVertex = quadIndex * 4;
        int lightNibbles0 = packMergedLightNibbles(light0, source[6]);
        int lightNibbles1 = packMergedLightNibbles(light1, source[14]);
        int lightNibbles2 = packMergedLightNibbles(light2, source[22]);
        int lightNibbles3 = packMergedLightNibbles(light3, source[30]);
        if (lightNibbles0 < 0 || lightNibbles1 < 0 || lightNibbles2 < 0 || lightNibbles3 < 0) {
            block.failed = true;
            failOpen("Non-quantized final UV2 light for " + block.mesh.blockId, null);
            return false;
        }
        for (int corner = 0; corner < 4; corner++) {
            float brightness = switch (corner) {
                case 0 -> brightness0;
                case 1 -> brightness1;
                case 2 -> brightness2;
                default -> brightness3;
            };
            int lightNibbles = switch (corner) {
                case 0 -> lightNibbles0;
                case 1 -> lightNibbles1;
                case 2 -> lightNibbles2;
                default -> lightNibbles3;
            };
            int sourceBase = corner * 8;
            int raw = source[sourceBase + 3];
            int bakedR = raw & 255;
            int bakedG = (raw >>> 8) & 255;
            int bakedB = (raw >>> 16) & 255;
            int red = (int) (bakedR * brightness * tintR);
            int green = (int) (bakedG * brightness * tintG);
            int blue = (int) (bakedB * brightness * tintB);
            block.appearance[firstVertex + corner] =
                    ((red & 255) | ((green & 255) << 8) | ((blue & 255) << 16) | ((lightNibbles & 255) << 24));
        }
        block.captured[capturedWord] |= capturedMask;
        block.capturedQuads++;
        block.capturedIndices += block.mesh.indicesPerQuad[quadIndex] & 255;
        return true;
    }

    public static void endBlock() {
        BlockCapture block = CAPTURED_BLOCK.get();
        CAPTURED_BLOCK.remove();
        if (block == null || block.failed || block.capturedQuads == 0) {
            return;
        }
        if (block.capturedQuads != block.mesh.quadCount) {
            failOpen("Incomplete quad capture for " + block.mesh.blockId + ": " + block.capturedQuads + "/"
                    + block.mesh.quadCount, null);
            return;
        }
        if (block.section != CAPTURED_SECTION.get()) {
            return;
        }
        block.section.groups.computeIfAbsent(block.mesh, ignored -> new ArrayList<>())
                .add(new CpuInstance(block.x, block.y, block.z, block.offsetX, block.offsetY, block.offsetZ,
                block.mesh.internAppearance(block.appearance)));
        if (ProfilerCounters.isEnabled()) {
            ProfilerCounters.inc("exactCutout.suppressedInstances");
            ProfilerCounters.add("exactCutout.suppressedIndices", block.capturedIndices);
        }
    }

    public static void prepareRebuildTransfer(Object results) {
        PendingSection pending = results instanceof PendingCarrier carrier ? carrier.vrrw$getExactCutoutPending() : null;
        REBUILD_TRANSFER.set(pending);
    }

    public static void attachRebuildTransfer(Object compiledSection) {
        PendingSection pending = REBUILD_TRANSFER.get();
        if (pending != null && compiledSection instanceof PendingCarrier carrier) {
            carrier.vrrw$setExactCutoutPending(pending);
        }
    }

    public static void clearRebuildTransfer() {
        REBUILD_TRANSFER.remove();
    }

    public static void discardCarrier(Object carrierObject) {
        if (!(carrierObject instanceof PendingCarrier carrier)) {
            return;
        }
        PendingSection pending = carrier.vrrw$getExactCutoutPending();
        carrier.vrrw$setExactCutoutPending(null);
        if (pending != null && REBUILD_TRANSFER.get() == pending) {
            REBUILD_TRANSFER.remove();
        }
    }

    public static void installCompiledSection(long actualSectionKey, Object compiledSection) {
        PendingSection pending = null;
        if (compiledSection instanceof PendingCarrier carrier) {
            pending = carrier.vrrw$getExactCutoutPending();
            carrier.vrrw$setExactCutoutPending(null);
        }
        if (pending == null) {
            invalidateSection(actualSectionKey);
            return;
        }
        if (pending.sectionKey != actualSectionKey || pending.epoch != RESOURCE_EPOCH.get()
                || pending.worldEpoch != WORLD_EPOCH.get()) {
            invalidateSection(actualSectionKey);
            return;
        }
        if (pending.groups.isEmpty()) {
            PENDING_UPLOADS.remove(actualSectionKey);
            queueRemovalIfOwned(actualSectionKey);
            SECTION_GENERATIONS.remove(actualSectionKey);
            return;
        }
        CpuSection cpu = new CpuSection(pending.sectionKey, pending.generation, pending.epoch, pending.worldEpoch,
                pending.groups);
        SECTION_GENERATIONS.put(actualSectionKey, pending.generation);
        OWNED_SECTION_KEYS.add(actualSectionKey);
        PENDING_UPLOADS.put(actualSectionKey, cpu);
        markDirty(actualSectionKey);
    }

    public static void onResourceReloadStart() {
        RESOURCE_EPOCH.incrementAndGet();
        modelResourcesReady = false;
        reloadInvalidated = true;
        meshes = Map.of();
        allMeshes = List.of();
        SECTION_GENERATIONS.clear();
        PENDING_UPLOADS.clear();
        DIRTY_SECTIONS.clear();
        DIRTY_SET.clear();
        REMOVED_SECTIONS.clear();
        OWNED_SECTION_KEYS.clear();
        CAPTURED_SECTION.remove();
        CAPTURED_BLOCK.remove();
        REBUILD_TRANSFER.remove();
        BLOCK_SCRATCH.remove();
        SectionRebuildCoordinator.requestUrgent(32);
    }

    public static void clearShadersForReload() {
        cutoutShader = null;
        cutoutMippedShader = null;
        cutoutOpaqueShader = null;
        cutoutMippedOpaqueShader = null;
        solidShader = null;
        cutoutMaterialShader = null;
        cutoutMippedMaterialShader = null;
        cutoutOpaqueMaterialShader = null;
        cutoutMippedOpaqueMaterialShader = null;
        solidMaterialShader = null;
        cutoutCameraBlock = null;
        cutoutCameraFraction = null;
        cutoutMippedCameraBlock = null;
        cutoutMippedCameraFraction = null;
        cutoutOpaqueCameraBlock = null;
        cutoutOpaqueCameraFraction = null;
        cutoutMippedOpaqueCameraBlock = null;
        cutoutMippedOpaqueCameraFraction = null;
        solidCameraBlock = null;
        solidCameraFraction = null;
        cutoutMaterialCameraBlock = null;
        cutoutMaterialCameraFraction = null;
        cutoutMippedMaterialCameraBlock = null;
        cutoutMippedMaterialCameraFraction = null;
        cutoutOpaqueMaterialCameraBlock = null;
        cutoutOpaqueMaterialCameraFraction = null;
        cutoutMippedOpaqueMaterialCameraBlock = null;
        cutoutMippedOpaqueMaterialCameraFraction = null;
        solidMaterialCameraBlock = null;
        solidMaterialCameraFraction = null;
        cutoutAppearanceLocation = -1;
        cutoutMippedAppearanceLocation = -1;
        cutoutOpaqueAppearanceLocation = -1;
        cutoutMippedOpaqueAppearanceLocation = -1;
        solidAppearanceLocation = -1;
        cutoutMaterialAppearanceLocation = -1;
        cutoutMippedMaterialAppearanceLocation = -1;
        cutoutOpaqueMaterialAppearanceLocation = -1;
        cutoutMippedOpaqueMaterialAppearanceLocation = -1;
        solidMaterialAppearanceLocation = -1;
        for (FadeUniformLocations fade : FADE_UNIFORMS) {
            fade.clear();
        }
        for (DepthUniformLocations depth : DEPTH_UNIFORMS) {
            depth.clear();
        }
        for (FadeUniformLocations fade : MATERIAL_FADE_UNIFORMS) {
            fade.clear();
        }
        for (DepthUniformLocations depth : MATERIAL_DEPTH_UNIFORMS) {
            depth.clear();
        }
    }

    public static void onRegisterShader(Pass pass, boolean opaqueFastPath, ShaderInstance shader) {
        int programSlot = fadeProgramSlot(pass, opaqueFastPath);
        FADE_UNIFORMS[programSlot].resolve(shader.getId());
        int appearanceLocation = GL20C.glGetUniformLocation(shader.getId(), "AppearanceSampler");
        Uniform cameraBlock = shader.getUniform("CameraBlock");
        Uniform cameraFraction = shader.getUniform("CameraFraction");
        if (pass == Pass.SOLID) {
            if (appearanceLocation < 0 || cameraBlock == null || cameraFraction == null) {
                LOGGER.warn("[ExactCutout] Solid shader interface is incomplete; solid catalog blocks stay Vanilla");
                onShaderRegistrationFailed(pass, false);
                return;
            }
            solidShader = shader;
            solidCameraBlock = cameraBlock;
            solidCameraFraction = cameraFraction;
            solidAppearanceLocation = appearanceLocation;
        } else if (opaqueFastPath) {
            if (appearanceLocation < 0 || cameraBlock == null || cameraFraction == null) {
                LOGGER.warn("[ExactCutout] Opaque {} shader interface is incomplete; using alpha-test fallback", pass);
                onShaderRegistrationFailed(pass, true);
                return;
            }
            if (pass == Pass.CUTOUT_MIPPED) {
                cutoutMippedOpaqueShader = shader;
                cutoutMippedOpaqueCameraBlock = cameraBlock;
                cutoutMippedOpaqueCameraFraction = cameraFraction;
                cutoutMippedOpaqueAppearanceLocation = appearanceLocation;
            } else {
                cutoutOpaqueShader = shader;
                cutoutOpaqueCameraBlock = cameraBlock;
                cutoutOpaqueCameraFraction = cameraFraction;
                cutoutOpaqueAppearanceLocation = appearanceLocation;
            }
            if (RenderSystem.isOnRenderThread()) {
                for (MeshGpu gpu : GPU_MESHES) {
                    gpu.refreshOpaqueShaderCompatibility();
                }
            }
        } else if (pass == Pass.CUTOUT_MIPPED) {
            cutoutMippedShader = shader;
            cutoutMippedCameraBlock = cameraBlock;
            cutoutMippedCameraFraction = cameraFraction;
            cutoutMippedAppearanceLocation = appearanceLocation;
        } else {
            cutoutShader = shader;
            cutoutCameraBlock = cameraBlock;
            cutoutCameraFraction = cameraFraction;
            cutoutAppearanceLocation = appearanceLocation;
        }
        if (modelResourcesReady && RenderSystem.isOnRenderThread()) {
            uploadMissingStaticMeshes();
        }
    }

    public static void onRegisterMaterialShader(Pass pass, boolean opaqueFastPath, ShaderInstance shader) {
        int programSlot = fadeProgramSlot(pass, opaqueFastPath);
        MATERIAL_FADE_UNIFORMS[programSlot].resolve(shader.getId());
        MATERIAL_DEPTH_UNIFORMS[programSlot].resolve(shader.getId());
        int appearanceLocation = GL20C.glGetUniformLocation(shader.getId(), "AppearanceSampler");
        Uniform cameraBlock = shader.getUniform("CameraBlock");
        Uniform cameraFraction = shader.getUniform("CameraFraction");
        if (appearanceLocation < 0 || cameraBlock == null || cameraFraction == null) {
            LOGGER.warn("[ExactCutout] Optional material {}{} shader interface is incomplete; "
                    + "assigned material effects stay disabled", pass, opaqueFastPath ? " fully-opaque" : "");
            onMaterialShaderRegistrationFailed(pass, opaqueFastPath);
            return;
        }
        if (pass == Pass.SOLID) {
            solidMaterialShader = shader;
            solidMaterialCameraBlock = cameraBlock;
            solidMaterialCameraFraction = cameraFraction;
            solidMaterialAppearanceLocation = appearanceLocation;
        } else if (opaqueFastPath) {
            if (pass == Pass.CUTOUT_MIPPED) {
                cutoutMippedOpaqueMaterialShader = shader;
                cutoutMippedOpaqueMaterialCameraBlock = cameraBlock;
                cutoutMippedOpaqueMaterialCameraFraction = cameraFraction;
                cutoutMippedOpaqueMaterialAppearanceLocation = appearanceLocation;
            } else {
                cutoutOpaqueMaterialShader = shader;
                cutoutOpaqueMaterialCameraBlock = cameraBlock;
                cutoutOpaqueMaterialCameraFraction = cameraFraction;
                cutoutOpaqueMaterialAppearanceLocation = appearanceLocation;
            }
        } else if (pass == Pass.CUTOUT_MIPPED) {
            cutoutMippedMaterialShader = shader;
            cutoutMippedMaterialCameraBlock = cameraBlock;
            cutoutMippedMaterialCameraFraction = cameraFraction;
            cutoutMippedMaterialAppearanceLocation = appearanceLocation;
        } else {
            cutoutMaterialShader = shader;
            cutoutMaterialCameraBlock = cameraBlock;
            cutoutMaterialCameraFraction = cameraFraction;
            cutoutMaterialAppearanceLocation = appearanceLocation;
        }
    }

    public static void onMaterialShaderRegistrationFailed(Pass pass, boolean opaqueFastPath) {
        int programSlot = fadeProgramSlot(pass, opaqueFastPath);
        MATERIAL_FADE_UNIFORMS[programSlot].clear();
        MATERIAL_DEPTH_UNIFORMS[programSlot].clear();
        if (pass == Pass.SOLID) {
            solidMaterialShader = null;
            solidMaterialCameraBlock = null;
            solidMaterialCameraFraction = null;
            solidMaterialAppearanceLocation = -1;
        } else if (opaqueFastPath) {
            if (pass == Pass.CUTOUT_MIPPED) {
                cutoutMippedOpaqueMaterialShader = null;
                cutoutMippedOpaqueMaterialCameraBlock = null;
                cutoutMippedOpaqueMaterialCameraFraction = null;
                cutoutMippedOpaqueMaterialAppearanceLocation = -1;
            } else {
                cutoutOpaqueMaterialShader = null;
                cutoutOpaqueMaterialCameraBlock = null;
                cutoutOpaqueMaterialCameraFraction = null;
                cutoutOpaqueMaterialAppearanceLocation = -1;
            }
        } else if (pass == Pass.CUTOUT_MIPPED) {
            cutoutMippedMaterialShader = null;
            cutoutMippedMaterialCameraBlock = null;
            cutoutMippedMaterialCameraFraction = null;
            cutoutMippedMaterialAppearanceLocation = -1;
        } else {
            cutoutMaterialShader = null;
            cutoutMaterialCameraBlock = null;
            cutoutMaterialCameraFraction = null;
            cutoutMaterialAppearanceLocation = -1;
        }
    }
}
