/*
 * Grows a vanilla oak sapling twice on dirt: the first step only advances its stage, the second
 * goes through SaplingBlockMixin and replaces it with a tree controller plus six oak segments.
 */
package net.mcreator.vrrwtreesandlandscape;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class SaplingBlockMixinTest {
	@Test
	void aVanillaOakSaplingGrowsThroughTheMixinIntoATreeController() throws Exception {
		String out = LauncherSession.run("fill -2 -1 -2 2 0 2 dirt\nsetblock 0 1 0 oak_sapling\ngrow 0 1 0\ngrow 0 1 0\nmixins\n");
		assertTrue(out.contains("now at 0 1 0: minecraft:oak_sapling[stage=1]"), out);
		assertTrue(out.contains("now at 0 1 0: vrrw_trees_and_landscape:tree_marker[variant="), out);
		assertTrue(out.contains("wood_type=oak,procedural=false,collision_schema=true]"), out);
		assertTrue(out.contains("set 6 vrrw_trees_and_landscape:tree_segment_oak"), out);
		assertTrue(out.contains("  SaplingBlockMixin: applied to net.minecraft.world.level.block.SaplingBlock"), out);
	}
}
