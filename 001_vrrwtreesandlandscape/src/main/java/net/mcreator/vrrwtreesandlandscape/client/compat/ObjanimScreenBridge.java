package net.mcreator.vrrwtreesandlandscape.client.compat;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.gui.screens.Screen;
import net.neoforged.fml.ModList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Resolves the OBJANIM client screen facade reflectively, only when OBJANIM is loaded and
 * provides a compatible API version. The collision and blob screens are optional.
 */
public final class ObjanimScreenBridge {
	private static final Logger LOGGER = LoggerFactory.getLogger("ObjanimScreenBridge");
	private static final String MOD_ID = "objanim";
	private static final String API_CLASS = "com.bastegk.objanim.client.ObjanimClientScreens";
	private static final int MIN_API_VERSION = 1;

	private static final Object RESOLVE_LOCK = new Object();
	/**
	 * Set once, by resolveBinding, to whatever bind returns; bind is not run again, even when the
	 * stored result is a failure.
	 */
	private static volatile Binding binding;
	/**
	 * A reason stays here for the rest of the session, so a factory that failed once is never
	 * called again and its has method reports false.
	 */
	private static final Map<FactoryKind, String> INVOCATION_FAILURES = new ConcurrentHashMap<>();
	/**
	 * Set.add returns false for a kind already present, which limits logging to one warning per
	 * factory kind.
	 */
	private static final Set<FactoryKind> INVOCATION_FAILURE_LOGGED = ConcurrentHashMap.newKeySet();

	private ObjanimScreenBridge() {
	}

	public static boolean isAvailable() {
		return resolveBinding().available();
	}

	public static boolean hasTerrainGraphics() {
		return resolveBinding().terrainFactory() != null
				&& !INVOCATION_FAILURES.containsKey(FactoryKind.TERRAIN);
	}

	public static boolean hasEditor() {
		return resolveBinding().editorFactory() != null
				&& !INVOCATION_FAILURES.containsKey(FactoryKind.EDITOR);
	}

	/**
	 * Checks run in order: mod missing, then API unusable with the bind failure reason, then
	 * factory failures at run time, and only then the connected text with API version and build
	 * tag.
	 */
	public static String statusText() {
		Binding current = resolveBinding();
		if (!current.modLoaded()) {
			return "OBJANIM: nicht installiert";
		}
		if (!current.available()) {
			return "OBJANIM: API nicht verfuegbar (" + current.failure() + ")";
		}
		String runtimeFailure = runtimeFailureText();
		if (runtimeFailure != null) {
			return "OBJANIM: verbunden | Screen-Fehler: " + runtimeFailure;
		}
		return "OBJANIM: verbunden | API " + current.apiVersion() + " | " + current.buildTag();
	}

	public static Screen createTerrainGraphics(Screen parent) {
		return invokeScreen(resolveBinding().terrainFactory(), parent, FactoryKind.TERRAIN);
	}

	public static Screen createEditor(Screen parent) {
		return invokeScreen(resolveBinding().editorFactory(), parent, FactoryKind.EDITOR);
	}

	public static boolean hasCollisionSettings() {
		return resolveBinding().collisionFactory() != null
				&& !INVOCATION_FAILURES.containsKey(FactoryKind.COLLISION);
	}

	/**
	 * Opens OBJANIM's collision settings screen when the installed API provides it; the factory
	 * is not required for a compatible API.
	 */
	public static Screen createCollisionSettings(Screen parent) {
		return invokeScreen(resolveBinding().collisionFactory(), parent, FactoryKind.COLLISION);
	}

	public static boolean hasBlobSettings() {
		return resolveBinding().blobFactory() != null
				&& !INVOCATION_FAILURES.containsKey(FactoryKind.BLOB);
	}

	/**
	 * Opens OBJANIM's blob settings screen when the installed API provides it; the factory is
	 * not required for a compatible API.
	 */
	public static Screen createBlobSettings(Screen parent) {
		return invokeScreen(resolveBinding().blobFactory(), parent, FactoryKind.BLOB);
	}

	/**
	 * Double-checked locking: the volatile read handles the common case with no lock, and the
	 * second read inside the lock stops two threads from both running bind.
	 */
	private static Binding resolveBinding() {
		Binding current = binding;
		if (current != null) {
			return current;
		}
		synchronized (RESOLVE_LOCK) {
			current = binding;
			if (current == null) {
				current = bind();
				binding = current;
			}
			return current;
		}
	}

