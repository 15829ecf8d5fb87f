package net.mcreator.vrrwtreesandlandscape;

import org.junit.jupiter.api.Test;

import net.mcreator.vrrwtreesandlandscape.client.instancing.render.tree.TreeSeasonSelfTest;
import net.mcreator.vrrwtreesandlandscape.client.instancing.render.tree.TreeStaticRenderTypeLifecycleSelfTest;
import net.mcreator.vrrwtreesandlandscape.world.tree.TreeInstanceTransformSelfTest;

/** The project's own self-tests of the client's tree rendering; each throws when one of its checks fails. */
class TreeRenderSelfTests {
	/**
	 * Each main throws when a check fails.
	 */
	@Test
	void treeSeason() throws Throwable {
		TreeSeasonSelfTest.main(new String[0]);
	}

	@Test
	void treeStaticRenderTypeLifecycle() throws Exception {
		TreeStaticRenderTypeLifecycleSelfTest.main(new String[0]);
	}

	@Test
	void treeInstanceTransform() throws Exception {
		TreeInstanceTransformSelfTest.main(new String[0]);
	}
}
