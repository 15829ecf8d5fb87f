/*
 * Drives the custom solid terrain shader through its whole life. Registration captures its uniform
 * handles, reload or failure clears them, and prepareForApply pushes config, camera, sun and
 * material data before each use of the shader. Per-block material types from the
 * PbrMetallicManager snapshot are baked into two textures: a 24x13 RGBA data texture and a 256x1
 * SurfaceNet type lookup texture. Each texture is rebuilt only when the snapshot revision changes,
 * and a failed rebuild is retried with a capped backoff. Owner, texture-id and revision fields
 * remember what was last bound, so samplers and uniforms are sent again only when the shader
 * instance or its inputs change. Section rebuilds are gated by a barrier that stays closed during
 * a reload and until a newly registered shader finishes its first apply.
 */
package net.mcreator.vrrwtreesandlandscape.client.shader;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.systems.RenderSystem;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.mcreator.vrrwtreesandlandscape.client.SectionRebuildCoordinator;
import net.mcreator.vrrwtreesandlandscape.client.compat.RendererCompat;
import net.mcreator.vrrwtreesandlandscape.client.instancing.config.ClientConfig;
import net.mcreator.vrrwtreesandlandscape.client.instancing.config.PbrMetallicManager;
import net.mcreator.vrrwtreesandlandscape.client.instancing.debug.RuntimeToggles;
import net.mcreator.vrrwtreesandlandscape.client.instancing.render.FrameConfigCache;
import net.mcreator.vrrwtreesandlandscape.client.instancing.render.SunShadowSystem;
import net.mcreator.vrrwtreesandlandscape.client.instancing.render.TerrainHorizonShadowSystem;
import net.mcreator.vrrwtreesandlandscape.client.parallax.PatternAtlasRuntime;
import net.mcreator.vrrwtreesandlandscape.client.parallax.SurfaceNetReliefAtlas;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Never instantiated: every field and method is static, so all callers share one copy of the
 * binding caches and retry state below.
 */
public final class PbrSolidShader {
    private static final Logger LOGGER = LoggerFactory.getLogger("PbrSolidShader");
    private static final String NAMESPACE = "vrrw_trees_and_landscape";
    private static final String PATH = "pbr_solid";
    private static final String DATA_SAMPLER = "PbrDataSampler";
    private static final String SN_TYPE_SAMPLER = "SurfaceNetTypeLut";
    private static final String SN_RELIEF_SAMPLER = "SurfaceNetReliefAtlas";
    /**
     * Created on the first LUT upload and then reused; clearForReload does not close it, so it
     * outlives shader reloads. It is bound together with the data sampler in prepareForApply.
     */
    private static DynamicTexture surfaceNetTypeTexture;
    private static final String MATERIAL_PATTERN_SAMPLER = "VrrwMaterialPattern";
    /**
     * The atlas occupancy mask sits above the two global pattern flag bits (fade off, SurfaceNet
     * fallback), so it fills bits 2 to 17 of the packed flags value.
     */
    private static final int PATTERN_OCCUPANCY_SHIFT = 2;
    private static final int PATTERN_OCCUPANCY_MASK = 0xFFFF;
    /**
     * Layout of the material data texture: one column per type slot (24 types) and one row per
     * packed parameter group (13 rows, written by writeSnapshot).
     */
    private static final int LUT_WIDTH = 24;
    private static final int LUT_HEIGHT = 13;

    /**
     * Set by a successful registration and cleared by reload or failure. It is volatile so a
     * reader on any thread sees either the current instance or null.
     */
    private static volatile ShaderInstance shader;
    private static Uniform cameraPositionUniform;
    private static Uniform sunDirectionUniform;
    private static Uniform terrainShadeStrengthUniform;
    private static Uniform reliefMipCompensationUniform;
    private static Uniform grazingAngleMinUniform;
    private static Uniform materialDataEnabledUniform;
    private static Uniform pbrEffectsEnabledUniform;
    private static Uniform patternEffectsEnabledUniform;
    private static Uniform animationTicksUniform;
    private static Uniform depthLiteParamsUniform;
    private static Uniform depthLiteFadeUniform;
    private static Uniform surfaceDepthParamsUniform;
    private static Uniform depthLiteGlobalUniform;
    private static Uniform materialPatternParamsUniform;
    private static Uniform surfaceNetPatternParamsUniform;
    private static Uniform surfaceNetReliefAtlasInfoUniform;
    private static Uniform patternStyle0Uniform;
    private static Uniform patternStyle1Uniform;
    private static Uniform patternStyle2Uniform;
    private static Uniform patternStyle5Uniform;
    /**
     * True only while the current shader exposes all fourteen uniforms that registration checks.
     * The six optional handles are null-checked where they are used.
     */
    private static volatile boolean uniformsReady;
    /**
     * Long.MIN_VALUE marks "never uploaded". Together with a zero audit time, it makes the next
     * uploadDepthLiteUniforms call mismatch and upload at once.
     */
    private static long depthConfigRevision = Long.MIN_VALUE;
    private static long depthMaterialRevision = Long.MIN_VALUE;
    private static long nextDepthAuditNanos;
    private static boolean shaderUniformsDisabledLast;
    /**
     * Shader instance and config revision of the last layer-style upload; the style uniforms are
     * written again only when either changes.
     */
    private static ShaderInstance patternStyleOwner;
    private static long patternStyleRevision = Long.MIN_VALUE;
    private static boolean missingPatternAtlasLogged;
    /**
     * The instance that most recently finished an apply. The rebuild barrier stays closed until
     * this equals the current shader.
     */
    private static volatile ShaderInstance firstAppliedShaderGeneration;
    /**
     * Set by clearForReload and cleared by the next registration or registration failure; while it
     * is set the rebuild barrier reports not ready.
     */
    private static volatile boolean reloadInProgress;
    /**
     * Reflected prepareForShaderApply hook. The lookup is done once under the class lock, and the
     * handle is dropped for good after the first failed call.
     */
    private static volatile Method objanimSurfaceTablePrepare;
    private static volatile boolean objanimSurfaceTableLookupDone;
    private static volatile boolean objanimSurfaceTableFailureLogged;
    /**
     * Material data texture. It is owned here and closed on reload or on a failed upload, then
     * recreated lazily by ensureDataTexture.
     */
    private static volatile DynamicTexture dataTexture;
    /**
     * The shader and texture last given to the data sampler; when both match, prepareForApply
     * skips setSampler.
     */
    private static ShaderInstance dataSamplerOwner;
    private static DynamicTexture dataSamplerTexture;
    private static ShaderInstance patternSamplerOwner;
    private static int patternSamplerId = Integer.MIN_VALUE;
    private static ShaderInstance reliefSamplerOwner;
    private static int reliefSamplerId = Integer.MIN_VALUE;
    /**
     * reliefSamplerMappingRevision is the atlas mapping last bound. The committed revision is the
     * mapping that the type LUT was last published with, and the relief sampler is only enabled
     * when the two agree.
     */
    private static long reliefSamplerMappingRevision = Long.MIN_VALUE;
    private static long reliefSamplerCommittedMappingRevision = Long.MIN_VALUE;
    /**
     * uploadedRevision is the snapshot revision now in dataTexture. failedRevision, nextRetryNanos
     * and uploadFailureCount drive the backoff in ensureDataTexture.
     */
    private static long uploadedRevision = Long.MIN_VALUE;
    private static long failedRevision = Long.MIN_VALUE;
    private static long nextRetryNanos;
    private static int uploadFailureCount;
    private PbrSolidShader() {}

