/*
 * Builds collision cells for a procedurally grown tree from a Random seeded by the wood name and
 * the variant modulo 8, so a given wood and variant always yield the same shape. The seeded draws
 * set the trunk height, trunk radius, a wind vector and every branch placement. generateTrunk and
 * generateBranchAt each set up a straight start-to-end Branch, and generateBezierSegments then
 * fills its points along a tapered cubic Bezier bent sideways and by the wind. Branches attach to
 * their parent's sampled points, so a parent must be sampled before its children are made. Each
 * consecutive point pair is finally swept into the accumulator as a capsule.
 */
package net.mcreator.vrrwtreesandlandscape.world.tree;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.joml.Vector3f;

final class BezierTreeCollisionBaker {
	private BezierTreeCollisionBaker() {
	}

	static List<TreeCollisionGeometry.Cell> bake(TreeWoodType woodType, int variantId) {
		String wood = woodType.getSerializedName();
		// Variants are reduced with floorMod, so variant -1 and variant 7 give the same seed;
		// changing the order or number of random draws below changes every generated tree.
		Random random = new Random(wood.hashCode() * 31L + Math.floorMod(variantId, 8));
		float trunkHeight = baseHeight(wood, random);
		float trunkRadius = trunkRadius(wood);
		float windAngle = random.nextFloat() * 3.1415927F * 2.0F;
		// Wind points in a uniform random horizontal direction with strength 0.05 to 0.15 and a
		// small fixed downward component that makes curves droop.
		float windStrength = 0.05F + random.nextFloat() * 0.10F;
		Vector3f wind = new Vector3f(
				(float) Math.cos(windAngle) * windStrength,
				-0.02F,
				(float) Math.sin(windAngle) * windStrength);
		List<Branch> branches = new ArrayList<>();
		Branch trunk = generateTrunk(trunkHeight, trunkRadius, wind, random);
		branches.add(trunk);
		generateBranchesOnTrunk(trunk, branches, wind, random);
		TreeCollisionGeometry.Accumulator cells = new TreeCollisionGeometry.Accumulator();
		for (Branch branch : branches) {
			// Only consecutive point pairs form capsules, so a branch with fewer than two points
			// adds nothing.
			for (int i = 0; i + 1 < branch.points.size(); i++) {
				addCapsule(cells, branch.points.get(i), branch.points.get(i + 1));
			}
		}
		return cells.freeze();
	}

	private static void addCapsule(TreeCollisionGeometry.Accumulator target, Point start, Point end) {
		float length = start.pos.distance(end.pos);
		// About five samples per block of length, at least one step; e.g. length 0.5 gives
		// ceil(2.5) = 3 steps and points at t = 0, 1/3, 2/3 and 1.
		int steps = Math.max(1, (int) Math.ceil(length * 5.0F));
		for (int i = 0; i <= steps; i++) {
			float t = (float) i / steps;
			float radius = start.radius + (end.radius - start.radius) * t;
			target.addPoint(
					start.pos.x + (end.pos.x - start.pos.x) * t,
					start.pos.y + (end.pos.y - start.pos.y) * t,
					start.pos.z + (end.pos.z - start.pos.z) * t,
					Math.max(0.045F, radius));
		}
	}

	private static Branch generateTrunk(float height, float baseRadius, Vector3f wind, Random random) {
		Vector3f start = new Vector3f(0.5F, 0.0F, 0.5F);
		float leanAmount = height * 0.15F;
		// The top leans with the wind in proportion to height; e.g. height 6 and wind.x 0.1 put
		// the top at x = 0.5 + 0.1 * 0.9 = 0.59 over a base centred in the block.
		Vector3f end = new Vector3f(0.5F + wind.x * leanAmount, height, 0.5F + wind.z * leanAmount);
		Branch trunk = new Branch(start, end, baseRadius, baseRadius * 0.15F, 0);
		// Uses at least six segments; a height of 10 gives max(6, 8) = 8 segments and 9 points.
		generateBezierSegments(trunk, Math.max(6, (int) (height * 0.8F)), 0.20F, wind, random);
		return trunk;
	}

