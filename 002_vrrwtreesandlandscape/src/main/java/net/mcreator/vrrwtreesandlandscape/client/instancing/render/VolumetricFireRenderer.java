/*
 * Draws translucent, animated flame meshes over fire and soul fire blocks near the player. Each
 * frame, render either reuses or rebuilds a cached list of fire clusters: scanClusters sweeps a
 * box around the player, floodFill groups touching fire blocks of one kind and records through
 * detectAttachment which side each block clings to, and FireCluster holds the result. render then
 * culls clusters by horizontal distance and appends to one shared triangle buffer a floor cone
 * with ember sprites, per-block wall cones and per-block ceiling flames, then draws that buffer
 * once. Static scratch collections and a per-cluster phase map persist between frames and are
 * shared by all these methods.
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
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.mcreator.vrrwtreesandlandscape.client.instancing.config.ClientConfig;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Holds only static state and methods; the private constructor keeps it from being instantiated.
 */
public final class VolumetricFireRenderer {
    private VolumetricFireRenderer() {}

    /**
     * Clusters found by the latest scan, cleared and refilled by scanClusters and read by every
     * render call in between.
     */
    private static final List<FireCluster> cachedClusters = new ArrayList<>();
    /**
     * Wall-clock milliseconds of the last scan; together with lastPlayerPos it decides when render
     * rescans.
     */
    private static long lastScanTime = 0;
    private static BlockPos lastPlayerPos = BlockPos.ZERO;

    /**
     * Attachment codes stored as the fourth entry of each attachments row. Wall codes 2 to 5 index
     * the dirOut table in renderWallFires, so their order must match that table.
     */
    private static final int ATTACH_FLOOR = 0;
    private static final int ATTACH_CEILING = 1;
    private static final int ATTACH_NORTH = 2;
    private static final int ATTACH_SOUTH = 3;
    private static final int ATTACH_WEST = 4;
    private static final int ATTACH_EAST = 5;

    /**
     * Random starting phase per cluster seed, chosen on first draw and dropped by scanClusters
     * once no cluster has that seed, so a fire keeps its flicker timing across rescans as long as
     * its fill starts from the same block.
     */
    private static final Map<Integer, Float> clusterPhases = new HashMap<>();

    /**
     * Scratch collections reused by scanClusters and floodFill instead of being allocated per
     * scan. REUSE_VISITED is cleared once per scan, not once per fill, so a fire block claimed by
     * one cluster is skipped by every later fill and by the outer sweep.
     */
    private static final Set<BlockPos> REUSE_VISITED = new HashSet<>(512);
    private static final Set<Integer> REUSE_ACTIVE_SEEDS = new HashSet<>(64);
    /**
     * Per-fill buffers, cleared at the start of each floodFill; FireCluster receives copies of the
     * first two, so clearing them later leaves built clusters intact.
     */
    private static final List<BlockPos> REUSE_POSITIONS = new ArrayList<>(64);
    private static final List<int[]> REUSE_ATTACHMENTS = new ArrayList<>(64);
    private static final List<BlockPos> REUSE_TO_CHECK = new ArrayList<>(64);
    /**
     * Mutable positions reused for block lookups; REUSE_SCAN_POS is turned into an immutable copy
     * before it is handed to floodFill.
     */
    private static final BlockPos.MutableBlockPos REUSE_SCAN_POS = new BlockPos.MutableBlockPos();
    private static final BlockPos.MutableBlockPos REUSE_NEIGHBOR_POS = new BlockPos.MutableBlockPos();
    /**
     * Output slots for lerpColor3, overwritten for every segment, so the colors must be used
     * before the next call.
     */
    private static final int[] REUSE_COLOR_0 = new int[3];
    private static final int[] REUSE_COLOR_1 = new int[3];

    /**
     * Runs once per frame: refreshes the cluster cache when due, reads the fire settings, sets
     * blending and depth state, then fills one TRIANGLES buffer of POSITION_COLOR vertices for
     * every visible cluster and draws it in a single call. All vertex coordinates are world
     * positions minus the camera position.
     */
    public static void render(PoseStack pose, float partialTick) {
        if (!ClientConfig.safe(ClientConfig.ENABLE_VOLUMETRIC_FIRE, true)) return;
        Minecraft mc = Minecraft.getInstance();
        // The level supplies blocks and game time, and the player position anchors the scan, so
        // neither may be missing.
        if (mc.level == null || mc.player == null) return;

        // maxDist bounds both the scan radius, further capped at 32 in scanClusters, and the
        // horizontal draw distance.
        int maxDist = ClientConfig.safeInt(ClientConfig.EFFECTS_MAX_DISTANCE, 48);
        Vec3 camPos = mc.gameRenderer.getMainCamera().getPosition();
        BlockPos playerPos = mc.player.blockPosition();

        long now = System.currentTimeMillis();
        // Rescans when more than 500 ms have passed or the player has entered a different block;
        // lastPlayerPos is updated here, so walking rescans once per block crossed and standing
        // still rescans about twice a second.
        if (now - lastScanTime > 500 || !playerPos.equals(lastPlayerPos)) {
            int bridging = ClientConfig.safeInt(ClientConfig.FIRE_CLUSTER_BRIDGING, 1);
            scanClusters(mc.level, playerPos, maxDist, bridging);
            lastScanTime = now;
            lastPlayerPos = playerPos;
        }

        // An empty cache skips all render state changes.
        if (cachedClusters.isEmpty()) return;

        float intensity = (float) ClientConfig.safeDouble(ClientConfig.FIRE_INTENSITY, 1.0);
        float heightMult = (float) ClientConfig.safeDouble(ClientConfig.FIRE_HEIGHT, 1.0);
        float thickness = (float) ClientConfig.safeDouble(ClientConfig.FIRE_THICKNESS, 1.0);
        float emission = (float) ClientConfig.safeDouble(ClientConfig.FIRE_EMISSION, 1.0);
        float flickerSpeed = (float) ClientConfig.safeDouble(ClientConfig.FIRE_FLICKER_SPEED, 1.0);
        boolean useDither = ClientConfig.safe(ClientConfig.FIRE_DITHER_ALPHA, true);
        int animDist = ClientConfig.safeInt(ClientConfig.FIRE_ANIM_DISTANCE, 32);
        int quality = ClientConfig.safeInt(ClientConfig.FIRE_QUALITY, 3);
        int emberCount = ClientConfig.safeInt(ClientConfig.FIRE_EMBER_COUNT, 8);

        // quality picks the mesh resolution here; the raw quality value is also used below as the
        // floating-ember gate and in that pass's count.
        QualitySettings qs = getQualitySettings(quality);

        // Animation clock: at flicker speed 1, 20 game ticks advance time by 1.0, and partialTick
        // smooths it between ticks.
        float time = (mc.level.getGameTime() + partialTick) * 0.05f * flickerSpeed;

        // Any exception thrown inside this block is discarded; the state reset after the draw runs
        // only when the block reaches it normally.
        try {
            RenderSystem.enableBlend();
            // With dithering, standard alpha blending is used; without it, color is additive
            // (source times alpha plus destination), which brightens where flames overlap, while
            // the stored alpha is the source alpha alone.
            if (useDither) {
                RenderSystem.defaultBlendFunc();
            } else {
                RenderSystem.blendFuncSeparate(
                        GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE,
                        GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ZERO);
            }
            // Depth testing stays on so terrain hides the flames, but the flames write no depth,
            // so overlapping translucent triangles do not block each other. Culling is off so both
            // sides of every triangle show.
            RenderSystem.depthMask(false);
            RenderSystem.enableDepthTest();
            RenderSystem.disableCull();
            // Pushing fog start and end to the largest float keeps fog from tinting the flames at
            // any distance.
            RenderSystem.setShaderFogStart(Float.MAX_VALUE);
            RenderSystem.setShaderFogEnd(Float.MAX_VALUE);
            RenderSystem.setShader(GameRenderer::getPositionColorShader);

            Tesselator tess = Tesselator.getInstance();
            // One buffer collects every cluster's triangles, three vertices per triangle, each
            // carrying position and RGBA color only.
            BufferBuilder buffer = tess.begin(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.POSITION_COLOR);

            // Squared limits let culled clusters be rejected without a square root.
            float maxDistSq = maxDist * maxDist;
            float animDistSq = animDist * animDist;

            for (FireCluster cluster : cachedClusters) {
                float dx = (float) (cluster.centerX - camPos.x);
                float dz = (float) (cluster.centerZ - camPos.z);
                float distSq = dx * dx + dz * dz;
                // Culling uses only horizontal distance from camera to cluster center; height
                // difference is ignored.
                if (distSq > maxDistSq) continue;

                // Quadratic fade to zero at maxDist: with maxDist 48, a cluster 24 blocks away
                // gets (1 - 0.5)^2 = 0.25 of full intensity.
                float distFade = 1f - (float) Math.sqrt(distSq) / maxDist;
                distFade *= distFade;
                // Clusters beyond animDist get time 0 and animated false, which freezes their
                // shape and skips both ember passes.
                boolean animated = (distSq < animDistSq);
                // A cluster seen for the first time gets a random phase in [0, 2pi) that then
                // stays fixed, so neighboring fires do not flicker in step.
                float phase = clusterPhases.computeIfAbsent(cluster.seed, k -> (float) (Math.random() * Mth.TWO_PI));

                // A cluster with any floor-attached block gets one cone spanning its whole
                // bounding box, plus embers when animated.
                if (cluster.hasFloorFire) {
                    renderSingleCone(buffer, cluster, camPos, animated ? time : 0f, phase,
                            intensity * distFade * emission, heightMult, thickness, useDither, animated, qs);
                    // The floating ember pass needs quality 1 or higher; the tip ember pass
                    // depends only on the configured ember count.
                    if (animated && quality >= 1) {
                        renderFloatingEmbers(buffer, cluster, camPos, time, phase,
                                intensity * distFade, heightMult, thickness, useDither, quality);
                    }
                    if (animated && emberCount > 0) {
                        renderTipEmbers(buffer, cluster, camPos, time, phase,
                                intensity * distFade, heightMult, useDither, emberCount);
                    }
                }

                // Wall and ceiling flames are drawn per attached block, with height scaled to 0.8
                // and 0.6 of the configured value.
                if (cluster.hasWallFire) {
                    renderWallFires(buffer, cluster, camPos, animated ? time : 0f, phase,
                            intensity * distFade * emission, heightMult * 0.8f, thickness, useDither, animated, qs);
                }

                if (cluster.hasCeilingFire) {
                    renderCeilingFires(buffer, cluster, camPos, animated ? time : 0f, phase,
                            intensity * distFade * emission, heightMult * 0.6f, thickness, useDither, animated, qs);
                }
            }

            // The null check covers a build with no vertices, such as a frame where every cluster
            // was culled.
            MeshData mesh = buffer.build();
            if (mesh != null) BufferUploader.drawWithShader(mesh);

            // Restores depth writes, culling and blending to their defaults after the draw.
            RenderSystem.depthMask(true);
            RenderSystem.enableCull();
            RenderSystem.disableBlend();
            RenderSystem.defaultBlendFunc();
        } catch (Exception ignored) {}
    }