    /**
     * Must run on the render thread. It ignores every shader except
     * vrrw_trees_and_landscape:pbr_solid. On success it adopts the shader, resets every binding
     * cache so the next apply rebinds everything, opens a new barrier generation and requests a
     * marker section rebuild. When a required uniform is missing it routes to onRegistrationFailed
     * instead.
     */
    public static void onRegisterShader(ShaderInstance registered, ResourceLocation id) {
        RenderSystem.assertOnRenderThread();
        if (registered == null || id == null
                || !NAMESPACE.equals(id.getNamespace())
                || !PATH.equals(id.getPath())) {
            return;
        }
        // Sun direction, terrain shade, relief mip compensation, grazing angle, surface depth and
        // SurfaceNet pattern uniforms are optional: the readiness check below does not include
        // them, and prepareForApply skips each one that is null.
        cameraPositionUniform = registered.getUniform("uVrrwCameraPos");
        sunDirectionUniform = registered.getUniform("uSunDir");
        terrainShadeStrengthUniform = registered.getUniform("uTerrainShadeStrength");
        reliefMipCompensationUniform = registered.getUniform("uReliefMipCompensation");
        grazingAngleMinUniform = registered.getUniform("uGrazingAngleMin");
        materialDataEnabledUniform = registered.getUniform("uPbrMetallicEnabled");
        pbrEffectsEnabledUniform = registered.getUniform("uPbrEffectsEnabled");
        patternEffectsEnabledUniform = registered.getUniform("uPatternEffectsEnabled");
        animationTicksUniform = registered.getUniform("uVrrwAnimTicks");
        depthLiteParamsUniform = registered.getUniform("uDepthLiteParams");
        depthLiteFadeUniform = registered.getUniform("uDepthLiteFade");
        surfaceDepthParamsUniform = registered.getUniform("uSurfaceDepthParams");
        depthLiteGlobalUniform = registered.getUniform("uDepthLiteGlobal");
        materialPatternParamsUniform = registered.getUniform("uMaterialPatternParams");
        surfaceNetPatternParamsUniform = registered.getUniform("uSurfaceNetPatternParams");
        surfaceNetReliefAtlasInfoUniform = registered.getUniform("uSurfaceNetReliefAtlasInfo");
        patternStyle0Uniform = registered.getUniform("uPatternStyle0");
        patternStyle1Uniform = registered.getUniform("uPatternStyle1");
        patternStyle2Uniform = registered.getUniform("uPatternStyle2");
        patternStyle5Uniform = registered.getUniform("uPatternStyle5");
        uniformsReady = cameraPositionUniform != null
                && materialDataEnabledUniform != null
                && pbrEffectsEnabledUniform != null
                && patternEffectsEnabledUniform != null
                && animationTicksUniform != null
                && depthLiteParamsUniform != null
                && depthLiteFadeUniform != null
                && depthLiteGlobalUniform != null
                && materialPatternParamsUniform != null
                && surfaceNetReliefAtlasInfoUniform != null
                && patternStyle0Uniform != null
                && patternStyle1Uniform != null
                && patternStyle2Uniform != null
                && patternStyle5Uniform != null;
        // A missing required uniform leaves no shader published, so getActiveShader returns null
        // and the vanilla path keeps drawing.
        if (!uniformsReady) {
            LOGGER.error("[PBR] Shader {} is missing required PBR/Pattern/Depth uniforms", id);
            onRegistrationFailed();
            return;
        }
        // The data texture and its uploaded revision are kept; clearing dataSamplerOwner is enough
        // to bind the existing texture to the new instance.
        shader = registered;
        // Clearing the applied generation keeps the rebuild barrier closed until this new instance
        // completes an apply via onApplyCompleted.
        firstAppliedShaderGeneration = null;
        reloadInProgress = false;
        depthConfigRevision = Long.MIN_VALUE;
        depthMaterialRevision = Long.MIN_VALUE;
        nextDepthAuditNanos = 0L;
        shaderUniformsDisabledLast = false;
        patternStyleOwner = null;
        patternStyleRevision = Long.MIN_VALUE;
        missingPatternAtlasLogged = false;
        dataSamplerOwner = null;
        dataSamplerTexture = null;
        patternSamplerOwner = null;
        patternSamplerId = Integer.MIN_VALUE;
        reliefSamplerOwner = null;
        reliefSamplerId = Integer.MIN_VALUE;
        reliefSamplerMappingRevision = Long.MIN_VALUE;
        reliefSamplerCommittedMappingRevision = Long.MIN_VALUE;
        SectionRebuildCoordinator.beginBarrierGeneration();
        TerrainHorizonShadowSystem.onRegisterShader(registered);
        LOGGER.info("[PBR] Unified RD32 solid shader registered: {}", id);
        requestMarkerSectionRebuild();
    }

    /**
     * May be called off the render thread. It closes the barrier (reloadInProgress) before
     * dropping the shader and clears every cache and retry counter, including the SurfaceNet LUT
     * revision so the type LUT is rebuilt after the reload. The old data texture is closed on the
     * render thread, directly or through a queued render call, because a texture must be freed
     * there.
     */
    public static void clearForReload() {
        reloadInProgress = true;
        // A new barrier generation is started before the shader reference is cleared.
        SectionRebuildCoordinator.beginBarrierGeneration();
        TerrainHorizonShadowSystem.onShaderReload();
        shader = null;
        firstAppliedShaderGeneration = null;
        clearUniformHandles();
        dataSamplerOwner = null;
        dataSamplerTexture = null;
        patternSamplerOwner = null;
        patternSamplerId = Integer.MIN_VALUE;
        reliefSamplerOwner = null;
        reliefSamplerId = Integer.MIN_VALUE;
        reliefSamplerMappingRevision = Long.MIN_VALUE;
        uploadedRevision = Long.MIN_VALUE;
        surfaceNetLutRevision = Long.MIN_VALUE;
        failedSurfaceNetLutRevision = Long.MIN_VALUE;
        nextSurfaceNetLutRetryNanos = 0L;
        surfaceNetLutFailureCount = 0;
        failedRevision = Long.MIN_VALUE;
        nextRetryNanos = 0L;
        uploadFailureCount = 0;
        SurfaceNetReliefAtlas.clearForReload();
        // The field is cleared before the texture is closed, so a later ensureDataTexture creates
        // a fresh texture instead of writing into a closed one.
        DynamicTexture oldTexture = dataTexture;
        dataTexture = null;
        if (oldTexture == null) {
            return;
        }
        if (RenderSystem.isOnRenderThread()) {
            oldTexture.close();
        } else {
            RenderSystem.recordRenderCall(oldTexture::close);
        }
    }

    /**
     * Leaves the pipeline without a managed shader. It also ends any reload, so
     * isSectionRebuildBarrierReady opens again, because with no shader it reports ready. It then
     * requests an urgent marker rebuild rather than the normal one.
     */
    public static void onRegistrationFailed() {
        shader = null;
        firstAppliedShaderGeneration = null;
        reloadInProgress = false;
        clearUniformHandles();
        dataSamplerOwner = null;
        dataSamplerTexture = null;
        patternSamplerOwner = null;
        patternSamplerId = Integer.MIN_VALUE;
        reliefSamplerOwner = null;
        reliefSamplerId = Integer.MIN_VALUE;
        reliefSamplerMappingRevision = Long.MIN_VALUE;
        SectionRebuildCoordinator.beginBarrierGeneration();
        requestUrgentMarkerSectionRebuild();
    }

    /**
     * Clears all twenty uniform handles and the depth and pattern-style caches. The next
     * registered shader must fetch fresh handles because these belong to the discarded instance.
     */
    private static void clearUniformHandles() {
        uniformsReady = false;
        cameraPositionUniform = null;
        sunDirectionUniform = null;
        terrainShadeStrengthUniform = null;
        reliefMipCompensationUniform = null;
        grazingAngleMinUniform = null;
        materialDataEnabledUniform = null;
        pbrEffectsEnabledUniform = null;
        patternEffectsEnabledUniform = null;
        animationTicksUniform = null;
        depthLiteParamsUniform = null;
        depthLiteFadeUniform = null;
        depthLiteGlobalUniform = null;
        materialPatternParamsUniform = null;
        surfaceNetPatternParamsUniform = null;
        surfaceNetReliefAtlasInfoUniform = null;
        patternStyle0Uniform = null;
        patternStyle1Uniform = null;
        patternStyle2Uniform = null;
        patternStyle5Uniform = null;
        depthConfigRevision = Long.MIN_VALUE;
        depthMaterialRevision = Long.MIN_VALUE;
        nextDepthAuditNanos = 0L;
        shaderUniformsDisabledLast = false;
        patternStyleOwner = null;
        patternStyleRevision = Long.MIN_VALUE;
        missingPatternAtlasLogged = false;
    }

    public static ShaderInstance getShader() {
        return shader;
    }

    /**
     * Unlike getShader, this returns null when the handles are incomplete or RendererCompat rules
     * out the vanilla terrain pipeline. Callers use it to decide whether to draw with this shader
     * at all.
     */
    public static ShaderInstance getActiveShader() {
        ShaderInstance current = shader;
        return current != null && uniformsReady && RendererCompat.canUseVanillaTerrainPipeline()
                ? current : null;
    }

    public static boolean isAvailable() {
        return shader != null && uniformsReady;
    }

    /**
     * Needs a usable shader, the ENABLE_PBR_METALLIC config and a snapshot whose PBR flag is set.
     * Depth-only or pattern-only setups report inactive here even though prepareForApply still
     * serves them.
     */
    public static boolean isActive() {
        PbrMetallicManager.PbrBakeSnapshot snapshot = PbrMetallicManager.snapshot();
        return isAvailable()
                && ClientConfig.safe(ClientConfig.ENABLE_PBR_METALLIC, false)
                && snapshot != null
                && snapshot.enabled();
    }

    public static boolean isManagedShader(ShaderInstance candidate) {
        return candidate != null && candidate == shader;
    }

    /**
     * Rebuild requests are made only while the vanilla terrain pipeline is in use; otherwise the
     * coordinator is not asked at all.
     */
    public static void requestMarkerSectionRebuild() {
        if (RendererCompat.canUseVanillaTerrainPipeline()) {
            SectionRebuildCoordinator.request(1);
        }
    }

    private static void requestUrgentMarkerSectionRebuild() {
        if (RendererCompat.canUseVanillaTerrainPipeline()) {
            SectionRebuildCoordinator.requestUrgent(1);
        }
    }

    /**
     * Closed during a reload. Otherwise it opens when there is no shader, when the shader is not
     * the active one, or once the active shader has finished at least one apply. Example: right
     * after registration firstAppliedShaderGeneration is null, so it returns false until
     * onApplyCompleted runs for that instance.
     */
    public static boolean isSectionRebuildBarrierReady() {
        if (reloadInProgress) {
            return false;
        }
        ShaderInstance current = shader;
        return current == null || getActiveShader() != current
                || firstAppliedShaderGeneration == current;
    }

