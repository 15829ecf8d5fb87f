package net.mcreator.vrrwtreesandlandscape.client.instancing.render;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

import org.lwjgl.system.MemoryUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static org.lwjgl.opengl.GL33C.*;

// =========================
//  OBJ Loader (pos,uv,normal)
// =========================

public final class ObjMesh {

	public final int vao, vbo, ibo;
	public final int indexCount; // =elements for GL draw
	public final int indexType; // GL_UNSIGNED_SHORT or GL_UNSIGNED_INT

	// CPU-side mesh data
	// CPU-only meshes are packed: [x,y,z,u,v,nx,ny,nz,materialIdx, ...]; GPU meshes: [x,y,z,u,v,nx,ny,nz, ...]
	public final float[] rawVertices; // packed vertex data
	public final int[] rawIndices; // triangle indices
	public final int vertexCount; // number of vertices (rawVertices.length / 9 for CPU-only, / 8 for GPU meshes)
	public final boolean hasGpuResources; // true if VAO/VBO/IBO are valid

	// Material support: per-vertex material index
	public final Map<String, ResourceLocation> materialTextures; // material name -> texture
	public final List<String> materialNames; // index -> material name mapping

	private ObjMesh(int vao, int vbo, int ibo, int count, int indexType, float[] rawVertices, int[] rawIndices, boolean hasGpu, Map<String, ResourceLocation> materialTextures, List<String> materialNames) {
		this.vao = vao;
		this.vbo = vbo;
		this.ibo = ibo;
		this.indexCount = count;
		this.indexType = indexType;
		this.rawVertices = rawVertices;
		this.rawIndices = rawIndices;
		// The stride is 9 floats when a material slot is present and 8 for GPU meshes. A mesh from
		// newFromGL has no raw data, so the count is 0.
		this.vertexCount = rawVertices != null ? rawVertices.length / (hasGpu ? 8 : 9) : 0; // 9 floats per vertex (8 for GPU meshes)
		this.hasGpuResources = hasGpu;
		this.materialTextures = materialTextures != null ? materialTextures : new HashMap<>();
		this.materialNames = materialNames != null ? materialNames : new ArrayList<>();
	}

	/**
	 * Create ObjMesh from GPU resources (for normal rendering path)
	 */
	public static ObjMesh newFromGL(int vao, int vbo, int ibo, int count, int indexType) {
		return new ObjMesh(vao, vbo, ibo, count, indexType, null, null, true, null, null);
	}

	/**
	 * Create CPU-only ObjMesh
	 */
	public static ObjMesh newCpuOnly(float[] vertices, int[] indices) {
		// CPU-only meshes own no GL objects. Index type 0 marks that no GL draw type applies.
		return new ObjMesh(0, 0, 0, indices.length, 0, vertices, indices, false, null, null);
	}

	/**
	 * Create CPU-only ObjMesh with material data
	 */
	public static ObjMesh newCpuOnlyWithMaterials(float[] vertices, int[] indices, Map<String, ResourceLocation> materialTextures, List<String> materialNames) {
		return new ObjMesh(0, 0, 0, indices.length, 0, vertices, indices, false, materialTextures, materialNames);
	}

	/**
	 * Get texture ResourceLocation for a given material index
	 * @return ResourceLocation or null if material not found
	 */
	public ResourceLocation getTextureForMaterial(int materialIndex) {
		// Out-of-range indices, including every index when no MTL was parsed, give null.
		if (materialIndex < 0 || materialIndex >= materialNames.size())
			return null;
		String materialName = materialNames.get(materialIndex);
		return materialTextures.get(materialName);
	}

	/**
	 * Get material index from packed vertex data (extracts materialIdx from vertex attributes)
	 * Vertex format: [x,y,z, u,v, nx,ny,nz, materialIdx]
	 */
	public int getMaterialIndexFromVertex(int vertexIndex) {
		// GPU meshes have no material slot, so they always report 0.
		if (rawVertices == null || vertexIndex < 0 || hasGpuResources)
			return 0;
		// For example, vertex 2 reads offset 2*9+8 = 26.
		int materialIdxOffset = vertexIndex * 9 + 8; // 8 values before materialIdx
		if (materialIdxOffset >= rawVertices.length)
			return 0;
		// The index is stored as a float. Small integers round-trip exactly.
		return (int) rawVertices[materialIdxOffset];
	}