	private static Binding bind() {
		boolean modLoaded;
		try {
			modLoaded = ModList.get().isLoaded(MOD_ID);
		} catch (LinkageError | RuntimeException unavailable) {
			return Binding.failure(false, "Mod-Liste nicht bereit");
		}
		if (!modLoaded) {
			return Binding.failure(false, "nicht installiert");
		}
		try {
			// Initializing the class here runs its static initializer before the API_VERSION field
			// is read.
			Class<?> api = Class.forName(API_CLASS, true, ObjanimScreenBridge.class.getClassLoader());
			int apiVersion = api.getField("API_VERSION").getInt(null);
			if (apiVersion < MIN_API_VERSION) {
				return Binding.failure(true, "API " + apiVersion + " ist zu alt");
			}
			Method terrainFactory = api.getMethod("createTerrainGraphics", Screen.class);
			Method editorFactory = api.getMethod("createEditor", Screen.class);
			Method buildTagMethod = api.getMethod("buildTag");
			// Only the two required factories and buildTag are checked here; a bad signature gives
			// a failure binding that is still marked as loaded.
			if (!Screen.class.isAssignableFrom(terrainFactory.getReturnType())
					|| !Screen.class.isAssignableFrom(editorFactory.getReturnType())
					|| buildTagMethod.getReturnType() != String.class) {
				return Binding.failure(true, "ungueltige Methodensignatur");
			}
			// NoSuchMethodException is a ReflectiveOperationException, so a missing optional
			// factory is only logged. A factory whose return type is not a Screen is left null
			// without a log entry.
			Method collisionFactory = null;
			try {
				Method candidate = api.getMethod("createCollisionSettings", Screen.class);
				if (Screen.class.isAssignableFrom(candidate.getReturnType())) {
					collisionFactory = candidate;
				}
			} catch (ReflectiveOperationException absent) {
				LOGGER.info("[ObjanimScreenBridge] OBJANIM without collision screen (API {})", apiVersion);
			}
			Method blobFactory = null;
			try {
				Method candidate = api.getMethod("createBlobSettings", Screen.class);
				if (Screen.class.isAssignableFrom(candidate.getReturnType())) {
					blobFactory = candidate;
				}
			} catch (ReflectiveOperationException absent) {
				LOGGER.info("[ObjanimScreenBridge] OBJANIM without blob screen (API {})", apiVersion);
			}
			// buildTag is called once, while binding; a null or blank result is replaced by a
			// fixed status string.
			String buildTag = (String) buildTagMethod.invoke(null);
			if (buildTag == null || buildTag.isBlank()) {
				buildTag = "unbekannter Build";
			}
			return new Binding(true, apiVersion, buildTag, terrainFactory, editorFactory, collisionFactory,
					blobFactory, null);
		} catch (ReflectiveOperationException | LinkageError | RuntimeException incompatible) {
			LOGGER.warn("[ObjanimScreenBridge] Optional OBJANIM screen API is unavailable", incompatible);
			return Binding.failure(true, incompatible.getClass().getSimpleName());
		}
	}

	/**
	 * Returns null when the factory was never resolved, when it failed before, or when this call
	 * fails.
	 */
	private static Screen invokeScreen(Method factory, Screen parent, FactoryKind kind) {
		if (factory == null
				|| INVOCATION_FAILURES.containsKey(kind)) {
			return null;
		}
		// Any failure is recorded and disables this factory kind; the caller receives null.
		try {
			Object result = factory.invoke(null, parent);
			if (result instanceof Screen screen) {
				return screen;
			}
			reportInvocationFailure(kind, "ungueltiger Rueckgabewert", null);
		} catch (ReflectiveOperationException | LinkageError | RuntimeException failure) {
			Throwable root = failure;
			// Factory exceptions arrive wrapped in InvocationTargetException, so the cause is
			// unwrapped to log and show the factory's own error class.
			if (failure instanceof InvocationTargetException invocation
					&& invocation.getCause() != null) {
				root = invocation.getCause();
			}
			reportInvocationFailure(kind, root.getClass().getSimpleName(), root);
		}
		return null;
	}

	private static void reportInvocationFailure(FactoryKind kind, String reason, Throwable failure) {
		INVOCATION_FAILURES.put(kind, reason);
		if (!INVOCATION_FAILURE_LOGGED.add(kind)) {
			return;
		}
		if (failure == null) {
			LOGGER.warn("[ObjanimScreenBridge] Optional OBJANIM {} screen factory returned no Screen",
					kind.label);
		} else {
			LOGGER.warn("[ObjanimScreenBridge] Optional OBJANIM {} screen factory failed",
					kind.label, failure);
		}
	}

	private static String runtimeFailureText() {
		StringBuilder text = new StringBuilder();
		// Declaration order sets the order of the status text: terrain, collision, blob, editor.
		for (FactoryKind kind : FactoryKind.values()) {
			String reason = INVOCATION_FAILURES.get(kind);
			if (reason != null) {
				if (!text.isEmpty()) {
					text.append(", ");
				}
				text.append(kind.label).append('=').append(reason);
			}
		}
		// Null tells statusText that no factory has failed.
		return text.isEmpty() ? null : text.toString();
	}

	private enum FactoryKind {
		TERRAIN("Terrain/LOD"),
		COLLISION("Kollision"),
		BLOB("Blobs"),
		EDITOR("Editor");

		private final String label;

		FactoryKind(String label) {
			this.label = label;
		}
	}

	/**
	 * On success failure is null; a failure binding has version 0, an empty build tag and four
	 * null factories.
	 */
	private record Binding(
			boolean modLoaded,
			int apiVersion,
			String buildTag,
			Method terrainFactory,
			Method editorFactory,
			Method collisionFactory,
			Method blobFactory,
			String failure) {
		private static Binding failure(boolean modLoaded, String reason) {
			return new Binding(modLoaded, 0, "", null, null, null, null, reason);
		}

		/**
		 * Only the two required factories matter; missing collision or blob factories do not make
		 * the API unavailable.
		 */
		private boolean available() {
			return terrainFactory != null && editorFactory != null;
		}
	}
}