    /**
     * The DEPTH_LITE master switch, also forced off by the runtime toggle. Both the ordinary and
     * the SurfaceNet global depth paths depend on it.
     */
    private static boolean globalDepthFallbacksEnabled(boolean uniformsDisabled) {
        return !uniformsDisabled
                && ClientConfig.safe(ClientConfig.ENABLE_DEPTH_LITE, false);
    }

    /**
     * Global depth for blocks without their own profile. It needs the master switch, the
     * apply-unlisted and use-albedo flags, and a strength above 1e-5, so a zero strength counts as
     * disabled.
     */
    private static boolean globalOrdinaryDepthEnabled(boolean uniformsDisabled) {
        return globalDepthFallbacksEnabled(uniformsDisabled)
                && ClientConfig.safe(ClientConfig.DEPTH_LITE_APPLY_UNLISTED, false)
                && ClientConfig.safe(ClientConfig.DEPTH_LITE_USE_ALBEDO, true)
                && ClientConfig.safeDouble(ClientConfig.DEPTH_LITE_STRENGTH, 0.035) > 1.0E-5;
    }

    /**
     * Same gating as globalOrdinaryDepthEnabled, but it uses the SurfaceNet toggle and the
     * SurfaceNet strength, whose default is 1.0.
     */
    private static boolean globalSurfaceNetDepthEnabled(boolean uniformsDisabled) {
        return globalDepthFallbacksEnabled(uniformsDisabled)
                && ClientConfig.safe(ClientConfig.DEPTH_LITE_SURFACENET, false)
                && ClientConfig.safe(ClientConfig.DEPTH_LITE_USE_ALBEDO, true)
                && ClientConfig.safeDouble(ClientConfig.DEPTH_LITE_SN_STRENGTH, 1.0) > 1.0E-5;
    }

    private static boolean materialDepthEnabled(
            PbrMetallicManager.PbrBakeSnapshot snapshot, boolean uniformsDisabled) {
        return !uniformsDisabled && snapshot != null && snapshot.hasDepthProfile();
    }

    private static boolean materialPatternReliefEnabled(
            PbrMetallicManager.PbrBakeSnapshot snapshot, boolean uniformsDisabled) {
        return !uniformsDisabled
                && ClientConfig.safe(ClientConfig.ENABLE_PATTERN_EFFECTS, false)
                && snapshot != null && snapshot.hasPatternRelief();
    }

    /**
     * True if any of the four depth sources is on. prepareForApply uses it to decide whether the
     * data table is needed, and uploadDepthLiteUniforms uses the same four sources to pick the
     * depth mode.
     */
    private static boolean anyTerrainDepthEnabled(
            PbrMetallicManager.PbrBakeSnapshot snapshot, boolean uniformsDisabled) {
        return materialDepthEnabled(snapshot, uniformsDisabled)
                || materialPatternReliefEnabled(snapshot, uniformsDisabled)
                || globalOrdinaryDepthEnabled(uniformsDisabled)
                || globalSurfaceNetDepthEnabled(uniformsDisabled);
    }

    /**
     * Called before each use of the shader; it ignores any instance that is not the managed
     * shader. Order matters here. Depth uniforms and the pattern atlas come first. The SurfaceNet
     * LUT rebuild then runs before the relief sampler step, because a successful rebuild commits a
     * new mapping revision and clears reliefSamplerOwner, which the sampler step reads in the same
     * call.
     */
    public static void prepareForApply(ShaderInstance candidate) {
        if (!isManagedShader(candidate)) {
            return;
        }
        RenderSystem.assertOnRenderThread();
        TerrainHorizonShadowSystem.prepareForApply(candidate);
        if (animationTicksUniform != null) {
            // The animation tick counter is uploaded on every apply, without any caching.
            animationTicksUniform.set(FrameConfigCache.animationTicks());
        }
        PbrMetallicManager.PbrBakeSnapshot snapshot = PbrMetallicManager.snapshot();
        boolean uniformsDisabled = RuntimeToggles.DISABLE_SHADER_UNIFORMS;
        // When RuntimeToggles disables shader uniforms, all three masters below report off, so the
        // shader receives zero flags and only neutral data.
        boolean pbrMaster = !uniformsDisabled
                && ClientConfig.safe(ClientConfig.ENABLE_PBR_METALLIC, false);
        // True when any material or global depth source is enabled.
        boolean depthRuntime =
                anyTerrainDepthEnabled(snapshot, uniformsDisabled);
        boolean patternMaster = !uniformsDisabled
                && ClientConfig.safe(ClientConfig.ENABLE_PATTERN_EFFECTS, false);
        uploadDepthLiteUniforms(snapshot, uniformsDisabled);
        prepareMaterialPattern(candidate, snapshot, depthRuntime, patternMaster);
        rebuildSurfaceNetTypeLut(snapshot);
        prepareSurfaceNetReliefSampler(candidate);
        prepareObjanimSurfaceTable(candidate);
        logSurfaceNetState(patternMaster);

        // The material table is needed only when a snapshot exists, some master is on, and the
        // snapshot actually carries PBR, depth or pattern profiles. Otherwise no texture is
        // created and the enable flag is 0.
        boolean needsTable = snapshot != null
                && (pbrMaster || depthRuntime || patternMaster)
                && (snapshot.enabled() || snapshot.hasDepthProfile()
                || snapshot.hasPatternProfile() || snapshot.hasDepthPattern());
        boolean tableReady = needsTable && ensureDataTexture(snapshot);
        if (tableReady) {
            DynamicTexture currentTexture = dataTexture;
            // The SurfaceNet type sampler is rebound only inside this branch. After a LUT upload
            // clears dataSamplerOwner, the new LUT reaches the shader on the next apply where the
            // table is ready.
            if (dataSamplerOwner != candidate || dataSamplerTexture != currentTexture) {
                candidate.setSampler(DATA_SAMPLER, currentTexture);
                if (surfaceNetTypeTexture != null) {
                    candidate.setSampler(SN_TYPE_SAMPLER, surfaceNetTypeTexture);
                }
                dataSamplerOwner = candidate;
                dataSamplerTexture = currentTexture;
            }
        }
        // These three enable flags are required uniforms, so they are written without null checks.
        materialDataEnabledUniform.set(tableReady ? 1.0f : 0.0f);
        pbrEffectsEnabledUniform.set(pbrMaster ? 1.0f : 0.0f);
        patternEffectsEnabledUniform.set(patternMaster ? 1.0f : 0.0f);
        Minecraft minecraft = Minecraft.getInstance();
        if (cameraPositionUniform != null
                && minecraft.gameRenderer != null
                && minecraft.gameRenderer.getMainCamera() != null) {
            Vec3 position = minecraft.gameRenderer.getMainCamera().getPosition();
            // Each camera coordinate goes through FrameConfigCache.centeredShaderCoordinate before
            // it reaches the shader.
            cameraPositionUniform.set(
                    FrameConfigCache.centeredShaderCoordinate(position.x),
                    FrameConfigCache.centeredShaderCoordinate(position.y),
                    FrameConfigCache.centeredShaderCoordinate(position.z));
        }
        // The fourth component is the Lambert weight: 1 when Lambert is on and the sky has a
        // direction, otherwise 0 with a straight-up vector.
        if (sunDirectionUniform != null) {
            // Disabled Lambert uploads a neutral up vector with zero weight.
            boolean lambert =
                    ClientConfig.safe(ClientConfig.ENABLE_LAMBERT, true)
                    && SunShadowSystem.hasDirectionalSky();
            if (lambert) {
                Vector3f sun = SunShadowSystem.getLightDirection();
                sunDirectionUniform.set(sun.x, sun.y, sun.z, 1.0f);
            } else {
                sunDirectionUniform.set(0.0f, 1.0f, 0.0f, 0.0f);
            }
        }
        if (terrainShadeStrengthUniform != null) {
            // Terrain shade strength is clamped to 0..1 and relief mip compensation to 0..1
            // (default 0.5). The grazing-angle minimum below is clamped to 0.005..0.5, so a config
            // value of 0.001 uploads 0.005.
            terrainShadeStrengthUniform.set((float) Math.max(0.0,
                    Math.min(1.0, ClientConfig.safeDouble(ClientConfig.TERRAIN_SHADE_STRENGTH, 1.0))));
        }
        if (reliefMipCompensationUniform != null) {
            reliefMipCompensationUniform.set((float) Math.max(0.0,
                    Math.min(1.0, ClientConfig.safeDouble(ClientConfig.RELIEF_MIP_COMPENSATION, 0.5))));
        }
        if (grazingAngleMinUniform != null) {
            grazingAngleMinUniform.set((float) Math.max(0.005,
                    Math.min(0.5, ClientConfig.safeDouble(ClientConfig.GRAZING_ANGLE_MIN, 0.02))));
        }
    }



