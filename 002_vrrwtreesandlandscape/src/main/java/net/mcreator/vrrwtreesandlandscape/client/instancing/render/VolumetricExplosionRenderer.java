/*
 * Keeps a short list of explosion instances: spawnExplosion adds them, and render ages, culls and
 * draws them each frame. render drops entries older than the fixed duration and sets up additive
 * blending with no depth writes. It then puts every explosion in range into one triangle buffer
 * and draws it in a single call. renderExplosion turns an instance's age fraction into a radius,
 * fade and colours, and emits a flash core, a ring of fireball blobs and rising smoke puffs.
 * renderExplosionBlob builds each of these as a low-poly sphere. The enable flag is checked on
 * every spawn and every render, so turning it off hides existing explosions at once.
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
 * ============================================================================================
 * VOLUMETRIC EXPLOSION RENDERER
 * ============================================================================================
 * 
 * @brief Renders volumetric explosion effects
 *
 * Features:
 *   - Expanding volumetric "blobs" with fire/smoke colors
 *   - Flash phase (bright white/yellow initially)
 *   - Smoke phase with gray/dark colors
 *   - Fully configurable via config files
 *
 * Configuration:
 *   - enableVolumetricExplosions: Enable/disable the effect
 *   - explosionSize: Scale multiplier for explosion size
 *   - explosionIntensity: Alpha/brightness intensity
 * ============================================================================================
 */
public final class VolumetricExplosionRenderer {
    
    private static final Logger LOGGER = LoggerFactory.getLogger("VolumetricExplosionRenderer");
    
    private static int frameCount = 0;
    
    // Active explosions (position, age, size)
    private static final List<ExplosionInstance> activeExplosions = new ArrayList<>();
    
    // Explosion animation settings
    private static final float EXPLOSION_DURATION = 1.2f; // seconds
    /**
     * Fireball blob count per explosion. The flash (progress below 0.15) and the smoke (above 0.2)
     * never overlap, so at most 18 blobs are drawn at once (12 fireball plus 6 smoke). At 144
     * vertices per blob that is 2592 vertices per explosion.
     */
    private static final int BLOBS_PER_EXPLOSION = 12;
    
    private VolumetricExplosionRenderer() {
    }
    
    /**
     * Explosion instance data
     */
    private static class ExplosionInstance {
        /**
         * Absolute world position; render subtracts the camera position from it every frame.
         */
        final double x, y, z;
        final float size;
        /**
         * Wall-clock milliseconds from System.currentTimeMillis, so the animation advances in real
         * time, independent of game ticks.
         */
        final long spawnTime;
        final int seed;
        