	// ---------- Loader ----------
	private static final Logger LOGGER = LoggerFactory.getLogger("ObjMesh");

	// Avoid log-spam
	private static final Set<ResourceLocation> LOGGED_MISSING = ConcurrentHashMap.newKeySet();

	/**
	 * CPU-only loader.
	 * Does NOT create GPU resources (VAO/VBO/IBO).
	 * Includes per-vertex material indices for multi-material rendering.
	 *
	 * Vertex format: [x,y,z, u,v, nx,ny,nz, materialIdx] (9 floats per vertex)
	 */
	public static ObjMesh loadCpuOnly(ResourceLocation loc) {
		try {
			var rm = Minecraft.getInstance().getResourceManager();
			var opt = rm.getResource(loc);
			if (opt.isEmpty()) {
				// This set is shared with the failure logs in both loaders, so each location is
				// logged at most once, whichever problem comes first.
				if (LOGGED_MISSING.add(loc))
					LOGGER.warn("[ObjMesh] Resource not found: {}", loc);
				return null;
			}

			// First pass: Read the OBJ file
			var res = opt.get();
			List<float[]> positions = new ArrayList<>(), uvs = new ArrayList<>(), norms = new ArrayList<>();
			List<Float> vertex = new ArrayList<>(); // Output: [x,y,z, u,v, nx,ny,nz, materialIdx]
			List<Integer> indices = new ArrayList<>();

			// Material support
			Map<String, ResourceLocation> materialTextures = new HashMap<>();
			List<String> materialNames = new ArrayList<>();
			Map<String, Integer> materialIndices = new HashMap<>(); // name -> index
			String mtlFileName = null;
			String currentMaterial = null;
			int currentMaterialIdx = 0;

			// The key includes the material, so one corner used under two materials becomes two
			// vertices.
			Map<VertexKey, Integer> vertexMap = new HashMap<>(); // Use unique key for material + vertex

			// Read vertex data and material references
			try (var br = new BufferedReader(new InputStreamReader(res.open()))) {
				String line;
				while ((line = br.readLine()) != null) {
					line = line.trim();
					if (line.isEmpty() || line.startsWith("#"))
						continue;

					// Material library reference
					if (line.startsWith("mtllib ")) {
						// "mtllib ", "usemtl ", "newmtl " and "map_Kd " are all 7 characters long,
						// so substring(7) yields the argument.
						mtlFileName = line.substring(7).trim();
						continue;
					}

					// Vertex positions
					if (line.startsWith("v ")) {
						String[] s = line.split("\\s+");
						// Extra components such as w are ignored.
						positions.add(new float[] { Float.parseFloat(s[1]), Float.parseFloat(s[2]), Float.parseFloat(s[3]) });
						continue;
					}

					// Texture coordinates
					if (line.startsWith("vt ")) {
						String[] s = line.split("\\s+");
						uvs.add(new float[] { Float.parseFloat(s[1]), Float.parseFloat(s[2]) });
						continue;
					}

					// Vertex normals
					if (line.startsWith("vn ")) {
						String[] s = line.split("\\s+");
						norms.add(new float[] { Float.parseFloat(s[1]), Float.parseFloat(s[2]), Float.parseFloat(s[3]) });
						continue;
					}
				}
			}

			// Load and parse MTL file if present
			if (mtlFileName != null) {
				// Resolve MTL file path relative to OBJ file location
				String objPath = loc.getPath();
				int lastSlash = objPath.lastIndexOf('/');
				// The MTL path is resolved next to the OBJ. For example, "models/tree.obj" with
				// "tree.mtl" gives "models/tree.mtl" in the same namespace.
				String basePath = lastSlash >= 0 ? objPath.substring(0, lastSlash + 1) : "";
				ResourceLocation mtlLoc = ResourceLocation.fromNamespaceAndPath(loc.getNamespace(), basePath + mtlFileName);
				parseMtlFile(rm, mtlLoc, materialTextures, materialNames, materialIndices);
				LOGGER.info("[ObjMesh] Parsed MTL file: {} with {} materials", mtlFileName, materialTextures.size());
			}

			// Normalize Y coordinates so lowest vertex = Y=0
			float minY = Float.MAX_VALUE;
			for (float[] pos : positions) {
				if (pos[1] < minY)
					minY = pos[1];
			}
			// MAX_VALUE means the file had no positions, and 0 needs no shift. For example, minY =
			// -2.5 raises every Y by 2.5.
			if (minY != 0.0f && minY != Float.MAX_VALUE) {
				LOGGER.info("[ObjMesh] Normalizing Y by {} for {}", -minY, loc.getPath());
				for (float[] pos : positions) {
					pos[1] -= minY; // Modify in-place so all downstream processing uses normalized coords
				}
			}

			// Second pass: Process faces with material indices
			opt = rm.getResource(loc);
			if (opt.isEmpty())
				return null;
			res = opt.get();

			try (var br = new BufferedReader(new InputStreamReader(res.open()))) {
				String line;

				while ((line = br.readLine()) != null) {
					line = line.trim();
					if (line.isEmpty() || line.startsWith("#"))
						continue;

					// Material usage
					if (line.startsWith("usemtl ")) {
						currentMaterial = line.substring(7).trim();
						Integer idx = materialIndices.get(currentMaterial);
						// An unknown name, or a file with no MTL, maps to material 0. Faces before
						// any usemtl also get 0.
						currentMaterialIdx = idx != null ? idx : 0;
						continue;
					}

					// Polygon face with optional texture and normal indices
					if (line.startsWith("f ")) {
						String[] s = line.split("\\s+");

						// Fan triangulation from the first corner: an n-gon yields n-2 triangles.
						// For example, "f 1 2 3 4" gives (1,2,3) and (1,3,4). Lines with fewer
						// than three corners add nothing.
						for (int i = 1; i + 2 < s.length; i++) {
							int[] a = parseRef(s[1]), b = parseRef(s[i + 1]), c = parseRef(s[i + 2]);

							// The face normal is computed for every triangle and used for any
							// corner that lacks a valid normal index.
							float[] na = getNormal(positions, norms, a, b, c), nb = na, nc = na;
							if (a[2] >= 0 && a[2] < norms.size())
								na = norms.get(a[2]);
							if (b[2] >= 0 && b[2] < norms.size())
								nb = norms.get(b[2]);
							if (c[2] >= 0 && c[2] < norms.size())
								nc = norms.get(c[2]);

							indices.add(getOrCreateVertexWithMaterial(vertex, vertexMap, positions, uvs, a, na, currentMaterialIdx));
							indices.add(getOrCreateVertexWithMaterial(vertex, vertexMap, positions, uvs, b, nb, currentMaterialIdx));
							indices.add(getOrCreateVertexWithMaterial(vertex, vertexMap, positions, uvs, c, nc, currentMaterialIdx));
						}
					}
				}
			}

			// Convert to arrays
			float[] rawVertices = new float[vertex.size()];
			for (int i = 0; i < vertex.size(); i++)
				rawVertices[i] = vertex.get(i);
			int[] rawIndices = new int[indices.size()];
			for (int i = 0; i < indices.size(); i++)
				rawIndices[i] = indices.get(i);

			LOGGER.info("[ObjMesh] Loaded (CPU-only) {} with {} vertices, {} materials (Y normalized)", loc.getPath(), rawVertices.length / 9, materialTextures.size());
			return newCpuOnlyWithMaterials(rawVertices, rawIndices, materialTextures, materialNames);

		} catch (Exception e) {
			if (LOGGED_MISSING.add(loc))
				LOGGER.error("[ObjMesh] Failed to load OBJ (CPU-only): {}", loc, e);
			return null;
		}
	}

