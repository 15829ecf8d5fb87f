/*
 * Presses F7 in game and dumps the screen, expecting the VRRW options screen with its Graphics and
 * Done buttons.
 */
package net.mcreator.vrrwtreesandlandscape;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class OptionsKeyTest {
	@Test
	void f7InTheGameOpensTheOptionsScreen() throws Exception {
		String out = LauncherSession.client("key F7\nscreen\n");
		assertTrue(out.contains("screen: VRRWOptionsScreen \"VRRW Options\""), out);
		// The Done button's text comes from the language.
		assertTrue(out.contains("VrrwButton \"Graphics\"") && out.contains("VrrwButton \"Done\""), out);
	}
}
