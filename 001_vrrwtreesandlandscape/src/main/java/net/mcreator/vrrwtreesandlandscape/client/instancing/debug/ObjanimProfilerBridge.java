/*
 * Feeds an optional external library's profiling into this mod's ProfilerCounters without
 * compiling against that library. syncEnabled(true) finds a public static boolean ENABLED field by
 * reflection, saves its value and forces it to true; syncEnabled(false) or reset() writes the
 * saved value back. While that override holds, acceptingSamples is true, and recordEnd and
 * recordEvent pass the library's short source keys through mappedMetric to a Metric whose keys are
 * written to ProfilerCounters. Lifecycle changes happen under LIFECYCLE_LOCK, while the two
 * volatile flags let the recording paths check state without locking.
 */
package net.mcreator.vrrwtreesandlandscape.client.instancing.debug;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Reflection-only, zero-copy bridge to ObjAnim's public static PerfCounters.ENABLED
 * contract. It never links to ObjAnim, never copies counters, and requests recording only
 * while this mod's profiler is active.
 */
public final class ObjanimProfilerBridge {
	/**
	 * Binary name of the class holding ENABLED. It is loaded with initialize set to false, so the
	 * lookup itself runs none of that class's static initializers.
	 */
	private static final String PERF_COUNTERS_CLASS = "com.bastegk.objanim.common.PerfCounters";

	/**
	 * Each constant is one of the two keys a Metric carries: recordEnd adds nanoseconds to the
	 * timing key, and both recordEnd and recordEvent add one to the calls key.
	 */
	static final String SECTION_SCAN = Metric.SECTION_SCAN.timingKey;
	static final String SECTION_SCAN_CALLS = Metric.SECTION_SCAN.callsKey;
	static final String MESH_BUILD = Metric.MESH_BUILD.timingKey;
	static final String MESH_BUILD_CALLS = Metric.MESH_BUILD.callsKey;
	static final String MESH_DENSITY = Metric.MESH_DENSITY.timingKey;
	static final String MESH_DENSITY_CALLS = Metric.MESH_DENSITY.callsKey;
	static final String MESH_SURFACE_VERTICES = Metric.MESH_SURFACE_VERTICES.timingKey;
	static final String MESH_SURFACE_VERTICES_CALLS = Metric.MESH_SURFACE_VERTICES.callsKey;
	static final String MESH_GRASS_CELLS = Metric.MESH_GRASS_CELLS.timingKey;
	static final String MESH_GRASS_CELLS_CALLS = Metric.MESH_GRASS_CELLS.callsKey;
	static final String MESH_FACES = Metric.MESH_FACES.timingKey;
	static final String MESH_FACES_CALLS = Metric.MESH_FACES.callsKey;
	static final String MESH_FINE_NODES = Metric.MESH_FINE_NODES.timingKey;
	static final String MESH_FINE_NODES_CALLS = Metric.MESH_FINE_NODES.callsKey;
	/**
	 * From here several metrics expose only one key as a constant, but recordEnd still writes both
	 * keys for any of them.
	 */
	static final String MESH_FINE_EMPTY = Metric.MESH_FINE_EMPTY.callsKey;
	static final String MESH_FINE_VERTICES = Metric.MESH_FINE_VERTICES.timingKey;
	static final String MESH_FINE_QUADS = Metric.MESH_FINE_QUADS.timingKey;
	static final String MESH_BOUNDARY_CAPTURE = Metric.MESH_BOUNDARY_CAPTURE.timingKey;
	static final String MESH_PALETTE_PROOF = Metric.MESH_PALETTE_PROOF.timingKey;
	static final String MESH_BURIED_FALLBACK = Metric.MESH_BURIED_FALLBACK.timingKey;
	static final String MESH_MATERIAL_GRID = Metric.MESH_MATERIAL_GRID.timingKey;
	static final String MESH_LIGHT_GRID = Metric.MESH_LIGHT_GRID.timingKey;
	static final String MESH_LIGHT_QUERY = Metric.MESH_LIGHT_QUERY.timingKey;
	static final String MESH_FACE_SELECT = Metric.MESH_FACE_SELECT.timingKey;
	static final String MESH_SPRITE_LOOKUP = Metric.MESH_SPRITE_LOOKUP.timingKey;
	static final String MESH_MATERIAL_FACE = Metric.MESH_MATERIAL_FACE.timingKey;
	static final String MESH_MATERIAL_VERTEX = Metric.MESH_MATERIAL_VERTEX.timingKey;
	static final String MESH_QUAD_EMIT = Metric.MESH_QUAD_EMIT.timingKey;
	static final String MESH_CACHE_RECORDER_ALLOC = Metric.MESH_CACHE_RECORDER_ALLOC.timingKey;
	static final String MESH_CACHE_RECORDER_GROW = Metric.MESH_CACHE_RECORDER_GROW.timingKey;
	static final String MESH_CACHE_TRIM_COPY = Metric.MESH_CACHE_TRIM_COPY.timingKey;
	static final String ENTITY_COLLISION = Metric.ENTITY_COLLISION.timingKey;
	static final String ENTITY_COLLISION_CALLS = Metric.ENTITY_COLLISION.callsKey;
	static final String PLAYER_SDF = Metric.PLAYER_SDF.timingKey;
	static final String PLAYER_SDF_CALLS = Metric.PLAYER_SDF.callsKey;
	static final String ENTITY_ANIMATION = Metric.ENTITY_ANIMATION.timingKey;
	static final String ENTITY_ANIMATION_CALLS = Metric.ENTITY_ANIMATION.callsKey;
	static final String ENTITY_TILT = Metric.ENTITY_TILT.timingKey;
	static final String ENTITY_TILT_CALLS = Metric.ENTITY_TILT.callsKey;
	static final String VBO_BAKE = Metric.VBO_BAKE.timingKey;
	static final String VBO_BAKE_CALLS = Metric.VBO_BAKE.callsKey;
	static final String VBO_DRAW = Metric.VBO_DRAW.timingKey;
	static final String VBO_DRAW_CALLS = Metric.VBO_DRAW.callsKey;
	static final String BLOB_TABLE = Metric.BLOB_TABLE.timingKey;
	static final String BLOB_TABLE_CALLS = Metric.BLOB_TABLE.callsKey;
	static final String MESH_CACHE_HITS = Metric.MESH_CACHE_HIT.callsKey;
	static final String MESH_CACHE_DIRECT = Metric.MESH_CACHE_DIRECT.callsKey;
	/**
	 * The only public key constant, so it is the only one reachable from outside this package.
	 */
	public static final String MESH_CACHE_FAR_DIRECT = Metric.MESH_CACHE_FAR_DIRECT.callsKey;
	static final String MESH_CACHE_CAPTURES = Metric.MESH_CACHE_CAPTURE.callsKey;
	static final String MESH_CACHE_STALE = Metric.MESH_CACHE_STALE.callsKey;
	static final String MESH_CACHE_UNATTACHED = Metric.MESH_CACHE_UNATTACHED.callsKey;
	static final String MESH_CACHE_LRU_EVICTIONS = Metric.MESH_CACHE_LRU_EVICT.callsKey;

