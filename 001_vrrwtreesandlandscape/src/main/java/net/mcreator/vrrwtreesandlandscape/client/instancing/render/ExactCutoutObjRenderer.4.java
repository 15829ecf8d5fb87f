package net.mcreator.vrrwtreesandlandscape.client.instancing.render;

import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.VertexFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import net.mcreator.vrrwtreesandlandscape.client.compat.RendererCompat;
import net.mcreator.vrrwtreesandlandscape.client.instancing.HighPolyCutoutObjCatalog;
import net.mcreator.vrrwtreesandlandscape.client.instancing.config.ClientConfig;
import net.mcreator.vrrwtreesandlandscape.client.instancing.config.ObjDepthManager;
import net.mcreator.vrrwtreesandlandscape.client.instancing.config.ObjPatternManager;
import net.mcreator.vrrwtreesandlandscape.client.instancing.debug.ProfilerCounters;
import net.mcreator.vrrwtreesandlandscape.client.parallax.PatternAtlasRuntime;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL13C;
import org.lwjgl.opengl.GL15C;
import org.lwjgl.opengl.GL20C;
import org.lwjgl.opengl.GL30C;
import org.lwjgl.opengl.GL31C;
import org.lwjgl.opengl.GL40C;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ExactCutoutObjRenderer {
    private static final Logger LOGGER = LoggerFactory.getLogger("ExactCutoutObjRenderer");
    private static final float MATERIAL_ALPHA_CUTOFF = 0.1F;
    private static final List<MeshGpu> GPU_MESHES = new ArrayList<>();
    private static final FadeUniformLocations[] FADE_UNIFORMS = new FadeUniformLocations[]{
            new FadeUniformLocations(), new FadeUniformLocations(), new FadeUniformLocations(),
            new FadeUniformLocations(), new FadeUniformLocations()};
    private static final FadeUniformLocations[] MATERIAL_FADE_UNIFORMS = new FadeUniformLocations[]{
            new FadeUniformLocations(), new FadeUniformLocations(), new FadeUniformLocations(),
            new FadeUniformLocations(), new FadeUniformLocations()};
    private static final DepthUniformLocations[] MATERIAL_DEPTH_UNIFORMS = new DepthUniformLocations[]{
            new DepthUniformLocations(), new DepthUniformLocations(), new DepthUniformLocations(),
            new DepthUniformLocations(), new DepthUniformLocations()};

    private static volatile boolean modelResourcesReady;
    private static volatile boolean requiredGpuFeatures;

    private static volatile boolean reloadInvalidated;
    // Sticky failure flags: once a draw path fails, later frames use the
    // fallback path instead.
    private static boolean depthBinningFailed;
    private static boolean persistentModeFailed;
    private static boolean persistentFailureLogged;

    private static int visibleDepthBinCount = 1;

    public enum Pass {
        CUTOUT,
        CUTOUT_MIPPED,
        SOLID;

        static Pass of(HighPolyCutoutObjCatalog.RenderMode mode) {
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

    private static final class FadeUniformLocations {
        int fullDetailSq = -1;
        int midSq = -1;
        int farSq = -1;
        int maxSq = -1;
        int cullFractions = -1;

        void resolve(int programId) {
            fullDetailSq = GL20C.glGetUniformLocation(programId, "ExactFullDetailSq");
            midSq = GL20C.glGetUniformLocation(programId, "ExactMidSq");
            farSq = GL20C.glGetUniformLocation(programId, "ExactFarSq");
            maxSq = GL20C.glGetUniformLocation(programId, "ExactMaxSq");
            cullFractions = GL20C.glGetUniformLocation(programId, "ExactCullFractions");
        }

        void clear() {
            fullDetailSq = -1;
            midSq = -1;
            farSq = -1;
            maxSq = -1;
            cullFractions = -1;
        }
    }

    /**
     * Binds the exact shaders for one pass and sets their per-frame uniforms,
     * switching programs only when the next mesh needs a different one.
     */
    private static final class DrawShaderBinding {
        private final Pass pass;
        private final Matrix4f modelView;
        private final Matrix4f projection;
        private final Minecraft minecraft;
        private final int cameraBlockX;
        private final int cameraBlockY;
        private final int cameraBlockZ;
        private final float cameraFractionX;
        private final float cameraFractionY;
        private final float cameraFractionZ;
        private final boolean opaqueFastPathAllowed;
        private float fieldTimeTicks;
        private final float fadeFullDetailSq;
        private final float fadeMidSq;
        private final float fadeFarSq;
        private final float fadeMaxSq;
        private final float fadeCullMid;
        private final float fadeCullFar;
        private final float fadeCullUltra;
        private final boolean depthMasterEnabled;
        private final boolean patternMasterEnabled;
        private final boolean materialPatternRequested;
        private final int materialPatternTexture;
        private final float[] patternIntensity = new float[16];
        private final float[] patternScale = new float[16];
        private final int[] patternBlend = new int[16];

        private ShaderInstance active;
        private ResourceLocation activeMaterialModel;
        private boolean activeMaterialOpaque;
        private boolean activeMaterialProgram;
        private boolean activeDistanceManaged;

        DrawShaderBinding(
                Pass pass,
                Matrix4f modelView,
                Matrix4f projection,
                Minecraft minecraft,
                Vec3 camera,
                int cameraBlockX,
                int cameraBlockY,
                int cameraBlockZ
        ) {
            this.pass = pass;
            this.modelView = modelView;
            this.projection = projection;
            this.minecraft = minecraft;
            this.cameraBlockX = cameraBlockX;
            this.cameraBlockY = cameraBlockY;
            this.cameraBlockZ = cameraBlockZ;

            cameraFractionX = (float) (camera.x - cameraBlockX);
            cameraFractionY = (float) (camera.y - cameraBlockY);
            cameraFractionZ = (float) (camera.z - cameraBlockZ);
            float[] shaderColor = RenderSystem.getShaderColor();
            float alpha = shaderColor != null && shaderColor.length >= 4 ? shaderColor[3] : Float.NaN;
            float alphaCutoff = pass == Pass.CUTOUT_MIPPED ? 0.5F : MATERIAL_ALPHA_CUTOFF;
            opaqueFastPathAllowed = Float.isFinite(alpha) && alpha >= alphaCutoff;
            boolean fadeActive = pass != Pass.SOLID && FrameConfigCache.exactFlowerCullEnabled;
            fadeFullDetailSq = FrameConfigCache.exactFullDetailSq;
            fadeMidSq = FrameConfigCache.exactMidSq;
            fadeFarSq = FrameConfigCache.exactFarSq;
            fadeMaxSq = fadeActive ? FrameConfigCache.exactMaxSq : 0.0F;
            fadeCullMid = FrameConfigCache.exactCullMid;
            fadeCullFar = FrameConfigCache.exactCullFar;
            fadeCullUltra = FrameConfigCache.exactCullUltra;

            // Load the per-model depth and pattern settings before any shader is applied.
            ObjDepthManager.ensureLoaded();
            ObjPatternManager.ensureLoaded();
            depthMasterEnabled = anyObjDepthWorkEnabled();
            patternMasterEnabled = ClientConfig.safe(ClientConfig.ENABLE_PATTERN_EFFECTS, false)
                    && ObjPatternManager.anyEnabled();
            boolean materialProgramAvailable = materialShader(pass) != null
                    || opaqueMaterialShader(pass) != null;
            materialPatternRequested = materialProgramAvailable
                    && ((depthMasterEnabled && ObjDepthManager.anyPattern())
                    || (patternMasterEnabled && ObjPatternManager.anyNeedsAtlas()));
            if (materialPatternRequested) {
                // The material atlas is loaded only when an effect needs a pattern.
                PatternAtlasRuntime.loadFromConfig();
            }
            materialPatternTexture = materialPatternRequested ? PatternAtlasRuntime.getMaterialTexture() : 0;
            if (patternMasterEnabled) {
                cachePatternStyles();
            }
            fieldTimeTicks = FrameConfigCache.animationTicks();
        }

        void use(MeshGpu gpu) {
            ResourceLocation modelId = gpu.mesh.objModel;
            boolean meshDistanceManaged = gpu.mesh.distanceManaged;
            boolean material = needsMaterialShader(modelId);
            boolean useOpaque = opaqueFastPathAllowed && gpu.opaqueShaderCompatible;
            ShaderInstance target = shader(pass, useOpaque, material);
            if (target == null && useOpaque) {
                useOpaque = false;
                target = shader(pass, false, material);
            }
            if (target == null && material) {
                material = false;
                useOpaque = opaqueFastPathAllowed && gpu.opaqueShaderCompatible;
                target = shader(pass, useOpaque, false);
                if (target == null && useOpaque) {
                    useOpaque = false;
                    target = shader(pass, false, false);
                }
            }
            if (target == null) {
                throw new IllegalStateException("Exact shader disappeared for " + pass);
            }
            if (active != target) {
                if (active != null) {
                    active.clear();
                }
                target.setDefaultUniforms(
                        VertexFormat.Mode.TRIANGLES,
                        modelView,
                        projection,
                        minecraft.getWindow()
                );
                Uniform cameraBlock = cameraBlockUniform(pass, useOpaque, material);
                if (cameraBlock == null) {
                    throw new IllegalStateException("CameraBlock missing in exact shader for " + pass);
                }
                cameraBlock.set(cameraBlockX, cameraBlockY, cameraBlockZ);
                Uniform cameraFraction = cameraFractionUniform(pass, useOpaque, material);
                if (cameraFraction == null) {
                    throw new IllegalStateException("CameraFraction missing in exact shader for " + pass);
                }
                cameraFraction.set(cameraFractionX, cameraFractionY, cameraFractionZ);
                if (material) {
                    target.setSampler(
                            "VrrwMaterialPattern",
                            materialPatternTexture == 0 ? null : Integer.valueOf(materialPatternTexture)
                    );
                }
                target.apply();
                int appearanceLocation = appearanceLocation(pass, useOpaque, material);
                if (appearanceLocation < 0) {
                    throw new IllegalStateException("AppearanceSampler missing in exact shader for " + pass);
                }
                GL20C.glUniform1i(appearanceLocation, 3);
                int programSlot = fadeProgramSlot(pass, useOpaque);
                FadeUniformLocations fade = material
                        ? MATERIAL_FADE_UNIFORMS[programSlot]
                        : FADE_UNIFORMS[programSlot];
                if (fade.maxSq >= 0) {
                    GL20C.glUniform1f(fade.maxSq, meshDistanceManaged ? fadeMaxSq : 0.0F);
                    GL20C.glUniform1f(fade.fullDetailSq, fadeFullDetailSq);
                    GL20C.glUniform1f(fade.midSq, fadeMidSq);
                    GL20C.glUniform1f(fade.farSq, fadeFarSq);
                    GL20C.glUniform3f(fade.cullFractions, fadeCullMid, fadeCullFar, fadeCullUltra);
                }
                if (material) {
                    DepthUniformLocations depth = MATERIAL_DEPTH_UNIFORMS[programSlot];
                    if (depth.fieldTime >= 0) {
                        GL20C.glUniform1f(depth.fieldTime, fieldTimeTicks);
                    }
                }
                active = target;
                activeDistanceManaged = meshDistanceManaged;
                activeMaterialModel = null;
                activeMaterialProgram = material;
            } else if (activeDistanceManaged != meshDistanceManaged) {
                int programSlot = fadeProgramSlot(pass, useOpaque);
                FadeUniformLocations fade = material
                        ? MATERIAL_FADE_UNIFORMS[programSlot]
                        : FADE_UNIFORMS[programSlot];
                if (fade.maxSq >= 0) {
                    GL20C.glUniform1f(fade.maxSq, meshDistanceManaged ? fadeMaxSq : 0.0F);
                }
                activeDistanceManaged = meshDistanceManaged;
            }
            if (material && (!activeMaterialProgram
                    || !modelId.equals(activeMaterialModel)
                    || activeMaterialOpaque != useOpaque)) {
                uploadObjMaterial(modelId, useOpaque);
                activeMaterialModel = modelId;
                activeMaterialOpaque = useOpaque;
                activeMaterialProgram = true;
            }
        }

        private boolean needsMaterialShader(ResourceLocation modelId) {
            if (depthMasterEnabled) {
                ObjDepthManager.Settings depth = ObjDepthManager.get(modelId);
                ObjPatternManager.Settings field = ObjPatternManager.get(modelId);
                if (depth != null && depth.enabled && depth.strength > 0.00001F) {
                    if (depth.useAlbedo) return true;
                    if (depth.usePattern && depth.patternSlot > 0 && materialPatternTexture != 0) return true;
                    if (objDepthFieldEnabled(depth, field)) return true;
                }
            }
            if (patternMasterEnabled) {
                ObjPatternManager.Settings pattern = ObjPatternManager.get(modelId);
                if (ObjPatternManager.hasAnyWork(pattern)) return true;
            }
            return false;
        }

        private void cachePatternStyles() {
            // Read the pattern layer styles once per batch.
            Arrays.fill(patternIntensity, 1.0F);
            Arrays.fill(patternScale, 1.0F);
            Arrays.fill(patternBlend, 0);
            patternIntensity[0] = ClientConfig.safe(ClientConfig.PATTERN_L1_ENABLED, false)
                    ? (float) ClientConfig.safeDouble(ClientConfig.PATTERN_L1_INTENSITY, 0.50D) : 0.0F;
            patternIntensity[1] = ClientConfig.safe(ClientConfig.PATTERN_L2_ENABLED, false)
                    ? (float) ClientConfig.safeDouble(ClientConfig.PATTERN_L2_INTENSITY, 0.50D) : 0.0F;
            patternIntensity[2] = ClientConfig.safe(ClientConfig.PATTERN_L3_ENABLED, false)
                    ? (float) ClientConfig.safeDouble(ClientConfig.PATTERN_L3_INTENSITY, 0.50D) : 0.0F;
            patternIntensity[3] = ClientConfig.safe(ClientConfig.PATTERN_L4_ENABLED, false)
                    ? (float) ClientConfig.safeDouble(ClientConfig.PATTERN_L4_INTENSITY, 0.50D) : 0.0F;
            patternIntensity[4] = ClientConfig.safe(ClientConfig.PATTERN_L5_ENABLED, false)
                    ? (float) ClientConfig.safeDouble(ClientConfig.PATTERN_L5_INTENSITY, 0.50D) : 0.0F;
            patternScale[0] = (float) ClientConfig.safeDouble(ClientConfig.PATTERN_L1_SCALE, 1.0D);
            patternScale[1] = (float) ClientConfig.safeDouble(ClientConfig.PATTERN_L2_SCALE, 1.0D);
            patternScale[2] = (float) ClientConfig.safeDouble(ClientConfig.PATTERN_L3_SCALE, 1.0D);
            patternScale[3] = (float) ClientConfig.safeDouble(ClientConfig.PATTERN_L4_SCALE, 1.0D);
            patternScale[4] = (float) ClientConfig.safeDouble(ClientConfig.PATTERN_L5_SCALE, 1.0D);
            patternBlend[0] = ClientConfig.safeInt(ClientConfig.PATTERN_L1_BLEND, 0);
            patternBlend[1] = ClientConfig.safeInt(ClientConfig.PATTERN_L2_BLEND, 0);
            patternBlend[2] = ClientConfig.safeInt(ClientConfig.PATTERN_L3_BLEND, 0);
            patternBlend[3] = ClientConfig.safeInt(ClientConfig.PATTERN_L4_BLEND, 0);
            patternBlend[4] = ClientConfig.safeInt(ClientConfig.PATTERN_L5_BLEND, 0);
        }

        private void uploadObjMaterial(ResourceLocation modelId, boolean useOpaque) {
            uploadObjDepth(modelId, useOpaque);
            uploadObjPattern(modelId, useOpaque);
            uploadObjField(modelId, useOpaque);
        }

    }

    public static void render(
            Pass pass,
            Matrix4f modelView,
            Matrix4f projection,
            Frustum frustum
    ) {
        RenderSystem.assertOnRenderThread();
        long maintenanceStarted = ProfilerCounters.isEnabled() ? System.nanoTime() : 0L;
        drainRemovedSections();
        if (isUploadPipelineReady()) {
            drainPendingUploads();
        }
        updateTelemetry();
        if (maintenanceStarted != 0L) {
            ProfilerCounters.addTime("exact.phase.maintenance", System.nanoTime() - maintenanceStarted);
        }

        ShaderInstance shader = shader(pass);
        if (shader == null || !modelResourcesReady
                || !requiredGpuFeatures || reloadInvalidated || !RendererCompat.canUseVanillaTerrainPipeline()
        ) {
            return;
        }

        if (!hasGpuMeshForPass(pass)) {
            return;
        }

        prepareVisibleAllocations(frustum);
        boolean any = false;
        for (MeshGpu gpu : GPU_MESHES) {
            if (gpu.mesh.pass == pass && !gpu.visibleAllocations.isEmpty()) {
                any = true;
                break;
            }
        }
        if (!any) {
            return;
        }

        Minecraft minecraft = Minecraft.getInstance();
        Vec3 camera = minecraft.gameRenderer.getMainCamera().getPosition();

        // Split the camera position into a block origin and a small fractional
        // offset so the shader keeps float precision far from the world origin.
        int cameraBlockX = floorToInt(camera.x);
        int cameraBlockY = floorToInt(camera.y);
        int cameraBlockZ = floorToInt(camera.z);

        RenderType renderType = pass.renderType();
        renderType.setupRenderState();

        boolean disableSolidCull = pass == Pass.SOLID
                && !ClientConfig.safe(ClientConfig.EXACT_SOLID_BACKFACE_CULL, true);
        if (disableSolidCull) {
            RenderSystem.disableCull();
        }

        DrawShaderBinding shaderBinding = new DrawShaderBinding(
                pass,
                modelView,
                projection,
                minecraft,
                camera,
                cameraBlockX,
                cameraBlockY,
                cameraBlockZ
        );
        long drawStarted = ProfilerCounters.isEnabled() ? System.nanoTime() : 0L;
        try {
            drawVisibleMeshes(pass, shaderBinding);
        } catch (Throwable t) {
            failOpen("Exact cutout render/upload failed", t);
        } finally {
            GL13C.glActiveTexture(GL13C.GL_TEXTURE0 + 3);
            GL11C.glBindTexture(GL31C.GL_TEXTURE_BUFFER, 0);
            GL13C.glActiveTexture(GL13C.GL_TEXTURE0);
            GL30C.glBindVertexArray(0);

            shaderBinding.clear();
            if (disableSolidCull) {
                RenderSystem.enableCull();
            }

            renderType.clearRenderState();
            if (drawStarted != 0L) {
                ProfilerCounters.addTime("exact.phase.draw", System.nanoTime() - drawStarted);
            }
        }

    }

    private static boolean hasGpuMeshForPass(Pass pass) {
        for (MeshGpu gpu : GPU_MESHES) {
            if (gpu.mesh.pass == pass) return true;
        }
        return false;
    }

    private static void drawVisibleMeshes(Pass pass, DrawShaderBinding shaderBinding) {
        if (persistentModeActive()) {
            try {
                for (MeshGpu gpu : GPU_MESHES) {
                    if (gpu.mesh.pass != pass || gpu.visibleAllocations.isEmpty()) continue;
                    gpu.prepareVisiblePersistent();
                }
                for (MeshGpu gpu : GPU_MESHES) {
                    if (gpu.mesh.pass != pass || gpu.visibleAllocations.isEmpty()
                            || gpu.persistentCommandCount <= 0) continue;
                    shaderBinding.use(gpu);
                    gpu.drawPersistentWhole();
                }
                return;
            } catch (Throwable persistentFailure) {
                persistentModeFailed = true;
                if (!persistentFailureLogged) {
                    persistentFailureLogged = true;
                    LOGGER.warn("[ExactCutout] Persistent instance path failed; reverting to the stream path for this session", persistentFailure);
                }
                GL15C.glBindBuffer(GL40C.GL_DRAW_INDIRECT_BUFFER, 0);
            }
        }

        // Prepare every visible mesh before drawing any of them.
        for (MeshGpu gpu : GPU_MESHES) {
            if (gpu.mesh.pass != pass || gpu.visibleAllocations.isEmpty()) continue;
            gpu.prepareVisibleStream();
        }

        int depthBins = Math.min(visibleDepthBinCount, activeDepthBinCount());
        if (depthBins > 1) {
            try {
                for (int bin = 0; bin < depthBins; bin++) {
                    for (MeshGpu gpu : GPU_MESHES) {
                        if (gpu.mesh.pass != pass || gpu.visibleAllocations.isEmpty()) continue;
                        if (!gpu.hasPreparedBin(bin)) continue;
                        shaderBinding.use(gpu);
                        gpu.drawPreparedBin(bin);
                    }
                }
                return;
            } catch (Throwable baseInstanceFailure) {
                depthBinningFailed = true;
                LOGGER.warn("[ExactCutout] Front-to-back base-instance submission failed; using original model-major fallback until resource reload", baseInstanceFailure);
            }
        }

        // Model-major fallback: draw each mesh that has a prepared whole range.
        for (MeshGpu gpu : GPU_MESHES) {
            if (gpu.mesh.pass != pass || gpu.visibleAllocations.isEmpty() || !gpu.hasPreparedWhole()) continue;
            shaderBinding.use(gpu);
            gpu.drawPreparedWhole();
        }
    }
}
