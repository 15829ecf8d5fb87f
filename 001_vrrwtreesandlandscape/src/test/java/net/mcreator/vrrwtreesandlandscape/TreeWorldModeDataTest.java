/*
 * Checks that setting trees.worldGeometryMode to 1 leaves the current world's saved mode at 0, and
 * that a world made afterwards saves mode 1.
 */
package net.mcreator.vrrwtreesandlandscape;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class TreeWorldModeDataTest {
	@Test
	void aWorldKeepsTheModeItWasCreatedWithAndANewWorldTakesTheConfiguredOne() throws Exception {
		String kept = LauncherSession.run("config common trees.worldGeometryMode 1\nmode\n");
		assertTrue(kept.contains("world data vrrw_tree_world_mode: {Mode=0}"), kept);
		assertTrue(kept.contains("config trees.worldGeometryMode = 1"), kept);
		// Relies on the config set by the first run still holding here.
		String created = LauncherSession.run("world new\nmode\n");
		assertTrue(created.contains("world data vrrw_tree_world_mode: {Mode=1}"), created);
	}
}
