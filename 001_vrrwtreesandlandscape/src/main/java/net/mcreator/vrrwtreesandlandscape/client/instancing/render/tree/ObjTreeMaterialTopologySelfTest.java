/*
 * Runs as a standalone program that checks how the OBJ vertex key splits bark and foliage, with no
 * game running. First it calls the production ObjMesh interning method through reflection, then
 * runs a hand-built two-face case, then parses the packaged spruce OBJ/MTL. From the parsed source
 * it builds bark twice through a local copy of the renderer path, once with the legacy key and
 * once with the material-aware key. It also builds bark through a collision-style face filter. It
 * then requires the material-aware bark to match the collision bark bit for bit and by signature,
 * and checks fixed anchor values. Each check goes through require, which counts checks and throws
 * AssertionError on the first failure.
 */
package net.mcreator.vrrwtreesandlandscape.client.instancing.render.tree;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.mcreator.vrrwtreesandlandscape.client.instancing.render.ObjMesh;

/**
 * Standalone check that the OBJ vertex key keeps .mtl material boundaries apart. The legacy key
 * (without material) merges a bark corner and a foliage corner that share the same
 * position/uv/normal reference; the material-aware key keeps them separate, so the renderer bark
 * soup matches the per-face filtered collision bark geometry and its signature.
 */
public final class ObjTreeMaterialTopologySelfTest {
	/**
	 * Classpath resource prefix; ".obj" and ".mtl" are appended, so both files must be on the
	 * classpath or readLines throws IOException.
	 */
	private static final String BASE = "assets/vrrw_trees_and_landscape/models/block/sprucetree1";
	/**
	 * Both signature anchors hold the same value, so on the packaged spruce the legacy and
	 * material-aware bark must hash identically.
	 */
	private static final long EXPECTED_OLD_SIGNATURE = -4209181372544175493L;
	private static final long EXPECTED_FIXED_SIGNATURE = -4209181372544175493L;
	private static final int EXPECTED_BARK_TRIANGLES = 3_072;

	/**
	 * Counts require calls, including a failing one, and is printed only after all checks pass.
	 */
	private static int checks;

	private ObjTreeMaterialTopologySelfTest() {
	}

	public static void main(String[] args) throws Exception {
		productionVertexKeySeparatesMaterials();
		syntheticMaterialBoundaryContract();

		// The reflective check and the synthetic check run before any resources are read, so a key
		// regression is reported even when the model files are absent.
		Source source = parseSource();
		// The local VertexKey uses the raw normal index, so a face corner without a normal would
		// be keyed as -1 here and would not exercise the production fallback path.
		require(source.missingNormalReferences() == 0,
				"fixture gained normal-less faces; the production fallback key needs a separate test");
		Result old = buildRendererBark(source, false);
		Result fixed = buildRendererBark(source, true);
		float[] collisionBark = buildCollisionBark(source);
		long collisionSignature = geometrySignature(collisionBark);

		// Each bark triangle takes nine floats in the soup, so the collision triangle count is its
		// array length divided by 9.
		require(fixed.barkTriangles() == collisionBark.length / 9,
				"fixed renderer bark triangle count differs from packaged collision parser");
		require(equalBits(fixed.barkSoup(), collisionBark),
				"fixed renderer bark soup differs from packaged collision parser");
		require(fixed.signature() == collisionSignature,
				"fixed renderer and OBJANIM-compatible bark signatures differ");

		System.out.printf(Locale.ROOT,
				"ObjTreeMaterialTopologySelfTest: legacy=%016x (%d bark tris, %d vertices), fixed=%016x (%d bark tris, %d vertices), shared-boundary-refs=%d%n",
				old.signature(), old.barkTriangles(), old.vertexCount(),
				fixed.signature(), fixed.barkTriangles(), fixed.vertexCount(),
				source.sharedBarkLeafReferences());
		// Anchors are checked after the printout, so a changed value is still logged with its
		// counts before the AssertionError is thrown.
		require(old.signature() == EXPECTED_OLD_SIGNATURE,
				"legacy spruce signature anchor changed: " + hex(old.signature()));
		require(fixed.signature() == EXPECTED_FIXED_SIGNATURE,
				"fixed spruce signature anchor changed: " + hex(fixed.signature()));
		require(fixed.barkTriangles() == EXPECTED_BARK_TRIANGLES,
				"spruce bark triangle-count anchor changed: " + fixed.barkTriangles());
		System.out.println("ObjTreeMaterialTopologySelfTest: OK (" + checks + " checks)");
	}

