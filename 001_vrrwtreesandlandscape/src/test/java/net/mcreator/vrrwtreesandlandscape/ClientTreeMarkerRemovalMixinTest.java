/*
 * Checks the client's side of a tree marker. Placing a tree sends its marker to the client, whose
 * scanner counts it as one direct entry before any tick runs. After a tick the root is in the
 * client's tree registry, and breaking the marker removes it from there.
 */
package net.mcreator.vrrwtreesandlandscape;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import net.mcreator.vrrwtreesandlandscape.client.instancing.render.tree.TreeChunkScanner;
import net.mcreator.vrrwtreesandlandscape.client.instancing.render.tree.TreePositionRegistry;
import net.minecraft.core.BlockPos;

class ClientTreeMarkerRemovalMixinTest {
	@Test
	void aMarkerThatReachesTheClientIsQueuedAndItsRemovalDropsTheClientsTree() throws Exception {
		BlockPos root = new BlockPos(0, 1, 0);
		String placed = LauncherSession.client("fill -2 -1 -2 2 0 2 dirt\nplayer 2 1 2\n"
				+ "place 0 1 0 vrrw_trees_and_landscape:oaktree_1\n");
		assertTrue(placed.contains("placed vrrw_trees_and_landscape:tree_marker"), placed);
		// Before any tick, the scanner's stats must already show this marker as exactly one direct
		// entry.
		assertTrue(TreeChunkScanner.getDebugStats().contains(" 1 direct"), TreeChunkScanner.getDebugStats());
		LauncherSession.client("tick\n");
		assertTrue(TreePositionRegistry.isTreeRegistered(root), "the client tick's scanner leaves the queued tree out");
		// Breaking the root block removes the marker; the registry check below needs that block
		// update to have reached the client.
		String broken = LauncherSession.client("break 0 1 0\n");
		assertTrue(broken.contains("removed 1 vrrw_trees_and_landscape:tree_marker"), broken);
		assertFalse(TreePositionRegistry.isTreeRegistered(root), "the client's tree registry keeps the broken tree");
	}
}
