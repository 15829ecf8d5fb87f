package net.mcreator.vrrwtreesandlandscape;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class PropShapeTest {
	// The boulder's OBJ box (0.19..0.81, 0..0.44, 0.44..0.81) on the baker's 1/8 grid, turned 270 degrees about x (facing up).
	private static final String UP = "[AABB[0.125, 0.125, 0.0] -> [0.875, 0.625, 0.5]]";

	@Test
	void aPropPlacedFacingDownIsTurnedAboutTheXAxis() throws Exception {
		String n = System.lineSeparator();
		// Placing with "down" must give facing=up, with the outline equal to the collision.
		String out = LauncherSession.run("place 2 0 0 vrrw_trees_and_landscape:boulder_1 down\nshape 2 0 0\n");
		assertTrue(out.contains("boulder_1[facing=up] at 2 0 0" + n + "outline: " + UP + n + "collision: " + UP), out);
	}
}
