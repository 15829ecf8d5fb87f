package net.mcreator.vrrwtreesandlandscape;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import net.mcreator.vrrwtreesandlandscape.client.instancing.render.tree.TreeLodState;
import net.mcreator.vrrwtreesandlandscape.client.instancing.render.tree.TreeLodState.LodMode;

/** The mesh/impostor switch of a tree chunk: past the mesh radius to the impostor, back only inside the band's start. */
class TreeLodStateTest {
	@Test
	void theSwitchHasHysteresis() {
		// The default 24-block geometry distance: mesh radius 26, back to the mesh within 26 - 3.12
		TreeLodState.updateThresholds(24, 0.12);
		// Distances are passed squared. With no earlier mode, a near chunk starts on the mesh.
		assertEquals(LodMode.MESH_ACTIVE, TreeLodState.evaluate(null, 10 * 10, true, true));
		assertEquals(LodMode.IMPOSTOR_ACTIVE, TreeLodState.evaluate(LodMode.MESH_ACTIVE, 27 * 27, true, true));
		// At 24, inside the band between 22.88 and 26, the chunk keeps its current mode either
		// way. Only below 22.88 does it return to the mesh.
		assertEquals(LodMode.IMPOSTOR_ACTIVE, TreeLodState.evaluate(LodMode.IMPOSTOR_ACTIVE, 24 * 24, true, true));
		assertEquals(LodMode.MESH_ACTIVE, TreeLodState.evaluate(LodMode.MESH_ACTIVE, 24 * 24, true, true));
		assertEquals(LodMode.MESH_ACTIVE, TreeLodState.evaluate(LodMode.IMPOSTOR_ACTIVE, 22 * 22, true, true));
		// Without its impostor a chunk keeps the mesh however far; without its mesh a near chunk shows the impostor
		assertEquals(LodMode.MESH_ACTIVE, TreeLodState.evaluate(LodMode.IMPOSTOR_ACTIVE, 40 * 40, true, false));
		assertEquals(LodMode.IMPOSTOR_ACTIVE, TreeLodState.evaluate(LodMode.MESH_ACTIVE, 10 * 10, false, true));
	}
}