	/**
	 * Parse Wavefront MTL material library file
	 * @param rm Resource manager
	 * @param mtlLoc MTL file resource location
	 * @param materialTextures Output map: material name -> texture ResourceLocation
	 * @param materialNames Output list: material index -> material name
	 * @param materialIndices Output map: material name -> index
	 */
	private static void parseMtlFile(ResourceManager rm, ResourceLocation mtlLoc, Map<String, ResourceLocation> materialTextures, List<String> materialNames, Map<String, Integer> materialIndices) {
		try {
			var opt = rm.getResource(mtlLoc);
			if (opt.isEmpty()) {
				LOGGER.warn("[ObjMesh] MTL file not found: {}", mtlLoc);
				return;
			}

			String currentMaterial = null;
			try (var br = new BufferedReader(new InputStreamReader(opt.get().open()))) {
				String line;
				while ((line = br.readLine()) != null) {
					line = line.trim();
					if (line.isEmpty() || line.startsWith("#"))
						continue;

					// New material definition
					if (line.startsWith("newmtl ")) {
						currentMaterial = line.substring(7).trim();
						// The index is the order of newmtl lines. A repeated name is added to the
						// list again, and the map keeps the later index.
						int idx = materialNames.size();
						materialNames.add(currentMaterial);
						materialIndices.put(currentMaterial, idx);
						continue;
					}

					// Diffuse texture map
					if (line.startsWith("map_Kd ") && currentMaterial != null) {
						String texPath = line.substring(7).trim();
						// Parse texture path: "blocks/leaves/pine_branch" -> ResourceLocation
						ResourceLocation texLoc = parseTextureReference(texPath);
						if (texLoc != null) {
							materialTextures.put(currentMaterial, texLoc);
							LOGGER.debug("[ObjMesh] Material {} -> texture {}", currentMaterial, texLoc);
						}
						continue;
					}
				}
			}
		} catch (Exception e) {
			// MTL errors are only logged. The OBJ still loads with whatever materials were read
			// before the failure.
			LOGGER.warn("[ObjMesh] Failed to parse MTL file: {}", mtlLoc, e);
		}
	}