    /**
     * Maps quality to rings along the cone height (segments) and points per ring (radials); any
     * value outside 0 to 5 falls back to the level-3 pair of 6 and 8. Each cone costs segments
     * times radials times 12 vertices, so level 3 gives 6 * 8 * 12 = 576 and level 5 gives 1440.
     */
    private static QualitySettings getQualitySettings(int quality) {
        return switch (quality) {
            case 0 -> new QualitySettings(3, 4);
            case 1 -> new QualitySettings(4, 5);
            case 2 -> new QualitySettings(5, 6);
            case 3 -> new QualitySettings(6, 8);
            case 4 -> new QualitySettings(8, 10);
            case 5 -> new QualitySettings(10, 12);
            default -> new QualitySettings(6, 8);
        };
    }

    /**
     * segments is the number of ring-to-ring bands of a cone, and radials the number of points
     * around each ring.
     */
    private record QualitySettings(int segments, int radials) {}

    /**
     * Rebuilds cachedClusters from scratch: every fire or soul fire block in the scan box that no
     * earlier fill has claimed starts a new floodFill, and the resulting clusters replace the old
     * ones. Afterwards, phases of clusters that no longer exist are dropped.
     */
    private static void scanClusters(Level level, BlockPos center, int radius, int bridgeGap) {
        cachedClusters.clear();
        REUSE_VISITED.clear();

        // These caps bound one scan: at radius 32 the box holds 65 * 65 * 25 = 105,625 positions,
        // and at most 32 clusters are kept.
        final int MAX_SCAN_RADIUS = 32;
        final int MAX_CONES = 32;

        int scanRadius = Math.min(radius, MAX_SCAN_RADIUS);
        int cx = center.getX(), cy = center.getY(), cz = center.getZ();

        outer:
        for (int x = -scanRadius; x <= scanRadius; x++) {
            for (int z = -scanRadius; z <= scanRadius; z++) {
                // The vertical range is asymmetric, from 8 below to 16 above the player's block.
                for (int y = -8; y <= 16; y++) {
                    // Checked before every lookup, so the sweep stops as soon as the cluster cap
                    // is reached and fires later in x, z, y order are left out of the cache.
                    if (cachedClusters.size() >= MAX_CONES) break outer;

                    REUSE_SCAN_POS.set(cx + x, cy + y, cz + z);
                    // Blocks already absorbed into a cluster are skipped, so each fire block
                    // belongs to at most one cluster.
                    if (REUSE_VISITED.contains(REUSE_SCAN_POS)) continue;

                    BlockState state = level.getBlockState(REUSE_SCAN_POS);
                    if (state.is(Blocks.FIRE) || state.is(Blocks.SOUL_FIRE)) {
                        // REUSE_SCAN_POS changes on the next iteration, while the start position
                        // is kept in the fill's lists and hashed for the seed. The kind of this
                        // block decides what floodFill accepts, so touching fire and soul fire
                        // form separate clusters.
                        BlockPos startPos = REUSE_SCAN_POS.immutable();
                        FireCluster cluster = floodFill(level, startPos, state.is(Blocks.SOUL_FIRE));
                        if (cluster != null) cachedClusters.add(cluster);
                    }
                }
            }
        }

        // retainAll on the key view removes phases whose seed is not among the new clusters,
        // keeping the map from growing as fires come and go.
        REUSE_ACTIVE_SEEDS.clear();
        for (FireCluster c : cachedClusters) REUSE_ACTIVE_SEEDS.add(c.seed);
        clusterPhases.keySet().retainAll(REUSE_ACTIVE_SEEDS);
    }