	/**
	 * The production method is private, so it is looked up by its exact parameter list; any change
	 * to that signature fails here with NoSuchMethodException.
	 */
	private static void productionVertexKeySeparatesMaterials() throws Exception {
		Method intern = ObjMesh.class.getDeclaredMethod("getOrCreateVertexWithMaterial",
				List.class, Map.class, List.class, List.class, int[].class, float[].class, int.class);
		intern.setAccessible(true);

		List<Float> vertices = new ArrayList<>();
		Map<Object, Integer> map = new HashMap<>();
		List<float[]> positions = List.of(new float[]{0.25F, 0.5F, 0.75F});
		List<float[]> uvs = List.of(new float[]{0.125F, 0.875F});
		int[] reference = {0, 0, 0};
		float[] normal = {0.0F, 1.0F, 0.0F};

		// Material 2 is used for bark and 0 for leaf on the same position/uv/normal reference. The
		// leaf call must get a new vertex (index 1), and the second bark call must reuse index 0.
		int bark = (int) intern.invoke(null, vertices, map, positions, uvs, reference, normal, 2);
		int leaf = (int) intern.invoke(null, vertices, map, positions, uvs, reference, normal, 0);
		int barkAgain = (int) intern.invoke(null, vertices, map, positions, uvs, reference, normal, 2);

		require(bark == 0 && leaf == 1 && barkAgain == bark,
				"production ObjMesh key does not separate/reuse material-boundary vertices");
		// Two map entries and 18 floats in the list mean two vertices were emitted at nine floats
		// each; a third emission or a merge would change both numbers.
		require(vertices.size() == 18 && map.size() == 2,
				"production material key emitted an unexpected vertex count");
	}

	private static void syntheticMaterialBoundaryContract() {
		Reference a = new Reference(0, 0, 0);
		Reference b = new Reference(1, 1, 0);
		Reference c = new Reference(2, 2, 0);
		Map<String, Integer> materials = Map.of(
				"spruceleaf", 0,
				"sprucetree1", 1);
		// The two faces share the corners a, b and c and differ only in material and foliage flag;
		// that is the smallest case in which the legacy key can carry bark material into a leaf
		// face.
		Source source = new Source(List.of(
				new float[]{0.0F, 0.0F, 0.0F},
				new float[]{1.0F, 0.0F, 0.0F},
				new float[]{0.0F, 1.0F, 0.0F}),
				List.of(new Face(new Reference[]{a, b, c}, "sprucetree1", false),
						new Face(new Reference[]{a, b, c}, "spruceleaf", true)),
				materials,
				3,
				0);

		Result old = buildRendererBark(source, false);
		Result fixed = buildRendererBark(source, true);
		float[] collision = buildCollisionBark(source);
		// Legacy trace: face 1 interns a, b and c with key material -1 and names the vertices
		// "sprucetree1". Face 2 reuses those same vertices, so its first vertex reads as bark and
		// both triangles count as bark.
		require(old.barkTriangles() == 2,
				"synthetic legacy key no longer demonstrates material bleed");
		require(fixed.barkTriangles() == 1 && fixed.leafTriangles() == 1,
				"fixed synthetic material partition is not one bark plus one leaf triangle");
		require(equalBits(fixed.barkSoup(), collision),
				"fixed synthetic bark soup differs from collision filtering");
		require(fixed.signature() == geometrySignature(collision),
				"fixed synthetic bark signature differs from collision filtering");
	}

