package net.mcreator.vrrwtreesandlandscape.client.compat;

import java.lang.reflect.Method;

import net.neoforged.fml.ModList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Centralized renderer capability policy: detects Sodium-like renderers and active Iris shader
 * packs to decide which custom render paths may run.
 */
public final class RendererCompat {
	private static final Logger LOGGER = LoggerFactory.getLogger("RendererCompat");
	private static final Object SODIUM_STATE_LOCK = new Object();
	/**
	 * 0 means not yet known, 1 absent, 2 present; only 1 and 2 are cached.
	 */
	private static volatile int sodiumLikeRendererState;
	/**
	 * Read and written only under SODIUM_STATE_LOCK.
	 */
	private static boolean sodiumDetectionFailureLogged;

	private static final Method IRIS_GET_INSTANCE;
	private static final Method IRIS_IS_SHADER_PACK_IN_USE;
	private static final boolean IRIS_PRESENT;
	private static final Object IRIS_STATE_LOCK = new Object();
	private static volatile boolean irisShaderPackStateInitialized;
	private static volatile boolean irisShaderPackInUse;
	/**
	 * Only touched from queryIrisShaderPackState, which always runs under IRIS_STATE_LOCK.
	 */
	private static boolean invocationFailureLogged;
	private static final Object TERRAIN_STATE_LOCK = new Object();
	private static volatile boolean terrainStateInitialized;
	private static volatile boolean terrainPipelineUsable;

	static {
		Method getInstance = null;
		Method isShaderPackInUse = null;
		// ModList may not be ready during class initialisation, so presence of the API class is
		// the fallback.
		boolean irisPresent = isModLoaded("iris")
				|| classExists("net.irisshaders.iris.api.v0.IrisApi");

		// Resolve the Iris API reflectively so Iris stays an optional dependency.
		try {
			Class<?> irisApi = Class.forName(
					"net.irisshaders.iris.api.v0.IrisApi", false,
					RendererCompat.class.getClassLoader());
			getInstance = irisApi.getMethod("getInstance");
			isShaderPackInUse = irisApi.getMethod("isShaderPackInUse");
		} catch (ClassNotFoundException ignored) {
			// Iris API absent; IRIS_PRESENT still reflects a loaded Iris mod.
		} catch (ReflectiveOperationException | LinkageError | RuntimeException incompatible) {
			// An API that exists but cannot be resolved counts as Iris present, so a shader pack
			// is assumed.
			irisPresent = true;
			LOGGER.warn("[RendererCompat] Iris API v0 is present but unavailable; disabling "
					+ "custom terrain shaders", incompatible);
		}
		IRIS_GET_INSTANCE = getInstance;
		IRIS_IS_SHADER_PACK_IN_USE = isShaderPackInUse;
		IRIS_PRESENT = irisPresent;
	}

	private RendererCompat() {
	}

	/**
	 * Returns true when Sodium or Embeddium is present, or while detection is not yet possible.
	 */
	public static boolean isSodiumLikeRendererLoaded() {
		int cached = sodiumLikeRendererState;
		if (cached != 0) {
			return cached == 2;
		}
		synchronized (SODIUM_STATE_LOCK) {
			cached = sodiumLikeRendererState;
			if (cached != 0) {
				return cached == 2;
			}
			// Renderer classes are checked first; the ModList may not be available yet.
			boolean classPresent = classExists("net.caffeinemc.mods.sodium.client.SodiumClientMod")
					|| classExists("org.embeddedt.embeddium.Embeddium")
					|| classExists("org.embeddedt.embeddium.api.EmbeddiumApi");
			try {
				ModList mods = ModList.get();
				boolean present = classPresent || mods.isLoaded("sodium")
						|| mods.isLoaded("embeddium");
				sodiumLikeRendererState = present ? 2 : 1;
				return present;
			} catch (LinkageError | RuntimeException unavailable) {
				// Presence of a renderer class settles the answer; absence is not cached because
				// ModList could not confirm it.
				if (classPresent) {
					sodiumLikeRendererState = 2;
					return true;
				}
				if (!sodiumDetectionFailureLogged) {
					sodiumDetectionFailureLogged = true;
					LOGGER.warn("[RendererCompat] Renderer ownership is not safely known yet; "
							+ "custom terrain shaders remain disabled until detection succeeds");
				}
				// Unknown ownership is treated as present; later calls retry detection.
				return true;
			}
		}
	}

