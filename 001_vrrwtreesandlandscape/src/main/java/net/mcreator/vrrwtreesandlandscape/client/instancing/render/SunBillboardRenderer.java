/*
 * Draws a procedural sun disc, a soft glare halo and radial rays as a single batch of coloured
 * triangles in the sky, placed 100 units from the camera along SunShadowSystem's sun direction.
 * render() reads its settings from FrameConfigCache after refreshing it. It fades the layers by
 * sun elevation, rain or thunder and how directly the camera looks at the sun, and can boost the
 * rays in arid biomes. The pose is rebuilt from the camera rotation alone, so the sun never moves
 * with camera position. The biome check is cached in static fields that cleanup() resets. Blend,
 * depth-write and cull state are restored in a finally block.
 */
package net.mcreator.vrrwtreesandlandscape.client.instancing.render;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.math.Axis;

import java.lang.ref.WeakReference;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.biome.Biome;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public final class SunBillboardRenderer {
    private static final float SUN_DISTANCE = 100.0F;
    private static final int SUN_SEGMENTS = 16;
    private static final int RAY_COUNT = 8;
    /**
     * One extra entry, so segment + 1 is valid for the last segment. Entry 16 is the angle 2π and
     * closes the circle.
     */
    private static final float[] SUN_COS = new float[SUN_SEGMENTS + 1];
    private static final float[] SUN_SIN = new float[SUN_SEGMENTS + 1];
    private static final float[] RAY_COS = new float[RAY_COUNT];
    private static final float[] RAY_SIN = new float[RAY_COUNT];
    /**
     * RAY_LENGTH_MULTIPLIER, RAY_WIDTH_MULTIPLIER and RAY_ANGLES are all indexed by the same base
     * index, so each ray keeps a fixed angle, length and width. RAY_ANGLES are in radians, since
     * they feed cos and sin.
     */
    private static final float[] RAY_LENGTH_MULTIPLIER = {1.0F, 0.72F, 1.17F, 0.84F, 1.08F, 0.68F, 0.95F, 0.77F};
    private static final float[] RAY_WIDTH_MULTIPLIER = {0.76F, 1.04F, 0.68F, 0.92F, 0.73F, 1.10F, 0.82F, 0.96F};
    private static final float[] RAY_ANGLES = {0.11F, 0.91F, 1.72F, 2.49F, 3.34F, 4.15F, 5.01F, 5.77F};
    /**
     * Shared and reset with setIdentity on every call, so nothing carries over between frames.
     */
    private static final PoseStack SKY_STACK = new PoseStack();
    /**
     * The level is held weakly, so this cache does not keep the level reachable. The MIN_VALUE
     * starting values make the first check always sample the biome.
     */
    private static WeakReference<ClientLevel> sampledBiomeLevel = new WeakReference<>(null);
    private static long sampledBiomeTick = Long.MIN_VALUE;
    private static int sampledBiomeQuartX = Integer.MIN_VALUE;
    private static int sampledBiomeQuartZ = Integer.MIN_VALUE;
    private static boolean sampledBiomeIsArid;

    private SunBillboardRenderer() {
    }

    static {
        for (int i = 0; i <= SUN_SEGMENTS; i++) {
            double angle = i * Math.PI * 2.0D / SUN_SEGMENTS;
            SUN_COS[i] = (float) Math.cos(angle);
            SUN_SIN[i] = (float) Math.sin(angle);
        }
        for (int i = 0; i < RAY_COUNT; i++) {
            RAY_COS[i] = (float) Math.cos(RAY_ANGLES[i]);
            RAY_SIN[i] = (float) Math.sin(RAY_ANGLES[i]);
        }
    }

    /**
     * The event pose and projection are not used. The view rotation is rebuilt from the main
     * camera below.
     */
    public static void render(
            PoseStack ignoredEventPose,
            org.joml.Matrix4f ignoredProjection,
            float partialTick
    ) {
        net.minecraft.client.Minecraft minecraft = net.minecraft.client.Minecraft.getInstance();
        if (minecraft.level == null || minecraft.player == null) {
            return;
        }
        if (!SunShadowSystem.mayRenderVrrwSkyEffects() || !CloudRenderer.isSkyVisibleToCamera(minecraft)) {
            return;
        }

        FrameConfigCache.refreshLighting();
        boolean renderSun = FrameConfigCache.proceduralSunEnabled;
        boolean renderRays = FrameConfigCache.sunRaysEnabled;
        if (!renderSun && !renderRays) {
            return;
        }

        org.joml.Vector3f sunDirection = SunShadowSystem.getSunDirection();
        // Fades the disc and glare in as the sun rises from y = -0.08 to y = 0.055. At y = 0, t ≈
        // 0.593, giving about 0.64.
        float elevationVisibility = smoothstep(-0.08F, 0.055F, sunDirection.y);
        if (elevationVisibility <= 0.001F) {
            return;
        }

        float sunSize = FrameConfigCache.sunSize;
        float sunIntensity = FrameConfigCache.sunIntensity;
        float rayLength = FrameConfigCache.sunRaySize;
        float rayIntensity = FrameConfigCache.sunRayIntensity;
        float rayDensity = renderRays ? FrameConfigCache.sunRayDensity : 0.0F;
        float glareIntensity = renderSun ? FrameConfigCache.sunGlareIntensity : 0.0F;
        float glareSize = FrameConfigCache.sunGlareSize;

        float precipitation = Math.max(minecraft.level.getRainLevel(partialTick), minecraft.level.getThunderLevel(partialTick));
        // Full rain or thunder leaves 1 - 0.94 = 0.06 of the brightness. Values up to 0.05 leave
        // it at 1.
        float weatherAwareness = FrameConfigCache.sunRaysWeatherAware
                ? 1.0F - smoothstep(0.05F, 1.0F, precipitation) * 0.94F
                : 1.0F;
        // Rays need a higher sun than the disc and reach full strength only at y = 0.30.
        float elevationVisibilityRays = smoothstep(0.015F, 0.30F, sunDirection.y);
        float desertBoost = 1.0F;
        if (renderRays && FrameConfigCache.sunRaysBiomeAware && isCameraBiomeArid(minecraft)) {
            // The boost setting is clamped to 0..1, so desertBoost stays between 1.0 and 1.35.
            desertBoost += Mth.clamp(FrameConfigCache.sunRaysDesertBoost, 0.0F, 1.0F) * 0.35F;
        }

        Camera mainCamera = minecraft.gameRenderer.getMainCamera();
        Vector3f cameraLook = mainCamera.getLookVector();
        // A dot product of 0.995 or more with the look vector gives 1, and 0.72 or less gives 0.
        // The result raises glare and ray alpha when the camera faces the sun.
        float screenFacing = smoothstep(0.72F, 0.995F, Mth.clamp(cameraLook.dot(sunDirection), -1.0F, 1.0F));

        // Rotation only, with no translation, keeps the sun at a fixed distance from the camera
        // like the rest of the sky.
        SKY_STACK.setIdentity();
        SKY_STACK.mulPose(Axis.XP.rotationDegrees(mainCamera.getXRot()));
        SKY_STACK.mulPose(Axis.YP.rotationDegrees(mainCamera.getYRot() + 180.0F));
        Matrix4f matrix = SKY_STACK.last().pose();

        float centerX = sunDirection.x * SUN_DISTANCE;
        float centerY = sunDirection.y * SUN_DISTANCE;
        float centerZ = sunDirection.z * SUN_DISTANCE;

        // billboard plane axes around the sun position
        float rightX = sunDirection.y;
        float rightY = -sunDirection.x;
        float rightZ = 0.0F;
        float upX = 0.0F;
        float upY = 0.0F;
        float upZ = 1.0F;

        RenderSystem.enableBlend();
        // Colour is added onto what is already drawn (SRC_ALPHA, ONE), so overlapping glare, rays
        // and disc brighten each other. The alpha channel takes the source value.
        RenderSystem.blendFuncSeparate(
                GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE,
                GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ZERO
        );
        // With depth writes off, the sun does not hide anything drawn after it.
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();
        RenderSystem.setShader(GameRenderer::getPositionColorShader);
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);

        try {
            // In TRIANGLES mode every three addPlaneVertex calls form one triangle. No indices are
            // shared.
            BufferBuilder builder = Tesselator.getInstance().begin(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.POSITION_COLOR);

            if (renderSun && glareIntensity > 0.001F) {
                float glareRadius = sunSize * (1.0F + glareSize * 0.58F);
                // With intensity, visibility and weather all at 1, glare alpha goes from
                // round(0.16 × 255) = 41 facing away to 148 when facing the sun.
                int glareAlpha = alpha255(glareIntensity * elevationVisibility * weatherAwareness * (0.16F + screenFacing * 0.42F));
                addSoftDisc(builder, matrix, centerX, centerY, centerZ, rightX, rightY, rightZ, upX, upY, upZ, glareRadius, 255, 230, 165, glareAlpha);
            }

            if (renderRays && rayIntensity > 0.001F) {
                // round(8 × density) is kept within 1..8, for example a density of 0.5 gives 4
                // rays. Rays are drawn whenever they are enabled, even if density rounds to 0.
                int rayCount = Math.max(1, Math.min(RAY_COUNT, Math.round(RAY_COUNT * rayDensity)));
                float rayStrength = rayIntensity * elevationVisibilityRays * weatherAwareness * desertBoost * (0.30F + screenFacing * 0.70F);
                // Ray alpha is capped at 180 however strong the settings are.
                int rayAlpha = Math.min(180, alpha255(rayStrength * 0.47F));
                // Rays at alpha 4 or below are skipped entirely.
                if (rayAlpha > 4) {
                    float lengthBase = 60.0F * rayLength;
                    float widthBase = 8.0F * rayLength;
                    for (int ray = 0; ray < rayCount; ray++) {
                        // Spreads the chosen rays across the table, for example rayCount 3 picks
                        // bases 0, 2 and 5.
                        int base = (ray * RAY_COUNT) / rayCount;
                        float dx = RAY_COS[base];
                        float dy = RAY_SIN[base];
                        float length = lengthBase * RAY_LENGTH_MULTIPLIER[base];
                        float halfWidth = widthBase * RAY_WIDTH_MULTIPLIER[base] * 0.5F;
                        float tipX = dx * length;
                        float tipY = dy * length;
                        // (-dy, dx) is perpendicular to the ray, so the two tip corners sit
                        // halfWidth either side of the ray's end.
                        float sideX = -dy * halfWidth;
                        float sideY = dx * halfWidth;

                        // The centre is opaque and both tip corners have alpha 0, so each ray is a
                        // wedge that fades out toward its tip.
                        addPlaneVertex(builder, matrix, centerX, centerY, centerZ, rightX, rightY, rightZ, upX, upY, upZ, 0.0F, 0.0F, 255, 240, 205, rayAlpha);
                        addPlaneVertex(builder, matrix, centerX, centerY, centerZ, rightX, rightY, rightZ, upX, upY, upZ, tipX + sideX, tipY + sideY, 255, 214, 145, 0);
                        addPlaneVertex(builder, matrix, centerX, centerY, centerZ, rightX, rightY, rightZ, upX, upY, upZ, tipX - sideX, tipY - sideY, 255, 214, 145, 0);
                    }
                }
            }

            // Added last so the disc is drawn over the glare and rays from the same buffer.
            if (renderSun) {
                float sunFinalIntensity = elevationVisibility * weatherAwareness;
                // The base disc is capped at full alpha. An intensity of 1.5 gives 255 here plus
                // round(0.5 × 255) = 128 for the overbright disc.
                int sunAlpha = alpha255(Math.min(sunIntensity, 1.0F) * sunFinalIntensity);
                addSoftDisc(builder, matrix, centerX, centerY, centerZ, rightX, rightY, rightZ, upX, upY, upZ, sunSize, 255, 252, 214, sunAlpha);
                if (sunIntensity > 1.0F) {
                    int overbrightAlpha = alpha255((sunIntensity - 1.0F) * sunFinalIntensity);
                    addSoftDisc(builder, matrix, centerX, centerY, centerZ, rightX, rightY, rightZ, upX, upY, upZ, sunSize, 255, 248, 202, overbrightAlpha);
                }
            }

            MeshData mesh = builder.build();
            // build() gives null when no vertices were added, for example when every layer was
            // skipped.
            if (mesh != null) {
                BufferUploader.drawWithShader(mesh);
            }
        } finally {
            // Runs even if building or drawing throws, so later sky rendering gets depth writes,
            // culling and default blending back.
            RenderSystem.depthMask(true);
            RenderSystem.enableCull();
            RenderSystem.disableBlend();
            RenderSystem.defaultBlendFunc();
        }
    }

    private static void addSoftDisc(
            BufferBuilder builder,
            Matrix4f matrix,
            float centerX,
            float centerY,
            float centerZ,
            float rightX,
            float rightY,
            float rightZ,
            float upX,
            float upY,
            float upZ,
            float radius,
            int red,
            int green,
            int blue,
            int centerAlpha
    ) {
        // Zero alpha or zero radius would add only invisible triangles, so nothing is added.
        if (centerAlpha <= 0 || radius <= 0.0F) {
            return;
        }
        // A fan of 16 triangles with an opaque centre and a rim at alpha 0, which gives a disc
        // that fades toward its edge.
        for (int segment = 0; segment < SUN_SEGMENTS; segment++) {
            addPlaneVertex(builder, matrix, centerX, centerY, centerZ, rightX, rightY, rightZ, upX, upY, upZ, 0.0F, 0.0F, red, green, blue, centerAlpha);
            addPlaneVertex(builder, matrix, centerX, centerY, centerZ, rightX, rightY, rightZ, upX, upY, upZ, SUN_COS[segment] * radius, SUN_SIN[segment] * radius, red, green, blue, 0);
            addPlaneVertex(builder, matrix, centerX, centerY, centerZ, rightX, rightY, rightZ, upX, upY, upZ, SUN_COS[segment + 1] * radius, SUN_SIN[segment + 1] * radius, red, green, blue, 0);
        }
    }

    private static void addPlaneVertex(
            BufferBuilder builder,
            Matrix4f matrix,
            float centerX,
            float centerY,
            float centerZ,
            float rightX,
            float rightY,
            float rightZ,
            float upX,
            float upY,
            float upZ,
            float planeX,
            float planeY,
            int red,
            int green,
            int blue,
            int alpha
    ) {
        // Places the vertex at centre + right × planeX + up × planeY, transformed by the camera
        // rotation matrix.
        builder.addVertex(
                matrix,
                centerX + rightX * planeX + upX * planeY,
                centerY + rightY * planeX + upY * planeY,
                centerZ + rightZ * planeX + upZ * planeY
        ).setColor(red, green, blue, alpha);
    }

    private static boolean isCameraBiomeArid(net.minecraft.client.Minecraft minecraft) {
        ClientLevel level = minecraft.level;
        if (level == null || minecraft.player == null) {
            return false;
        }
        BlockPos cameraPos = minecraft.player.blockPosition();
        // Shifting by 2 gives the 4-block cell. The biome is sampled again only when this cell or
        // the level changes, when game time goes backwards, or after 20 ticks.
        int quartX = cameraPos.getX() >> 2;
        int quartZ = cameraPos.getZ() >> 2;
        long now = level.getGameTime();
        if (sampledBiomeLevel.get() != level
                || sampledBiomeQuartX != quartX
                || sampledBiomeQuartZ != quartZ
                || now < sampledBiomeTick
                || now - sampledBiomeTick >= 20L) {
            Biome biome = level.getBiome(cameraPos).value();
            Biome.ClimateSettings climate = biome.getModifiedClimateSettings();
            // A biome counts as arid only when it has no precipitation, its temperature is above
            // 0.80 and its downfall is below 0.25.
            sampledBiomeIsArid = !climate.hasPrecipitation() && climate.temperature() > 0.80F && climate.downfall() < 0.25F;
            sampledBiomeLevel = new WeakReference<>(level);
            sampledBiomeQuartX = quartX;
            sampledBiomeQuartZ = quartZ;
            sampledBiomeTick = now;
        }
        return sampledBiomeIsArid;
    }

    private static float smoothstep(float edge0, float edge1, float value) {
        float t = Mth.clamp((value - edge0) / (edge1 - edge0), 0.0F, 1.0F);
        // Hermite smoothstep: 0 at or below edge0, 1 at or above edge1, with a smooth curve
        // between.
        return t * t * (3.0F - 2.0F * t);
    }

    private static int alpha255(float value) {
        // Rounds and clamps, so 1.2 gives 255 and -0.1 gives 0.
        return Mth.clamp(Math.round(value * 255.0F), 0, 255);
    }

    /**
     * Clears the cached biome sample so the next render with rays takes a fresh one.
     */
    public static void cleanup() {
        sampledBiomeLevel.clear();
        sampledBiomeTick = Long.MIN_VALUE;
        sampledBiomeQuartX = Integer.MIN_VALUE;
        sampledBiomeQuartZ = Integer.MIN_VALUE;
        sampledBiomeIsArid = false;
    }
}
