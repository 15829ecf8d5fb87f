/*
 * Turns bundled blockstate and model JSON into collision shapes by sampling OBJ meshes onto an
 * 8x8x8 occupancy grid over the unit block. bake reads a block's variants and resolves each model
 * through the shared MODELS cache. The cache loads every OBJ the model or its composite children
 * name, rasterizes their triangles into one grid and fills enclosed interiors layer by layer.
 * toShape then merges filled cells into boxes, rotates each by the variant's x and y quarter turns
 * and unions them. A VariantShape also carries a SingleObjDescriptor when the variant is a single
 * object and its model resolves to exactly one untransformed OBJ.
 */
package net.mcreator.vrrwtreesandlandscape.world.shape;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ObjBlockShapeBaker {
	private static final Logger LOGGER = LoggerFactory.getLogger("VRRW-ObjBlockShape");
	/** Cells per block edge of the occupancy grid. */
	private static final int RESOLUTION = 8;
	/**
	 * Half-width around each sampled point, in block units, so a point near a cell boundary marks
	 * both cells; e.g. px=0.124 spans 0.094..0.154, giving cells floor(0.752)=0 to floor(1.232)=1.
	 */
	private static final float SKIN = 0.03f;
	/**
	 * Shared by every bake call; computeIfAbsent samples each model id once, and failed models are
	 * cached as NO_MODEL too, so they are not retried.
	 */
	private static final ConcurrentMap<ResourceLocation, ModelData> MODELS = new ConcurrentHashMap<>();
	private static final boolean[] NO_GEOMETRY = new boolean[0];
	/**
	 * Sentinel for a model with no OBJ or no sampled cell; bake skips a variant by testing its
	 * zero-length occupancy.
	 */
	private static final ModelData NO_MODEL = new ModelData(NO_GEOMETRY, null);

	private ObjBlockShapeBaker() {
	}

	/**
	 * Reads /assets/<namespace>/blockstates/<path>.json from the classpath; only the "variants"
	 * form is handled, so a blockstate without it gives an empty list.
	 */
	public static List<VariantShape> bake(ResourceLocation blockId) {
		JsonObject blockstate = readJson("/assets/" + blockId.getNamespace() + "/blockstates/"
				+ blockId.getPath() + ".json");
		if (blockstate == null || !blockstate.has("variants")) {
			return List.of();
		}
		List<VariantShape> result = new ArrayList<>();
		for (Map.Entry<String, JsonElement> entry : blockstate.getAsJsonObject("variants").entrySet()) {
			// For a weighted array only the first entry's model and rotations are used.
			JsonObject variant = firstVariant(entry.getValue());
			if (variant == null || !variant.has("model")) {
				continue;
			}
			ModelData model = modelData(ResourceLocation.parse(variant.get("model").getAsString()));
			if (model.occupancy.length == 0) {
				continue;
			}
			int rotationX = intValue(variant, "x");
			int rotationY = intValue(variant, "y");
			VoxelShape shape = toShape(model.occupancy, rotationX, rotationY);
			// Variants whose merged shape is empty are dropped, so the list can be shorter than
			// the blockstate's variant map.
			if (!shape.isEmpty()) {
				// The descriptor needs the variant value to be one object, not an array, so random
				// variants never get one even when their first entry is a single OBJ.
				SingleObjDescriptor exact = entry.getValue().isJsonObject() && model.singleObj != null
						? new SingleObjDescriptor(model.singleObj.toString(), rotationX, rotationY)
						: null;
				result.add(new VariantShape(parsePredicate(entry.getKey()), shape, exact));
			}
		}
		return List.copyOf(result);
	}

	/**
	 * Immutable state -> shape entry. The descriptor is present only for a non-random variant whose
	 * model resolves to exactly one OBJ; it carries the blockstate rotations rather than baked vertices.
	 */
	public record VariantShape(Map<String, String> predicate, VoxelShape shape,
			@Nullable SingleObjDescriptor singleObj) {

		@Nullable
		public SingleObjDescriptor singleObj() {
			return singleObj;
		}
	}

	/**
	 * The key is the OBJ resource location string; both rotations are the blockstate degrees as
	 * written, e.g. 270, not reduced to quarter turns.
	 */
	public record SingleObjDescriptor(String concreteObjResourceKey, float rotationXDegrees,
			float rotationYDegrees) {
	}

	private static ModelData modelData(ResourceLocation modelId) {
		return MODELS.computeIfAbsent(modelId, ObjBlockShapeBaker::sampleModel);
	}

	/**
	 * All OBJs of the model are drawn into one grid, so composite children overlap into a single
	 * occupancy; their raw vertex coordinates are taken as block units, without any child
	 * transform applied.
	 */
	private static ModelData sampleModel(ResourceLocation modelId) {
		JsonObject model = readJson("/assets/" + modelId.getNamespace() + "/models/"
				+ modelId.getPath() + ".json");
		if (model == null) {
			return NO_MODEL;
		}
		List<ResourceLocation> objects = new ArrayList<>();
		collectObjModels(model, objects);
		if (objects.isEmpty()) {
			return NO_MODEL;
		}
		boolean[] grid = new boolean[RESOLUTION * RESOLUTION * RESOLUTION];
		int filled = 0;
		for (ResourceLocation object : objects) {
			filled += sampleObj(object, grid);
		}
		// filled counts only newly set cells, so zero means no triangle sample landed within the
		// unit cube and its skin.
		if (filled == 0) {
			return NO_MODEL;
		}
		// Filling runs after every child is drawn, so a cavity closed off by two different
		// children still counts as enclosed.
		fillEnclosedVolume(grid);
		return new ModelData(grid, singleObjResource(model));
	}

	/** Only a bare parent OBJ, or a composite with one and only one child OBJ, has an exact mesh. */
	@Nullable
	static ResourceLocation singleObjResource(JsonObject model) {
		// These checks run again at each level of recursion, so elements or a transform key
		// anywhere on the path to the OBJ reject the model; a node with no loader falls through to
		// the children check.
		if (model == null || hasElementGeometry(model) || hasChildTransform(model)) {
			return null;
		}
		if (model.has("loader")) {
			String loader = model.get("loader").getAsString();
			if ("neoforge:obj".equals(loader) || "forge:obj".equals(loader)) {
				// An OBJ node that also has children is rejected instead of picking one of them.
				if (!model.has("model") || model.has("children")) {
					return null;
				}
				// A malformed path gives null instead of letting the parse exception escape.
				try {
					return ResourceLocation.parse(model.get("model").getAsString());
				} catch (RuntimeException malformed) {
					return null;
				}
			}
			if (!"neoforge:composite".equals(loader) && !"forge:composite".equals(loader)) {
				return null;
			}
		}
		if (!model.has("children") || !model.get("children").isJsonObject()) {
			return null;
		}
		JsonObject children = model.getAsJsonObject("children");
		if (children.size() != 1) {
			return null;
		}
		JsonElement only = children.entrySet().iterator().next().getValue();
		// A single child may itself be a one-child composite, which unwraps recursively.
		return only.isJsonObject() ? singleObjResource(only.getAsJsonObject()) : null;
	}

	private static boolean hasElementGeometry(JsonObject model) {
		return model.has("elements") && model.get("elements").isJsonArray()
				&& !model.getAsJsonArray("elements").isEmpty();
	}

	/**
	 * Only the presence of a key counts, so even "scale":[1,1,1] rejects the model.
	 */
	private static boolean hasChildTransform(JsonObject model) {
		return model.has("transform") || model.has("translation") || model.has("rotation")
				|| model.has("scale");
	}

	/** Fill cells not reachable from the border in each horizontal layer, so hollow props become solid. */
	private static void fillEnclosedVolume(boolean[] grid) {
		// A 4-way flood fill in each x/z layer starts from every empty border cell; empty cells it
		// cannot reach are marked filled. The queue needs only 64 slots because a cell is marked
		// reachable before it is queued, so none is queued twice. E.g. a filled ring at x,z 2..5
		// leaves cells 3..4 unreachable, and they become solid. Layers are independent, so a tube
		// open only at top and bottom is filled too.
		boolean[] reachable = new boolean[RESOLUTION * RESOLUTION];
		int[] queue = new int[RESOLUTION * RESOLUTION];
		for (int y = 0; y < RESOLUTION; y++) {
			Arrays.fill(reachable, false);
			int head = 0;
			int tail = 0;
			for (int z = 0; z < RESOLUTION; z++) {
				for (int x = 0; x < RESOLUTION; x++) {
					boolean border = x == 0 || z == 0 || x == RESOLUTION - 1 || z == RESOLUTION - 1;
					if (border && !grid[index(x, y, z)]) {
						int flat = z * RESOLUTION + x;
						if (!reachable[flat]) {
							reachable[flat] = true;
							queue[tail++] = flat;
						}
					}
				}
			}
			while (head < tail) {
				int flat = queue[head++];
				int x = flat % RESOLUTION;
				int z = flat / RESOLUTION;
				for (int side = 0; side < 4; side++) {
					int nx = x + (side == 0 ? 1 : side == 1 ? -1 : 0);
					int nz = z + (side == 2 ? 1 : side == 3 ? -1 : 0);
					if (nx < 0 || nz < 0 || nx >= RESOLUTION || nz >= RESOLUTION) {
						continue;
					}
					int neighbour = nz * RESOLUTION + nx;
					if (!reachable[neighbour] && !grid[index(nx, y, nz)]) {
						reachable[neighbour] = true;
						queue[tail++] = neighbour;
					}
				}
			}
			for (int z = 0; z < RESOLUTION; z++) {
				for (int x = 0; x < RESOLUTION; x++) {
					if (!reachable[z * RESOLUTION + x]) {
						grid[index(x, y, z)] = true;
					}
				}
			}
		}
	}

	/**
	 * Walks depth-first in JSON object order; an OBJ node's own children are visited as well.
	 */
	private static void collectObjModels(JsonObject model, List<ResourceLocation> target) {
		if (isObjLoader(model) && model.has("model")) {
			target.add(ResourceLocation.parse(model.get("model").getAsString()));
		}
		if (!model.has("children") || !model.get("children").isJsonObject()) {
			return;
		}
		for (Map.Entry<String, JsonElement> child : model.getAsJsonObject("children").entrySet()) {
			if (child.getValue().isJsonObject()) {
				collectObjModels(child.getValue().getAsJsonObject(), target);
			}
		}
	}

	private static boolean isObjLoader(JsonObject model) {
		if (!model.has("loader")) {
			return false;
		}
		String loader = model.get("loader").getAsString();
		return "neoforge:obj".equals(loader) || "forge:obj".equals(loader);
	}

	/**
	 * The OBJ path is /assets/<namespace>/<path> with the path as given, extension included,
	 * unlike the JSON readers that append .json. Only "v" and "f" lines are read. Faces are
	 * fan-triangulated from their first corner, e.g. "f 1 2 3 4" gives (1,2,3) and (1,3,4).
	 */
	private static int sampleObj(ResourceLocation objId, boolean[] grid) {
		List<float[]> positions = new ArrayList<>();
		List<int[]> triangles = new ArrayList<>();
		try (InputStream stream = ObjBlockShapeBaker.class.getResourceAsStream(
				"/assets/" + objId.getNamespace() + "/" + objId.getPath())) {
			if (stream == null) {
				return 0;
			}
			try (BufferedReader reader = new BufferedReader(
					new InputStreamReader(stream, StandardCharsets.UTF_8))) {
				String line;
				while ((line = reader.readLine()) != null) {
					line = line.trim();
					if (line.startsWith("v ")) {
						String[] parts = line.split("\\s+");
						if (parts.length >= 4) {
							positions.add(new float[] {
									Float.parseFloat(parts[1]),
									Float.parseFloat(parts[2]),
									Float.parseFloat(parts[3])
							});
						}
					} else if (line.startsWith("f ")) {
						String[] parts = line.split("\\s+");
						if (parts.length < 4) {
							continue;
						}
						// Indices resolve against the vertex count when the face is read, so a
						// negative reference counts back from vertices seen so far.
						int first = vertexIndex(parts[1], positions.size());
						for (int corner = 2; corner + 1 < parts.length; corner++) {
							triangles.add(new int[] {
									first,
									vertexIndex(parts[corner], positions.size()),
									vertexIndex(parts[corner + 1], positions.size())
							});
						}
					}
				}
			}
		} catch (IOException | RuntimeException e) {
			LOGGER.warn("Could not bake block shape from bundled {}", objId, e);
			return 0;
		}
		int marked = 0;
		for (int[] triangle : triangles) {
			// Skips out-of-range corners, e.g. -1 from an empty reference or an index past the
			// last vertex.
			if (!validTriangle(triangle, positions.size())) {
				continue;
			}
			marked += rasterize(grid, positions.get(triangle[0]), positions.get(triangle[1]),
					positions.get(triangle[2]));
		}
		return marked;
	}

	private static boolean validTriangle(int[] triangle, int vertexCount) {
		for (int index : triangle) {
			if (index < 0 || index >= vertexCount) {
				return false;
			}
		}
		return true;
	}

	/** Samples the triangle on a barycentric lattice and marks every cell it touches. */
	private static int rasterize(boolean[] grid, float[] a, float[] b, float[] c) {
		float longest = Math.max(distance(a, b), Math.max(distance(b, c), distance(c, a)));
		// About two samples per cell along the longest edge, clamped to 1..64 divisions; e.g. a
		// longest edge of 0.5 gives ceil(8.0)=8 divisions and (9*10)/2=45 lattice points.
		int divisions = Math.max(1, Math.min(64, (int) Math.ceil(longest * RESOLUTION * 2.0f)));
		int marked = 0;
		for (int i = 0; i <= divisions; i++) {
			float u = i / (float) divisions;
			for (int j = 0; j <= divisions - i; j++) {
				float v = j / (float) divisions;
				float w = 1.0f - u - v;
				marked += mark(grid, a[0] * w + b[0] * u + c[0] * v,
						a[1] * w + b[1] * u + c[1] * v,
						a[2] * w + b[2] * u + c[2] * v);
			}
		}
		return marked;
	}

	private static int mark(boolean[] grid, float px, float py, float pz) {
		// Non-finite coordinates, e.g. from NaN vertices, are skipped.
		if (!Float.isFinite(px) || !Float.isFinite(py) || !Float.isFinite(pz)) {
			return 0;
		}
		int minX = cellIndex(px - SKIN);
		int maxX = cellIndex(px + SKIN);
		int minY = cellIndex(py - SKIN);
		int maxY = cellIndex(py + SKIN);
		int minZ = cellIndex(pz - SKIN);
		int maxZ = cellIndex(pz + SKIN);
		// Points beyond the cube plus skin are dropped; otherwise cellIndex's clamping would pile
		// them onto the edge cells.
		if (px + SKIN < 0 || px - SKIN > 1 || py + SKIN < 0 || py - SKIN > 1
				|| pz + SKIN < 0 || pz - SKIN > 1) {
			return 0;
		}
		int marked = 0;
		for (int y = minY; y <= maxY; y++) {
			for (int z = minZ; z <= maxZ; z++) {
				for (int x = minX; x <= maxX; x++) {
					int index = index(x, y, z);
					if (!grid[index]) {
						grid[index] = true;
						marked++;
					}
				}
			}
		}
		return marked;
	}

	private static int cellIndex(float value) {
		// Clamps to 0..7, so 1.0 exactly maps to cell 7, not out of range.
		return Math.max(0, Math.min(RESOLUTION - 1, (int) Math.floor(value * RESOLUTION)));
	}

	private static int index(int x, int y, int z) {
		// y-major, then z, then x, so one layer's cell (x,z) is at offset z*8+x, the same flat
		// index fillEnclosedVolume uses.
		return (y * RESOLUTION + z) * RESOLUTION + x;
	}

	/** Greedily merges filled cells into boxes and unions them after rotation. */
	private static VoxelShape toShape(boolean[] source, int rotationX, int rotationY) {
		// Cloned because the source is the cached occupancy shared by every variant using this
		// model, and merging clears cells. Each box grows along x, then by whole rows along z,
		// then by whole slabs along y; e.g. a full grid becomes one 0..1 box.
		boolean[] grid = source.clone();
		VoxelShape shape = Shapes.empty();
		double step = 1.0 / RESOLUTION;
		for (int y = 0; y < RESOLUTION; y++) {
			for (int z = 0; z < RESOLUTION; z++) {
				for (int x = 0; x < RESOLUTION; x++) {
					if (!grid[index(x, y, z)]) {
						continue;
					}
					int endX = x;
					while (endX + 1 < RESOLUTION && grid[index(endX + 1, y, z)]) {
						endX++;
					}
					int endZ = z;
					while (endZ + 1 < RESOLUTION && rowFilled(grid, x, endX, y, endZ + 1)) {
						endZ++;
					}
					int endY = y;
					while (endY + 1 < RESOLUTION && slabFilled(grid, x, endX, endY + 1, z, endZ)) {
						endY++;
					}
					for (int clearedY = y; clearedY <= endY; clearedY++) {
						for (int clearedZ = z; clearedZ <= endZ; clearedZ++) {
							for (int clearedX = x; clearedX <= endX; clearedX++) {
								grid[index(clearedX, clearedY, clearedZ)] = false;
							}
						}
					}
					// Each box is rotated before the union, so the rotation never has to touch the
					// grid.
					shape = Shapes.or(shape, rotate(x * step, y * step, z * step,
							(endX + 1) * step, (endY + 1) * step, (endZ + 1) * step,
							rotationX, rotationY));
				}
			}
		}
		return shape.optimize();
	}

	private static boolean rowFilled(boolean[] grid, int fromX, int toX, int y, int z) {
		for (int x = fromX; x <= toX; x++) {
			if (!grid[index(x, y, z)]) {
				return false;
			}
		}
		return true;
	}

	private static boolean slabFilled(boolean[] grid, int fromX, int toX, int y,
			int fromZ, int toZ) {
		for (int z = fromZ; z <= toZ; z++) {
			if (!rowFilled(grid, fromX, toX, y, z)) {
				return false;
			}
		}
		return true;
	}

	private static VoxelShape rotate(double x0, double y0, double z0, double x1,
			double y1, double z1, int rotationX, int rotationY) {
		double[] box = {x0, y0, z0, x1, y1, z1};
		// One X turn maps (x,y,z) to (x,z,1-y) about the block centre, and one Y turn maps it to
		// (1-z,y,x); X turns are applied first. floorMod makes -90 three turns, and integer
		// division truncates, so 135 gives one turn.
		for (int turn = Math.floorMod(rotationX / 90, 4); turn > 0; turn--) {
			box = new double[] {box[0], box[2], 1.0 - box[4], box[3], box[5], 1.0 - box[1]};
		}
		for (int turn = Math.floorMod(rotationY / 90, 4); turn > 0; turn--) {
			box = new double[] {1.0 - box[5], box[1], box[0], 1.0 - box[2], box[4], box[3]};
		}
		return Shapes.box(box[0], box[1], box[2], box[3], box[4], box[5]);
	}

	/**
	 * E.g. "facing=east,half=top" gives facing and half entries; parts with no '=' or an empty
	 * name are skipped, and a blank key gives an empty map.
	 */
	private static Map<String, String> parsePredicate(String variantKey) {
		if (variantKey == null || variantKey.isBlank()) {
			return Map.of();
		}
		Map<String, String> predicate = new LinkedHashMap<>();
		for (String part : variantKey.split(",")) {
			int equals = part.indexOf('=');
			if (equals > 0) {
				predicate.put(part.substring(0, equals).trim(),
						part.substring(equals + 1).trim());
			}
		}
		return Map.copyOf(predicate);
	}

	@Nullable
	private static JsonObject firstVariant(JsonElement value) {
		if (value.isJsonObject()) {
			return value.getAsJsonObject();
		}
		if (value.isJsonArray()) {
			JsonArray array = value.getAsJsonArray();
			if (!array.isEmpty() && array.get(0).isJsonObject()) {
				return array.get(0).getAsJsonObject();
			}
		}
		return null;
	}

	private static int intValue(JsonObject object, String key) {
		// A missing rotation counts as 0.
		return object.has(key) ? object.get(key).getAsInt() : 0;
	}

	@Nullable
	private static JsonObject readJson(String resourcePath) {
		try (InputStream stream = ObjBlockShapeBaker.class.getResourceAsStream(resourcePath)) {
			if (stream == null) {
				return null;
			}
			try (BufferedReader reader =
					new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
				JsonElement parsed = JsonParser.parseReader(reader);
				return parsed != null && parsed.isJsonObject() ? parsed.getAsJsonObject() : null;
			}
		} catch (IOException | RuntimeException e) {
			LOGGER.warn("Could not read bundled model json {}", resourcePath, e);
			return null;
		}
	}

	/**
	 * Reads only the vertex part of a face corner; e.g. "5/2/1" gives 4, "-1" with 10 vertices
	 * gives 9, and "/2" gives -1, which validTriangle rejects. A non-numeric part throws, which
	 * sampleObj catches.
	 */
	private static int vertexIndex(String reference, int count) {
		int slash = reference.indexOf('/');
		String raw = slash >= 0 ? reference.substring(0, slash) : reference;
		if (raw.isEmpty()) {
			return -1;
		}
		int parsed = Integer.parseInt(raw);
		return parsed < 0 ? count + parsed : parsed - 1;
	}

	private static float distance(float[] a, float[] b) {
		float dx = a[0] - b[0];
		float dy = a[1] - b[1];
		float dz = a[2] - b[2];
		return (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
	}

	/**
	 * The occupancy array is shared through the cache and must not be changed in place; toShape
	 * works on a copy.
	 */
	private record ModelData(boolean[] occupancy, @Nullable ResourceLocation singleObj) {

		@Nullable
		public ResourceLocation singleObj() {
			return singleObj;
		}
	}
}
