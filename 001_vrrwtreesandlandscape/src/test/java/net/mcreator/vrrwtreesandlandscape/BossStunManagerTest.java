package net.mcreator.vrrwtreesandlandscape;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import net.mcreator.vrrwtreesandlandscape.client.BossStunClient;
import net.minecraft.client.Minecraft;

/**
 * The stun's key phase on the client, through the connection: the boss slams the player; the boss is then killed, so
 * that only the stun decides the player's fate; the player presses keys, which the client's key handler sends on.
 */
class BossStunManagerTest {
	/** The keys of the stun's key ids 1..8, by their names on the keyboard. */
	private static final String[] KEYS = {"W", "A", "S", "D", "SPACE", "LEFT_SHIFT", "E", "R"};

	/**
	 * Fights at {@code x} until a slam stuns the player; returns the key the start payload asks for. The boss is then
	 * killed unless {@code keepBoss}. A fight that the boss's swing ends first is fought again, with a new boss.
	 */
	private static int stun(int x, boolean keepBoss) throws Exception {
		// Stone floor from x-20 to x+40 and z -20 to 20, with its top at y 0, so boss and player
		// stand at y 1.
		LauncherSession.client("fill " + (x - 20) + " -2 -20 " + (x + 40) + " 0 20 stone\n");
		// Gives up after 20 fights that produced no stun.
		for (int fight = 0; fight < 20; fight++) {
			String setup = LauncherSession.client("spawn vrrw_trees_and_landscape:giant_club_boss " + x + " 1 0\nplayer " + (x + 17) + " 1 0\n");
			Matcher spawned = Pattern.compile("spawned #(\\d+)").matcher(setup);
			assertTrue(spawned.find(), setup);
			// Bound to this boss's id, so a start payload from an earlier boss does not count.
			Pattern start = Pattern.compile("BossStunStartPayload\\[bossId=" + spawned.group(1) + ", requiredKey=(\\d+)");
			// At most 60 rounds of 10 ticks, so each fight lasts up to 600 ticks.
			for (int i = 0; i < 60; i++) {
				String out = LauncherSession.client("tick 10\n");
				Matcher started = start.matcher(out);
				if (started.find()) {
					if (!keepBoss)
						LauncherSession.client("kill " + spawned.group(1) + "\n");
					return Integer.parseInt(started.group(1));
				}
				// The swing killed the player before any slam stunned them, so a new fight starts.
				if (out.contains("Player died"))
					break;
			}
			// Removes the failed fight's boss before the next one spawns.
			LauncherSession.client("kill " + spawned.group(1) + "\n");
		}
		// fail throws; the return only satisfies the int result type.
		return fail("no slam stunned the player");
	}

	@Test
	void theRightKeyAfterTheWakeUpEndsTheStun() throws Exception {
		// Each test fights at its own x, 300 apart; the 60-wide arenas do not overlap.
		int key = stun(0, false);
		// Pressed at once, while the player is still waking up.
		String early = LauncherSession.client("key " + KEYS[key - 1] + "\n");
		assertFalse(early.contains("BossStunKeyPressPayload"), "the client takes no key while waking up: " + early);
		assertEquals(-70f, Minecraft.getInstance().player.getXRot(), "the stunned player's view is held up");
		// Fifty ticks take the player past the wake-up, after which the key is accepted.
		LauncherSession.client("tick 50\n");
		String out = LauncherSession.client("key " + KEYS[key - 1] + "\n");
		assertTrue(out.contains("to server from Player: BossStunKeyPressPayload[keyId=" + key + "]"), out);
		assertTrue(out.contains("to client of Player: BossStunEndPayload[failed=false]"), out);
		assertFalse(LauncherSession.client("tick 200\n").contains("Player died"));
	}

	@Test
	void aWrongKeyIsIgnoredAndTheTimeoutKillsThePlayer() throws Exception {
		int key = stun(300, false);
		LauncherSession.client("tick 50\n");
		// The next key id, wrapping around: key 3 gives KEYS[3] "D" (id 4), and key 8 gives
		// KEYS[0] (id 1).
		String wrong = LauncherSession.client("key " + KEYS[key % 8] + "\n");
		assertFalse(wrong.contains("BossStunKeyPressPayload"), "the client sends only the asked key: " + wrong);
		// A client that sends another key all the same: the server checks the key too.
		BossStunClient.sendPressed(key % 8 + 1);
		String out = LauncherSession.client("tick 150\n");
		assertTrue(out.contains("BossStunKeyPressPayload[keyId=" + (key % 8 + 1) + "]"), out);
		assertTrue(out.contains("to client of Player: BossStunEndPayload[failed=true]"), out);
		assertTrue(out.contains("Player died"), out);
	}

	@Test
	void theTimeoutWithTheBossAliveEndsInItsFinisher() throws Exception {
		stun(600, true);
		String out = LauncherSession.client("tick 200\n");
		assertTrue(out.contains("to client of Player: BossStunEndPayload[failed=true]"), out);
		assertTrue(out.contains("Player died"), out);
	}

	@Test
	void aStunnedPlayerWhoDiesHearsTheEndAndSendsNoMoreKeys() throws Exception {
		int key = stun(900, false);
		Matcher player = Pattern.compile("#(\\d+) Player").matcher(LauncherSession.client("entities\n"));
		assertTrue(player.find());
		String out = LauncherSession.client("kill " + player.group(1) + "\ntick\n");
		assertTrue(out.contains("to client of Player: BossStunEndPayload[failed=true]"), out);
		// Places a player again at x+17 of the 900 arena.
		out = LauncherSession.client("player 917 1 0\ntick 50\nkey " + KEYS[key - 1] + "\n");
		assertFalse(out.contains("BossStunKeyPressPayload"), out);
	}
}
