package net.mcreator.vrrwtreesandlandscape.procedures;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

/**
 * Central placement check for grass-like ground cover blocks.
 *
 * Rules:
 * - None of the eight blocks around the position one level below may be water or air.
 * - No grass block may be directly next to the position on the same level.
 *
 * Per-block procedure classes (e.g. Fern1, Yellowflower, Bush1, ...) delegate to this method.
 */
public class GrassPlacementCheck {
	/**
	 * One position object per thread, overwritten by every set call, so the twelve lookups
	 * allocate nothing.
	 */
	private static final ThreadLocal<BlockPos.MutableBlockPos> POS_CACHE = ThreadLocal.withInitial(BlockPos.MutableBlockPos::new);

	public static boolean canPlace(LevelAccessor world, double x, double y, double z) {
		// Floor rather than a cast: x = -0.5 gives -1, where (int) would give 0.
		final int cx = Mth.floor(x);
		final int cy = Mth.floor(y);
		final int cz = Mth.floor(z);
		final BlockPos.MutableBlockPos pos = POS_CACHE.get();
		final int belowY = cy - 1;

		// Water or air in any of the eight surrounding blocks one level below is not allowed.
		for (int oz = -1; oz <= 1; oz++) {
			for (int ox = -1; ox <= 1; ox++) {
				// The block straight below is skipped, so it alone may be water or air.
				if (ox == 0 && oz == 0)
					continue;
				final Block block = world.getBlockState(pos.set(cx + ox, belowY, cz + oz)).getBlock();
				if (block == Blocks.WATER || block == Blocks.AIR)
					return false;
			}
		}
		// No grass block directly next to the position on the same level.
		for (int ox = -1; ox <= 1; ox += 2) {
			// Only the four side neighbours are tested; diagonals and the position itself may be
			// grass blocks.
			if (world.getBlockState(pos.set(cx + ox, cy, cz)).is(Blocks.GRASS_BLOCK))
				return false;
		}
		for (int oz = -1; oz <= 1; oz += 2) {
			if (world.getBlockState(pos.set(cx, cy, cz + oz)).is(Blocks.GRASS_BLOCK))
				return false;
		}
		return true;
	}
}
