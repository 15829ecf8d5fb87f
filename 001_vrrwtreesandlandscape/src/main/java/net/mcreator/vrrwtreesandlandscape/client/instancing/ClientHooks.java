/*
 * Hooks the mod's custom rendering into the client. It loads each custom shader when the
 * shader-registration event fires, runs per-stage draw work from the level render event, and
 * resets caches on resource reload and level unload. registerShaders clears each renderer's
 * previous shader, builds a ShaderInstance per resource, and hands it to that renderer through the
 * event's load callback; where a renderer has a failure hook, that hook is called too.
 * onRenderLevelStage opens an exact OBJ frame at AFTER_SOLID_BLOCKS and closes it at AFTER_LEVEL,
 * and the cutout, translucent and tree stages draw in between. Tree systems are set up lazily for
 * the locked tree mode, and set up again when that mode changes or the cached mode is reset to -1.
 */
package net.mcreator.vrrwtreesandlandscape.client.instancing;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import net.mcreator.vrrwtreesandlandscape.client.compat.RendererCompat;
import net.mcreator.vrrwtreesandlandscape.client.instancing.bridge.LevelRendererVisibilityRevision;
import net.mcreator.vrrwtreesandlandscape.client.instancing.config.ClientConfig;
import net.mcreator.vrrwtreesandlandscape.client.instancing.debug.GpuStageProfiler;
import net.mcreator.vrrwtreesandlandscape.client.instancing.debug.ProfilerCounters;
import net.mcreator.vrrwtreesandlandscape.client.instancing.debug.RenderProfiler;
import net.mcreator.vrrwtreesandlandscape.client.instancing.debug.RuntimeToggles;
import net.mcreator.vrrwtreesandlandscape.client.instancing.mixin.LevelRendererVisibleSectionsAccessor;
import net.mcreator.vrrwtreesandlandscape.client.instancing.ownership.CobwebReplacementOwnership;
import net.mcreator.vrrwtreesandlandscape.client.instancing.render.BlobShadowRenderer;
import net.mcreator.vrrwtreesandlandscape.client.instancing.render.CloudRenderer;
import net.mcreator.vrrwtreesandlandscape.client.instancing.render.CobwebClusterRenderer;
import net.mcreator.vrrwtreesandlandscape.client.instancing.render.ExactCutoutObjRenderer;
import net.mcreator.vrrwtreesandlandscape.client.instancing.render.FrameConfigCache;
import net.mcreator.vrrwtreesandlandscape.client.instancing.render.InstancedBatch;
import net.mcreator.vrrwtreesandlandscape.client.instancing.render.InstancedCloudRenderer;
import net.mcreator.vrrwtreesandlandscape.client.instancing.render.InstancedRenderType;
import net.mcreator.vrrwtreesandlandscape.client.instancing.render.LightShaftRenderer;
import net.mcreator.vrrwtreesandlandscape.client.instancing.render.MeshCache;
import net.mcreator.vrrwtreesandlandscape.client.instancing.render.ProceduralGrassRenderer;
import net.mcreator.vrrwtreesandlandscape.client.instancing.render.SunBillboardRenderer;
import net.mcreator.vrrwtreesandlandscape.client.instancing.render.SunShadowSystem;
import net.mcreator.vrrwtreesandlandscape.client.instancing.render.TerrainHorizonShadowSystem;
import net.mcreator.vrrwtreesandlandscape.client.instancing.render.VolumetricExplosionRenderer;
import net.mcreator.vrrwtreesandlandscape.client.instancing.render.VolumetricFireRenderer;
import net.mcreator.vrrwtreesandlandscape.client.instancing.render.VolumetricSmokeRenderer;
import net.mcreator.vrrwtreesandlandscape.client.instancing.render.tree.ChunkSpatialIndex;
import net.mcreator.vrrwtreesandlandscape.client.instancing.render.tree.ImposterTextureGenerator;
import net.mcreator.vrrwtreesandlandscape.client.instancing.render.tree.ObjImposterTextureGenerator;
import net.mcreator.vrrwtreesandlandscape.client.instancing.render.tree.ObjTreeMeshCache;
import net.mcreator.vrrwtreesandlandscape.client.instancing.render.tree.ObjTreeRenderer;
import net.mcreator.vrrwtreesandlandscape.client.instancing.render.tree.TreeBatchBuffer;
import net.mcreator.vrrwtreesandlandscape.client.instancing.render.tree.TreeImpostorRenderer;
import net.mcreator.vrrwtreesandlandscape.client.instancing.render.tree.TreeMeshWorker;
import net.mcreator.vrrwtreesandlandscape.client.instancing.render.tree.TreeSilhouetteShadowRenderer;
import net.mcreator.vrrwtreesandlandscape.client.instancing.render.tree.TreeTextureAtlas;
import net.mcreator.vrrwtreesandlandscape.client.instancing.render.tree.TreeVariantRegistry;
import net.mcreator.vrrwtreesandlandscape.client.instancing.render.waterfall.SurfaceWaterfallBridge;
import net.mcreator.vrrwtreesandlandscape.client.instancing.render.waterfall.SurfaceWaterfallSystem;
import net.mcreator.vrrwtreesandlandscape.client.instancing.render.waterfall.WaterfallRenderer;
import net.mcreator.vrrwtreesandlandscape.client.instancing.render.waterfall.WaterfallShaders;
import net.mcreator.vrrwtreesandlandscape.client.shader.LavaSurfaceShader;
import net.mcreator.vrrwtreesandlandscape.client.shader.PbrSolidShader;
import net.mcreator.vrrwtreesandlandscape.client.shader.WaterWaveShader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static-only holder: the private constructor blocks instantiation, and the state shared by the
 * render stages and the reload hooks lives in static fields.
 */