    /**
     * Depth-first fill from start over face-adjacent blocks, meaning the four horizontal neighbors
     * plus above and below, of the same fire kind. It gathers positions, attachment rows, the
     * bounding box and which attachment kinds occur. Returns null only if start itself does not
     * match.
     */
    private static FireCluster floodFill(Level level, BlockPos start, boolean isSoul) {
        // A fill stops after 64 blocks; fire blocks it did not reach stay unclaimed and may start
        // clusters of their own later in the sweep, so a large blaze can become several clusters.
        final int MAX_FLOOD_BLOCKS = 64;

        REUSE_POSITIONS.clear();
        REUSE_ATTACHMENTS.clear();
        REUSE_TO_CHECK.clear();

        REUSE_TO_CHECK.add(start);

        int minX = start.getX(), maxX = start.getX();
        int minY = start.getY(), maxY = start.getY();
        int minZ = start.getZ(), maxZ = start.getZ();
        boolean hasFloor = false, hasCeiling = false, hasWall = false;

        while (!REUSE_TO_CHECK.isEmpty() && REUSE_POSITIONS.size() < MAX_FLOOD_BLOCKS) {
            // Taking from the end makes the list a stack, so the fill runs depth first.
            BlockPos pos = REUSE_TO_CHECK.remove(REUSE_TO_CHECK.size() - 1);
            // A position can be pushed several times before it is visited; the duplicates are
            // dropped here.
            if (REUSE_VISITED.contains(pos)) continue;

            BlockState state = level.getBlockState(pos);
            boolean match = isSoul ? state.is(Blocks.SOUL_FIRE) : state.is(Blocks.FIRE);
            // Non-matching blocks are not marked visited, so they may be read again if pushed from
            // another neighbor.
            if (!match) continue;

            REUSE_VISITED.add(pos);
            REUSE_POSITIONS.add(pos);

            // Each row is {x, y, z, attachType}; the wall and ceiling passes read these rows
            // rather than the positions list.
            int attachType = detectAttachment(level, pos);
            REUSE_ATTACHMENTS.add(new int[]{pos.getX(), pos.getY(), pos.getZ(), attachType});

            // Any attachment other than floor or ceiling counts as wall.
            if (attachType == ATTACH_FLOOR) hasFloor = true;
            else if (attachType == ATTACH_CEILING) hasCeiling = true;
            else hasWall = true;

            minX = Math.min(minX, pos.getX());
            maxX = Math.max(maxX, pos.getX());
            minY = Math.min(minY, pos.getY());
            maxY = Math.max(maxY, pos.getY());
            minZ = Math.min(minZ, pos.getZ());
            maxZ = Math.max(maxZ, pos.getZ());

            // Only matching blocks push their six neighbors; the visited check on horizontal
            // neighbors just trims pushes, since the loop head rechecks every popped position.
            for (Direction dir : Direction.Plane.HORIZONTAL) {
                BlockPos neighbor = pos.relative(dir);
                if (!REUSE_VISITED.contains(neighbor)) {
                    REUSE_TO_CHECK.add(neighbor);
                }
            }
            REUSE_TO_CHECK.add(pos.above());
            REUSE_TO_CHECK.add(pos.below());
        }

        if (REUSE_POSITIONS.isEmpty()) return null;

        // The cluster gets copies of the scratch lists. The seed is the start position's hash, so
        // the same fire filled from the same start block keeps its seed, phase and dither pattern
        // across scans.
        return new FireCluster(new ArrayList<>(REUSE_POSITIONS), new ArrayList<>(REUSE_ATTACHMENTS),
                minX, maxX, minY, maxY, minZ, maxZ, start.hashCode(), isSoul, hasFloor, hasWall, hasCeiling);
    }

    /**
     * Returns the first side with a non-air, non-fire neighbor, checked in the order below, north
     * (-Z), south (+Z), west (-X), east (+X), above. A block with something beneath counts as
     * floor even if it also touches a wall, and a block with no such neighbor also counts as
     * floor.
     */
    private static int detectAttachment(Level level, BlockPos firePos) {
        REUSE_NEIGHBOR_POS.set(firePos.getX(), firePos.getY() - 1, firePos.getZ());
        if (isSolidForFire(level.getBlockState(REUSE_NEIGHBOR_POS))) return ATTACH_FLOOR;

        REUSE_NEIGHBOR_POS.set(firePos.getX(), firePos.getY(), firePos.getZ() - 1);
        if (isSolidForFire(level.getBlockState(REUSE_NEIGHBOR_POS))) return ATTACH_NORTH;

        REUSE_NEIGHBOR_POS.set(firePos.getX(), firePos.getY(), firePos.getZ() + 1);
        if (isSolidForFire(level.getBlockState(REUSE_NEIGHBOR_POS))) return ATTACH_SOUTH;

        REUSE_NEIGHBOR_POS.set(firePos.getX() - 1, firePos.getY(), firePos.getZ());
        if (isSolidForFire(level.getBlockState(REUSE_NEIGHBOR_POS))) return ATTACH_WEST;

        REUSE_NEIGHBOR_POS.set(firePos.getX() + 1, firePos.getY(), firePos.getZ());
        if (isSolidForFire(level.getBlockState(REUSE_NEIGHBOR_POS))) return ATTACH_EAST;

        REUSE_NEIGHBOR_POS.set(firePos.getX(), firePos.getY() + 1, firePos.getZ());
        if (isSolidForFire(level.getBlockState(REUSE_NEIGHBOR_POS))) return ATTACH_CEILING;

        return ATTACH_FLOOR;
    }

    /**
     * Any block that is not air, fire or soul fire counts as a surface; only the block type is
     * checked, not its shape.
     */
    private static boolean isSolidForFire(BlockState state) {
        return !state.isAir() && !state.is(Blocks.FIRE) && !state.is(Blocks.SOUL_FIRE);
    }

