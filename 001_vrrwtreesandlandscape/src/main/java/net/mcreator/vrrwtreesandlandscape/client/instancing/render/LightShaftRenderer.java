/*
 * Draws additive sun-ray ribbons and soft ground spots at terrain points that see open sky.
 * render() first gates on config, daytime, sun height and weather. It rebuilds the cached shaft
 * list through findLightShaftPositions only when the camera's 8-block cell, the quantized sun
 * direction, the placement settings or a game-time interval changes. Candidates are one hashed
 * point per lattice cell inside a density-derived radius. The lowest hash scores are kept in
 * shared static arrays, sorted, then filtered by chunk loading, height, sky light and optional
 * heightmap occlusion. Each frame the cached shafts become camera-relative triangles in one
 * position-color draw, and cleanup() resets every cache key so the next render rebuilds.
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

import net.mcreator.vrrwtreesandlandscape.client.instancing.util.ClientChunkAccess;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Ground-based light shafts.
 * Uses deterministic sparse planar-lattice selection: every lattice cell owns one
 * hashed sample, cells beyond the active radius are never sampled, and only the
 * lowest-scoring few accepted cells are kept. This preserves stable placement.
 */
public final class LightShaftRenderer {
    private static final Logger LOGGER = LoggerFactory.getLogger("LightShaftRenderer");

    // Light shaft settings
    private static final int SPOT_SEGMENTS = 6;
    /**
     * Cosine and sine of six angles 60° apart, filled once by the static block below;
     * addGroundSpot uses them as the rim of its fan.
     */
    private static final float[] SPOT_COS = new float[SPOT_SEGMENTS];
    private static final float[] SPOT_SIN = new float[SPOT_SEGMENTS];

    static {
        for (int i = 0; i < SPOT_SEGMENTS; i++) {
            double angle = i * Math.PI * 2.0 / SPOT_SEGMENTS;
            SPOT_COS[i] = (float) Math.cos(angle);
            SPOT_SIN[i] = (float) Math.sin(angle);
        }
    }

    /**
     * Cell edge in blocks, used both for candidate cells and for the camera cell, so crossing an
     * 8-block boundary forces a rebuild.
     */
    private static final int LATTICE_SIZE = 8;
    /**
     * Hard cap on the candidate pool; the pool actually used is min(96, 3 × target count).
     */
    private static final int MAX_CANDIDATE_POOL = 96;
    /**
     * Heightmap probes per shaft, placed at 1/3, 2/3 and the full shaft length.
     */
    private static final int OCCLUSION_SAMPLES = 3;
    /**
     * Parallel scratch arrays: index i in all three describes one candidate (score, block X, block
     * Z). They are reused by every rebuild, and only the first candidateCount entries are
     * meaningful.
     */
    private static final long[] CANDIDATE_SCORE = new long[MAX_CANDIDATE_POOL];
    private static final int[] CANDIDATE_X = new int[MAX_CANDIDATE_POOL];
    private static final int[] CANDIDATE_Z = new int[MAX_CANDIDATE_POOL];
    /**
     * Result of the last rebuild; render draws this list every frame until the next rebuild clears
     * and refills it.
     */
    private static final List<ShaftInstance> cachedShafts = new ArrayList<>();
    /**
     * Keys of the last rebuild. The MIN_VALUE, NaN and -1 starting values make the first
     * comparison in render differ; Float.compare against NaN is nonzero for any ordinary float.
     */
    private static int lastCellX = Integer.MIN_VALUE;
    private static int lastCellY = Integer.MIN_VALUE;
    private static int lastCellZ = Integer.MIN_VALUE;
    private static int lastSunBin = Integer.MIN_VALUE;
    /**
     * Long.MIN_VALUE means no rebuild has happened yet, which retryEmptyCache and
     * periodicWorldRefresh both test for.
     */
    private static long lastCacheGameTime = Long.MIN_VALUE;
    private static boolean cacheInitialized = false;
    private static float lastDensity = Float.NaN;
    private static float lastShaftLength = Float.NaN;
    private static int lastMaxShafts = -1;
    private static boolean lastTerrainOcclusion = false;

    /**
     * World-space anchor just above a ground block, plus per-shaft multipliers for alpha (sky
     * light / 15), radius and length.
     */
    private record ShaftInstance(
            double groundX, double groundY, double groundZ,
            float strength, float sizeMultiplier, float lengthMultiplier
    ) {
    }