public final class ClientHooks {
    private static final Logger LOGGER = LoggerFactory.getLogger("InstancedClientHooks");
    /**
     * Scratch matrix shared by the instanced passes and the impostor draw, so no matrix is
     * allocated per stage. Each use overwrites it with set() first, so its contents only hold
     * between that set and the call that reads it.
     */
    private static final Matrix4f REUSE_VIEW_PROJ = new Matrix4f();
    /**
     * Stays true while trees and impostors are both switched off, so pending mesh jobs are
     * cancelled on the first suppressed frame and not on every one. It is cleared as soon as
     * either is on again, which re-arms that one-time cancel.
     */
    private static boolean treeStageSuppressed;

    private ClientHooks() {}

    /**
     * Runs on each shader load or reload. Each renderer's old shader is cleared before the new one
     * is built, so a throwing load leaves that renderer with nothing newly published. Every block
     * has its own try, so one failing resource does not stop the ones after it.
     */
    public static void registerShaders(RegisterShadersEvent e) {
        ExactCutoutObjRenderer.clearShadersForReload();
        InstancedRenderType.clearShadersForReload();
        // Told that a reload is starting before the trace and composite cloud shaders are
        // registered further down.
        InstancedCloudRenderer.onResourceReloadStart();

        // One exact OBJ shader per pass. The boolean picks the fully-opaque fast-path slot, and
        // SOLID is only registered in its non-opaque slot.
        registerExactCutoutShader(e, ExactCutoutObjRenderer.Pass.CUTOUT, false, "exact_cutout");
        registerExactCutoutShader(e, ExactCutoutObjRenderer.Pass.CUTOUT_MIPPED, false, "exact_cutout_mipped");

        // Fully-opaque fast-path variants of the exact OBJ shaders.
        registerExactCutoutShader(e, ExactCutoutObjRenderer.Pass.CUTOUT, true, "exact_cutout_opaque");
        registerExactCutoutShader(e, ExactCutoutObjRenderer.Pass.CUTOUT_MIPPED, true, "exact_cutout_mipped_opaque");
        registerExactCutoutShader(e, ExactCutoutObjRenderer.Pass.SOLID, false, "exact_solid");

        // Optional material variants of the exact OBJ shaders; a failed load
        // only disables that variant.
        registerExactMaterialShader(e, ExactCutoutObjRenderer.Pass.CUTOUT, false, "exact_cutout_material");
        registerExactMaterialShader(e, ExactCutoutObjRenderer.Pass.CUTOUT_MIPPED, false, "exact_cutout_mipped_material");
        // Fully-opaque material variants.
        registerExactMaterialShader(e, ExactCutoutObjRenderer.Pass.CUTOUT, true, "exact_cutout_opaque_material");
        registerExactMaterialShader(e, ExactCutoutObjRenderer.Pass.CUTOUT_MIPPED, true, "exact_cutout_mipped_opaque_material");
        registerExactMaterialShader(e, ExactCutoutObjRenderer.Pass.SOLID, false, "exact_solid_material");

        // The general instanced shader and its material variant both publish through
        // InstancedRenderType.onRegisterShader; the id passed along is what tells the two apart
        // there.
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath(
                "vrrw_trees_and_landscape", "instanced");
        LOGGER.info("[Instancing] Registering shader: {}", id);
        try {
            // The consumer receives the constructed instance once the event accepts it. A throw
            // while constructing the ShaderInstance lands in the catch below, which only logs;
            // this shader has no failure hook.
            e.registerShader(
                    new ShaderInstance(e.getResourceProvider(), id, DefaultVertexFormat.BLOCK),
                    shader -> {
                        InstancedRenderType.onRegisterShader(shader, id);
                        LOGGER.info("[Instancing] Shader loaded successfully: {}", id);
                    });
        } catch (Exception ex) {
            LOGGER.error("[Instancing] FAILED to load shader: {}", id, ex);
        }

        ResourceLocation materialId = ResourceLocation.fromNamespaceAndPath(
                "vrrw_trees_and_landscape", "instanced_material");
        LOGGER.info("[Instancing] Registering opt-in material shader: {}", materialId);
        try {
            e.registerShader(new ShaderInstance(e.getResourceProvider(), materialId,
                    DefaultVertexFormat.BLOCK), shader -> {
                        InstancedRenderType.onRegisterShader(shader, materialId);
                        LOGGER.info("[Instancing] Material shader loaded successfully: {}",
                                materialId);
                    });
        } catch (Exception ex) {
            LOGGER.error("[Instancing] FAILED to load optional material shader: {}",
                    materialId, ex);
        }

        // PBR shader for solid blocks; lava surfaces share the same instance
        PbrSolidShader.clearForReload();
        LavaSurfaceShader.clearForReload();

        ResourceLocation pbrId = ResourceLocation.fromNamespaceAndPath(
                "vrrw_trees_and_landscape", "pbr_solid");
        LOGGER.info("[PBR] Registering shader: {}", pbrId);
        try {
            // One pbr_solid instance is published to both PbrSolidShader and LavaSurfaceShader. If
            // either publication throws, PbrSolidShader is marked failed, just as when
            // construction itself fails, and the log reports a Vanilla fallback.
            e.registerShader(
                    new ShaderInstance(
                            e.getResourceProvider(), pbrId, DefaultVertexFormat.BLOCK),
                    shader -> {
                        try {
                            PbrSolidShader.onRegisterShader(shader, pbrId);
                            LavaSurfaceShader.onRegisterShader(shader, pbrId);
                            LOGGER.info("[PBR] Shader loaded successfully: {}", pbrId);
                        } catch (RuntimeException | LinkageError publicationFailure) {
                            PbrSolidShader.onRegistrationFailed();
                            LOGGER.error("[PBR] Shader publication failed; continuing with Vanilla fallback: {}",
                                    pbrId, publicationFailure);
                        }
                    });
        } catch (Exception | LinkageError ex) {
            PbrSolidShader.onRegistrationFailed();
            LOGGER.error("[PBR] FAILED to load shader: {}", pbrId, ex);
        }

        // Water waves have no failure hook; a failed load is only logged, after this clear has
        // already run.
        WaterWaveShader.clearForReload();

        ResourceLocation waterId = ResourceLocation.fromNamespaceAndPath(
                "vrrw_trees_and_landscape", "water_waves");
        LOGGER.info("[Water] Registering shader: {}", waterId);
        try {
            e.registerShader(
                    new ShaderInstance(
                            e.getResourceProvider(), waterId, DefaultVertexFormat.BLOCK),
                    shader -> {
                        WaterWaveShader.onRegisterShader(shader, waterId);
                        LOGGER.info("[Water] Shader loaded successfully: {}", waterId);
                    });
        } catch (Exception ex) {
            LOGGER.error("[Water] FAILED to load shader: {}", waterId, ex);
        }

        // The three waterfall shaders, each passing a publish hook and a readiness check that must
        // hold right after publishing. core and accent share the panel vertex format, while inside
        // uses its own.
        WaterfallShaders.clearForReload();
        registerWaterfallShader(e, "waterfall_core",
                WaterfallShaders.panelVertexFormat(),
                WaterfallShaders::onRegisterCore, () -> WaterfallShaders.core() != null);
        registerWaterfallShader(e, "waterfall_accent",
                WaterfallShaders.panelVertexFormat(),
                WaterfallShaders::onRegisterAccent, () -> WaterfallShaders.accent() != null);
        registerWaterfallShader(e, "waterfall_inside",
                WaterfallShaders.insideVertexFormat(),
                WaterfallShaders::onRegisterInside, () -> WaterfallShaders.inside() != null);

        // Grass builds its shader with the renderer's own vertex format rather than BLOCK; a
        // failure is only logged.
        ProceduralGrassRenderer.clearShaderForReload();
        ResourceLocation grassId = ResourceLocation.fromNamespaceAndPath(
                "vrrw_trees_and_landscape", "grass_instanced_cutout");
        LOGGER.info("[Grass] Registering shader: {}", grassId);
        try {
            e.registerShader(
                    new ShaderInstance(
                            e.getResourceProvider(), grassId, ProceduralGrassRenderer.getVertexFormat()),
                    shader -> {
                        ProceduralGrassRenderer.onRegisterShader(shader);
                        LOGGER.info("[Grass] Shader loaded successfully: {}", grassId);
                    });
        } catch (Exception | LinkageError ex) {
            LOGGER.error("[Grass] FAILED to load shader: {}", grassId, ex);
        }

        // Both cloud shaders use the POSITION vertex format and have no failure hook, so a failure
        // in either is only logged.
        ResourceLocation cloudTraceId = ResourceLocation.fromNamespaceAndPath(
                "vrrw_trees_and_landscape", "cloud_trace");
        LOGGER.info("[Clouds] Registering trace shader: {}", cloudTraceId);
        try {
            e.registerShader(
                    new ShaderInstance(
                            e.getResourceProvider(), cloudTraceId, DefaultVertexFormat.POSITION),
                    shader -> {
                        InstancedCloudRenderer.onRegisterTraceShader(shader);
                        LOGGER.info("[Clouds] Trace shader loaded successfully: {}",
                                cloudTraceId);
                    });
        } catch (Exception ex) {
            LOGGER.error("[Clouds] FAILED to load trace shader: {}", cloudTraceId, ex);
        }

        ResourceLocation cloudCompositeId = ResourceLocation.fromNamespaceAndPath(
                "vrrw_trees_and_landscape", "cloud_composite");
        LOGGER.info("[Clouds] Registering composite shader: {}", cloudCompositeId);
        try {
            e.registerShader(
                    new ShaderInstance(
                            e.getResourceProvider(), cloudCompositeId, DefaultVertexFormat.POSITION),
                    shader -> {
                        InstancedCloudRenderer.onRegisterCompositeShader(shader);
                        LOGGER.info("[Clouds] Composite shader loaded successfully: {}",
                                cloudCompositeId);
                    });
        } catch (Exception ex) {
            LOGGER.error("[Clouds] FAILED to load composite shader: {}", cloudCompositeId, ex);
        }

        // Fire reports failure by publishing null, whether construction or publication throws.
        VolumetricFireRenderer.clearShaderForReload();
        ResourceLocation fireId = ResourceLocation.fromNamespaceAndPath(
                "vrrw_trees_and_landscape", "volumetric_fire");
        LOGGER.info("[Fire] Registering shader: {}", fireId);
        try {
            e.registerShader(
                    new ShaderInstance(e.getResourceProvider(), fireId,
                            VolumetricFireRenderer.getVertexFormat()),
                    shader -> {
                        try {
                            VolumetricFireRenderer.onRegisterShader(shader);
                            LOGGER.info("[Fire] Shader loaded successfully: {}", fireId);
                        } catch (RuntimeException | LinkageError publicationFailure) {
                            VolumetricFireRenderer.onRegisterShader(null);
                            LOGGER.error("[Fire] Shader publication failed; continuing with Vanilla fallback: {}",
                                    fireId, publicationFailure);
                        }
                    });
        } catch (Exception | LinkageError ex) {
            VolumetricFireRenderer.onRegisterShader(null);
            LOGGER.error("[Fire] FAILED to load shader: {}", fireId, ex);
        }

        // Smoke uses its own vertex format and has no failure hook; a construction failure is only
        // logged.
        VolumetricSmokeRenderer.clearShaderForReload();
        ResourceLocation smokeId = ResourceLocation.fromNamespaceAndPath(
                "vrrw_trees_and_landscape", "volumetric_smoke");
        LOGGER.info("[Smoke] Registering shader: {}", smokeId);
        try {
            e.registerShader(
                    new ShaderInstance(e.getResourceProvider(), smokeId,
                            VolumetricSmokeRenderer.getVertexFormat()),
                    shader -> {
                        VolumetricSmokeRenderer.onRegisterShader(shader);
                        LOGGER.info("[Smoke] Shader loaded successfully: {}", smokeId);
                    });
        } catch (Exception | LinkageError ex) {
            LOGGER.error("[Smoke] FAILED to load shader: {}", smokeId, ex);
        }

        // Cobweb failures, at construction or at publication, go to CobwebReplacementOwnership
        // rather than to the renderer. That same class answers isReplacementReady in
        // shouldRenderCobwebs.
        CobwebClusterRenderer.clearShaderForReload();
        ResourceLocation webId = ResourceLocation.fromNamespaceAndPath(
                "vrrw_trees_and_landscape", "cobweb_cluster");
        LOGGER.info("[Web] Registering shader: {}", webId);
        try {
            e.registerShader(
                    new ShaderInstance(e.getResourceProvider(), webId,
                            CobwebClusterRenderer.getVertexFormat()),
                    shader -> {
                        try {
                            CobwebClusterRenderer.onRegisterShader(shader);
                            LOGGER.info("[Web] Shader loaded successfully: {}", webId);
                        } catch (RuntimeException | LinkageError publicationFailure) {
                            CobwebReplacementOwnership.onRegistrationFailed();
                            LOGGER.error("[Web] Shader publication failed; continuing with Vanilla fallback: {}",
                                    webId, publicationFailure);
                        }
                    });
        } catch (Exception | LinkageError ex) {
            CobwebReplacementOwnership.onRegistrationFailed();
            LOGGER.error("[Web] FAILED to load shader: {}", webId, ex);
        }
    }

