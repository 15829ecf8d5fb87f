/*
 * Sets a bare tree marker in an unloaded chunk, ticks, and sees it keep its legacy form with air
 * above it; after chunk 2 0 is loaded and ticked it gains its collision schema and a segment
 * above.
 */
package net.mcreator.vrrwtreesandlandscape;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class TreeControllerMigrationTest {
	@Test
	void aLegacyControllerIsUpgradedOnlyOnceItsChunkIsLoaded() throws Exception {
		String unloaded = LauncherSession.run("setblock 40 1 0 vrrw_trees_and_landscape:tree_marker\ntick 5\nshape 40 2 0\n");
		assertTrue(unloaded.contains("collision_schema=false] at 40 1 0"), unloaded);
		assertTrue(unloaded.contains("minecraft:air at 40 2 0"), unloaded);
		String loaded = LauncherSession.run("chunk load 2 0\ntick 5\nshape 40 1 0\nshape 40 2 0\n");
		assertTrue(loaded.contains("tree_marker[variant=0,wood_type=oak,procedural=false,collision_schema=true] at 40 1 0"), loaded);
		assertTrue(loaded.contains("tree_segment_oak[collision_id=1] at 40 2 0"), loaded);
	}
}
