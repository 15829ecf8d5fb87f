package net.mcreator.vrrwtreesandlandscape;

import org.junit.jupiter.api.Test;

import net.mcreator.vrrwtreesandlandscape.world.shape.ObjBlockCatalogSelfTest;
import net.mcreator.vrrwtreesandlandscape.world.tree.TreeLifecycleSelfTest;

/** The project's own self-tests of the common side; each throws when one of its checks fails. */
class CommonSelfTests {
	@Test
	void objBlockCatalog() {
		// Calls main directly; a failing check throws and fails this test.
		ObjBlockCatalogSelfTest.main(new String[0]);
	}

	@Test
	void treeLifecycle() throws Exception {
		TreeLifecycleSelfTest.main(new String[0]);
	}
}