    /**
     * Builds one exact OBJ shader for a pass and opaque slot. Only a failure to construct or
     * register calls onShaderRegistrationFailed for that slot, since the publication callback has
     * no catch of its own. For example, (CUTOUT_MIPPED, true, "exact_cutout_mipped_opaque") fills
     * the mipped fully-opaque slot.
     */
    private static void registerExactCutoutShader(
            final RegisterShadersEvent event,
            final ExactCutoutObjRenderer.Pass pass,
            final boolean opaqueFastPath,
            final String path) {
        final ResourceLocation id = ResourceLocation.fromNamespaceAndPath(
                "vrrw_trees_and_landscape", path);
        LOGGER.info("[ExactCutout] Registering {}{} shader: {}",
                pass, opaqueFastPath ? " fully-opaque" : "", id);
        try {
            event.registerShader(
                    new ShaderInstance(event.getResourceProvider(), id,
                            DefaultVertexFormat.BLOCK),
                    shader -> ExactCutoutObjRenderer.onRegisterShader(pass, opaqueFastPath, shader));
        } catch (final Exception | LinkageError failure) {
            ExactCutoutObjRenderer.onShaderRegistrationFailed(pass, opaqueFastPath);
            LOGGER.error("[ExactCutout] FAILED to load shader: {}", id, failure);
        }
    }