	/**
	 * Guards lookupAttempted, objanimEnabledField, overrideActive and previousObjanimEnabled,
	 * which are plain fields touched only while this lock is held.
	 */
	private static final Object LIFECYCLE_LOCK = new Object();
	/**
	 * True only between a successful enableLocked and the next restoreLocked; volatile so the
	 * recording methods see changes without taking the lock.
	 */
	private static volatile boolean acceptingSamples;
	/**
	 * Last state requested; volatile so syncEnabled can return early on a repeated value without
	 * locking.
	 */
	private static volatile boolean requestedEnabled;
	/**
	 * Set before the lookup runs, so a failed lookup is never retried and objanimEnabledField
	 * stays null.
	 */
	private static boolean lookupAttempted;
	private static Field objanimEnabledField;
	/**
	 * True while ENABLED may hold the forced value and the saved one has not been written back, so
	 * a restore writes at most once per enable.
	 */
	private static boolean overrideActive;
	private static boolean previousObjanimEnabled;

	private ObjanimProfilerBridge() {
	}

	/**
	 * Double-checked: the unlocked test skips the lock on repeats, and the locked test covers a
	 * racing caller. If enabling fails, requestedEnabled still stays true, so further
	 * syncEnabled(true) calls do nothing until a false or reset().
	 */
	public static void syncEnabled(boolean enabled) {
		if (requestedEnabled == enabled) {
			return;
		}
		synchronized (LIFECYCLE_LOCK) {
			if (requestedEnabled == enabled) {
				return;
			}
			requestedEnabled = enabled;
			if (enabled) {
				enableLocked();
			} else {
				restoreLocked();
			}
		}
	}

