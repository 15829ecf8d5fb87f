/*
 * Switches the render profiler through the client config between f3 dumps and expects "[VRRW]"
 * lines only while it is on; the setting persists in the shared session, so the last step turns it
 * off again.
 */
package net.mcreator.vrrwtreesandlandscape;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class DebugScreenTest {
	@Test
	void theDebugScreenShowsTheProfilerLinesOnlyWhileTheProfilerIsOn() throws Exception {
		String off = LauncherSession.client("f3\n");
		assertTrue(off.contains("Java: "), off);
		assertFalse(off.contains("[VRRW]"), off);
		String on = LauncherSession.client("config client vrrw_instancing.debug.enableRenderProfiler true\nf3\n");
		assertTrue(on.contains("[VRRW]   resources:"), on);
		// The regex allows any run of spaces between the counter name and its value of 0.
		assertTrue(on.lines().anyMatch(line -> line.matches("\\[VRRW]     trees\\.registered +0")), on);
		String offAgain = LauncherSession.client("config client vrrw_instancing.debug.enableRenderProfiler false\nf3\n");
		assertFalse(offAgain.contains("[VRRW]"), offAgain);
	}
}
