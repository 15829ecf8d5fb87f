/*
 * Draws leaning translucent light columns, each with a glowing disc at its base, as one additive
 * triangle batch per call. render exits early when the feature is off, there is no level or
 * player, it is not daytime, the sun is low, intensity is near zero or rain is heavy. It then
 * rebuilds the static shaft cache if needed and turns each cached shaft into camera-relative cone
 * and spot triangles, faded by horizontal distance. findLightShaftPositions fills that cache by
 * randomly sampling surface columns around the camera and can reject columns with
 * isBlockedByTerrain. The cache, timers and frame counter are plain static fields with no locking.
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
import java.util.List;
import java.util.Random;

import net.mcreator.vrrwtreesandlandscape.client.instancing.config.ClientConfig;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Volumetric light shafts (god rays) drawn as translucent cones along the sun direction,
 * each with a bright spot on the ground at its base.
 */
public final class LightShaftRenderer
{
    private static final Logger LOGGER = LoggerFactory.getLogger("LightShaftRenderer");

    // Number of segments for cross-section of cone
    private static final int CONE_SEGMENTS = 12;

    /**
     * Incremented on every call that gets past the config and level checks, including calls that
     * return early afterwards. Its only use is to limit the log line to the calls where it equals
     * 1 modulo 600.
     */
    private static int frameCount = 0;
    /**
     * Holds absolute world ground positions, so moving the camera between rebuilds does not move
     * the shafts. It is cleared and refilled in place by findLightShaftPositions.
     */
    private static List<ShaftInstance> cachedShafts = new ArrayList<>();
    private static long lastCacheTime = 0;
    private static final long CACHE_DURATION_MS = 800;
    /**
     * The game time divided by 40 from the last rebuild, so it changes once every 40 ticks.
     */
    private static long lastSeed = 0;

    private LightShaftRenderer() {}
    
    public static void render(PoseStack poseStack, Matrix4f projectionMatrix, float partialTick)
    {
        if (!ClientConfig.safe(ClientConfig.ENABLE_LIGHT_SHAFTS, true))
            return;
            
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null)
            return;
            
        frameCount++;
        
        // Check time of day - only show during day
        if (!SunShadowSystem.isDaytime())
            return;
            
        Vector3f sunDir = SunShadowSystem.getSunDirection();
        // Besides hiding shafts when the sun is low, this keeps sunDir.y well away from zero.
        // addConeLightShaft divides by it, and at y = 0.15 a horizontal component near 1 already
        // moves the cone top by about 6.6 times its height.
        if (sunDir.y < 0.15f)
            return;
            
        // Get intensity settings
        float intensity = (float) ClientConfig.safeDouble(ClientConfig.LIGHT_SHAFTS_INTENSITY, 0.5);
        if (intensity < 0.01f) 
            return;
            
        // Check weather - reduce during rain
        float rain = mc.level.getRainLevel(partialTick);
        if (rain > 0.7f) 
            return;
        // Below the 0.7 cutoff, rain dims the shafts linearly. For example, rain 0.5 gives
        // intensity × 0.65, and rain 0.7 gives × 0.51.
        intensity *= (1.0f - rain * 0.7f);
        
        // Get config
        float density = (float) ClientConfig.safeDouble(ClientConfig.LIGHT_SHAFTS_DENSITY, 0.5);
        float shaftRadius = (float) ClientConfig.safeDouble(ClientConfig.LIGHT_SHAFTS_RADIUS, 3.0);
        float shaftLength = (float) ClientConfig.safeDouble(ClientConfig.LIGHT_SHAFTS_LENGTH, 32.0);
        int maxShafts = ClientConfig.safeInt(ClientConfig.LIGHT_SHAFTS_MAX_COUNT, 12);
        boolean terrainOcclusion = ClientConfig.safe(ClientConfig.LIGHT_SHAFTS_TERRAIN_OCCLUSION, true);
        