    /**
     * Builds one flame cone for the whole cluster: a grid of rings, each an ellipse around the
     * cluster center rising from the bottom of the lowest fire block, then joins neighboring rings
     * with triangles colored from base to tip.
     */
    private static void renderSingleCone(BufferBuilder buffer, FireCluster cluster, Vec3 camPos,
                                         float time, float phase, float intensity, float heightMult, float thickness,
                                         boolean useDither, boolean animated, QualitySettings qs) {
        // Bounding box width in blocks; a single block gives 1.
        float sizeX = cluster.maxX - cluster.minX + 1;
        float sizeZ = cluster.maxZ - cluster.minZ + 1;
        float cx = (float) (cluster.centerX - camPos.x);
        float cy = (float) (cluster.minY - camPos.y);
        float cz = (float) (cluster.centerZ - camPos.z);

        // Base radii grow with the box: a 1-wide side gives (0.55 + 0.1) * thickness = 0.65, a
        // 3-wide side 1.75.
        float baseRadiusX = (sizeX * 0.55f + 0.1f) * thickness;
        float baseRadiusZ = (sizeZ * 0.55f + 0.1f) * thickness;
        // Height grows by 0.15 per block up to an extra 0.8: one block gives 1.05, six or more
        // reach the cap of 1.7, before heightMult. renderTipEmbers and renderFloatingEmbers repeat
        // this formula, so a change here must be repeated there to keep embers on the cone.
        float baseHeight = (0.9f + Math.min(cluster.blockCount * 0.15f, 0.8f)) * heightMult;

        float wobbleX1 = 0f, wobbleZ1 = 0f;
        float wobbleX2 = 0f, wobbleZ2 = 0f;
        float intensityPulse = 1f;
        float heightPulse = 1f;

        // Two wobble pairs at fast and slow rates sway the cone; the pulses scale brightness
        // between 0.55 and 1.15 and height between 0.76 and 1.08.
        if (animated) {
            wobbleX1 = Mth.sin(time * 4.2f + phase) * 0.12f;
            wobbleZ1 = Mth.cos(time * 3.7f + phase * 1.2f) * 0.10f;
            wobbleX2 = Mth.sin(time * 1.3f + phase * 0.7f) * 0.08f;
            wobbleZ2 = Mth.cos(time * 1.1f + phase * 0.9f) * 0.06f;
            intensityPulse = 0.85f + 0.30f * Mth.sin(time * 1.8f + phase * 2.1f);
            heightPulse = 0.92f + 0.16f * Mth.sin(time * 2.2f + phase * 1.5f);
        }

        float finalHeight = baseHeight * heightPulse;

        int segments = qs.segments;
        int radials = qs.radials;

        // Ring vertex positions indexed [ring][radial]; segments + 1 rings bound segments bands.
        float[][] posX = new float[segments + 1][radials];
        float[][] posY = new float[segments + 1][radials];
        float[][] posZ = new float[segments + 1][radials];
        float[] cosAngle = new float[radials];
        float[] sinAngle = new float[radials];

        for (int r = 0; r < radials; r++) {
            float angle = (float) r * Mth.TWO_PI / radials;
            cosAngle[r] = Mth.cos(angle);
            sinAngle[r] = Mth.sin(angle);
        }

        for (int s = 0; s <= segments; s++) {
            float t = (float) s / segments;
            float invT = 1f - t;

            // The profile (1 - t)^2 narrows the cone upward, and above t = 0.7 it is pinched
            // further so the tip closes: at t = 0.85 it is 0.0225 * 0.775 = 0.0174, and at t = 1
            // it is 0.
            float profile = invT * invT;
            if (t > 0.7f) {
                float tipT = (t - 0.7f) / 0.3f;
                profile *= (1f - tipT * tipT * 0.9f);
            }

            float segY = cy + finalHeight * t;
            float wobbleStrength = 0f;
            // Wobble strength is zero up to t = 0.08 and then rises as a square root to 1 at the
            // tip, so the base stays planted while the top sways most.
            if (t > 0.08f) {
                float ramp = (t - 0.08f) / 0.92f;
                wobbleStrength = (float) Math.sqrt(ramp);
            }
            float wobX = (wobbleX1 + wobbleX2 * 0.7f) * wobbleStrength;
            float wobZ = (wobbleZ1 + wobbleZ2 * 0.7f) * wobbleStrength;

            float radiusPulse = 1f;
            // Radius breathing also fades in above t = 0.15, reaching plus or minus 10 percent at
            // the tip.
            if (animated && t > 0.15f) {
                float pulseStrength = (t - 0.15f) / 0.85f;
                radiusPulse = 1f + pulseStrength * 0.10f * Mth.sin(time * 3f + phase + t * 2f);
            }

            float radiusX = baseRadiusX * profile * radiusPulse;
            float radiusZ = baseRadiusZ * profile * radiusPulse;

            for (int r = 0; r < radials; r++) {
                // A fixed per-vertex jitter from the ring and radial index and the cluster phase
                // scales each radius by 0.92 to 1.08, giving a ragged but stable outline.
                int varSeed = ((s * radials + r) * 7919 + (int)(phase * 1000)) & 0xFFFF;
                float variation = 0.92f + (varSeed / 65535f) * 0.16f;

                posX[s][r] = cx + cosAngle[r] * radiusX * variation + wobX;
                posY[s][r] = segY;
                posZ[s][r] = cz + sinAngle[r] * radiusZ * variation + wobZ;
            }
        }

        int[] baseC, midC, tipC;
        // Soul fire uses a fixed cyan-to-blue gradient; regular fire shifts its base and middle
        // greens and blues by boost, which runs from -9 to 9 as intensityPulse goes from 0.55 to
        // 1.15.
        if (cluster.isSoul) {
            baseC = new int[]{200, 255, 255};
            midC = new int[]{80, 200, 255};
            tipC = new int[]{30, 100, 180};
        } else {
            int boost = (int)(30 * (intensityPulse - 0.85f));
            baseC = new int[]{255, Math.min(255, 255 + boost), Math.min(255, 200 + boost)};
            midC = new int[]{255, Math.min(255, 140 + boost), 30};
            tipC = new int[]{180, 30, 5};
        }

        // Alpha starts at 180 scaled by intensity and pulse, clamped to the byte range.
        int baseAlpha = (int)(180 * intensity * intensityPulse);
        baseAlpha = Mth.clamp(baseAlpha, 0, 255);

        for (int s = 0; s < segments; s++) {
            float t0 = (float) s / segments;
            float t1 = (float) (s + 1) / segments;

            lerpColor3(baseC, midC, tipC, t0, REUSE_COLOR_0);
            lerpColor3(baseC, midC, tipC, t1, REUSE_COLOR_1);
            int[] c0 = REUSE_COLOR_0;
            int[] c1 = REUSE_COLOR_1;

            // Each band fades upward: its bottom edge keeps 1 - 0.5t of the alpha and its top edge
            // 1 - 0.6t, so the tip ring ends at 40 percent.
            int a0 = (int)(baseAlpha * (1f - t0 * 0.5f));
            int a1 = (int)(baseAlpha * (1f - t1 * 0.6f));

            // Dithering adds -10, -3, 4 or 11 to a band's alpha, chosen by two seed bits per band,
            // so bands differ slightly but stay fixed over time.
            if (useDither) {
                int d = (cluster.seed >> (s * 2)) & 3;
                a0 = a0 - 10 + d * 7;
                a1 = a1 - 10 + d * 7;
            }
            a0 = Mth.clamp(a0, 0, 255);
            a1 = Mth.clamp(a1, 0, 255);

            for (int r = 0; r < radials; r++) {
                // r2 wraps the last radial back to 0 to close the ring.
                int r2 = (r + 1) % radials;

                float x00 = posX[s][r], y00 = posY[s][r], z00 = posZ[s][r];
                float x01 = posX[s][r2], y01 = posY[s][r2], z01 = posZ[s][r2];
                float x10 = posX[s + 1][r], y10 = posY[s + 1][r], z10 = posZ[s + 1][r];
                float x11 = posX[s + 1][r2], y11 = posY[s + 1][r2], z11 = posZ[s + 1][r2];

                // Each quad is emitted as four triangles: two split along one diagonal and two
                // along the other with opposite winding, so the quad's area is covered twice.
                buffer.addVertex(x00, y00, z00).setColor(c0[0], c0[1], c0[2], a0);
                buffer.addVertex(x01, y01, z01).setColor(c0[0], c0[1], c0[2], a0);
                buffer.addVertex(x11, y11, z11).setColor(c1[0], c1[1], c1[2], a1);

                buffer.addVertex(x00, y00, z00).setColor(c0[0], c0[1], c0[2], a0);
                buffer.addVertex(x11, y11, z11).setColor(c1[0], c1[1], c1[2], a1);
                buffer.addVertex(x10, y10, z10).setColor(c1[0], c1[1], c1[2], a1);

                buffer.addVertex(x01, y01, z01).setColor(c0[0], c0[1], c0[2], a0);
                buffer.addVertex(x00, y00, z00).setColor(c0[0], c0[1], c0[2], a0);
                buffer.addVertex(x10, y10, z10).setColor(c1[0], c1[1], c1[2], a1);

                buffer.addVertex(x01, y01, z01).setColor(c0[0], c0[1], c0[2], a0);
                buffer.addVertex(x10, y10, z10).setColor(c1[0], c1[1], c1[2], a1);
                buffer.addVertex(x11, y11, z11).setColor(c1[0], c1[1], c1[2], a1);
            }
        }
    }

    /**
     * Draws small sparks rising from near the cone tip, each on a fixed cycle: it fades in, climbs
     * up to 1.5 * heightMult, spirals outward, fades out and restarts. Parameters come from
     * hash64, so each ember repeats the same path every cycle.
     */
    private static void renderTipEmbers(BufferBuilder buffer, FireCluster cluster, Vec3 camPos,
                                        float time, float phase, float intensity, float heightMult,
                                        boolean useDither, int maxEmbers) {
        float tipX = (float) cluster.centerX;
        float tipZ = (float) cluster.centerZ;
        // Sparks start at 85 percent of the unpulsed cone height, using the same height formula as
        // renderSingleCone.
        float tipY = cluster.minY + (0.9f + Math.min(cluster.blockCount * 0.15f, 0.8f)) * heightMult * 0.85f;

        // One ember per block plus three, capped by the configured maximum: two blocks with a
        // maximum of 8 give 5.
        int count = Math.min(cluster.blockCount + 3, maxEmbers);

        for (int i = 0; i < count; i++) {
            // Each 16-bit slice of the hash drives one parameter, scaled to [0, 1] by dividing by
            // 65535.
            long hash = hash64(cluster.seed + 7777, i);

            float emberPhase = ((hash & 0xFFFF) / 65535f) * Mth.TWO_PI;
            float riseSpeed = 0.15f + ((hash >> 16) & 0xFFFF) / 65535f * 0.20f;
            float baseSize = 0.015f + ((hash >> 32) & 0xFFFF) / 65535f * 0.015f;
            float driftDir = (((hash >> 48) & 0xFFFF) / 65535f) * Mth.TWO_PI;

            // cycle is the fractional part of a linear clock, and emberPhase only offsets it to
            // spread embers over the cycle. With riseSpeed 0.2, one cycle lasts 2.5 time units,
            // about 50 ticks at flicker speed 1.
            float cycle = ((time * riseSpeed * 2f + emberPhase) % 1.0f);
            float lifeT = cycle;

            float riseHeight = lifeT * 1.5f * heightMult;
            // Drift grows with the square of life, so sparks rise almost straight at first and
            // spread out near the end, by at most 0.4 blocks.
            float driftAmount = lifeT * lifeT * 0.4f;
            float spiralAngle = driftDir + lifeT * 2f;

            float ex = tipX + Mth.cos(spiralAngle) * driftAmount;
            float ey = tipY + riseHeight;
            float ez = tipZ + Mth.sin(spiralAngle) * driftAmount;

            float crx = (float) (ex - camPos.x);
            float cry = (float) (ey - camPos.y);
            float crz = (float) (ez - camPos.z);

            // Sparks shrink to 30 percent of their size; alpha ramps in over the first eighth of
            // life and falls off, squared, over the last 40 percent.
            float size = baseSize * (1f - lifeT * 0.7f);
            float fadeIn = Mth.clamp(lifeT * 8f, 0f, 1f);
            float fadeOut = Mth.clamp((1f - lifeT) * 2.5f, 0f, 1f);
            float alpha = fadeIn * fadeOut * fadeOut * intensity;

            int a = (int)(alpha * 255);
            if (useDither) {
                // Dithering adds or removes 20 alpha per ember based on one hash bit.
                a += ((hash >> 5) & 1) == 0 ? 20 : -20;
            }
            a = Mth.clamp(a, 0, 255);

            // Sparks this faint are skipped and add no vertices.
            if (a < 10) continue;

            // Soul embers shift from pale blue toward deeper blue; regular embers go from
            // yellow-orange toward red: at lifeT 0.5 the color is (255, 125, 55).
            int er, eg, eb;
            if (cluster.isSoul) {
                er = (int)(140 + (1f - lifeT) * 60);
                eg = (int)(200 - lifeT * 50);
                eb = 255;
            } else {
                er = 255;
                eg = (int)(200 - lifeT * 150);
                eb = (int)(100 - lifeT * 90);
            }

            // Two crossed triangles, one in the XY plane and one in the ZY plane, each pointing up
            // with the apex at half alpha, so the spark shows from any horizontal angle.
            buffer.addVertex(crx - size, cry, crz).setColor(er, eg, eb, a);
            buffer.addVertex(crx + size, cry, crz).setColor(er, eg, eb, a);
            buffer.addVertex(crx, cry + size * 1.5f, crz).setColor(er, eg, eb, a / 2);

            buffer.addVertex(crx, cry, crz - size).setColor(er, eg, eb, a);
            buffer.addVertex(crx, cry, crz + size).setColor(er, eg, eb, a);
            buffer.addVertex(crx, cry + size * 1.5f, crz).setColor(er, eg, eb, a / 2);
        }
    }

