/*
 * Binds four static methods of an optional season API at runtime and turns their results into a
 * TreeSeasonSnapshot. tryBind loads the class by name and bind checks its version, then creates
 * method handles. Any failure gives null, so callers must handle that case. sample calls the
 * handles in a fixed order and passes on whatever the API throws.
 */
package net.mcreator.vrrwtreesandlandscape.client.instancing.render.tree;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

import net.minecraft.server.level.ServerLevel;

import org.jetbrains.annotations.Nullable;

/**
 * Optional adapter for an external season API, bound reflectively.
 *
 * When the API class is absent or incompatible, binding yields {@code null}
 * so this mod still loads without it.
 */
final class TreeSeasonApiBridge {
	private static final String API_CLASS = "com.modperfai.iv.crypto.time.SeasonApi";
	private static final int VISUAL_ABI_VERSION = 1;

	private final MethodHandle seasonId;
	private final MethodHandle seasonProgress;
	private final MethodHandle yearProgress;
	private final MethodHandle absoluteDay;

	private TreeSeasonApiBridge(
		MethodHandle seasonId,
		MethodHandle seasonProgress,
		MethodHandle yearProgress,
		MethodHandle absoluteDay) {
		this.seasonId = seasonId;
		this.seasonProgress = seasonProgress;
		this.yearProgress = yearProgress;
		this.absoluteDay = absoluteDay;
	}

	@Nullable
	static TreeSeasonApiBridge tryBind() {
		try {
			ClassLoader loader = TreeSeasonApiBridge.class.getClassLoader();
			// initialize=false stops the class's static initializers from running during lookup; a
			// missing class ends in the catch and returns null.
			Class<?> api = Class.forName(API_CLASS, false, loader);
			return bind(api);
		} catch (ReflectiveOperationException | RuntimeException | LinkageError unavailable) {
			return null;
		}
	}

	@Nullable
	static TreeSeasonApiBridge bind(@Nullable Class<?> api) {
		if (api == null) {
			return null;
		}

		try {
			// Accept only a compatible visual ABI version.
			Object rawVersion = api.getMethod("getVisualAbiVersion").invoke(null);
			// A null result, a non-Integer or any other version number rejects the binding.
			if (!(rawVersion instanceof Integer version) || version != VISUAL_ABI_VERSION) {
				return null;
			}

			MethodHandles.Lookup lookup = MethodHandles.publicLookup();
			return new TreeSeasonApiBridge(
				lookup.unreflect(api.getMethod("getVisualSeasonId", ServerLevel.class))
					.asType(MethodType.methodType(int.class, ServerLevel.class)),
				lookup.unreflect(api.getMethod("getSeasonProgress", ServerLevel.class))
					.asType(MethodType.methodType(float.class, ServerLevel.class)),
				lookup.unreflect(api.getMethod("getYearProgress", ServerLevel.class))
					.asType(MethodType.methodType(float.class, ServerLevel.class)),
				lookup.unreflect(api.getMethod("getAbsoluteDay", ServerLevel.class))
					.asType(MethodType.methodType(long.class, ServerLevel.class)));
		} catch (ReflectiveOperationException | RuntimeException | LinkageError unavailable) {
			return null;
		}
	}

	TreeSeasonSnapshot sample(ServerLevel level) throws Throwable {
		// The casts are required: invokeExact needs the call-site type (ServerLevel)int to match
		// the handle's type exactly.
		int id = (int) seasonId.invokeExact(level);
		float progress = (float) seasonProgress.invokeExact(level);
		float year = (float) yearProgress.invokeExact(level);
		long day = (long) absoluteDay.invokeExact(level);
		return TreeSeasonSnapshot.create(
			id,
			progress,
			year,
			day,
			TreeSeasonSnapshot.Source.AI_REBORN);
	}
}
