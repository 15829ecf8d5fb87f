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
import java.util.HashSet;
import java.util.List;
import java.util.Random;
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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Renders clusters of cobweb blocks as strand geometry: radial spokes, spiral rings,
 * a border frame and anchor strands to nearby solid blocks. Uses distance fade and LOD.
 */
public final class CobwebClusterRenderer {
    private static final Logger LOGGER = LoggerFactory.getLogger("CobwebClusterRenderer");

    private static int frameCount = 0;
    private static final List<WebCluster> cachedClusters = new ArrayList<>();
    private static long lastScanTime = 0;
    private static final long SCAN_INTERVAL_MS = 500;
    private static BlockPos lastPlayerPos = BlockPos.ZERO;

    // REUSABLE objects - allocated once, cleared and reused
    private static final Set<BlockPos> REUSE_VISITED = new HashSet<>(512);
    private static final List<BlockPos> REUSE_POSITIONS = new ArrayList<>(128);
    private static final List<BlockPos> REUSE_TO_CHECK = new ArrayList<>(128);
    private static final BlockPos.MutableBlockPos REUSE_SCAN_POS = new BlockPos.MutableBlockPos();
    private static final List<AnchorPoint> REUSE_ANCHORS = new ArrayList<>(64);
    private static final Set<BlockPos> REUSE_WEB_SET = new HashSet<>(128);
    private static final Set<BlockPos> REUSE_CHECKED = new HashSet<>(256);

    private CobwebClusterRenderer() {}

    public static void render(PoseStack poseStack, float partialTick) {
        if (!ClientConfig.safe(ClientConfig.ENABLE_CLUSTER_WEBS, true)) return;

        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) return;
        frameCount++;

        int maxRenderDistance = ClientConfig.safeInt(ClientConfig.WEB_FADE_END, 48);
        Vec3 camPos = mc.gameRenderer.getMainCamera().getPosition();
        BlockPos playerPos = mc.player.blockPosition();
        long currentTime = System.currentTimeMillis();

        // A rescan runs every 500 ms and also whenever the player steps into a new block position.
        if (currentTime - lastScanTime > SCAN_INTERVAL_MS || !playerPos.equals(lastPlayerPos)) {
            scanForWebClusters(mc.level, playerPos, maxRenderDistance);
            lastScanTime = currentTime;
            lastPlayerPos = playerPos;
        }

        if (cachedClusters.isEmpty()) return;

        // Get ALL config values (ClientConfig falls back to the given defaults)
        float strandThickness = (float) ClientConfig.safeDouble(ClientConfig.WEB_STRAND_THICKNESS, 0.02);
        float variety = (float) ClientConfig.safeDouble(ClientConfig.WEB_VARIETY, 0.5);
        int layers = ClientConfig.safeInt(ClientConfig.WEB_VOLUMETRIC_LAYERS, 2);
        int sway = ClientConfig.safeInt(ClientConfig.WEB_SWAY, 1);
        int fadeStart = ClientConfig.safeInt(ClientConfig.WEB_FADE_START, 24);
        boolean dithered = ClientConfig.safe(ClientConfig.WEB_DITHERED_ALPHA, false);
        int radialCount = ClientConfig.safeInt(ClientConfig.WEB_RADIAL_COUNT, 12);
        float spiralDensity = (float) ClientConfig.safeDouble(ClientConfig.WEB_SPIRAL_DENSITY, 1.0);

        float gameTime = (mc.level.getGameTime() + partialTick) * 0.05f;
        float swayAmount = sway == 0 ? 0f : (sway == 1 ? 0.02f : 0.05f);

