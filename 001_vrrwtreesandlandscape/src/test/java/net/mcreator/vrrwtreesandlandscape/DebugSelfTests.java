package net.mcreator.vrrwtreesandlandscape;

import org.junit.jupiter.api.Test;

import net.mcreator.vrrwtreesandlandscape.client.instancing.debug.SolidSectionCapabilityKeySelfTest;
import net.mcreator.vrrwtreesandlandscape.client.instancing.debug.SurfaceSculptRuntimeProbeSelfTest;

/** The project's own self-tests of its debug classes; each throws when one of its checks fails. */
class DebugSelfTests {
	@Test
	void solidSectionCapabilityKey() throws Exception {
		// main throws on a failed check, failing this test.
		SolidSectionCapabilityKeySelfTest.main(new String[0]);
	}

	@Test
	void surfaceSculptRuntimeProbe() throws Exception {
		SurfaceSculptRuntimeProbeSelfTest.main(new String[0]);
	}
}