	/**
	 * Shares its parsing rules with buildCollisionBark so the two bark paths see the same faces
	 * and positions.
	 */
	private static Source parseSource() throws IOException {
		List<String> obj = readLines(BASE + ".obj");
		List<String> mtl = readLines(BASE + ".mtl");
		Map<String, Integer> materials = new LinkedHashMap<>();
		for (String raw : mtl) {
			String line = raw.trim();
			if (line.startsWith("newmtl ")) {
				String name = line.substring(7).trim();
				// Material indices follow the order of first appearance in the .mtl file; a
				// repeated newmtl name keeps its first index.
				materials.computeIfAbsent(name, ignored -> materials.size());
			}
		}

		List<float[]> positions = new ArrayList<>();
		List<Face> faces = new ArrayList<>();
		String object = "";
		String group = "";
		String material = "";
		int missingNormals = 0;
		Set<Reference> barkReferences = new HashSet<>();
		Set<Reference> leafReferences = new HashSet<>();
		// Object, group and material persist across lines, so each face inherits the most recent
		// "o", "g" and "usemtl" seen before it.
		for (String raw : obj) {
			String line = raw.trim();
			if (line.isEmpty() || line.charAt(0) == '#') {
				continue;
			}
			if (line.startsWith("v ")) {
				String[] fields = line.split("\\s+");
				positions.add(new float[]{
						Float.parseFloat(fields[1]),
						Float.parseFloat(fields[2]),
						Float.parseFloat(fields[3])});
			} else if (line.startsWith("o ")) {
				object = line.substring(2).trim();
			} else if (line.startsWith("g ")) {
				group = line.substring(2).trim();
			} else if (line.startsWith("usemtl ")) {
				material = line.substring(7).trim();
			} else if (line.startsWith("f ")) {
				String[] fields = line.split("\\s+");
				Reference[] references = new Reference[fields.length - 1];
				for (int index = 1; index < fields.length; index++) {
					// Counts every corner without a normal, so a triangle lacking normals on all
					// three corners adds 3.
					references[index - 1] = reference(fields[index]);
					if (references[index - 1].normal() < 0) {
						missingNormals++;
					}
				}
				// Foliage is decided from the combined object, group and material text, whereas
				// the renderer copy classifies only by the vertex's material name.
				boolean foliage = containsFoliageToken(object + " " + group + " " + material);
				Face face = new Face(references, material, foliage);
				faces.add(face);
				// A reference used by both a bark face and a foliage face lands in both sets; the
				// overlap counted below is reported as shared-boundary-refs.
				Set<Reference> destination = foliage ? leafReferences : barkReferences;
				for (Reference reference : references) {
					destination.add(reference);
				}
			}
		}

		// Shifts every position so the lowest Y becomes 0, for example Y values -2 and 3 become 0
		// and 5. The shift is skipped when there are no vertices (minimum stays infinite) or the
		// minimum is already 0.
		float minimumY = Float.POSITIVE_INFINITY;
		for (float[] position : positions) {
			minimumY = Math.min(minimumY, position[1]);
		}
		if (Float.isFinite(minimumY) && minimumY != 0.0F) {
			for (float[] position : positions) {
				position[1] -= minimumY;
			}
		}
		int shared = 0;
		for (Reference reference : barkReferences) {
			if (leafReferences.contains(reference)) {
				shared++;
			}
		}
		return new Source(List.copyOf(positions), List.copyOf(faces), Map.copyOf(materials),
				shared, missingNormals);
	}

	/**
	 * Mirrors the renderer: it interns corners into shared vertices, then drops triangles whose
	 * first vertex carries a foliage material name. With materialAware false the key ignores
	 * material, so a vertex keeps the material of whichever face created it first.
	 */
	private static Result buildRendererBark(Source source, boolean materialAware) {
		Map<VertexKey, Integer> interned = new HashMap<>();
		List<Vertex> vertices = new ArrayList<>();
		List<Integer> rawIndices = new ArrayList<>();
		for (Face face : source.faces()) {
			// Material names missing from the .mtl map fall back to index 0, whichever material
			// happens to hold that index.
			int material = source.materials().getOrDefault(face.material(), 0);
			// Fan triangulation around corner 0: a face with n corners gives n-2 triangles, for
			// example a quad 0,1,2,3 gives (0,1,2) and (0,2,3).
			for (int corner = 1; corner + 1 < face.references().length; corner++) {
				appendVertex(source, face.references()[0], material, materialAware,
						interned, vertices, rawIndices);
				appendVertex(source, face.references()[corner], material, materialAware,
						interned, vertices, rawIndices);
				appendVertex(source, face.references()[corner + 1], material, materialAware,
						interned, vertices, rawIndices);
			}
		}
		List<Integer> bark = new ArrayList<>();
		int leafTriangles = 0;
		// The leading "index + 2" bound ignores any trailing indices that do not make up a full
		// triangle.
		for (int index = 0; index + 2 < rawIndices.size(); index += 3) {
			Vertex first = vertices.get(rawIndices.get(index));
			// Only the first corner's material decides the class of the whole triangle.
			boolean leaf = containsFoliageToken(first.material());
			if (leaf) {
				leafTriangles++;
			} else {
				bark.add(rawIndices.get(index));
				bark.add(rawIndices.get(index + 1));
				bark.add(rawIndices.get(index + 2));
			}
		}
		float[] soup = new float[bark.size() * 3];
		int output = 0;
		for (int vertexIndex : bark) {
			float[] position = vertices.get(vertexIndex).position();
			soup[output++] = position[0];
			soup[output++] = position[1];
			soup[output++] = position[2];
		}
		// vertexCount counts all interned vertices, bark and leaf, so it shows how many extra
		// vertices the material-aware key creates.
		return new Result(soup, geometrySignature(soup), bark.size() / 3, leafTriangles, vertices.size());
	}