	/**
	 * Convert MTL texture reference to ResourceLocation
	 * Examples:
	 *   "vrrw_trees_and_landscape:blocks/leaves/pine" -> "vrrw_trees_and_landscape:textures/blocks/leaves/pine.png"
	 *   "leaves/pine" -> "vrrw_trees_and_landscape:textures/block/leaves/pine.png"
	 */
	private static ResourceLocation parseTextureReference(String texPath) {
		if (texPath == null || texPath.isEmpty())
			return null;

		// Check if texture path already includes namespace
		if (texPath.contains(":")) {
			// The split limit of 2 keeps any further colons inside the path.
			String[] parts = texPath.split(":", 2);
			String namespace = parts[0];
			String path = parts[1];

			// Normalize path: "blocks/leaves/pine" -> "textures/blocks/leaves/pine.png"
			if (!path.startsWith("textures/"))
				path = "textures/" + path;
			// A namespaced path gets "textures/" only. A bare path gets "textures/block/" unless
			// it already starts with "textures/".
			if (!path.endsWith(".png"))
				path = path + ".png";

			return ResourceLocation.fromNamespaceAndPath(namespace, path);
		} else {
			// No namespace: assume default mod namespace
			String path = texPath;
			if (!path.startsWith("textures/"))
				path = "textures/block/" + path;
			if (!path.endsWith(".png"))
				path = path + ".png";

			return ResourceLocation.fromNamespaceAndPath("vrrw_trees_and_landscape", path);
		}
	}

	/**
	 * Get or create vertex with material index
	 * Vertex format: [x,y,z, u,v, nx,ny,nz, materialIdx] (9 floats)
	 */
	private static int getOrCreateVertexWithMaterial(List<Float> vertex, Map<VertexKey, Integer> vertexMap, List<float[]> pos, List<float[]> uv, int[] ref, float[] normal, int materialIdx) {
		// When a corner has no normal index, its key uses the negated identity hash of the
		// computed face normal array. getNormal returns a new array per triangle, so such corners
		// are shared only within one triangle, and faces meeting at a crease keep separate flat
		// normals.
		var key = new VertexKey(ref[0], ref[1], ref[2] >= 0 ? ref[2] : -System.identityHashCode(normal), materialIdx);
		Integer existingIdx = vertexMap.get(key);
		if (existingIdx != null)
			return existingIdx;

		// The new index equals the number of vertices written so far, at 9 floats each.
		int newIdx = vertex.size() / 9;
		var P = pos.get(ref[0]);
		float u = 0, v = 0;
		if (ref[1] >= 0 && ref[1] < uv.size()) {
			u = uv.get(ref[1])[0];
			v = uv.get(ref[1])[1];
		}
		vertex.add(P[0]);
		vertex.add(P[1]);
		vertex.add(P[2]);
		vertex.add(u);
		vertex.add(v);
		vertex.add(normal[0]);
		vertex.add(normal[1]);
		vertex.add(normal[2]);
		// The material slot makes the stride 9, which the vertexCount and offset math rely on.
		vertex.add((float) materialIdx); // Add material index

		vertexMap.put(key, newIdx);
		return newIdx;
	}

