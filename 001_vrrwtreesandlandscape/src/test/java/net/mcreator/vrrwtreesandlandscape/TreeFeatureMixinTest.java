/*
 * Generates a spruce tree at 16 1 0 on a dirt pad and checks in the session's printed output that
 * the mod's tree marker stands there with eight spruce segments set.
 */
package net.mcreator.vrrwtreesandlandscape;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class TreeFeatureMixinTest {
	@Test
	void worldGenerationPlacesAVrrwTreeInsteadOfTheVanillaOne() throws Exception {
		String out = LauncherSession.run("fill 14 -1 -2 18 0 2 dirt\nworldgen tree 16 1 0 spruce\n");
		assertTrue(out.contains("spruce tree feature at 16 1 0 placed"), out);
		assertTrue(out.contains("now at 16 1 0: vrrw_trees_and_landscape:tree_marker[variant="), out);
		assertTrue(out.contains("set 8 vrrw_trees_and_landscape:tree_segment_spruce"), out);
	}
}