    /**
     * Registers one waterfall shader and reports any failure to SurfaceWaterfallBridge as
     * SHADER_FAILED. publish stores the instance, then ready checks the stored result. A false
     * check is turned into an IllegalStateException so it reaches the same catch and status as a
     * throwing publish. The status text separates a compile failure (outer catch) from a
     * publication failure (inner catch).
     */
    private static void registerWaterfallShader(
            final RegisterShadersEvent event,
            final String path,
            final VertexFormat format,
            final Consumer<ShaderInstance> publish,
            final BooleanSupplier ready) {
        final ResourceLocation id = ResourceLocation.fromNamespaceAndPath(
                "vrrw_trees_and_landscape", path);
        LOGGER.info("[Waterfall] Registering shader: {}", id);
        try {
            event.registerShader(
                    new ShaderInstance(event.getResourceProvider(), id, format),
                    shader -> {
                        try {
                            publish.accept(shader);
                            // For example, for "waterfall_core" this checks
                            // WaterfallShaders.core() != null right after onRegisterCore; a null
                            // result becomes the exception below.
                            if (!ready.getAsBoolean()) {
                                throw new IllegalStateException(
                                        path + " published without all required live uniforms");
                            }
                            LOGGER.info("[Waterfall] Shader loaded successfully: {}", id);
                        } catch (final RuntimeException | LinkageError publishFailure) {
                            SurfaceWaterfallBridge.setRuntimeStatus(
                                    SurfaceWaterfallBridge.RuntimeStatus.SHADER_FAILED,
                                    path + " publication failed");
                            LOGGER.error("[Waterfall] shader publication failed: {}",
                                    id, publishFailure);
                        }
                    });
        } catch (final Exception | LinkageError failure) {
            SurfaceWaterfallBridge.setRuntimeStatus(
                    SurfaceWaterfallBridge.RuntimeStatus.SHADER_FAILED,
                    path + " compile failed");
            LOGGER.error("[Waterfall] FAILED to load shader: {}", id, failure);
        }
    }

    /**
     * Same shape as registerExactCutoutShader, but it fills the material slot for the pass and
     * opaque pair and reports failure through onMaterialShaderRegistrationFailed instead of the
     * plain hook.
     */
    private static void registerExactMaterialShader(
            final RegisterShadersEvent event,
            final ExactCutoutObjRenderer.Pass pass,
            final boolean opaqueFastPath,
            final String path) {
        final ResourceLocation id = ResourceLocation.fromNamespaceAndPath("vrrw_trees_and_landscape", path);
        LOGGER.info("[ExactCutout] Registering optional material {}{} shader: {}",
                pass, opaqueFastPath ? " fully-opaque" : "", id);
        try {
            event.registerShader(new ShaderInstance(
                    event.getResourceProvider(), id, DefaultVertexFormat.BLOCK),
                    shader -> ExactCutoutObjRenderer.onRegisterMaterialShader(pass, opaqueFastPath, shader));
        } catch (final Exception | LinkageError failure) {
            ExactCutoutObjRenderer.onMaterialShaderRegistrationFailed(pass, opaqueFastPath);
            LOGGER.error("[ExactCutout] FAILED to load optional material shader: {}",
                    id, failure);
        }
    }

