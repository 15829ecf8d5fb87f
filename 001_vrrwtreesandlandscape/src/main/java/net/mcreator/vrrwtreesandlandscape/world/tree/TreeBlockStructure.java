package net.mcreator.vrrwtreesandlandscape.world.tree;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import net.mcreator.vrrwtreesandlandscape.block.entity.TreeSegmentBlockEntity;
import net.mcreator.vrrwtreesandlandscape.init.CustomBlocks;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.joml.Vector3f;

/**
 * Stores a complete tree structure as per-block segment data.
 * Handles both structure generation and placement into the world.
 */
public class TreeBlockStructure {

	// =====================================================================
	// SEGMENT DATA
	// =====================================================================
	
	/** A segment in the tree - defines a cylinder from start to end point */
	public static class SegmentData {
		/**
		 * Start coordinates are local to the block holding the segment's start point, so each lies
		 * in [0,1). End coordinates use the same origin and may fall outside that range. Radii are
		 * in blocks.
		 */
		public float startX, startY, startZ;
		public float startRadius;
		public float endX, endY, endZ;
		public float endRadius;
		public boolean isBranch;
		/**
		 * One unit direction per branch, from the branch's start to its end, shared by every
		 * segment of that branch.
		 */
		public float branchDirX, branchDirY, branchDirZ;
		
		public SegmentData(float sx, float sy, float sz, float sr, 
		                   float ex, float ey, float ez, float er,
		                   boolean branch, float bdx, float bdy, float bdz) {
			this.startX = sx; this.startY = sy; this.startZ = sz;
			this.startRadius = sr;
			this.endX = ex; this.endY = ey; this.endZ = ez;
			this.endRadius = er;
			this.isBranch = branch;
			this.branchDirX = bdx; this.branchDirY = bdy; this.branchDirZ = bdz;
		}
	}

	// =====================================================================
	// SEGMENT DATA STORAGE
	// =====================================================================
	
	// Each block position maps to a list of segment data (for block entity)
	private final Map<BlockPos, List<SegmentData>> segmentBlocks = new HashMap<>();
	
	// Leaf plane positions with their sizes
	private final Set<BlockPos> leafPlaneBlocks = new HashSet<>();
	/**
	 * Keys match leafPlaneBlocks; values range from 1.5 to 2.5.
	 */
	private final Map<BlockPos, Float> leafSizes = new HashMap<>();
	
	// Tree growth data
	private final BlockPos rootPos;
	private final String woodType;
	/**
	 * Every random draw comes from this one seeded generator in a fixed order. Adding, removing or
	 * reordering a draw anywhere changes every tree grown from a given seed.
	 */
	private final Random random;
	
	// Curve parameters - trees lean in a slight direction
	private final Vector3f forceVector = new Vector3f(0, -0.1f, 0);

	// =====================================================================
	// INTERNAL BRANCH STRUCTURE FOR GENERATION
	// =====================================================================
	
	private static class Branch {
		Vector3f startPos;
		Vector3f endPos;
		float startRadius;
		float endRadius;
		int level; // 0 = trunk, 1+ = branch levels
		Branch parent;
		List<Branch> children = new ArrayList<>();
		List<BranchSegment> segments = new ArrayList<>(); // Bezier curve segments
		
		Branch(Vector3f start, Vector3f end, float startRadius, float endRadius, int level, Branch parent) {
			this.startPos = new Vector3f(start);
			this.endPos = new Vector3f(end);
			this.startRadius = startRadius;
			this.endRadius = endRadius;
			this.level = level;
			this.parent = parent;
		}
		
		Vector3f getDirection() {
			Vector3f dir = new Vector3f(endPos).sub(startPos);
			if (dir.lengthSquared() > 0.001f) {
				dir.normalize();
			}
			return dir;
		}
		
		float getLength() {
			return startPos.distance(endPos);
		}
	}
	
	private static class BranchSegment {
		Vector3f position;
		Vector3f direction;
		float radius;
		
		BranchSegment(Vector3f pos, Vector3f dir, float radius) {
			this.position = new Vector3f(pos);
			this.direction = new Vector3f(dir);
			this.radius = radius;
		}
	}

