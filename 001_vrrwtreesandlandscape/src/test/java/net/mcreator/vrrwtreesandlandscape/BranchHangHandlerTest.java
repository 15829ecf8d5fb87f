/*
 * Checks that a player held in the air under a log gets nothing after 39 ticks and one dry branch
 * on the 40th.
 */
package net.mcreator.vrrwtreesandlandscape;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class BranchHangHandlerTest {
	@Test
	void aPlayerHangingUnderALogGetsABranchAfterTwoSeconds() throws Exception {
		String hanging = LauncherSession.run("setblock 5 4 0 oak_log\nplayer 5 1.5 0\ntick 39\nentities\n");
		assertTrue(hanging.contains("in the air"), hanging);
		assertTrue(hanging.contains("Player's inventory: empty"), hanging);
		// One more tick makes 40, the first tick at which the branch is handed out.
		String dropped = LauncherSession.run("tick\nentities\n");
		assertTrue(dropped.contains("Player's inventory: 1 vrrw_trees_and_landscape:drybranch_1"), dropped);
	}
}