    /**
     * Scatters glowing specks inside the floor cone. Each speck gets a fixed height and a fraction
     * of the cone radius at that height from hash64, then circles and bobs with time.
     */
    private static void renderFloatingEmbers(BufferBuilder buffer, FireCluster cluster, Vec3 camPos,
                                             float time, float phase, float intensity, float heightMult, float thickness,
                                             boolean useDither, int quality) {
        float sizeX = cluster.maxX - cluster.minX + 1;
        float sizeZ = cluster.maxZ - cluster.minZ + 1;

        // 0.45 per block is smaller than the cone's 0.55 per block plus 0.1, which keeps specks
        // inside the flame.
        float baseRadiusX = sizeX * 0.45f * thickness;
        float baseRadiusZ = sizeZ * 0.45f * thickness;
        float coneHeight = (0.9f + Math.min(cluster.blockCount * 0.15f, 0.8f)) * heightMult;

        // (quality + 2) times min(blockCount + 1, 4), capped at 24: quality 3 with one block gives
        // 10, with three or more blocks 20, and quality 5 with three blocks would give 28 but is
        // held to 24.
        int emberCount = quality + 2;
        emberCount *= Math.min(cluster.blockCount + 1, 4);
        emberCount = Math.min(emberCount, 24);

        for (int i = 0; i < emberCount; i++) {
            long hash = hash64(cluster.seed + 12345, i);

            // Height fraction in [0.1, 0.95] of the cone height.
            float heightT = 0.1f + ((hash & 0xFFFF) / 65535f) * 0.85f;
            float angleOffset = ((hash >> 16) & 0xFFFF) / 65535f * Mth.TWO_PI;
            float radiusFraction = 0.1f + ((hash >> 32) & 0xFFFF) / 65535f * 0.7f;

            float invT = 1f - heightT;
            // Radius follows the cone's (1 - t)^2 taper at that height, then scales by 0.1 to 0.8.
            float coneRadiusX = baseRadiusX * invT * invT * radiusFraction;
            float coneRadiusZ = baseRadiusZ * invT * invT * radiusFraction;

            float animSpeed = 0.5f + ((hash >> 48) & 0xFFFF) / 65535f * 0.8f;
            // X and Z use different angle rates, the Z angle scaled by 0.7, so each speck traces a
            // looping path instead of a circle.
            float driftAngle = angleOffset + time * animSpeed * 0.8f;
            float driftX = Mth.sin(driftAngle) * coneRadiusX;
            float driftZ = Mth.cos(driftAngle * 0.7f + 0.5f) * coneRadiusZ;

            float bobPhase = ((hash >> 8) & 0xFFFF) / 65535f * Mth.TWO_PI;
            // Vertical bob of up to 0.08 * heightMult around the fixed height.
            float verticalBob = Mth.sin(time * animSpeed * 1.5f + bobPhase) * 0.08f * heightMult;

            float ex = (float) cluster.centerX + driftX;
            float ey = cluster.minY + coneHeight * heightT + verticalBob;
            float ez = (float) cluster.centerZ + driftZ;

            float crx = (float) (ex - camPos.x);
            float cry = (float) (ey - camPos.y);
            float crz = (float) (ez - camPos.z);

            // Size, alpha and bob share bobPhase and animSpeed, so each speck pulses on its own
            // rhythm. These hash slices overlap the ones above, so the values are correlated with
            // the earlier ones.
            float baseSize = 0.025f + ((hash >> 40) & 0xFFFF) / 65535f * 0.025f;
            float sizePulse = 0.8f + 0.4f * Mth.sin(time * animSpeed * 3f + bobPhase);
            float size = baseSize * sizePulse;

            // Alpha pulses between 0.18 and 0.9 of intensity and is dimmed by up to about 28
            // percent toward the top of the cone.
            float alphaPulse = 0.6f + 0.4f * Mth.sin(time * animSpeed * 2.5f + bobPhase * 1.3f);
            float alpha = intensity * alphaPulse * 0.9f;
            alpha *= (1f - heightT * 0.3f);

            int a = (int)(alpha * 255);
            if (useDither) {
                a += ((hash >> 3) & 1) == 0 ? 15 : -15;
            }
            a = Mth.clamp(a, 0, 255);

            // Specks under alpha 15 are dropped.
            if (a < 15) continue;

            int er, eg, eb;
            if (cluster.isSoul) {
                er = (int)(180 - heightT * 60);
                eg = (int)(220 - heightT * 40);
                eb = 255;
            } else {
                // Regular specks go from pale yellow low in the cone to orange higher up: at
                // heightT 0.5, colorT 0.4 gives (255, 183, 116).
                float colorT = heightT * 0.8f;
                er = 255;
                eg = (int)(255 - colorT * 180);
                eb = (int)(180 - colorT * 160);
            }

            // Four triangles in two crossed vertical planes: in each plane one points up and one
            // points down with a shorter apex, forming a small diamond drawn in both windings.
            buffer.addVertex(crx - size, cry, crz).setColor(er, eg, eb, a);
            buffer.addVertex(crx + size, cry, crz).setColor(er, eg, eb, a);
            buffer.addVertex(crx, cry + size, crz).setColor(er, eg, eb, a * 3 / 4);

            buffer.addVertex(crx + size, cry, crz).setColor(er, eg, eb, a);
            buffer.addVertex(crx - size, cry, crz).setColor(er, eg, eb, a);
            buffer.addVertex(crx, cry - size * 0.5f, crz).setColor(er, eg, eb, a * 3 / 4);

            buffer.addVertex(crx, cry, crz - size).setColor(er, eg, eb, a);
            buffer.addVertex(crx, cry, crz + size).setColor(er, eg, eb, a);
            buffer.addVertex(crx, cry + size, crz).setColor(er, eg, eb, a * 3 / 4);

            buffer.addVertex(crx, cry, crz + size).setColor(er, eg, eb, a);
            buffer.addVertex(crx, cry, crz - size).setColor(er, eg, eb, a);
            buffer.addVertex(crx, cry - size * 0.5f, crz).setColor(er, eg, eb, a * 3 / 4);
        }
    }