	/**
	 * Create a new tree block structure generator
	 */
	public TreeBlockStructure(BlockPos rootPos, String woodType, long seed) {
		this.rootPos = rootPos;
		// Lowercased so the wood-type switches match any casing, e.g. "Birch" becomes "birch".
		this.woodType = woodType.toLowerCase();
		this.random = new Random(seed);
		
		// Set up global force vector with random direction
		float forceAngle = random.nextFloat() * (float) Math.PI * 2f;
		// Horizontal lean strength is 0.05 to 0.15. The y component is fixed at -0.02, replacing
		// the field's initial value.
		float forceStrength = 0.05f + random.nextFloat() * 0.1f;
		forceVector.set(
			(float) Math.cos(forceAngle) * forceStrength,
			-0.02f,
			(float) Math.sin(forceAngle) * forceStrength
		);
	}

	/**
	 * Generate the tree structure
	 */
	public void generate() {
		float trunkHeight = getBaseHeight();
		float trunkBaseRadius = getTrunkRadius();
		
		// Generate the trunk branch
		Branch trunk = generateTrunk(trunkHeight, trunkBaseRadius);
		
		// Generate branches recursively
		generateBranchesOnTrunk(trunk, trunkHeight);
		
		// Convert all branches to block segments
		convertBranchesToBlocks(trunk);
	}
	
	/**
	 * Generate the main trunk as a Bezier curve
	 */
	private Branch generateTrunk(float height, float baseRadius) {
		// Local space has its origin at rootPos's minimum corner, so the trunk starts at the
		// centre of the root block's bottom face.
		Vector3f start = new Vector3f(0.5f, 0, 0.5f);
		
		// Calculate end position based on force vector
		// More height = more horizontal displacement
		float leanAmount = height * 0.15f;
		Vector3f end = new Vector3f(
			0.5f + forceVector.x * leanAmount,
			height,
			0.5f + forceVector.z * leanAmount
		);
		
		// Taper the trunk
		float endRadius = baseRadius * 0.15f;
		
		Branch trunk = new Branch(start, end, baseRadius, endRadius, 0, null);
		
		// Generate Bezier curve segments
		generateBezierSegments(trunk, Math.max(12, (int) (height * 2)), 0.2f);
		
		return trunk;
	}
	
