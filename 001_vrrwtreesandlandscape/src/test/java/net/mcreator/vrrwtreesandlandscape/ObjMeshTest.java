package net.mcreator.vrrwtreesandlandscape;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import net.mcreator.vrrwtreesandlandscape.client.instancing.render.ObjMesh;
import net.minecraft.resources.ResourceLocation;

/** The OBJ loader's CPU path reads the client's resources: a box's triangles, a tree's two materials. */
class ObjMeshTest {
	private static ObjMesh load(String model) throws Exception {
		// Starting the client session makes its resources readable.
		LauncherSession.client("");
		return ObjMesh.loadCpuOnly(ResourceLocation.fromNamespaceAndPath("vrrw_trees_and_landscape", "models/block/" + model + ".obj"));
	}

	@Test
	void boxAndTreeParse() throws Exception {
		// drybranch2: one box (x 0.19..0.81, y 0..0.44, z 0.44..0.81) of six quads, no normals or materials in the file:
		// each quad is two triangles, each with its own face normal.
		ObjMesh box = load("drybranch2");
		// 6 quads × 2 triangles × 3 vertices = 36, with no vertex shared between triangles.
		assertEquals(36, box.vertexCount);
		assertEquals(36, box.rawIndices.length);
		assertTrue(box.materialNames.isEmpty());
		for (int v = 0; v < box.vertexCount; v++) {
			// Each vertex takes 9 floats: the position at 0..2 and the normal at 5..7.
			float[] p = { box.rawVertices[v * 9], box.rawVertices[v * 9 + 1], box.rawVertices[v * 9 + 2] };
			assertTrue((p[0] == 0.19F || p[0] == 0.81F) && (p[1] == 0.0F || p[1] == 0.44F) && (p[2] == 0.44F || p[2] == 0.81F), v + ": " + p[0] + " " + p[1] + " " + p[2]);
			float nx = box.rawVertices[v * 9 + 5], ny = box.rawVertices[v * 9 + 6], nz = box.rawVertices[v * 9 + 7];
			// For an axis-aligned unit normal, |nx| + |ny| + |nz| = 1.
			assertEquals(1.0F, Math.abs(nx) + Math.abs(ny) + Math.abs(nz), 1.0E-5F);
			assertEquals(0, box.getMaterialIndexFromVertex(v));
		}

		// oaktree1: a bark trunk (x +-0.15) and a leaves crown (x +-2.5, y 4..9), each from its usemtl; the MTL names the texture.
		ObjMesh tree = load("oaktree1");
		assertEquals(List.of("bark", "leaves"), tree.materialNames);
		ResourceLocation placeholder = ResourceLocation.fromNamespaceAndPath("vrrw_trees_and_landscape", "textures/block/placeholder.png");
		assertEquals(placeholder, tree.getTextureForMaterial(0));
		assertEquals(placeholder, tree.getTextureForMaterial(1));
		for (int v = 0; v < tree.vertexCount; v++) {
			float x = Math.abs(tree.rawVertices[v * 9]);
			// Crown vertices sit at |x| = 2.5 and take material 1 (leaves). Trunk vertices take 0
			// (bark).
			assertEquals(x == 2.5F ? 1 : 0, tree.getMaterialIndexFromVertex(v), "vertex " + v + " at x " + x);
		}
	}

	@Test
	void everyInstancedBlocksMeshIsTheObjItsModelNames() throws Exception {
		String client = LauncherSession.client("client\n");
		// All 122 instanced blocks must load a mesh, and so must the fallback mesh.
		assertTrue(client.contains("instanced OBJ blocks: 122, with a mesh that loads: 122 "), client);
		assertTrue(client.contains("fallback mesh vrrw_trees_and_landscape:models/instancing/block.obj loads"), client);
	}
}
