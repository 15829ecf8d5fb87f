package net.mcreator.vrrwtreesandlandscape;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** A sapling grows a Bezier tree in a Bezier world. */
class TreeModeGrowthTest {
	private static final String GROW = "fill -2 -1 -2 2 0 2 dirt\nsetblock 0 1 0 oak_sapling\ngrow 0 1 0\ngrow 0 1 0\nshape 0 2 0\n";

	@Test
	void aBezierWorldGrowsBezierTrees() throws Exception {
		// "world new" starts a fresh world under Bezier mode 1.
		String bezier = LauncherSession.run("config common trees.worldGeometryMode 1\nworld new\n" + GROW);
		assertTrue(bezier.contains("procedural=true,collision_schema=true]"), bezier);
		// Bezier proxies have the collision ids above the 64 of the OBJ ones.
		assertTrue(bezier.matches("(?s).*tree_segment_oak\\[collision_id=(6[5-9]|[7-9]\\d|1\\d\\d|2\\d\\d)\\] at 0 2 0.*"), bezier);
	}
}