        try {
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            // Strands are translucent, so depth writes are off and overlapping strands blend
            // instead of hiding each other. The end of the try block turns them back on.
            RenderSystem.depthMask(false);
            RenderSystem.enableDepthTest();
            RenderSystem.enableCull();
            RenderSystem.setShader(GameRenderer::getPositionColorShader);
            RenderSystem.setShaderColor(1f, 1f, 1f, 1f);

            // All clusters go into this one buffer and one draw call. Positions are written
            // relative to the camera.
            BufferBuilder buffer = Tesselator.getInstance()
                    .begin(VertexFormat.Mode.QUADS,
                            DefaultVertexFormat.POSITION_COLOR);

            int renderedCount = 0;
            // Comparing squared distances means the square root is taken only for clusters inside
            // the fade band.
            float fadeEndSq = maxRenderDistance * maxRenderDistance;
            float fadeStartSq = fadeStart * fadeStart;

            for (WebCluster cluster : cachedClusters) {
                float dx = (float)(cluster.centerX - camPos.x);
                float dy = (float)(cluster.centerY - camPos.y);
                float dz = (float)(cluster.centerZ - camPos.z);
                float distSq = dx * dx + dy * dy + dz * dz;

                if (distSq > fadeEndSq) continue;

                float alpha = 1.0f;
                if (distSq > fadeStartSq) {
                    float t = (float) Math.sqrt(distSq);
                    // This is a linear fade between fadeStart and the fade end. With 24 and 48, a
                    // cluster 36 blocks away gets alpha 0.5.
                    alpha = 1.0f - (t - fadeStart) / (maxRenderDistance - fadeStart);
                    alpha = Mth.clamp(alpha, 0f, 1f);
                }

                // LOD: reduce layers at distance
                int effectiveLayers = distSq > fadeStartSq ? 1 : layers;

                // The phase is offset by the cluster seed so that neighbouring clusters sway out
                // of step.
                float clusterSway = swayAmount > 0 ? Mth.sin(gameTime * 2f + cluster.seed * 0.01f) * swayAmount : 0f;
                float clusterSwayY = swayAmount > 0 ? Mth.sin(gameTime * 1.7f + cluster.seed * 0.013f) * swayAmount * 0.5f : 0f;

                for (WebPatch patch : cluster.patches) {
                    renderWebPatch(buffer, patch, camPos, gameTime, clusterSway, clusterSwayY,
                            alpha, strandThickness, variety, radialCount, spiralDensity, effectiveLayers, dithered, cluster.seed);
                }

                // Render anchor strands (from web to nearby surfaces)
                renderAnchorStrands(buffer, cluster, camPos, clusterSway, clusterSwayY, alpha, strandThickness, dithered);

                renderedCount++;
            }

            MeshData meshData = buffer.build();
            // build() returns null when no vertices were added, for example when every cluster lay
            // beyond the fade end.
            if (meshData != null) BufferUploader.drawWithShader(meshData);

            // frameCount is incremented before this check, so the first rendered frame logs, and
            // after that every 600th frame.
            if (frameCount % 600 == 1) LOGGER.info("[Web] Rendered {} clusters", renderedCount);

            RenderSystem.depthMask(true);
            RenderSystem.enableCull();
            RenderSystem.disableBlend();

        } catch (Exception e) {
            LOGGER.error("[Web] Error rendering cobweb clusters", e);
        }
    }

    private static void scanForWebClusters(Level level, BlockPos center, int radius) {
        cachedClusters.clear();
        REUSE_VISITED.clear();

        // The scan box is capped at 48 blocks horizontally and spans 16 below to 32 above the
        // player. At the cap that is 97 × 97 × 49 ≈ 461,000 block lookups per scan. The scan stops
        // once 64 clusters are found.
        int scanRadius = Math.min(radius, 48);
        int maxClusters = 64;
        int cx = center.getX(), cy = center.getY(), cz = center.getZ();

        for (int x = -scanRadius; x <= scanRadius && cachedClusters.size() < maxClusters; x++) {
            for (int z = -scanRadius; z <= scanRadius && cachedClusters.size() < maxClusters; z++) {
                for (int y = -16; y <= 32 && cachedClusters.size() < maxClusters; y++) {
                    REUSE_SCAN_POS.set(cx + x, cy + y, cz + z);
                    // REUSE_VISITED is shared with buildCluster, so a web already taken into a
                    // cluster during this scan never starts a second one. Looking up with a
                    // mutable position works because BlockPos equality and hashing go by
                    // coordinates only.
                    if (REUSE_VISITED.contains(REUSE_SCAN_POS)) continue;

                    BlockState state = level.getBlockState(REUSE_SCAN_POS);
                    if (state.is(Blocks.COBWEB)) {
                        // Sets and clusters must hold an immutable copy, because the scan position
                        // is overwritten on the next iteration.
                        BlockPos startPos = REUSE_SCAN_POS.immutable(); // Only allocate when actually using
                        WebCluster cluster = buildCluster(level, startPos);
                        if (cluster != null) cachedClusters.add(cluster);
                    }
                }
            }
        }
    }

    private static WebCluster buildCluster(Level level, BlockPos start) {
        REUSE_POSITIONS.clear();
        REUSE_TO_CHECK.clear();
        REUSE_TO_CHECK.add(start);

        int minX = start.getX(), maxX = start.getX();
        int minY = start.getY(), maxY = start.getY();
        int minZ = start.getZ(), maxZ = start.getZ();
        int maxBlocksInCluster = 128;

        // Depth-first flood fill over the six face neighbours, popping from the end of the list.
        // Only cobweb positions are marked visited, so a non-web neighbour can be pushed and
        // looked up more than once. The fill stops at 128 blocks, and webs the cap leaves
        // unvisited can start another cluster later in the scan.
        while (!REUSE_TO_CHECK.isEmpty() && REUSE_POSITIONS.size() < maxBlocksInCluster) {
            // Remove from end (O(1)) instead of removeFirst() (O(n))
            BlockPos pos = REUSE_TO_CHECK.remove(REUSE_TO_CHECK.size() - 1);
            if (REUSE_VISITED.contains(pos)) continue;

            BlockState state = level.getBlockState(pos);
            if (!state.is(Blocks.COBWEB)) continue;

            REUSE_VISITED.add(pos);
            REUSE_POSITIONS.add(pos);

            minX = Math.min(minX, pos.getX()); maxX = Math.max(maxX, pos.getX());
            minY = Math.min(minY, pos.getY()); maxY = Math.max(maxY, pos.getY());
            minZ = Math.min(minZ, pos.getZ()); maxZ = Math.max(maxZ, pos.getZ());

            for (Direction dir : Direction.values()) {
                REUSE_TO_CHECK.add(pos.relative(dir));
            }
        }

        if (REUSE_POSITIONS.isEmpty()) return null;

        // Create immutable copy only when actually storing
        List<BlockPos> positionsCopy = new ArrayList<>(REUSE_POSITIONS);
        List<WebPatch> patches = buildPatches(level, positionsCopy);
        // REAL ANCHOR POINTS: Find solid blocks adjacent to web for strand anchors
        List<AnchorPoint> anchors = findAnchorPoints(level, positionsCopy);

        // This is the centre of the bounding box of the block volumes, and the +1 covers the far
        // edge of the max block. For minX = 10 and maxX = 12 the blocks span 10 to 13, so the
        // centre is 11.5. The start position hash becomes the cluster seed used for sway phase.
        return new WebCluster(
                (minX + maxX + 1) / 2.0, (minY + maxY + 1) / 2.0, (minZ + maxZ + 1) / 2.0,
                positionsCopy.size(), start.hashCode(), patches, anchors
        );
    }

    /**
     * Find solid blocks near the web that can serve as anchor points.
     * Real webs attach to actual surfaces - this gives REAL anchor positions.
     */
    private static List<AnchorPoint> findAnchorPoints(Level level, List<BlockPos> webPositions) {
        // The REUSE_ lists and sets are shared across calls. Each call clears them first, and only
        // copies leave the method.
        REUSE_ANCHORS.clear();
        REUSE_WEB_SET.clear();
        REUSE_WEB_SET.addAll(webPositions);
        REUSE_CHECKED.clear();

        BlockPos.MutableBlockPos checkPos = new BlockPos.MutableBlockPos();

        // Find solid blocks within 2 blocks of web positions (in any direction)
        for (BlockPos webPos : webPositions) {
            int wx = webPos.getX(), wy = webPos.getY(), wz = webPos.getZ();

            // Check blocks in a small radius around this web position
            for (int dx = -2; dx <= 2; dx++) {
                for (int dy = -2; dy <= 2; dy++) {
                    for (int dz = -2; dz <= 2; dz++) {
                        if (dx == 0 && dy == 0 && dz == 0) continue;

                        checkPos.set(wx + dx, wy + dy, wz + dz);

                        // Skip if already checked or part of web
                        if (REUSE_CHECKED.contains(checkPos)) continue;
                        if (REUSE_WEB_SET.contains(checkPos)) continue;

                        REUSE_CHECKED.add(checkPos.immutable());

                        BlockState state = level.getBlockState(checkPos);
                        // Solid block that could anchor web
                        if (state.isSolidRender(level, checkPos)) {
                            // Check if this block touches web or open air
                            boolean webAdjacent = false;
                            for (Direction dir : Direction.values()) {
                                BlockPos adj = checkPos.relative(dir);
                                // A solid block qualifies if any of its faces touches the web or
                                // air.
                                if (REUSE_WEB_SET.contains(adj) || level.getBlockState(adj).isAir()) {
                                    webAdjacent = true; // Open space adjacent = can attach web there
                                    break;
                                }
                            }
                            if (webAdjacent) {
                                AnchorPoint anchor = new AnchorPoint(
                                        checkPos.getX(), checkPos.getY(), checkPos.getZ(), checkPos.hashCode()
                                );
                                REUSE_ANCHORS.add(anchor);
                            }
                        }
                    }
                }
            }
        }

        // Limit anchors to max 8 per cluster to avoid excessive rendering
        int maxAnchors = 8;
        // The first 8 anchors found in scan order are kept, so they come from the web blocks
        // listed first. The copy matters because REUSE_ANCHORS is cleared on the next call.
        int limit = Math.min(REUSE_ANCHORS.size(), maxAnchors);
        return new ArrayList<>(REUSE_ANCHORS.subList(0, limit));
    }

    private static List<WebPatch> buildPatches(Level level, List<BlockPos> webPositions) {
        List<WebPatch> patches = new ArrayList<>();
        Set<BlockPos> webSet = new HashSet<>(webPositions);

        // Create a patch for each cobweb block face that points toward an open or non-solid neighbor
        for (BlockPos pos : webPositions) {
            for (Direction facing : Direction.values()) {
                BlockPos neighbor = pos.relative(facing);

                // Check if there's already a web in this direction (then skip)
                if (webSet.contains(neighbor)) continue;

                // Only faces toward air or non-solid blocks
                BlockState neighborState = level.getBlockState(neighbor);
                // Faces toward another web block of the cluster or toward a full solid block get
                // no patch.
                if (neighborState.isAir() || !neighborState.isSolidRender(level, neighbor)) {
                    // Calculate anchor mask - which corners have support
                    int anchorMask = computeAnchorMask(level, pos, facing, webSet);

                    // The seed is the block hash, so all faces of one block share it. Patch size
                    // is always 1 by 1 here.
                    patches.add(new WebPatch(pos.getX(), pos.getY(), pos.getZ(), facing, 1, 1, anchorMask, pos.hashCode()));
                }
            }
        }

        return patches;
    }

    /**
     * Compute which diagonal corners of the web block have anchor support.
     * Returns a bitmask: bits 0-3 for the four corners in the plane perpendicular to the facing direction.
     */
    private static int computeAnchorMask(Level level, BlockPos pos, Direction facing, Set<BlockPos> webSet) {
        int mask = 0;

        // Check corners in the plane perpendicular to facing
        // Get two tangent directions
        Direction[] tangents = getTangentDirections(facing);
        Direction right = tangents[0];
        Direction up = tangents[1];

        // Check 4 diagonal positions relative to up/right
        BlockPos[] corners = {
                pos.relative(right, -1).relative(up, -1),
                pos.relative(right, 1).relative(up, -1),
                pos.relative(right, 1).relative(up, 1),
                pos.relative(right, -1).relative(up, 1)
        };

        for (int i = 0; i < 4; i++) {
            BlockPos corner = corners[i];
            BlockState cornerState = level.getBlockState(corner);
            // Corner has anchor if: solid block OR another web block
            if (cornerState.isSolidRender(level, corner) || webSet.contains(corner)) {
                mask |= (1 << i);
            }
        }

        // If no corners are anchored (floating web), treat all corners as anchored
        if (mask == 0) {
            mask = 0b1111;
        }

        return mask;
    }

    /**
     * Get two tangent directions perpendicular to the facing direction.
     */
    private static Direction[] getTangentDirections(Direction facing) {
        // Both faces on one axis get the same pair, so opposite patches of a block share their
        // right and up vectors. Each pair is perpendicular to the axis.
        return switch (facing.getAxis()) {
            case X -> new Direction[]{Direction.SOUTH, Direction.UP};
            case Y -> new Direction[]{Direction.EAST, Direction.SOUTH};
            case Z -> new Direction[]{Direction.EAST, Direction.UP};
        };
    }

    /**
     * Renders a single cobweb patch as one or more layers, each with radial spokes,
     * spiral rings and (on the first layer) a border frame.
     */
    private static void renderWebPatch(BufferBuilder buffer,
            WebPatch patch, Vec3 camPos, float time, float swayX, float swayY, float alpha,
            float strandThickness, float variety, int radialCount, float spiralDensity,
            int layers, boolean dithered, int clusterSeed) {

        // Position at block center, adjusted by facing
        float px = patch.x + 0.5f - (float) camPos.x;
        float py = patch.y + 0.5f - (float) camPos.y;
        float pz = patch.z + 0.5f - (float) camPos.z;

        Direction facing = patch.facing;
        Direction[] tangents = getTangentDirections(facing);
        Direction right = tangents[0];
        Direction up = tangents[1];

        // Normal direction (outward from surface)
        float nx = facing.getStepX(), ny = facing.getStepY(), nz = facing.getStepZ();
        // Tangent directions
        float rx = right.getStepX(), ry = right.getStepY(), rz = right.getStepZ();
        float ux = up.getStepX(), uy = up.getStepY(), uz = up.getStepZ();

        // Offset from block center to the face (half block)
        float faceOffset = Math.abs(nx) * 0.5f + Math.abs(ny) * 0.5f + Math.abs(nz) * 0.5f;
        float baseX = px + nx * faceOffset + swayX;
        float baseY = py + ny * faceOffset + swayY;
        // Z gets a scaled copy of the X sway instead of its own phase.
        float baseZ = pz + nz * faceOffset + swayX * 0.7f; // Offset sway by direction

        // Web extent - span most of the block but keep margins
        float webRadius = 0.48f;
        float t = strandThickness * 0.5f;

        // Per-patch variation based on seed
        Random rng = new Random(patch.seed);
        float centerOffsetR = (rng.nextFloat() - 0.5f) * 0.15f * variety;
        float centerOffsetU = (rng.nextFloat() - 0.5f) * 0.15f * variety;

        // alpha is at most 1 here, so baseAlpha is at most 200.
        int baseAlpha = (int)(alpha * 200);
        baseAlpha = Mth.clamp(baseAlpha, 0, 220);

        // Render multiple layers for volume
        for (int layer = 0; layer < layers; layer++) {
            // Each layer is slightly offset and tilted
            float layerDepth = (layer - (layers - 1) / 2f) * 0.06f;
            float layerTiltR = (layer - (layers - 1) / 2f) * 0.15f;
            float layerTiltU = (layer % 2 * 2 - 1) * 0.1f * (layer + 1);
            float layerRotation = layer * 0.2f + rng.nextFloat() * 0.1f;

            // Tilted normal for this layer
            float tiltedNx = nx + rx * layerTiltR + ux * layerTiltU;
            float tiltedNy = ny + ry * layerTiltR + uy * layerTiltU;
            float tiltedNz = nz + rz * layerTiltR + uz * layerTiltU;
            // Normal and tangents are orthogonal unit vectors, so the length is sqrt(1 + tiltR² +
            // tiltU²) and never drops below 1.
            float tiltLen = Mth.sqrt(tiltedNx*tiltedNx + tiltedNy*tiltedNy + tiltedNz*tiltedNz);
            tiltedNx /= tiltLen; tiltedNy /= tiltLen; tiltedNz /= tiltLen;

            // Layer center with per-patch offset
            float lcx = baseX - tiltedNx * layerDepth + rx * centerOffsetR + ux * centerOffsetU;
            float lcy = baseY - tiltedNy * layerDepth + ry * centerOffsetR + uy * centerOffsetU;
            float lcz = baseZ - tiltedNz * layerDepth + rz * centerOffsetR + uz * centerOffsetU;

            // Alpha: deeper layers more transparent
            int layerAlpha = baseAlpha - layer * 30;
            // The floor of 60 applies after the distance fade, so patch spokes never draw below
            // alpha 60, even in a fully faded cluster.
            layerAlpha = Math.max(layerAlpha, 60);

            // === RADIAL SPOKES ===
            float[] radialAngles = new float[radialCount];
            float[] radialLengths = new float[radialCount];
            float[][] radialEnds = new float[radialCount][3];

            for (int i = 0; i < radialCount; i++) {
                float baseAngle = (float)(i * Math.PI * 2 / radialCount);
                // Per-spoke irregular angle
                float angle = baseAngle + layerRotation + (rng.nextFloat() - 0.5f) * 0.25f * variety;
                radialAngles[i] = angle;

                // Calculate length to block edge in this direction
                float len = webRadius;
                float cosA = Mth.cos(angle), sinA = Mth.sin(angle);
                // This is the distance from the centre to the edge of a unit square in this
                // direction. It is 0.5 at angle 0 and 0.5 / 0.707 ≈ 0.707 at 45 degrees.
                float edgeDist = 0.5f / Math.max(Math.abs(cosA), Math.abs(sinA));
                // Unanchored spokes stop at 0.48 at most and are scaled by a factor in 0.9 .. 0.9
                // + 0.2 * variety.
                len = Math.min(edgeDist, webRadius) * (0.9f + rng.nextFloat() * 0.2f * variety);

                // Anchor spokes extend to edge
                if ((patch.anchorMask & (1 << (i % 4))) != 0) {
                    len = edgeDist;
                }
                radialLengths[i] = len;

                float endX = lcx + (rx * cosA + ux * sinA) * len;
                float endY = lcy + (ry * cosA + uy * sinA) * len;
                float endZ = lcz + (rz * cosA + uz * sinA) * len;
                radialEnds[i][0] = endX;
                radialEnds[i][1] = endY;
                radialEnds[i][2] = endZ;

                // Catenary sag for spokes
                float sagAmount = len * 0.06f;
                drawCurvedStrandCulled(buffer, lcx, lcy, lcz, endX, endY, endZ,
                        tiltedNx, tiltedNy, tiltedNz, sagAmount, t, layerAlpha, dithered, patch.seed + i + layer*1000);
            }

            // === SPIRAL RINGS ===
            int spiralRings = (int)(4 * spiralDensity);
            for (int ring = 1; ring <= spiralRings; ring++) {
                float ringRatio = (float)ring / (spiralRings + 1);
                ringRatio = 0.12f + ringRatio * 0.78f; // Start at 12% from center

                int spiralAlpha = layerAlpha - ring * 12;
                spiralAlpha = Math.max(spiralAlpha, 40);

                // Connect spiral points between adjacent spokes
                for (int i = 0; i < radialCount; i++) {
                    // The index wraps so the last spoke connects back to the first and every ring
                    // closes.
                    int next = (i + 1) % radialCount;

                    float r1 = radialLengths[i] * ringRatio;
                    float r2 = radialLengths[next] * ringRatio;
                    float cos1 = Mth.cos(radialAngles[i]), sin1 = Mth.sin(radialAngles[i]);
                    float cos2 = Mth.cos(radialAngles[next]), sin2 = Mth.sin(radialAngles[next]);

                    float sx1 = lcx + (rx * cos1 + ux * sin1) * r1;
                    float sy1 = lcy + (ry * cos1 + uy * sin1) * r1;
                    float sz1 = lcz + (rz * cos1 + uz * sin1) * r1;
                    float sx2 = lcx + (rx * cos2 + ux * sin2) * r2;
                    float sy2 = lcy + (ry * cos2 + uy * sin2) * r2;
                    float sz2 = lcz + (rz * cos2 + uz * sin2) * r2;

                    float dist = Mth.sqrt((sx2-sx1)*(sx2-sx1) + (sy2-sy1)*(sy2-sy1) + (sz2-sz1)*(sz2-sz1));
                    float sagAmount = dist * 0.1f;

                    drawCurvedStrandCulled(buffer, sx1, sy1, sz1, sx2, sy2, sz2,
                            tiltedNx, tiltedNy, tiltedNz, sagAmount, t * 0.7f, spiralAlpha, dithered, patch.seed + ring*100 + i + layer*1000);
                }
            }

            // Border frame on first layer
            if (layer == 0) {
                int edgeAlpha = (int)(layerAlpha * 0.7f);
                // The frame is a full unit square around the layer centre, so it moves with the
                // per-patch centre offset and the layer depth.
                float[][] corners = {
                    {lcx - rx*0.5f - ux*0.5f, lcy - ry*0.5f - uy*0.5f, lcz - rz*0.5f - uz*0.5f},
                    {lcx + rx*0.5f - ux*0.5f, lcy + ry*0.5f - uy*0.5f, lcz + rz*0.5f - uz*0.5f},
                    {lcx + rx*0.5f + ux*0.5f, lcy + ry*0.5f + uy*0.5f, lcz + rz*0.5f + uz*0.5f},
                    {lcx - rx*0.5f + ux*0.5f, lcy - ry*0.5f + uy*0.5f, lcz - rz*0.5f + uz*0.5f}
                };
                for (int i = 0; i < 4; i++) {
                    int ni = (i + 1) % 4;
                    float dist = Mth.sqrt((corners[ni][0]-corners[i][0])*(corners[ni][0]-corners[i][0]) +
                                         (corners[ni][1]-corners[i][1])*(corners[ni][1]-corners[i][1]) +
                                         (corners[ni][2]-corners[i][2])*(corners[ni][2]-corners[i][2]));
                    drawCurvedStrandCulled(buffer, corners[i][0], corners[i][1], corners[i][2],
                            corners[ni][0], corners[ni][1], corners[ni][2],
                            tiltedNx, tiltedNy, tiltedNz, dist * 0.08f, t * 0.5f, edgeAlpha, dithered, patch.seed + 500 + i);
                }
            }
        }
    }

    /**
     * Render anchor strands from the web cluster center to nearby anchor points.
     * This creates the "anchored" look where webs stretch to attachment points.
     * Uses REAL anchor positions found from actual solid blocks near the web.
     */
    private static void renderAnchorStrands(BufferBuilder buffer,
            WebCluster cluster, Vec3 camPos, float swayX, float swayY, float alpha,
            float thickness, boolean dithered) {
        if (cluster.anchors == null || cluster.anchors.isEmpty()) return;

        int baseAlpha = (int)(alpha * 180);
        baseAlpha = Mth.clamp(baseAlpha, 0, 200);
        float t = thickness * 0.6f; // Slightly thinner than web strands

        // Cluster center position
        float wcx = (float)(cluster.centerX - camPos.x) + swayX;
        float wcy = (float)(cluster.centerY - camPos.y) + swayY;
        float wcz = (float)(cluster.centerZ - camPos.z) + swayX * 0.7f;

        for (AnchorPoint anchor : cluster.anchors) {
            // Anchor position at block center
            float ax = anchor.x + 0.5f - (float)camPos.x;
            float ay = anchor.y + 0.5f - (float)camPos.y;
            float az = anchor.z + 0.5f - (float)camPos.z;

            // Calculate distance for proportional sag
            float dx = ax - wcx, dy = ay - wcy, dz = az - wcz;
            float dist = Mth.sqrt(dx*dx + dy*dy + dz*dz);

            // Sag proportional to strand length
            float sagAmount = dist * 0.15f;

            // Fixed upward reference normal
            float normX = 0f, normY = 1f, normZ = 0f;

            // Draw the anchor strand
            drawCurvedStrandCulled(buffer, wcx, wcy, wcz, ax, ay, az, normX, normY, normZ,
                    sagAmount, t, baseAlpha, dithered, anchor.seed);
        }
    }

    /**
     * Draws a sagging strand as a sequence of segments, each built from two perpendicular
     * quads emitted with both windings so they are visible from either side.
     */
    private static void drawCurvedStrandCulled(BufferBuilder buffer,
            float x1, float y1, float z1, float x2, float y2, float z2,
            float faceNx, float faceNy, float faceNz, float sag, float thickness, int alpha,
            boolean dithered, int seed) {

        float dx = x2 - x1, dy = y2 - y1, dz = z2 - z1;
        float len = Mth.sqrt(dx*dx + dy*dy + dz*dz);
        if (len < 0.001f) return;

        // A strand gets about four segments per block of length and never fewer than three. A
        // 1-block strand gets 4 and a 0.5-block strand gets 3.
        int segments = Math.max(3, (int)(len * 4));

        float[] ptX = new float[segments + 1];
        float[] ptY = new float[segments + 1];
        float[] ptZ = new float[segments + 1];

        // Build sag curve points (parabolic)
        for (int i = 0; i <= segments; i++) {
            float t = (float)i / segments;
            // 4t(1-t) is 0 at both ends and 1 at the midpoint. The endpoints stay fixed and the
            // middle drops by sag straight down in Y, whatever the face normal.
            float sagFactor = 4 * t * (1 - t);
            ptX[i] = x1 + dx * t;
            ptY[i] = y1 + dy * t - sag * sagFactor;
            ptZ[i] = z1 + dz * t;
        }

        int finalAlpha = alpha;
        if (dithered) {
            // Dithering shifts alpha by 20 up or down depending on the seed's parity, keeping the
            // result within 20..255.
            finalAlpha = (seed & 1) == 0 ? Math.min(alpha + 20, 255) : Math.max(alpha - 20, 20);
        }

        // Bone white color
        int r = 230, g = 230, b = 240;

        for (int i = 0; i < segments; i++) {
            float sx = ptX[i], sy = ptY[i], sz = ptZ[i];
            float ex = ptX[i + 1], ey = ptY[i + 1], ez = ptZ[i + 1];

            // Segment direction
            float sdx = ex - sx, sdy = ey - sy, sdz = ez - sz;
            float slen = Mth.sqrt(sdx*sdx + sdy*sdy + sdz*sdz);
            if (slen < 0.0001f) continue;
            sdx /= slen; sdy /= slen; sdz /= slen;

            // Cross with face normal to get perpendicular for width
            float perpX = faceNy * sdz - faceNz * sdy;
            float perpY = faceNz * sdx - faceNx * sdz;
            float perpZ = faceNx * sdy - faceNy * sdx;
            float perpLen = Mth.sqrt(perpX * perpX + perpY * perpY + perpZ * perpZ);

            // When the segment runs along the face normal, the cross product vanishes. It then
            // falls back to crossing with the Y axis, and to the X axis if the segment is vertical
            // too.
            if (perpLen < 0.001f) {
                perpX = -sdz; perpY = 0; perpZ = sdx;
                perpLen = Mth.sqrt(perpX * perpX + perpZ * perpZ);
                if (perpLen < 0.001f) { perpX = 1; perpZ = 0; perpLen = 1; }
            }
            perpX /= perpLen; perpY /= perpLen; perpZ /= perpLen;

            float hw = thickness;

            // Quad spanned along the perpendicular direction
            buffer.addVertex(sx - perpX*hw, sy - perpY*hw, sz - perpZ*hw).setColor(r, g, b, finalAlpha);
            buffer.addVertex(ex - perpX*hw, ey - perpY*hw, ez - perpZ*hw).setColor(r-10, g-10, b-5, finalAlpha);
            buffer.addVertex(ex + perpX*hw, ey + perpY*hw, ez + perpZ*hw).setColor(r-10, g-10, b-5, finalAlpha);
            buffer.addVertex(sx + perpX*hw, sy + perpY*hw, sz + perpZ*hw).setColor(r, g, b, finalAlpha);

            // Back face (reversed winding)
            buffer.addVertex(sx + perpX*hw, sy + perpY*hw, sz + perpZ*hw).setColor(r, g, b, finalAlpha);
            buffer.addVertex(ex + perpX*hw, ey + perpY*hw, ez + perpZ*hw).setColor(r-10, g-10, b-5, finalAlpha);
            buffer.addVertex(ex - perpX*hw, ey - perpY*hw, ez - perpZ*hw).setColor(r-10, g-10, b-5, finalAlpha);
            buffer.addVertex(sx - perpX*hw, sy - perpY*hw, sz - perpZ*hw).setColor(r, g, b, finalAlpha);

            // Second axis: perpendicular to both segment and first quad
            float upX = sdy * perpZ - sdz * perpY;
            float upY = sdz * perpX - sdx * perpZ;
            float upZ = sdx * perpY - sdy * perpX;

            // Quad spanned along the second axis
            buffer.addVertex(sx - upX*hw, sy - upY*hw, sz - upZ*hw).setColor(r, g, b, finalAlpha);
            buffer.addVertex(ex - upX*hw, ey - upY*hw, ez - upZ*hw).setColor(r-10, g-10, b-5, finalAlpha);
            buffer.addVertex(ex + upX*hw, ey + upY*hw, ez + upZ*hw).setColor(r-10, g-10, b-5, finalAlpha);
            buffer.addVertex(sx + upX*hw, sy + upY*hw, sz + upZ*hw).setColor(r, g, b, finalAlpha);

            // Back face (reversed)
            buffer.addVertex(sx + upX*hw, sy + upY*hw, sz + upZ*hw).setColor(r, g, b, finalAlpha);
            buffer.addVertex(ex + upX*hw, ey + upY*hw, ez + upZ*hw).setColor(r-10, g-10, b-5, finalAlpha);
            buffer.addVertex(ex - upX*hw, ey - upY*hw, ez - upZ*hw).setColor(r-10, g-10, b-5, finalAlpha);
            buffer.addVertex(sx - upX*hw, sy - upY*hw, sz - upZ*hw).setColor(r, g, b, finalAlpha);
        }
    }

    // ==================== DATA CLASSES ====================

    private static class WebCluster {
        /**
         * Centres are world coordinates of the bounding-box middle. Patches and anchors are built
         * once per scan and are not changed afterwards.
         */
        final double centerX, centerY, centerZ;
        final int blockCount;
        final int seed;
        final List<WebPatch> patches;
        final List<AnchorPoint> anchors; // Real anchor points from nearby surfaces

        WebCluster(double centerX, double centerY, double centerZ, int blockCount, int seed,
                   List<WebPatch> patches, List<AnchorPoint> anchors) {
            this.centerX = centerX; this.centerY = centerY; this.centerZ = centerZ;
            this.blockCount = blockCount; this.seed = seed;
            this.patches = patches; this.anchors = anchors;
        }
    }

    /**
     * Real anchor point - a solid block position near the web.
     */
    private static class AnchorPoint {
        final int x, y, z;
        final int seed;

        AnchorPoint(int x, int y, int z, int seed) {
            this.x = x; this.y = y; this.z = z; this.seed = seed;
        }
    }

    /**
     * A patch of cobweb on one face of a web block, with anchor information.
     */
    private static class WebPatch {
        final int x, y, z;
        final Direction facing; // Which direction this web faces
        final int sizeX, sizeY; // Size in blocks (1x1 for now)
        final int anchorMask; // Which corners are anchored (bit 0-3 for corners)
        final int seed;

        WebPatch(int x, int y, int z, Direction facing, int sizeX, int sizeY, int anchorMask, int seed) {
            this.x = x; this.y = y; this.z = z;
            this.facing = facing; this.sizeX = sizeX; this.sizeY = sizeY;
            this.anchorMask = anchorMask; this.seed = seed;
        }
    }
}