    /**
     * Three-stop gradient: t below 0.5 blends the first color toward the second, t from 0.5 to 1
     * blends the second toward the third, and each channel is truncated to an int. For regular
     * fire, green at t = 0.25 is 255 + (140 - 255) * 0.5 = 197.5, stored as 197.
     */
    private static void lerpColor3(int[] c0, int[] c1, int[] c2, float t, int[] out) {
        if (t < 0.5f) {
            float lt = t * 2f;
            out[0] = (int)(c0[0] + (c1[0] - c0[0]) * lt);
            out[1] = (int)(c0[1] + (c1[1] - c0[1]) * lt);
            out[2] = (int)(c0[2] + (c1[2] - c0[2]) * lt);
        } else {
            float lt = (t - 0.5f) * 2f;
            out[0] = (int)(c1[0] + (c2[0] - c1[0]) * lt);
            out[1] = (int)(c1[1] + (c2[1] - c1[1]) * lt);
            out[2] = (int)(c1[2] + (c2[2] - c1[2]) * lt);
        }
    }

    /**
     * Deterministic 64-bit mix of seed and index by multiplications and xor-shifts, so the same
     * ember index of the same cluster gets the same parameters every frame while neighboring
     * indices look unrelated. seed and index are multiplied as longs, so overflow wraps within 64
     * bits.
     */
    private static long hash64(int seed, int index) {
        long h = seed * 5871781006564002453L + index * -7046029254386353131L;
        h ^= h >>> 33;
        h *= -49064778989728563L;
        h ^= h >>> 33;
        return h;
    }

    // -------------------------------------------------------------------------
    // Wall/vertical fire rendering
    // -------------------------------------------------------------------------
    private static void renderWallFires(BufferBuilder buffer, FireCluster cluster, Vec3 camPos,
                                        float time, float phase, float intensity, float heightMult, float thickness,
                                        boolean useDither, boolean animated, QualitySettings qs) {

        // Direction: outward normal of wall
        final float[][] dirOut = {
                {0f, 0f},        // FLOOR (0) - unused
                {0f, 0f},        // CEILING (1) - unused
                {0f, 1f},        // NORTH - fire faces +Z
                {0f, -1f},       // SOUTH - fire faces -Z
                {1f, 0f},        // WEST - fire faces +X
                {-1f, 0f},       // EAST - fire faces -X
        };

        // Colors
        int[] baseC, midC, tipC;
        // Gives every wall-attached block its own cone that starts at the wall, leans out from it
        // and curves upward; floor and ceiling rows of the same cluster are ignored here. The soul
        // gradient matches renderSingleCone, while regular fire uses the base palette without the
        // brightness boost.
        if (cluster.isSoul) {
            baseC = new int[]{200, 255, 255};
            midC = new int[]{80, 200, 255};
            tipC = new int[]{30, 100, 180};
        } else {
            baseC = new int[]{255, 255, 200};
            midC = new int[]{255, 140, 30};
            tipC = new int[]{180, 30, 5};
        }

        int baseAlpha = (int)(180 * intensity);
        baseAlpha = Mth.clamp(baseAlpha, 0, 255);
        // Returns before any per-block work when the faded intensity leaves almost no alpha, as
        // for a distant cluster.
        if (baseAlpha < 10) return;

        int segments = qs.segments;
        int radials = qs.radials;

        // Pre-calculate angles
        float[] cosAngle = new float[radials];
        float[] sinAngle = new float[radials];
        for (int r = 0; r < radials; r++) {
            float angle = (float) r * Mth.TWO_PI / radials;
            cosAngle[r] = Mth.cos(angle);
            sinAngle[r] = Mth.sin(angle);
        }

        // Animation offsets
        float wobbleH = 0f, wobbleV = 0f;
        float intensityPulse = 1f;
        float heightPulse = 1f;
        if (animated) {
            wobbleH = Mth.sin(time * 4.2f + phase) * 0.10f;
            wobbleV = Mth.cos(time * 3.7f + phase * 1.2f) * 0.08f;
            intensityPulse = 0.85f + 0.30f * Mth.sin(time * 1.8f + phase * 2.1f);
            heightPulse = 0.92f + 0.16f * Mth.sin(time * 2.2f + phase * 1.5f);
        }

        // Render each wall attachment
        for (int[] att : cluster.attachments) {
            int attachType = att[3];

            // Skip floor and ceiling (handled elsewhere)
            if (attachType < 2 || attachType > 5) continue;

            // Block center horizontally and bottom of the block vertically.
            float fx = att[0] + 0.5f;
            float fy = att[1];
            float fz = att[2] + 0.5f;

            // outX and outZ point away from the solid neighbor that detectAttachment found, and
            // the base below is moved the opposite way toward it.
            float outX = dirOut[attachType][0];
            float outZ = dirOut[attachType][1];

            // Per-block variation
            int hash = (att[0] * 73856093) ^ (att[1] * 19349663) ^ (att[2] * 83492791);
            // Spatial hash of the block position, masked to 16 bits; it sets the 0.9 to 1.1 size
            // variation, the per-vertex jitter and the dither bits, all stable for that block.
            hash = hash & 0xFFFF;
            float variation = 0.90f + (hash / 65535f) * 0.20f;

            // Cone dimensions
            float baseRadius = 0.45f * thickness * variation;
            float coneHeight = 0.90f * heightMult * heightPulse * variation;

            // Position at base of cone
            float baseX = fx - outX * 0.45f;
            float baseY = fy + 0.5f;
            float baseZ = fz - outZ * 0.45f;

            float cbx = (float)(baseX - camPos.x);
            float cby = (float)(baseY - camPos.y);
            float cbz = (float)(baseZ - camPos.z);

            // Build vertices
            float[][] posX = new float[segments + 1][radials];
            float[][] posY = new float[segments + 1][radials];
            float[][] posZ = new float[segments + 1][radials];

            for (int s = 0; s <= segments; s++) {
                // The ring centers follow a curve: the outward offset t(2 - t)/2 reaches 0.5
                // blocks at the tip and grows fastest near the base, while the rise t^2 *
                // coneHeight grows slowest there. The flame therefore leaves the wall sideways and
                // then turns upward; at t = 0.5 the center is 0.375 out and a quarter of
                // coneHeight up.
                float t = (float) s / segments;
                float invT = 1f - t;

                // Profile shape
                float profile = invT * invT;
                if (t > 0.7f) {
                    float tipT = (t - 0.7f) / 0.3f;
                    profile *= (1f - tipT * tipT * 0.9f);
                }

                // Outward lean
                float outward = t * (2f - t) * 0.5f;

                // Height
                float upward = t * t * coneHeight;

                // Wobble
                float wobStr = (t > 0.08f) ? (float) Math.sqrt((t - 0.08f) / 0.92f) : 0f;
                // Horizontal wobble moves X fully and Z by half whatever the wall side; vertical
                // wobble moves the center up and down.
                float centerX = cbx + outX * outward + wobbleH * wobStr;
                float centerY = cby + upward + wobbleV * wobStr;
                float centerZ = cbz + outZ * outward + wobbleH * wobStr * 0.5f;

                // Radius
                float radius = baseRadius * profile;
                if (animated && t > 0.15f) {
                    float pulseStr = (t - 0.15f) / 0.85f;
                    radius *= (1f + pulseStr * 0.10f * Mth.sin(time * 3f + phase + t * 2f));
                }

                // Circle vertices
                for (int r = 0; r < radials; r++) {
                    int varSeed = ((s * radials + r) * 7919 + hash) & 0xFFFF;
                    float varMult = 0.92f + (varSeed / 65535f) * 0.16f;

                    float horizSpread = cosAngle[r] * radius * varMult;
                    float vertSpread = sinAngle[r] * radius * varMult;

                    // Each ring lies in the vertical plane facing out of the wall: its horizontal
                    // spread runs along (-outZ, outX), perpendicular to the outward direction, and
                    // its other spread is vertical.
                    posX[s][r] = centerX + (-outZ) * horizSpread;
                    posY[s][r] = centerY + vertSpread;
                    posZ[s][r] = centerZ + (outX) * horizSpread;
                }
            }

            // Render triangles
            int alphaBase = (int)(baseAlpha * intensityPulse);

            // Bands are triangulated, faded and dithered as in renderSingleCone, but the dither
            // bits come from the block hash.
            for (int s = 0; s < segments; s++) {
                float t0 = (float) s / segments;
                float t1 = (float) (s + 1) / segments;

                lerpColor3(baseC, midC, tipC, t0, REUSE_COLOR_0);
                lerpColor3(baseC, midC, tipC, t1, REUSE_COLOR_1);

                int a0 = (int)(alphaBase * (1f - t0 * 0.5f));
                int a1 = (int)(alphaBase * (1f - t1 * 0.6f));

                if (useDither) {
                    int d = (hash >> (s * 2)) & 3;
                    a0 = a0 - 10 + d * 7;
                    a1 = a1 - 10 + d * 7;
                }
                a0 = Mth.clamp(a0, 0, 255);
                a1 = Mth.clamp(a1, 0, 255);

                for (int r = 0; r < radials; r++) {
                    int r2 = (r + 1) % radials;

                    float x00 = posX[s][r], y00 = posY[s][r], z00 = posZ[s][r];
                    float x01 = posX[s][r2], y01 = posY[s][r2], z01 = posZ[s][r2];
                    float x10 = posX[s + 1][r], y10 = posY[s + 1][r], z10 = posZ[s + 1][r];
                    float x11 = posX[s + 1][r2], y11 = posY[s + 1][r2], z11 = posZ[s + 1][r2];

                    buffer.addVertex(x00, y00, z00).setColor(REUSE_COLOR_0[0], REUSE_COLOR_0[1], REUSE_COLOR_0[2], a0);
                    buffer.addVertex(x01, y01, z01).setColor(REUSE_COLOR_0[0], REUSE_COLOR_0[1], REUSE_COLOR_0[2], a0);
                    buffer.addVertex(x11, y11, z11).setColor(REUSE_COLOR_1[0], REUSE_COLOR_1[1], REUSE_COLOR_1[2], a1);

                    buffer.addVertex(x00, y00, z00).setColor(REUSE_COLOR_0[0], REUSE_COLOR_0[1], REUSE_COLOR_0[2], a0);
                    buffer.addVertex(x11, y11, z11).setColor(REUSE_COLOR_1[0], REUSE_COLOR_1[1], REUSE_COLOR_1[2], a1);
                    buffer.addVertex(x10, y10, z10).setColor(REUSE_COLOR_1[0], REUSE_COLOR_1[1], REUSE_COLOR_1[2], a1);

                    buffer.addVertex(x01, y01, z01).setColor(REUSE_COLOR_0[0], REUSE_COLOR_0[1], REUSE_COLOR_0[2], a0);
                    buffer.addVertex(x00, y00, z00).setColor(REUSE_COLOR_0[0], REUSE_COLOR_0[1], REUSE_COLOR_0[2], a0);
                    buffer.addVertex(x10, y10, z10).setColor(REUSE_COLOR_1[0], REUSE_COLOR_1[1], REUSE_COLOR_1[2], a1);

                    buffer.addVertex(x01, y01, z01).setColor(REUSE_COLOR_0[0], REUSE_COLOR_0[1], REUSE_COLOR_0[2], a0);
                    buffer.addVertex(x10, y10, z10).setColor(REUSE_COLOR_1[0], REUSE_COLOR_1[1], REUSE_COLOR_1[2], a1);
                    buffer.addVertex(x11, y11, z11).setColor(REUSE_COLOR_1[0], REUSE_COLOR_1[1], REUSE_COLOR_1[2], a1);
                }
            }
        }
    }