        Vec3 camPos = mc.gameRenderer.getMainCamera().getPosition();
        
        // Cache validation
        long currentTime = System.currentTimeMillis();
        // Uses the same 40-tick bucket that seeds the Random in findLightShaftPositions, so
        // rebuilds within one bucket draw the same offset sequence around the current camera
        // position.
        long seed = mc.level.getGameTime() / 40;
        // A search that finds no valid column leaves the cache empty, so the next call searches
        // again at once instead of waiting 800 ms.
        if (cachedShafts.isEmpty() || currentTime - lastCacheTime > CACHE_DURATION_MS || seed != lastSeed)
        {
            findLightShaftPositions(mc, camPos, sunDir, density, maxShafts, shaftLength, terrainOcclusion);
            lastCacheTime = currentTime;
            lastSeed = seed;
        }
        
        if (cachedShafts.isEmpty()) 
            return;
        
        try
        {
            // Additive blending for color
            RenderSystem.enableBlend();
            // Colour is added as src × alpha + dst, which brightens what is behind. The alpha
            // channel takes the source alpha unchanged (ONE, ZERO).
            RenderSystem.blendFuncSeparate(
                GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE,
                GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ZERO
            );
            // Depth writes are off so overlapping translucent shafts do not hide each other. Depth
            // testing stays on so terrain in front still hides them.
            RenderSystem.depthMask(false);
            RenderSystem.enableDepthTest();
            // Culling is disabled so both faces of each cone and spot show, whether the camera is
            // outside or inside a column.
            RenderSystem.disableCull();
            // Fog start and end are pushed to Float.MAX_VALUE so fog does not tint or hide the
            // shafts.
            RenderSystem.setShaderFogStart(Float.MAX_VALUE);
            RenderSystem.setShaderFogEnd(Float.MAX_VALUE);
            
            RenderSystem.setShader(GameRenderer::getPositionColorShader);
            RenderSystem.setShaderColor(1.0f, 1.0f, 1.0f, 1.0f);
            
            BufferBuilder buffer = Tesselator.getInstance().begin(
                VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.POSITION_COLOR);
            
            // Vertices are given relative to the camera, and addVertex multiplies each one by this
            // pose matrix.
            Matrix4f viewMatrix = poseStack.last().pose();
            
            float gameTime = (mc.level.getGameTime() + partialTick) * 0.015f;
            int shaftCount = 0;
            
            for (ShaftInstance shaft : cachedShafts)
            {
                // Calculate relative position for this specific shaft
                float relX = (float)(shaft.groundX - camPos.x);
                float relY = (float)(shaft.groundY - camPos.y);
                float relZ = (float)(shaft.groundZ - camPos.z);

                // Fade based on distance
                float distSq = relX * relX + relZ * relZ;
                float maxDist = 64.0f;
                // Only horizontal distance is checked here. Height difference never culls a shaft.
                if (distSq > maxDist * maxDist) continue;

                // This is a quadratic falloff. For example, at 32 blocks the fade is 1 − 0.5 =
                // 0.5, which squares to 0.25, and at 64 blocks it reaches 0.
                float fade = 1.0f - (float)Math.sqrt(distSq) / maxDist;
                fade = fade * fade;

                // Animation
                float flicker = 0.9f + 0.1f * (float)Math.sin(gameTime * 2.0f + shaft.phase);
                // For example, with intensity 0.5, fade 1, flicker 1 and strength 1, alpha is 40.
                // The cap of 140 only takes effect when intensity × strength × fade × flicker
                // exceeds 1.75.
                int alpha = (int)(intensity * fade * flicker * shaft.strength * 80);
                alpha = Math.min(140, alpha);

                if (alpha < 8) continue;

                float effectiveRadius = shaftRadius * shaft.sizeMult;
                float effectiveLength = shaftLength * shaft.lengthMult;

                // Add cone-shaped light column
                addConeLightShaft(buffer, viewMatrix, relX, relY, relZ, sunDir,
                    effectiveLength, effectiveRadius, alpha, gameTime + shaft.phase);

                // Add ground spot (bright circle at base)
                addGroundSpot(buffer, viewMatrix, relX, relY, relZ, effectiveRadius * 0.8f, alpha);

                shaftCount++;
            }
            
            // The build result is checked for null before drawing, since every shaft may have been
            // culled or skipped without adding vertices.
            MeshData meshData = buffer.build();
            if (meshData != null)
                BufferUploader.drawWithShader(meshData);
                
            if (frameCount % 600 == 1)
                LOGGER.info("[LightShafts] Rendered {} shafts, intensity={}", shaftCount, String.format("%.2f", intensity));
                
            // These calls undo the depth-mask, culling and blend changes made above. They run only
            // when no exception was thrown.
            RenderSystem.depthMask(true);
            RenderSystem.enableCull();
            RenderSystem.disableBlend();
            RenderSystem.defaultBlendFunc();
        }
        catch (Exception ex)
        {
            LOGGER.error("[LightShafts] Error rendering light shafts", ex);
        }
    }
    
    /**
     * Clears the cache and refills it with up to targetShafts shafts. For example, density 0.5 and
     * maxShafts 12 give a search radius of 28 blocks and 6 target shafts, with at most 30 random
     * attempts. The target is never below 3, even when density is 0.
     */
    private static void findLightShaftPositions(Minecraft mc, Vec3 camPos, Vector3f sunDir,
                                                 float density, int maxShafts, float shaftLength, boolean terrainOcclusion)
    {
        cachedShafts.clear();
        
        int searchRadius = (int)(24 * density) + 16;
        int targetShafts = (int)(maxShafts * density);
        targetShafts = Math.max(3, targetShafts);
        
        Random rand = new Random(mc.level.getGameTime() / 40);
        
        Level level = mc.level;
        // The (int) cast truncates toward zero, which differs from floor for negative coordinates.
        int playerX = (int) camPos.x;
        int playerY = (int) camPos.y;
        int playerZ = (int) camPos.z;
        
        // Sun direction for terrain occlusion check
        float sunDirXZ = (float) Math.sqrt(sunDir.x * sunDir.x + sunDir.z * sunDir.z);
        
        for (int attempt = 0; attempt < targetShafts * 5 && cachedShafts.size() < targetShafts; attempt++)
        {
            // Each offset is uniform over [-searchRadius, searchRadius].
            int dx = rand.nextInt(searchRadius * 2 + 1) - searchRadius;
            int dz = rand.nextInt(searchRadius * 2 + 1) - searchRadius;
            
            int x = playerX + dx;
            int z = playerZ + dz;
            
            // Find ground
            int surfaceY = level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z);
            // Columns whose surface is more than 20 blocks below or 40 blocks above the camera are
            // skipped.
            if (surfaceY < playerY - 20 || surfaceY > playerY + 40)
                continue;
            
            // Check sky visibility
            BlockPos groundPos = new BlockPos(x, surfaceY, z);
            // Sky light is read in the air block above the surface. Anything below 12 counts as
            // covered.
            int skyLight = level.getBrightness(LightLayer.SKY, groundPos.above());
            
            if (skyLight < 12)
                continue;
            
            // Optional: Check if terrain blocks the sun ray
            if (terrainOcclusion)
            {
                if (isBlockedByTerrain(level, x, surfaceY, z, sunDir, shaftLength, sunDirXZ))
                    continue;
            }
            
            // A sky light of 12 to 15 maps to a strength of 0.8 to 1.0.
            float strength = skyLight / 15.0f;
            float phase = rand.nextFloat() * (float) Math.PI * 2.0f;
            // sizeMult falls in [0.6, 1.4) and lengthMult in [0.7, 1.2).
            float sizeMult = 0.6f + rand.nextFloat() * 0.8f;
            float lengthMult = 0.7f + rand.nextFloat() * 0.5f;

            // Adding 0.5 centres the shaft on the block, and adding 0.05 lifts it slightly above
            // the surface.
            cachedShafts.add(new ShaftInstance(x + 0.5, surfaceY + 0.05, z + 0.5, strength, phase, sizeMult, lengthMult));
        }
    }
    
    /**
     * Walks toward the sun in steps that each rise 4 blocks, taking shaftLength / 4 steps but no
     * more than 12. The shaft is blocked if any sampled column's heightmap is more than 2 blocks
     * above the sample point. For example, a length of 32 gives 8 samples up to 32 blocks up. The
     * ground column itself is never sampled. render already returns when sunDir.y is below 0.15,
     * so the early exit at 0.1 is not reached from there.
     */
    private static boolean isBlockedByTerrain(Level level, int groundX, int groundY, int groundZ, 
                                               Vector3f sunDir, float shaftLength, float sunDirXZ)
    {
        if (sunDir.y < 0.1f) return true;
        
        // Step along the sun ray and check for blocking terrain
        float stepSize = 4.0f;
        int steps = (int)(shaftLength / stepSize);
        steps = Math.min(steps, 12);
        
        // Dividing by sunDir.y makes each step follow the sun ray for one 4-block rise. For
        // example, a sun direction of (0.5, 0.5, 0) moves 4 blocks in x per step.
        float dx = sunDir.x / sunDir.y * stepSize;
        float dz = sunDir.z / sunDir.y * stepSize;
        
        float checkX = groundX;
        float checkZ = groundZ;
        float checkY = groundY;
        
        for (int i = 1; i <= steps; i++)
        {
            checkX += dx;
            checkY += stepSize;
            checkZ += dz;
            
            int bx = (int) Math.floor(checkX);
            int by = (int) Math.floor(checkY);
            int bz = (int) Math.floor(checkZ);
            
            int terrainHeight = level.getHeight(Heightmap.Types.MOTION_BLOCKING, bx, bz);
            
            if (terrainHeight > by + 2)
                return true;
        }
        
        return false;
    }
    
    /**
     * Adds a soft cone-shaped light column whose alpha fades from the ground towards the top.
     */
    private static void addConeLightShaft(BufferBuilder buffer, Matrix4f viewMatrix,
                                           float groundX, float groundY, float groundZ,
                                           Vector3f sunDir, float length, float radius,
                                           int alpha, float phase)
    {
        // Calculate top center position (offset towards the sun direction)
        float topX = groundX + sunDir.x / sunDir.y * length;
        float topY = groundY + length;
        float topZ = groundZ + sunDir.z / sunDir.y * length;

        // Subtle wobble
        float wobble = (float) Math.sin(phase * 0.3f) * 0.15f;
        topX += wobble;
        topZ += wobble * 0.7f;

        int colorR = 255;
        int colorG = 248;
        int colorB = 220; // Warm white/gold

        // For example, alpha 60 gives a top alpha of 10 and a bottom alpha of 42. Colours are
        // interpolated between the rings, which produces the vertical gradient.
        int topAlpha = alpha / 6; // Faded at top
        int bottomAlpha = (int)(alpha * 0.7f); // Strong at bottom

        // Smaller radius at top for cone shape
        float topRadius = radius * 0.15f;

        // Draw the cone's side as quads split into triangles (gradient from bottom to top)
        for (int i = 0; i < CONE_SEGMENTS; i++)
        {
            // The ring is split into 12 segments of 30 degrees each. With two triangles per
            // segment, each cone adds 72 vertices and has no end caps.
            float angle1 = (float) (i * 2.0 * Math.PI / CONE_SEGMENTS);
            float angle2 = (float) ((i + 1) * 2.0 * Math.PI / CONE_SEGMENTS);

            float cos1 = (float) Math.cos(angle1);
            float sin1 = (float) Math.sin(angle1);
            float cos2 = (float) Math.cos(angle2);
            float sin2 = (float) Math.sin(angle2);

            // Bottom ring (larger radius, stronger alpha)
            float bx1 = groundX + cos1 * radius;
            float bz1 = groundZ + sin1 * radius;
            float bx2 = groundX + cos2 * radius;
            float bz2 = groundZ + sin2 * radius;

            // Top ring (smaller radius, fading)
            float tx1 = topX + cos1 * topRadius;
            float tz1 = topZ + sin1 * topRadius;
            float tx2 = topX + cos2 * topRadius;
            float tz2 = topZ + sin2 * topRadius;

            // Two triangles per segment for gradient effect
            // Triangle 1: bottom 1, bottom 2, top 1
            buffer.addVertex(viewMatrix, bx1, groundY, bz1).setColor(colorR, colorG, colorB, bottomAlpha);
            buffer.addVertex(viewMatrix, bx2, groundY, bz2).setColor(colorR, colorG, colorB, bottomAlpha);
            buffer.addVertex(viewMatrix, tx1, topY, tz1).setColor(colorR, colorG, colorB, topAlpha);

            // Triangle 2: bottom 2, top 2, top 1
            buffer.addVertex(viewMatrix, bx2, groundY, bz2).setColor(colorR, colorG, colorB, bottomAlpha);
            buffer.addVertex(viewMatrix, tx2, topY, tz2).setColor(colorR, colorG, colorB, topAlpha);
            buffer.addVertex(viewMatrix, tx1, topY, tz1).setColor(colorR, colorG, colorB, topAlpha);
        }
    }

    /**
     * Adds a bright circular spot on the ground at the shaft base.
     */
    private static void addGroundSpot(BufferBuilder buffer, Matrix4f viewMatrix,
                                       float cx, float cy, float cz,
                                       float radius, int alpha)
    {
        // Bright spot with radial falloff
        int spotAlpha = (int)(alpha * 0.5f);
        spotAlpha = Math.min(100, spotAlpha);

        int colorR = 255;
        int colorG = 250;
        int colorB = 200;

        // This builds a 12-triangle fan. The centre vertex carries spotAlpha and the rim vertices
        // carry 0, so interpolation gives a radial fade on a flat disc at height cy.
        for (int i = 0; i < CONE_SEGMENTS; i++)
        {
            float angle1 = (float) (i * 2.0 * Math.PI / CONE_SEGMENTS);
            float angle2 = (float) ((i + 1) * 2.0 * Math.PI / CONE_SEGMENTS);

            float cos1 = (float) Math.cos(angle1);
            float sin1 = (float) Math.sin(angle1);
            float cos2 = (float) Math.cos(angle2);
            float sin2 = (float) Math.sin(angle2);

            // Center at spot alpha, edge at zero
            buffer.addVertex(viewMatrix, cx, cy, cz).setColor(colorR, colorG, colorB, spotAlpha);
            buffer.addVertex(viewMatrix, cx + cos1 * radius, cy, cz + sin1 * radius).setColor(colorR, colorG, colorB, 0);
            buffer.addVertex(viewMatrix, cx + cos2 * radius, cy, cz + sin2 * radius).setColor(colorR, colorG, colorB, 0);
        }
    }

    /**
     * Holds the data for one shaft: its absolute world ground position plus random per-shaft
     * animation and size factors, fixed when the cache is built.
     */
    private static class ShaftInstance
    {
        final double groundX, groundY, groundZ;
        final float strength;
        final float phase;
        final float sizeMult;
        final float lengthMult;

        ShaftInstance(double x, double y, double z, float strength, float phase, float sizeMult, float lengthMult)
        {
            this.groundX = x;
            this.groundY = y;
            this.groundZ = z;
            this.strength = strength;
            this.phase = phase;
            this.sizeMult = sizeMult;
            this.lengthMult = lengthMult;
        }
    }
}
