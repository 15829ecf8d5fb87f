/*
 * Derives a deterministic yaw code (16 bits) and wind code (8 bits) from block coordinates by
 * integer hashing, so a position always gets the same rotation and wind value. Yaw codes convert
 * to radians, degrees, sine and cosine; yaw and wind pack together into one float, and a block
 * offset plus a unit component pack into another.
 */
package net.mcreator.vrrwtreesandlandscape.world.tree;

import net.minecraft.core.BlockPos;

public final class TreeInstanceTransform {
	public static final int YAW_CODE_MASK = 0xFFFF;
	public static final float TWO_PI = (float) Math.PI * 2.0F;
	/**
	 * A full turn spans 65536 codes, e.g. code 16384 gives π/2 radians or 90 degrees.
	 */
	public static final float RADIANS_PER_CODE = TWO_PI / 65536.0F;
	public static final float DEGREES_PER_CODE = 360.0F / 65536.0F;
	/**
	 * Keeping this under 0.5 holds the fraction within 0.001..0.999, so a clamped component never
	 * spills into the next integer.
	 */
	public static final float COMPONENT_HALF_RANGE = 0.499F;

	private static final int PACKED_WIND_BITS = 8;
	private static final int PACKED_WIND_MASK = 0xFF;

	private TreeInstanceTransform() {
	}

	public static int yawCode(BlockPos position) {
		return position == null ? 0 : yawCode(position.getX(), position.getY(), position.getZ());
	}

	/**
	 * Multiplies and XOR-shifts the coordinates with Java's wrapping int arithmetic, keeping the
	 * low 16 bits as the code.
	 */
	public static int yawCode(int x, int y, int z) {
		int hash = x * 0x1F123BB5;
		hash ^= y * 0x5F356495;
		hash ^= z * 0x6C8E9CF5;
		hash ^= hash >>> 16;
		hash *= 0x7FEB352D;
		hash ^= hash >>> 15;
		hash *= 0x846CA68B;
		hash ^= hash >>> 16;
		return hash & YAW_CODE_MASK;
	}

	public static float yawRadians(int yawCode) {
		return (yawCode & YAW_CODE_MASK) * RADIANS_PER_CODE;
	}

	public static float yawDegrees(int yawCode) {
		return (yawCode & YAW_CODE_MASK) * DEGREES_PER_CODE;
	}

	public static float yawDegrees(BlockPos position) {
		return yawDegrees(yawCode(position));
	}

	public static float objanimYawDegrees(BlockPos position) {
		// ObjAnim expects the yaw with the opposite sign.
		return -yawDegrees(position);
	}

	public static float yawCosine(int yawCode) {
		return (float) Math.cos(yawRadians(yawCode));
	}

	public static float yawSine(int yawCode) {
		return (float) Math.sin(yawRadians(yawCode));
	}

	/**
	 * Encodes the block offset from the anchor in the integer part and a clamped
	 * signed unit component, centered on 0.5, in the fractional part.
	 */
	public static float encodeRelativeComponent(int blockCoordinate, int anchorCoordinate, float unitComponent) {
		float clamped = Math.max(-1.0F, Math.min(1.0F, unitComponent));
		// E.g. block 12, anchor 10, component 0.5 gives 2 + 0.5 + 0.2495 = 2.7495; decoding gives
		// pivot 2.5 and component (0.7495 - 0.5) / 0.499 = 0.5.
		return blockCoordinate - anchorCoordinate + 0.5F + clamped * COMPONENT_HALF_RANGE;
	}

	public static float decodedRelativePivot(float encodedCoordinate) {
		return (float) Math.floor(encodedCoordinate) + 0.5F;
	}

	public static float decodedUnitComponent(float encodedCoordinate) {
		float fractional = encodedCoordinate - (float) Math.floor(encodedCoordinate);
		return (fractional - 0.5F) / COMPONENT_HALF_RANGE;
	}

	public static float packYawAndWind(int yawCode, int windCode) {
		// The result has at most 24 bits, which a float holds exactly; e.g. yaw 1 and wind 3 give
		// 259.
		return ((yawCode & YAW_CODE_MASK) << PACKED_WIND_BITS) | (windCode & PACKED_WIND_MASK);
	}

	public static int unpackYawCode(float packed) {
		// Rounding recovers the packed int; a negative input clamps to 0.
		return (Math.max(0, Math.round(packed)) >>> PACKED_WIND_BITS) & YAW_CODE_MASK;
	}

	public static int unpackWindCode(float packed) {
		return Math.max(0, Math.round(packed)) & PACKED_WIND_MASK;
	}

	/**
	 * Mixes the yaw hash with rotated coordinates and keeps 8 bits; a null position gives 0.
	 */
	public static int windCode(BlockPos position) {
		if (position == null)
			return 0;
		int hash = yawCode(position);
		hash ^= Integer.rotateLeft(position.getX(), 7);
		hash ^= Integer.rotateLeft(position.getY(), 13);
		hash ^= Integer.rotateLeft(position.getZ(), 21);
		hash ^= hash >>> 16;
		return hash & PACKED_WIND_MASK;
	}
}