	/** Stops sampling and restores ObjAnim's own ENABLED value. */
	public static void reset() {
		// Cleared before taking the lock so samples stop at once, even while another thread holds
		// the lock.
		acceptingSamples = false;
		synchronized (LIFECYCLE_LOCK) {
			// Clearing the request means the next syncEnabled(true) applies the override again
			// instead of returning early.
			requestedEnabled = false;
			restoreLocked();
		}
	}

	/** Records the span started at {@code startNanos} under the mapped metric; false if not recorded. */
	public static boolean recordEnd(String sourceKey, long startNanos) {
		// Both this bridge and ProfilerCounters must be enabled, so a false return means nothing
		// was written. A startNanos of zero or less counts as no start.
		if (!acceptingSamples || !ProfilerCounters.isEnabled() || sourceKey == null || startNanos <= 0L) {
			return false;
		}
		// An unknown source key returns false without touching any counter.
		Metric metric = mappedMetric(sourceKey);
		if (metric == null) {
			return false;
		}
		// Example: start 1_000_000 and now 1_250_000 give 250_000 ns on the timing key and one
		// call. A zero or negative span records neither the time nor the call.
		long elapsed = System.nanoTime() - startNanos;
		if (elapsed <= 0L) {
			return false;
		}
		ProfilerCounters.addTime(metric.timingKey, elapsed);
		ProfilerCounters.inc(metric.callsKey);
		return true;
	}

	/**
	 * Adds one to the calls key only; the timing key and its peak are left untouched.
	 */
	public static boolean recordEvent(String sourceKey) {
		if (!acceptingSamples || !ProfilerCounters.isEnabled() || sourceKey == null) {
			return false;
		}
		Metric metric = mappedMetric(sourceKey);
		if (metric == null) {
			return false;
		}
		// A null sourceKey must be rejected before mappedMetric, because a string switch on null
		// throws.
		ProfilerCounters.inc(metric.callsKey);
		return true;
	}

	/**
	 * The order matters here. The old value is read before the write, and overrideActive is set
	 * before setBoolean so that a throwing write is undone by restoreLocked. acceptingSamples is
	 * set last, only after ENABLED is true.
	 */
	private static void enableLocked() {
		Field field = resolveEnabledFieldLocked();
		if (field == null) {
			acceptingSamples = false;
			return;
		}
		try {
			previousObjanimEnabled = field.getBoolean(null);
			overrideActive = true;
			field.setBoolean(null, true);
			acceptingSamples = true;
		} catch (IllegalAccessException | IllegalArgumentException | LinkageError ex) {
			acceptingSamples = false;
			restoreLocked();
		}
	}

	/**
	 * Clears acceptingSamples even when there is nothing to restore. A failed write-back is
	 * ignored, and the finally block still clears overrideActive so the next enable saves a fresh
	 * value.
	 */
	private static void restoreLocked() {
		acceptingSamples = false;
		if (!overrideActive) {
			return;
		}
		try {
			objanimEnabledField.setBoolean(null, previousObjanimEnabled);
		} catch (IllegalAccessException | IllegalArgumentException | LinkageError ignored) {
		} finally {
			overrideActive = false;
		}
	}

	/**
	 * Returns the cached result after the first attempt. It tries the thread's context class
	 * loader first and falls back to this class's own loader only when the two differ.
	 */
	private static Field resolveEnabledFieldLocked() {
		if (lookupAttempted) {
			return objanimEnabledField;
		}
		lookupAttempted = true;
		try {
			ClassLoader context = Thread.currentThread().getContextClassLoader();
			ClassLoader own = ObjanimProfilerBridge.class.getClassLoader();
			Class<?> counters;
			try {
				// With no context loader, the class's own loader is used directly.
				counters = Class.forName(PERF_COUNTERS_CLASS, false, context != null ? context : own);
			} catch (ClassNotFoundException firstMiss) {
				// There is no different loader left to try, so the class counts as absent.
				if (context == null || context == own) {
					return null;
				}
				counters = Class.forName(PERF_COUNTERS_CLASS, false, own);
			}
			// getField finds only public fields. The field must be a static primitive boolean, and
			// any other shape yields null, which stays cached because lookupAttempted is already
			// true.
			Field field = counters.getField("ENABLED");
			if (field.getType() != boolean.class || !Modifier.isStatic(field.getModifiers())) {
				return null;
			}
			objanimEnabledField = field;
			return field;
		} catch (ReflectiveOperationException | SecurityException | LinkageError ignored) {
			return null;
		}
	}