    /**
     * Writes the depth-lite, SurfaceNet pattern and surface depth uniforms. A change to the config
     * revision, the snapshot revision or the runtime uniform toggle uploads at once. With no
     * change, it uploads at most once per second. A null snapshot counts as revision
     * Long.MIN_VALUE, so adding or removing a snapshot also triggers an upload.
     */
    private static void uploadDepthLiteUniforms(
            PbrMetallicManager.PbrBakeSnapshot snapshot, boolean uniformsDisabled) {
        if (depthLiteParamsUniform == null || depthLiteFadeUniform == null || depthLiteGlobalUniform == null) {
            return;
        }
        long now = System.nanoTime();
        long configRevision = ClientConfig.revision();
        long materialRevision = snapshot == null ? Long.MIN_VALUE : snapshot.revision();
        // Unchanged inputs are still re-uploaded once per second.
        if (configRevision == depthConfigRevision
                && materialRevision == depthMaterialRevision
                && uniformsDisabled == shaderUniformsDisabledLast
                && now < nextDepthAuditNanos) {
            return;
        }
        boolean globalFallbacks =
                globalDepthFallbacksEnabled(uniformsDisabled);
        boolean materialDepth =
                materialDepthEnabled(snapshot, uniformsDisabled);
        boolean patternRelief =
                materialPatternReliefEnabled(snapshot, uniformsDisabled);
        boolean globalOrdinary = globalOrdinaryDepthEnabled(uniformsDisabled);
        boolean globalSurfaceNet = globalSurfaceNetDepthEnabled(uniformsDisabled);
        boolean depthRuntime = materialDepth || patternRelief || globalOrdinary || globalSurfaceNet;
        boolean useAlbedo = ClientConfig.safe(ClientConfig.DEPTH_LITE_USE_ALBEDO, true);
        // Config values are clamped to shader-friendly ranges: strength 0..0.12, contrast 0.25..4,
        // fade start 0..32 and fade end 1..64.
        float strength = (float) Math.max(0.0, Math.min(0.12,
                ClientConfig.safeDouble(ClientConfig.DEPTH_LITE_STRENGTH, 0.035)));
        float contrast = (float) Math.max(0.25, Math.min(4.0,
                ClientConfig.safeDouble(ClientConfig.DEPTH_LITE_CONTRAST, 1.4)));
        float fadeStart = (float) Math.max(0.0, Math.min(32.0,
                ClientConfig.safeDouble(ClientConfig.DEPTH_LITE_FADE_START, 6.0)));
        float fadeEnd = (float) Math.max(1.0, Math.min(64.0,
                ClientConfig.safeDouble(ClientConfig.DEPTH_LITE_FADE_END, 16.0)));
        // Keeps the fade window at least 0.25 wide. Example: start 20 and end 16 become end 20.25;
        // start 32 with end 32 becomes end 32.25.
        if (fadeEnd <= fadeStart + 0.25f) {
            fadeEnd = Math.min(64.0f, fadeStart + 0.25f);
        }
        boolean invert = ClientConfig.safe(ClientConfig.DEPTH_LITE_INVERT, false);
        // The SurfaceNet pattern and depth parameters share this rate-limited refresh.
        if (surfaceNetPatternParamsUniform != null) {
            // The components are the pattern slot (clamped 0..16), amount (0..2), scale (0.1..8)
            // and contrast (0.25..4). Slot 0 leaves the SurfaceNet pattern request off in
            // prepareMaterialPattern.
            surfaceNetPatternParamsUniform.set(
                    Math.max(0, Math.min(16, ClientConfig.safeInt(ClientConfig.PATTERN_SN_SLOT, 0))),
                    (float) Math.max(0.0, Math.min(2.0,
                            ClientConfig.safeDouble(ClientConfig.PATTERN_SN_AMOUNT, 1.0))),
                    (float) Math.max(0.1, Math.min(8.0,
                            ClientConfig.safeDouble(ClientConfig.PATTERN_SN_SCALE, 1.0))),
                    (float) Math.max(0.25, Math.min(4.0,
                            ClientConfig.safeDouble(ClientConfig.PATTERN_SN_CONTRAST, 1.0))));
        }
        if (surfaceDepthParamsUniform != null) {
            surfaceDepthParamsUniform.set(
                    (float) Math.max(0.0, Math.min(8.0,
                            ClientConfig.safeDouble(ClientConfig.DEPTH_LITE_SN_STRENGTH, 1.0))),
                    (float) Math.max(0.25, Math.min(4.0,
                            ClientConfig.safeDouble(ClientConfig.DEPTH_LITE_SN_CONTRAST, 1.4))));
        }
        // Mode 2 also enables SurfaceNet depth; material depth or pattern relief alone is enough for it.
        boolean anySurfaceNetDepth = globalSurfaceNet || materialDepth || patternRelief;
        // Mode 0 means no depth at all, mode 1 means only global ordinary depth, and mode 2 means
        // at least one SurfaceNet-capable source. Example: global ordinary on with everything else
        // off gives 1; adding material depth gives 2.
        depthLiteParamsUniform.set(
                depthRuntime ? (anySurfaceNetDepth ? 2.0f : 1.0f) : 0.0f,
                strength,
                contrast,
                invert ? 1.0f : 0.0f);
        depthLiteFadeUniform.set(fadeStart, fadeEnd);
        // The components are global ordinary depth, albedo use, global SurfaceNet depth and the
        // master fallback switch, each sent as 0 or 1.
        depthLiteGlobalUniform.set(
                globalOrdinary ? 1.0f : 0.0f,
                useAlbedo ? 1.0f : 0.0f,
                globalSurfaceNet ? 1.0f : 0.0f,
                globalFallbacks ? 1.0f : 0.0f);
        depthConfigRevision = configRevision;
        depthMaterialRevision = materialRevision;
        shaderUniformsDisabledLast = uniformsDisabled;
        // Sets the next forced refresh one second from now. Before then, only a change in the
        // inputs triggers another upload.
        nextDepthAuditNanos = now + 1_000_000_000L;
    }

    // Per objanim material id: configured type index (-1 = none), relief tile, height-field need and
    // depth override, uploaded as a 256x1 RGBA LUT.
    private static final byte[] surfaceNetTypeByMatId = new byte[256];
    /**
     * All four arrays are indexed by material id 0..255 and rebuilt together by
     * rebuildSurfaceNetTypeLut; each becomes one channel of the 256x1 texture.
     */
    private static final byte[] surfaceNetReliefByMatId = new byte[256];
    private static final byte[] surfaceNetNeedsHeightByMatId = new byte[256];
    private static final byte[] surfaceNetHasDepthOverrideByMatId = new byte[256];
    /**
     * Reflected materialIdFor(TextureAtlasSprite). The lookup runs once; if it fails, every later
     * rebuild publishes an empty mapping and logs a warning.
     */
    private static Method objanimMaterialIdFor;
    private static boolean objanimMaterialLookupDone = false;
    /**
     * Snapshot revision of the last published LUT, plus the failed revision and retry state for
     * the backoff. After six failures on the same revision it is not retried until the revision
     * changes.
     */
    private static long surfaceNetLutRevision = Long.MIN_VALUE;
    private static long failedSurfaceNetLutRevision = Long.MIN_VALUE;
    private static long nextSurfaceNetLutRetryNanos;
    private static int surfaceNetLutFailureCount;
    private static final int MAX_SURFACE_NET_LUT_FAILURES = 6;

    // Logs the effective pattern state once per mapped type after each successful LUT rebuild.
    private static void logResolvedPatternGates(PbrMetallicManager.PbrBakeSnapshot snapshot) {
        if (snapshot == null) {
            return;
        }
        // Type indices come from the LUT bytes, so anything outside 0..23 or already logged is
        // skipped; each configured type logs once, under the first material id that maps to it.
        boolean[] seen = new boolean[LUT_WIDTH];
        for (int matId = 0; matId < surfaceNetTypeByMatId.length; matId++) {
            byte slot = surfaceNetTypeByMatId[matId];
            if (slot < 0 || slot >= seen.length || seen[slot]) {
                continue;
            }
            seen[slot] = true;
            PbrMetallicManager.PbrType type = snapshot.type(slot);
            if (type == null) {
                LOGGER.info("[PBR/SN] type{} (mat{}): no PbrType in snapshot", slot, matId);
                continue;
            }
            int patternSlot = type.patternSlot();
            LOGGER.info("[PBR/SN] type{} (mat{}): patternEnabled={} overlay={} slot={} "
                            + "layerIntensity={} scale={} contrast={} fade={}..{} fieldMode={} "
                            + "mask={}..{} metallicAmount={}",
                    slot, matId, type.patternEnabled(), type.patternOverlay(), patternSlot,
                    layerIntensityFor(patternSlot), type.patternScale(), type.patternContrast(),
                    type.patternFadeStart(), type.patternFadeEnd(), type.patternFieldMode(),
                    type.patternMaskLow(), type.patternMaskHigh(), type.patternMetallicAmount());
        }
    }

    /**
     * Used only for logging. Layers 1 to 5 report their configured intensity when the layer is
     * enabled and 0 when it is not. Slots 6 to 16 always report 1.0, and any other slot reports 0.
     */
    private static float layerIntensityFor(int slot) {
        return switch (slot) {
            case 1 -> ClientConfig.safe(ClientConfig.PATTERN_L1_ENABLED, false)
                    ? (float) ClientConfig.safeDouble(ClientConfig.PATTERN_L1_INTENSITY, 1.0) : 0.0f;
            case 2 -> ClientConfig.safe(ClientConfig.PATTERN_L2_ENABLED, false)
                    ? (float) ClientConfig.safeDouble(ClientConfig.PATTERN_L2_INTENSITY, 1.0) : 0.0f;
            case 3 -> ClientConfig.safe(ClientConfig.PATTERN_L3_ENABLED, false)
                    ? (float) ClientConfig.safeDouble(ClientConfig.PATTERN_L3_INTENSITY, 1.0) : 0.0f;
            case 4 -> ClientConfig.safe(ClientConfig.PATTERN_L4_ENABLED, false)
                    ? (float) ClientConfig.safeDouble(ClientConfig.PATTERN_L4_INTENSITY, 1.0) : 0.0f;
            case 5 -> ClientConfig.safe(ClientConfig.PATTERN_L5_ENABLED, false)
                    ? (float) ClientConfig.safeDouble(ClientConfig.PATTERN_L5_INTENSITY, 1.0) : 0.0f;
            default -> (slot >= 6 && slot <= 16) ? 1.0f : 0.0f;
        };
    }

