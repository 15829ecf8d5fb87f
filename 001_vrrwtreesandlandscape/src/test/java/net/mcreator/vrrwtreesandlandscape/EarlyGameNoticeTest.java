/*
 * Walks the early-game notice on the title screen: it appears first, its "Don't show this again"
 * and "Got it" buttons lead back to the plain title screen, and a later title visit skips it.
 */
package net.mcreator.vrrwtreesandlandscape;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class EarlyGameNoticeTest {
	@Test
	void theTitleScreenShowsTheNoticeOnceAndRemembersItsDismissal() throws Exception {
		String out = LauncherSession.client("title\n");
		assertTrue(out.contains("screen: EarlyGameNoticeScreen \"Early Game\""), out);
		out = LauncherSession.client("click Don't show this again\nclick Got it\nscreen\n");
		assertTrue(out.endsWith("screen: TitleScreen \"Title Screen\"\n  Button \"Quit Game\"\n  VrrwCoffeeButton \"Buy me a coffee\"\n"), out);
		// The dismissal is remembered as a marker file under the session's temporary game
		// directory.
		assertTrue(Files.exists(LauncherSession.gameDir.resolve("config/vrrw_early_game_notice_seen")));
		assertFalse(LauncherSession.client("title\n").contains("EarlyGameNoticeScreen"));
	}
}