	/**
	 * Composite key for vertex deduplication including material
	 */
	private record VertexKey(int posIdx, int uvIdx, int normIdx, int materialIdx) {
	}

	/**
	 * Full loader with GPU resources.
	 * MUST be called on a thread with a current GL context.
	 */
	public static ObjMesh load(ResourceLocation loc) {
		try {
			var rm = Minecraft.getInstance().getResourceManager();
			var opt = rm.getResource(loc);
			if (opt.isEmpty()) {
				if (LOGGED_MISSING.add(loc))
					LOGGER.warn("[ObjMesh] Resource not found: {}", loc);
				return null;
			}

			// First pass: Read vertex data into temporary lists
			var res = opt.get();
			List<float[]> positions = new ArrayList<>(), uvs = new ArrayList<>(), norms = new ArrayList<>();
			List<Float> vertex = new ArrayList<>(); // Output: [x,y,z, u,v, nx,ny,nz]
			List<Integer> indices = new ArrayList<>();

			// The material is always -1 here, so the key reduces to position, UV and normal.
			Map<VertexKey, Integer> vertexMap = new HashMap<>(); // Deduplication key per vertex (material unused)

			// Read vertex attributes
			try (var br = new BufferedReader(new InputStreamReader(res.open()))) {
				String line;
				while ((line = br.readLine()) != null) {
					line = line.trim();
					if (line.isEmpty() || line.startsWith("#"))
						continue;

					// Vertex positions
					if (line.startsWith("v ")) {
						String[] s = line.split("\\s+");
						positions.add(new float[] { Float.parseFloat(s[1]), Float.parseFloat(s[2]), Float.parseFloat(s[3]) });
						continue;
					}

					// Texture coordinates
					if (line.startsWith("vt ")) {
						String[] s = line.split("\\s+");
						uvs.add(new float[] { Float.parseFloat(s[1]), Float.parseFloat(s[2]) });
						continue;
					}

					// Vertex normals
					if (line.startsWith("vn ")) {
						String[] s = line.split("\\s+");
						norms.add(new float[] { Float.parseFloat(s[1]), Float.parseFloat(s[2]), Float.parseFloat(s[3]) });
						continue;
					}
				}
			}

			// Normalize Y coordinates so lowest vertex = Y=0
			float minY = Float.MAX_VALUE;
			for (float[] pos : positions) {
				if (pos[1] < minY)
					minY = pos[1];
			}
			if (minY != 0.0f && minY != Float.MAX_VALUE) {
				LOGGER.info("[ObjMesh] Normalizing Y by {} for {}", -minY, loc.getPath());
				for (float[] pos : positions) {
					pos[1] -= minY; // Modify in-place so all downstream processing uses normalized coords
				}
			}

			// Second pass: Read face indices and build vertices (MUST happen after normalization)
			opt = rm.getResource(loc);
			if (opt.isEmpty())
				return null;
			res = opt.get();
			try (var br = new BufferedReader(new InputStreamReader(res.open()))) {
				String line;

				while ((line = br.readLine()) != null) {
					line = line.trim();
					if (line.isEmpty() || line.startsWith("#"))
						continue;

					// Polygon face with optional texture and normal indices
					if (line.startsWith("f ")) {
						String[] s = line.split("\\s+");

						for (int i = 1; i + 2 < s.length; i++) {
							int[] a = parseRef(s[1]), b = parseRef(s[i + 1]), c = parseRef(s[i + 2]);

							float[] na = getNormal(positions, norms, a, b, c), nb = na, nc = na;
							if (a[2] >= 0 && a[2] < norms.size())
								na = norms.get(a[2]);
							if (b[2] >= 0 && b[2] < norms.size())
								nb = norms.get(b[2]);
							if (c[2] >= 0 && c[2] < norms.size())
								nc = norms.get(c[2]);

							indices.add(getOrCreateVertex(vertex, vertexMap, positions, uvs, a, na));
							indices.add(getOrCreateVertex(vertex, vertexMap, positions, uvs, b, nb));
							indices.add(getOrCreateVertex(vertex, vertexMap, positions, uvs, c, nc));
						}
					}
				}
			}

			// Calculate memory savings from vertex deduplication
			int uniqueVerts = vertex.size() / 8;
			int totalIndices = indices.size();
			int originalVerts = totalIndices; // Before dedup
			// Without indexing, each index would be its own vertex. For example, 300 indices and
			// 120 unique vertices give 60%.
			float savings = originalVerts > 0 ? 100.0f * (1.0f - (float) uniqueVerts / originalVerts) : 0.0f;
			LOGGER.info("[ObjMesh] Loaded {} with {} unique vertices (saved {}% via dedup)", loc.getPath(), uniqueVerts, String.format("%.0f", savings));

			// Create GPU resources with STATIC_DRAW
			int vao = glGenVertexArrays();
			glBindVertexArray(vao);

			int vbo = glGenBuffers();
			glBindBuffer(GL_ARRAY_BUFFER, vbo);
			// The buffer is off-heap and must be freed. glBufferData copies its contents, so
			// freeing right after the upload is fine.
			var vb = MemoryUtil.memAlloc(vertex.size() * 4);
			var fb = vb.asFloatBuffer();
			for (float f : vertex) fb.put(f);
			fb.flip();
			// Uploaded once, rendered many times
			glBufferData(GL_ARRAY_BUFFER, vb, GL_STATIC_DRAW);
			MemoryUtil.memFree(vb);

			int ibo = glGenBuffers();
			// The element buffer is bound while the VAO is bound, so the VAO records it. Draws
			// with this VAO need no separate IBO bind.
			glBindBuffer(GL_ELEMENT_ARRAY_BUFFER, ibo);

			// Check if we need 32-bit or 16-bit indices
			int maxIndex = 0;
			for (int idx : indices) {
				if (idx > maxIndex) {
					maxIndex = idx;
				}
			}
			// Indices up to 65535 fit an unsigned short, which halves index memory.
			int indexType = (maxIndex <= 65535) ? GL_UNSIGNED_SHORT : GL_UNSIGNED_INT;

			if (indexType == GL_UNSIGNED_SHORT) {
				var ib = MemoryUtil.memAlloc(indices.size() * 2);
				var sbuf = ib.asShortBuffer();
				for (Integer i : indices) {
					// Only the low 16 bits are kept. For example, 40000 is stored as the Java
					// short -25536, which GL reads back as 40000 under GL_UNSIGNED_SHORT.
					sbuf.put((short) (i & 0xFFFF)); // Convert to signed short
				}
				sbuf.flip();
				glBufferData(GL_ELEMENT_ARRAY_BUFFER, ib, GL_STATIC_DRAW);
				MemoryUtil.memFree(ib);
			} else {
				var ib = MemoryUtil.memAlloc(indices.size() * 4);
				var ibuf = ib.asIntBuffer();
				for (Integer i : indices)
					ibuf.put(i);
				ibuf.flip();
				glBufferData(GL_ELEMENT_ARRAY_BUFFER, ib, GL_STATIC_DRAW);
				MemoryUtil.memFree(ib);
			}

			// Vertex layout:
			// 0: position (vec3) - 12 bytes
			// 1: uv (vec2) - 8 bytes
			// 2: normal (vec3) - 12 bytes
			// Total: 32 bytes per vertex
			int stride = (3 + 2 + 3) * 4;

			glEnableVertexAttribArray(0);
			glVertexAttribPointer(0, 3, GL_FLOAT, false, stride, 0);
			glEnableVertexAttribArray(1);
			glVertexAttribPointer(1, 2, GL_FLOAT, false, stride, 3 * 4);
			glEnableVertexAttribArray(2);
			glVertexAttribPointer(2, 3, GL_FLOAT, false, stride, 5 * 4);

			// The VAO is unbound so later buffer binds cannot change its recorded state.
			glBindVertexArray(0);

			// Extract CPU-side data
			float[] rawVertices = new float[vertex.size()];
			for (int i = 0; i < vertex.size(); i++) {
				rawVertices[i] = vertex.get(i);
			}
			int[] rawIndices = new int[indices.size()];
			for (int i = 0; i < indices.size(); i++) {
				rawIndices[i] = indices.get(i);
			}

			return new ObjMesh(vao, vbo, ibo, indices.size(), indexType, rawVertices, rawIndices, true, null, null);

		} catch (Exception e) {
			if (LOGGED_MISSING.add(loc))
				LOGGER.error("[ObjMesh] Failed to load OBJ: {}", loc, e);
			return null;
		}
	}