    /**
     * Packs the four arrays into RGBA texels (type, relief tile, height need, depth override) and
     * uploads them. It returns false on any failure, and the caller then keeps the previous LUT
     * and schedules a retry.
     */
    private static boolean uploadSurfaceNetTypeLut() {
        try {
            if (surfaceNetTypeTexture == null) {
                surfaceNetTypeTexture = new DynamicTexture(256, 1, false);
            }
            NativeImage pixels = surfaceNetTypeTexture.getPixels();
            if (pixels == null) {
                return false;
            }
            for (int matId = 0; matId < 256; matId++) {
                byte mapped = surfaceNetTypeByMatId[matId];
                // An unmapped or ambiguous id (-1) is stored as 255 in the red channel; mapped
                // type indices 0..23 are stored as-is.
                int value = mapped < 0 ? 255 : (mapped & 0xFF);
                int reliefTile = Byte.toUnsignedInt(surfaceNetReliefByMatId[matId]);
                // The height-need and depth-override flags are stored as 0 or 255, so each fills a
                // whole channel.
                int needsHeight = surfaceNetNeedsHeightByMatId[matId] != 0 ? 255 : 0;
                int hasDepthOverride = surfaceNetHasDepthOverrideByMatId[matId] != 0 ? 255 : 0;
                pixels.setPixelRGBA(matId, 0,
                        packRgba(value, reliefTile, needsHeight, hasDepthOverride));
            }
            // No blur and no mipmaps: integer ids must never be filtered.
            surfaceNetTypeTexture.setFilter(false, false);
            surfaceNetTypeTexture.upload();
            // Clearing dataSamplerOwner makes the next apply with a ready table call setSampler
            // again, which also rebinds this texture.
            dataSamplerOwner = null;
            return true;
        } catch (Throwable failure) {
            LOGGER.warn("[PBR/SN] type LUT upload failed; SurfaceNet keeps the global assignment", failure);
            return false;
        }
    }

