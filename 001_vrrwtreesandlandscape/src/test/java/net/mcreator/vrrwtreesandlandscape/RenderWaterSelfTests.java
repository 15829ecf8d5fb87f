package net.mcreator.vrrwtreesandlandscape;

import org.junit.jupiter.api.Test;

import net.mcreator.vrrwtreesandlandscape.client.instancing.render.waterfall.WaterfallRendererSelfTest;
import net.mcreator.vrrwtreesandlandscape.client.instancing.util.AtlasBc7BoundaryShadowSelfTest;
import net.mcreator.vrrwtreesandlandscape.client.instancing.util.AtlasBc7SourceContractSelfTest;
import net.mcreator.vrrwtreesandlandscape.client.instancing.util.AtlasTextureStoragePolicySelfTest;

/** The project's own self-tests of the water, waterfall and atlas code; each throws when one of its checks fails. */
class RenderWaterSelfTests {
	/** Its store checks are the section store's: payloads kept, deduplicated, dropped per chunk or by an empty one. */
	@Test
	void waterfallRenderer() throws Exception {
		// Each main throws when one of its checks fails.
		WaterfallRendererSelfTest.main(new String[0]);
	}

	@Test
	void atlasBc7SourceContract() throws Exception {
		AtlasBc7SourceContractSelfTest.main(new String[0]);
	}

	@Test
	void atlasTextureStoragePolicy() {
		AtlasTextureStoragePolicySelfTest.main(new String[0]);
	}

	/** Runs on LWJGL's native memory: its natives for this machine (x86 or Arm) are runtime dependencies. */
	@Test
	void atlasBc7BoundaryShadow() {
		// Needs LWJGL's native libraries for this machine at run time.
		AtlasBc7BoundaryShadowSelfTest.main(new String[0]);
	}
}
