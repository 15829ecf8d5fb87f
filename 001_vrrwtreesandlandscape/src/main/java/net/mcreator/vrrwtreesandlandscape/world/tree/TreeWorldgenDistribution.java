/*
 * Decides, for each candidate tree origin, whether a tree is placed, so that trees cluster into
 * groves separated by sparse clearings. shouldPlace builds a seed from the world seed and the
 * dimension, asks acceptanceProbability for the chance at the block's X/Z, and compares that
 * chance with a hash-based roll of the position. acceptanceProbability scans 192-block macro
 * cells, each of which may hold one jittered circular grove, and keeps the highest chance any
 * grove gives. All randomness comes from mix64 hashes, so the same seed and position always give
 * the same answer.
 */
package net.mcreator.vrrwtreesandlandscape.world.tree;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.WorldGenLevel;

public final class TreeWorldgenDistribution {
	private static final int MACRO_SIZE = 192;
	private static final int MIN_CORE_RADIUS = 36;
	private static final int CORE_RADIUS_VARIATION = 25;
	private static final int INNER_CORE_INSET = 8;
	private static final int FRINGE_WIDTH = 18;
	private static final double CLEARING_ACCEPTANCE = 0.018D;
	private static final double INNER_CORE_ACCEPTANCE = 0.778D;
	private static final double CORE_EDGE_ACCEPTANCE = 0.312D;

	private TreeWorldgenDistribution() {
	}

	public static boolean shouldPlace(WorldGenLevel level, BlockPos origin) {
		// Mixing the dimension name's hash into the seed gives each dimension its own grove layout
		// under one world seed.
		long dimensionSalt = level.getLevel().dimension().location().hashCode() * 0xdb4f0b9175ae2165L;
		long distributionSeed = level.getSeed() ^ dimensionSalt ^ 0xa0761d6478bd642fL;
		double acceptance = acceptanceProbability(distributionSeed, origin.getX(), origin.getZ());
		long rollHash = mix64(distributionSeed ^ origin.asLong() ^ 0xd1b54a32d192ed03L);
		// Top 53 bits as a uniform double in [0, 1)
		double roll = (rollHash >>> 11) * 0x1.0p-53D;
		return roll < acceptance;
	}

	static double acceptanceProbability(long worldSeed, int blockX, int blockZ) {
		int macroX = Math.floorDiv(blockX, MACRO_SIZE);
		int macroZ = Math.floorDiv(blockZ, MACRO_SIZE);
		double best = CLEARING_ACCEPTANCE;
		// A grove reaches at most 60 + 18 = 78 blocks from its center, which is less than one
		// cell, so only the 3x3 cells around the block can cover it.
		for (int offsetX = -1; offsetX <= 1; offsetX++) {
			for (int offsetZ = -1; offsetZ <= 1; offsetZ++) {
				int cellX = macroX + offsetX;
				int cellZ = macroZ + offsetZ;
				long identityHash = cellHash(worldSeed, cellX, cellZ);
				// Only bit 16 of the hash decides this test; when that bit is set, the cell has no
				// grove.
				if (((identityHash >>> 1) & 0xffffL) >= 0x8000L)
					continue;
				long layoutHash = mix64(identityHash ^ 0xe7037ed1a0b428dbL);
				long radiusHash = mix64(identityHash ^ 0x8ebc6af09c88c6e3L);
				int jitterX = Math.floorMod((int) (layoutHash >>> 17), MACRO_SIZE);
				int jitterZ = Math.floorMod((int) (layoutHash >>> 37), MACRO_SIZE);
				// The unsigned remainder keeps the radius in 36..60 inclusive, even when the hash
				// is negative.
				int coreRadius = MIN_CORE_RADIUS + (int) Long.remainderUnsigned(radiusHash, CORE_RADIUS_VARIATION);
				int innerCoreRadius = coreRadius - INNER_CORE_INSET;
				int outerRadius = coreRadius + FRINGE_WIDTH;
				long centerX = cellX * (long) MACRO_SIZE + jitterX;
				long centerZ = cellZ * (long) MACRO_SIZE + jitterZ;
				long dx = blockX - centerX;
				long dz = blockZ - centerZ;
				long distanceSq = dx * dx + dz * dz;
				long innerCoreSq = (long) innerCoreRadius * innerCoreRadius;
				long coreSq = (long) coreRadius * coreRadius;
				if (distanceSq <= innerCoreSq) {
					best = Math.max(best, INNER_CORE_ACCEPTANCE);
				} else if (distanceSq <= coreSq) {
					// Interpolation runs on squared distance. For example, core radius 40 gives
					// squares 1024 and 1600; at distanceSq 1312, t = smoothstep(0.5) = 0.5, so
					// local is about 0.545.
					double t = smoothstep((distanceSq - innerCoreSq) / (double) (coreSq - innerCoreSq));
					double local = INNER_CORE_ACCEPTANCE + (CORE_EDGE_ACCEPTANCE - INNER_CORE_ACCEPTANCE) * t;
					best = Math.max(best, local);
				} else {
					long outerSq = (long) outerRadius * outerRadius;
					if (distanceSq <= outerSq) {
						double fringe = smoothstep((distanceSq - coreSq) / (double) (outerSq - coreSq));
						double local = CORE_EDGE_ACCEPTANCE + (CLEARING_ACCEPTANCE - CORE_EDGE_ACCEPTANCE) * fringe;
						best = Math.max(best, local);
					}
				}
			}
		}
		return best;
	}

	private static double smoothstep(double value) {
		double t = Math.max(0.0D, Math.min(1.0D, value));
		// This is 3t²−2t³. It is flat at 0 and 1, so acceptance eases across ring borders without
		// a sharp step.
		return t * t * (3.0D - 2.0D * t);
	}

	private static long cellHash(long worldSeed, int cellX, int cellZ) {
		return mix64(worldSeed ^ cellX * 0x9e3779b97f4a7c15L ^ cellZ * 0xc2b2ae3d27d4eb4fL);
	}

	private static long mix64(long value) {
		value = (value ^ (value >>> 30)) * 0xbf58476d1ce4e5b9L;
		value = (value ^ (value >>> 27)) * 0x94d049bb133111ebL;
		return value ^ (value >>> 31);
	}
}
