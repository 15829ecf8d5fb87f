/*
 * Checks the ground around a plant at (x, y, z) and removes the plant when the check fails. Water
 * or air in any of the eight blocks ringing the spot below it fails the check, and so does a grass
 * block beside it at its own height. On failure the plant's block is set to air and false is
 * returned; otherwise the result is true.
 */
package net.mcreator.vrrwtreesandlandscape.procedures;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Blocks;

public class BlueflowerAdditionalPlacinggrowthConditionProcedure {
	public static boolean execute(LevelAccessor world, double x, double y, double z) {
		double offset = 0;
		// offset always ends as 1, so each probe lies one block out on x, z or both.
		offset = offset + 1;
		// The chain stops at its first match. For a plant at (10, 64, 10), water at (11, 63, 11),
		// air at (10, 63, 9) or a grass block at (9, 64, 10) each fails it; (10, 63, 10) itself is
		// never read.
		if (world.getBlockState(BlockPos.containing(x - offset, y - 1, z - offset)).getBlock() == Blocks.WATER || world.getBlockState(BlockPos.containing(x - offset, y - 1, z + offset)).getBlock() == Blocks.WATER || world.getBlockState(BlockPos.containing(x + offset, y - 1, z - offset)).getBlock() == Blocks.WATER
				|| world.getBlockState(BlockPos.containing(x + offset, y - 1, z + offset)).getBlock() == Blocks.WATER || world.getBlockState(BlockPos.containing(x - offset, y - 1, z - offset)).getBlock() == Blocks.AIR
				|| world.getBlockState(BlockPos.containing(x + offset, y - 1, z - offset)).getBlock() == Blocks.AIR || world.getBlockState(BlockPos.containing(x - offset, y - 1, z + offset)).getBlock() == Blocks.AIR
				|| world.getBlockState(BlockPos.containing(x + offset, y - 1, z + offset)).getBlock() == Blocks.AIR || world.getBlockState(BlockPos.containing(x - offset, y - 1, z)).getBlock() == Blocks.AIR || world.getBlockState(BlockPos.containing(x + offset, y - 1, z)).getBlock() == Blocks.AIR
				|| world.getBlockState(BlockPos.containing(x, y - 1, z - offset)).getBlock() == Blocks.AIR || world.getBlockState(BlockPos.containing(x, y - 1, z + offset)).getBlock() == Blocks.AIR || world.getBlockState(BlockPos.containing(x - offset, y, z)).getBlock() == Blocks.GRASS_BLOCK
				|| world.getBlockState(BlockPos.containing(x + offset, y, z)).getBlock() == Blocks.GRASS_BLOCK || world.getBlockState(BlockPos.containing(x, y, z - offset)).getBlock() == Blocks.GRASS_BLOCK || world.getBlockState(BlockPos.containing(x, y, z + offset)).getBlock() == Blocks.GRASS_BLOCK
				|| world.getBlockState(BlockPos.containing(x, y - 1, z + offset)).getBlock() == Blocks.WATER || world.getBlockState(BlockPos.containing(x, y - 1, z - offset)).getBlock() == Blocks.WATER || world.getBlockState(BlockPos.containing(x - offset, y - 1, z)).getBlock() == Blocks.WATER
				|| world.getBlockState(BlockPos.containing(x + offset, y - 1, z)).getBlock() == Blocks.WATER) {
			// Flag 3 both updates neighbours and sends the change to clients.
			world.setBlock(BlockPos.containing(x, y, z), Blocks.AIR.defaultBlockState(), 3);
			return false;
		}
		return true;
	}
}
