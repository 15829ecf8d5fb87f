/*
 * Procedurally builds a fixed set of tree skeletons for each of eight tree types and serves them
 * by type name and variant index. initialize generates every variant into a local map under a
 * lock, then publishes it through volatile fields, so readers see either the empty map or the
 * complete one. Each variant is a trunk drawn as a cubic Bezier point chain leaning along a random
 * force, plus recursively attached branches two levels deep. Their segments are bucketed by the
 * block holding each segment's start point, with leaf planes on branch tips. Callers pick a
 * variant id randomly or from a block position, then look up the data.
 */
package net.mcreator.vrrwtreesandlandscape.client.instancing.render.tree;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.mcreator.vrrwtreesandlandscape.client.instancing.config.ClientConfig;
import net.minecraft.core.BlockPos;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TreeVariantRegistry {
    private static final Logger LOGGER = LoggerFactory.getLogger("TreeVariantRegistry");

    /**
     * Keys under which variants are stored. cherry and mangrove have no case of their own in
     * getBaseHeight or getTrunkRadius and take the default values.
     */
    private static final String[] TREE_TYPES = {
        "oak", "birch", "spruce", "jungle", "dark_oak", "acacia", "cherry", "mangrove"
    };

    /**
     * Starts at 8 and is overwritten only by initialize. clear does not reset it, so ids still
     * range over the last generated count.
     */
    private static volatile int variantsPerType = 8;

    /**
     * Empty until initialize publishes an immutable map. Readers copy the reference once so one
     * lookup never mixes two maps.
     */
    private static volatile Map<String, List<TreeVariantData>> variantData = Map.of();

    /**
     * Immutable result of one generated variant. relativeRootPos is always BlockPos.ZERO, height
     * is the highest segment end point's y, and width is twice the largest horizontal extent
     * measured from the origin.
     */
    public static class TreeVariantData {
        public final List<BlockSegmentData> blockSegments;
        public final BlockPos relativeRootPos;
        public final float height;
        public final float width;

        public TreeVariantData(List<BlockSegmentData> blockSegments, float height, float width) {
            this.blockSegments = blockSegments;
            this.relativeRootPos = BlockPos.ZERO;
            this.height = height;
            this.width = width;
        }
    }

    /**
     * One block's share of a variant. segments is empty for a block that holds only a leaf plane,
     * and leafPlane is null for a block with no leaf.
     */
    public static class BlockSegmentData {
        public final BlockPos relativePos;
        public final List<BakedTreeMesh.SegmentData> segments;
        public final BakedTreeMesh.LeafPlaneData leafPlane;

        public BlockSegmentData(BlockPos relativePos, List<BakedTreeMesh.SegmentData> segments, @Nullable BakedTreeMesh.LeafPlaneData leafPlane) {
            this.relativePos = relativePos;
            this.segments = segments;
            this.leafPlane = leafPlane;
        }
    }

    private static final Object INITIALIZE_LOCK = new Object();
    private static volatile boolean initialized = false;

    /**
     * Double-checked locking: the unlocked check skips the lock once initialized. The second check
     * inside stops two racing callers from both generating. variantData and variantsPerType are
     * written before initialized, so a reader that sees initialized as true also sees both.
     */
    public static void initialize() {
        if (initialized) return;
        synchronized (INITIALIZE_LOCK) {
            if (initialized) return;

            // The count is never below 8, whatever the config value returns.
            int candidateVariantCount = Math.max(8, ClientConfig.safeInt(ClientConfig.TREE_VARIANTS_PER_TYPE, 8));
            Map<String, List<TreeVariantData>> candidateData = new HashMap<>();
            LOGGER.info("[TreeVariantRegistry] Generating {} variants per tree type...", candidateVariantCount);

            for (String treeType : TREE_TYPES)
                candidateData.put(treeType, generateVariantsForType(treeType, candidateVariantCount));

            variantData = Map.copyOf(candidateData);
            variantsPerType = candidateVariantCount;
            initialized = true;
            LOGGER.info("[TreeVariantRegistry] Initialized with {} tree types, {} variants each", TREE_TYPES.length, candidateVariantCount);
        }
    }

    private static List<TreeVariantData> generateVariantsForType(String treeType, int variantCount) {
        List<TreeVariantData> variants = new ArrayList<>();

        for (int i = 0; i < variantCount; i++) {
            // Seeds come from String.hashCode, which is fixed by the language, so a given type and
            // index yields the same tree on every run and every client.
            long seed = (treeType.hashCode() * 31L) + i;
            TreeVariantData data = generateTreeStructure(treeType, seed);
            variants.add(data);
        }

        return List.copyOf(variants);
    }

    /**
     * All randomness comes from one Random. Adding, removing or reordering any draw here or in the
     * helpers changes every variant generated after that point.
     */
    private static TreeVariantData generateTreeStructure(String treeType, long seed) {
        Random random = new Random(seed);
        List<BlockSegmentData> blockSegments = new ArrayList<>();

        float trunkHeight = getBaseHeight(treeType, random);
        float trunkBaseRadius = getTrunkRadius(treeType);

        // Force direction is uniform around the vertical, with a horizontal strength of 0.05 to
        // 0.15 and a small fixed downward y. Every Bezier curve adds it to its control points.
        float forceAngle = random.nextFloat() * (float) Math.PI * 2.0f;
        float forceStrength = 0.05f + random.nextFloat() * 0.1f;
        Vector3f forceVector = new Vector3f(
            (float) Math.cos(forceAngle) * forceStrength,
            -0.02f,
            (float) Math.sin(forceAngle) * forceStrength
        );

        List<BranchData> allBranches = new ArrayList<>();

        BranchData trunk = generateTrunk(trunkHeight, trunkBaseRadius, forceVector, random);
        allBranches.add(trunk);
        generateBranchesOnTrunk(trunk, allBranches, forceVector, random);

        Map<BlockPos, List<BakedTreeMesh.SegmentData>> segmentsByBlock = new HashMap<>();
        Map<BlockPos, BakedTreeMesh.LeafPlaneData> leafPlanesByBlock = new HashMap<>();

        float maxY = 0, maxXZ = 0;

        for (BranchData branch : allBranches) {
            Vector3f branchDir = branch.getDirection();

            // Each pair of neighbouring points becomes one segment, filed under the block that
            // contains its first point. A segment crossing a block boundary is therefore stored
            // only in the block where it starts.
            for (int i = 0; i < branch.segments.size() - 1; i++) {
                SegmentPoint seg1 = branch.segments.get(i);
                SegmentPoint seg2 = branch.segments.get(i + 1);

                int blockX = (int) Math.floor(seg1.pos.x);
                int blockY = (int) Math.floor(seg1.pos.y);
                int blockZ = (int) Math.floor(seg1.pos.z);
                BlockPos blockPos = new BlockPos(blockX, blockY, blockZ);

                BakedTreeMesh.SegmentData segData =
                        new BakedTreeMesh.SegmentData(
                                seg1.pos.x, seg1.pos.y, seg1.pos.z, seg1.radius,
                                seg2.pos.x, seg2.pos.y, seg2.pos.z, seg2.radius,
                                branch.level > 0,
                                branchDir.x, branchDir.y, branchDir.z);

                segmentsByBlock.computeIfAbsent(blockPos, k -> new ArrayList<>()).add(segData);

                maxY = Math.max(maxY, Math.max(seg1.pos.y, seg2.pos.y));
                // The horizontal bound takes the absolute x and z separately, plus radius. The
                // tree is therefore treated as a square around the origin, not around the trunk
                // base at 0.5.
                maxXZ = Math.max(maxXZ, Math.abs(seg1.pos.x) + seg1.radius);
                maxXZ = Math.max(maxXZ, Math.abs(seg2.pos.x) + seg2.radius);
                maxXZ = Math.max(maxXZ, Math.abs(seg1.pos.z) + seg1.radius);
                maxXZ = Math.max(maxXZ, Math.abs(seg2.pos.z) + seg2.radius);
            }

            // Only childless branches of level 1 or 2 get a leaf plane. The trunk and branches
            // that spawned sub-branches get none.
            if (branch.children.isEmpty() && branch.level >= 1 && !branch.segments.isEmpty()) {
                SegmentPoint lastSeg = branch.segments.get(branch.segments.size() - 1);
                BlockPos tipBlock = new BlockPos(
                    (int) Math.floor(lastSeg.pos.x),
                    (int) Math.floor(lastSeg.pos.y),
                    (int) Math.floor(lastSeg.pos.z)
                );

                // This draw happens during bucketing, after all branches exist, so it comes after
                // every branch draw in the Random sequence.
                float leafSize = 1.5f + random.nextFloat() * 1.0f;
                BlockPos leafBlock = tipBlock;
                // Only one leaf plane can sit in a block. When the tip block is taken, the loop
                // walks back along the branch's points to the first block without one. The plane
                // keeps the tip position either way.
                for (int s = branch.segments.size() - 1; s >= 0 && leafPlanesByBlock.containsKey(leafBlock); s--) {
                    SegmentPoint p = branch.segments.get(s);
                    leafBlock = new BlockPos((int) Math.floor(p.pos.x), (int) Math.floor(p.pos.y), (int) Math.floor(p.pos.z));
                }
                // Adds an empty segment list so a leaf-only block still appears in the loop below.
                // Without it, that leaf plane would be dropped.
                segmentsByBlock.computeIfAbsent(leafBlock, k -> new ArrayList<>());
                leafPlanesByBlock.put(leafBlock, new BakedTreeMesh.LeafPlaneData(lastSeg.pos.x, lastSeg.pos.y, lastSeg.pos.z, leafSize));
            }
        }

        for (Map.Entry<BlockPos, List<BakedTreeMesh.SegmentData>> entry : segmentsByBlock.entrySet()) {
            BlockPos pos = entry.getKey();
            List<BakedTreeMesh.SegmentData> segments = entry.getValue();
            BakedTreeMesh.LeafPlaneData leaf = leafPlanesByBlock.get(pos);

            blockSegments.add(new BlockSegmentData(pos, segments, leaf));
        }

        return new TreeVariantData(blockSegments, maxY, maxXZ * 2);
    }

    private static class SegmentPoint {
        Vector3f pos;
        float radius;

        /**
         * The position is copied, so later in-place edits of the caller's vector do not move
         * stored points.
         */
        SegmentPoint(Vector3f pos, float radius) {
            this.pos = new Vector3f(pos);
            this.radius = radius;
        }
    }

    private static class BranchData {
        Vector3f startPos;
        Vector3f endPos;
        float startRadius;
        float endRadius;
        int level;
        List<SegmentPoint> segments = new ArrayList<>();
        List<BranchData> children = new ArrayList<>();

        BranchData(Vector3f start, Vector3f end, float startRadius, float endRadius, int level) {
            this.startPos = new Vector3f(start);
            this.endPos = new Vector3f(end);
            this.startRadius = startRadius;
            this.endRadius = endRadius;
            this.level = level;
        }

        /**
         * Vectors whose squared length is 0.001 or less are returned unnormalized, so callers can
         * receive a short or zero vector.
         */
        Vector3f getDirection() {
            Vector3f dir = new Vector3f(endPos).sub(startPos);
            if (dir.lengthSquared() > 0.001f)
                dir.normalize();
            return dir;
        }

        float getLength() {
            return startPos.distance(endPos);
        }
    }

    /**
     * The trunk starts at the centre of block (0,0) and leans by 15% of its height times the
     * force. For height 6 with force x 0.1, the top x is 0.5 + 0.1 * 0.9 = 0.59. Segment count is
     * max(6, height * 0.8): height 6 gives 6, height 19 gives 15.
     */
    private static BranchData generateTrunk(float height, float baseRadius, Vector3f forceVector, Random random) {
        Vector3f start = new Vector3f(0.5f, 0, 0.5f);

        float leanAmount = height * 0.15f;
        Vector3f end = new Vector3f(
            0.5f + forceVector.x * leanAmount,
            height,
            0.5f + forceVector.z * leanAmount
        );

        float endRadius = baseRadius * 0.15f;
        BranchData trunk = new BranchData(start, end, baseRadius, endRadius, 0);

        generateBezierSegments(trunk, Math.max(6, (int) (height * 0.8f)), 0.2f, forceVector, random);
        return trunk;
    }

    /**
     * Appends numSegments + 1 points of a cubic Bezier from start to end. The inner control points
     * sit at 33% and 67% of the length and are pushed sideways by a share of length times
     * curveStrength. numSegments must be positive; callers pass at least 4.
     */
    private static void generateBezierSegments(BranchData branch, int numSegments, float curveStrength, Vector3f forceVector, Random random) {
        Vector3f p0 = new Vector3f(branch.startPos);
        Vector3f p3 = new Vector3f(branch.endPos);

        Vector3f mainDir = branch.getDirection();
        float length = branch.getLength();

        Vector3f up = new Vector3f(0, 1, 0);
        Vector3f perp1, perp2;
        // Near-vertical directions cross with the x axis instead of up, because up crossed with a
        // nearly parallel vector would be close to zero.
        if (Math.abs(mainDir.dot(up)) > 0.9f)
            perp1 = new Vector3f(1, 0, 0).cross(mainDir).normalize();
        else
            perp1 = new Vector3f(up).cross(mainDir).normalize();
        perp2 = new Vector3f(mainDir).cross(perp1).normalize();

        float curveAngle = random.nextFloat() * (float) Math.PI * 2;
        float cp1Offset = length * curveStrength * 0.5f;
        Vector3f p1 = new Vector3f(p0)
            .add(new Vector3f(mainDir).mul(length * 0.33f))
            .add(new Vector3f(perp1).mul((float) Math.cos(curveAngle) * cp1Offset))
            .add(new Vector3f(perp2).mul((float) Math.sin(curveAngle) * cp1Offset))
            .add(new Vector3f(forceVector).mul(length * 0.1f));

        float cp2Offset = length * curveStrength * 0.4f;
        // The second control point's sideways angle is shifted by a fixed amount from the first.
        curveAngle += 0.9424779f;
        Vector3f p2 = new Vector3f(p0)
            .add(new Vector3f(mainDir).mul(length * 0.67f))
            .add(new Vector3f(perp1).mul((float) Math.cos(curveAngle) * cp2Offset))
            .add(new Vector3f(perp2).mul((float) Math.sin(curveAngle) * cp2Offset))
            .add(new Vector3f(forceVector).mul(length * 0.15f));

        for (int i = 0; i <= numSegments; i++) {
            float t = (float) i / numSegments;
            float mt = 1 - t;

            float mt2 = mt * mt, mt3 = mt2 * mt, t2 = t * t, t3 = t2 * t;
            Vector3f pos = new Vector3f(p0).mul(mt3)
                .add(new Vector3f(p1).mul(3 * mt2 * t))
                .add(new Vector3f(p2).mul(3 * mt * t2))
                .add(new Vector3f(p3).mul(t3));

            // Radius tapers quadratically. At t = 0.5 it is 0.75 of the start radius plus 0.25 of
            // the end radius, so the thinning is concentrated near the tip.
            float taperT = t * t;
            float radius = branch.startRadius * (1 - taperT) + branch.endRadius * taperT;

            branch.segments.add(new SegmentPoint(pos, radius));
        }
    }

    private static void generateBranchesOnTrunk(BranchData trunk, List<BranchData> allBranches, Vector3f forceVector, Random random) {
        // Four to seven branches are spaced evenly from 35% to 85% along the trunk. Five branches
        // land at t = 0.35, 0.475, 0.6, 0.725, 0.85, each turned 137.5 degrees from the previous
        // one.
        int numBranches = 4 + random.nextInt(4);
        float startT = 0.35f, endT = 0.85f;
        float goldenAngle = 137.5f;
        float rotationOffset = random.nextFloat() * 360f;

        for (int i = 0; i < numBranches; i++) {
            float t = startT + (endT - startT) * ((float) i / Math.max(1, numBranches - 1));
            if (numBranches == 1) t = (startT + endT) * 0.5f;
            generateBranchAt(trunk, t, 1, rotationOffset + i * goldenAngle, allBranches, forceVector, random);
        }
    }

    private static void generateBranchAt(BranchData parent, float attachT, int level, float rotation,
                                          List<BranchData> allBranches, Vector3f forceVector, Random random) {
        // Level 1 branches come from the trunk and level 2 from level 1. Nothing deeper is built.
        if (level > 2) return;

        Vector3f attachPos = getPositionOnBranch(parent, attachT);
        Vector3f parentDir = getDirectionOnBranch(parent, attachT);
        float parentRadius = getRadiusOnBranch(parent, attachT);

        float heightFactor = attachT;
        // The angle from the parent is 60 degrees at the parent's base, falling to 45 at its tip,
        // with up to 10 degrees random either way.
        float baseAngle = 45f + (1 - heightFactor) * 15f;
        baseAngle += (random.nextFloat() - 0.5f) * 20f;

        Vector3f branchDir = calculateBranchDirection(parentDir, baseAngle, rotation);

        float droopAmount = 0.1f * (1 + (1 - heightFactor) * 0.5f);
        branchDir.y -= droopAmount;
        branchDir.normalize();

        // The start radius is half the parent radius from the linear estimate below. The start
        // point is pushed out by 1.25 times the parent radius so the branch begins at the parent's
        // surface.
        float branchStartRadius = parentRadius * 0.5f;
        float offsetDistance = parentRadius + branchStartRadius * 0.5f;

        Vector3f branchStart = new Vector3f(attachPos).add(new Vector3f(branchDir).mul(offsetDistance));

        // Length is 40% of the parent's straight length, boosted up to 30% for low attachment,
        // then scaled by 0.7 to 1.1. A trunk of length 6 at t = 0.35 gives 6 * 0.4 * 1.195 = 2.87,
        // then 2.0 to 3.2.
        float lengthMult = 1f + (1 - heightFactor) * 0.3f;
        float branchLength = parent.getLength() * 0.4f * lengthMult;
        branchLength *= 0.7f + random.nextFloat() * 0.4f;

        float branchEndRadius = branchStartRadius * 0.1f;
        Vector3f branchEnd = new Vector3f(branchStart).add(new Vector3f(branchDir).mul(branchLength));

        BranchData branch = new BranchData(branchStart, branchEnd, branchStartRadius, branchEndRadius, level);

        int segments = Math.max(4, (int) (branchLength * 1.5f));
        float curvature = 0.3f + level * 0.1f;
        generateBezierSegments(branch, segments, curvature, forceVector, random);

        // A branch is listed before its own sub-branches, so allBranches is in depth-first
        // creation order.
        parent.children.add(branch);
        allBranches.add(branch);

        // Only level 1 branches longer than 2 blocks split, into one or two sub-branches. With
        // two, they attach at t = 0.4 and 0.6; with one, at 0.4.
        if (level < 2 && branchLength > 2.0f) {
            int numSubBranches = 1 + random.nextInt(2);
            float subRotOffset = random.nextFloat() * 360f;

            for (int i = 0; i < numSubBranches; i++) {
                float subT = 0.4f + 0.4f * ((float) i / Math.max(1, numSubBranches));
                generateBranchAt(branch, subT, level + 1, subRotOffset + i * 137.5f, allBranches, forceVector, random);
            }
        }
    }

    private static Vector3f getPositionOnBranch(BranchData branch, float t) {
        if (branch.segments.isEmpty()) {
            return new Vector3f(branch.startPos).lerp(branch.endPos, t);
        }
        // t is mapped onto point indices by the point count and clamped to the last point. With 7
        // points, t = 0.4 selects index 2.
        int segIndex = Math.min((int) (t * branch.segments.size()), branch.segments.size() - 1);
        return new Vector3f(branch.segments.get(segIndex).pos);
    }

    private static Vector3f getDirectionOnBranch(BranchData branch, float t) {
        if (branch.segments.isEmpty() || branch.segments.size() < 2) {
            return branch.getDirection();
        }
        // Picks the segment at t over segment indices, clamped to the final segment, and returns
        // its direction. It is normalized only if not near zero length.
        int segIndex = Math.min((int) (t * (branch.segments.size() - 1)), branch.segments.size() - 2);
        SegmentPoint s1 = branch.segments.get(segIndex);
        SegmentPoint s2 = branch.segments.get(segIndex + 1);
        Vector3f dir = new Vector3f(s2.pos).sub(s1.pos);
        if (dir.lengthSquared() > 0.0001f) dir.normalize();
        return dir;
    }

    private static float getRadiusOnBranch(BranchData branch, float t) {
        // Linear between the end radii, while the stored points taper quadratically, so this is
        // larger than the actual point radius at mid t.
        return branch.startRadius + (branch.endRadius - branch.startRadius) * t;
    }

    private static Vector3f calculateBranchDirection(Vector3f parentDir, float angleDegrees, float rotationDegrees) {
        float angleRad = (float) Math.toRadians(angleDegrees);
        float rotRad = (float) Math.toRadians(rotationDegrees);

        Vector3f up = new Vector3f(0, 1, 0);
        Vector3f perp1;
        if (Math.abs(parentDir.dot(up)) > 0.9f)
            perp1 = new Vector3f(1, 0, 0).cross(parentDir).normalize();
        else
            perp1 = new Vector3f(up).cross(parentDir).normalize();
        Vector3f perp2 = new Vector3f(parentDir).cross(perp1).normalize();

        // rotatedPerp turns around the parent axis by the rotation angle. The result tilts away
        // from the parent by angleDegrees toward that side.
        Vector3f rotatedPerp = new Vector3f(perp1).mul((float) Math.cos(rotRad))
            .add(new Vector3f(perp2).mul((float) Math.sin(rotRad)));

        Vector3f branchDir = new Vector3f(parentDir).mul((float) Math.cos(angleRad))
            .add(new Vector3f(rotatedPerp).mul((float) Math.sin(angleRad)));

        return branchDir.normalize();
    }

    /**
     * nextInt(3) adds 0 to 2 blocks, so oak ranges over 5 to 7. jungle adds 0 to 9, giving 10 to
     * 19.
     */
    private static float getBaseHeight(String treeType, Random random) {
        return switch (treeType.toLowerCase()) {
            case "oak" -> 5 + random.nextInt(3);
            case "birch" -> 6 + random.nextInt(3);
            case "spruce" -> 7 + random.nextInt(5);
            case "jungle" -> 10 + random.nextInt(10);
            case "dark_oak" -> 5 + random.nextInt(3);
            case "acacia" -> 5 + random.nextInt(3);
            default -> 5 + random.nextInt(3);
        };
    }

    private static float getTrunkRadius(String treeType) {
        return switch (treeType.toLowerCase()) {
            case "oak" -> 0.4f;
            case "birch" -> 0.4f;
            case "spruce" -> 0.35f;
            case "jungle" -> 0.5f;
            case "dark_oak" -> 0.45f;
            case "acacia" -> 0.4f;
            default -> 0.4f;
        };
    }

    /**
     * The tree type is not used; the id depends only on the Random and the current variant count.
     */
    public static int getRandomVariantId(String treeType, Random random) {
        return random.nextInt(variantsPerType);
    }

    /**
     * The same position always gives the same id, whatever the tree type.
     */
    public static int getVariantIdForPosition(String treeType, BlockPos pos) {
        int hash = pos.hashCode();
        return Math.abs(hash) % variantsPerType;
    }

    @Nullable
    public static TreeVariantData getVariantData(String treeType, int variantId) {
        Map<String, List<TreeVariantData>> snapshot = variantData;
        List<TreeVariantData> variants = snapshot.get(treeType.toLowerCase());
        if (variants == null || variantId < 0 || variantId >= variants.size())
            return null;
        return variants.get(variantId);
    }

    public static boolean isInitialized() {
        return initialized;
    }

    /**
     * After this, lookups return null until initialize runs again and regenerates everything from
     * the current config.
     */
    public static void clear() {
        synchronized (INITIALIZE_LOCK) {
            initialized = false;
            variantData = Map.of();
        }
    }

    public static int getVariantsPerType() {
        return variantsPerType;
    }
}