    /**
     * Branches on the stage. AFTER_LEVEL is tested after the if/else chain rather than inside it.
     * Order across a frame matters: AFTER_SOLID_BLOCKS opens the exact OBJ frame that the three
     * exact passes draw into, and AFTER_LEVEL closes it. The instanced cutout pass runs before the
     * translucent one, which prunes empty registry buckets afterwards. Drawing calls sit in
     * RenderProfiler sections, and GpuStageProfiler.markSegment follows many of them to split GPU
     * time by name.
     */
    public static void onRenderLevelStage(RenderLevelStageEvent e) {
        RenderLevelStageEvent.Stage stage = e.getStage();

        if (stage == RenderLevelStageEvent.Stage.AFTER_SKY) {
            Minecraft minecraft = Minecraft.getInstance();
            // directionalSkyAvailable decides whether the sky has a normal direction at all.
            // vrrwOwnsSkyPipeline also requires that no Iris shader pack is in use, and only then
            // are the sun billboard and clouds drawn here. Both flags go to SunShadowSystem on
            // every AFTER_SKY stage, so its state follows shader-pack changes.
            boolean directionalSkyAvailable =
                    CloudRenderer.hasNormalSky(minecraft);
            boolean vrrwOwnsSkyPipeline = directionalSkyAvailable
                    && !RendererCompat.isIrisShaderPackInUse();
            SunShadowSystem.update(directionalSkyAvailable, vrrwOwnsSkyPipeline);
            TerrainHorizonShadowSystem.update(minecraft);

            if (vrrwOwnsSkyPipeline) {
                // The partial tick is read once and shared by the sun and cloud draws, so both
                // interpolate to the same moment.
                float partialTick = e.getPartialTick().getGameTimeDeltaPartialTick(true);
                try (RenderProfiler.Section s = RenderProfiler.section("sky.sun")) {
                    SunBillboardRenderer.render(e.getPoseStack(), e.getProjectionMatrix(), partialTick);
                }
                if (!RuntimeToggles.DISABLE_CLOUDS) {
                    try (RenderProfiler.Section s = RenderProfiler.section("sky.clouds")) {
                        CloudRenderer.render(e.getPoseStack(), e.getProjectionMatrix(), partialTick);
                    }
                }
            }
        } else if (stage == RenderLevelStageEvent.Stage.AFTER_SOLID_BLOCKS) {
            // Open the exact OBJ frame with the renderer's visible sections,
            // then draw the solid pass.
            try {
                // Both revisions fall back to Long.MIN_VALUE when the renderer does not implement
                // LevelRendererVisibilityRevision. If the accessor cast or any call here throws,
                // the catch opens the frame with null sections, so beginRenderFrame is still
                // called before the solid pass.
                final Object levelRenderer = e.getLevelRenderer();
                final long visibilityRevision = levelRenderer
                        instanceof LevelRendererVisibilityRevision tracked
                        ? tracked.vrrw$getVisibleSectionsRevision()
                        : Long.MIN_VALUE;
                final long viewAreaLayoutRevision = levelRenderer
                        instanceof LevelRendererVisibilityRevision viewAreaTracked
                        ? viewAreaTracked.vrrw$getViewAreaLayoutRevision()
                        : Long.MIN_VALUE;
                ExactCutoutObjRenderer.beginRenderFrame(
                        ((LevelRendererVisibleSectionsAccessor) levelRenderer)
                                .vrrw$getVisibleSections(), visibilityRevision, viewAreaLayoutRevision);
            } catch (final Throwable ignored) {
                ExactCutoutObjRenderer.beginRenderFrame(null);
            }
            try (RenderProfiler.Section s = RenderProfiler.section("exact.solid")) {
                ExactCutoutObjRenderer.render(ExactCutoutObjRenderer.Pass.SOLID,
                        e.getModelViewMatrix(), e.getProjectionMatrix(), e.getFrustum());
            }
            GpuStageProfiler.markSegment("exact.solid");
        } else if (stage == RenderLevelStageEvent.Stage.AFTER_CUTOUT_MIPPED_BLOCKS_BLOCKS) {
            // The mipped cutout pass gets its own stage and uses the same event matrices and
            // frustum as the other exact passes.
            try (RenderProfiler.Section s = RenderProfiler.section("exact.cutout_mipped")) {
                ExactCutoutObjRenderer.render(ExactCutoutObjRenderer.Pass.CUTOUT_MIPPED,
                        e.getModelViewMatrix(), e.getProjectionMatrix(), e.getFrustum());
            }
            GpuStageProfiler.markSegment("exact.cutout_mipped");
        } else if (stage == RenderLevelStageEvent.Stage.AFTER_CUTOUT_BLOCKS) {
            // Exact OBJ cutout runs after Vanilla's cutout blocks.
            try (RenderProfiler.Section s = RenderProfiler.section("exact.cutout")) {
                ExactCutoutObjRenderer.render(ExactCutoutObjRenderer.Pass.CUTOUT,
                        e.getModelViewMatrix(), e.getProjectionMatrix(), e.getFrustum());
            }
            GpuStageProfiler.markSegment("exact.cutout");

            // One partial tick for this stage, reused by blob shadows, grass and the dithered
            // cobweb pass.
            float cutoutPartialTick = e.getPartialTick().getGameTimeDeltaPartialTick(true);

            // Tree silhouette shadows and blob shadows render together
            if (!RuntimeToggles.DISABLE_SHADOWS
                    && SunShadowSystem.areShadowsEnabled()
                    && ClientConfig.safe(ClientConfig.ENABLE_BLOB_SHADOWS, true)) {
                Minecraft shadowMc = Minecraft.getInstance();
                if (shadowMc.level != null) {
                    Vec3 shadowCamera = shadowMc.gameRenderer.getMainCamera().getPosition();
                    
                    // Tree silhouette shadows first
                    try (RenderProfiler.Section s = RenderProfiler.section("shadows.trees")) {
                        // Tree silhouettes take the main camera position read above and the event
                        // frustum. Blob shadows take the stage's partial tick instead.
                        TreeSilhouetteShadowRenderer.render(
                                e.getModelViewMatrix(),
                                e.getProjectionMatrix(),
                                shadowCamera,
                                e.getFrustum());
                    }
                    
                    // Blob shadows next
                    try (RenderProfiler.Section s = RenderProfiler.section("shadows.entities")) {
                        BlobShadowRenderer.render(
                                e.getModelViewMatrix(), e.getProjectionMatrix(), cutoutPartialTick);
                    }
                }
            }

            // Instanced meshes
            if (!RuntimeToggles.DISABLE_INSTANCING
                    && ClientConfig.safe(ClientConfig.ENABLE_INSTANCING, true)) {
                try (RenderProfiler.Section s = RenderProfiler.section("instanced.cutout")) {
                    // Builds projection × model-view: set copies the projection and mul
                    // right-multiplies by the pose, so vertices go through the pose first. The
                    // pass reads the registry through snapshot(Pass.CUTOUT), a map from section
                    // key to bucket.
                    REUSE_VIEW_PROJ.set(e.getProjectionMatrix()).mul(e.getPoseStack().last().pose());
                    Map<Long, InstancedRegistry.SectionBucket> cutoutSnap =
                            InstancedRegistry.snapshot(InstancedRegistry.Pass.CUTOUT);
                    InstancedBatch.renderPass(InstancedRegistry.Pass.CUTOUT,
                            cutoutSnap, REUSE_VIEW_PROJ, e.getFrustum());
                }
            }
            // This mark sits outside the instancing check, so the shadow and instanced work share
            // one segment name, and the mark is made even when instancing is off.
            GpuStageProfiler.markSegment("shadows.instanced");

            // Procedural grass, then the dithered cobweb pass, with the
            // opaque terrain.
            final boolean grassActive = ProceduralGrassRenderer.prepareFrame();
            if (!RuntimeToggles.DISABLE_GRASS && grassActive) {
                try (RenderProfiler.Section s = RenderProfiler.section("grass")) {
                    ProceduralGrassRenderer.renderPrepared(e.getModelViewMatrix(),
                            e.getProjectionMatrix(), cutoutPartialTick, e.getFrustum());
                }
                GpuStageProfiler.markSegment("grass");
            }

            // This passes only when WEB_DITHERED_ALPHA is on. Otherwise the matching check passes
            // in the translucent stage, so cobwebs are drawn in one of the two stages per frame.
            if (shouldRenderCobwebs(true)) {
                renderCobwebs(e, cutoutPartialTick);
                GpuStageProfiler.markSegment("cobwebs");
            }
            // When waterfalls are disabled but the system is still active or the bridge still
            // open, it is deactivated here. The accent and inside passes later in the frame run
            // only while isActive is true.
            if (!RuntimeToggles.DISABLE_WATERFALLS
                    && FrameConfigCache.waterfallEnabled) {
                try (RenderProfiler.Section s = RenderProfiler.section("waterfall.prepare")) {
                    WaterfallRenderer.prepareFrame();
                }
            } else if (SurfaceWaterfallSystem.isActive()
                    || SurfaceWaterfallBridge.isOpen()) {
                SurfaceWaterfallSystem.deactivate();
            }

        } else if (stage == RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) {
            // Translucent instanced meshes, sky effects, volumetrics, the
            // non-dithered cobweb pass and waterfall accents.
            if (!RuntimeToggles.DISABLE_INSTANCING
                    && ClientConfig.safe(ClientConfig.ENABLE_INSTANCING, true)) {
                try (RenderProfiler.Section s = RenderProfiler.section("instanced.translucent")) {
                    // Same projection × pose product as the cutout pass, rebuilt from this stage's
                    // event matrices.
                    REUSE_VIEW_PROJ.set(e.getProjectionMatrix()).mul(e.getPoseStack().last().pose());
                    Map<Long, InstancedRegistry.SectionBucket> transSnap =
                            InstancedRegistry.snapshot(InstancedRegistry.Pass.TRANSLUCENT);
                    InstancedBatch.renderPass(InstancedRegistry.Pass.TRANSLUCENT,
                            transSnap, REUSE_VIEW_PROJ, e.getFrustum());
                    // Empty buckets are pruned only after the translucent pass, the last registry
                    // pass in this method's stage order, so the cutout pass has already drawn from
                    // its snapshot.
                    InstancedRegistry.pruneEmpty();
                }
            }
            float pt = e.getPartialTick().getGameTimeDeltaPartialTick(true);
            // Light shafts need the debug toggle off, SunShadowSystem allowing VRRW sky effects,
            // and the sky visible to the camera.
            if (!RuntimeToggles.DISABLE_LIGHTSHAFTS && SunShadowSystem.mayRenderVrrwSkyEffects()
                    && CloudRenderer.isSkyVisibleToCamera(Minecraft.getInstance())) {
                try (RenderProfiler.Section s = RenderProfiler.section("lightshafts")) {
                    LightShaftRenderer.render(e.getPoseStack(), e.getProjectionMatrix(), pt);
                }
            }
            if (!RuntimeToggles.DISABLE_FIRE) {
                try (RenderProfiler.Section s = RenderProfiler.section("volumetric.fire")) {
                    VolumetricFireRenderer.render(e.getPoseStack(), pt);
                }
            }
            if (!RuntimeToggles.DISABLE_SMOKE) {
                try (RenderProfiler.Section s = RenderProfiler.section("volumetric.smoke")) {
                    VolumetricSmokeRenderer.render(e.getPoseStack(), pt);
                }
            }
            // Explosions have no runtime toggle and are drawn at every translucent stage.
            try (RenderProfiler.Section s = RenderProfiler.section("volumetric.explosion")) {
                VolumetricExplosionRenderer.render(e.getPoseStack(), pt);
            }
            // The non-dithered counterpart of the cutout-stage cobweb check, given this stage's
            // partial tick.
            if (shouldRenderCobwebs(false)) {
                renderCobwebs(e, pt);
                GpuStageProfiler.markSegment("cobwebs");
            }
            if (SurfaceWaterfallSystem.isActive()) {
                // Marking a segment before the accent separates the earlier translucent work from
                // the waterfall's own GPU time.
                GpuStageProfiler.markSegment("translucent.pre_waterfall");
                try (RenderProfiler.Section s = RenderProfiler.section("waterfall.accent")) {
                    WaterfallRenderer.renderAccent(
                            e.getModelViewMatrix(), e.getProjectionMatrix(), pt, e.getFrustum());
                }
                GpuStageProfiler.markSegment("waterfall.accent");
            }

        } else if (stage == RenderLevelStageEvent.Stage.AFTER_BLOCK_ENTITIES) {
            // The spatial index's cleanup queue is drained first, even on frames where the tree
            // stage returns early below.
            ChunkSpatialIndex.processCleanupQueue();

            // Trees and impostors have independent switches.
            if (RuntimeToggles.DISABLE_TREES && RuntimeToggles.DISABLE_IMPOSTORS) {
                TreeImpostorRenderer.deactivate();
                if (!treeStageSuppressed) {
                    // Cancel pending mesh jobs once when the stage becomes suppressed.
                    TreeMeshWorker.cancelAll();
                    treeStageSuppressed = true;
                }
                return;
            }
            treeStageSuppressed = false;

            Minecraft mc = Minecraft.getInstance();
            Vec3 cameraPos = mc.gameRenderer.getMainCamera().getPosition();
            // Reorder pending mesh jobs around the current camera before
            // applying finished results.
            double geometryRange = Math.max(0, ClientConfig.safeInt(
                    ClientConfig.TREE_GEOMETRY_DISTANCE, 32) + 2);
            double impostorRange = Math.max(0, ClientConfig.safeInt(
                    ClientConfig.TREE_IMPOSTOR_DISTANCE, 192));
            TreeMeshWorker.reprioritizeForCamera(
                    cameraPos.x, cameraPos.z,
                    geometryRange * geometryRange,
                    impostorRange * impostorRange);
            // Finished mesh results are applied only after the queue has been reprioritised, with
            // 8 passed as the batch argument.
            TreeMeshWorker.processResults(8);

            if (RuntimeToggles.DISABLE_TREES && RuntimeToggles.DISABLE_IMPOSTORS) {
                TreeImpostorRenderer.deactivate();
            } else {
            // Sets up the systems for the locked tree mode; it returns at once when that mode is
            // already set up.
            ensureTreeSystemsInitialized();

            // Mode 0 draws through ObjTreeRenderer; any other value draws through TreeBatchBuffer.
            int treeMode = ClientConfig.getLockedTreeMode();

            Frustum frustum = e.getFrustum();

            // === IMPOSTORS: prepare before the trees ===
            boolean runImpostorPass = !RuntimeToggles.DISABLE_IMPOSTORS
                    && TreeImpostorRenderer.isEnabled();
            if (runImpostorPass) {
                try (RenderProfiler.Section s = RenderProfiler.section("trees.impostors.prepare")) {
                    // Preparation order: reload config, collect impostors for the live level
                    // against the same frustum the trees use, apply up to 24 impostor results,
                    // then refresh the streaming fallbacks.
                    TreeImpostorRenderer.updateFromConfig();
                    TreeImpostorRenderer.collectImposters(mc.level, cameraPos, frustum);
                    TreeMeshWorker.processImpostorResults(24);
                    TreeImpostorRenderer.refreshStreamingFallbacks(cameraPos, frustum);
                }
                // Don't render yet - wait until after trees
            } else {
                // Deactivate impostor renderer when disabled
                TreeImpostorRenderer.deactivate();
            }

            // === TREES ===
            // Skip trees and use only impostors if requested
            if (!RuntimeToggles.DISABLE_TREES) {
                if (treeMode == 0) {
                    try (RenderProfiler.Section s = RenderProfiler.section("trees.obj")) {
                        ObjTreeRenderer.updateFromConfig();
                        ObjTreeRenderer.renderAllTrees(cameraPos, e.getProjectionMatrix(), frustum);
                    }
                } else {
                    try (RenderProfiler.Section s = RenderProfiler.section("trees.bezier")) {
                        TreeBatchBuffer.updateFromConfig();
                        TreeBatchBuffer.renderAllTrees(cameraPos, e.getProjectionMatrix(), frustum);
                    }
                }
            }

            // === IMPOSTORS: draw after the trees ===
            if (runImpostorPass) {
                try (RenderProfiler.Section s = RenderProfiler.section("trees.impostors.draw")) {
                    // The scratch matrix is reused here to hold a copy of RenderSystem's current
                    // model-view matrix, which is passed with the event's projection.
                    REUSE_VIEW_PROJ.set(RenderSystem.getModelViewMatrix());
                    TreeImpostorRenderer.renderImposters(REUSE_VIEW_PROJ, e.getProjectionMatrix());
                }
            }
            }

        }

        // This is a separate if after the chain, so it is checked for every stage, though only
        // AFTER_LEVEL passes.
        if (stage == RenderLevelStageEvent.Stage.AFTER_LEVEL) {
            // Inside-waterfall view renders at the end of the level.
            if (SurfaceWaterfallSystem.isActive()) {
                float pt = e.getPartialTick().getGameTimeDeltaPartialTick(true);
                try (RenderProfiler.Section s = RenderProfiler.section("waterfall.inside")) {
                    WaterfallRenderer.renderInside(pt);
                }
                GpuStageProfiler.markSegment("waterfall.inside");
            }
            // Close the exact OBJ frame once the level has been drawn.
            ExactCutoutObjRenderer.endRenderFrame();
            // Profiler counters roll their window once per frame, at its final stage.
            ProfilerCounters.rollWindow();
        }
    }

