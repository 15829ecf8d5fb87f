/*
 * Maps a wood type and variant number to an OBJ file name, loads that model as a CPU-only ObjMesh
 * on first request and keeps it keyed by file name. All reads and writes of the cache and of the
 * initialized flag go through one lock. Types that share a file, such as cherry with oaktree1, get
 * the same cached mesh instance. A failed load (null) is not stored, so a later call retries it.
 */
package net.mcreator.vrrwtreesandlandscape.client.instancing.render.tree;

import java.util.HashMap;
import java.util.Map;

import net.mcreator.vrrwtreesandlandscape.client.instancing.render.ObjMesh;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 树木模型缓存 — 延迟加载 + 线程安全
 * <p>
 * 负责 OBJ 树木模型的加载和缓存。
 * 支持多变体（如 oaktree1/oaktree2），按变体 ID 取模选择。
 */
public class ObjTreeMeshCache {
	private static final Logger LOGGER = LoggerFactory.getLogger("ObjTreeMeshCache");

	// ===== 树木模型缓存（按模型文件名索引）=====
	private static final Map<String, ObjMesh> MESH_CACHE = new HashMap<>();
	/**
	 * Guards both the mesh map and the initialized flag; the flag has no effect on loading in the
	 * code shown.
	 */
	private static final Object CACHE_LOCK = new Object();

	// ===== 树木变体定义 =====
	private static final Map<String, String[]> TREE_OBJ_FILES = Map.of(
			"oak", new String[]{"oaktree1", "oaktree2"},
			"birch", new String[]{"birchtree1"},
			"spruce", new String[]{"sprucetree1"},
			"jungle", new String[]{"jungletree"},
			"dark_oak", new String[]{"darkoaktree"},
			"acacia", new String[]{"acacciatree"},
			"cherry", new String[]{"oaktree1"},
			"mangrove", new String[]{"jungletree"}
	);

	// ===== 是否已初始化 =====
	private static boolean initialized = false;

	/**
	 * 初始化缓存
	 */
	public static void initialize() {
		synchronized (CACHE_LOCK) {
			if (initialized) return;
			LOGGER.info("[ObjTreeMeshCache] Initializing...");
			initialized = true;
		}
	}

	/**
	 * 获取树木模型
	 * <p>
	 * 按解析出的模型文件名缓存。
	 */
	@Nullable
	public static ObjMesh getTreeMesh(String woodType, int variantId) {
		String meshKey = resolveMeshKey(woodType, variantId);

		synchronized (CACHE_LOCK) {
			ObjMesh cached = MESH_CACHE.get(meshKey);
			if (cached != null) return cached;

			// 加载新模型
			ObjMesh mesh = loadTreeMeshFromFile(meshKey, woodType, variantId);
			// The load runs while holding the lock, so other callers wait until it finishes; a
			// null result is returned but not cached.
			if (mesh != null) {
				MESH_CACHE.put(meshKey, mesh);
			}
			return mesh;
		}
	}

	/**
	 * 根据木材类型和变体 ID 解析 Mesh Key
	 */
	public static String resolveMeshKey(String woodType, int variantId) {
		// A null type falls back to "oak", and unknown types use the oak list too. Lower-casing
		// uses the default locale.
		String normalizedType = woodType != null ? woodType.toLowerCase() : "oak";
		String[] files = TREE_OBJ_FILES.getOrDefault(normalizedType, TREE_OBJ_FILES.get("oak"));
		// floorMod keeps the index in range for negative ids, so for oak (two files) variant -1
		// gives index 1, "oaktree2", and variant 5 gives "oaktree2" as well.
		return files[Math.floorMod(variantId, files.length)];
	}

	/**
	 * 从文件加载树木模型
	 */
	private static ObjMesh loadTreeMeshFromFile(String fileName, String woodType, int variantId) {
		ResourceLocation loc = ResourceLocation.fromNamespaceAndPath(
				"vrrw_trees_and_landscape",
				"models/block/" + fileName + ".obj"
		);

		// The path is built from the resolved file name under models/block in this mod's
		// namespace.
		ObjMesh mesh = ObjMesh.loadCpuOnly(loc);
		if (mesh != null) {
			LOGGER.info("[ObjTreeMeshCache] Loaded tree mesh (CPU-only): {} for {}_{}",
					fileName, woodType, variantId);
		}
		return mesh;
	}

	/**
	 * 获取木材类型的模型变体数量
	 */
	public static int getVariantCount(String woodType) {
		String[] files = TREE_OBJ_FILES.get(woodType.toLowerCase());
		// Unknown types report 1 here, while resolveMeshKey maps them to the oak list.
		return files != null ? files.length : 1;
	}

	public static boolean isInitialized() {
		synchronized (CACHE_LOCK) {
			return initialized;
		}
	}

	public static void clear() {
		synchronized (CACHE_LOCK) {
			// Drops every cached mesh and resets the flag so initialize logs again; the next
			// getTreeMesh reloads from file.
			MESH_CACHE.clear();
			initialized = false;
		}
	}

	public static int getCacheSize() {
		synchronized (CACHE_LOCK) {
			return MESH_CACHE.size();
		}
	}
}