	private static void appendVertex(Source source,
			Reference reference,
			int materialIndex,
			boolean materialAware,
			Map<VertexKey, Integer> interned,
			List<Vertex> vertices,
			List<Integer> indices) {
		// -1 is used as a shared material slot, so every face that uses the same reference maps to
		// one legacy key.
		int keyMaterial = materialAware ? materialIndex : -1;
		VertexKey key = new VertexKey(reference.position(), reference.uv(),
				reference.normal(), keyMaterial);
		Integer existing = interned.get(key);
		if (existing == null) {
			existing = vertices.size();
			String material = materialName(source.materials(), materialIndex);
			vertices.add(new Vertex(source.positions().get(reference.position()), material));
			interned.put(key, existing);
		}
		indices.add(existing);
	}

	/**
	 * Linear reverse lookup that returns the first name mapped to the index, or an empty string
	 * when no name holds it.
	 */
	private static String materialName(Map<String, Integer> materials, int index) {
		for (Map.Entry<String, Integer> entry : materials.entrySet()) {
			if (entry.getValue().intValue() == index) {
				return entry.getKey();
			}
		}
		return "";
	}

	/** Bark triangle soup built by dropping foliage faces before triangulation. */
	private static float[] buildCollisionBark(Source source) {
		// Skips whole faces flagged as foliage before fanning, the same fan order as the renderer
		// path, so bark soups can be compared float for float.
		List<Float> values = new ArrayList<>();
		for (Face face : source.faces()) {
			if (face.foliage()) {
				continue;
			}
			for (int corner = 1; corner + 1 < face.references().length; corner++) {
				appendPosition(values, source.positions().get(face.references()[0].position()));
				appendPosition(values, source.positions().get(face.references()[corner].position()));
				appendPosition(values, source.positions().get(face.references()[corner + 1].position()));
			}
		}
		float[] result = new float[values.size()];
		for (int index = 0; index < result.length; index++) {
			result[index] = values.get(index).floatValue();
		}
		return result;
	}

	private static void appendPosition(List<Float> output, float[] position) {
		output.add(Float.valueOf(position[0]));
		output.add(Float.valueOf(position[1]));
		output.add(Float.valueOf(position[2]));
	}

	/** FNV-1a over the valid triangles; both signs of zero hash as 0. */
	private static long geometrySignature(float[] triangles) {
		// The seed mixes in the total triangle count. Each valid triangle then adds its index and
		// nine coordinates, and the valid count is hashed last. Skipped degenerate triangles still
		// shift the indices of the ones after them.
		int triangleCount = triangles.length / 9;
		long signature = hashInt(0xcbf29ce484222325L, triangleCount);
		int valid = 0;
		for (int triangle = 0; triangle < triangleCount; triangle++) {
			int offset = triangle * 9;
			if (validTriangle(triangles, offset)) {
				valid++;
				signature = hashInt(signature, triangle);
				for (int coordinate = 0; coordinate < 9; coordinate++) {
					float value = triangles[offset + coordinate];
					// -0.0F == 0.0F is true, so both zeros hash as int 0; any other value hashes
					// by its raw bits.
					signature = hashInt(signature, value == 0.0F ? 0 : Float.floatToRawIntBits(value));
				}
			}
		}
		signature = hashInt(signature, valid);
		// 0 is mapped to 1, so a computed signature is never 0.
		return signature == 0L ? 1L : signature;
	}

