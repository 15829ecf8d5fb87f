package net.mcreator.vrrwtreesandlandscape;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Instanced blocks are kept per section; the game's rebuild of a section (SectionCompilerMixin) clears that section. */
class InstancedRegistryTest {
	@Test
	void aSectionRebuildClearsOnlyThatSection() throws Exception {
		String out = LauncherSession.client("setblock 3 1 3 vrrw_trees_and_landscape:barrel_1\n"
				+ "setblock 15 2 9 vrrw_trees_and_landscape:barrel_1\nsetblock 20 1 3 vrrw_trees_and_landscape:barrel_1\n"
				+ "section 20 1 3\nsection 0 0 0\nsection 0 0 0\n");
		assertTrue(out.strip().endsWith("instanced: 2 blocks in this section, 3 in all"), out);
	}
}
