/*
 * Draws short-lived explosion effects as translucent low-poly sphere blobs. `spawnExplosion`
 * appends an instance, scaled by config, to a shared list of at most 32 entries. Each `render`
 * drops instances older than 1.2 s and culls distant ones. The rest go into one triangle buffer as
 * a flash, 12 fireball blobs and 6 smoke blobs each, all drawn in one call with additive blending.
 * GL blend, depth, cull and fog state is restored afterwards.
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

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.mcreator.vrrwtreesandlandscape.client.instancing.config.ClientConfig;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Renders volumetric explosions as clusters of translucent sphere blobs
 * with gradient colors.
 */
public final class VolumetricExplosionRenderer {
    private static final Logger LOGGER = LoggerFactory.getLogger("VolumetricExplosionRenderer");

    /**
     * Kept in spawn order, so index 0 is always the oldest instance.
     */
    private static final List<ExplosionInstance> activeExplosions = new ArrayList<>();
    private static final float EXPLOSION_DURATION = 1.2f;
    private static final int BLOBS_PER_EXPLOSION = 12;

    private VolumetricExplosionRenderer() {}

    public static void spawnExplosion(double x, double y, double z, float size) {
        if (!ClientConfig.safe(ClientConfig.ENABLE_VOLUMETRIC_EXPLOSIONS, true)) return;
        float sizeMult = (float) ClientConfig.safeDouble(ClientConfig.EXPLOSION_SIZE, 1.0);
        // The config size multiplier is applied at spawn, so changing it later does not resize
        // explosions already in the list.
        activeExplosions.add(new ExplosionInstance(x, y, z, size * sizeMult, System.currentTimeMillis()));
        // Past 32 entries the oldest is dropped first.
        if (activeExplosions.size() > 32) activeExplosions.remove(0);
    }

    public static void render(PoseStack poseStack, float partialTick) {
        if (!ClientConfig.safe(ClientConfig.ENABLE_VOLUMETRIC_EXPLOSIONS, true)) return;

        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;

        long currentTime = System.currentTimeMillis();
        long maxAge = (long) (EXPLOSION_DURATION * 1000);
        Iterator<ExplosionInstance> iter = activeExplosions.iterator();
        while (iter.hasNext()) if (currentTime - iter.next().spawnTime > maxAge) iter.remove();
        if (activeExplosions.isEmpty()) return;

        float intensity = (float) ClientConfig.safeDouble(ClientConfig.EXPLOSION_INTENSITY, 1.0);
        int maxDist = ClientConfig.safeInt(ClientConfig.EFFECTS_MAX_DISTANCE, 48);

        Vec3 camPos = mc.gameRenderer.getMainCamera().getPosition();
        // The fog range is saved here so the finally block can put back the caller's values.
        float previousFogStart = RenderSystem.getShaderFogStart();
        float previousFogEnd = RenderSystem.getShaderFogEnd();

        try {
            RenderSystem.enableBlend();
            // Color is added on top of the scene (SRC_ALPHA, ONE), so overlapping blobs brighten
            // and their draw order does not matter; the destination alpha becomes the source
            // alpha.
            RenderSystem.blendFuncSeparate(
                GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE,
                GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ZERO);
            // Blobs are depth-tested against the world but write no depth, so they never hide each
            // other.
            RenderSystem.depthMask(false);
            RenderSystem.enableDepthTest();
            RenderSystem.disableCull();
            // Pushing both fog bounds to Float.MAX_VALUE keeps the blobs from being fogged.
            RenderSystem.setShaderFogStart(Float.MAX_VALUE);
            RenderSystem.setShaderFogEnd(Float.MAX_VALUE);
            RenderSystem.setShader(GameRenderer::getPositionColorShader);
            RenderSystem.setShaderColor(1f, 1f, 1f, 1f);

            // One buffer collects the blobs of every explosion, so the whole frame needs a single
            // draw.
            BufferBuilder buffer = Tesselator.getInstance().begin(
                VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.POSITION_COLOR);

            float maxDistSq = maxDist * maxDist;
            for (ExplosionInstance explosion : activeExplosions) {
                // Vertices are relative to the camera, which keeps the float coordinates small far
                // from the origin.
                float dx = (float) (explosion.x - camPos.x);
                float dy = (float) (explosion.y - camPos.y);
                float dz = (float) (explosion.z - camPos.z);
                float distSq = dx * dx + dy * dy + dz * dz;
                // The cutoff is twice the configured distance, because 4*maxDistSq equals
                // (2*maxDist)²; the default 48 culls beyond 96 blocks.
                if (distSq > maxDistSq * 4) continue;

                float age = (currentTime - explosion.spawnTime) / 1000f;
                float progress = age / EXPLOSION_DURATION;
                renderExplosion(buffer, dx, dy, dz, explosion.size, progress, intensity, explosion.seed);
            }

            // Drawing is skipped when `build` returns null, as happens when every explosion was
            // culled.
            MeshData meshData = buffer.build();
            if (meshData != null) BufferUploader.drawWithShader(meshData);

        } catch (Exception e) {
            LOGGER.error("[Explosion] Error rendering volumetric explosions", e);
        } finally {
            // Depth writes, culling and blending go back to defaults, and fog to its saved values,
            // even when rendering threw.
            RenderSystem.depthMask(true);
            RenderSystem.enableCull();
            RenderSystem.disableBlend();
            RenderSystem.defaultBlendFunc();
            RenderSystem.setShaderFogStart(previousFogStart);
            RenderSystem.setShaderFogEnd(previousFogEnd);
        }
    }