	/**
	 * A triangle is valid when all nine floats are finite and the squared length of its edge cross
	 * product, worked out in double, is above 1e-30. Collinear or repeated corners give 0 and are
	 * rejected.
	 */
	private static boolean validTriangle(float[] triangles, int offset) {
		for (int index = 0; index < 9; index++) {
			if (!Float.isFinite(triangles[offset + index])) return false;
		}
		double abx = (double) triangles[offset + 3] - triangles[offset];
		double aby = (double) triangles[offset + 4] - triangles[offset + 1];
		double abz = (double) triangles[offset + 5] - triangles[offset + 2];
		double acx = (double) triangles[offset + 6] - triangles[offset];
		double acy = (double) triangles[offset + 7] - triangles[offset + 1];
		double acz = (double) triangles[offset + 8] - triangles[offset + 2];
		double nx = aby * acz - abz * acy;
		double ny = abz * acx - abx * acz;
		double nz = abx * acy - aby * acx;
		double squared = nx * nx + ny * ny + nz * nz;
		return Double.isFinite(squared) && squared > 1.0E-30D;
	}

	/**
	 * FNV-1a step over the four bytes of value, lowest byte first, with an XOR then a multiply by
	 * the 64-bit prime for each byte.
	 */
	private static long hashInt(long hash, int value) {
		hash ^= value & 255L;
		hash *= 1099511628211L;
		hash ^= (value >>> 8) & 255L;
		hash *= 1099511628211L;
		hash ^= (value >>> 16) & 255L;
		hash *= 1099511628211L;
		hash ^= (value >>> 24) & 255L;
		hash *= 1099511628211L;
		return hash;
	}

	/**
	 * OBJ indices start at 1 and are shifted to 0-based. A limit of -1 keeps empty fields, so
	 * "3//2" gives (2, -1, 1) and a bare "3" gives (2, -1, -1).
	 */
	private static Reference reference(String token) {
		String[] fields = token.split("/", -1);
		int position = Integer.parseInt(fields[0]) - 1;
		int uv = fields.length > 1 && !fields[1].isEmpty() ? Integer.parseInt(fields[1]) - 1 : -1;
		int normal = fields.length > 2 && !fields[2].isEmpty() ? Integer.parseInt(fields[2]) - 1 : -1;
		return new Reference(position, uv, normal);
	}

	/**
	 * Substring match on lower-cased text, so any name containing "leaf", "needle" and so on
	 * counts, for example "SpruceLeaf" or "leaf_bark".
	 */
	private static boolean containsFoliageToken(String value) {
		String normalized = value.toLowerCase(Locale.ROOT);
		return normalized.contains("leaf") || normalized.contains("leaves")
				|| normalized.contains("foliage") || normalized.contains("canopy")
				|| normalized.contains("needle") || normalized.contains("frond");
	}

	/**
	 * Reads through the class loader, so the path has no leading slash; the whole resource is read
	 * as UTF-8 before the reader closes.
	 */
	private static List<String> readLines(String resource) throws IOException {
		InputStream stream = ObjTreeMaterialTopologySelfTest.class.getClassLoader().getResourceAsStream(resource);
		if (stream == null) {
			throw new IOException("Missing test resource " + resource);
		}
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream,
				StandardCharsets.UTF_8))) {
			return reader.lines().toList();
		}
	}

	/**
	 * Compares raw bits, so 0.0 and -0.0 differ here even though the signature hashes them alike.
	 */
	private static boolean equalBits(float[] first, float[] second) {
		if (first.length != second.length) return false;
		for (int index = 0; index < first.length; index++) {
			if (Float.floatToRawIntBits(first[index]) != Float.floatToRawIntBits(second[index])) {
				return false;
			}
		}
		return true;
	}

	private static String hex(long value) {
		return String.format(Locale.ROOT, "%016x", value);
	}

	private static void require(boolean condition, String message) {
		checks++;
		if (!condition) {
			throw new AssertionError(message);
		}
	}

	/**
	 * 0-based indices into the position, uv and normal lists, with -1 for an absent uv or normal;
	 * record equality makes it usable as a set element.
	 */
	private record Reference(int position, int uv, int normal) {
	}

	private record Face(Reference[] references, String material, boolean foliage) {
	}

	/**
	 * Local copy of the interning key; material is -1 in legacy mode.
	 */
	private record VertexKey(int position, int uv, int normal, int material) {
	}

	private record Vertex(float[] position, String material) {
	}

	/**
	 * Holds the parsed model with positions already shifted to a floor of 0. The two counters are
	 * diagnostics checked or printed by main.
	 */
	private record Source(List<float[]> positions,
						  List<Face> faces,
						  Map<String, Integer> materials,
						  int sharedBarkLeafReferences,
						  int missingNormalReferences) {
	}

	private record Result(float[] barkSoup,
						  long signature,
						  int barkTriangles,
						  int leafTriangles,
						  int vertexCount) {
	}
}
