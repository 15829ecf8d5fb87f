/*
 * Draws a field of weather-tinted clouds as rotated ellipsoid meshes around the camera each frame.
 * render reads the client config and lazily builds a fixed-seed list of cloud placements inside
 * one 512-block square tile through generateCloudPositions. It repeats that tile over a 3x3 grid
 * shifted by a time-driven wind offset and passes each cloud to renderCloudSimple, which emits one
 * or two ellipsoids through renderEllipsoidFast into a single triangle buffer drawn with the
 * position-color shader. All state is static and shared across calls: the placements, the cache
 * keys, the geometry flag and a frame counter that throttles logging. render returns early unless
 * a level and player are loaded.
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
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.mcreator.vrrwtreesandlandscape.client.instancing.config.ClientConfig;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;

import org.joml.Matrix4f;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class CloudRenderer {

    private static final Logger LOGGER = LoggerFactory.getLogger("CloudRenderer");
    /**
     * Side length in blocks of the square tile the cloud pattern repeats over; placement,
     * wrap-around distances and wind offsets are all taken modulo this value.
     */
    private static final float TILE_SIZE = 512.0f;
    /**
     * Number of shape variants; the variant drawn by nextInt(CLOUD_VARIANTS) indexes both
     * CLOUD_SIZES and CLOUD_RADII, so their row counts must match it.
     */
    private static final int CLOUD_VARIANTS = 5;

    // Adaptive quality - varies tessellation by quality level
    private static final int[][] QUALITY_SEGMENTS = {
        {4, 3},    // Low quality
        {6, 4},    // Medium quality
        {10, 6},   // High quality
        {14, 8}    // Ultra
    };

    /**
     * Placements in tile-local coordinates, 0 to 512 on X and Z; null until the first render, then
     * replaced whenever the configured amount changes.
     */
    private static CloudInstance[] cloudInstances;
    private static int lastCloudAmount = -1;
    /**
     * Incremented once per render that passes the early returns; the log lines fire when it is 1,
     * 301, 601 and so on.
     */
    private static int frameCount = 0;

    // Cache keys - state is refreshed only when these change
    private static int cachedTileX = Integer.MIN_VALUE;
    /**
     * Integer.MIN_VALUE is never a real camera tile, so after invalidateCache the next comparison
     * in render always sets needsRebuild.
     */
    private static int cachedTileZ = Integer.MIN_VALUE;
    private static int cachedQuality = -1;
    private static int cachedCloudCount = -1;

    /**
     * Recomputed only when a cache key changes, so a value cleared by destroy stays cleared until
     * the camera tile, quality or amount next changes.
     */
    private static boolean hasGeometry = false;

    // Cloud sizes per variant
    private static final float[][] CLOUD_SIZES = {
        {14, 5, 12},    // 0: Flat wide (stratus)
        {20, 6, 16},    // 1: Medium flat
        {28, 7, 22},    // 2: Large flat
        {38, 8, 30},    // 3: Large stacked (cumulus)
        {50, 10, 40}    // 4: Massive stacked (thunderhead)
    };

    // Collision radii for position generation
    private static final float[] CLOUD_RADII = {16, 24, 32, 44, 56};

    // Pre-computed trig tables
    private static final int TRIG_TABLE_SIZE = 32;
    /**
     * Filled once by the static initializer with 32 evenly spaced samples over one full turn, a
     * step of 2π/32.
     */
    private static final float[] SIN_TABLE = new float[TRIG_TABLE_SIZE];
    private static final float[] COS_TABLE = new float[TRIG_TABLE_SIZE];

    static {
        for (int i = 0; i < TRIG_TABLE_SIZE; i++) {
            float angle = (i / (float) TRIG_TABLE_SIZE) * Mth.TWO_PI;
            SIN_TABLE[i] = Mth.sin(angle);
            COS_TABLE[i] = Mth.cos(angle);
        }
    }

    private CloudRenderer() {}

    public static void render(PoseStack poseStack, Matrix4f projectionMatrix, float partialTick) {
        if (!ClientConfig.safe(ClientConfig.ENABLE_CLOUDS, true)) return;

        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) return;

        frameCount++;

        // Lazy init/regenerate cloud positions when config changes
        int cloudAmount = ClientConfig.safeInt(ClientConfig.CLOUD_AMOUNT, 80);
        // Regenerating with the fixed seed 42 yields the same layout for the same amount on every
        // run; invalidateCache then forces the tile check below to refresh hasGeometry.
        if (cloudInstances == null || lastCloudAmount != cloudAmount) {
            generateCloudPositions(cloudAmount, 42L);
            lastCloudAmount = cloudAmount;
            invalidateCache();
        }

        // Clamped to 0..3 because it indexes the four rows of QUALITY_SEGMENTS.
        int quality = Mth.clamp(ClientConfig.safeInt(ClientConfig.CLOUD_QUALITY, 1), 0, 3);
        float cloudHeight = (float) ClientConfig.safeDouble(ClientConfig.CLOUD_HEIGHT, 192.0);
        float cloudScale = (float) ClientConfig.safeDouble(ClientConfig.CLOUD_SCALE, 1.0);
        float cloudOpacity = (float) ClientConfig.safeDouble(ClientConfig.CLOUD_OPACITY, 0.85);
        float cloudSpeed = (float) ClientConfig.safeDouble(ClientConfig.CLOUD_SPEED, 1.0);
        boolean weatherAware = ClientConfig.safe(ClientConfig.CLOUD_WEATHER_AWARE, true);
        float stormSpeedMult = (float) ClientConfig.safeDouble(ClientConfig.CLOUD_STORM_SPEED_MULT, 3.0);
        float stormDarkness = (float) ClientConfig.safeDouble(ClientConfig.CLOUD_STORM_DARKNESS, 0.4);

        Level level = mc.level;

        // Weather effects
        float rainLevel = level.getRainLevel(partialTick);
        float thunderLevel = level.getThunderLevel(partialTick);

        float effectiveSpeed = cloudSpeed;
        float darkness = 0.0f;

        if (weatherAware) {
            // The stronger of rain and thunder drives both effects: with rain 1.0, stormSpeedMult
            // 3 and cloudSpeed 1, effectiveSpeed = 1 * (1 + 1 * 2) = 3, and with stormDarkness 0.4
            // the darkness becomes 0.4.
            float stormFactor = Math.max(rainLevel, thunderLevel);
            effectiveSpeed = cloudSpeed * (1.0f + stormFactor * (stormSpeedMult - 1.0f));
            darkness = stormFactor * stormDarkness;
        }

        // Wind offset - driven by game time, applied horizontally
        double windRaw = (level.getGameTime() + (double) partialTick) * 0.03 * effectiveSpeed;
        // Wind moves 0.03 blocks per tick times the speed: at game time 10000, partialTick 0 and
        // speed 1, windRaw is 300, so X shifts by 300 and Z below by 90.
        float windOffset = (float) (windRaw % TILE_SIZE);

        double camX = mc.gameRenderer.getMainCamera().getPosition().x;
        double camY = mc.gameRenderer.getMainCamera().getPosition().y;
        double camZ = mc.gameRenderer.getMainCamera().getPosition().z;

        // Tile position
        int tileX = (int) Math.floor(camX / TILE_SIZE);
        // Floor division also handles negative coordinates: camX = -10 gives floor(-0.0195) = -1,
        // a tile origin of -512.
        int tileZ = (int) Math.floor(camZ / TILE_SIZE);

        // Check if we need to rebuild geometry
        boolean needsRebuild = cachedTileX != tileX ||
            cachedTileZ != tileZ ||
            cachedQuality != quality ||
            cachedCloudCount != cloudAmount;

        if (needsRebuild) {
            cachedTileX = tileX;
            cachedTileZ = tileZ;
            cachedQuality = quality;
            cachedCloudCount = cloudAmount;
            // The only thing the cache decides is whether any placement exists; vertices are still
            // rebuilt every frame below.
            hasGeometry = cloudInstances != null && cloudInstances.length > 0;
        }

        if (!hasGeometry) return;

        // Calculate translation - positioned at configured height
        // Translate is relative to camera, so we need height - camY
        float translateY = cloudHeight - (float) camY;

        // Debug logging (once per 300 frames)
        if (frameCount % 300 == 1) {
            LOGGER.info("[Clouds] height={}, camY={}, translateY={}, opacity={}, clouds={}",
                cloudHeight, String.format("%.1f", camY), String.format("%.1f", translateY),
                cloudOpacity, cloudAmount);
        }

        try {
            // Set up GL state
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            // With depth testing and depth writes off, clouds draw over whatever is already in the
            // frame and leave the depth buffer unchanged; with culling off, triangles show from
            // both sides whatever their winding.
            RenderSystem.disableDepthTest();
            RenderSystem.depthMask(false);
            RenderSystem.disableCull();
            // Fog start and end at Float.MAX_VALUE push fog out of reach, so distant clouds are
            // not faded.
            RenderSystem.setShaderFogStart(Float.MAX_VALUE);
            RenderSystem.setShaderFogEnd(Float.MAX_VALUE);

            // Use vanilla position_color shader
            RenderSystem.setShader(GameRenderer::getPositionColorShader);

            // Build view matrix with camera rotation
            PoseStack viewStack = new PoseStack();
            Camera camera = mc.gameRenderer.getMainCamera();
            viewStack.mulPose(Axis.XP.rotationDegrees(camera.getXRot()));
            viewStack.mulPose(Axis.YP.rotationDegrees(camera.getYRot() + 180.0f));
            // The view matrix carries only camera pitch and yaw. Every vertex is made
            // camera-relative instead, which is why the camera position is subtracted from the
            // tile origin and the cloud height.
            Matrix4f viewMatrix = viewStack.last().pose();

            // Base color - cool blue-white tint, darkened by storms
            float baseColor = 1.0f - darkness;
            int baseR = (int) (240 * baseColor);
            int baseG = (int) (240 * baseColor);
            // With darkness 0.4, baseColor is 0.6, giving R = G = 144 and B = (int)(250 * 0.6 *
            // 1.04) = 156; at opacity 0.85, A = (int)216.75 = 216.
            int baseB = (int) (250 * baseColor * (1.0f + darkness * 0.1f)); // Slight blue tint for storms
            int baseA = (int) (255 * cloudOpacity);

            // World position of tile origin
            float tileOriginX = tileX * TILE_SIZE;
            float tileOriginZ = tileZ * TILE_SIZE;

            // Camera-relative offset with wind
            // X-axis (East/West) and Z-axis (North/South) only
            // Y-axis (Up/Down) is controlled by translateY
            float translateX = (float) (tileOriginX - camX) + windOffset;
            // Z drifts at 0.3 times the X rate, so the clouds move diagonally.
            float translateZ = (float) (tileOriginZ - camZ) + (float) ((windRaw * 0.3) % TILE_SIZE);

            int horizSegs = QUALITY_SEGMENTS[quality][0];
            // At quality 1 (6 by 4) each ellipsoid is 24 quads, or 48 triangles and 144 vertices.
            int vertSegs = QUALITY_SEGMENTS[quality][1];

            // Build geometry
            BufferBuilder buffer = Tesselator.getInstance().begin(
                VertexFormat.Mode.TRIANGLES,
                DefaultVertexFormat.POSITION_COLOR
            );

            int cloudCount = 0;
            // 512 * 512 is the int 262144, and times 1.5 gives 393216, so clouds whose horizontal
            // centre lies beyond about 627 blocks are skipped; height is not part of the test.
            float maxDistSq = 512 * 512 * 1.5f;

            // Render 3x3 tile grid for seamless wrapping
            for (int tx = -1; tx <= 1; tx++) {
                for (int tz = -1; tz <= 1; tz++) {
                    // Nine copies of the tile around the camera's tile keep clouds present near
                    // any tile edge.
                    float tileOffsetX = tx * TILE_SIZE + translateX;
                    float tileOffsetZ = tz * TILE_SIZE + translateZ;

                    for (CloudInstance cloud : cloudInstances) {
                        float localX = tileOffsetX + cloud.tileOffsetX;
                        float localY = translateY + cloud.heightOffset;
                        float localZ = tileOffsetZ + cloud.tileOffsetZ;

                        // Skip distant clouds
                        float distSq = localX * localX + localZ * localZ;
                        if (distSq > maxDistSq) continue;

                        // Get cloud dimensions
                        float[] size = CLOUD_SIZES[cloud.variant];
                        float sizeX = size[0] * cloudScale * cloud.sizeMult;
                        float sizeY = size[1] * cloudScale * cloud.sizeMult;
                        float sizeZ = size[2] * cloudScale * cloud.sizeMult;

                        // opacityMult lies in 0.88..1.0, so each cloud's alpha stays between 88%
                        // and 100% of baseA.
                        int alpha = (int) (baseA * cloud.opacityMult);

                        // Render cloud shape
                        renderCloudSimple(buffer, viewMatrix, localX, localY, localZ,
                            sizeX, sizeY, sizeZ,
                            baseR, baseG, baseB, alpha,
                            cloud.variant,
                            cloud.rotCos, cloud.rotSin,
                            horizSegs, vertSegs);

                        // Counts clouds submitted after distance culling across all nine tiles, so
                        // it can reach nine times the placement count.
                        cloudCount++;
                    }
                }
            }

            // Collects every vertex added this frame in one mesh; a null result is skipped and
            // nothing is drawn.
            MeshData meshData = buffer.build();
            if (meshData != null) {
                BufferUploader.drawWithShader(meshData);
            }

            if (frameCount % 300 == 1) {
                LOGGER.info("[Clouds] Rendered {} clouds, quality={}, segments={}x{}",
                    cloudCount, quality, horizSegs, vertSegs);
            }

            // Restore GL state
            RenderSystem.setShaderColor(1.0f, 1.0f, 1.0f, 1.0f);
            // Returns depth, culling and blending to the settings later rendering expects.
            RenderSystem.enableDepthTest();
            RenderSystem.depthMask(true);
            RenderSystem.enableCull();
            RenderSystem.disableBlend();

        } catch (Exception e) {
            // Errors are logged and that frame's clouds are dropped rather than rethrown.
            LOGGER.error("[Clouds] Error rendering clouds", e);
        }
    }

    /**
     * One placement in tile-local space: horizontal position, a height offset within ±10 blocks of
     * the configured height, a variant 0..4, a vertical-axis rotation stored as cosine and sine, a
     * size multiplier 0.75..1.25 and an opacity multiplier 0.88..1.0.
     */
    private static class CloudInstance {
        float tileOffsetX, tileOffsetZ;
        float heightOffset;
        int variant;
        float rotCos, rotSin;
        float sizeMult;
        float opacityMult;
    }

    /**
     * Resets only the tile keys, which is enough to make the next render's tile check fail and
     * recompute hasGeometry.
     */
    private static void invalidateCache() {
        cachedTileX = Integer.MIN_VALUE;
        cachedTileZ = Integer.MIN_VALUE;
    }

    /**
     * Clears hasGeometry but keeps the placements; render draws again once a cache key changes.
     */
    public static void destroy() {
        hasGeometry = false;
    }

    // =========================================================================
    // Cloud Position Generation
    // =========================================================================
    private static void generateCloudPositions(int amount, long seed) {
        // Rejection sampling: a random candidate is kept only if it stays clear of every cloud
        // already placed. There are at most amount * 25 attempts (2000 for 80), so a crowded tile
        // can end with fewer clouds than requested, and an amount of zero or less yields an empty
        // array.
        List<CloudInstance> placed = new ArrayList<>();
        Random rand = new Random(seed);
        int maxAttempts = amount * 25;
        int attempts = 0;

        while (placed.size() < amount && attempts < maxAttempts) {
            attempts++;

            // Random position in tile
            float x = rand.nextFloat() * TILE_SIZE;
            float z = rand.nextFloat() * TILE_SIZE;

            // Random variant and size
            int variant = rand.nextInt(CLOUD_VARIANTS);
            float sizeMult = 0.75f + rand.nextFloat() * 0.5f; // 0.75-1.25

            // Calculate effective radius
            float radius = CLOUD_RADII[variant] * sizeMult;

            // Check collision with already placed clouds
            boolean valid = true;
            for (CloudInstance other : placed) {
                float otherRadius = CLOUD_RADII[other.variant] * other.sizeMult;
                // 1.2f multiplier ensures clouds don't touch each other
                float requiredDist = (radius + otherRadius) * 1.2f;

                float dx = Math.abs(x - other.tileOffsetX);
                float dz = Math.abs(z - other.tileOffsetZ);

                // Handle wrap-around
                if (dx > TILE_SIZE / 2) dx = TILE_SIZE - dx;
                // Distances take the shorter way around the repeating tile, so a dx of 500 becomes
                // 12 and clouds near opposite edges do not overlap once tiles repeat.
                if (dz > TILE_SIZE / 2) dz = TILE_SIZE - dz;

                float dist = (float) Math.sqrt(dx * dx + dz * dz);
                if (dist < requiredDist) {
                    valid = false;
                    break;
                }
            }

            if (valid) {
                CloudInstance c = new CloudInstance();
                c.tileOffsetX = x;
                c.tileOffsetZ = z;
                // Extra random values are drawn only for accepted candidates, so the sequence
                // depends on which candidates fit; the same seed and amount still reproduce the
                // same layout.
                c.heightOffset = (rand.nextFloat() - 0.5f) * 20.0f;
                c.variant = variant;
                float rotation = rand.nextFloat() * Mth.TWO_PI;
                c.rotCos = Mth.cos(rotation);
                c.rotSin = Mth.sin(rotation);
                c.sizeMult = sizeMult;
                c.opacityMult = 0.88f + rand.nextFloat() * 0.12f;
                placed.add(c);
            }
        }

        cloudInstances = placed.toArray(new CloudInstance[0]);
        LOGGER.info("[Clouds] Generated {} cloud instances with improved spacing", placed.size());
    }

    // =========================================================================
    // Cloud Shape Rendering
    // =========================================================================

    private static void renderCloudSimple(BufferBuilder buffer, Matrix4f matrix,
                                          float x, float y, float z,
                                          float sizeX, float sizeY, float sizeZ,
                                          int r, int g, int b, int a,
                                          int variant,
                                          float cos, float sin,
                                          int hSegs, int vSegs) {
        // Render based on variant - larger variants are stacked
        switch (variant) {
            case 0: // Flat wide
            case 1: // Medium flat
            case 2: // Large flat
                renderEllipsoidFast(buffer, matrix, x, y, z, sizeX, sizeY, sizeZ, r, g, b, a, cos, sin, hSegs, vSegs);
                break;

            // A wide base lowered by 0.2 of the height and a narrower top raised by 0.3; with
            // sizeY 8, the centres sit 1.6 below and 2.4 above y. Any variant outside 0..4 matches
            // no case and draws nothing.
            case 3: // Large stacked
                // Bottom layer
                renderEllipsoidFast(buffer, matrix, x, y - sizeY * 0.2f, z,
                    sizeX * 0.9f, sizeY * 0.5f, sizeZ * 0.9f,
                    r, g, b, a, cos, sin, hSegs, vSegs);
                // Top layer
                renderEllipsoidFast(buffer, matrix, x, y + sizeY * 0.3f, z,
                    sizeX * 0.65f, sizeY * 0.65f, sizeZ * 0.65f, r, g, b, a, cos, sin, hSegs, vSegs);
                break;

            // A base lowered by 0.1 of the height with a smaller puff raised by 0.35 of it.
            case 4: // Massive - multi-tiered thunderhead
                // Base layer
                renderEllipsoidFast(buffer, matrix, x, y - sizeY * 0.1f, z,
                    sizeX * 0.85f, sizeY * 0.5f, sizeZ * 0.85f,
                    r, g, b, a, cos, sin, hSegs, vSegs);
                // Top puff
                renderEllipsoidFast(buffer, matrix, x, y + sizeY * 0.35f, z,
                    sizeX * 0.55f, sizeY * 0.55f, sizeZ * 0.55f, r, g, b, a, cos, sin, hSegs, vSegs);
                break;
        }
    }

    /**
     * Fast ellipsoid with rotation.
     * Pre-computed angle steps for performance.
     */
    private static void renderEllipsoidFast(BufferBuilder buffer, Matrix4f matrix,
                                            float cx, float cy, float cz,
                                            float rx, float ry, float rz,
                                            int r, int g, int b, int a,
                                            float cos, float sin,
                                            int horizSegs, int vertSegs) {
        // Pre-compute angle steps
        float thetaStep = Mth.TWO_PI / horizSegs;
        // Theta sweeps a full turn around the vertical axis, and phi runs from -π/2 at the bottom
        // pole to +π/2 at the top, so each band j spans phiStep and the poles collapse to single
        // points.
        float phiStep = Mth.PI / vertSegs;
        float phiStart = -Mth.HALF_PI;

        for (int i = 0; i < horizSegs; i++) {
            float theta0 = i * thetaStep;
            float theta1 = (i + 1) * thetaStep;

            // Pre-compute horizontal angles
            float ct0 = Mth.cos(theta0);
            float st0 = Mth.sin(theta0);
            float ct1 = Mth.cos(theta1);
            float st1 = Mth.sin(theta1);

            for (int j = 0; j < vertSegs; j++) {
                float phi0 = phiStart + j * phiStep;
                float phi1 = phiStart + (j + 1) * phiStep;

                // Pre-compute vertical angles
                float cp0 = Mth.cos(phi0);
                float sp0 = Mth.sin(phi0);
                float cp1 = Mth.cos(phi1);
                float sp1 = Mth.sin(phi1);

                // Quad vertices with rotation
                // p00
                float lx00 = rx * cp0 * ct0;
                float lz00 = rz * cp0 * st0;
                float ly00 = ry * sp0;
                // Each point of the axis-aligned ellipsoid is rotated about the vertical axis by
                // the cloud's angle (x' = x cos - z sin, z' = x sin + z cos), then moved to the
                // centre; height needs no rotation.
                float px00 = cx + lx00 * cos - lz00 * sin;
                float pz00 = cz + lx00 * sin + lz00 * cos;
                float py00 = cy + ly00;

                // p10
                float lx10 = rx * cp0 * ct1;
                float lz10 = rz * cp0 * st1;
                float ly10 = ry * sp0;
                float px10 = cx + lx10 * cos - lz10 * sin;
                float pz10 = cz + lx10 * sin + lz10 * cos;
                float py10 = cy + ly10;

                // p01
                float lx01 = rx * cp1 * ct0;
                float lz01 = rz * cp1 * st0;
                float ly01 = ry * sp1;
                float px01 = cx + lx01 * cos - lz01 * sin;
                float pz01 = cz + lx01 * sin + lz01 * cos;
                float py01 = cy + ly01;

                // p11
                float lx11 = rx * cp1 * ct1;
                float lz11 = rz * cp1 * st1;
                float ly11 = ry * sp1;
                float px11 = cx + lx11 * cos - lz11 * sin;
                float pz11 = cz + lx11 * sin + lz11 * cos;
                float py11 = cy + ly11;

                // Two triangles
                buffer.addVertex(matrix, px00, py00, pz00).setColor(r, g, b, a);
                buffer.addVertex(matrix, px10, py10, pz10).setColor(r, g, b, a);
                buffer.addVertex(matrix, px01, py01, pz01).setColor(r, g, b, a);

                buffer.addVertex(matrix, px10, py10, pz10).setColor(r, g, b, a);
                buffer.addVertex(matrix, px11, py11, pz11).setColor(r, g, b, a);
                buffer.addVertex(matrix, px01, py01, pz01).setColor(r, g, b, a);
            }
        }
    }
}