	private static void generateBezierSegments(Branch branch, int detail, float curviness, Vector3f wind, Random random) {
		Vector3f p0 = new Vector3f(branch.start);
		Vector3f p3 = new Vector3f(branch.end);
		Vector3f mainDirection = branch.direction();
		float length = branch.length();
		Vector3f up = new Vector3f(0.0F, 1.0F, 0.0F);
		Vector3f perpendicular1;
		// For a near-vertical direction the cross product with up would be almost zero, so the X
		// axis is used to build the sideways frame instead.
		if (Math.abs(mainDirection.dot(up)) > 0.9F)
			perpendicular1 = new Vector3f(1.0F, 0.0F, 0.0F).cross(mainDirection).normalize();
		else
			perpendicular1 = new Vector3f(up).cross(mainDirection).normalize();
		Vector3f perpendicular2 = new Vector3f(mainDirection).cross(perpendicular1).normalize();
		float curveAngle = random.nextFloat() * 3.1415927F * 2.0F;
		// The two inner control points sit at 33% and 67% of the length and are pushed sideways in
		// directions a fixed angle apart, with offsets scaled by curviness and shifted by the
		// wind.
		float firstOffset = length * curviness * 0.5F;
		Vector3f p1 = new Vector3f(p0)
				.add(new Vector3f(mainDirection).mul(length * 0.33F))
				.add(new Vector3f(perpendicular1).mul((float) Math.cos(curveAngle) * firstOffset))
				.add(new Vector3f(perpendicular2).mul((float) Math.sin(curveAngle) * firstOffset))
				.add(new Vector3f(wind).mul(length * 0.1F));
		float secondOffset = length * curviness * 0.4F;
		curveAngle += 0.9424779F;
		Vector3f p2 = new Vector3f(p0)
				.add(new Vector3f(mainDirection).mul(length * 0.67F))
				.add(new Vector3f(perpendicular1).mul((float) Math.cos(curveAngle) * secondOffset))
				.add(new Vector3f(perpendicular2).mul((float) Math.sin(curveAngle) * secondOffset))
				.add(new Vector3f(wind).mul(length * 0.15F));
		// Sample the cubic Bezier curve p0..p3
		for (int i = 0; i <= detail; i++) {
			float t = (float) i / detail;
			float inverse = 1.0F - t;
			float inverse2 = inverse * inverse;
			float inverse3 = inverse2 * inverse;
			float t2 = t * t;
			float t3 = t2 * t;
			Vector3f position = new Vector3f(p0).mul(inverse3)
					.add(new Vector3f(p1).mul(3.0F * inverse2 * t))
					.add(new Vector3f(p2).mul(3.0F * inverse * t2))
					.add(new Vector3f(p3).mul(t3));
			// Radius tapers quadratically, so at t = 0.5 it is 75% of the start radius plus 25% of
			// the end radius.
			float taper = t * t;
			float radius = branch.startRadius * (1.0F - taper) + branch.endRadius * taper;
			branch.points.add(new Point(position, radius));
		}
	}

	private static void generateBranchesOnTrunk(Branch trunk, List<Branch> all, Vector3f wind, Random random) {
		// Places four to seven first-level branches evenly between 35% and 85% of the trunk, each
		// turned 137.5 degrees from the previous one; count 4 gives t = 0.35, 0.517, 0.683 and
		// 0.85.
		int count = 4 + random.nextInt(4);
		float start = 0.35F;
		float end = 0.85F;
		float rotationOffset = random.nextFloat() * 360.0F;
		for (int i = 0; i < count; i++) {
			float t = start + (end - start) * ((float) i / Math.max(1, count - 1));
			if (count == 1)
				t = (start + end) * 0.5F;
			generateBranchAt(trunk, t, 1, rotationOffset + i * 137.5F, all, wind, random);
		}
	}

	private static void generateBranchAt(Branch parent, float attachT, int level, float rotation, List<Branch> all, Vector3f wind, Random random) {
		// Caps the recursion so branches go at most two levels below the trunk.
		if (level > 2)
			return;
		Vector3f attach = positionOn(parent, attachT);
		Vector3f parentDirection = directionOn(parent, attachT);
		float parentRadius = radiusOn(parent, attachT);
		// Branches leave the parent at 45 to 60 degrees, more for lower attachments, plus up to 10
		// degrees of jitter either way; attachT 0.35 gives 54.75 before jitter.
		float angle = 45.0F + (1.0F - attachT) * 15.0F;
		angle += (random.nextFloat() - 0.5F) * 20.0F;
		Vector3f direction = branchDirection(parentDirection, angle, rotation);
		direction.y -= 0.1F * (1.0F + (1.0F - attachT) * 0.5F);
		direction.normalize();
		float startRadius = parentRadius * 0.5F;
		// The branch start is pushed out by 1.25 times the parent radius so it begins outside the
		// parent's surface.
		float offset = parentRadius + startRadius * 0.5F;
		Vector3f start = new Vector3f(attach).add(new Vector3f(direction).mul(offset));
		// Length is 40% of the parent length, up to 30% longer near the base, then scaled by 0.7
		// to 1.1; a 6-block trunk at attachT 0.5 gives 2.76 before scaling.
		float length = parent.length() * 0.4F * (1.0F + (1.0F - attachT) * 0.3F);
		length *= 0.7F + random.nextFloat() * 0.4F;
		Vector3f end = new Vector3f(start).add(new Vector3f(direction).mul(length));
		Branch branch = new Branch(start, end, startRadius, startRadius * 0.1F, level);
		generateBezierSegments(branch, Math.max(4, (int) (length * 1.5F)), 0.30F + level * 0.10F, wind, random);
		parent.children.add(branch);
		all.add(branch);
		// Only first-level branches longer than 2 blocks spawn one or two children.
		if (level < 2 && length > 2.0F) {
			int childCount = 1 + random.nextInt(2);
			float childRotation = random.nextFloat() * 360.0F;
			for (int i = 0; i < childCount; i++) {
				// Divides by childCount, so one child attaches at 0.4 and two attach at 0.4 and
				// 0.6.
				float childT = 0.4F + 0.4F * ((float) i / Math.max(1, childCount));
				generateBranchAt(branch, childT, level + 1, childRotation + i * 137.5F, all, wind, random);
			}
		}
	}

