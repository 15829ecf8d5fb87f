/*
 * Runs one scripted boss fight in a single launcher call before all tests, then searches the
 * captured log for three behaviours: the stun payload sent to the player, stone debris landing,
 * and the thrown club being retrieved.
 */
package net.mcreator.vrrwtreesandlandscape;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** One fight, as the launcher runs it: the boss on a stone floor, the player 17 blocks away. */
class GiantClubBossTest {
	/**
	 * Whole log of the fight, read by all three tests.
	 */
	private static String fight;

	@BeforeAll
	static void fight() throws Exception {
		StringBuilder commands = new StringBuilder("fill -20 -2 -20 40 0 20 stone\n"
				+ "spawn vrrw_trees_and_landscape:giant_club_boss 0 1 0\nplayer 17 1 0\n");
		// Thirty rounds of ten ticks, 300 ticks in all, each followed by an entity listing that
		// the position checks search.
		for (int i = 0; i < 30; i++)
			commands.append("tick 10\nentities\n");
		fight = LauncherSession.run(commands.toString());
	}

	@Test
	void theSlamStunsThePlayerAndSendsTheStartPayload() {
		Matcher boss = Pattern.compile("spawned #(\\d+) vrrw_trees_and_landscape:giant_club_boss").matcher(fight);
		assertTrue(boss.find(), fight);
		// The payload must name the boss by the id its spawn line reported.
		assertTrue(fight.contains("network: to client of Player: BossStunStartPayload[bossId=" + boss.group(1)), fight);
		assertTrue(fight.contains("ticks=170]"), fight);
	}

	@Test
	void theSlamBlastsDebrisThatLands() {
		assertTrue(fight.contains("falling minecraft:stone landed at "), fight);
	}

	@Test
	void theThrownClubFliesAndTheBossPicksItUp() {
		Matcher club = Pattern.compile("club_projectile removed at (\\S+) (\\S+) (\\S+)").matcher(fight);
		assertTrue(club.find(), fight);
		Matcher boss = Pattern.compile("giant_club_boss at (\\S+) (\\S+) (\\S+)").matcher(fight);
		// Searching from the end of the club's removal line finds the first boss position logged
		// after it.
		assertTrue(boss.find(club.end()), fight);
		double dx = Double.parseDouble(boss.group(1)) - Double.parseDouble(club.group(1));
		double dz = Double.parseDouble(boss.group(3)) - Double.parseDouble(club.group(3));
		// Only horizontal distance counts; a squared distance under 4.0 means the boss is within 2
		// blocks of where the club was removed.
		assertTrue(dx * dx + dz * dz < 4.0, "the boss stands where the club was: " + fight);
	}
}
