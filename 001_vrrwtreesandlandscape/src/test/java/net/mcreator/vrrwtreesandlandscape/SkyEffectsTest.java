package net.mcreator.vrrwtreesandlandscape;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The client's effect renderers learn of the world as the game tells the client of it. */
class SkyEffectsTest {
	@Test
	void fireAndCobwebsOfALoadedChunkReachTheirRegistriesAndLeaveOnUnload() throws Exception {
		LauncherSession.client("setblock 40 64 40 fire\nsetblock 41 64 40 soul_fire\nsetblock 42 65 41 cobweb\n");
		String loaded = LauncherSession.client("chunk load 2 2\neffects\n");
		assertTrue(loaded.contains("fires: 2\nfire at 40 64 40\nsoul fire at 41 64 40\ncobwebs: 1\ncobweb at 42 65 41\n"), loaded);
		String unloaded = LauncherSession.client("chunk unload 2 2\neffects\n");
		assertTrue(unloaded.contains("fires: 0\ncobwebs: 0\n"), unloaded);
	}

	@Test
	void anExplosionReachesTheVolumetricRenderersQueue() throws Exception {
		String out = LauncherSession.client("explode 5 70 -3\neffects\n");
		assertTrue(out.contains("explosion at 5.0 70.0 -3.0, size "), out);
	}
}
