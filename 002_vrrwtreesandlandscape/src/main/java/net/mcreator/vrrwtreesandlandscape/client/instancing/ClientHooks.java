/*
 * Hooks the mod's client rendering into the level-render stages. It registers two shaders, then on
 * each stage event hands off to sky effects, the three instanced-geometry passes and a series of
 * translucent effect renderers. After the sky it updates the sun shadow system, draws clouds, a
 * procedural sun disc and animated sun rays, and drives the tree impostor atlas setup. The solid,
 * cutout and translucent stages each draw one pass of InstancedRegistry through InstancedBatch
 * when instancing is enabled. The shared static state is a call counter that throttles logging and
 * a flag that makes the impostor atlas get scheduled only once.
 */
package net.mcreator.vrrwtreesandlandscape.client.instancing;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.math.Axis;

import net.mcreator.vrrwtreesandlandscape.client.instancing.render.InstancedBatch;
import net.mcreator.vrrwtreesandlandscape.client.instancing.render.InstancedRenderType;
import net.mcreator.vrrwtreesandlandscape.client.instancing.render.MeshCache;
import net.mcreator.vrrwtreesandlandscape.client.instancing.render.ObjModelIndex;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client-side hub for the instancing system: shader registration and the
 * RenderLevelStageEvent hooks.
 */
public final class ClientHooks {
    private static final Logger LOGGER = LoggerFactory.getLogger("InstancedClientHooks");
    /**
     * Local height of the plane where the sun disc and ray triangles are drawn, before the sky
     * rotations swing that plane around the camera.
     */
    private static final float SUN_DISTANCE = 100.0F;
    /**
     * Rim segment count of the sun fan; the loop emits SUN_SEGMENTS + 1 rim vertices, 33 with this
     * value, so the last one repeats the first angle and closes the disc.
     */
    private static final int SUN_SEGMENTS = 32;

    /**
     * Incremented once per onRenderLevelStage call, whatever the stage, so the modulo checks count
     * stage events rather than frames. Once it overflows past Integer.MAX_VALUE it goes negative,
     * Java's % then yields zero or negative results, and every == 1 log check stays false until
     * the counter climbs back above zero.
     */
    private static int frameCount = 0;

    /**
     * Holds only static members and cannot be instantiated.
     */
    private ClientHooks() {
    }

    /**
     * Registers both shaders with the BLOCK vertex format; the callback given with each
     * ShaderInstance hands the loaded shader to InstancedRenderType or WaterWaveShader. Each
     * registration sits in its own try block, so if the first shader fails it is only logged and
     * the water shader is still attempted.
     */
    public static void registerShaders(RegisterShadersEvent event) {
        // Main instanced shader
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("vrrw_trees_and_landscape", "instanced");
        LOGGER.info("[Instancing] Registering shader: {}", id);
        try {
            event.registerShader(
                    new ShaderInstance(event.getResourceProvider(), id, DefaultVertexFormat.BLOCK),
                    shader -> {
                        InstancedRenderType.onRegisterShader(shader, id);
                        LOGGER.info("[Instancing] Shader loaded successfully: {}", id);
                    });
        } catch (Exception ex) {
            // Covers exceptions thrown while constructing the ShaderInstance, such as an
            // IOException for a missing or malformed shader resource.
            LOGGER.error("[Instancing] FAILED to load shader: {}", id, ex);
        }

        // Water waves shader
        ResourceLocation waterId = ResourceLocation.fromNamespaceAndPath(
                "vrrw_trees_and_landscape", "water_waves");
        LOGGER.info("[Water] Registering shader: {}", waterId);
        try {
            event.registerShader(
                    new ShaderInstance(event.getResourceProvider(), waterId, DefaultVertexFormat.BLOCK),
                    shader -> {
                        net.mcreator.vrrwtreesandlandscape.client.shader.WaterWaveShader.onRegisterShader(shader,
                                waterId);
                        LOGGER.info("[Water] Shader loaded successfully: {}", waterId);
                    });
        } catch (Exception ex) {
            LOGGER.error("[Water] FAILED to load shader: {}", waterId, ex);
        }
    }