    private static void renderExplosion(BufferBuilder buffer, float cx, float cy, float cz,
                                         float size, float progress, float intensity, int seed) {
        // `expandPhase` reaches 1 at progress 1/3. `fadePhase` stays 0 until 0.3 and then rises
        // linearly to 1. For example, progress 0.65 gives radius = size and alphaBase =
        // intensity*(1-0.25) = 0.75*intensity.
        float expandPhase = Math.min(progress * 3f, 1f);
        float fadePhase = Math.max(0, (progress - 0.3f) / 0.7f);

        float currentRadius = size * (0.3f + expandPhase * 0.7f);
        float alphaBase = intensity * (1f - fadePhase * fadePhase);

        // --- Central flash (first 15% of the lifetime) ---
        if (progress < 0.15f) {
            float flashProgress = progress / 0.15f;
            float flashSize = size * 0.5f * (1f - flashProgress * 0.3f);
            // The flash is a pale yellow blob that fades from full alpha to 0 and shrinks to 70%
            // of half the size.
            int flashAlpha = (int) (255 * (1f - flashProgress) * intensity);
            renderExplosionBlob(buffer, cx, cy, cz, flashSize, 255, 255, 220, flashAlpha);
        }

        // --- Main fireball: expanding particle cloud ---
        for (int i = 0; i < BLOBS_PER_EXPLOSION; i++) {
            // Deterministic pseudo-random position on sphere
            float phi = seed * 0.1f + i * 2.399f; // golden angle
            // Angles depend only on seed and index, so every blob keeps its place from frame to
            // frame instead of flickering.
            float theta = (seed * 0.07f + i * 1.618f) * (float) Math.PI;
            float sinTheta = Mth.sin(theta);
            float cosTheta = Mth.cos(theta);
            float sinPhi = Mth.sin(phi);
            float cosPhi = Mth.cos(phi);

            // The remainder (i*7+seed)%10 is 0..9 for a non-negative seed, putting blobs at
            // 0.6..0.96 of the radius. A negative seed can give remainders down to -9, which puts
            // the blob as close as 0.24.
            float blobDist = currentRadius * (0.6f + 0.4f * ((i * 7 + seed) % 10) / 10f);
            float blobX = cx + sinTheta * cosPhi * blobDist;
            float blobY = cy + cosTheta * blobDist * 0.8f; // slightly flattened
            float blobZ = cz + sinTheta * sinPhi * blobDist;

            // Blob size falls to half by the end of the lifetime. It is then scaled by 0.7..0.97
            // using a second seed-based remainder.
            float blobSize = size * 0.25f * (1f - progress * 0.5f);
            blobSize *= 0.7f + 0.3f * ((i * 13 + seed) % 10) / 10f;

            // Color gradient based on progress
            float heightRatio = (float) i / BLOBS_PER_EXPLOSION;
            int r, g, b;
            // The three color bands meet at their edges: (255,200,50) at 0.3, (255,120,20) at 0.6
            // and (155,60,50) at the end.
            if (progress < 0.3f) {
                // Early: white-hot core transitioning to orange
                float t = progress / 0.3f;
                r = 255;
                g = (int) (255 - t * 55);
                b = (int) (200 - t * 150);
            } else if (progress < 0.6f) {
                // Mid: orange to deep orange/red
                float t = (progress - 0.3f) / 0.3f;
                r = 255;
                g = (int) (200 - t * 80);
                b = (int) (50 - t * 30);
            } else {
                // Late: red fading to dark smoke
                float t = (progress - 0.6f) / 0.4f;
                r = (int) (255 - t * 100);
                g = (int) (120 - t * 60);
                b = (int) (20 + t * 30);
            }

            // Lower-index blobs are more opaque
            int alpha = (int) (alphaBase * 200 * (0.5f + 0.5f * (1f - heightRatio)));
            alpha = Mth.clamp(alpha, 0, 240);

            renderExplosionBlob(buffer, blobX, blobY, blobZ, blobSize, r, g, b, alpha);
        }

        // --- Smoke/glow halo (rises and spreads outward) ---
        if (progress > 0.2f) {
            // Smoke starts after 20% of the lifetime; the ring of six blobs rises 1.5×size and
            // spreads to 0.3×size by the end.
            float smokeProgress = (progress - 0.2f) / 0.8f;
            int smokeBlobs = 6;
            for (int i = 0; i < smokeBlobs; i++) {
                float angle = seed * 0.13f + i * (float) Math.PI * 2 / smokeBlobs;
                float riseY = smokeProgress * size * 1.5f;
                float spreadRadius = size * 0.3f * smokeProgress;

                float smokeX = cx + Mth.cos(angle) * spreadRadius;
                float smokeY = cy + riseY;
                float smokeZ = cz + Mth.sin(angle) * spreadRadius;
                float smokeSize = size * 0.2f * (0.5f + smokeProgress * 0.5f);

                // The gray level goes from 60 to 100, while alpha falls from 100 to 30 times the
                // intensity.
                int gray = 60 + (int) (smokeProgress * 40);
                int smokeAlpha = (int) (100 * (1f - smokeProgress * 0.7f) * intensity);

                renderExplosionBlob(buffer, smokeX, smokeY, smokeZ, smokeSize, gray, gray, gray, smokeAlpha);
            }
        }
    }