	/**
	 * Generate Bezier curve segments for a branch
	 */
	private void generateBezierSegments(Branch branch, int numSegments, float curveStrength) {
		Vector3f bezierStart = new Vector3f(branch.startPos);
		Vector3f bezierEnd = new Vector3f(branch.endPos);
		Vector3f mainDir = branch.getDirection();
		float length = branch.getLength();
		
		// Create a perpendicular direction for the bezier control points
		Vector3f up = new Vector3f(0, 1, 0);
		Vector3f perp1, perp2;
		// Near-vertical directions are nearly parallel to up, so their cross product would be
		// close to zero and normalising it would give NaN. The X axis is used instead.
		if (Math.abs(mainDir.dot(up)) > 0.9f) {
			perp1 = new Vector3f(1, 0, 0).cross(mainDir).normalize();
		} else {
			perp1 = new Vector3f(up).cross(mainDir).normalize();
		}
		perp2 = new Vector3f(mainDir).cross(perp1).normalize();
		
		// Random rotation angle for the curve arc direction
		float curveAngle = random.nextFloat() * (float) Math.PI * 2;
		
		// Two control points create the S-curve
		float cp1Offset = length * curveStrength * 0.5f;
		Vector3f control1 = new Vector3f(bezierStart)
			.add(new Vector3f(mainDir).mul(length * 0.33f))
			.add(new Vector3f(perp1).mul((float) Math.cos(curveAngle) * cp1Offset))
			.add(new Vector3f(perp2).mul((float) Math.sin(curveAngle) * cp1Offset))
			.add(new Vector3f(forceVector).mul(length * 0.1f));
			
		float cp2Offset = length * curveStrength * 0.4f;
		// The second control point bends 54 degrees further around the axis, giving an S-shaped
		// curve.
		curveAngle += (float) Math.PI * 0.3f;
		Vector3f control2 = new Vector3f(bezierStart)
			.add(new Vector3f(mainDir).mul(length * 0.67f))
			.add(new Vector3f(perp1).mul((float) Math.cos(curveAngle) * cp2Offset))
			.add(new Vector3f(perp2).mul((float) Math.sin(curveAngle) * cp2Offset))
			.add(new Vector3f(forceVector).mul(length * 0.15f));
		
		// Generate segments along the Bezier curve
		Vector3f prevPos = null;
		
		// Produces numSegments + 1 points, including both ends (t = 0 and t = 1).
		for (int i = 0; i <= numSegments; i++) {
			float t = (float) i / numSegments;
			
			// Cubic Bezier formula
			float mt = 1 - t;
			float mt2 = mt * mt;
			float mt3 = mt2 * mt;
			float t2 = t * t;
			float t3 = t2 * t;
			
			Vector3f pos = new Vector3f(bezierStart).mul(mt3)
				.add(new Vector3f(control1).mul(3 * mt2 * t))
				.add(new Vector3f(control2).mul(3 * mt * t2))
				.add(new Vector3f(bezierEnd).mul(t3));
			
			// Interpolate radius
			float taperT = t * t;
			float radius = branch.startRadius * (1 - taperT) + branch.endRadius * taperT;
			
			// Calculate direction for this segment
			Vector3f dir;
			if (prevPos != null) {
				dir = new Vector3f(pos).sub(prevPos);
				// Coincident consecutive points would normalise a zero vector, so the overall
				// direction is used instead.
				if (dir.lengthSquared() > 0.0001f) {
					dir.normalize();
				} else {
					dir = new Vector3f(mainDir);
				}
			} else {
				dir = new Vector3f(mainDir);
			}
			
			branch.segments.add(new BranchSegment(pos, dir, radius));
			prevPos = new Vector3f(pos);
		}
	}
	
	/**
	 * Generate branches on the trunk at intervals
	 */
	private void generateBranchesOnTrunk(Branch trunk, float trunkHeight) {
		int numBranches = 4 + random.nextInt(4);  // 4-7 branches
		
		// Branches attach only in the upper portion of the trunk (35%-85%)
		float startT = 0.35f;
		float endT = 0.85f;
		
		// Golden angle distribution for natural spread
		float goldenAngle = 137.5f;  // Degrees
		float rotationOffset = random.nextFloat() * 360f;
		
		for (int i = 0; i < numBranches; i++) {
			// Distribute branches evenly along trunk
			float t = startT + (endT - startT) * ((float) i / Math.max(1, numBranches - 1));
			if (numBranches == 1) {
				t = (startT + endT) * 0.5f;
			}
			
			// Calculate rotation for this branch
			float rotation = rotationOffset + i * goldenAngle;
			
			generateBranchAt(trunk, t, 1, rotation);
		}
	}
	