    private LightShaftRenderer() {}

    /**
     * Renders light shafts from blocks illuminated by direct sunlight.
     */
    public static void render(PoseStack poseStack, Matrix4f projectionMatrix, float partialTick) {
        // Must run before any FrameConfigCache field below is read.
        FrameConfigCache.refreshLighting();

        if (!FrameConfigCache.lightShaftsEnabled) return;

        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) return;

        // Check if daytime
        if (!SunShadowSystem.isDaytime()) return;

        // Get sun direction
        Vector3f sunDir = SunShadowSystem.getSunDirection();
        if (sunDir.y < 0.12F) return;

        float intensity = FrameConfigCache.lightShaftIntensity;
        if (intensity < 0.01F) return;

        // Precipitation scatters direct sunlight into the open sky; keep only a faint clear gap.
        float rainLevel = mc.level.getRainLevel(partialTick);
        float thunderLevel = mc.level.getThunderLevel(partialTick);
        // Smoothstep of max(rain, thunder) from 0.05 to 1, scaled by 0.92. At level 1 visibility
        // is 1 - 0.92 = 0.08; at 0.05 or below it stays 1.
        float weatherVisibility = 1.0F - smoothstep(0.05F, 1.0F, Math.max(rainLevel, thunderLevel)) * 0.92F;
        intensity *= weatherVisibility;
        // Clouds and precipitation change how much of the sun disc reaches the ground.
        intensity *= InstancedCloudRenderer.getDirectionalLightTransmission();
        // Checked again because the weather and cloud factors can push intensity below the
        // threshold.
        if (intensity < 0.01F) return;

        float density = FrameConfigCache.lightShaftDensity;
        float baseRadius = FrameConfigCache.lightShaftRadius;
        float shaftLength = FrameConfigCache.lightShaftLength;
        int maxShafts = FrameConfigCache.lightShaftMaxCount;
        boolean terrainOcclusion = FrameConfigCache.lightShaftTerrainOcclusion;
        Vec3 cameraPos = mc.gameRenderer.getMainCamera().getPosition();
        int cameraCellX = Mth.floor(cameraPos.x / LATTICE_SIZE);
        int cameraCellY = Mth.floor(cameraPos.y / LATTICE_SIZE);
        int cameraCellZ = Mth.floor(cameraPos.z / LATTICE_SIZE);
        // Each sun component is rounded to steps of 1/24, so -24..24 becomes 8..56 after adding
        // 32, and packed into 7-bit fields. Example (0.5, 0.8, 0.3): 44 | 51 << 7 | 39 << 14. A
        // rebuild happens only once a component crosses a step.
        int sunBin = (Math.round(sunDir.x * 24F) + 32)
                | ((Math.round(sunDir.y * 24F) + 32) << 7)
                | ((Math.round(sunDir.z * 24F) + 32) << 14);

        // Only settings that change placement are listed; the radius affects drawing size alone
        // and needs no rebuild.
        boolean invalidTerrainSettings = Float.compare(density, lastDensity) != 0
                || Float.compare(shaftLength, lastShaftLength) != 0
                || maxShafts != lastMaxShafts
                || terrainOcclusion != lastTerrainOcclusion;
        long gameTime = mc.level.getGameTime();
        // An empty cache retries immediately on the first run or when game time goes backwards,
        // and otherwise at most every 40 ticks.
        boolean retryEmptyCache = cachedShafts.isEmpty()
                && (lastCacheGameTime == Long.MIN_VALUE
                || gameTime < lastCacheGameTime
                || gameTime - lastCacheGameTime >= 40L);
        // A cache that has been built refreshes every 100 ticks so terrain and light changes are
        // picked up.
        boolean periodicWorldRefresh = lastCacheGameTime != Long.MIN_VALUE
                && (gameTime < lastCacheGameTime || gameTime - lastCacheGameTime >= 100L);
        boolean cellChanged = !cacheInitialized
                || invalidTerrainSettings
                || retryEmptyCache
                || periodicWorldRefresh
                || cameraCellX != lastCellX
                || cameraCellY != lastCellY
                || cameraCellZ != lastCellZ
                || sunBin != lastSunBin;