    // -------------------------------------------------------------------------
    // Ceiling fire rendering
    // -------------------------------------------------------------------------
    private static void renderCeilingFires(BufferBuilder buffer, FireCluster cluster, Vec3 camPos,
                                           float time, float phase, float intensity, float heightMult, float thickness,
                                           boolean useDither, boolean animated, QualitySettings qs) {

        // Colors
        int[] baseC, midC, tipC;
        // For every ceiling-attached block, draws a flat disc at the block's top face and a
        // bulging flame column rising from that plane. Besides the floor cone's wobble set, it
        // uses a clock that ripples the disc rim.
        if (cluster.isSoul) {
            baseC = new int[]{200, 255, 255};
            midC = new int[]{80, 200, 255};
            tipC = new int[]{30, 100, 180};
        } else {
            baseC = new int[]{255, 255, 200};
            midC = new int[]{255, 140, 30};
            tipC = new int[]{180, 30, 5};
        }

        int baseAlpha = (int)(180 * intensity);
        baseAlpha = Mth.clamp(baseAlpha, 0, 255);
        // Same early return as the wall pass when almost no alpha is left.
        if (baseAlpha < 10) return;

        int segments = qs.segments;
        int radials = qs.radials;

        // Pre-calculate angles
        float[] cosAngle = new float[radials];
        float[] sinAngle = new float[radials];
        for (int r = 0; r < radials; r++) {
            float angle = (float) r * Mth.TWO_PI / radials;
            cosAngle[r] = Mth.cos(angle);
            sinAngle[r] = Mth.sin(angle);
        }

        // Animation offsets
        float wobbleX1 = 0f, wobbleZ1 = 0f;
        float wobbleX2 = 0f, wobbleZ2 = 0f;
        float intensityPulse = 1f;
        float heightPulse = 1f;
        float capWobble = 0f;
        if (animated) {
            wobbleX1 = Mth.sin(time * 4.2f + phase) * 0.12f;
            wobbleZ1 = Mth.cos(time * 3.7f + phase * 1.2f) * 0.10f;
            wobbleX2 = Mth.sin(time * 1.3f + phase * 0.7f) * 0.08f;
            wobbleZ2 = Mth.cos(time * 1.1f + phase * 0.9f) * 0.06f;
            intensityPulse = 0.85f + 0.30f * Mth.sin(time * 1.8f + phase * 2.1f);
            heightPulse = 0.92f + 0.16f * Mth.sin(time * 2.2f + phase * 1.5f);
            // capWobble drives the disc ripple; when not animated it stays 0, as do the wave
            // offsets computed from it.
            capWobble = time * 2.5f + phase;
        }

        // Render each ceiling attachment
        for (int[] att : cluster.attachments) {
            if (att[3] != ATTACH_CEILING) continue;

            float fx = att[0] + 0.5f;
            // The disc sits on the top face of the fire block, where it meets the solid block that
            // made this a ceiling attachment.
            float fy = att[1] + 1f;  // Top of block
            float fz = att[2] + 0.5f;

            // Per-block variation
            int hash = (att[0] * 73856093) ^ (att[1] * 19349663) ^ (att[2] * 83492791);
            hash = hash & 0xFFFF;
            float variation = 0.90f + (hash / 65535f) * 0.20f;

            // Dimensions
            float baseRadius = 0.45f * thickness * variation;
            // midRadius is the design width of the column, about 1.38 times the base; the height
            // is 1.3 before the multipliers, and render already passes 0.6 of the configured
            // height.
            float midRadius = 0.62f * thickness * variation;
            float coneHeight = 1.3f * heightMult * heightPulse * variation;

            float cx = (float)(fx - camPos.x);
            float cy = (float)(fy - camPos.y);
            float cz = (float)(fz - camPos.z);

            // Render ceiling cap
            int capAlpha = (int)(baseAlpha * 0.85f * intensityPulse);
            // The disc is slightly fainter than the column base, at 85 percent of base alpha times
            // the pulse.
            capAlpha = Mth.clamp(capAlpha, 0, 255);

            // Triangle fan around the disc center: each slice joins the center to two adjacent rim
            // points, with rim points lifted by a wave of up to 0.03 that travels around the ring
            // and rim alpha at 90 percent of the center.
            for (int r = 0; r < radials; r++) {
                int r2 = (r + 1) % radials;

                float waveR = animated ? (0.03f * Mth.sin(capWobble + r * 0.7f)) : 0f;
                float waveR2 = animated ? (0.03f * Mth.sin(capWobble + r2 * 0.7f)) : 0f;

                float ex1 = cx + cosAngle[r] * baseRadius;
                float ey1 = cy + waveR;
                float ez1 = cz + sinAngle[r] * baseRadius;

                float ex2 = cx + cosAngle[r2] * baseRadius;
                float ey2 = cy + waveR2;
                float ez2 = cz + sinAngle[r2] * baseRadius;

                float centerWave = animated ? (0.02f * Mth.sin(capWobble * 1.3f)) : 0f;
                buffer.addVertex(cx, cy + centerWave, cz).setColor(baseC[0], baseC[1], baseC[2], capAlpha);
                buffer.addVertex(ex1, ey1, ez1).setColor(baseC[0], baseC[1], baseC[2], (int)(capAlpha * 0.9f));
                buffer.addVertex(ex2, ey2, ez2).setColor(baseC[0], baseC[1], baseC[2], (int)(capAlpha * 0.9f));
            }

            // Build vertices
            float[][] posX = new float[segments + 1][radials];
            float[][] posY = new float[segments + 1][radials];
            float[][] posZ = new float[segments + 1][radials];

            for (int s = 0; s <= segments; s++) {
                float t = (float) s / segments;
                // bulge is 4t(1 - t): 0 at both ends and 1 at t = 0.5.
                float bulge = 4f * t * (1f - t);

                float radius;
                // The lower half widens from baseRadius along bulge; the upper half tapers from 80
                // percent of midRadius down to zero. With thickness and variation 1, t = 0.25
                // gives 0.45 + 0.17 * 1.5 = 0.705, t = 0.5 gives 0.496 and t = 0.75 gives 0.62 *
                // 0.75 * 0.8 = 0.372.
                if (t < 0.5f) {
                    radius = baseRadius + (midRadius - baseRadius) * bulge * 2f;
                } else {
                    float tipFactor = (t - 0.5f) * 2f;
                    float tipTaper = 1f - (tipFactor * tipFactor);
                    radius = midRadius * tipTaper * 0.8f;
                }

                // Above t = 0.85 the radius is pinched further, down to 5 percent of the tapered
                // value at t = 1, where the taper is already zero.
                if (t > 0.85f) {
                    float tipT = (t - 0.85f) / 0.15f;
                    radius *= (1f - tipT * tipT * 0.95f);
                }

                float segY = cy + coneHeight * t;

                // Wobble starts a little higher here, at t = 0.1, so the column near the disc
                // stays steadier.
                float wobStr = (t > 0.1f) ? (float) Math.sqrt((t - 0.1f) / 0.9f) : 0f;
                float wobX = (wobbleX1 + wobbleX2 * 0.7f) * wobStr;
                float wobZ = (wobbleZ1 + wobbleZ2 * 0.7f) * wobStr;

                float radPulse = 1f;
                if (animated && t > 0.15f) {
                    float ps = (t - 0.15f) / 0.85f;
                    radPulse = 1f + ps * 0.10f * Mth.sin(time * 3f + phase + t * 2f);
                }
                radius *= radPulse;

                for (int r = 0; r < radials; r++) {
                    // Per-vertex jitter is seeded by the block hash, so each ceiling flame keeps
                    // its own fixed outline.
                    int varSeed = ((s * radials + r) * 7919 + hash) & 0xFFFF;
                    float varMult = 0.92f + (varSeed / 65535f) * 0.16f;

                    posX[s][r] = cx + cosAngle[r] * radius * varMult + wobX;
                    posY[s][r] = segY;
                    posZ[s][r] = cz + sinAngle[r] * radius * varMult + wobZ;
                }
            }

            // Render triangles
            int alphaBase = (int)(baseAlpha * intensityPulse);

            // Bands reuse the same color, fade, dither and four-triangle layout as the other
            // cones.
            for (int s = 0; s < segments; s++) {
                float t0 = (float) s / segments;
                float t1 = (float) (s + 1) / segments;

                lerpColor3(baseC, midC, tipC, t0, REUSE_COLOR_0);
                lerpColor3(baseC, midC, tipC, t1, REUSE_COLOR_1);

                int a0 = (int)(alphaBase * (1f - t0 * 0.5f));
                int a1 = (int)(alphaBase * (1f - t1 * 0.6f));

                if (useDither) {
                    int d = (hash >> (s * 2)) & 3;
                    a0 = a0 - 10 + d * 7;
                    a1 = a1 - 10 + d * 7;
                }
                a0 = Mth.clamp(a0, 0, 255);
                a1 = Mth.clamp(a1, 0, 255);

                for (int r = 0; r < radials; r++) {
                    int r2 = (r + 1) % radials;

                    float x00 = posX[s][r], y00 = posY[s][r], z00 = posZ[s][r];
                    float x01 = posX[s][r2], y01 = posY[s][r2], z01 = posZ[s][r2];
                    float x10 = posX[s + 1][r], y10 = posY[s + 1][r], z10 = posZ[s + 1][r];
                    float x11 = posX[s + 1][r2], y11 = posY[s + 1][r2], z11 = posZ[s + 1][r2];

                    buffer.addVertex(x00, y00, z00).setColor(REUSE_COLOR_0[0], REUSE_COLOR_0[1], REUSE_COLOR_0[2], a0);
                    buffer.addVertex(x01, y01, z01).setColor(REUSE_COLOR_0[0], REUSE_COLOR_0[1], REUSE_COLOR_0[2], a0);
                    buffer.addVertex(x11, y11, z11).setColor(REUSE_COLOR_1[0], REUSE_COLOR_1[1], REUSE_COLOR_1[2], a1);

                    buffer.addVertex(x00, y00, z00).setColor(REUSE_COLOR_0[0], REUSE_COLOR_0[1], REUSE_COLOR_0[2], a0);
                    buffer.addVertex(x11, y11, z11).setColor(REUSE_COLOR_1[0], REUSE_COLOR_1[1], REUSE_COLOR_1[2], a1);
                    buffer.addVertex(x10, y10, z10).setColor(REUSE_COLOR_1[0], REUSE_COLOR_1[1], REUSE_COLOR_1[2], a1);

                    buffer.addVertex(x01, y01, z01).setColor(REUSE_COLOR_0[0], REUSE_COLOR_0[1], REUSE_COLOR_0[2], a0);
                    buffer.addVertex(x00, y00, z00).setColor(REUSE_COLOR_0[0], REUSE_COLOR_0[1], REUSE_COLOR_0[2], a0);
                    buffer.addVertex(x10, y10, z10).setColor(REUSE_COLOR_1[0], REUSE_COLOR_1[1], REUSE_COLOR_1[2], a1);

                    buffer.addVertex(x01, y01, z01).setColor(REUSE_COLOR_0[0], REUSE_COLOR_0[1], REUSE_COLOR_0[2], a0);
                    buffer.addVertex(x10, y10, z10).setColor(REUSE_COLOR_1[0], REUSE_COLOR_1[1], REUSE_COLOR_1[2], a1);
                    buffer.addVertex(x11, y11, z11).setColor(REUSE_COLOR_1[0], REUSE_COLOR_1[1], REUSE_COLOR_1[2], a1);
                }
            }
        }
    }

