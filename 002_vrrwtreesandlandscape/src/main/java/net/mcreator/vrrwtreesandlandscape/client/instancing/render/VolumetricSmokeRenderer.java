/*
 * Draws rising smoke columns above lit fires and campfires near the player, without using the
 * particle engine. render rescans the area around the player into a cached list when 500 ms have
 * passed or the player's block position has changed. It then puts a column for every cached source
 * within horizontal range into one triangle buffer and draws it in a single call.
 * renderSmokeColumn derives each puff's height, spiral, size and fade from game time on every
 * frame, so no per-puff state is stored. renderSmokeBlob builds each puff as a low-poly sphere.
 * The cached list, scan time and last position are static state shared across frames.
 */
package net.mcreator.vrrwtreesandlandscape.client.instancing.render;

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

import net.mcreator.vrrwtreesandlandscape.client.instancing.config.ClientConfig;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ============================================================================================
 * VOLUMETRIC SMOKE RENDERER
 * ============================================================================================
 * 
 * @brief Renders volumetric smoke columns independent of particle engine
 *
 * Features:
 *   - Soft spiralling puffs with turbulence
 *   - Multi-column smoke from fires/campfires
 *   - Fully configurable via config files
 *
 * Configuration:
 *   - enableVolumetricSmoke: Enable/disable the effect
 *   - smokeIntensity: Opacity of the smoke
 *   - smokeRiseSpeed: Speed of smoke rising
 *   - smokeSpread: Horizontal spread of smoke
 *   - smokeMaxHeight: Maximum height before dissipation
 * ============================================================================================
 */
public final class VolumetricSmokeRenderer {
    
    private static final Logger LOGGER = LoggerFactory.getLogger("VolumetricSmokeRenderer");
    
    private static int frameCount = 0;
    
    // Smoke sources found by the last scan
    private static final List<SmokeSource> cachedSmokeSources = new ArrayList<>();
    /**
     * Starting at 0 makes the first render always scan.
     */
    private static long lastScanTime = 0;
    private static final long SCAN_INTERVAL_MS = 500; // Rescan every 500ms
    /**
     * Compared with equals, so every block the player crosses triggers a full rescan on top of the
     * timed ones.
     */
    private static BlockPos lastPlayerPos = BlockPos.ZERO;
    
    // Smoke particle count per source
    private static final int SMOKE_PARTICLES_PER_SOURCE = 8;
    
    private VolumetricSmokeRenderer() {
    }
    
    /**
     * Smoke source data
     */
    private static class SmokeSource {
        /**
         * Block coordinates of the source; render adds 0.5 in x and z to centre the column on the
         * block.
         */
        final int x, y, z;
        /**
         * Taken from BlockPos.hashCode, so it can be negative; renderSmokeColumn handles that in
         * its time wrap.
         */
        final int seed;
        /**
         * Selects the darker grey range in renderSmokeColumn.
         */
        final boolean isSoulFire;
        
