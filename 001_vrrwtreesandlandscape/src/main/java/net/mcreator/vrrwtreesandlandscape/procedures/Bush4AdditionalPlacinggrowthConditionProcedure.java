/*
 * Uses GrassPlacementCheck.canPlace as its condition; the block directly beneath the position
 * itself is not examined there.
 */
package net.mcreator.vrrwtreesandlandscape.procedures;

import net.minecraft.world.level.LevelAccessor;

public class Bush4AdditionalPlacinggrowthConditionProcedure {
	public static boolean execute(LevelAccessor world, double x, double y, double z) {
		return GrassPlacementCheck.canPlace(world, x, y, z);
	}
}