        // Keys and time are stored even when the rebuild finds nothing, which is why an empty
        // result waits for the 40-tick retry.
        if (cellChanged) {
            findLightShaftPositions(mc, cameraPos, sunDir, density, maxShafts, shaftLength, terrainOcclusion);
            lastCellX = cameraCellX;
            lastCellY = cameraCellY;
            lastCellZ = cameraCellZ;
            lastSunBin = sunBin;
            lastCacheGameTime = gameTime;
            lastDensity = density;
            lastShaftLength = shaftLength;
            lastMaxShafts = maxShafts;
            lastTerrainOcclusion = terrainOcclusion;
            cacheInitialized = true;
        }

        if (cachedShafts.isEmpty()) return;

        // Slight chromatic shift toward golden light near low horizontal sun angles.
        float warmth = 1.0F - smoothstep(0.16F, 0.72F, sunDir.y);
        int red = 255;
        int green = Mth.clamp(Math.round(248.0F - warmth * 18.0F), 0, 255);
        int blue = Mth.clamp(Math.round(220.0F - warmth * 62.0F), 0, 255);

        // Used only to reject shafts lying wholly behind the camera.
        Vector3f viewForward = mc.gameRenderer.getMainCamera().getLookVector();

        try {
            // Configure rendering state
            RenderSystem.enableBlend();
            // Color is added as src × alpha + dst; the alpha channel takes the source alpha and
            // discards the destination's.
            RenderSystem.blendFuncSeparate(
                    GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE,
                    GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ZERO);
            RenderSystem.depthMask(false);
            // Depth-test so shafts are hidden behind opaque blocks; without depth writes,
            // the additive blend brightens whatever translucent geometry they overlap.
            RenderSystem.enableDepthTest();
            // Ribbons and spots are single-sided triangles with no consistent winding, so culling
            // is off to draw them from either side.
            RenderSystem.disableCull();

            // Use position-color shader
            RenderSystem.setShader(GameRenderer::getPositionColorShader);
            RenderSystem.setShaderColor(1F, 1F, 1F, 1F);

            // Every shaft is appended to this one triangle buffer and drawn in a single call.
            BufferBuilder buffer = Tesselator.getInstance().begin(
                    VertexFormat.Mode.TRIANGLES,
                    DefaultVertexFormat.POSITION_COLOR);

            // Vertices are written relative to the camera (ground minus camera position) and
            // transformed by this pose.
            Matrix4f pose = poseStack.last().pose();
            // The 64-block cap is horizontal only, because distSq below ignores Y.
            float maxRenderDistance = 64F;
            float maxRenderDistanceSq = maxRenderDistance * maxRenderDistance;

            for (ShaftInstance shaft : cachedShafts) {
                float baseX = (float) (shaft.groundX - cameraPos.x);
                float baseY = (float) (shaft.groundY - cameraPos.y);
                float baseZ = (float) (shaft.groundZ - cameraPos.z);

                float distSq = baseX * baseX + baseZ * baseZ;
                if (distSq > maxRenderDistanceSq) continue;

                float localLength = shaftLength * shaft.lengthMultiplier;
                // sunDir points toward the sun, so the top end lies localLength blocks along it
                // from the ground anchor.
                float topX = baseX + sunDir.x * localLength;
                float topY = baseY + sunDir.y * localLength;
                float topZ = baseZ + sunDir.z * localLength;

                // Skip the shaft when both of its endpoints are behind the camera.
                float localRadius = baseRadius * shaft.sizeMultiplier;
                // Dot products with the look vector give signed view depth. A shaft is dropped
                // only when both ends lie more than one radius behind the camera.
                float groundViewDepth = baseX * viewForward.x + baseY * viewForward.y + baseZ * viewForward.z;
                float topViewDepth = topX * viewForward.x + topY * viewForward.y + topZ * viewForward.z;
                if (groundViewDepth < -localRadius && topViewDepth < -localRadius) continue;

                // Fade out the ribbon body when it comes close enough to reach the camera.
                // The segment test runs after the behind-view rejection.
                float nearCameraFade = LightShaftMath.nearCameraFade(
                        baseX, baseY, baseZ, topX, topY, topZ, localRadius);
                if (nearCameraFade <= 0F) continue;

                // Quadratic falloff: at 32 blocks (1 - 0.5)² = 0.25, and at 64 blocks it reaches
                // 0.
                float distanceFade = 1.0F - (float) Math.sqrt(distSq) / maxRenderDistance;
                distanceFade *= distanceFade;
                // Example: intensity, both fades and strength at 1 give alpha 80. The cap is 140,
                // and anything under 8 is skipped as invisible.
                int baseAlpha = Math.min(140, Math.round(intensity * distanceFade * nearCameraFade * shaft.strength * 80.0F));
                if (baseAlpha < 8) continue;

                addGradientRibbon(buffer, pose, baseX, baseY, baseZ, topX, topY, topZ,
                        sunDir, localRadius, baseAlpha, red, green, blue);
                // The spot uses 0.8 of the ribbon's ground radius and is laid flat at ground
                // height.
                addGroundSpot(buffer, pose, baseX, baseY, baseZ, localRadius * 0.8F,
                        baseAlpha, red, green, blue);
            }

            // build() yields null when no vertex was added, for example when every shaft was
            // skipped; nothing is drawn then.
            MeshData mesh = buffer.build();
            if (mesh != null) {
                BufferUploader.drawWithShader(mesh);
            }

        } catch (Exception e) {
            LOGGER.error("[LightShafts] Error rendering light shafts", e);
        } finally {
            // Restore rendering state
            RenderSystem.depthMask(true);
            RenderSystem.enableCull();
            RenderSystem.disableBlend();
            RenderSystem.defaultBlendFunc();
        }
    }

    /**
     * Finds positions where light can actually land on the terrain.
     */
    private static void findLightShaftPositions(
            Minecraft mc,
            Vec3 playerPos,
            Vector3f sunDir,
            float density,
            int maxShafts,
            float shaftLength,
            boolean terrainOcclusion) {
        // Cleared first, so an early return leaves an empty cache rather than stale shafts.
        cachedShafts.clear();

        Level level = mc.level;
        if (level == null) return;

        // Derive a bounded search radius from the configured density.
        int searchRadius = Mth.clamp((int) (24.0F * density) + 16, 16, 40);
        // Example: maxShafts 20 and density 0.5 give a target of 10, but never fewer than 3.
        int maxTarget = Mth.clamp((int) (maxShafts * density), 3, maxShafts);
        // Three spares per wanted shaft allow for later rejections by chunk, height, light or
        // occlusion.
        int candidateCapacity = Math.min(MAX_CANDIDATE_POOL, maxTarget * 3);
        // These cells cover the bounding square; the circular distance test below trims its
        // corners.
        int minCellX = Mth.floor((playerPos.x - searchRadius) / LATTICE_SIZE);
        int maxCellX = Mth.floor((playerPos.x + searchRadius) / LATTICE_SIZE);
        int minCellZ = Mth.floor((playerPos.z - searchRadius) / LATTICE_SIZE);
        int maxCellZ = Mth.floor((playerPos.z + searchRadius) / LATTICE_SIZE);
        // Mixing in the dimension's id makes the same cell coordinates pick different points in
        // different dimensions.
        int levelSalt = level.dimension().location().hashCode();
        double maxCellDistanceSq = (double) searchRadius * searchRadius;
        int candidateCount = 0;

        for (int cellZ = minCellZ; cellZ <= maxCellZ; cellZ++) {
            for (int cellX = minCellX; cellX <= maxCellX; cellX++) {
                // The hash depends only on cell and dimension, so a cell always yields the same
                // point and score and shafts stay put as the camera moves.
                long cellHash = mix64(cellX * 7146057691288625177L
                        ^ cellZ * -7046029254386353131L
                        ^ levelSalt);
                // An offset of 1..6 keeps points off the cell's outer blocks 0 and 7. For cellX -2
                // the base is -16, so X falls in -15..-10.
                int interiorSpan = LATTICE_SIZE - 2;
                int candidateX = cellX * LATTICE_SIZE + 1 + (int) Long.remainderUnsigned(cellHash, interiorSpan);
                int candidateZ = cellZ * LATTICE_SIZE + 1
                        + (int) Long.remainderUnsigned(mix64(cellHash), interiorSpan);
                double distanceDx = candidateX + 0.5D - playerPos.x;
                double distanceDz = candidateZ + 0.5D - playerPos.z;
                // The test uses the chosen block's center, so a cell straddling the radius is kept
                // or skipped by where its point actually lands.
                if (distanceDx * distanceDx + distanceDz * distanceDz > maxCellDistanceSq) continue;

                // A separate hash ranks cells; a lower unsigned score is preferred.
                long candidateScore = mix64(cellHash ^ 0xd1b54a32d192ed03L);
                // The pool fills to capacity, then each new candidate replaces the current worst,
                // the largest unsigned score, if it beats it. The pool therefore ends with the
                // lowest scores seen.
                if (candidateCount < candidateCapacity) {
                    CANDIDATE_SCORE[candidateCount] = candidateScore;
                    CANDIDATE_X[candidateCount] = candidateX;
                    CANDIDATE_Z[candidateCount] = candidateZ;
                    candidateCount++;
                } else {
                    int worstIndex = 0;
                    for (int i = 1; i < candidateCount; i++) {
                        if (Long.compareUnsigned(CANDIDATE_SCORE[i], CANDIDATE_SCORE[worstIndex]) > 0) {
                            worstIndex = i;
                        }
                    }
                    if (Long.compareUnsigned(candidateScore, CANDIDATE_SCORE[worstIndex]) < 0) {
                        CANDIDATE_SCORE[worstIndex] = candidateScore;
                        CANDIDATE_X[worstIndex] = candidateX;
                        CANDIDATE_Z[worstIndex] = candidateZ;
                    }
                }
            }
        }
        // Ascending order means the loop below tries the best-scoring points first and stops once
        // maxTarget shafts are accepted.
        sortCandidates(candidateCount);

        int playerY = Mth.floor(playerPos.y);
        for (int i = 0; i < candidateCount; i++) {
            // Accepts at most maxTarget shafts, even when the pool holds more valid candidates.
            if (cachedShafts.size() >= maxTarget) break;

            int x = CANDIDATE_X[i];
            int z = CANDIDATE_Z[i];

            // Skip chunks that are not fully loaded
            if (ClientChunkAccess.getLoadedFullChunk(level, x >> 4, z >> 4) == null) continue;

            // Get the terrain height
            int topY = level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z);

            // Skip if too far from player Y level
            if (topY < playerY - 20 || topY > playerY + 40) continue;

            // getHeight returns the Y just above the highest motion-blocking block, so pos is the
            // first open block, and light is read one block higher.
            BlockPos pos = new BlockPos(x, topY, z);

            // Check if this position can receive direct sunlight
            int skyLight = level.getBrightness(LightLayer.SKY, pos.above());
            // Requires sky light of at least 12 out of 15.
            if (skyLight < 12) continue;

            // Derived from the score, so size and length are as stable as placement. Size spans
            // 0.62..1.38 and length spans 0.72..1.18.
            long variation = mix64(CANDIDATE_SCORE[i] ^ 0x94d049bb133111ebL);
            float sizeMultiplier = 0.62F + unitFloat(variation) * 0.76F;
            float strengthMultiplier = skyLight / 15.0F;
            float lengthMultiplier = 0.72F + unitFloat(mix64(variation)) * 0.46F;
            // Occlusion is tested over the same scaled length the ribbon is drawn with.
            if (terrainOcclusion && isBlockedByTerrain(level, x, topY, z, sunDir,
                    shaftLength * lengthMultiplier)) {
                continue;
            }

            // Anchored at the block's center, lifted 0.05 above the surface height.
            cachedShafts.add(new ShaftInstance(
                    x + 0.5D, topY + 0.05D, z + 0.5D,
                    strengthMultiplier,
                    sizeMultiplier,
                    lengthMultiplier));
        }
    }

    /**
     * Samples the heightmap at each third of the shaft along the sun ray; a length of 12 probes at
     * 4, 8 and 12. A probe whose column is more than 2 blocks above it, or whose chunk is not
     * loaded, blocks the shaft.
     */
    private static boolean isBlockedByTerrain(Level level, int groundX, int groundY, int groundZ,
                                              Vector3f sunDir, float shaftLength) {
        for (int sample = 1; sample <= OCCLUSION_SAMPLES; sample++) {
            float distance = shaftLength * sample / (float) OCCLUSION_SAMPLES;
            int sampleX = Mth.floor(groundX + 0.5F + sunDir.x * distance);
            int sampleY = Mth.floor(groundY + sunDir.y * distance);
            int sampleZ = Mth.floor(groundZ + 0.5F + sunDir.z * distance);

            if (ClientChunkAccess.getLoadedFullChunk(level, sampleX >> 4, sampleZ >> 4) == null) return true;
            int surfaceAtSample = level.getHeight(Heightmap.Types.MOTION_BLOCKING, sampleX, sampleZ);
            // Rising terrain should not create a hard shadow from a two-block voxel step.
            if (surfaceAtSample > sampleY + 2) return true;
        }
        return false;
    }

    /**
     * Builds a tapered quad from four triangles split along the center line. Both edges fade to
     * alpha 0, and the center runs from 0.72 × baseAlpha at the ground to baseAlpha / 7 at the
     * tip; baseAlpha 80 gives 58 and 11. The top half-width is 0.16 of the ground radius.
     */
    private static void addGradientRibbon(BufferBuilder buffer, Matrix4f pose,
                                          float baseX, float baseY, float baseZ,
                                          float topX, float topY, float topZ,
                                          Vector3f sunDir, float groundRadius,
                                          int baseAlpha,
                                          int red, int green, int blue) {
        float topRadius = groundRadius * 0.16F;
        // Coordinates are camera-relative, so the negated midpoint is the direction from the shaft
        // to the camera.
        float avgX = (baseX + topX) * 0.5F;
        float avgY = (baseY + topY) * 0.5F;
        float avgZ = (baseZ + topZ) * 0.5F;

        // The ribbon's plane contains the sun ray and camera view ray, maximizing projection
        // area. If the sun ray is nearly parallel to the view ray, fall back to a side
        // direction perpendicular to the sun in the XY plane.
        float viewX = -avgX;
        float viewY = -avgY;
        float viewZ = -avgZ;
        // The cross product sun × view is perpendicular to both, so the ribbon widens across the
        // screen instead of edge-on.
        float sideX = sunDir.y * viewZ - sunDir.z * viewY;
        float sideY = sunDir.z * viewX - sunDir.x * viewZ;
        float sideZ = sunDir.x * viewY - sunDir.y * viewX;
        float sideLengthSq = sideX * sideX + sideY * sideY + sideZ * sideZ;
        // Fallback (sunDir.y, -sunDir.x, 0) is perpendicular to the sun. It has nonzero length
        // because render only draws when sunDir.y ≥ 0.12.
        if (sideLengthSq < 1.0e-6F) {
            sideX = sunDir.y;
            sideY = -sunDir.x;
            sideZ = 0F;
            sideLengthSq = sideX * sideX + sideY * sideY;
        }
        // The max guard keeps the division finite even if the fallback were ever near zero.
        float normalize = 1.0F / (float) Math.sqrt(Math.max(sideLengthSq, 1.0e-6F));
        sideX *= normalize;
        sideY *= normalize;
        sideZ *= normalize;

        float leftX = sideX * groundRadius;
        float leftY = sideY * groundRadius;
        float leftZ = sideZ * groundRadius;
        float tipX = sideX * topRadius;
        float tipY = sideY * topRadius;
        float tipZ = sideZ * topRadius;

        int groundAlpha = Math.round(baseAlpha * 0.72F);
        int tipAlpha = Math.max(1, baseAlpha / 7);
        int softAlpha = 0;

        // First half: ground-left edge, ground center and tip-left edge, then ground center, tip
        // center and tip-left edge.
        addVertex(buffer, pose, baseX - leftX, baseY - leftY, baseZ - leftZ, red, green, blue, softAlpha);
        addVertex(buffer, pose, baseX, baseY, baseZ, red, green, blue, groundAlpha);
        addVertex(buffer, pose, topX - tipX, topY - tipY, topZ - tipZ, red, green, blue, softAlpha);

        addVertex(buffer, pose, baseX, baseY, baseZ, red, green, blue, groundAlpha);
        addVertex(buffer, pose, topX, topY, topZ, red, green, blue, tipAlpha);
        addVertex(buffer, pose, topX - tipX, topY - tipY, topZ - tipZ, red, green, blue, softAlpha);

        // Second half mirrors the first on the positive side vector.
        addVertex(buffer, pose, baseX, baseY, baseZ, red, green, blue, groundAlpha);
        addVertex(buffer, pose, baseX + leftX, baseY + leftY, baseZ + leftZ, red, green, blue, softAlpha);
        addVertex(buffer, pose, topX, topY, topZ, red, green, blue, tipAlpha);

        addVertex(buffer, pose, baseX + leftX, baseY + leftY, baseZ + leftZ, red, green, blue, softAlpha);
        addVertex(buffer, pose, topX + tipX, topY + tipY, topZ + tipZ, red, green, blue, softAlpha);
        addVertex(buffer, pose, topX, topY, topZ, red, green, blue, tipAlpha);
    }

    /**
     * Fan of six triangles around the anchor, flat in XZ. The center alpha is half of baseAlpha,
     * capped at 100, and the rim is 0.
     */
    private static void addGroundSpot(BufferBuilder buffer, Matrix4f pose,
                                      float x, float y, float z, float radius,
                                      int baseAlpha,
                                      int red, int green, int blue) {
        int centerAlpha = Math.min(100, Math.round(baseAlpha * 0.5F));
        int edgeAlpha = 0;
        for (int i = 0; i < SPOT_SEGMENTS; i++) {
            // Wraps the last segment back to angle 0 to close the circle.
            int next = (i + 1) % SPOT_SEGMENTS;
            addVertex(buffer, pose, x, y, z, red, green, blue, centerAlpha);
            addVertex(buffer, pose, x + SPOT_COS[i] * radius, y, z + SPOT_SIN[i] * radius, red, green, blue, edgeAlpha);
            addVertex(buffer, pose, x + SPOT_COS[next] * radius, y, z + SPOT_SIN[next] * radius, red, green, blue, edgeAlpha);
        }
    }

    private static void addVertex(BufferBuilder buffer, Matrix4f pose,
                                  float x, float y, float z,
                                  int red, int green, int blue, int alpha) {
        buffer.addVertex(pose, x, y, z).setColor(red, green, blue, alpha);
    }

    /**
     * Insertion sort, ascending by unsigned score, over the first count entries (at most 96),
     * moving X and Z with each score.
     */
    private static void sortCandidates(int count) {
        for (int i = 1; i < count; i++) {
            long score = CANDIDATE_SCORE[i];
            int x = CANDIDATE_X[i];
            int z = CANDIDATE_Z[i];
            int j = i;
            while (j > 0 && Long.compareUnsigned(score, CANDIDATE_SCORE[j - 1]) < 0) {
                CANDIDATE_SCORE[j] = CANDIDATE_SCORE[j - 1];
                CANDIDATE_X[j] = CANDIDATE_X[j - 1];
                CANDIDATE_Z[j] = CANDIDATE_Z[j - 1];
                j--;
            }
            CANDIDATE_SCORE[j] = score;
            CANDIDATE_X[j] = x;
            CANDIDATE_Z[j] = z;
        }
    }

    /**
     * Xor-shift and multiply rounds spread every input bit across the output, so neighbouring cell
     * coordinates get unrelated hashes.
     */
    private static long mix64(long key) {
        key ^= key >>> 30;
        key *= 0xbf58476d1ce4e5b9L;
        key ^= key >>> 27;
        key *= 0x94d049bb133111ebL;
        return key ^ (key >>> 31);
    }

    /**
     * Uses the top 24 bits times 2^-24, giving [0, 1) in steps exactly representable as float,
     * with a maximum of 1 - 2^-24.
     */
    private static float unitFloat(long bits) {
        return (bits >>> 40) * 0x1.0p-24F;
    }

    /**
     * t is clamped to 0..1, then eased with 3t² - 2t³ so both ends have zero slope.
     */
    private static float smoothstep(float edge0, float edge1, float value) {
        float t = Mth.clamp((value - edge0) / (edge1 - edge0), 0F, 1F);
        return t * t * (3F - 2F * t);
    }

    /**
     * Restores the same starting values as the field declarations, so the next render treats the
     * cache as uninitialized and rebuilds.
     */
    public static void cleanup() {
        cachedShafts.clear();
        cacheInitialized = false;
        lastCellX = Integer.MIN_VALUE;
        lastCellY = Integer.MIN_VALUE;
        lastCellZ = Integer.MIN_VALUE;
        lastSunBin = Integer.MIN_VALUE;
        lastCacheGameTime = Long.MIN_VALUE;
        lastDensity = Float.NaN;
        lastShaftLength = Float.NaN;
        lastMaxShafts = -1;
        lastTerrainOcclusion = false;
    }
}
