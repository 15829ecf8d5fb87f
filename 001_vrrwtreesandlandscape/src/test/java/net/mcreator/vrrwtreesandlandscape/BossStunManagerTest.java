package net.mcreator.vrrwtreesandlandscape;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import net.mcreator.vrrwtreesandlandscape.client.BossStunClient;

/**
 * The stun's key phase, through the connection: the boss slams the player; the boss is then killed, so that only
 * the stun decides the player's fate; the client sends its key press as its key handler does.
 */
class BossStunManagerTest {
	/** A fight at {@code x} until the slam stuns the player; returns the key the start payload asks for. */
	private static int stun(int x) throws Exception {
		String setup = LauncherSession.run("fill " + (x - 20) + " -2 -20 " + (x + 40) + " 0 20 stone\n"
				+ "spawn vrrw_trees_and_landscape:giant_club_boss " + x + " 1 0\nplayer " + (x + 17) + " 1 0\n");
		Matcher spawned = Pattern.compile("spawned #(\\d+)").matcher(setup);
		assertTrue(spawned.find(), setup);
		Pattern start = Pattern.compile("BossStunStartPayload\\[bossId=" + spawned.group(1) + ", requiredKey=(\\d+)");
		for (int i = 0; i < 60; i++) {
			String out = LauncherSession.run("tick 10\n");
			Matcher started = start.matcher(out);
			if (started.find()) {
				LauncherSession.run("kill " + spawned.group(1) + "\n");
				return Integer.parseInt(started.group(1));
			}
			assertFalse(out.contains("Player died"), out);
		}
		return fail("no slam stunned the player");
	}

	@Test
	void theRightKeyAfterTheWakeUpEndsTheStun() throws Exception {
		int key = stun(0);
		LauncherSession.run("tick 50\n");
		BossStunClient.sendPressed(key);
		String out = LauncherSession.run("tick\n");
		assertTrue(out.contains("to server from Player: BossStunKeyPressPayload[keyId=" + key + "]"), out);
		assertTrue(out.contains("to client of Player: BossStunEndPayload[failed=false]"), out);
		assertFalse(LauncherSession.run("tick 200\n").contains("Player died"));
	}

	@Test
	void aWrongKeyIsIgnoredAndTheTimeoutKillsThePlayer() throws Exception {
		int key = stun(300);
		LauncherSession.run("tick 50\n");
		BossStunClient.sendPressed(key % 8 + 1);
		String out = LauncherSession.run("tick 150\n");
		assertTrue(out.contains("BossStunKeyPressPayload[keyId=" + (key % 8 + 1) + "]"), out);
		assertTrue(out.contains("to client of Player: BossStunEndPayload[failed=true]"), out);
		assertTrue(out.contains("Player died"), out);
	}
}
