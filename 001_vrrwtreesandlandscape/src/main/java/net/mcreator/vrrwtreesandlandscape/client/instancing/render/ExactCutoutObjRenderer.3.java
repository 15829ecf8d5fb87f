package net.mcreator.vrrwtreesandlandscape.client.instancing.render;

import com.google.common.collect.ImmutableList;
import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.systems.RenderSystem;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

import net.mcreator.vrrwtreesandlandscape.client.SectionRebuildCoordinator;
import net.mcreator.vrrwtreesandlandscape.client.compat.RendererCompat;
import net.mcreator.vrrwtreesandlandscape.client.instancing.HighPolyCutoutObjCatalog;
import net.mcreator.vrrwtreesandlandscape.client.instancing.config.ClientConfig;
import net.mcreator.vrrwtreesandlandscape.client.instancing.debug.ProfilerCounters;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ExactCutoutObjRenderer {
    private static final Logger LOGGER = LoggerFactory.getLogger("ExactCutoutObjRenderer");
    private static final int REQUESTED_DEPTH_BINS = Math.max(1, Math.min(4,
            Integer.getInteger("vrrw.exact.depthBins", 1).intValue()));
    private static final AtomicInteger RESOURCE_EPOCH = new AtomicInteger(1);
    private static final AtomicInteger WORLD_EPOCH = new AtomicInteger(1);
    private static final ConcurrentHashMap<Long, Long> SECTION_GENERATIONS = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<Long, CpuSection> PENDING_UPLOADS = new ConcurrentHashMap<>();
    private static final ConcurrentLinkedQueue<Long> DIRTY_SECTIONS = new ConcurrentLinkedQueue<>();
    private static final Set<Long> DIRTY_SET = ConcurrentHashMap.newKeySet();
    private static final ConcurrentLinkedQueue<Long> REMOVED_SECTIONS = new ConcurrentLinkedQueue<>();
    private static final Set<Long> OWNED_SECTION_KEYS = ConcurrentHashMap.newKeySet();
    private static LongArrayList vanillaVisibleSectionKeys = new LongArrayList(8192);
    private static LongArrayList nextVanillaVisibleSectionKeys = new LongArrayList(8192);
    private static ObjectArrayList<SectionRenderDispatcher.RenderSection> frameVanillaVisibleSections;
    private static long frameVanillaVisibleSectionsToken = Long.MIN_VALUE;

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
    private static volatile Uniform cutoutOpaqueCameraBlock;
    private static volatile Uniform cutoutOpaqueCameraFraction;
    private static volatile Uniform cutoutMippedOpaqueCameraBlock;
    private static volatile Uniform cutoutMippedOpaqueCameraFraction;
    private static volatile Uniform solidCameraBlock;
    private static volatile Uniform solidCameraFraction;
    private static volatile int solidAppearanceLocation = -1;
    private static volatile int cutoutOpaqueAppearanceLocation = -1;
    private static volatile int cutoutMippedOpaqueAppearanceLocation = -1;
    private static final FadeUniformLocations[] FADE_UNIFORMS = {
            new FadeUniformLocations(), new FadeUniformLocations(), new FadeUniformLocations(),
            new FadeUniformLocations(), new FadeUniformLocations()
    };
    private static final DepthUniformLocations[] DEPTH_UNIFORMS = {
            new DepthUniformLocations(), new DepthUniformLocations(), new DepthUniformLocations(),
            new DepthUniformLocations(), new DepthUniformLocations()
    };
    private static volatile boolean modelResourcesReady;
    private static volatile boolean requiredGpuFeatures;
    private static volatile boolean reloadInvalidated;

    private static boolean depthBinningSupported;
    private static boolean depthBinningFailed;

    private static int visibleDepthBinCount = 1;
    private static long vanillaVisibilityRevision;
    private static long trackedVanillaVisibilitySourceRevision = Long.MIN_VALUE;
    private static long renderFrameToken;
    private static long frameViewAreaLayoutRevision = Long.MIN_VALUE;

    public enum Pass {
        CUTOUT,
        CUTOUT_MIPPED,
        SOLID;

        static Pass of(HighPolyCutoutObjCatalog.RenderMode mode) {
            return switch (mode) {
                case SOLID -> SOLID;
                case CUTOUT_MIPPED -> CUTOUT_MIPPED;
                case CUTOUT -> CUTOUT;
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

    public static void onShaderRegistrationFailed(Pass pass, boolean opaqueFastPath) {
        int programSlot = fadeProgramSlot(pass, opaqueFastPath);
        FADE_UNIFORMS[programSlot].clear();
        DEPTH_UNIFORMS[programSlot].clear();
        if (pass == Pass.SOLID) {
            solidShader = null;
            solidCameraBlock = null;
            solidCameraFraction = null;
            solidAppearanceLocation = -1;
        } else if (opaqueFastPath) {
            if (pass == Pass.CUTOUT_MIPPED) {
                cutoutMippedOpaqueShader = null;
                cutoutMippedOpaqueCameraBlock = null;
                cutoutMippedOpaqueCameraFraction = null;
                cutoutMippedOpaqueAppearanceLocation = -1;
            } else {
                cutoutOpaqueShader = null;
                cutoutOpaqueCameraBlock = null;
                cutoutOpaqueCameraFraction = null;
                cutoutOpaqueAppearanceLocation = -1;
            }
        } else {
            if (pass == Pass.CUTOUT_MIPPED) {
                cutoutMippedShader = null;
            } else {
                cutoutShader = null;
            }
            failOpen("Exact cutout shader registration failed for " + pass, null);
        }
    }

    public static void onResourceReload() {
        if (!RenderSystem.isOnRenderThread()) {
            RenderSystem.recordRenderCall(ExactCutoutObjRenderer::onResourceReload);
            return;
        }
        cleanupGpu();
        requiredGpuFeatures = supportsRequiredGpuFeatures();
        depthBinningSupported = REQUESTED_DEPTH_BINS > 1 && supportsBaseInstance();
        depthBinningFailed = false;
        visibleDepthBinCount = 1;
        if (!requiredGpuFeatures) {
            modelResourcesReady = false;
            LOGGER.warn("[ExactCutout] OpenGL 3.1 instancing/TBO unavailable; keeping Vanilla geometry");
            return;
        }
        if (REQUESTED_DEPTH_BINS > 1) {
            if (depthBinningSupported) {
                LOGGER.info("[ExactCutout] {}-bin front-to-back submission active (-Dvrrw.exact.depthBins=1 for A/B fallback)",
                        Integer.valueOf(REQUESTED_DEPTH_BINS));
            } else {
                LOGGER.info("[ExactCutout] Base-instance draws unavailable; using one model-major bin");
            }
        }
        Map<ResourceLocation, StaticMesh> built = new LinkedHashMap<>();
        List<StaticMesh> allBuilt = new ArrayList<>();
        IdentityHashMap<TextureAtlasSprite, Boolean> spriteOpacity = new IdentityHashMap<>();
        Minecraft minecraft = Minecraft.getInstance();
        int epoch = RESOURCE_EPOCH.get();
        boolean solidPassEnabled = ClientConfig.safe(ClientConfig.EXACT_SOLID_PASS_ENABLED, false);
        for (HighPolyCutoutObjCatalog.Spec spec : HighPolyCutoutObjCatalog.specs().values()) {
            try {
                if (spec.renderMode() == HighPolyCutoutObjCatalog.RenderMode.SOLID && !solidPassEnabled) {
                    continue;
                }
                Block block = BuiltInRegistries.BLOCK.get(spec.blockId());
                if (block == null || !spec.blockId().equals(BuiltInRegistries.BLOCK.getKey(block))) {
                    LOGGER.warn("[ExactCutout] Catalog block is not registered: {}", spec.blockId());
                    continue;
                }
                BlockState defaultState = block.defaultBlockState();
                BakedModel defaultModel = minecraft.getBlockRenderer().getBlockModel(defaultState);
                if (defaultModel == null) {
                    LOGGER.warn("[ExactCutout] Baked model not published yet for {}; Vanilla remains owner", spec.blockId());
                    continue;
                }
                StaticMesh primary = bakeStaticMesh(minecraft, spec, defaultState, defaultModel, epoch, spriteOpacity);
                if (primary == null) {
                    continue;
                }
                if (spec.renderMode() == HighPolyCutoutObjCatalog.RenderMode.SOLID && !primary.fullyOpaque) {
                    LOGGER.warn("[ExactCutout] SOLID model {} is not pixelwise opaque; Vanilla remains owner", spec.blockId());
                    continue;
                }
                bakeStateVariants(minecraft, spec, block, defaultModel, primary, epoch, spriteOpacity);
                built.put(spec.blockId(), primary);
                allBuilt.add(primary);
                IdentityHashMap<BakedModel, StaticMesh> variants = primary.stateVariants;
                if (variants != null) {
                    for (StaticMesh variant : variants.values()) {
                        if (variant != primary) {
                            allBuilt.add(variant);
                        }
                    }
                }
            } catch (Throwable failure) {
                LOGGER.error("[ExactCutout] Static bake failed for {}; Vanilla remains owner", spec.blockId(), failure);
            }
        }
        meshes = Collections.unmodifiableMap(built);
        allMeshes = List.copyOf(allBuilt);
        modelResourcesReady = true;
        reloadInvalidated = false;
        uploadMissingStaticMeshes();
        LOGGER.info("[ExactCutout] Validated {}/{} shared baked models ({} descriptors including state variants)",
                Integer.valueOf(built.size()), Integer.valueOf(HighPolyCutoutObjCatalog.specs().size()), Integer.valueOf(allBuilt.size()));
    }

    /** Bakes a separate mesh for each distinct block-state model of blocks with at most 64 states. */
    private static void bakeStateVariants(Minecraft minecraft, HighPolyCutoutObjCatalog.Spec spec, Block block,
                                          BakedModel defaultModel, StaticMesh primary, int epoch,
                                          IdentityHashMap<TextureAtlasSprite, Boolean> spriteOpacity) {
        ImmutableList<BlockState> possibleStates = block.getStateDefinition().getPossibleStates();
        if (possibleStates.size() <= 1 || possibleStates.size() > 64) {
            return;
        }
        IdentityHashMap<BakedModel, StaticMesh> variants = new IdentityHashMap<>();
        variants.put(defaultModel, primary);
        for (BlockState state : possibleStates) {
            BakedModel model = minecraft.getBlockRenderer().getBlockModel(state);
            if (model == null || variants.containsKey(model)) {
                continue;
            }
            StaticMesh variant;
            try {
                variant = bakeStaticMesh(minecraft, spec, state, model, epoch, spriteOpacity);
            } catch (Throwable failure) {
                LOGGER.warn("[ExactCutout] Variant bake failed for {} state {}; that state stays Vanilla",
                        spec.blockId(), state, failure);
                continue;
            }
            if (variant == null) {
                continue;
            }
            if (spec.renderMode() == HighPolyCutoutObjCatalog.RenderMode.SOLID && !variant.fullyOpaque) {
                continue;
            }
            variants.put(model, variant);
        }
        if (variants.size() > 1) {
            primary.stateVariants = variants;
        }
    }

    public static void onRendererOwnershipChanged() {
        if (RendererCompat.canUseVanillaTerrainPipeline()) {
            SectionRebuildCoordinator.request(32);
        } else {
            PENDING_UPLOADS.clear();
            DIRTY_SECTIONS.clear();
            DIRTY_SET.clear();
            for (long section : new ArrayList<>(OWNED_SECTION_KEYS)) {
                queueRemovalIfOwned(section);
            }
            SectionRebuildCoordinator.requestUrgent(32);
        }
    }

    public static void clearChunk(int chunkX, int chunkZ, int minSection, int maxSection) {
        for (int sectionY = minSection; sectionY <= maxSection; sectionY++) {
            invalidateSection(SectionPos.asLong(chunkX, sectionY, chunkZ));
        }
    }

    public static void invalidateSection(long sectionKey) {
        SECTION_GENERATIONS.remove(Long.valueOf(sectionKey));
        PENDING_UPLOADS.remove(Long.valueOf(sectionKey));
        queueRemovalIfOwned(sectionKey);
    }

    public static void onLevelUnload() {
        WORLD_EPOCH.incrementAndGet();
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
        if (RenderSystem.isOnRenderThread()) {
            cleanupGpuSectionsOnly();
        } else {
            RenderSystem.recordRenderCall(ExactCutoutObjRenderer::cleanupGpuSectionsOnly);
        }
    }

    public static void beginRenderFrame(Iterable<SectionRenderDispatcher.RenderSection> vanillaVisibleSections) {
        beginRenderFrame(vanillaVisibleSections, null, Long.MIN_VALUE, Long.MIN_VALUE);
    }

    public static void beginRenderFrame(ObjectArrayList<SectionRenderDispatcher.RenderSection> vanillaVisibleSections,
                                        long sourceVisibilityRevision) {
        beginRenderFrame(null, vanillaVisibleSections, sourceVisibilityRevision, Long.MIN_VALUE);
    }

    public static void beginRenderFrame(ObjectArrayList<SectionRenderDispatcher.RenderSection> vanillaVisibleSections,
                                        long sourceVisibilityRevision,
                                        long sourceViewAreaLayoutRevision) {
        beginRenderFrame(null, vanillaVisibleSections, sourceVisibilityRevision, sourceViewAreaLayoutRevision);
    }

    private static void beginRenderFrame(Iterable<SectionRenderDispatcher.RenderSection> compatibilityVisibleSections,
                                         ObjectArrayList<SectionRenderDispatcher.RenderSection> revisionedVisibleSections,
                                         long sourceVisibilityRevision,
                                         long sourceViewAreaLayoutRevision) {
        long snapshotStarted = ProfilerCounters.isEnabled() ? System.nanoTime() : 0L;
        endRenderFrame();
        FrameConfigCache.refreshExactCutout();
        renderFrameToken++;
        vanillaVisibilityFrameToken = Long.MIN_VALUE;
        frameViewAreaLayoutRevision = Long.MIN_VALUE;
        if (revisionedVisibleSections != null && sourceVisibilityRevision != Long.MIN_VALUE) {
            frameVanillaVisibleSections = revisionedVisibleSections;
            frameVanillaVisibleSectionsToken = renderFrameToken;
            vanillaVisibilityFrameToken = renderFrameToken;
            frameViewAreaLayoutRevision = sourceViewAreaLayoutRevision;
            if (trackedVanillaVisibilitySourceRevision != sourceVisibilityRevision) {
                trackedVanillaVisibilitySourceRevision = sourceVisibilityRevision;
                vanillaVisibilityRevision++;
            }
            if (snapshotStarted != 0L) {
                ProfilerCounters.set("gauge.exact.vanillaVisibleSections", revisionedVisibleSections.size());
                ProfilerCounters.addTime("exact.phase.visibilitySnapshot", System.nanoTime() - snapshotStarted);
            }
            return;
        }
        if (revisionedVisibleSections != null) {
            trackedVanillaVisibilitySourceRevision = Long.MIN_VALUE;
            vanillaVisibilityRevision++;
            if (snapshotStarted != 0L) {
                ProfilerCounters.set("gauge.exact.vanillaVisibleSections", revisionedVisibleSections.size());
                ProfilerCounters.addTime("exact.phase.visibilitySnapshot", System.nanoTime() - snapshotStarted);
            }
            return;
        }
        trackedVanillaVisibilitySourceRevision = Long.MIN_VALUE;
        Iterable<SectionRenderDispatcher.RenderSection> visibleSectionsSource = compatibilityVisibleSections != null
                ? compatibilityVisibleSections : revisionedVisibleSections;
        if (visibleSectionsSource == null) {
            vanillaVisibilityRevision++;
            if (snapshotStarted != 0L) {
                ProfilerCounters.addTime("exact.phase.visibilitySnapshot", System.nanoTime() - snapshotStarted);
            }
            return;
        }
        nextVanillaVisibleSectionKeys.clear();
        for (SectionRenderDispatcher.RenderSection section : visibleSectionsSource) {
            BlockPos origin = section.getOrigin();
            nextVanillaVisibleSectionKeys.add(SectionPos.asLong(
                    SectionPos.blockToSectionCoord(origin.getX()),
                    SectionPos.blockToSectionCoord(origin.getY()),
                    SectionPos.blockToSectionCoord(origin.getZ())
            ));
        }
        boolean changed = nextVanillaVisibleSectionKeys.size() != vanillaVisibleSectionKeys.size();
        if (!changed) {
            for (int i = 0; i < vanillaVisibleSectionKeys.size(); i++) {
                if (vanillaVisibleSectionKeys.getLong(i) != nextVanillaVisibleSectionKeys.getLong(i)) {
                    changed = true;
                    break;
                }
            }
        }
        if (changed) {
            LongArrayList previous = vanillaVisibleSectionKeys;
            vanillaVisibleSectionKeys = nextVanillaVisibleSectionKeys;
            nextVanillaVisibleSectionKeys = previous;
            vanillaVisibilityRevision++;
        }
        if (revisionedVisibleSections != null) {
            frameVanillaVisibleSections = revisionedVisibleSections;
            frameVanillaVisibleSectionsToken = renderFrameToken;
        }
        vanillaVisibilityFrameToken = renderFrameToken;
        if (snapshotStarted != 0L) {
            ProfilerCounters.set("gauge.exact.vanillaVisibleSections", vanillaVisibleSectionKeys.size());
            ProfilerCounters.addTime("exact.phase.visibilitySnapshot", System.nanoTime() - snapshotStarted);
        }
    }

    public static void endRenderFrame() {
        frameVanillaVisibleSections = null;
        frameVanillaVisibleSectionsToken = Long.MIN_VALUE;
    }

}