    private static void renderExplosionBlob(BufferBuilder buffer,
                                             float cx, float cy, float cz,
                                             float radius,
                                             int r, int g, int b, int a) {
        // Each blob is a 6×4 latitude-longitude sphere, which is 24 quads or 144 vertices. An
        // explosion emits at most 19 blobs.
        int segs = 6;
        int vSegs = 4;
        for (int i = 0; i < segs; i++) {
            float theta0 = (float) i / segs * (float) Math.PI * 2;
            float theta1 = (float) (i + 1) / segs * (float) Math.PI * 2;
            for (int j = 0; j < vSegs; j++) {
                // `phi` runs from -π/2 to π/2, so the first and last rings touch the poles and
                // those quads collapse into thin triangles.
                float phi0 = ((float) j / vSegs * (float) Math.PI) - (float) Math.PI / 2;
                float phi1 = ((float) (j + 1) / vSegs * (float) Math.PI) - (float) Math.PI / 2;

                float cosT0 = Mth.cos(theta0), sinT0 = Mth.sin(theta0);
                float cosT1 = Mth.cos(theta1), sinT1 = Mth.sin(theta1);
                float cosP0 = Mth.cos(phi0), sinP0 = Mth.sin(phi0);
                float cosP1 = Mth.cos(phi1), sinP1 = Mth.sin(phi1);

                float x00 = cx + radius * cosP0 * cosT0, y00 = cy + radius * sinP0, z00 = cz + radius * cosP0 * sinT0;
                float x10 = cx + radius * cosP0 * cosT1, y10 = cy + radius * sinP0, z10 = cz + radius * cosP0 * sinT1;
                float x01 = cx + radius * cosP1 * cosT0, y01 = cy + radius * sinP1, z01 = cz + radius * cosP1 * sinT0;
                float x11 = cx + radius * cosP1 * cosT1, y11 = cy + radius * sinP1, z11 = cz + radius * cosP1 * sinT1;

                // Each quad is split into two triangles sharing the x10–x01 diagonal; culling is
                // off during the draw, so the winding order has no effect.
                buffer.addVertex(x00, y00, z00).setColor(r, g, b, a);
                buffer.addVertex(x10, y10, z10).setColor(r, g, b, a);
                buffer.addVertex(x01, y01, z01).setColor(r, g, b, a);
                buffer.addVertex(x10, y10, z10).setColor(r, g, b, a);
                buffer.addVertex(x11, y11, z11).setColor(r, g, b, a);
                buffer.addVertex(x01, y01, z01).setColor(r, g, b, a);
            }
        }
    }

    public static void cleanup() {
        activeExplosions.clear();
    }

    private static class ExplosionInstance {
        final double x, y, z;
        final float size;
        final long spawnTime;
        final int seed;
        ExplosionInstance(double x, double y, double z, float size, long time) {
            this.x = x; this.y = y; this.z = z; this.size = size;
            this.spawnTime = time;
            // The seed lies strictly between -1000 and 1000 and comes only from the position, so
            // two explosions at the same spot share one blob pattern.
            this.seed = (int) ((x * 31 + y * 17 + z * 13) % 1000);
        }
    }
}