	/**
	 * Generate a branch at a specific point on the parent
	 */
	private void generateBranchAt(Branch parent, float attachT, int level, float rotation) {
		// Limit branch depth
		if (level > 2) {
			// Depth is capped at trunk (0), branch (1) and sub-branch (2).
			return;
		}
		
		// Calculate attachment point
		Vector3f attachPos = getPositionOnBranch(parent, attachT);
		Vector3f parentDir = getDirectionOnBranch(parent, attachT);
		float parentRadius = getRadiusOnBranch(parent, attachT);
		
		// Branch angle: more vertical at top, more horizontal at bottom
		float heightFactor = attachT;  // 0 at bottom, 1 at top
		// Together with the ±10 variation, the angle from the parent's direction ranges from 35 to
		// 70 degrees.
		float baseAngle = 45f + (1 - heightFactor) * 15f;  // 45-60 degrees
		
		// Add variation
		baseAngle += (random.nextFloat() - 0.5f) * 20f;
		
		// Calculate branch direction
		Vector3f branchDir = calculateBranchDirection(parentDir, baseAngle, rotation);
		
		// Add downward droop - more for lower branches
		float droopAmount = 0.1f * (1 + (1 - heightFactor) * 0.5f);  // 0.1-0.15
		// Applied before normalising, so this tilts the branch downward rather than shortening it.
		branchDir.y -= droopAmount;
		branchDir.normalize();
		
		// Branch dimensions
		// Start at 50% of parent radius, taper to 10% of that
		float branchStartRadius = parentRadius * 0.5f;
		
		// Offset branch start outward from the parent's surface
		float offsetDistance = parentRadius + branchStartRadius * 0.5f;
		// Starts outside the parent's surface so the branch is not buried in the parent's centre.
		Vector3f branchStart = new Vector3f(attachPos).add(new Vector3f(branchDir).mul(offsetDistance));
		
		// Branch length: relative to parent, bottom branches are longer
		float lengthMult = 1 + (1 - heightFactor) * 0.3f;  // Bottom branches up to 30% longer
		// Example: a trunk of length 6 gives 2.4 × (1 to 1.3) × (0.7 to 1.1), so about 1.7 to 3.4
		// blocks.
		float branchLength = parent.getLength() * 0.4f * lengthMult;
		branchLength *= (0.7f + random.nextFloat() * 0.4f);  // Add variation
		float branchEndRadius = branchStartRadius * 0.1f;
		
		// Create the branch
		Vector3f branchEnd = new Vector3f(branchStart).add(new Vector3f(branchDir).mul(branchLength));
		Branch branch = new Branch(branchStart, branchEnd, branchStartRadius, branchEndRadius, level, parent);
		
		// Generate Bezier segments
		int segments = Math.max(8, (int) (branchLength * 4));
		float curvature = 0.3f + level * 0.1f;
		generateBezierSegments(branch, segments, curvature);
		
		// Add to parent's children
		parent.children.add(branch);
		
		// Sub-branches on longer branches
		if (level < 2 && branchLength > 2) {
			int numSubBranches = 1 + random.nextInt(2);
			float subRotOffset = random.nextFloat() * 360f;
			
			for (int i = 0; i < numSubBranches; i++) {
				// One sub-branch sits at t = 0.4; two sit at 0.4 and 0.6.
				float subT = 0.4f + 0.4f * ((float) i / Math.max(1, numSubBranches));
				float subRotation = subRotOffset + i * 137.5f;
				generateBranchAt(branch, subT, level + 1, subRotation);
			}
		}
	}
	
	/**
	 * Get position on branch at parameter t
	 */
	private Vector3f getPositionOnBranch(Branch branch, float t) {
		if (branch.segments.isEmpty()) {
			return new Vector3f(branch.startPos).lerp(branch.endPos, t);
		}
		// Returns the nearest sampled point, not an interpolated one: with 13 points, t = 0.5
		// picks index 6.
		int segIndex = Math.min((int) (t * branch.segments.size()), branch.segments.size() - 1);
		return new Vector3f(branch.segments.get(segIndex).position);
	}
	
	/**
	 * Get direction on branch at parameter t
	 */
	private Vector3f getDirectionOnBranch(Branch branch, float t) {
		if (branch.segments.isEmpty() || branch.segments.size() < 2) {
			return branch.getDirection();
		}
		int segIndex = Math.min((int) (t * (branch.segments.size() - 1)), branch.segments.size() - 2);
		return new Vector3f(branch.segments.get(segIndex).direction);
	}
	
	/**
	 * Get radius on branch at parameter t
	 */
	private float getRadiusOnBranch(Branch branch, float t) {
		// Linear in t, unlike the quadratic taper used when sampling segments.
		return branch.startRadius + (branch.endRadius - branch.startRadius) * t;
	}
	
