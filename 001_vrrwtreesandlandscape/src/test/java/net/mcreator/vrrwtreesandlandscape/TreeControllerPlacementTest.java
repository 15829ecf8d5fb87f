/*
 * Grows saplings twice on dirt in the shared server session: a birch sapling becomes a controller
 * with seven birch segments, while an oak sapling with stone three blocks above it stays a
 * sapling.
 */
package net.mcreator.vrrwtreesandlandscape;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class TreeControllerPlacementTest {
	@Test
	void aVrrwSaplingGrowsAControllerWithItsSegments() throws Exception {
		String out = LauncherSession.run("fill -2 -1 -2 2 0 2 dirt\n"
				+ "setblock 0 1 0 vrrw_trees_and_landscape:birch_sapling\ngrow 0 1 0\ngrow 0 1 0\n");
		assertTrue(out.contains("now at 0 1 0: vrrw_trees_and_landscape:tree_marker[variant="), out);
		assertTrue(out.contains("wood_type=birch,procedural=false,collision_schema=true]"), out);
		assertTrue(out.contains("set 7 vrrw_trees_and_landscape:tree_segment_birch"), out);
	}

	@Test
	void aBlockInTheTrunksWayRollsThePlacementBack() throws Exception {
		String out = LauncherSession.run("fill 8 -1 -2 12 0 2 dirt\nsetblock 10 1 0 oak_sapling\nsetblock 10 4 0 stone\n"
				+ "grow 10 1 0\ngrow 10 1 0\n");
		// Only the output after the last "advances" report belongs to the second grow, so the
		// earlier stage step cannot satisfy or spoil the checks.
		String second = out.substring(out.lastIndexOf("advances"));
		assertTrue(second.contains("now at 10 1 0: minecraft:oak_sapling[stage=1]"), out);
		assertFalse(second.contains("tree_segment"), out);
		assertFalse(second.contains("set "), out);
	}
}
