/*
 * Compiles one section holding a water block and a lava block and reads the vertex alpha of each
 * render layer, where water and lava each carry their own marker value.
 */
package net.mcreator.vrrwtreesandlandscape;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class FluidMarkerTest {
	private static final String POOL = "setblock 0 0 0 water\nsetblock 2 0 0 lava\nsection 0 0 0\n";

	@Test
	void aSectionCompileMarksWaterAndLava() throws Exception {
		String out = LauncherSession.client(POOL);
		assertTrue(out.contains("translucent: 4 vertices, alpha 248 x4"), out);
		assertTrue(out.contains("solid: 4 vertices, alpha 249 x4"), out);
	}

	@Test
	void waterIsLeftUnmarkedWithTheWavesOffWhileLavaKeepsItsMarker() throws Exception {
		// With waves off water keeps the plain alpha 255 while lava keeps its marker; the last
		// command turns waves back on so later tests in the shared session see the default.
		String out = LauncherSession.client("set vrrw_instancing.water.enableWaterWaves false\n" + POOL
				+ "set vrrw_instancing.water.enableWaterWaves true\n");
		assertTrue(out.contains("translucent: 4 vertices, alpha 255 x4"), out);
		assertTrue(out.contains("solid: 4 vertices, alpha 249 x4"), out);
	}
}