	/**
	 * Calculate branch direction from parent direction
	 */
	private Vector3f calculateBranchDirection(Vector3f parentDir, float angleDegrees, float rotationDegrees) {
		float angleRad = (float) Math.toRadians(angleDegrees);
		float rotRad = (float) Math.toRadians(rotationDegrees);
		
		// Create perpendicular vectors
		Vector3f up = new Vector3f(0, 1, 0);
		Vector3f perp1, perp2;
		// Same guard as in generateBezierSegments against a near-zero cross product.
		if (Math.abs(parentDir.dot(up)) > 0.9f) {
			perp1 = new Vector3f(1, 0, 0).cross(parentDir).normalize();
		} else {
			perp1 = new Vector3f(up).cross(parentDir).normalize();
		}
		perp2 = new Vector3f(parentDir).cross(perp1).normalize();
		
		// Rotate around parent direction
		Vector3f rotatedPerp = new Vector3f(perp1).mul((float) Math.cos(rotRad))
			.add(new Vector3f(perp2).mul((float) Math.sin(rotRad)));
		
		// Branch direction
		Vector3f branchDir = new Vector3f(parentDir).mul((float) Math.cos(angleRad))
			.add(new Vector3f(rotatedPerp).mul((float) Math.sin(angleRad)));
		
		return branchDir.normalize();
	}
	
	/**
	 * Convert all branches to block segments
	 */
	private void convertBranchesToBlocks(Branch branch) {
		convertBranchRecursive(branch);
	}
	
	/**
	 * Recursively convert branches to segments, tracking tree structure
	 */
	private void convertBranchRecursive(Branch branch) {
		boolean isBranch = branch.level > 0;
		
		// Get branch direction for directional scaling
		Vector3f branchDir = branch.getDirection();
		float bdx = branchDir.x;
		float bdy = branchDir.y;
		float bdz = branchDir.z;
		
		// n points give n - 1 segments; fewer than 2 points add nothing.
		for (int i = 0; i < branch.segments.size() - 1; i++) {
			BranchSegment seg1 = branch.segments.get(i);
			BranchSegment seg2 = branch.segments.get(i + 1);
			
			// World coordinates
			float wx1 = seg1.position.x;
			float wy1 = seg1.position.y;
			float wz1 = seg1.position.z;
			float r1 = seg1.radius;
			
			float wx2 = seg2.position.x;
			float wy2 = seg2.position.y;
			float wz2 = seg2.position.z;
			float r2 = seg2.radius;
			
			// Each segment is stored only in the block containing its start point, even when its
			// end or radius reaches into neighbouring blocks.
			int blockX = (int) Math.floor(wx1);
			int blockY = (int) Math.floor(wy1);
			int blockZ = (int) Math.floor(wz1);
			
			BlockPos blockPos = new BlockPos(
				rootPos.getX() + blockX,
				rootPos.getY() + blockY,
				rootPos.getZ() + blockZ
			);
			
			// Store local coordinates in the block
			float localStartX = wx1 - blockX;
			float localStartY = wy1 - blockY;
			float localStartZ = wz1 - blockZ;
			float localEndX = wx2 - blockX;
			float localEndY = wy2 - blockY;
			float localEndZ = wz2 - blockZ;
			
			// Store segment data (block entity)
			segmentBlocks.computeIfAbsent(blockPos, k -> new ArrayList<>())
				.add(new SegmentData(localStartX, localStartY, localStartZ, r1,
					localEndX, localEndY, localEndZ, r2, isBranch, bdx, bdy, bdz));
		}
		
		// Add leaf plane at branch tip
		if (branch.children.isEmpty() && branch.level >= 1 && !branch.segments.isEmpty()) {
			// Uses the point one step back from the tip; Math.max guards a single-point branch.
			BranchSegment lastSeg = branch.segments.get(Math.max(0, branch.segments.size() - 2));
			BlockPos tipBlock = new BlockPos(
				rootPos.getX() + (int) Math.floor(lastSeg.position.x),
				rootPos.getY() + (int) Math.floor(lastSeg.position.y),
				rootPos.getZ() + (int) Math.floor(lastSeg.position.z)
			);
			leafPlaneBlocks.add(tipBlock);
			// This random draw happens during conversion, so recursion order also affects the seed
			// sequence. Two tips in one block keep only the last size.
			leafSizes.put(tipBlock, 1.5f + random.nextFloat() * 1.0f);
		}
		
		// Recurse into children
		for (Branch child : branch.children) {
			convertBranchRecursive(child);
		}
	}