    /**
     * The dithered and non-dithered passes exclude each other because the config flag must equal
     * ditheredPass. For example, WEB_DITHERED_ALPHA = false fails the call with true and passes
     * the call with false, so webs render only in the translucent stage. The other conditions
     * apply to both passes alike.
     */
    private static boolean shouldRenderCobwebs(final boolean ditheredPass) {
        return !RuntimeToggles.DISABLE_COBWEBS
                && ClientConfig.safe(ClientConfig.ENABLE_CLUSTER_WEBS, true)
                && ClientConfig.safe(ClientConfig.WEB_DITHERED_ALPHA, true) == ditheredPass
                && CobwebReplacementOwnership.isReplacementReady();
    }

    /**
     * Shared by both cobweb stages; the caller supplies the partial tick, so each stage uses its
     * own.
     */
    private static void renderCobwebs(
            final RenderLevelStageEvent event, final float partialTick) {
        try (RenderProfiler.Section s = RenderProfiler.section("cobwebs")) {
            CobwebClusterRenderer.render(event.getModelViewMatrix(), event.getProjectionMatrix(),
                    partialTick, event.getFrustum());
        }
    }

    /**
     * Drops GPU and mesh state across the exact, instanced, shadow, tree and impostor systems. It
     * then resets the cached tree mode, so the next tree stage rebuilds tree systems for whatever
     * mode is locked at that point.
     */
    public static void onReloadResources() {
        // Clear render caches so they are rebuilt after the reload
        ExactCutoutObjRenderer.onResourceReload();
        GpuStageProfiler.cleanup();
        InstancedBatch.clearTextureTableCache();
        MeshCache.clear();
        TreeMeshWorker.cancelAll();
        TreeSilhouetteShadowRenderer.cleanup();
        TerrainHorizonShadowSystem.onResourceReload();
        ChunkSpatialIndex.invalidateGpuResources();
        TreeImpostorRenderer.clearAll();
        TreeVariantRegistry.clear();
        TreeBatchBuffer.cleanup();
        ObjTreeRenderer.cleanup();
        ObjTreeMeshCache.clear();
        TreeTextureAtlas.reset();
        ImposterTextureGenerator.resetGenerationState();
        ObjImposterTextureGenerator.resetGenerationState();
        treeSystemsInitializedMode = -1; // Force re-initialization
    }

