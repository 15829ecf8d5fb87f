package net.mcreator.vrrwtreesandlandscape;

import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import net.mcreator.vrrwtreesandlandscape.world.shape.ObjBlockShapeBaker;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.shapes.VoxelShape;

class PropShapeTest {
	private static Map<String, VoxelShape> bakedByFacing(String block) {
		Map<String, VoxelShape> shapes = new HashMap<>();
		for (ObjBlockShapeBaker.VariantShape variant : ObjBlockShapeBaker.bake(ResourceLocation.parse(block)))
			shapes.put(variant.predicate().get("facing"), variant.shape());
		return shapes;
	}

	private static String shapeLines(String pos, VoxelShape shape) {
		String n = System.lineSeparator();
		return " at " + pos + n + "outline: " + shape + n + "collision: " + shape + n;
	}

	@Test
	void aSolidPropCollidesWithItsObjShapeTurnedToItsFacing() throws Exception {
		String out = LauncherSession.run("place 0 0 0 vrrw_trees_and_landscape:bench_1left\nshape 0 0 0\n"
				+ "place 1 0 0 vrrw_trees_and_landscape:bench_1left east\nshape 1 0 0\n"
				+ "place 2 0 0 vrrw_trees_and_landscape:boulder_1 down\nshape 2 0 0\n");
		Map<String, VoxelShape> bench = bakedByFacing("vrrw_trees_and_landscape:bench_1left");
		Map<String, VoxelShape> boulder = bakedByFacing("vrrw_trees_and_landscape:boulder_1");
		assertNotEquals(bench.get("south"), bench.get("west"));
		assertTrue(out.contains("bench_1left[facing=south]" + shapeLines("0 0 0", bench.get("south"))), out);
		assertTrue(out.contains("bench_1left[facing=west]" + shapeLines("1 0 0", bench.get("west"))), out);
		assertTrue(out.contains("boulder_1[facing=up]" + shapeLines("2 0 0", boulder.get("up"))), out);
	}
}
