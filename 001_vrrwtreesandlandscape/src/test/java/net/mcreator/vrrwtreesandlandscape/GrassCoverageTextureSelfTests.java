package net.mcreator.vrrwtreesandlandscape;

import org.junit.jupiter.api.Test;

import net.mcreator.vrrwtreesandlandscape.client.instancing.render.GrassCoverageTextureSelfTest;

/** The project's own self-test of the merged grass renderer, its billboard textures and its shader. */
class GrassCoverageTextureSelfTests {
	@Test
	void grassCoverageTexture() throws Exception {
		// Its main throws when a check fails, and that fails this test.
		GrassCoverageTextureSelfTest.main(new String[0]);
	}
}