    /**
     * Result of one flood fill, with final fields, read by every render pass until the next scan
     * replaces it.
     */
    private static class FireCluster {
        final List<BlockPos> positions;
        /**
         * Rows of {x, y, z, attachType}, one per block, in fill order.
         */
        final List<int[]> attachments;
        /**
         * Inclusive block bounds of the cluster.
         */
        final int minX, maxX, minY, maxY, minZ, maxZ;
        /**
         * Horizontal middle of the bounding box in world coordinates: minX 10 and maxX 12 give (10
         * + 12 + 1) / 2 = 11.5, the center of the three-block span.
         */
        final double centerX, centerZ;
        final int blockCount;
        /**
         * Hash of the start position, used as the phase map key and as the source of the floor
         * cone's dither bits and the ember hashes.
         */
        final int seed;
        final boolean isSoul;
        /**
         * Each flag is set when at least one block has that attachment kind, and it selects which
         * render passes run for the cluster.
         */
        final boolean hasFloorFire;
        final boolean hasWallFire;
        final boolean hasCeilingFire;

        FireCluster(List<BlockPos> positions, List<int[]> attachments,
                    int minX, int maxX, int minY, int maxY, int minZ, int maxZ,
                    int seed, boolean isSoul, boolean hasFloorFire, boolean hasWallFire, boolean hasCeilingFire) {
            this.positions = positions;
            this.attachments = attachments;
            this.minX = minX; this.maxX = maxX;
            this.minY = minY; this.maxY = maxY;
            this.minZ = minZ; this.maxZ = maxZ;
            this.centerX = (minX + maxX + 1) / 2.0;
            this.centerZ = (minZ + maxZ + 1) / 2.0;
            // Number of fire blocks found, at most 64; it scales cone height and ember counts.
            this.blockCount = positions.size();
            this.seed = seed;
            this.isSoul = isSoul;
            this.hasFloorFire = hasFloorFire;
            this.hasWallFire = hasWallFire;
            this.hasCeilingFire = hasCeilingFire;
        }
    }
}