	private static Vector3f positionOn(Branch branch, float t) {
		if (branch.points.isEmpty())
			return new Vector3f(branch.start).lerp(branch.end, t);
		// Takes the nearest sampled point by index; with 9 points t = 0.5 picks index 4, and a
		// branch not yet sampled falls back to the straight start-to-end line.
		int index = Math.min((int) (t * branch.points.size()), branch.points.size() - 1);
		return new Vector3f(branch.points.get(index).pos);
	}

	private static Vector3f directionOn(Branch branch, float t) {
		if (branch.points.size() < 2)
			return branch.direction();
		// Uses the segment at index t * (size - 1), clamped so index + 1 stays valid; a near-zero
		// segment is returned unnormalized.
		int index = Math.min((int) (t * (branch.points.size() - 1)), branch.points.size() - 2);
		Vector3f direction = new Vector3f(branch.points.get(index + 1).pos).sub(branch.points.get(index).pos);
		if (direction.lengthSquared() > 0.0001F)
			direction.normalize();
		return direction;
	}

	private static float radiusOn(Branch branch, float t) {
		// Interpolates radius linearly, unlike the quadratic taper applied to the sampled points.
		return branch.startRadius + (branch.endRadius - branch.startRadius) * t;
	}

	/**
	 * Tilts the parent direction by angleDegrees toward a sideways direction chosen by rotating
	 * rotationDegrees around the parent.
	 */
	private static Vector3f branchDirection(Vector3f parent, float angleDegrees, float rotationDegrees) {
		float angle = (float) Math.toRadians(angleDegrees);
		float rotation = (float) Math.toRadians(rotationDegrees);
		Vector3f up = new Vector3f(0.0F, 1.0F, 0.0F);
		Vector3f perpendicular1 = Math.abs(parent.dot(up)) > 0.9F ? new Vector3f(1.0F, 0.0F, 0.0F).cross(parent).normalize() : new Vector3f(up).cross(parent).normalize();
		Vector3f perpendicular2 = new Vector3f(parent).cross(perpendicular1).normalize();
		Vector3f rotated = new Vector3f(perpendicular1).mul((float) Math.cos(rotation)).add(new Vector3f(perpendicular2).mul((float) Math.sin(rotation)));
		return new Vector3f(parent).mul((float) Math.cos(angle)).add(new Vector3f(rotated).mul((float) Math.sin(angle))).normalize();
	}

	private static float baseHeight(String type, Random random) {
		// Heights are in blocks: birch 6 to 8, spruce 7 to 11, jungle 10 to 19, and every other
		// name 5 to 7.
		return switch (type) {
		case "birch" -> 6 + random.nextInt(3);
		case "spruce" -> 7 + random.nextInt(5);
		case "jungle" -> 10 + random.nextInt(10);
		case "dark_oak" -> 5 + random.nextInt(3);
		case "acacia" -> 5 + random.nextInt(3);
		default -> 5 + random.nextInt(3);
		};
	}

	private static float trunkRadius(String type) {
		return switch (type) {
		case "jungle" -> 0.5F;
		case "dark_oak" -> 0.45F;
		case "spruce" -> 0.35F;
		default -> 0.4F;
		};
	}

	/**
	 * Holds a branch's straight start and end, which are copied on construction, and its sampled
	 * points; the output is built from the flat branch list rather than from children.
	 */
	private static final class Branch {
		final Vector3f start;
		final Vector3f end;
		final float startRadius;
		final float endRadius;
		final int level;
		final List<Point> points = new ArrayList<>();
		final List<Branch> children = new ArrayList<>();

		Branch(Vector3f start, Vector3f end, float startRadius, float endRadius, int level) {
			this.start = new Vector3f(start);
			this.end = new Vector3f(end);
			this.startRadius = startRadius;
			this.endRadius = endRadius;
			this.level = level;
		}

		Vector3f direction() {
			Vector3f result = new Vector3f(end).sub(start);
			// A near-zero span is returned unnormalized rather than divided by almost nothing.
			if (result.lengthSquared() > 0.001F)
				result.normalize();
			return result;
		}

		float length() {
			return start.distance(end);
		}
	}

	private record Point(Vector3f pos, float radius) {
		/**
		 * Copies the position so later changes to the caller's vector do not move the point.
		 */
		Point {
			pos = new Vector3f(pos);
		}
	}
}
