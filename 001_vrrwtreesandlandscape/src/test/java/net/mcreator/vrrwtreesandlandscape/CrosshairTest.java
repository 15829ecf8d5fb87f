package net.mcreator.vrrwtreesandlandscape;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The custom crosshair takes the vanilla crosshair's place while it is on. */
class CrosshairTest {
	@Test
	void theVanillaCrosshairIsCancelledOnlyWhileTheCustomOneIsOn() throws Exception {
		// The custom crosshair is on without any setting, so the vanilla one is cancelled.
		String on = LauncherSession.client("player 0 1 0\nhud\n");
		assertTrue(on.contains("layer minecraft:crosshair: cancelled, not drawn"), on);
		String off = LauncherSession.client("set vrrw_instancing.crosshair.enableCustomCrosshair false\nhud\n");
		assertTrue(off.contains("layer minecraft:crosshair: drawn"), off);
	}
}
