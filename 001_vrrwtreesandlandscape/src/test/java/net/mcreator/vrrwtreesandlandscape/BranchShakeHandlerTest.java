/*
 * Checks that a bare-handed click held on a log drops a dry branch only at a hold of 20 or more,
 * and never while the common config has branch shaking turned off.
 */
package net.mcreator.vrrwtreesandlandscape;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class BranchShakeHandlerTest {
	@Test
	void holdingABareHandedClickOnALogShakesABranchLooseOnlyWhileTheConfigAllows() throws Exception {
		String forbidden = LauncherSession.run("setblock 1 1 0 oak_log\nplayer 0 1 0\n"
				+ "config common trees.branchShakeEnabled false\nclick 1 1 0 25\n");
		assertTrue(forbidden.contains("Player's inventory: empty"), forbidden);
		// With shaking allowed, a hold of 19 is one short, so the inventory stays empty.
		String held = LauncherSession.run("config common trees.branchShakeEnabled true\nclick 1 1 0 19\n");
		assertTrue(held.contains("Player's inventory: empty"), held);
		String shaken = LauncherSession.run("click 1 1 0 20\n");
		assertTrue(shaken.contains("Player's inventory: 1 vrrw_trees_and_landscape:drybranch_1"), shaken);
	}
}