	private static int[] parseRef(String token) {
		String[] p = token.split("/");
		// OBJ indices are 1-based and are converted to 0-based, with -1 marking an absent part.
		// For example, "5//2" gives {4,-1,1} and "5" gives {4,-1,-1}.
		int v = Integer.parseInt(p[0]) - 1, t = -1, n = -1;
		if (p.length >= 2 && !p[1].isEmpty())
			t = Integer.parseInt(p[1]) - 1;
		if (p.length >= 3 && !p[2].isEmpty())
			n = Integer.parseInt(p[2]) - 1;
		return new int[] { v, t, n };
	}

	@SuppressWarnings("unused")
	private static void appendVertex(List<Float> out, List<float[]> pos, List<float[]> uv, int[] ref, float[] normal) {
		var P = pos.get(ref[0]);
		float u = 0, v = 0;
		if (ref[1] >= 0 && ref[1] < uv.size()) {
			u = uv.get(ref[1])[0];
			v = uv.get(ref[1])[1];
		}
		out.add(P[0]);
		out.add(P[1]);
		out.add(P[2]);
		out.add(u);
		out.add(v);
		out.add(normal[0]);
		out.add(normal[1]);
		out.add(normal[2]);
	}

	private static float[] getNormal(List<float[]> pos, List<float[]> norms, int[] a, int[] b, int[] c) {
		var A = pos.get(a[0]);
		var B = pos.get(b[0]);
		var C = pos.get(c[0]);

		float ux = B[0] - A[0], uy = B[1] - A[1], uz = B[2] - A[2];
		float vx = C[0] - A[0], vy = C[1] - A[1], vz = C[2] - A[2];
		float nx = uy * vz - uz * vy, ny = uz * vx - ux * vz, nz = ux * vy - uy * vx;
		float len = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);

