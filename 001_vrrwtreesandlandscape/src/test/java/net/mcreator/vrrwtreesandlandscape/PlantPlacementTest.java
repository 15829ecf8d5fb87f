package net.mcreator.vrrwtreesandlandscape;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class PlantPlacementTest {
	@Test
	void aPlantStandsWhereItsRuleAllowsAndBreaksOrIsRefusedNextToWater() throws Exception {
		StringBuilder commands = new StringBuilder();
		for (int x = -1; x <= 3; x++)
			for (int z = -1; z <= 1; z++)
				commands.append("setblock ").append(x).append(" 0 ").append(z).append(" grass_block\n");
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
}