    /**
     * Resolves each configured block to a material id through its particle sprite and records the
     * block's type, height need and depth override under that id. It then prepares the relief
     * atlas from the same targets. The LUT is uploaded only when the atlas is current for this
     * snapshot. Each revision is processed once on success. Failures back off for this revision:
     * 50 ms after the first, doubling up to 1600 ms after the sixth, and after six failures it
     * stops until the revision changes.
     */
    private static void rebuildSurfaceNetTypeLut(PbrMetallicManager.PbrBakeSnapshot snapshot) {
        if (snapshot == null) {
            return;
        }
        long revision = snapshot.revision();
        if (revision == surfaceNetLutRevision) {
            return;
        }
        long now = System.nanoTime();
        // Six failures on one revision stop retries for it; a new revision resets the counter and
        // the retry time in the next branch.
        if (revision == failedSurfaceNetLutRevision
                && surfaceNetLutFailureCount >= MAX_SURFACE_NET_LUT_FAILURES) {
            return;
        }
        if (revision == failedSurfaceNetLutRevision && now < nextSurfaceNetLutRetryNanos) {
            return;
        }
        if (revision != failedSurfaceNetLutRevision) {
            surfaceNetLutFailureCount = 0;
            nextSurfaceNetLutRetryNanos = 0L;
        }
        // Reflection lookup happens on the first rebuild only. A missing class or method leaves
        // the handle null, and every later rebuild takes the warning path below.
        if (!objanimMaterialLookupDone) {
            objanimMaterialLookupDone = true;
            try {
                Class<?> table = Class.forName(
                        "com.bastegk.objanim.client.sculpt.SurfaceBlobShaderTable",
                        false, PbrSolidShader.class.getClassLoader());
                objanimMaterialIdFor = table.getMethod("materialIdFor", TextureAtlasSprite.class);
            } catch (ReflectiveOperationException | LinkageError unavailable) {
                objanimMaterialIdFor = null;
            }
        }
        // Without the hook the revision is marked as processed and nothing is uploaded, so any
        // previously uploaded LUT stays bound.
        if (objanimMaterialIdFor == null) {
            LOGGER.warn("[PBR/SN] objanim materialIdFor unavailable; SurfaceNet cannot inherit per-block Pattern/PBR");
            surfaceNetLutRevision = revision;
            return;
        }
        // The arrays are reset before the readiness check. An early return leaves them cleared,
        // but the GPU texture keeps its previous contents until a later successful upload.
        Arrays.fill(surfaceNetTypeByMatId, (byte) -1);
        Arrays.fill(surfaceNetReliefByMatId, (byte) 0);
        Arrays.fill(surfaceNetNeedsHeightByMatId, (byte) 0);
        Arrays.fill(surfaceNetHasDepthOverrideByMatId, (byte) 0);
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null || minecraft.getBlockRenderer() == null) {
            // Resources not ready yet; no revision or failure state changes, so a later call retries.
            return;
        }
        int mapped = 0;
        int configured = 0;
        boolean[] ambiguousMaterialIds = new boolean[256];
        int[] targetsPerMaterialId = new int[256];
        List<SurfaceNetReliefAtlas.Target> reliefTargets = new ArrayList<>();
        StringBuilder detail = new StringBuilder();
        for (Block block : BuiltInRegistries.BLOCK) {
            int typeIndex;
            try {
                // typeId is one-based, with 0 or less meaning unconfigured. Example: a return of 3
                // becomes type index 2, which is the LUT column and snapshot slot used below.
                typeIndex = snapshot.typeId(block);
            } catch (RuntimeException ignored) {
                continue;
            }
            if (typeIndex <= 0) {
                continue;
            }
            typeIndex -= 1;
            configured++;
            try {
                TextureAtlasSprite sprite = minecraft.getBlockRenderer().getBlockModel(
                        block.defaultBlockState()).getParticleIcon();
                Object result = objanimMaterialIdFor.invoke(null, sprite);
                // A non-Integer result is treated as 0. Ids outside 1..255 are logged as
                // UNRESOLVED and left unmapped, so id 0 is never assigned.
                int matId = result instanceof Integer ? (Integer) result : 0;
                if (matId > 0 && matId < 256) {
                    // Every resolved type feeds the relief atlas, including ones later marked ambiguous.
                    PbrMetallicManager.PbrType resolvedType = snapshot.type(typeIndex);
                    if (resolvedType != null) {
                        reliefTargets.add(new SurfaceNetReliefAtlas.Target(
                                matId, sprite, resolvedType));
                    }
                    // Once an id is ambiguous, later blocks on it only add to the target count;
                    // they do not change the mapping or the mapped total.
                    if (ambiguousMaterialIds[matId]) {
                        targetsPerMaterialId[matId]++;
                        detail.append(' ').append(BuiltInRegistries.BLOCK.getKey(block))
                                .append("=mat").append(matId).append("/AMBIGUOUS");
                        continue;
                    }
                    byte previousType = surfaceNetTypeByMatId[matId];
                    if (previousType >= 0 && previousType != (byte) typeIndex) {
                        // A sprite shared by different configured types cannot tell which type owns a
                        // fragment, so the material id is left unmapped instead of picking one.
                        mapped -= targetsPerMaterialId[matId];
                        targetsPerMaterialId[matId]++;
                        ambiguousMaterialIds[matId] = true;
                        surfaceNetTypeByMatId[matId] = -1;
                        surfaceNetNeedsHeightByMatId[matId] = 0;
                        surfaceNetHasDepthOverrideByMatId[matId] = 0;
                        detail.append(' ').append(BuiltInRegistries.BLOCK.getKey(block))
                                .append("=mat").append(matId).append("/AMBIGUOUS");
                        continue;
                    }
                    surfaceNetTypeByMatId[matId] = (byte) typeIndex;
                    // Pattern field sources 1 and 2 need the height channel.
                    surfaceNetNeedsHeightByMatId[matId] =
                            (byte) (resolvedType != null && resolvedType.patternEnabled()
                                    && (resolvedType.patternFieldSource() == 1
                                    || resolvedType.patternFieldSource() == 2) ? 1 : 0);
                    surfaceNetHasDepthOverrideByMatId[matId] = (byte) (resolvedType
                            != null && resolvedType.depthOverride() ? 1 : 0);
                    targetsPerMaterialId[matId]++;
                    mapped++;
                    detail.append(' ').append(BuiltInRegistries.BLOCK.getKey(block))
                            .append("=mat").append(matId).append("/type").append(typeIndex);
                } else {
                    detail.append(' ').append(BuiltInRegistries.BLOCK.getKey(block))
                            .append("=UNRESOLVED");
                }
            } catch (ReflectiveOperationException | RuntimeException | LinkageError unresolved) {
                // A block whose sprite or material id cannot be resolved stays unmapped rather than
                // failing the whole LUT.
            }
        }
        // The LUT is only published once the relief atlas matches this snapshot.
        SurfaceNetReliefAtlas.prepare(snapshot, reliefTargets);
        if (!SurfaceNetReliefAtlas.isCurrent(snapshot)) {
            // Retry this revision later with backoff instead of publishing against a stale atlas.
            failedSurfaceNetLutRevision = revision;
            surfaceNetLutFailureCount = Math.min(
                    surfaceNetLutFailureCount + 1, MAX_SURFACE_NET_LUT_FAILURES);
            long retryMillis = Math.min(2_000L,
                    50L << Math.min(surfaceNetLutFailureCount - 1, 5));
            nextSurfaceNetLutRetryNanos = now + retryMillis * 1_000_000L;
            return;
        }
        // Tile indices are filled only for ids still mapped after the scan. They are assigned
        // after the atlas check, because tileIndexForMaterial depends on the atlas that prepare
        // just built.
        for (int matId = 1; matId < surfaceNetReliefByMatId.length; matId++) {
            if (surfaceNetTypeByMatId[matId] >= 0 && !ambiguousMaterialIds[matId]) {
                surfaceNetReliefByMatId[matId] =
                        (byte) SurfaceNetReliefAtlas.tileIndexForMaterial(matId);
            }
        }
        if (!uploadSurfaceNetTypeLut()) {
            failedSurfaceNetLutRevision = revision;
            surfaceNetLutFailureCount = Math.min(
                    surfaceNetLutFailureCount + 1, MAX_SURFACE_NET_LUT_FAILURES);
            long retryMillis = Math.min(2_000L,
                    50L << Math.min(surfaceNetLutFailureCount - 1, 5));
            nextSurfaceNetLutRetryNanos = now + retryMillis * 1_000_000L;
            return;
        }
        // Committing the atlas mapping revision and clearing reliefSamplerOwner make
        // prepareSurfaceNetReliefSampler rebind the atlas under the new mapping in the same apply.
        reliefSamplerCommittedMappingRevision = SurfaceNetReliefAtlas.mappingRevision();
        reliefSamplerOwner = null;
        surfaceNetLutRevision = revision;
        failedSurfaceNetLutRevision = Long.MIN_VALUE;
        nextSurfaceNetLutRetryNanos = 0L;
        surfaceNetLutFailureCount = 0;
        logResolvedPatternGates(snapshot);
        LOGGER.info("[PBR/SN] type LUT rebuilt: {}/{} configured blocks resolved to an objanim material id;{}",
                mapped, configured, detail.length() == 0 ? " (none)" : detail.toString());
    }

    /**
     * Skips the work when the shader instance, atlas texture id and mapping revision all match the
     * last bind. Otherwise it binds the relief atlas, or unbinds it with null, and uploads its
     * grid info.
     */
    private static void prepareSurfaceNetReliefSampler(ShaderInstance candidate) {
        int textureId = SurfaceNetReliefAtlas.textureId();
        long mappingRevision = SurfaceNetReliefAtlas.mappingRevision();
        if (reliefSamplerOwner == candidate
                && reliefSamplerId == textureId
                && reliefSamplerMappingRevision == mappingRevision) {
            return;
        }
        // The atlas is bound only once its mapping matches the one committed with the type LUT.
        boolean ready = textureId != 0 && SurfaceNetReliefAtlas.isReady()
                && mappingRevision == reliefSamplerCommittedMappingRevision;
        // The sampler is unbound with null when the atlas is not ready or its mapping differs from
        // the one committed with the LUT, so the shader never reads tiles that the current LUT
        // does not index.
        candidate.setSampler(SN_RELIEF_SAMPLER, ready ? Integer.valueOf(textureId) : null);
        // Atlas grid size, maximum LOD and tile count, or neutral values when not ready.
        SurfaceNetReliefAtlas.AtlasInfo atlasInfo = SurfaceNetReliefAtlas.atlasInfo();
        // When not ready, a 1x1 grid with LOD 0 and zero tiles is sent.
        surfaceNetReliefAtlasInfoUniform.set(
                ready ? SurfaceNetReliefAtlas.columns() : 1f,
                ready ? SurfaceNetReliefAtlas.rows() : 1f,
                ready ? SurfaceNetReliefAtlas.maxLod() : 0f,
                ready ? atlasInfo.tileCount() : 0f);
        reliefSamplerOwner = candidate;
        reliefSamplerId = textureId;
        reliefSamplerMappingRevision = mappingRevision;
    }

    /**
     * Only read by the debug log below; it records whether the last prepareMaterialPattern call
     * had a nonzero atlas texture.
     */
    private static boolean patternAtlasBound = false;
    // Debug dump of the SurfaceNet pattern state, once per config revision.
    private static long surfaceNetLogRevision = Long.MIN_VALUE;

    /**
     * Emits one debug line per config revision, so a steady config logs only once.
     */
    private static void logSurfaceNetState(boolean patternMaster) {
        long revision = ClientConfig.revision();
        if (revision == surfaceNetLogRevision) {
            return;
        }
        surfaceNetLogRevision = revision;
        ShaderInstance active = getActiveShader();
        int slot = ClientConfig.safeInt(ClientConfig.PATTERN_SN_SLOT, 0);
        LOGGER.debug("[PBR/SN] activeShader={} patternMaster={} atlasBound={} snSlot={} snAmount={} "
                        + "snScale={} snContrast={} slotLayerOn={} depthSurfaceNet={} snDepthStrength={}",
                active == null ? "NULL (vanilla/objanim solid draws instead)" : active.getName(),
                patternMaster,
                patternAtlasBound,
                slot,
                ClientConfig.safeDouble(ClientConfig.PATTERN_SN_AMOUNT, 1.0),
                ClientConfig.safeDouble(ClientConfig.PATTERN_SN_SCALE, 1.0),
                ClientConfig.safeDouble(ClientConfig.PATTERN_SN_CONTRAST, 1.0),
                slotLayerEnabled(slot),
                ClientConfig.safe(ClientConfig.DEPTH_LITE_SURFACENET, false),
                ClientConfig.safeDouble(ClientConfig.DEPTH_LITE_SN_STRENGTH, 1.0));
    }

    /**
     * Log-only text: slot 0 is off, slots 1 to 5 report their layer toggle, and any other slot is
     * reported as always on.
     */
    private static String slotLayerEnabled(int slot) {
        return switch (slot) {
            case 0 -> "n/a (slot 0 = off)";
            case 1 -> String.valueOf(ClientConfig.safe(ClientConfig.PATTERN_L1_ENABLED, false));
            case 2 -> String.valueOf(ClientConfig.safe(ClientConfig.PATTERN_L2_ENABLED, false));
            case 3 -> String.valueOf(ClientConfig.safe(ClientConfig.PATTERN_L3_ENABLED, false));
            case 4 -> String.valueOf(ClientConfig.safe(ClientConfig.PATTERN_L4_ENABLED, false));
            case 5 -> String.valueOf(ClientConfig.safe(ClientConfig.PATTERN_L5_ENABLED, false));
            default -> "true (auto slot)";
        };
    }

    /**
     * Loads the pattern atlas only when a visual pattern, a depth pattern or the SurfaceNet slot
     * asks for it. It binds or clears the pattern sampler per instance and texture id, and writes
     * the params uniform on every call. The four layer-style uniforms are written only when the
     * instance or config revision changes.
     */
    private static void prepareMaterialPattern(
            ShaderInstance candidate, PbrMetallicManager.PbrBakeSnapshot snapshot,
            boolean depthMaster, boolean patternMaster) {
        boolean visualRequested = patternMaster
                && snapshot != null && snapshot.hasPbrPattern();
        boolean depthRequested = depthMaster
                && snapshot != null && snapshot.hasDepthPattern();
        // The SurfaceNet pattern slot samples the same atlas, so it requests the atlas on its own.
        boolean surfaceNetRequested =
                patternMaster && ClientConfig.safeInt(ClientConfig.PATTERN_SN_SLOT, 0) >= 1;
        boolean requested = visualRequested || depthRequested || surfaceNetRequested;
        if (requested) {
            PatternAtlasRuntime.loadFromConfig();
        }
        // When nothing requests the atlas, the texture id stays 0 and the sampler is cleared, even
        // if an atlas was loaded before.
        PatternAtlasRuntime.MaterialAtlasSnapshot atlas = requested
                ? PatternAtlasRuntime.getMaterialAtlasSnapshot() : null;
        int textureId = atlas != null ? atlas.textureId() : 0;
        int occupiedSlotMask = textureId != 0 && atlas != null
                ? atlas.occupiedSlotMask() : 0;
        if (patternSamplerOwner != candidate || patternSamplerId != textureId) {
            // Without an atlas the sampler is cleared.
            candidate.setSampler(MATERIAL_PATTERN_SAMPLER, textureId == 0 ? null : textureId);
            patternSamplerOwner = candidate;
            patternSamplerId = textureId;
        }
        // Bit 0: pattern fade disabled; bit 1: SurfaceNet fallback for all; occupied slot mask from bit 2.
        int globalPatternFlags = (ClientConfig.safe(ClientConfig.PATTERN_FADE_ENABLED, true) ? 0 : 1)
                | (ClientConfig.safe(ClientConfig.PATTERN_SN_FALLBACK_ALL, false) ? 2 : 0);
        // Example: fade disabled (1), fallback-all on (2) and slots 0 and 2 occupied (mask 0b101)
        // give 1 | 2 | (5 << 2) = 23. At most 18 bits are set, so the int widens to a float
        // exactly when it is passed to the uniform.
        int packedPatternFlags = globalPatternFlags | ((occupiedSlotMask & PATTERN_OCCUPANCY_MASK)
                << PATTERN_OCCUPANCY_SHIFT);
        // The components are the atlas-present flag, the global range clamped 0.05..4, the global
        // scale clamped 0.02..4, and the packed flags.
        materialPatternParamsUniform.set(
                textureId != 0 ? 1.0f : 0.0f,
                (float) Math.max(0.05, Math.min(4.0,
                        ClientConfig.safeDouble(ClientConfig.PATTERN_GLOBAL_RANGE, 1.0))),
                (float) Math.max(0.02, Math.min(4.0,
                        ClientConfig.safeDouble(ClientConfig.PATTERN_GLOBAL_SCALE, 1.0))),
                packedPatternFlags);
        patternAtlasBound = textureId != 0;
        // Warns once while a requested atlas is missing; a successful bind re-arms the warning.
        if (requested && textureId == 0 && !missingPatternAtlasLogged) {
            missingPatternAtlasLogged = true;
            LOGGER.warn("[Pattern] A target uses Pattern, but no configured pattern texture could be loaded");
        } else if (textureId != 0) {
            missingPatternAtlasLogged = false;
        }
        // Layer styles are only re-uploaded when the configuration or the bound shader changes.
        long revision = ClientConfig.revision();
        if (patternStyleOwner == candidate && patternStyleRevision == revision) {
            return;
        }
        // Style0: layer 1-4 intensities, Style1: layer 1-4 scales, Style2: layer 1-4 blend modes,
        // Style5: layer 5 intensity, scale and blend mode.
        patternStyle0Uniform.set(
                ClientConfig.safe(ClientConfig.PATTERN_L1_ENABLED, false)
                        ? clamp01((float) ClientConfig.safeDouble(ClientConfig.PATTERN_L1_INTENSITY, 0.5)) : 0.0f,
                ClientConfig.safe(ClientConfig.PATTERN_L2_ENABLED, false)
                        ? clamp01((float) ClientConfig.safeDouble(ClientConfig.PATTERN_L2_INTENSITY, 0.5)) : 0.0f,
                ClientConfig.safe(ClientConfig.PATTERN_L3_ENABLED, false)
                        ? clamp01((float) ClientConfig.safeDouble(ClientConfig.PATTERN_L3_INTENSITY, 0.5)) : 0.0f,
                ClientConfig.safe(ClientConfig.PATTERN_L4_ENABLED, false)
                        ? clamp01((float) ClientConfig.safeDouble(ClientConfig.PATTERN_L4_INTENSITY, 0.5)) : 0.0f);
        patternStyle1Uniform.set(
                clamp((float) ClientConfig.safeDouble(ClientConfig.PATTERN_L1_SCALE, 1.0), 0.1f, 8.0f),
                clamp((float) ClientConfig.safeDouble(ClientConfig.PATTERN_L2_SCALE, 1.0), 0.1f, 8.0f),
                clamp((float) ClientConfig.safeDouble(ClientConfig.PATTERN_L3_SCALE, 1.0), 0.1f, 8.0f),
                clamp((float) ClientConfig.safeDouble(ClientConfig.PATTERN_L4_SCALE, 1.0), 0.1f, 8.0f));
        patternStyle2Uniform.set(
                (float) clamp(ClientConfig.safeInt(ClientConfig.PATTERN_L1_BLEND, 0), 0, 3),
                (float) clamp(ClientConfig.safeInt(ClientConfig.PATTERN_L2_BLEND, 0), 0, 3),
                (float) clamp(ClientConfig.safeInt(ClientConfig.PATTERN_L3_BLEND, 0), 0, 3),
                (float) clamp(ClientConfig.safeInt(ClientConfig.PATTERN_L4_BLEND, 0), 0, 3));
        // Layer 5 has its own uniform, which holds intensity, scale and blend mode. Blend modes
        // are clamped to 0..3 and scales to 0.1..8.
        patternStyle5Uniform.set(
                ClientConfig.safe(ClientConfig.PATTERN_L5_ENABLED, false)
                        ? clamp01((float) ClientConfig.safeDouble(ClientConfig.PATTERN_L5_INTENSITY, 0.5)) : 0.0f,
                clamp((float) ClientConfig.safeDouble(ClientConfig.PATTERN_L5_SCALE, 1.0), 0.1f, 8.0f),
                clamp(ClientConfig.safeInt(ClientConfig.PATTERN_L5_BLEND, 0), 0, 3));
        patternStyleOwner = candidate;
        patternStyleRevision = revision;
    }

    private static float clamp01(float value) {
        return clamp(value, 0.0f, 1.0f);
    }

    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Calls the optional SurfaceBlobShaderTable.prepareForShaderApply hook on every apply. The
     * lookup uses double-checked locking on the volatile flags and runs once. If a call fails, the
     * handle is cleared for good and the failure is logged once, so later applies skip the hook.
     */
    private static void prepareObjanimSurfaceTable(ShaderInstance candidate) {
        Method method = objanimSurfaceTablePrepare;
        if (!objanimSurfaceTableLookupDone) {
            synchronized (PbrSolidShader.class) {
                if (!objanimSurfaceTableLookupDone) {
                    try {
                        Class<?> table = Class.forName(
                                "com.bastegk.objanim.client.sculpt.SurfaceBlobShaderTable",
                                false, PbrSolidShader.class.getClassLoader());
                        method = table.getMethod("prepareForShaderApply", ShaderInstance.class);
                        objanimSurfaceTablePrepare = method;
                    } catch (ClassNotFoundException | NoSuchMethodException | LinkageError unavailable) {
                        objanimSurfaceTablePrepare = null;
                    } finally {
                        objanimSurfaceTableLookupDone = true;
                    }
                }
            }
        }
        // Reread after the lookup, because another thread may have completed it between the first
        // read and the flag check.
        method = objanimSurfaceTablePrepare;
        if (method == null) {
            return;
        }
        try {
            method.invoke(null, candidate);
        } catch (ReflectiveOperationException | LinkageError failure) {
            objanimSurfaceTablePrepare = null;
            if (!objanimSurfaceTableFailureLogged) {
                objanimSurfaceTableFailureLogged = true;
                LOGGER.warn("[PBR] OBJANIM SurfaceBlobTable apply bridge failed; using standalone path",
                        failure);
            }
        }
    }

    /**
     * Marks the managed instance as applied at least once, which opens the rebuild barrier for
     * this shader generation.
     */
    public static void onApplyCompleted(ShaderInstance candidate) {
        if (!isManagedShader(candidate)) {
            return;
        }
        firstAppliedShaderGeneration = candidate;
    }

    /**
     * Returns true when dataTexture holds this snapshot revision. A new texture is created and
     * uploaded on the first call, and an existing one is rewritten in place. Failures back off per
     * revision for 1, 2, 4, 8 and 16 s, then stay at 30 s. A new revision resets the backoff, and
     * unlike the SurfaceNet LUT there is no limit on attempts.
     */
    private static boolean ensureDataTexture(PbrMetallicManager.PbrBakeSnapshot snapshot) {
        long revision = snapshot.revision();
        DynamicTexture current = dataTexture;
        if (current != null && uploadedRevision == revision) {
            return true;
        }
        long now = System.nanoTime();
        if (failedRevision == revision && now < nextRetryNanos) {
            return false;
        }
        if (failedRevision != revision) {
            uploadFailureCount = 0;
            nextRetryNanos = 0L;
        }
        try {
            if (current == null) {
                DynamicTexture created = null;
                try {
                    // created is set to null only after a successful hand-off to dataTexture, so
                    // the finally block closes it only if a step failed first.
                    created = new DynamicTexture(LUT_WIDTH, LUT_HEIGHT, false);
                    writeSnapshot(created.getPixels(), snapshot);
                    created.setFilter(false, false);
                    created.upload();
                    dataTexture = created;
                    current = created;
                    dataSamplerOwner = null;
                    dataSamplerTexture = null;
                    created = null;
                } finally {
                    if (created != null) {
                        created.close();
                    }
                }
            } else {
                writeSnapshot(current.getPixels(), snapshot);
                current.upload();
            }
            uploadedRevision = revision;
            failedRevision = Long.MIN_VALUE;
            nextRetryNanos = 0L;
            uploadFailureCount = 0;
            LOGGER.debug("[PBR] 24x13 material LUT uploaded: revision={}, activeTypes={}",
                    revision, snapshot.typeCount());
            return true;
        } catch (Throwable failure) {
            failedRevision = revision;
            uploadedRevision = Long.MIN_VALUE;
            uploadFailureCount++;
            long retryMillis = Math.min(30_000L, 1_000L
                    << Math.min(uploadFailureCount - 1, 5));
            nextRetryNanos = System.nanoTime() + retryMillis * 1_000_000L;
            // Any failure discards the texture, whether new or existing, and clears the sampler
            // cache so the next successful attempt creates and binds a fresh one.
            DynamicTexture failedTexture = dataTexture;
            dataTexture = null;
            dataSamplerOwner = null;
            dataSamplerTexture = null;
            if (failedTexture != null) {
                failedTexture.close();
            }
            LOGGER.error("[PBR] Failed to upload 24x13 material LUT for revision {}; retry {} in {} ms",
                    revision, uploadFailureCount, retryMillis, failure);
            return false;
        }
    }

    /**
     * Writes one column per type slot and 13 rows of packed parameters. Each float is scaled into
     * 0..255 against a fixed range, and flag bits are packed into single channels. Empty slots get
     * neutral values: zeros, with an alpha of 255 in row 2 and 128 in row 3, the midpoint that
     * normalizedSignedByte gives for a zero bias.
     */
    private static void writeSnapshot(NativeImage image, PbrMetallicManager.PbrBakeSnapshot snapshot) {
        if (image == null || image.getWidth() != LUT_WIDTH || image.getHeight() != LUT_HEIGHT) {
            throw new IllegalStateException("PBR LUT has invalid dimensions");
        }
        for (int slot = 0; slot < LUT_WIDTH; slot++) {
            PbrMetallicManager.PbrType type = snapshot.type(slot);
            if (type == null) {
                image.setPixelRGBA(slot, 0, packRgba(0, 0, 0, 0));
                image.setPixelRGBA(slot, 1, packRgba(0, 0, 0, 0));
                image.setPixelRGBA(slot, 2, packRgba(0, 0, 0, 255));
                image.setPixelRGBA(slot, 3, packRgba(0, 0, 0, 128));
                image.setPixelRGBA(slot, 4, packRgba(0, 0, 0, 0));
                image.setPixelRGBA(slot, 5, packRgba(0, 0, 0, 0));
                image.setPixelRGBA(slot, 6, packRgba(0, 0, 0, 0));
                image.setPixelRGBA(slot, 7, packRgba(0, 0, 0, 0));
                image.setPixelRGBA(slot, 8, packRgba(0, 0, 0, 0));
                image.setPixelRGBA(slot, 9, packRgba(0, 0, 0, 0));
                image.setPixelRGBA(slot, 10, packRgba(0, 0, 0, 0));
                image.setPixelRGBA(slot, 11, packRgba(0, 0, 0, 0));
                image.setPixelRGBA(slot, 12, packRgba(0, 0, 0, 0));
                continue;
            }
            image.setPixelRGBA(slot, 0, packRgba(
                    byteValue(type.effectMode()),
                    byteValue(type.glitterMode()),
                    byteValue(type.color()),
                    byteValue(type.glitterColor())));
            image.setPixelRGBA(slot, 1, packRgba(
                    byteValue(type.heightmapColor()),
                    normalizedByte(type.intensity(), 2.0f),
                    normalizedByte(type.speed(), 3.0f),
                    normalizedByte(type.scale(), 3.0f)));
            image.setPixelRGBA(slot, 2, packRgba(
                    normalizedByte(type.glitterIntensity(), 2.0f),
                    normalizedByte(type.glitterSpeed(), 3.0f),
                    normalizedByte(type.glitterScale(), 3.0f),
                    255));
            // Depth flags are bit 0 override, bit 1 enabled, bit 2 use albedo, bit 3 use pattern,
            // bit 4 invert and bit 5 nonzero geometry mode. Example: enabled and invert give 2 |
            // 16 = 18.
            int depthFlags = (type.depthOverride() ? 1 : 0)
                    | (type.depthEnabled() ? 2 : 0)
                    | (type.depthUseAlbedo() ? 4 : 0)
                    | (type.depthUsePattern() ? 8 : 0)
                    | (type.depthInvert() ? 16 : 0)
                    | (type.depthGeometryMode() != 0 ? 32 : 0);
            image.setPixelRGBA(slot, 3, packRgba(
                    depthFlags,
                    normalizedByte(type.depthStrength(), 0.12f),
                    normalizedByte(type.depthContrast(), 4.0f),
                    normalizedSignedByte(type.depthBias(), 0.5f)));
            image.setPixelRGBA(slot, 4, packRgba(
                    normalizedByte(type.depthFadeStart(), 32.0f),
                    normalizedByte(type.depthFadeEnd(), 64.0f),
                    normalizedByte(type.depthPatternWeight(), 1.0f),
                    normalizedByte(type.depthPatternSlot(), 16.0f)));
            // Pattern flags use all eight bits of the red channel, in the order of the checks
            // below, from bit 0 (invert) to bit 7 (albedo affects field).
            int patternFlags = (type.patternInvert() ? 1 : 0)
                    | (type.patternEnabled() ? 2 : 0)
                    | (type.patternOverlay() ? 4 : 0)
                    | (type.patternShine() ? 8 : 0)
                    | (type.patternPulseEnabled() ? 16 : 0)
                    | (type.patternAlbedoTargetEnabled() ? 32 : 0)
                    | (type.patternAlbedoTargetInvert() ? 64 : 0)
                    | (type.patternAlbedoAffectsField() ? 128 : 0);
            image.setPixelRGBA(slot, 5, packRgba(
                    patternFlags,
                    normalizedByte(type.depthPatternScale(), 8.0f),
                    normalizedByte(type.patternPbrMix(), 2.0f),
                    normalizedByte(type.patternContrast(), 4.0f)));
            image.setPixelRGBA(slot, 6, packRgba(
                    normalizedByte(type.patternFadeStart(), 64.0f),
                    normalizedByte(type.patternFadeEnd(), 128.0f),
                    normalizedByte(type.patternSlot(), 16.0f),
                    normalizedByte(type.patternScale(), 8.0f)));
            image.setPixelRGBA(slot, 7, packRgba(
                    normalizedByte(type.patternFieldMode(), 3.0f),
                    normalizedByte(type.patternFieldSource(), 2.0f),
                    normalizedByte(type.patternFieldScale(), 16.0f),
                    normalizedByte(type.patternFieldSpeed(), 4.0f)));
            image.setPixelRGBA(slot, 8, packRgba(
                    normalizedByte(type.patternFieldMix(), 1.0f),
                    normalizedByte(type.patternMaskLow(), 1.0f),
                    normalizedByte(type.patternMaskHigh(), 1.0f),
                    normalizedByte(type.patternColorAmount(), 1.0f)));
            image.setPixelRGBA(slot, 9, packRgba(
                    normalizedByte(type.patternColorLow(), 7.0f),
                    normalizedByte(type.patternColorHigh(), 7.0f),
                    normalizedByte(type.patternMetallicAmount(), 2.0f),
                    type.patternMetallicFlow() ? 255 : 0));
            image.setPixelRGBA(slot, 10, packRgba(
                    normalizedByte(type.patternHeightContrast(), 4.0f),
                    normalizedByte(type.patternHeightBias() + 0.5f, 1.0f),
                    0,
                    255));
            // The albedo target color is split into its red, green and blue bytes, taken from bits
            // 16..23, 8..15 and 0..7. The tolerance range goes in alpha.
            int targetRgb = type.patternAlbedoTargetColor() & 0xFFFFFF;
            image.setPixelRGBA(slot, 11, packRgba(
                    (targetRgb >> 16) & 0xFF,
                    (targetRgb >> 8) & 0xFF,
                    targetRgb & 0xFF,
                    normalizedByte(type.patternAlbedoTargetRange(), 1.0f)));
            image.setPixelRGBA(slot, 12, packRgba(
                    normalizedByte(type.patternPulseMin(), 0.12f),
                    normalizedByte(type.patternPulseMax(), 0.12f),
                    normalizedByte(type.patternPulseSpeed(), 4.0f),
                    0));
        }
    }

    private static int byteValue(int value) {
        return Math.max(0, Math.min(255, value));
    }

    /**
     * Linear map of 0..range onto 0..255. NaN, infinities, zero and negative values give 0, and
     * values at or above range give 255. Example: 1.0 over range 2 gives round(127.5) = 128.
     */
    private static int normalizedByte(float value, float range) {
        if (!Float.isFinite(value) || value <= 0.0f) {
            return 0;
        }
        if (value >= range) {
            return 255;
        }
        return Math.round(value * (255.0f / range));
    }

    /**
     * Maps -magnitude..magnitude onto 0..255, centered on 128. Example: 0.25 with magnitude 0.5
     * normalizes to 0.5, then (0.75 * 255) = 191.25 rounds to 191. Non-finite input or a magnitude
     * of zero or less gives 128.
     */
    private static int normalizedSignedByte(float value, float magnitude) {
        if (!Float.isFinite(value) || magnitude <= 0.0f) {
            return 128;
        }
        float normalized = Math.max(-1.0f, Math.min(1.0f, value / magnitude));
        return Math.round((normalized * 0.5f + 0.5f) * 255.0f);
    }

    /**
     * Places red in the low byte and alpha in the high byte, the order setPixelRGBA takes, after
     * clamping each channel to 0..255.
     */
    private static int packRgba(int red, int green, int blue, int alpha) {
        return (byteValue(alpha) << 24) | (byteValue(blue) << 16)
                | (byteValue(green) << 8) | byteValue(red);
    }

}