        SmokeSource(int x, int y, int z, int seed, boolean isSoulFire) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.seed = seed;
            this.isSoulFire = isSoulFire;
        }
    }
    
    /**
     * Main render callback for volumetric smoke
     */
    public static void render(PoseStack poseStack, float partialTick) {
        if (!ClientConfig.safe(ClientConfig.ENABLE_VOLUMETRIC_SMOKE, true)) return;
        
        Minecraft mc = Minecraft.getInstance();
        // The player is required because the scan is centred on the player's block, not on the
        // camera.
        if (mc.level == null || mc.player == null) return;
        
        frameCount++;
        
        // Get config values
        int maxDist = ClientConfig.safeInt(ClientConfig.EFFECTS_MAX_DISTANCE, 48);
        
        // Get camera position
        Vec3 camPos = mc.gameRenderer.getMainCamera().getPosition();
        BlockPos playerPos = mc.player.blockPosition();
        
        // Scan for smoke sources periodically or when the player moves
        long currentTime = System.currentTimeMillis();
        // A rescan happens when either condition holds, and both markers are updated together
        // afterwards.
        if (currentTime - lastScanTime > SCAN_INTERVAL_MS || !playerPos.equals(lastPlayerPos)) {
            scanForSmokeSources(mc.level, playerPos, maxDist);
            lastScanTime = currentTime;
            lastPlayerPos = playerPos;
        }
        
        // Nothing is drawn and no GL state is touched when the last scan found no sources.
        if (cachedSmokeSources.isEmpty()) return;
        
        // Get smoke config (with defaults)
        float smokeIntensity = (float) ClientConfig.safeDouble(ClientConfig.SMOKE_INTENSITY, 0.6);
        float riseSpeed = (float) ClientConfig.safeDouble(ClientConfig.SMOKE_RISE_SPEED, 1.0);
        float spread = (float) ClientConfig.safeDouble(ClientConfig.SMOKE_SPREAD, 1.0);
        float maxHeight = (float) ClientConfig.safeDouble(ClientConfig.SMOKE_MAX_HEIGHT, 4.0);
        
        // Animation time (use game time for smooth animation)
        float gameTime = (mc.level.getGameTime() + partialTick) * 0.05f * riseSpeed;
        
        // gameTime is ticks plus the partial tick, times 0.05 (seconds at 20 ticks per second),
        // scaled by riseSpeed. For example, riseSpeed 2 makes the animation run twice as fast.
        try {
            // Setup render state
            RenderSystem.enableBlend();
            // Standard alpha blending, not additive, so grey smoke tints what lies behind it
            // rather than brightening it.
            RenderSystem.defaultBlendFunc();
            // Depth writes are off, so overlapping translucent puffs do not hide one another; the
            // depth test still lets world geometry hide them.
            RenderSystem.depthMask(false);
            RenderSystem.enableDepthTest();
            RenderSystem.disableCull();
            // Fog is pushed to the maximum float so it does not fade or tint the smoke.
            RenderSystem.setShaderFogStart(Float.MAX_VALUE);
            RenderSystem.setShaderFogEnd(Float.MAX_VALUE);
            RenderSystem.setShader(GameRenderer::getPositionColorShader);
            RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
            
            // Begin unified buffer
            BufferBuilder buffer = Tesselator.getInstance().begin(
                VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.POSITION_COLOR
            );
            
            int renderedCount = 0;
            float maxDistSq = maxDist * maxDist;
            
            // Render each smoke source
            for (SmokeSource source : cachedSmokeSources) {
                // Horizontal distance check
                float dx = (float) (source.x + 0.5 - camPos.x);
                float dy = (float) (source.y - camPos.y);
                float dz = (float) (source.z + 0.5 - camPos.z);
                // Distance is horizontal only, so height differences affect neither culling nor
                // fade.
                float distSq = dx * dx + dz * dz;
                
                if (distSq > maxDistSq) continue;
                
                // Distance-based fade
                float distFade = 1f - (float) Math.sqrt(distSq) / maxDist;
                
                // Render smoke column
                renderSmokeColumn(buffer, dx, dy, dz, gameTime, source.seed,
                                 smokeIntensity * distFade, spread, maxHeight,
                                 source.isSoulFire);
                // Counts drawn sources for the periodic log line below.
                renderedCount++;
            }
            
            // Draw all geometry
            MeshData meshData = buffer.build();
            if (meshData != null) {
                BufferUploader.drawWithShader(meshData);
            }
            
            // Logs on frames 1, 601, 1201 and so on.
            if (frameCount % 600 == 1) {
                LOGGER.info("[Smoke] Rendered {} smoke sources", renderedCount);
            }
            
            // Restore state
            RenderSystem.depthMask(true);
            // No blend-function reset is needed, because the default was set during setup.
            RenderSystem.enableCull();
            RenderSystem.disableBlend();
            
        } catch (Exception e) {
            LOGGER.error("[Smoke] Error rendering volumetric smoke", e);
        }
    }
    
    /**
     * Scan for smoke sources in the world
     */
    private static void scanForSmokeSources(Level level, BlockPos center, int radius) {
        // Cleared first, so any source not found in this scan disappears at once.
        cachedSmokeSources.clear();
        
        // The radius is capped at 32. At the cap, the scanned volume is 65×65×25 = 105,625 block
        // lookups per scan.
        int scanRadius = Math.min(radius, 32);
        // Every loop stops at 32 sources. The order is x, then z, then y from -8 to 16, so when
        // more exist, those at the lowest x offsets are kept.
        int maxSources = 32;
        
        for (int x = -scanRadius; x <= scanRadius && cachedSmokeSources.size() < maxSources; x++) {
            for (int z = -scanRadius; z <= scanRadius && cachedSmokeSources.size() < maxSources; z++) {
                for (int y = -8; y <= 16 && cachedSmokeSources.size() < maxSources; y++) {
                    BlockPos pos = center.offset(x, y, z);
                    BlockState state = level.getBlockState(pos);
                    
                    boolean isSoul = false;
                    boolean isSource = false;
                    
                    if (state.is(Blocks.FIRE)) {
                        isSource = true;
                    } else if (state.is(Blocks.SOUL_FIRE)) {
                        isSource = true;
                        isSoul = true;
                    } else if (state.getBlock() instanceof CampfireBlock) {
                        // Campfires count only while lit, and the soul variant gets the darker
                        // smoke.
                        if (state.getValue(CampfireBlock.LIT)) {
                            isSource = true;
                            isSoul = state.is(Blocks.SOUL_CAMPFIRE);
                        }
                    }
                    
                    if (isSource) {
                        // Block coordinates are stored so each frame can recompute camera-relative
                        // offsets.
                        cachedSmokeSources.add(new SmokeSource(
                            pos.getX(), pos.getY(), pos.getZ(),
                            pos.hashCode(), isSoul
                        ));
                    }
                }
            }
        }
    }
    
    /**
     * Render a vertical smoke column from a source position
     */
    private static void renderSmokeColumn(BufferBuilder buffer, float cx, float cy, float cz,
                                           float time, int seed, float intensity,
                                           float spread, float riseHeight, boolean isSoul) {
        // Safety check
        if (riseHeight < 0.1f) riseHeight = 0.1f;
        
        // Number of smoke particles in column (scaled by height)
        int particleCount = SMOKE_PARTICLES_PER_SOURCE + (int)(riseHeight / 10) * 2;
        // Eight puffs plus two for each full 10 blocks of riseHeight. The default 4 gives 8 puffs
        // and 25 gives 12. The cap of 32 is reached at a riseHeight of 120.
        particleCount = Math.min(particleCount, 32); // Cap at 32
        
        // Smoke lifetime (particles rise and dissipate)
        float lifeCycle = 10f + riseHeight * 0.2f;
        
        // The lifeCycle length grows with height, for example 10 + 0.2·4 = 10.8 for the default
        // height.
        for (int i = 0; i < particleCount; i++) {
            // Deterministic variation per particle
            float phase = seed * 0.1f + i * 0.8f;
            
            // Time in this particle's lifecycle
            float particleTime = ((time + phase) % lifeCycle + lifeCycle) % lifeCycle;
            // Java's % keeps the sign of the dividend, so the second modulo brings negative values
            // into [0, lifeCycle). For example, -3 % 10.8 is -3, then (−3 + 10.8) % 10.8 = 7.8.
            float lifeRatio = particleTime / lifeCycle; // 0 to 1
            
            // Rise position
            float riseY = lifeRatio * riseHeight;
            
            // Spiral/wobble motion
            float spiralAngle = particleTime * 0.5f + (i * (float)Math.PI * 2 / particleCount);
            // Puffs start evenly spaced around the circle by index. The spiral radius widens from
            // 0.1 to 0.1 + 0.4·spread as a puff rises.
            float spiralRadius = 0.1f + lifeRatio * 0.4f * spread;
            
            float offsetX = Mth.cos(spiralAngle) * spiralRadius;
            float offsetZ = Mth.sin(spiralAngle) * spiralRadius;
            
            // Add turbulence (noise-like movement)
            float turbX = Mth.sin(time * 0.7f + i * 1.3f) * 0.15f * spread;
            // The two different frequencies (0.7 and 0.9) and per-index offsets keep puffs from
            // moving in lockstep.
            float turbZ = Mth.cos(time * 0.9f + i * 1.7f) * 0.12f * spread;
            
            float blobX = cx + offsetX + turbX;
            // dy is measured from the block's bottom, so the 0.5 lift starts each puff at
            // mid-block.
            float blobY = cy + 0.5f + riseY;
            float blobZ = cz + offsetZ + turbZ;
            
            // Size grows as it rises and dissipates
            float size = 0.15f + lifeRatio * 0.35f;
            
            // Alpha fades out as smoke rises
            float alpha = intensity * (1f - lifeRatio * 0.8f) * (0.3f + lifeRatio * 0.3f);
            // Alpha is 0.3·intensity at the base, 0.27·intensity halfway up and 0.12·intensity at
            // the top. The cap keeps a at or below 127.
            alpha = Math.min(alpha, 0.5f); // Cap alpha
            int a = (int)(alpha * 255);
            
            // Gray smoke colors (darker at bottom, lighter at top)
            int gray;
            // Grey lightens as the puff rises: 60 to 100 for soul fire, 80 to 140 otherwise.
            if (isSoul) {
                // Soul fire smoke is darker
                gray = 60 + (int)(lifeRatio * 40);
            } else {
                // Normal fire smoke
                gray = 80 + (int)(lifeRatio * 60);
            }
            
            renderSmokeBlob(buffer, blobX, blobY, blobZ, size, gray, gray, gray, a);
        }
    }
    
    /**
     * Render a single smoke blob (soft sphere)
     */
    private static void renderSmokeBlob(BufferBuilder buffer, float cx, float cy, float cz,
                                         float radius, int r, int g, int b, int a) {
        // A 5×3 grid of quads makes 30 triangles, or 90 vertices per puff, so a default 8-puff
        // column emits 720 vertices.
        int segs = 5;
        int vSegs = 3;
        
        for (int i = 0; i < segs; i++) {
            float theta0 = (float) i / segs * (float) Math.PI * 2f;
            float theta1 = (float) (i + 1) / segs * (float) Math.PI * 2f;
            
            for (int j = 0; j < vSegs; j++) {
                // phi runs pole to pole from -π/2 to π/2, so the polar bands collapse one edge to
                // a point.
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
                
                // Each quad becomes two triangles sharing x10 and x01 to match the TRIANGLES
                // buffer mode.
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
