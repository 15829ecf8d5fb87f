/*
 * Lists the creative tabs in a session and checks three things: that the spawn-eggs tab holds just
 * the boss spawn egg, that oaktree_1 comes right after oak_sapling, and that the mod's decorations
 * tab and the bench_1left item are listed.
 */
package net.mcreator.vrrwtreesandlandscape;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class VrrwTreesAndLandscapeModTabsTest {
	@Test
	void theCreativeTabsHoldTheModsItems() throws Exception {
		String n = System.lineSeparator();
		String out = LauncherSession.run("tabs\n");
		assertTrue(out.contains("tab minecraft:spawn_eggs \"itemGroup.spawnEggs\": 1 items" + n
				+ "  vrrw_trees_and_landscape:giant_club_boss_spawn_egg"), out);
		assertTrue(out.contains("  vrrw_trees_and_landscape:oak_sapling" + n + "  vrrw_trees_and_landscape:oaktree_1"), out);
		assertTrue(out.contains("tab vrrw_trees_and_landscape:vrrw_decorations"), out);
		assertTrue(out.contains("  vrrw_trees_and_landscape:bench_1left"), out);
	}
}