    /**
     * Dispatches on the stage; only AFTER_SKY, AFTER_SOLID_BLOCKS, AFTER_CUTOUT_BLOCKS and
     * AFTER_TRANSLUCENT_BLOCKS do any drawing, and every other stage only advances the counter.
     */
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        RenderLevelStageEvent.Stage stage = event.getStage();

        // Debug event firing
        frameCount++;
        // True on calls 1, 601, 1201 and so on, giving one log line per 600 stage events.
        if (frameCount % 600 == 1) { // Log every 600 frames to avoid spam
            LOGGER.info("[ClientHooks] onRenderLevelStage called, stage={}", stage);
        }

        // The partial tick is read once in this branch and the same value goes to clouds, sun and
        // rays, so all three see the same moment of the day.
        if (stage == RenderLevelStageEvent.Stage.AFTER_SKY) {
            // Update the sun shadow system
            net.mcreator.vrrwtreesandlandscape.client.instancing.render.SunShadowSystem.update();

            // Sky effects: clouds, procedural sun and sun rays
            float partialTick = event.getPartialTick().getGameTimeDeltaPartialTick(true);
            net.mcreator.vrrwtreesandlandscape.client.instancing.render.CloudRenderer
                    .render(event.getPoseStack(), event.getProjectionMatrix(), partialTick);
            renderProceduralSun(event.getPoseStack(), event.getProjectionMatrix(), partialTick);
            renderSunRays(event.getPoseStack(), event.getProjectionMatrix(), partialTick);

            // Schedule the impostor atlas init once, then advance it every frame.
            if (!impostorAtlasScheduled
                    && net.mcreator.vrrwtreesandlandscape.client.instancing.config.ClientConfig
                            .safe(net.mcreator.vrrwtreesandlandscape.client.instancing.config.ClientConfig.ENABLE_TREE_IMPOSTORS,
                                    true)) {
                // Runs at most once: after the flag is set this branch is skipped, even if the
                // config value later changes, and nothing in this class sets the flag back to
                // false.
                net.mcreator.vrrwtreesandlandscape.client.instancing.render.TreeImpostorAtlas.scheduleInit();
                impostorAtlasScheduled = true;
            }
            // Called on every sky stage whether or not scheduleInit was ever reached, including
            // when tree impostors are turned off in the config.
            net.mcreator.vrrwtreesandlandscape.client.instancing.render.TreeImpostorAtlas.tickInit();
        } else if (stage == RenderLevelStageEvent.Stage.AFTER_SOLID_BLOCKS) {
            if (net.mcreator.vrrwtreesandlandscape.client.instancing.config.ClientConfig
                    .safe(net.mcreator.vrrwtreesandlandscape.client.instancing.config.ClientConfig.ENABLE_INSTANCING,
                            false)) {
                // The projection is copied into a new Matrix4f because JOML's mul writes into its
                // receiver; without the copy the event's projection would be altered for every
                // later renderer. The product is projection × model-view, so the pose moves a
                // vertex first and the projection applies second.
                Matrix4f viewProj = new Matrix4f(event.getProjectionMatrix())
                        .mul(event.getPoseStack().last().pose());
                InstancedBatch.renderPass(InstancedRegistry.Pass.SOLID,
                        InstancedRegistry.snapshot(InstancedRegistry.Pass.SOLID),
                        viewProj, event.getFrustum());
            }
        } else if (stage == RenderLevelStageEvent.Stage.AFTER_CUTOUT_BLOCKS) {
            if (net.mcreator.vrrwtreesandlandscape.client.instancing.config.ClientConfig
                    .safe(net.mcreator.vrrwtreesandlandscape.client.instancing.config.ClientConfig.ENABLE_INSTANCING,
                            false)) {
                // Rebuilt from this stage's own event rather than reused from the solid pass.
                Matrix4f viewProj = new Matrix4f(event.getProjectionMatrix())
                        .mul(event.getPoseStack().last().pose());
                InstancedBatch.renderPass(InstancedRegistry.Pass.CUTOUT,
                        InstancedRegistry.snapshot(InstancedRegistry.Pass.CUTOUT),
                        viewProj, event.getFrustum());
            }
            // Tree impostors render after the cutout blocks.
            net.mcreator.vrrwtreesandlandscape.client.instancing.render.TreeImpostorRenderer
                    .render(event.getPoseStack(), event.getProjectionMatrix(),
                            event.getPartialTick().getGameTimeDeltaPartialTick(true));
        } else if (stage == RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) {
            // Translucent instanced pass first, then the effects drawn over it.
            if (net.mcreator.vrrwtreesandlandscape.client.instancing.config.ClientConfig
                    .safe(net.mcreator.vrrwtreesandlandscape.client.instancing.config.ClientConfig.ENABLE_INSTANCING,
                            false)) {
                Matrix4f viewProj = new Matrix4f(event.getProjectionMatrix())
                        .mul(event.getPoseStack().last().pose());
                // The translucent snapshot is drawn, and only then is the registry pruned, after
                // the solid and cutout passes of this frame have already drawn from their own
                // snapshots.
                java.util.Map<Long, InstancedRegistry.SectionBucket> transSnap = InstancedRegistry
                        .snapshot(InstancedRegistry.Pass.TRANSLUCENT);
                InstancedBatch.renderPass(InstancedRegistry.Pass.TRANSLUCENT, transSnap, viewProj,
                        event.getFrustum());
                // Pruning sits inside the instancing branch, so with instancing disabled no empty
                // buckets are removed here.
                InstancedRegistry.pruneEmpty();
            }
            // Blob shadows
            net.mcreator.vrrwtreesandlandscape.client.instancing.render.BlobShadowRenderer
                    .render(event.getPoseStack(), event.getProjectionMatrix());
            // Light shafts, before the cobwebs so cobwebs appear atop shafts.
            net.mcreator.vrrwtreesandlandscape.client.instancing.render.LightShaftRenderer
                    .render(event.getPoseStack(), event.getProjectionMatrix(),
                            event.getPartialTick().getGameTimeDeltaPartialTick(true));
            // Volumetric fire
            net.mcreator.vrrwtreesandlandscape.client.instancing.render.VolumetricFireRenderer
                    .render(event.getPoseStack(), event.getPartialTick().getGameTimeDeltaPartialTick(true));
            // Volumetric smoke
            net.mcreator.vrrwtreesandlandscape.client.instancing.render.VolumetricSmokeRenderer
                    .render(event.getPoseStack(), event.getPartialTick().getGameTimeDeltaPartialTick(true));
            // Volumetric explosion
            net.mcreator.vrrwtreesandlandscape.client.instancing.render.VolumetricExplosionRenderer
                    .render(event.getPoseStack(), event.getPartialTick().getGameTimeDeltaPartialTick(true));
            // Web clusters render last.
            net.mcreator.vrrwtreesandlandscape.client.instancing.render.CobwebClusterRenderer
                    .render(event.getPoseStack(), event.getPartialTick().getGameTimeDeltaPartialTick(true));
        }
    }

    /**
     * Resets the resource-derived state in one place: the OBJ model index and the tree impostor
     * atlas are reloaded, while the texture table cache and the mesh cache are emptied.
     */
    public static void onReloadResources() {
        ObjModelIndex.reload();
        InstancedBatch.clearTextureTableCache();
        MeshCache.clear();
        net.mcreator.vrrwtreesandlandscape.client.instancing.render.TreeImpostorAtlas.reload();
    }

    /**
     * Baseline ray count. renderSunRays scales it by the density setting and clamps the result to
     * 4..24, so density 0.5 gives 6 rays, while 0.2 gives 2.4, truncated to 2 and raised to 4.
     */
    private static final int RAY_COUNT = 12;

    /**
     * Draws a radial-gradient disc as a triangle fan. One centre vertex takes its alpha from
     * SUN_INTENSITY, and a ring of rim vertices has alpha 0, so colour interpolation fades the
     * disc to transparent at its edge.
     */
    private static void renderProceduralSun(PoseStack poseStack, Matrix4f projectionMatrix, float partialTick) {
        if (!net.mcreator.vrrwtreesandlandscape.client.instancing.config.ClientConfig
                .safe(net.mcreator.vrrwtreesandlandscape.client.instancing.config.ClientConfig.ENABLE_PROCEDURAL_SUN,
                        true)) {
            return;
        }

        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            if (frameCount % 600 == 1)
                LOGGER.warn("[Sun] mc.level is null, skipping");
            return;
        }

        float celestialAngle = mc.level.getTimeOfDay(partialTick);

        // Reads the shared counter, which advances per stage event, so this logs only on calls
        // where the counter happens to be 1 modulo 300.
        if (frameCount % 300 == 1) {
            LOGGER.info("[Sun] RENDERING: celestialAngle={}, isNight={}",
                    String.format("%.3f", celestialAngle), celestialAngle > 0.25f && celestialAngle < 0.75f);
        }
        // getTimeOfDay returns a fraction of the day cycle where 0 is noon, 0.25 sunset, 0.5
        // midnight and 0.75 sunrise, so the sun is skipped for angles strictly between sunset and
        // sunrise.
        boolean isNight = celestialAngle > 0.25f && celestialAngle < 0.75f;
        if (isNight) {
            return;
        }

        // Render with a fresh PoseStack built from the camera rotation
        try {
            RenderSystem.enableBlend();
            // Colour blending with SRC_ALPHA, ONE adds the sun on top of the sky, scaled by vertex
            // alpha, while the ONE, ZERO alpha factors write the source alpha unchanged.
            RenderSystem.blendFuncSeparate(
                    GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE,
                    GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ZERO);
            // The disc is kept out of the depth buffer so it cannot hide geometry drawn later; the
            // depth test itself is left as it was.
            RenderSystem.depthMask(false);

            // Create clean throwaway PoseStack for sun rendering
            PoseStack skyStack = new PoseStack();

            // Get camera for rotation
            net.minecraft.client.Camera camera = mc.gameRenderer.getMainCamera();
            // Only camera pitch and yaw are applied, with no translation, so the sun stays a fixed
            // distance away and turns with the view. The fixed 180° yaw and −90° roll, followed by
            // the day rotation of celestialAngle × 360° about X, carry the plane y = SUN_DISTANCE
            // across the sky; angle 0.1 adds a 36° turn.
            skyStack.mulPose(Axis.XP.rotationDegrees(camera.getXRot()));
            skyStack.mulPose(Axis.YP.rotationDegrees(camera.getYRot() + 180.0F));
            skyStack.mulPose(Axis.ZP.rotationDegrees(-90.0F));

            // Rotate for celestial angle
            skyStack.mulPose(Axis.XP.rotationDegrees(celestialAngle * 360.0F));

            Matrix4f matrix = skyStack.last().pose();

            // Uses the position-colour shader with the colour multiplier reset to white, so vertex
            // colours pass through unchanged.
            RenderSystem.setShader(GameRenderer::getPositionColorShader);
            RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
            BufferBuilder buffer = Tesselator.getInstance()
                    .begin(VertexFormat.Mode.TRIANGLE_FAN, DefaultVertexFormat.POSITION_COLOR);

            float sunSize = (float) net.mcreator.vrrwtreesandlandscape.client.instancing.config.ClientConfig
                    .safeDouble(
                            net.mcreator.vrrwtreesandlandscape.client.instancing.config.ClientConfig.SUN_SIZE,
                            30.0);
            float intensity = (float) net.mcreator.vrrwtreesandlandscape.client.instancing.config.ClientConfig
                    .safeDouble(
                            net.mcreator.vrrwtreesandlandscape.client.instancing.config.ClientConfig.SUN_INTENSITY,
                            1.0);

            // Intensity 1.0 gives a centre alpha of 255, and 0.5 gives 127 after truncation.
            int alpha = (int) (intensity * 255);
            buffer.addVertex(matrix, 0, SUN_DISTANCE, 0).setColor(255, 255, 210, alpha);

            for (int i = 0; i <= SUN_SEGMENTS; i++) {
                // i runs from 0 to SUN_SEGMENTS inclusive, so i = 32 yields 2π, the same rim point
                // as i = 0, which closes the fan; the rim radius is the SUN_SIZE value.
                float angle = (float) (i * 2.0 * Math.PI / SUN_SEGMENTS);
                float x = (float) Math.cos(angle) * sunSize;
                float z = (float) Math.sin(angle) * sunSize;
                buffer.addVertex(matrix, x, SUN_DISTANCE, z).setColor(255, 220, 120, 0);
            }

            // build can return null, in which case nothing is drawn but the state below is still
            // restored.
            com.mojang.blaze3d.vertex.MeshData meshData = buffer.build();
            if (meshData != null) {
                BufferUploader.drawWithShader(meshData);
                if (frameCount % 300 == 1)
                    LOGGER.info("[Sun] Drew sun mesh successfully");
            } else {
                if (frameCount % 300 == 1)
                    LOGGER.warn("[Sun] meshData was null!");
            }

            // Puts back depth writes, blending, the default blend function and the shader colour
            // for the renderers that follow in this stage.
            RenderSystem.depthMask(true);
            RenderSystem.disableBlend();
            RenderSystem.defaultBlendFunc();
            RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
        } catch (Exception e) {
            // Errors are logged on every occurrence, without throttling, and do not stop the rest
            // of the sky stage.
            LOGGER.error("[Sun] Error rendering sun", e);
        }
    }

    /**
     * Draws numRays thin triangles radiating from the sun centre, in the same rotated sky frame as
     * the disc. Their alpha is scaled by the configured intensity, rain, biome and sun altitude,
     * and their angle, length and width wobble slowly over game time.
     */
    private static void renderSunRays(PoseStack poseStack, Matrix4f projectionMatrix, float partialTick) {
        if (!net.mcreator.vrrwtreesandlandscape.client.instancing.config.ClientConfig
                .safe(net.mcreator.vrrwtreesandlandscape.client.instancing.config.ClientConfig.ENABLE_SUN_RAYS,
                        true)) {
            return;
        }

        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null)
            return;

        float celestialAngle = mc.level.getTimeOfDay(partialTick);
        boolean isNight = celestialAngle > 0.25f && celestialAngle < 0.75f;
        if (isNight)
            return;

        // Get config values
        float rayIntensity = (float) net.mcreator.vrrwtreesandlandscape.client.instancing.config.ClientConfig
                .safeDouble(
                        net.mcreator.vrrwtreesandlandscape.client.instancing.config.ClientConfig.SUN_RAYS_INTENSITY,
                        0.5);
        float raySize = (float) net.mcreator.vrrwtreesandlandscape.client.instancing.config.ClientConfig
                .safeDouble(
                        net.mcreator.vrrwtreesandlandscape.client.instancing.config.ClientConfig.SUN_RAYS_SIZE, 1.0);
        float rayDensity = (float) net.mcreator.vrrwtreesandlandscape.client.instancing.config.ClientConfig
                .safeDouble(
                        net.mcreator.vrrwtreesandlandscape.client.instancing.config.ClientConfig.SUN_RAYS_DENSITY,
                        0.5);

        // This cut-off tests the configured value before weather and biome scaling, so a setting
        // of 0.005 returns here even in a desert.
        if (rayIntensity < 0.01f)
            return; // Disabled

        // Weather awareness - rays fade during rain/storms
        boolean weatherAware = net.mcreator.vrrwtreesandlandscape.client.instancing.config.ClientConfig
                .safe(net.mcreator.vrrwtreesandlandscape.client.instancing.config.ClientConfig.SUN_RAYS_WEATHER_AWARE,
                        true);
        if (weatherAware) {
            float rain = mc.level.getRainLevel(partialTick);
            // Rain above 0.5 removes the rays entirely; below that, intensity shrinks linearly, so
            // rain 0.25 multiplies it by 0.8 and rain 0.5 by 0.6.
            if (rain > 0.5f)
                return; // No rays during heavy rain
            rayIntensity *= (1.0f - rain * 0.8f); // Fade with rain
        }

        // Biome awareness - desert boost
        boolean biomeAware = net.mcreator.vrrwtreesandlandscape.client.instancing.config.ClientConfig
                .safe(net.mcreator.vrrwtreesandlandscape.client.instancing.config.ClientConfig.SUN_RAYS_BIOME_AWARE,
                        true);
        if (biomeAware && mc.player != null) {
            net.minecraft.core.Holder<net.minecraft.world.level.biome.Biome> biome = mc.level
                    .getBiome(mc.player.blockPosition());
            // Only the path of the biome key is matched, so any namespace with "desert" or
            // "badlands" in the path gets the boost. A biome without a key yields an empty string
            // and gets no boost. A boost of 0.3 turns intensity 0.5 into 0.65.
            String biomeName = biome.unwrapKey().map(k -> k.location().getPath()).orElse("");
            if (biomeName.contains("desert") || biomeName.contains("badlands")) {
                float desertBoost = (float) net.mcreator.vrrwtreesandlandscape.client.instancing.config.ClientConfig
                        .safeDouble(
                                net.mcreator.vrrwtreesandlandscape.client.instancing.config.ClientConfig.SUN_RAYS_DESERT_BOOST,
                                0.3);
                rayIntensity *= (1.0f + desertBoost);
            }
        }

        // Sun altitude factor derived from the celestial angle
        float sunAltitude = 1.0f - Math.abs(celestialAngle * 2 - (celestialAngle < 0.25f ? 0 : 2));
        // The altitude term is 1 minus twice the angle's distance from 0, or from 1 once past
        // 0.25, then doubled and clamped to 0..1. Angle 0.1 gives 0.8, then 1.6, clamped to 1;
        // angle 0.8 gives 1 − |1.6 − 2| = 0.6, then 1.2, clamped to 1.
        sunAltitude = Math.max(0, Math.min(1, sunAltitude * 2));

        try {
            RenderSystem.enableBlend();
            RenderSystem.blendFuncSeparate(
                    GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE,
                    GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ZERO);
            // Unlike the disc, the rays also switch off depth testing, so they draw over whatever
            // is already in the depth buffer; the enable calls after the draw undo this.
            RenderSystem.disableDepthTest();
            RenderSystem.depthMask(false);
            RenderSystem.disableCull(); // Render from both sides

            // Create clean PoseStack for sun rays
            PoseStack skyStack = new PoseStack();
            net.minecraft.client.Camera camera = mc.gameRenderer.getMainCamera();
            skyStack.mulPose(Axis.XP.rotationDegrees(camera.getXRot()));
            skyStack.mulPose(Axis.YP.rotationDegrees(camera.getYRot() + 180.0F));
            skyStack.mulPose(Axis.ZP.rotationDegrees(-90.0F));
            skyStack.mulPose(Axis.XP.rotationDegrees(celestialAngle * 360.0F));

            Matrix4f matrix = skyStack.last().pose();

            RenderSystem.setShader(GameRenderer::getPositionColorShader);
            RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
            // In TRIANGLES mode each ray contributes three independent vertices, so the mesh holds
            // 3 × numRays vertices.
            BufferBuilder buffer = Tesselator.getInstance()
                    .begin(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.POSITION_COLOR);

            // Ray parameters
            float baseLength = 60.0f * raySize; // Base ray length
            float baseWidth = 8.0f * raySize; // Base ray width
            int numRays = (int) (RAY_COUNT * rayDensity); // Number of rays
            numRays = Math.max(4, Math.min(24, numRays)); // Clamp to reasonable range

            // Calculate ray alpha based on intensity and altitude
            int alpha = (int) (rayIntensity * sunAltitude * 120); // Base alpha multiplier
            alpha = Math.min(180, alpha); // Cap max alpha

            // Time-based animation for subtle movement
            float gameTime = (mc.level.getGameTime() + partialTick) * 0.01f;

            // Game time advances 0.01 per tick, so the sine phases move by 0.2 radians per second
            // at 20 ticks per second. Each ray gets an angular wobble of at most ±0.15 radians, a
            // length of 0.4 to 1.0 times baseLength and a width of 0.6 to 1.0 times baseWidth,
            // each with a per-index phase so neighbouring rays differ.
            for (int i = 0; i < numRays; i++) {
                float angle = (float) (i * 2.0 * Math.PI / numRays);

                // Add subtle rotation based on time for animation
                float rayOffset = (float) Math.sin(gameTime + i * 1.7f) * 0.15f;

                // Vary ray lengths for organic look
                float rayLength = baseLength * (0.7f + 0.3f * (float) Math.sin(gameTime * 0.5f + i * 2.3f));
                float rayWidth = baseWidth * (0.8f + 0.2f * (float) Math.cos(gameTime * 0.3f + i));

                float cos = (float) Math.cos(angle + rayOffset);
                float sin = (float) Math.sin(angle + rayOffset);

                // Inner point (center of sun)
                float innerX = 0;
                float innerZ = 0;

                // Outer points (ray tip)
                float outerX = cos * rayLength;
                float outerZ = sin * rayLength;

                // Perpendicular offset for ray width
                float perpX = -sin * rayWidth * 0.5f;
                float perpZ = cos * rayWidth * 0.5f;

                // Ray triangle: center -> left -> right
                // Bright center, fading edges
                buffer.addVertex(matrix, innerX, SUN_DISTANCE, innerZ)
                        .setColor(255, 240, 200, alpha);
                // The two tip vertices are the ray end plus and minus the perpendicular offset.
                // (−sin, cos) times half the width is at right angles to the ray direction (cos,
                // sin), so with raySize 1 a tip is at most 8 units across.
                buffer.addVertex(matrix, outerX + perpX, SUN_DISTANCE, outerZ + perpZ)
                        .setColor(255, 220, 150, 0);
                buffer.addVertex(matrix, outerX - perpX, SUN_DISTANCE, outerZ - perpZ)
                        .setColor(255, 220, 150, 0);
            }

            com.mojang.blaze3d.vertex.MeshData meshData = buffer.build();
            if (meshData != null) {
                BufferUploader.drawWithShader(meshData);
                // Logs the final ray count, the scaled intensity and the altitude once per 600
                // stage events.
                if (frameCount % 600 == 1) {
                    LOGGER.info("[SunRays] Rendered {} rays, intensity={}, altitude={}",
                            numRays, String.format("%.2f", rayIntensity), String.format("%.2f", sunAltitude));
                }
            }

            // Restores depth test, depth writes, culling, blending and shader colour, undoing the
            // setup above.
            RenderSystem.enableDepthTest();
            RenderSystem.depthMask(true);
            RenderSystem.enableCull();
            RenderSystem.disableBlend();
            RenderSystem.defaultBlendFunc();
            RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);

        } catch (Exception e) {
            LOGGER.error("[SunRays] Error rendering sun rays", e);
        }
    }

    // Tracks whether we've scheduled the (lazy) impostor atlas initialization.
    private static boolean impostorAtlasScheduled = false;
}
