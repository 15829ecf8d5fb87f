/*
 * Places the mod's plants on scripted ground in the shared server session and reads the launcher's
 * reports of each placement, each neighbour update and a baked outline shape.
 */
package net.mcreator.vrrwtreesandlandscape;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class PlantPlacementTest {
	@Test
	void aPlantStandsWhereItsRuleAllowsAndBreaksOrIsRefusedNextToWater() throws Exception {
		StringBuilder commands = new StringBuilder();
		// A 5 by 3 grass floor at y 0 from x -1 to 3 and z -1 to 1.
		for (int x = -1; x <= 3; x++)
			for (int z = -1; z <= 1; z++)
				commands.append("setblock ").append(x).append(" 0 ").append(z).append(" grass_block\n");
		// Water at 3 0 0 borders the ground under the fern at 2 1 0, which is refused; the bush's
		// first neighbour check passes, and it breaks once water is set at 1 0 1, diagonal to its
		// ground block.
		String out = LauncherSession.run(commands + "setblock 3 0 0 water\n"
				+ "place 0 1 0 vrrw_trees_and_landscape:bush_1\n"
				+ "place 2 1 0 vrrw_trees_and_landscape:fern_1\n"
				+ "neighbor 0 1 0\n"
				+ "setblock 1 0 1 water\n"
				+ "neighbor 0 1 0\n");
		assertTrue(out.contains("placed vrrw_trees_and_landscape:bush_1 at 0 1 0"), out);
		assertTrue(out.contains("refused vrrw_trees_and_landscape:fern_1 at 2 1 0"), out);
		assertTrue(out.contains("vrrw_trees_and_landscape:bush_1 at 0 1 0 stays"), out);
		assertTrue(out.contains("vrrw_trees_and_landscape:bush_1 at 0 1 0 breaks"), out);
	}

	@Test
	void aPlantWithAPlacementProcedureStillNeedsDirtLikeGround() throws Exception {
		// The bush on stone is refused and the fern on grass is placed, then breaks once its
		// ground block is turned to stone; these coordinates stay clear of the other tests' blocks
		// because the session's world outlives each test.
		String out = LauncherSession.run("fill 9 0 -1 13 0 1 stone\nfill 9 0 4 13 0 6 grass_block\n"
				+ "place 10 1 0 vrrw_trees_and_landscape:bush_2\n"
				+ "place 12 1 5 vrrw_trees_and_landscape:fern_2\nsetblock 12 0 5 stone\nneighbor 12 1 5\n");
		assertTrue(out.contains("refused vrrw_trees_and_landscape:bush_2 at 10 1 0"), out);
		assertTrue(out.contains("placed vrrw_trees_and_landscape:fern_2 at 12 1 5"), out);
		assertTrue(out.contains("vrrw_trees_and_landscape:fern_2 at 12 1 5 breaks"), out);
	}

	@Test
	void aPlantsOutlineIsTheShapeBakedFromItsObj() throws Exception {
		String out = LauncherSession.run("fill 19 0 -1 21 0 1 grass_block\n"
				+ "place 20 1 0 vrrw_trees_and_landscape:bush_1\nshape 20 1 0\n");
		// The outline must be exactly one box in block-local coordinates.
		assertTrue(out.contains("outline: [AABB[0.125, 0.0, 0.375] -> [0.875, 0.5, 0.875]]"), out);
	}
}
