/*
 * Bakes bark collision cells from bundled OBJ meshes. The wood type selects a list of file names,
 * falling back to oak's list for unmapped types, and the variant picks one entry by floorMod. Each
 * file is parsed at most once and its immutable result is cached under the file name, so woods
 * that map to the same file share it. Parsing shifts the mesh so its lowest vertex sits at y 0 and
 * x and z move by 0.5, skips faces under foliage-like materials, fan-triangulates the rest and
 * samples every triangle into fixed-radius points.
 */
package net.mcreator.vrrwtreesandlandscape.world.tree;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class ObjTreeCollisionBaker {
	private static final Logger LOGGER = LoggerFactory.getLogger("VRRW-TreeCollision");
	private static final String RESOURCE_ROOT = "/assets/vrrw_trees_and_landscape/models/block/";
	private static final Map<TreeWoodType, String[]> FILES = Map.of(
			TreeWoodType.OAK, new String[] {"oaktree1", "oaktree2"},
			TreeWoodType.BIRCH, new String[] {"birchtree1"}, TreeWoodType.SPRUCE, new String[] {"sprucetree1"},
			TreeWoodType.JUNGLE, new String[] {"jungletree"}, TreeWoodType.DARK_OAK, new String[] {"darkoaktree"},
			TreeWoodType.ACACIA, new String[] {"acacciatree"}, TreeWoodType.CHERRY, new String[] {"oaktree1"},
			TreeWoodType.MANGROVE, new String[] {"jungletree"});
	private static final ConcurrentMap<String, List<TreeCollisionGeometry.Cell>> FILE_BAKES = new ConcurrentHashMap<>();
	/**
	 * Equals the length of the longest candidate list, which is OAK's.
	 */
	static final int MAX_FILES_PER_WOOD = 2;

	private ObjTreeCollisionBaker() {
	}

	static int fileIndex(TreeWoodType woodType, int variantId) {
		String[] candidates = FILES.getOrDefault(woodType, FILES.get(TreeWoodType.OAK));
		// e.g. oak with variant 3 gives index 1, and birch gives index 0 for any variant.
		return Math.floorMod(variantId, candidates.length);
	}

	static String fileName(TreeWoodType woodType, int variantId) {
		String[] candidates = FILES.getOrDefault(woodType, FILES.get(TreeWoodType.OAK));
		return candidates[Math.floorMod(variantId, candidates.length)];
	}

	static List<TreeCollisionGeometry.Cell> bake(TreeWoodType woodType, int variantId) {
		// computeIfAbsent runs the parse once per file name even under concurrent calls, and a
		// failed parse is cached as an empty list, so it is not retried.
		return FILE_BAKES.computeIfAbsent(fileName(woodType, variantId), ObjTreeCollisionBaker::parseCached);
	}

	private static List<TreeCollisionGeometry.Cell> parseCached(String file) {
		try {
			// The copy is immutable, so callers sharing the cached list cannot change it.
			return List.copyOf(parse(file));
		} catch (IOException | RuntimeException failure) {
			// A missing or malformed mesh yields no collision cells instead of an error
			LOGGER.error("Could not bake bark collision from bundled {}.obj", file, failure);
			return List.of();
		}
	}

	/**
	 * Reads all lines first because the lowest y over every vertex must be known before any face
	 * can be grounded.
	 */
	private static List<TreeCollisionGeometry.Cell> parse(String file) throws IOException {
		List<String> lines = new ArrayList<>();
		List<Vec3> positions = new ArrayList<>();
		try (InputStream stream = ObjTreeCollisionBaker.class.getResourceAsStream(RESOURCE_ROOT + file + ".obj")) {
			if (stream == null)
				throw new IOException("missing bundled OBJ " + file);
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
				String line;
				while ((line = reader.readLine()) != null) {
					String trimmed = line.trim();
					lines.add(trimmed);
					if (!trimmed.startsWith("v "))
						continue;
					String[] values = trimmed.split("\\s+");
					if (values.length < 4)
						continue;
					positions.add(new Vec3(Float.parseFloat(values[1]), Float.parseFloat(values[2]), Float.parseFloat(values[3])));
				}
			}
		}
		if (positions.isEmpty())
			return List.of();
		float minY = Float.POSITIVE_INFINITY;
		for (Vec3 point : positions)
			minY = Math.min(minY, point.y);
		TreeCollisionGeometry.Accumulator cells = new TreeCollisionGeometry.Accumulator();
		// Starts with no material, so faces that appear before any usemtl line are treated as
		// bark.
		String material = "";
		for (String line : lines) {
			if (line.startsWith("usemtl ")) {
				material = line.substring(7).trim().toLowerCase(Locale.ROOT);
				continue;
			}
			if (!line.startsWith("f ") || isLeaves(material))
				continue;
			String[] refs = line.split("\\s+");
			if (refs.length < 4)
				continue;
			// Fan-triangulate the polygon face around its first vertex
			int first = parseVertexIndex(refs[1], positions.size());
			// A quad a b c d becomes the triangles (a, b, c) and (a, c, d).
			for (int corner = 2; corner + 1 < refs.length; corner++) {
				int second = parseVertexIndex(refs[corner], positions.size());
				int third = parseVertexIndex(refs[corner + 1], positions.size());
				// Triangles with indices outside the vertex list are dropped instead of failing
				// the whole file.
				if (first < 0 || second < 0 || third < 0
						|| first >= positions.size() || second >= positions.size() || third >= positions.size())
					continue;
				sampleTriangle(cells, positions.get(first).grounded(minY), positions.get(second).grounded(minY),
						positions.get(third).grounded(minY));
			}
		}
		return cells.freeze();
	}

	private static void sampleTriangle(TreeCollisionGeometry.Accumulator target, Vec3 a, Vec3 b, Vec3 c) {
		float longest = Math.max(a.distance(b), Math.max(b.distance(c), c.distance(a)));
		// Aims for about four divisions per block of the longest edge, clamped to 1 through 48; a
		// longest edge of 1.2 gives 5 divisions and (5+1)(5+2)/2 = 21 points.
		int divisions = Math.max(1, Math.min(48, (int) Math.ceil(longest * 4.0F)));
		float skin = 0.045F;
		for (int row = 0; row <= divisions; row++) {
			float u = (float) row / divisions;
			int rowDivisions = divisions - row;
			// Restricting the column to divisions - row keeps the barycentric weight w
			// non-negative, so every point lies on the triangle.
			for (int column = 0; column <= rowDivisions; column++) {
				float v = (float) column / divisions;
				float w = 1.0F - u - v;
				target.addPoint(
						a.x * w + b.x * u + c.x * v,
						a.y * w + b.y * u + c.y * v,
						a.z * w + b.z * u + c.z * v,
						skin);
			}
		}
	}

	/**
	 * Keeps only the position index before any slash; positive OBJ indices are 1-based, so 7
	 * becomes 6, and negative ones count from the end, so -1 with 10 vertices becomes 9. A
	 * non-numeric index throws, and parseCached then caches the file as empty.
	 */
	private static int parseVertexIndex(String reference, int count) {
		int slash = reference.indexOf('/');
		String raw = slash >= 0 ? reference.substring(0, slash) : reference;
		if (raw.isEmpty())
			return -1;
		int parsed = Integer.parseInt(raw);
		return parsed < 0 ? count + parsed : parsed - 1;
	}

	private static boolean isLeaves(String material) {
		// Matches by substring, so any material name containing one of these words is treated as
		// foliage.
		return material.contains("leaf") || material.contains("leaves") || material.contains("foliage")
				|| material.contains("needle") || material.contains("frond") || material.contains("blossom")
				|| material.contains("flower");
	}

	private record Vec3(float x, float y, float z) {
		Vec3 grounded(float minY) {
			// Matches the offset applied to the Bezier trunk base at x and z 0.5.
			return new Vec3(x + 0.5F, y - minY, z + 0.5F);
		}

		float distance(Vec3 other) {
			float dx = x - other.x;
			float dy = y - other.y;
			float dz = z - other.z;
			return (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
		}
	}
}