        ExplosionInstance(double x, double y, double z, float size, long spawnTime) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.size = size;
            this.spawnTime = spawnTime;
            // Derived from position, so the same spot always gives the same blob layout. The
            // double remainder keeps its sign, giving a range of -999 to 999. For example, (10,
            // 64, 20) gives 310 + 1088 + 260 = 1658, so the seed is 658.
            this.seed = (int)((x * 31 + y * 17 + z * 13) % 1000);
        }
    }
    
    /**
     * Spawn a new volumetric explosion
     * 
     * @param x Position X
     * @param y Position Y
     * @param z Position Z
     * @param power Explosion power/size
     */
    public static void spawnExplosion(double x, double y, double z, float power) {
        // When the effect is disabled, spawn requests are dropped outright; nothing is queued for
        // later.
        if (!ClientConfig.safe(ClientConfig.ENABLE_VOLUMETRIC_EXPLOSIONS, true)) return;
        
        float sizeMult = (float) ClientConfig.safeDouble(ClientConfig.EXPLOSION_SIZE, 1.0);
        // For example, power 4 with a size multiplier of 1.5 gives size 6, which renderExplosion
        // uses as the world-unit radius scale.
        float size = power * sizeMult;
        
        activeExplosions.add(new ExplosionInstance(x, y, z, size, System.currentTimeMillis()));
        
        // Cap the number of active explosions, dropping the oldest
        if (activeExplosions.size() > 32) {
            // Entries are appended in spawn order, so index 0 is always the oldest and the list
            // never exceeds 32 entries.
            activeExplosions.remove(0);
        }
    }
    
    /**
     * Main render callback for volumetric explosions
     */
    public static void render(PoseStack poseStack, float partialTick) {
        // While disabled, nothing is drawn and expired entries are not pruned until the effect is
        // enabled again.
        if (!ClientConfig.safe(ClientConfig.ENABLE_VOLUMETRIC_EXPLOSIONS, true)) return;
        
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        
        frameCount++;
        long currentTime = System.currentTimeMillis();
        // Converted to milliseconds (1200) to match the spawnTime differences compared below.
        float duration = EXPLOSION_DURATION * 1000;
        
        // Remove expired explosions
        Iterator<ExplosionInstance> iter = activeExplosions.iterator();
        while (iter.hasNext()) {
            ExplosionInstance exp = iter.next();
            // The test is strictly greater, so an entry aged exactly 1200 ms survives one more
            // frame with progress 1.0.
            if (currentTime - exp.spawnTime > duration) {
                iter.remove();
            }
        }
        
        // Skips all GL state changes and buffer work when every explosion has expired.
        if (activeExplosions.isEmpty()) return;
        
        // Get config values
        float intensity = (float) ClientConfig.safeDouble(ClientConfig.EXPLOSION_INTENSITY, 1.0);
        int maxDist = ClientConfig.safeInt(ClientConfig.EFFECTS_MAX_DISTANCE, 48);
        
        // Get camera position
        Vec3 camPos = mc.gameRenderer.getMainCamera().getPosition();
        
        try {
            // Setup render state
            RenderSystem.enableBlend();
            // The colour channel uses SRC_ALPHA, ONE, so overlapping blobs add up and brighten
            // rather than cover each other. The alpha channel simply takes the source alpha.
            RenderSystem.blendFuncSeparate(
                GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE,
                GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ZERO
            );
            // Depth writes are off, so the translucent blobs never hide one another whatever their
            // draw order. The depth test stays on, so world geometry can still hide them.
            RenderSystem.depthMask(false);
            RenderSystem.enableDepthTest();
            // Culling is off so every triangle shows from both sides, whatever its vertex order.
            RenderSystem.disableCull();
            // Pushing both fog distances to the maximum float keeps fog from fading or tinting the
            // effect.
            RenderSystem.setShaderFogStart(Float.MAX_VALUE);
            RenderSystem.setShaderFogEnd(Float.MAX_VALUE);
            RenderSystem.setShader(GameRenderer::getPositionColorShader);
            RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
            
            // Begin unified buffer
            BufferBuilder buffer = Tesselator.getInstance().begin(
                VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.POSITION_COLOR
            );
            
            // Compared in squared form to avoid a square root per explosion.
            float maxDistSq = maxDist * maxDist;
            
            // Render each active explosion
            for (ExplosionInstance exp : activeExplosions) {
                // Distance check
                float dx = (float) (exp.x - camPos.x);
                // Offsets are relative to the camera, and all vertices are built in this
                // camera-relative space.
                float dy = (float) (exp.y - camPos.y);
                float dz = (float) (exp.z - camPos.z);
                float distSq = dx * dx + dy * dy + dz * dz;
                
                // The squared limit is multiplied by 4, so the cull radius is twice maxDist. For
                // example, maxDist 48 skips explosions beyond 96 blocks. There is no distance
                // fade.
                if (distSq > maxDistSq * 4) continue;
                
                // Calculate animation progress (0 = start, 1 = end)
                float age = (currentTime - exp.spawnTime) / 1000f;
                // Expired entries were removed above, so progress stays between 0 and 1.
                float progress = age / EXPLOSION_DURATION;
                
                // Render explosion at this position
                renderExplosion(buffer, dx, dy, dz, exp.size, progress, intensity, exp.seed);
            }
            
            // Draw all geometry
            MeshData meshData = buffer.build();
            // All explosions share this one draw call; the null check skips drawing when nothing
            // was emitted.
            if (meshData != null) {
                BufferUploader.drawWithShader(meshData);
            }
            
            // Restore state
            RenderSystem.depthMask(true);
            RenderSystem.enableCull();
            RenderSystem.disableBlend();
            // Restores the default blend function, replacing the additive one set above.
            RenderSystem.defaultBlendFunc();
            
        } catch (Exception e) {
            // Any failure during setup or drawing is logged, and the frame goes on without the
            // effect.
            LOGGER.error("[Explosion] Error rendering volumetric explosions", e);
        }
    }
    
    /**
     * Render a single explosion at relative position
     */
    private static void renderExplosion(BufferBuilder buffer, float cx, float cy, float cz,
                                        float size, float progress, float intensity, int seed) {
        
        // Expansion curve (fast expansion, then stabilize)
        float expandPhase = Math.min(progress * 3f, 1f);
        // expandPhase saturates at progress 1/3 (400 ms), growing the radius from 0.3·size to
        // size. fadePhase stays 0 until progress 0.3, then rises linearly to 1 at progress 1.0.
        // For example, progress 0.65 gives a fadePhase of 0.5 and an alphaBase of 0.75·intensity.
        float fadePhase = Math.max(0, (progress - 0.3f) / 0.7f);
        
        // Current explosion radius
        float currentRadius = size * (0.3f + expandPhase * 0.7f);
        
        // Fade out alpha
        float alphaBase = intensity * (1f - fadePhase * fadePhase);
        
        // Initial flash (bright white core)
        if (progress < 0.15f) {
            // The flash lasts the first 15% of the animation (180 ms). Its size shrinks from
            // 0.5·size to 0.35·size while its alpha falls from 255·intensity to 0.
            float flashProgress = progress / 0.15f;
            float flashSize = size * 0.5f * (1f - flashProgress * 0.3f);
            int flashAlpha = (int)(255 * (1f - flashProgress) * intensity);
            
            // White-yellow flash core
            renderExplosionBlob(buffer, cx, cy, cz, flashSize, 
                               255, 255, 220, flashAlpha);
        }
        
        // Main fireball blobs
        for (int i = 0; i < BLOBS_PER_EXPLOSION; i++) {
            // Deterministic random offset based on position
            float phi = seed * 0.1f + i * 2.399f; // golden angle
            // phi steps by 2.399 rad (the golden angle) so blobs spread evenly around the centre,
            // and theta steps by 1.618π. The seed offsets both, so explosions at different spots
            // get different layouts.
            float theta = (seed * 0.07f + i * 1.618f) * (float)Math.PI;
            
            float sinTheta = Mth.sin(theta);
            float cosTheta = Mth.cos(theta);
            float sinPhi = Mth.sin(phi);
            float cosPhi = Mth.cos(phi);
            
            // Offset blob from center
            float blobDist = currentRadius * (0.6f + 0.4f * ((i * 7 + seed) % 10) / 10f);
            // For a non-negative seed, ((i*7+seed)%10) runs from 0 to 9, putting blobDist between
            // 0.6 and 0.96 of currentRadius. For example, seed 658 and i=1 give 665%10 = 5, so
            // blobDist is 0.8·currentRadius.
            float blobX = cx + sinTheta * cosPhi * blobDist;
            // Scaling the vertical offset by 0.8 flattens the fireball slightly.
            float blobY = cy + cosTheta * blobDist * 0.8f; // Squash vertically
            float blobZ = cz + sinTheta * sinPhi * blobDist;
            
            // Blob size shrinks over time
            float blobSize = size * 0.25f * (1f - progress * 0.5f);
            // The base size shrinks from 0.25·size to 0.125·size over the animation. The
            // seed-driven factor then scales it by 0.7 to 0.97 for a non-negative seed.
            blobSize *= (0.7f + 0.3f * ((i * 13 + seed) % 10) / 10f); // Size variation
            
            // Color transition: white/yellow -> orange -> red -> dark
            // Progress 0-0.3: white/yellow (255, 255, 200) -> (255, 200, 50)
            // Progress 0.3-0.6: orange (255, 120, 20)
            // Progress 0.6-1.0: red/dark (155, 60, 50)
            int r, g, b, a;
            // Used only for alpha: later blobs in the loop are fainter.
            float heightRatio = (float)i / BLOBS_PER_EXPLOSION;
            
            // The three colour segments meet at shared endpoints, (255,200,50) at progress 0.3 and
            // (255,120,20) at progress 0.6, so the colour never jumps.
            if (progress < 0.3f) {
                float blend = progress / 0.3f;
                r = 255;
                g = (int)(255 - 55 * blend);
                b = (int)(200 - 150 * blend);
            } else if (progress < 0.6f) {
                float blend = (progress - 0.3f) / 0.3f;
                r = 255;
                g = (int)(200 - 80 * blend);
                b = (int)(50 - 30 * blend);
            } else {
                float blend = (progress - 0.6f) / 0.4f;
                r = (int)(255 - 100 * blend);
                g = (int)(120 - 60 * blend);
                // Blue rises from 20 to 50 while red falls to 155, ending the animation at
                // (155,60,50).
                b = (int)(20 + 30 * blend);
            }
            
            // Alpha: blobs with a higher index are more transparent
            a = (int)(alphaBase * 200 * (0.5f + 0.5f * (1f - heightRatio)));
            // Alpha runs from 200·alphaBase for i=0 to about 108·alphaBase for i=11. The clamp
            // holds it within 0..240 even when intensity is above 1.
            a = Mth.clamp(a, 0, 240);
            
            renderExplosionBlob(buffer, blobX, blobY, blobZ, blobSize, r, g, b, a);
        }
        
        // Smoke rings (for later phases)
        if (progress > 0.2f) {
            // Smoke starts after 20% of the animation (240 ms), and smokeProgress rescales the
            // rest to 0..1.
            float smokeProgress = (progress - 0.2f) / 0.8f;
            int smokeBlobs = 6;
            
            for (int i = 0; i < smokeBlobs; i++) {
                // The six puffs sit 60° apart, and the seed rotates the whole ring per explosion.
                float angle = seed * 0.13f + i * (float)Math.PI * 2 / smokeBlobs;
                float riseY = smokeProgress * size * 1.5f;
                float spreadRadius = size * 0.3f * smokeProgress;
                
                float smokeX = cx + Mth.cos(angle) * spreadRadius;
                float smokeY = cy + riseY;
                float smokeZ = cz + Mth.sin(angle) * spreadRadius;
                
                float smokeSize = size * 0.2f * (0.5f + smokeProgress * 0.5f);
                
                // Gray smoke color
                int gray = 60 + (int)(smokeProgress * 40);
                // Over the smoke phase, grey lightens from 60 to 100 while alpha falls from
                // 100·intensity to 30·intensity.
                int smokeAlpha = (int)(100 * (1f - smokeProgress * 0.7f) * intensity);
                
                renderExplosionBlob(buffer, smokeX, smokeY, smokeZ, smokeSize, 
                                   gray, gray, gray, smokeAlpha);
            }
        }
    }
    
    /**
     * Render a single blob for explosion
     */
    private static void renderExplosionBlob(BufferBuilder buffer, float cx, float cy, float cz,
                                            float radius, int r, int g, int b, int a) {
        // A 6×4 grid of quads makes 48 triangles, or 144 vertices per blob.
        int segs = 6;
        int vSegs = 4;
        
        for (int i = 0; i < segs; i++) {
            float theta0 = (float) i / segs * (float) Math.PI * 2f;
            float theta1 = (float) (i + 1) / segs * (float) Math.PI * 2f;
            
            for (int j = 0; j < vSegs; j++) {
                // phi runs from -π/2 to π/2, pole to pole. The bands touching the poles have a
                // zero cosine, so one edge collapses to a point there.
                float phi0 = (float) j / vSegs * (float) Math.PI - (float) Math.PI / 2f;
                float phi1 = (float) (j + 1) / vSegs * (float) Math.PI - (float) Math.PI / 2f;
                
                float cos0 = Mth.cos(theta0), sin0 = Mth.sin(theta0);
                float cos1 = Mth.cos(theta1), sin1 = Mth.sin(theta1);
                float cphi0 = Mth.cos(phi0), sphi0 = Mth.sin(phi0);
                float cphi1 = Mth.cos(phi1), sphi1 = Mth.sin(phi1);
                
                float x00 = cx + radius * cphi0 * cos0;
                float y00 = cy + radius * sphi0;
                float z00 = cz + radius * cphi0 * sin0;
                
                float x10 = cx + radius * cphi0 * cos1;
                float y10 = cy + radius * sphi0;
                float z10 = cz + radius * cphi0 * sin1;
                
                float x01 = cx + radius * cphi1 * cos0;
                float y01 = cy + radius * sphi1;
                float z01 = cz + radius * cphi1 * sin0;
                
                float x11 = cx + radius * cphi1 * cos1;
                float y11 = cy + radius * sphi1;
                float z11 = cz + radius * cphi1 * sin1;
                
                // The buffer is in TRIANGLES mode, so each quad is emitted as two triangles
                // sharing x10 and x01, all in one flat colour.
                buffer.addVertex(x00, y00, z00).setColor(r, g, b, a);
                buffer.addVertex(x10, y10, z10).setColor(r, g, b, a);
                buffer.addVertex(x01, y01, z01).setColor(r, g, b, a);
                buffer.addVertex(x10, y10, z10).setColor(r, g, b, a);
                buffer.addVertex(x11, y11, z11).setColor(r, g, b, a);
                buffer.addVertex(x01, y01, z01).setColor(r, g, b, a);
            }
        }
    }
}
