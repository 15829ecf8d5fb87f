package net.mcreator.vrrwtreesandlandscape;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class PropCollisionTest {
	// The bench's OBJ box (0.19..0.81, 0..0.44, 0.44..0.81) on the baker's 1/8 grid, facing north and turned west.
	private static final String NORTH = "[AABB[0.125, 0.0, 0.375] -> [0.875, 0.5, 0.875]]";
	/**
	 * Turning north to west maps x 0.125..0.875, z 0.375..0.875 to x 0.375..0.875, z 0.125..0.875.
	 */
	private static final String WEST = "[AABB[0.375, 0.0, 0.125] -> [0.875, 0.5, 0.875]]";

	@Test
	void aPlayerMeetsThePropsObjBoxTurnedWithItsFacingAndWithoutObjanimNothingIsSuppressed() throws Exception {
		// The block line and its collision line are printed as separate lines.
		String n = System.lineSeparator();
		// Placing with "east" must give facing=west. The unload, load and tick run the bridge's
		// hooks.
		String out = LauncherSession.run("player 5 1 5\nsetblock 2 1 0 vrrw_trees_and_landscape:bench_1left\n"
				+ "place 0 1 0 vrrw_trees_and_landscape:bench_1left east\ncollide 2 1 0\ncollide 0 1 0\n"
				+ "chunk unload 0 0\nchunk load 0 0\ntick\ncollide 0 1 0\n");
		String west = "bench_1left[facing=west] at 0 1 0" + n + "collision for Player: " + WEST;
		assertTrue(out.contains("bench_1left[facing=north] at 2 1 0" + n + "collision for Player: " + NORTH), out);
		assertTrue(out.contains(west), out);
		// After the bridge's chunk and tick hooks ran, the prop still collides itself.
		assertTrue(out.substring(out.indexOf("chunk 0 0 loaded")).contains(west), out);
	}
}