	/**
	 * Maps each known source key to the Metric whose keys are that source key prefixed with
	 * "objanim."; for example "mb_density" maps to MESH_DENSITY. Any other key yields null.
	 */
	private static Metric mappedMetric(String sourceKey) {
		return switch (sourceKey) {
		case "section_scan" -> Metric.SECTION_SCAN;
		case "mesh_build" -> Metric.MESH_BUILD;
		case "mb_density" -> Metric.MESH_DENSITY;
		case "mb_surfverts" -> Metric.MESH_SURFACE_VERTICES;
		case "mb_grasscells" -> Metric.MESH_GRASS_CELLS;
		case "mb_faces" -> Metric.MESH_FACES;
		case "mb_fine_nodes" -> Metric.MESH_FINE_NODES;
		case "mb_fine_empty" -> Metric.MESH_FINE_EMPTY;
		case "mb_fine_vertices" -> Metric.MESH_FINE_VERTICES;
		case "mb_fine_quads" -> Metric.MESH_FINE_QUADS;
		case "mb_boundary_capture" -> Metric.MESH_BOUNDARY_CAPTURE;
		case "mb_palette_proof" -> Metric.MESH_PALETTE_PROOF;
		case "mb_buried_fallback" -> Metric.MESH_BURIED_FALLBACK;
		case "mb_material_grid" -> Metric.MESH_MATERIAL_GRID;
		case "mb_light_grid" -> Metric.MESH_LIGHT_GRID;
		case "mb_light_query" -> Metric.MESH_LIGHT_QUERY;
		case "mb_face_select" -> Metric.MESH_FACE_SELECT;
		case "mb_sprite_lookup" -> Metric.MESH_SPRITE_LOOKUP;
		case "mb_material_face" -> Metric.MESH_MATERIAL_FACE;
		case "mb_material_vertex" -> Metric.MESH_MATERIAL_VERTEX;
		case "mb_quad_emit" -> Metric.MESH_QUAD_EMIT;
		case "mb_cache_recorder_alloc" -> Metric.MESH_CACHE_RECORDER_ALLOC;
		case "mb_cache_recorder_grow" -> Metric.MESH_CACHE_RECORDER_GROW;
		case "mb_cache_trim_copy" -> Metric.MESH_CACHE_TRIM_COPY;
		case "entity_coll" -> Metric.ENTITY_COLLISION;
		case "player_sdf" -> Metric.PLAYER_SDF;
		case "entity_anim" -> Metric.ENTITY_ANIMATION;
		case "entity_tilt" -> Metric.ENTITY_TILT;
		case "vbo_bake" -> Metric.VBO_BAKE;
		case "vbo_draw" -> Metric.VBO_DRAW;
		case "blob_table" -> Metric.BLOB_TABLE;
		case "meshcache_hit" -> Metric.MESH_CACHE_HIT;
		case "meshcache_direct" -> Metric.MESH_CACHE_DIRECT;
		case "meshcache_far_direct" -> Metric.MESH_CACHE_FAR_DIRECT;
		case "meshcache_capture" -> Metric.MESH_CACHE_CAPTURE;
		case "meshcache_stale" -> Metric.MESH_CACHE_STALE;
		case "meshcache_unattached" -> Metric.MESH_CACHE_UNATTACHED;
		case "meshcache_lru_evict" -> Metric.MESH_CACHE_LRU_EVICT;
		default -> null;
		};
	}

