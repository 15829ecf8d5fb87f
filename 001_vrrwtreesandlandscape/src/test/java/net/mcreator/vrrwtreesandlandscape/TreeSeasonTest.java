/*
 * Checks through client sessions that tree seasons start off and switch on at day 0 as spring with
 * its leaf tint, then that moving to day 200 and running 100 ticks reports autumn with another
 * tint.
 */
package net.mcreator.vrrwtreesandlandscape;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Switched on, the tree seasons follow the world's day, polled by the client every five seconds. */
class TreeSeasonTest {
	@Test
	void seasonColoursFollowTheDay() throws Exception {
		assertTrue(LauncherSession.client("season\n").contains("tree seasons: OFF"));
		String spring = LauncherSession.client("season on\n");
		assertTrue(spring.contains("tree seasons: 365-day") && spring.contains("day 0 (0.000 through the year): spring"), spring);
		assertTrue(spring.contains("leaf tint: 0.860 1.060 0.800"), spring);
		String autumn = LauncherSession.client("season day 200\ntick 100\nseason\n");
		// 200 / 365 gives the 0.548 through the year.
		assertTrue(autumn.contains("day 200 (0.548 through the year): autumn, 0.192 through it"), autumn);
		assertTrue(autumn.contains("leaf tint: 1.200 0.580 0.200"), autumn);
	}
}