	/**
	 * True only when neither a Sodium-like renderer nor an active Iris shader pack is present.
	 */
	public static boolean canUseVanillaTerrainPipeline() {
		// The usability value is recomputed on every call; the cached field only seeds the
		// baseline that refresh compares against.
		boolean usable = !isSodiumLikeRendererLoaded() && !isIrisShaderPackInUse();
		if (!terrainStateInitialized) {
			synchronized (TERRAIN_STATE_LOCK) {
				if (!terrainStateInitialized) {
					terrainPipelineUsable = usable;
					terrainStateInitialized = true;
				}
			}
		}
		return usable;
	}

	/**
	 * Available unless an Iris shader pack is active; a Sodium-like renderer does not block it.
	 */
	public static boolean canUseWaterfallWorldPass() {
		return !isIrisShaderPackInUse();
	}

	/**
	 * Lazily queries and caches whether an Iris shader pack is active.
	 */
	public static boolean isIrisShaderPackInUse() {
		if (!irisShaderPackStateInitialized) {
			synchronized (IRIS_STATE_LOCK) {
				if (!irisShaderPackStateInitialized) {
					irisShaderPackInUse = queryIrisShaderPackState();
					irisShaderPackStateInitialized = true;
				}
			}
		}
		return irisShaderPackInUse;
	}

	/**
	 * Re-queries the current shader-pack state and recomputes terrain usability. Returns whether
	 * either the Iris state or the terrain usability changed.
	 */
	public static boolean refreshIrisShaderPackState() {
		boolean irisChanged = false;
		boolean currentIris;
		synchronized (IRIS_STATE_LOCK) {
			currentIris = queryIrisShaderPackState();
			if (!irisShaderPackStateInitialized) {
				irisShaderPackInUse = currentIris;
				irisShaderPackStateInitialized = true;
			} else {
				irisChanged = irisShaderPackInUse != currentIris;
				irisShaderPackInUse = currentIris;
			}
		}
		// The Sodium state is re-read so a detection that succeeds later also shows up as a
		// terrain change.
		boolean currentUsable = !isSodiumLikeRendererLoaded() && !currentIris;
		synchronized (TERRAIN_STATE_LOCK) {
			if (!terrainStateInitialized) {
				terrainPipelineUsable = currentUsable;
				terrainStateInitialized = true;
				// The first initialisation reports only the Iris change, never a terrain change.
				return irisChanged;
			}
			boolean changed = terrainPipelineUsable != currentUsable;
			terrainPipelineUsable = currentUsable;
			return irisChanged || changed;
		}
	}

	private static boolean queryIrisShaderPackState() {
		if (IRIS_GET_INSTANCE != null && IRIS_IS_SHADER_PACK_IN_USE != null) {
			try {
				Object irisApi = IRIS_GET_INSTANCE.invoke(null);
				return Boolean.TRUE.equals(IRIS_IS_SHADER_PACK_IN_USE.invoke(irisApi));
			} catch (ReflectiveOperationException | LinkageError | RuntimeException failure) {
				// A failing query is treated as a shader pack in use.
				if (!invocationFailureLogged) {
					invocationFailureLogged = true;
					LOGGER.warn("[RendererCompat] Iris shader-pack query failed; disabling custom terrain shaders",
							failure);
				}
				// Not cached here; the callers store the result under IRIS_STATE_LOCK.
				return true;
			}
		}
		// Without a usable API, assume a shader pack whenever Iris is present.
		return IRIS_PRESENT;
	}

	private static boolean isModLoaded(String modId) {
		try {
			return ModList.get().isLoaded(modId);
		} catch (LinkageError | RuntimeException unavailable) {
			// Before ModList is ready this returns false; the static block also checks for the API
			// class.
			return false;
		}
	}

	private static boolean classExists(String className) {
		try {
			Class.forName(className, false, RendererCompat.class.getClassLoader());
			return true;
		} catch (ClassNotFoundException | LinkageError | RuntimeException absent) {
			return false;
		}
	}
}
