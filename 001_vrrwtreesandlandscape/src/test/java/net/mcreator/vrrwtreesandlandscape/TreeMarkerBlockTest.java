/*
 * Places the mod's oaktree_1 block on a dirt pad and checks the session output for three things:
 * that it turns into an oak tree marker whose segments give the player a thin trunk box, that
 * breaking the marker removes six segments and leaves air, and that with stone two blocks above,
 * the old block stays.
 */
package net.mcreator.vrrwtreesandlandscape;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class TreeMarkerBlockTest {
	@Test
	void thePlayerMeetsTheTrunkAndBreakingTheMarkerRemovesTheTree() throws Exception {
		String n = System.lineSeparator();
		// The trunk box is the middle half of a block across x and z, at the block's full height.
		String trunk = "collision for Player: [AABB[0.25, 0.0, 0.25] -> [0.75, 1.0, 0.75]]";
		String grown = LauncherSession.run("fill -2 -1 -2 2 0 2 dirt\nplayer 2 1 2\n"
				+ "place 0 1 0 vrrw_trees_and_landscape:oaktree_1\ncollide 0 1 0\ncollide 0 3 0\n");
		assertTrue(grown.contains("placed vrrw_trees_and_landscape:tree_marker[variant=0,wood_type=oak"), grown);
		assertTrue(grown.contains("tree_marker[variant=0,wood_type=oak,procedural=false,collision_schema=true] at 0 1 0" + n + trunk), grown);
		assertTrue(grown.contains("tree_segment_oak[collision_id=2] at 0 3 0" + n + trunk), grown);
		String broken = LauncherSession.run("break 0 1 0\ncollide 0 3 0\n");
		assertTrue(broken.contains("removed 6 vrrw_trees_and_landscape:tree_segment_oak"), broken);
		assertTrue(broken.contains("minecraft:air at 0 3 0" + n + "collision for Player: empty"), broken);
	}

	@Test
	void whereTheTrunkCannotFitTheOldTreeBlockStays() throws Exception {
		String out = LauncherSession.run("fill 8 -1 -2 12 0 2 dirt\nsetblock 10 3 0 stone\n"
				+ "place 10 1 0 vrrw_trees_and_landscape:oaktree_1\n");
		assertTrue(out.contains("placed vrrw_trees_and_landscape:oaktree_1 at 10 1 0"), out);
	}
}
