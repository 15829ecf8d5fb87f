/*
 * Tests GrassPlacementCheck.canPlace against a fresh level with dirt under the nine columns around
 * (0, 1, 0): a grass block only on a diagonal is allowed, while air under a corner of that floor
 * or a grass block sharing a face refuses the spot.
 */
package net.mcreator.vrrwtreesandlandscape.procedures;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

class GrassPlacementCheckTest {
	/** A level with dirt under the nine columns around (0, 1, 0), the position asked about. */
	private static ServerLevel ground() {
		ServerLevel level = new ServerLevel();
		for (int x = -1; x <= 1; x++)
			for (int z = -1; z <= 1; z++)
				level.setBlock(new BlockPos(x, 0, z), Blocks.DIRT.defaultBlockState(), Block.UPDATE_KNOWN_SHAPE);
		return level;
	}

	@Test
	void allowsFullGroundWithNoGrassBlockBeside() {
		ServerLevel level = ground();
		level.setBlock(new BlockPos(1, 1, 1), Blocks.GRASS_BLOCK.defaultBlockState(), Block.UPDATE_KNOWN_SHAPE);
		assertTrue(GrassPlacementCheck.canPlace(level, 0, 1, 0), "a grass block on a diagonal is no neighbour");
	}

	@Test
	void refusesAirBelowACorner() {
		ServerLevel level = ground();
		// (1, 0, -1) is a corner of the dirt floor, diagonal to the column asked about.
		level.setBlock(new BlockPos(1, 0, -1), Blocks.AIR.defaultBlockState(), Block.UPDATE_KNOWN_SHAPE);
		assertFalse(GrassPlacementCheck.canPlace(level, 0.5, 1.2, 0.5));
	}

	@Test
	void refusesAGrassBlockBeside() {
		ServerLevel level = ground();
		// (0, 1, -1) touches (0, 1, 0) face to face, one block toward negative z.
		level.setBlock(new BlockPos(0, 1, -1), Blocks.GRASS_BLOCK.defaultBlockState(), Block.UPDATE_KNOWN_SHAPE);
		assertFalse(GrassPlacementCheck.canPlace(level, 0, 1, 0));
	}
}