    // Track which tree mode has been initialized (-1 = not initialized)
    private static int treeSystemsInitializedMode = -1;

    /**
     * Runs at each tree stage but returns at once while the cached mode matches. Mode 1 sets up
     * the Bezier variant registry and its impostor generator; any other value sets up the OBJ mesh
     * cache and its generator. The registry and mesh cache are guarded by isInitialized, but the
     * chosen impostor generator is initialised and started on each mode change. If anything
     * throws, the mode is not recorded, so the next call tries again.
     */
    private static void ensureTreeSystemsInitialized() {
        int requestedMode = ClientConfig.getLockedTreeMode();
        if (treeSystemsInitializedMode == requestedMode) return;
        
        try {
            int lockedMode = requestedMode;
            LOGGER.info("[ClientHooks] Initializing tree systems for mode: {} (0=OBJ, 1=Bezier)", lockedMode);
            
            // Initialize ONLY the systems needed for the locked mode
            if (lockedMode == 1) { // Bezier mode only
                if (!TreeVariantRegistry.isInitialized()) {
                    LOGGER.info("[ClientHooks] Initializing TreeVariantRegistry (Bezier mode)...");
                    TreeVariantRegistry.initialize();
                }
                // Bezier mode imposters
                ImposterTextureGenerator.initialize();
                ImposterTextureGenerator.startIncrementalGeneration();
            } else { // OBJ mode only
                if (!ObjTreeMeshCache.isInitialized()) {
                    LOGGER.info("[ClientHooks] Initializing ObjTreeMeshCache (OBJ mode)...");
                    ObjTreeMeshCache.initialize();
                }
                // OBJ mode imposters
                ObjImposterTextureGenerator.initialize();
                ObjImposterTextureGenerator.startIncrementalGeneration();
            }
            
            treeSystemsInitializedMode = lockedMode;
            LOGGER.info("[ClientHooks] Tree systems initialized for mode: {}", lockedMode == 0 ? "OBJ" : "Bezier");
        } catch (Exception e) {
            LOGGER.error("[ClientHooks] Failed to initialize tree systems", e);
        }
    }

    /**
     * Runs when a level unloads. Unlike onReloadResources it clears no render caches; it only
     * resets the tree-mode marker and the waterfall system.
     */
    public static void onLevelUnload() {
        // Force tree systems to re-initialize for the next level
        treeSystemsInitializedMode = -1;
        // Drop live waterfall state so it does not carry into the next level
        SurfaceWaterfallSystem.onLevelUnload();
    }
}
