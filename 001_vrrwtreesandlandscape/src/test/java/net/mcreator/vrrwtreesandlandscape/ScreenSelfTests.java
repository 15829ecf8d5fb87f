package net.mcreator.vrrwtreesandlandscape;

import org.junit.jupiter.api.Test;

import net.mcreator.vrrwtreesandlandscape.client.gui.GrassBiomeTextureUiSelfTest;

/** The project's own self-test of the screens; it throws when one of its checks fails. */
class ScreenSelfTests {
	@Test
	void grassBiomeTextureUi() throws Exception {
		// Its main throws on a failed check.
		GrassBiomeTextureUiSelfTest.main(new String[0]);
	}
}