		// A degenerate triangle, with collinear or repeated corners, falls back to +Y instead of
		// dividing by zero.
		return len < 1e-6 ? new float[] { 0, 1, 0 } : new float[] { nx / len, ny / len, nz / len };
	}

	/**
	 * Get existing vertex index or create new vertex in buffer
	 * Deduplicates vertices based on position/UV/normal indices
	 */
	private static int getOrCreateVertex(List<Float> vertex, Map<VertexKey, Integer> vertexMap, List<float[]> pos, List<float[]> uv, int[] ref, float[] normal) {
		// Same keying as the material variant, with material fixed at -1. Corners without a normal
		// index deduplicate only within the triangle whose face normal they carry.
		var key = new VertexKey(ref[0], ref[1], ref[2] >= 0 ? ref[2] : -System.identityHashCode(normal), -1);
		Integer existingIdx = vertexMap.get(key);
		if (existingIdx != null)
			return existingIdx;

		int newIdx = vertex.size() / 8;
		var P = pos.get(ref[0]);
		float u = 0, v = 0;
		if (ref[1] >= 0 && ref[1] < uv.size()) {
			u = uv.get(ref[1])[0];
			v = uv.get(ref[1])[1];
		}
		vertex.add(P[0]);
		vertex.add(P[1]);
		vertex.add(P[2]);
		vertex.add(u);
		vertex.add(v);
		vertex.add(normal[0]);
		vertex.add(normal[1]);
		vertex.add(normal[2]);
		vertexMap.put(key, newIdx);
		return newIdx;
	}
}
