/*
 * Turns sphere-shaped sample points into per-cube collision data. Accumulator.addPoint splits each
 * point's bounding box across the unit cubes it overlaps, and each MutableCell grows a bounding
 * box and sets bits in an 8x8x8 sub-cell grid. freeze then turns each touched cube into an
 * immutable Cell, and Cell.occupied reads the same bit layout back.
 */
package net.mcreator.vrrwtreesandlandscape.world.tree;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

/**
 * Collision occupancy for tree cells. Each cube has an 8x8x8 local grid; one long holds
 * 64 cells, and all eight longs together store the full cube.
 */
final class TreeCollisionGeometry {
	static final int SUB = 8;
	/**
	 * 8*8*8 = 512 sub-cells, which need exactly eight 64-bit longs.
	 */
	static final int OCCUPANCY_LONGS = 8;

	private TreeCollisionGeometry() {
	}

	record Cell(BlockPos offset, Direction.Axis axis, float minX, float minY, float minZ,
			float maxX, float maxY, float maxZ, int samples, long[] occupancy) {
		boolean occupied(int x, int y, int z) {
			// Packs (x, y, z) as y-major, then z, then x. For example, x=3, y=1, z=2 gives bit 83,
			// which is long 1 (83>>>6), bit 19 (83&63).
			int bit = ((y * SUB) + z) * SUB + x;
			return (occupancy[bit >>> 6] & (1L << (bit & 63))) != 0L;
		}
	}

	static final class Accumulator {
		private final Map<BlockPos, MutableCell> cells = new HashMap<>();

		void addPoint(float x, float y, float z, float radius) {
			if (!Float.isFinite(x) || !Float.isFinite(y) || !Float.isFinite(z)) {
				return;
			}
			// Radius is raised to at least 1/64, so a zero or negative radius still marks a tiny
			// box instead of nothing.
			float safeRadius = Math.max(1f / 64f, radius);
			int minCellX = floor(x - safeRadius);
			int minCellY = floor(y - safeRadius);
			int minCellZ = floor(z - safeRadius);
			int maxCellX = floor(x + safeRadius);
			int maxCellY = floor(y + safeRadius);
			int maxCellZ = floor(z + safeRadius);
			for (int cy = minCellY; cy <= maxCellY; cy++) {
				// Cubes below local y 0 are dropped, so no collision extends under the root layer.
				if (cy < 0) {
					continue;
				}
				for (int cz = minCellZ; cz <= maxCellZ; cz++) {
					for (int cx = minCellX; cx <= maxCellX; cx++) {
						// Clips the point's box to this cube's 0..1 local space. For x=0.9, r=0.2,
						// cube 0 gets 0.7..1 and cube 1 gets 0..0.1.
						float minX = Math.max(0f, x - safeRadius - cx);
						float minY = Math.max(0f, y - safeRadius - cy);
						float minZ = Math.max(0f, z - safeRadius - cz);
						float maxX = Math.min(1f, x + safeRadius - cx);
						float maxY = Math.min(1f, y + safeRadius - cy);
						float maxZ = Math.min(1f, z + safeRadius - cz);
						// A box that only touches this cube's face clips to zero thickness and is
						// skipped.
						if (maxX <= minX || maxY <= minY || maxZ <= minZ) {
							continue;
						}
						BlockPos key = new BlockPos(cx, cy, cz);
						cells.computeIfAbsent(key, ignored -> new MutableCell())
								.include(minX, minY, minZ, maxX, maxY, maxZ);
					}
				}
			}
		}

		List<Cell> freeze() {
			List<Cell> result = new ArrayList<>(cells.size());
			// Yields one Cell for each cube that any point reached, in HashMap order.
			cells.forEach((offset, cell) -> result.add(cell.freeze(offset)));
			return result;
		}

		private static int floor(float value) {
			return (int) Math.floor(value);
		}
	}

	private static final class MutableCell {
		/**
		 * The infinities make the first include call set the bounds outright.
		 */
		float minX = Float.POSITIVE_INFINITY;
		float minY = Float.POSITIVE_INFINITY;
		float minZ = Float.POSITIVE_INFINITY;
		float maxX = Float.NEGATIVE_INFINITY;
		float maxY = Float.NEGATIVE_INFINITY;
		float maxZ = Float.NEGATIVE_INFINITY;
		int samples;
		final long[] occupancy = new long[OCCUPANCY_LONGS];

		void include(float x0, float y0, float z0, float x1, float y1, float z1) {
			minX = Math.min(minX, x0);
			minY = Math.min(minY, y0);
			minZ = Math.min(minZ, z0);
			maxX = Math.max(maxX, x1);
			maxY = Math.max(maxY, y1);
			maxZ = Math.max(maxZ, z1);
			samples++;
			mark(x0, y0, z0, x1, y1, z1);
		}

		private void mark(float x0, float y0, float z0, float x1, float y1, float z1) {
			int fromX = sub(x0);
			int toX = subMax(x1);
			int fromY = sub(y0);
			int toY = subMax(y1);
			int fromZ = sub(z0);
			int toZ = subMax(z1);
			for (int y = fromY; y <= toY; y++) {
				for (int z = fromZ; z <= toZ; z++) {
					for (int x = fromX; x <= toX; x++) {
						int bit = ((y * SUB) + z) * SUB + x;
						occupancy[bit >>> 6] |= 1L << (bit & 63);
					}
				}
			}
		}

		private static int sub(float value) {
			return Math.max(0, Math.min(SUB - 1, (int) Math.floor(value * SUB)));
		}

		private static int subMax(float value) {
			// Ceil minus one keeps a max lying on a sub-cell edge out of the next sub-cell. For
			// 1.0, ceil(8)-1 gives 7, and for 0.1, ceil(0.8)-1 gives 0.
			return Math.max(0, Math.min(SUB - 1, (int) Math.ceil(value * SUB) - 1));
		}

		Cell freeze(BlockPos offset) {
			float extentX = maxX - minX;
			float extentY = maxY - minY;
			float extentZ = maxZ - minZ;
			// Picks the axis along which the box is longest. On ties, Y wins first, then X.
			Direction.Axis axis = extentY >= extentX && extentY >= extentZ
					? Direction.Axis.Y
					: extentX >= extentZ ? Direction.Axis.X : Direction.Axis.Z;
			return new Cell(offset.immutable(), axis, minX, minY, minZ, maxX, maxY, maxZ, samples, occupancy);
		}
	}
}
