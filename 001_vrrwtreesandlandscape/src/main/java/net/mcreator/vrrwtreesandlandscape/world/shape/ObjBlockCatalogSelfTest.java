/*
 * Runs as a standalone main that checks the bundled solid-prop catalog and ObjBlockShapeBaker
 * against fixed expectations, throwing AssertionError at the first mismatch. It takes the
 * allow-list from ObjBlockShapes, bakes every listed block and checks that each variant keeps a
 * single-OBJ descriptor and that 51 distinct mesh keys result. It then checks that bench yaw and
 * boulder pitch pass through from blockstate JSON. Last, it feeds inline model JSON to
 * singleObjResource to pin which model shapes unwrap to one exact mesh.
 */
package net.mcreator.vrrwtreesandlandscape.world.shape;

import com.google.gson.JsonParser;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import net.minecraft.resources.ResourceLocation;

public final class ObjBlockCatalogSelfTest {
	private ObjBlockCatalogSelfTest() {
	}

	public static void main(String[] args) {
		Set<String> supported = ObjBlockShapes.supportedPlainPropPathsForTest();
		// The count is pinned at 51, so adding or removing an allowed prop means updating this
		// number and the key-count check below together.
		require(supported.size() == 51, "audited solid allow-list changed: " + supported.size());
		for (String forbidden : List.of("portal_1", "stump_2", "oaktree_1", "grass_1")) {
			require(!supported.contains(forbidden), "special/plant leaked into solid catalog: " + forbidden);
		}
		int exactStates = 0;
		TreeSet<String> exactResourceKeys = new TreeSet<>();
		// Every variant counts as one state, while keys go into a TreeSet, so variants of one
		// block that share an OBJ and differ only in rotation collapse to one key per distinct
		// mesh.
		for (String path : supported) {
			List<ObjBlockShapeBaker.VariantShape> variants = ObjBlockShapeBaker.bake(
					ResourceLocation.fromNamespaceAndPath("vrrw_trees_and_landscape", path));
			require(!variants.isEmpty(), "audited prop has no baked variants: " + path);
			for (ObjBlockShapeBaker.VariantShape variant : variants) {
				require(variant.singleObj() != null, "audited prop lost deterministic single-OBJ identity: " + path);
				exactResourceKeys.add(variant.singleObj().concreteObjResourceKey());
				exactStates++;
			}
		}
		// Since bake drops variants with empty shapes, this confirms that at least as many states
		// survived as there are blocks.
		require(exactStates >= supported.size(), "solid catalog has fewer states than blocks");
		require(exactResourceKeys.size() == 51, "deterministic prewarm key set changed: " + exactResourceKeys.size());

		List<ObjBlockShapeBaker.VariantShape> bench = ObjBlockShapeBaker.bake(
				ResourceLocation.parse("vrrw_trees_and_landscape:bench_1left"));
		require(bench.size() == 4, "bench variants missing");
		Map<String, Float> benchYaw = new HashMap<>();
		for (ObjBlockShapeBaker.VariantShape variant : bench) {
			require(variant.singleObj() != null, "single-child bench composite rejected");
			require(variant.singleObj().rotationXDegrees() == 0.0f, "unexpected bench X rotation");
			// A duplicate facing would overwrite an entry here, but then one of the four lookups
			// below returns null and fails.
			benchYaw.put(variant.predicate().get("facing"), variant.singleObj().rotationYDegrees());
		}
		// Comparing through Float.valueOf(...).equals avoids unboxing a missing entry, which would
		// throw NullPointerException instead of the descriptive AssertionError.
		require(Float.valueOf(0.0f).equals(benchYaw.get("north")), "north JSON yaw changed");
		require(Float.valueOf(90.0f).equals(benchYaw.get("east")), "east JSON yaw sign changed");
		require(Float.valueOf(180.0f).equals(benchYaw.get("south")), "south JSON yaw changed");
		require(Float.valueOf(270.0f).equals(benchYaw.get("west")), "west JSON yaw sign changed");

		List<ObjBlockShapeBaker.VariantShape> boulder = ObjBlockShapeBaker.bake(
				ResourceLocation.parse("vrrw_trees_and_landscape:boulder_1"));
		Map<String, Float> boulderPitch = new HashMap<>();
		for (ObjBlockShapeBaker.VariantShape variant : boulder) {
			require(variant.singleObj() != null, "single-child boulder composite rejected");
			boulderPitch.put(variant.predicate().get("facing"), variant.singleObj().rotationXDegrees());
		}
		// Blockstate x values are kept as written, not turned into negative angles; only rotate()
		// reduces them to quarter turns, and only for the collision box.
		require(Float.valueOf(270.0f).equals(boulderPitch.get("up")), "positive JSON X=270 lost");
		require(Float.valueOf(90.0f).equals(boulderPitch.get("down")), "positive JSON X=90 lost");

		// A composite whose one child is a plain OBJ node unwraps to that child's model path.
		require(ObjBlockShapeBaker.singleObjResource(JsonParser.parseString("""
				{"loader":"neoforge:composite","children":{"only":{
				  "loader":"neoforge:obj","model":"test:models/item/one.obj"}}}
				""").getAsJsonObject()).toString().equals("test:models/item/one.obj"),
				"pure single-child composite was not unwrapped");
		require(ObjBlockShapeBaker.singleObjResource(JsonParser.parseString("""
				{"loader":"neoforge:composite","children":{
				  "a":{"loader":"neoforge:obj","model":"test:a.obj"},
				  "b":{"loader":"neoforge:obj","model":"test:b.obj"}}}
				""").getAsJsonObject()) == null, "multi-OBJ composite became one physical mesh");
		// Any scale key on the child is rejected by hasChildTransform, so no descriptor is
		// produced for a mesh the baker would not reproduce as placed.
		require(ObjBlockShapeBaker.singleObjResource(JsonParser.parseString("""
				{"loader":"neoforge:composite","children":{"only":{
				  "loader":"neoforge:obj","model":"test:one.obj","scale":[2,2,2]}}}
				""").getAsJsonObject()) == null, "unsupported child scale was silently discarded");
		// An unknown loader returns null before children are looked at.
		require(ObjBlockShapeBaker.singleObjResource(JsonParser.parseString("""
				{"loader":"example:procedural","model":"test:one.obj"}
				""").getAsJsonObject()) == null, "unknown loader entered exact catalog");

		System.out.println("ObjBlockCatalogSelfTest passed: 51 solids / " + exactStates
				+ " states / 51 sorted prewarm meshes, positive JSON rotations, safe filters");
	}

	/**
	 * Throws AssertionError, not a checked exception, so main stops at the first failed check with
	 * its message.
	 */
	private static void require(boolean condition, String message) {
		if (!condition) {
			throw new AssertionError(message);
		}
	}
}
