/*
 * Checks the per-section instanced block registry and the model matrix of a turned instance, both
 * against the shared client session.
 */
package net.mcreator.vrrwtreesandlandscape;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.joml.Vector3f;
import org.junit.jupiter.api.Test;

import net.mcreator.vrrwtreesandlandscape.client.instancing.util.StateTransform;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockState;

/** Instanced blocks are kept per section; the game's rebuild of a section (SectionCompilerMixin) clears that section. */
class InstancedRegistryTest {
	@Test
	void aSectionRebuildClearsOnlyThatSection() throws Exception {
		// Two barrels lie in section 0 0 0 and the one at x 20 in the next section along x;
		// rebuilding that section and then section 0 0 0 twice must still leave three registered,
		// so a repeated rebuild does not double the count.
		String out = LauncherSession.client("setblock 3 1 3 vrrw_trees_and_landscape:barrel_1\n"
				+ "setblock 15 2 9 vrrw_trees_and_landscape:barrel_1\nsetblock 20 1 3 vrrw_trees_and_landscape:barrel_1\n"
				+ "section 20 1 3\nsection 0 0 0\nsection 0 0 0\n");
		assertTrue(out.strip().endsWith("instanced: 2 blocks in this section, 3 in all"), out);
	}

	@Test
	void aTurnedInstanceTurnsAboutItsBlocksCentre() throws Exception {
		// An empty command list only makes sure the launcher has started, so the block registry is
		// filled before it is read.
		LauncherSession.client("");
		BlockState bench = BuiltInRegistries.BLOCK.get(ResourceLocation.parse("vrrw_trees_and_landscape:bench_1left"))
				.defaultBlockState().setValue(HorizontalDirectionalBlock.FACING, Direction.EAST);
		// The bottom centre of a unit block, turned east about its own centre, must land at x 3.5
		// and z 3.5, the centre of block 3 1 3.
		Vector3f centre = StateTransform.modelFor(bench, 3, 1, 3).transformPosition(new Vector3f(0.5f, 0f, 0.5f));
		assertEquals(3.5f, centre.x, 1e-5f);
		assertEquals(3.5f, centre.z, 1e-5f);
	}
}