	/**
	 * Holds each metric's key pair; in every entry the calls key is the timing key plus ".calls".
	 */
	private enum Metric {
		SECTION_SCAN("objanim.section_scan", "objanim.section_scan.calls"),
		MESH_BUILD("objanim.mesh_build", "objanim.mesh_build.calls"),
		MESH_DENSITY("objanim.mb_density", "objanim.mb_density.calls"),
		MESH_SURFACE_VERTICES("objanim.mb_surfverts", "objanim.mb_surfverts.calls"),
		MESH_GRASS_CELLS("objanim.mb_grasscells", "objanim.mb_grasscells.calls"),
		MESH_FACES("objanim.mb_faces", "objanim.mb_faces.calls"),
		MESH_FINE_NODES("objanim.mb_fine_nodes", "objanim.mb_fine_nodes.calls"),
		MESH_FINE_EMPTY("objanim.mb_fine_empty", "objanim.mb_fine_empty.calls"),
		MESH_FINE_VERTICES("objanim.mb_fine_vertices", "objanim.mb_fine_vertices.calls"),
		MESH_FINE_QUADS("objanim.mb_fine_quads", "objanim.mb_fine_quads.calls"),
		MESH_BOUNDARY_CAPTURE("objanim.mb_boundary_capture", "objanim.mb_boundary_capture.calls"),
		MESH_PALETTE_PROOF("objanim.mb_palette_proof", "objanim.mb_palette_proof.calls"),
		MESH_BURIED_FALLBACK("objanim.mb_buried_fallback", "objanim.mb_buried_fallback.calls"),
		MESH_MATERIAL_GRID("objanim.mb_material_grid", "objanim.mb_material_grid.calls"),
		MESH_LIGHT_GRID("objanim.mb_light_grid", "objanim.mb_light_grid.calls"),
		MESH_LIGHT_QUERY("objanim.mb_light_query", "objanim.mb_light_query.calls"),
		MESH_FACE_SELECT("objanim.mb_face_select", "objanim.mb_face_select.calls"),
		MESH_SPRITE_LOOKUP("objanim.mb_sprite_lookup", "objanim.mb_sprite_lookup.calls"),
		MESH_MATERIAL_FACE("objanim.mb_material_face", "objanim.mb_material_face.calls"),
		MESH_MATERIAL_VERTEX("objanim.mb_material_vertex", "objanim.mb_material_vertex.calls"),
		MESH_QUAD_EMIT("objanim.mb_quad_emit", "objanim.mb_quad_emit.calls"),
		MESH_CACHE_RECORDER_ALLOC("objanim.mb_cache_recorder_alloc", "objanim.mb_cache_recorder_alloc.calls"),
		MESH_CACHE_RECORDER_GROW("objanim.mb_cache_recorder_grow", "objanim.mb_cache_recorder_grow.calls"),
		MESH_CACHE_TRIM_COPY("objanim.mb_cache_trim_copy", "objanim.mb_cache_trim_copy.calls"),
		ENTITY_COLLISION("objanim.entity_coll", "objanim.entity_coll.calls"),
		PLAYER_SDF("objanim.player_sdf", "objanim.player_sdf.calls"),
		ENTITY_ANIMATION("objanim.entity_anim", "objanim.entity_anim.calls"),
		ENTITY_TILT("objanim.entity_tilt", "objanim.entity_tilt.calls"),
		VBO_BAKE("objanim.vbo_bake", "objanim.vbo_bake.calls"),
		VBO_DRAW("objanim.vbo_draw", "objanim.vbo_draw.calls"),
		BLOB_TABLE("objanim.blob_table", "objanim.blob_table.calls"),
		MESH_CACHE_HIT("objanim.meshcache_hit", "objanim.meshcache_hit.calls"),
		MESH_CACHE_DIRECT("objanim.meshcache_direct", "objanim.meshcache_direct.calls"),
		MESH_CACHE_FAR_DIRECT("objanim.meshcache_far_direct", "objanim.meshcache_far_direct.calls"),
		MESH_CACHE_CAPTURE("objanim.meshcache_capture", "objanim.meshcache_capture.calls"),
		MESH_CACHE_STALE("objanim.meshcache_stale", "objanim.meshcache_stale.calls"),
		MESH_CACHE_UNATTACHED("objanim.meshcache_unattached", "objanim.meshcache_unattached.calls"),
		MESH_CACHE_LRU_EVICT("objanim.meshcache_lru_evict", "objanim.meshcache_lru_evict.calls");

		private final String timingKey;
		private final String callsKey;

		Metric(String timingKey, String callsKey) {
			this.timingKey = timingKey;
			this.callsKey = callsKey;
		}
	}
}
