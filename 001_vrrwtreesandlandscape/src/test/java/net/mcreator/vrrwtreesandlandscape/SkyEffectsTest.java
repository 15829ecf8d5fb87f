/*
 * Feeds the client world chunk loads, unloads, block sets and an explosion through the shared
 * session and reads the effect registries from the launcher's "effects" dump, or in the grass case
 * from ProceduralGrassRenderer's static state.
 */
package net.mcreator.vrrwtreesandlandscape;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;

import org.junit.jupiter.api.Test;

import net.mcreator.vrrwtreesandlandscape.client.instancing.render.ProceduralGrassRenderer;

/** The client's effect renderers learn of the world as the game tells the client of it. */
class SkyEffectsTest {
	@Test
	void fireAndCobwebsOfALoadedChunkReachTheirRegistriesAndLeaveOnUnload() throws Exception {
		// Set before chunk 2 2 is loaded, so the blocks only reach the registries through the
		// load; block 40 lies in chunk 2 because 40 / 16 is 2.
		LauncherSession.client("setblock 40 64 40 fire\nsetblock 41 64 40 soul_fire\nsetblock 42 65 41 cobweb\n");
		String loaded = LauncherSession.client("chunk load 2 2\neffects\n");
		assertTrue(loaded.contains("fires: 2\nfire at 40 64 40\nsoul fire at 41 64 40\ncobwebs: 1\ncobweb at 42 65 41\n"), loaded);
		String unloaded = LauncherSession.client("chunk unload 2 2\neffects\n");
		assertTrue(unloaded.contains("fires: 0\ncobwebs: 0\n"), unloaded);
	}

	@Test
	void aCobwebSetInALoadedChunkJoinsItsRegistry() throws Exception {
		// The chunk is loaded first so the cobweb arrives as a block change; the trailing unload
		// keeps it out of later dumps.
		String out = LauncherSession.client("chunk load 5 5\nsetblock 80 64 80 cobweb\neffects\nchunk unload 5 5\n");
		assertTrue(out.contains("cobwebs: 1\ncobweb at 80 64 80\n"), out);
	}

	@Test
	void theGrassHearsOfChunksThatArriveAndLeave() throws Exception {
		LauncherSession.client("");
		// The grass window a frame builds around the camera at chunk 0 0 (this host draws no frames)
		for (Object[] value : new Object[][] { { "lastCamChunkX", 0 }, { "lastCamChunkZ", 0 }, { "lastChunkRadius", 8 }, { "lastViewDistanceSq", 128 * 128 }, { "grassResourcesActive", true } }) {
			Field field = ProceduralGrassRenderer.class.getDeclaredField((String) value[0]);
			field.setAccessible(true);
			field.set(null, value[1]);
		}
		LauncherSession.client("chunk load 4 -4\n");
		// Chunk 4 -4 lies inside the 8-chunk radius, so its arrival leaves grass work queued.
		assertFalse(ProceduralGrassRenderer.isSettledForDebug(), "the arriving chunk is queued for its grass");
		LauncherSession.client("chunk unload 4 -4\n");
		assertTrue(ProceduralGrassRenderer.isSettledForDebug(), "the leaving chunk's grass work is dropped");
	}

	@Test
	void anExplosionReachesTheVolumetricRenderersQueue() throws Exception {
		String out = LauncherSession.client("explode 5 70 -3\neffects\n");
		// Only the explosion's position is checked; the size text after it is left open.
		assertTrue(out.contains("explosion at 5.0 70.0 -3.0, size "), out);
	}
}