	/**
	 * Get base trunk height based on wood type
	 */
	private int getBaseHeight() {
		return switch (woodType) {
			case "birch" -> 6 + random.nextInt(3);
			case "spruce" -> 7 + random.nextInt(5);
			case "jungle" -> 10 + random.nextInt(10);
			case "dark_oak" -> 5 + random.nextInt(3);
			case "acacia" -> 5 + random.nextInt(3);
			// Oak, cherry, mangrove and any other type get 5 to 7.
			default -> 5 + random.nextInt(3);
		};
	}

	/**
	 * Get trunk radius based on wood type
	 */
	private float getTrunkRadius() {
		return switch (woodType) {
			case "jungle" -> 0.5f;
			case "dark_oak" -> 0.45f;
			case "spruce" -> 0.35f;
			default -> 0.4f;
		};
	}

	/**
	 * Place the structure into the world
	 */
	public void placeInWorld(LevelAccessor level) {
		Block segmentBlock = getSegmentBlock();
		
		for (Map.Entry<BlockPos, List<SegmentData>> entry : segmentBlocks.entrySet()) {
			BlockPos pos = entry.getKey();
			List<SegmentData> segments = entry.getValue();
			
			// Only place in air or water
			if (!level.getBlockState(pos).isAir() && !level.getBlockState(pos).is(Blocks.WATER)) {
				continue;
			}
			
			// Place the block
			level.setBlock(pos, segmentBlock.defaultBlockState(), Block.UPDATE_ALL);
			
			// Get the block entity
			BlockEntity blockEntity = level.getBlockEntity(pos);
			if (blockEntity instanceof TreeSegmentBlockEntity segmentEntity) {
				// Set tree root position
				segmentEntity.setTreeRootPos(rootPos);
				
				// Mark tree base
				if (pos.equals(rootPos)) {
					segmentEntity.setTreeBase(true);
					// Set variant ID from root position hash (for consistent variant selection 0-7)
					int variantId = Math.abs(rootPos.hashCode()) % 8;
					segmentEntity.setVariantId(variantId);
				}
				
				// Add all segments
				for (SegmentData seg : segments) {
					segmentEntity.addSegment(woodType,
						seg.startX, seg.startY, seg.startZ, seg.startRadius,
						seg.endX, seg.endY, seg.endZ, seg.endRadius,
						seg.isBranch, seg.branchDirX, seg.branchDirY, seg.branchDirZ);
				}
				
				// Add leaf plane if applicable
				if (leafPlaneBlocks.contains(pos)) {
					segmentEntity.setLeafPlane(leafSizes.getOrDefault(pos, 1.5f));
				}
			}
		}
	}

	/**
	 * Get the correct segment block for this wood type
	 */
	private Block getSegmentBlock() {
		return switch (woodType) {
			case "birch" -> CustomBlocks.TREE_SEGMENT_BIRCH.get();
			case "spruce" -> CustomBlocks.TREE_SEGMENT_SPRUCE.get();
			case "jungle" -> CustomBlocks.TREE_SEGMENT_JUNGLE.get();
			case "dark_oak" -> CustomBlocks.TREE_SEGMENT_DARK_OAK.get();
			case "acacia" -> CustomBlocks.TREE_SEGMENT_ACACIA.get();
			case "cherry" -> CustomBlocks.TREE_SEGMENT_CHERRY.get();
			case "mangrove" -> CustomBlocks.TREE_SEGMENT_MANGROVE.get();
			default -> CustomBlocks.TREE_SEGMENT_OAK.get();
		};
	}

	/**
	 * Get segment block data for block entity storage
	 */
	public Map<BlockPos, List<SegmentData>> getSegmentBlocks() {
		// Returns the live map; changes made by the caller affect placeInWorld.
		return segmentBlocks;
	}
	
	public BlockPos getRootPos() {
		return rootPos;
	}

	public String getWoodType() {
		return woodType;
	}
}
