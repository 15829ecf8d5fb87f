package net.mcreator.vrrwtreesandlandscape.client.instancing.render.tree;

import org.jetbrains.annotations.Nullable;

/**
 * Seasonal leaf tint palette.  Constant control points per season are
 * blended into the next season with a smoothstep over the last part of
 * each season.
 */
final class TreeSeasonColors {
	private static final LeafTint[] PALETTE = {
		new LeafTint(0.86f, 1.06f, 0.80f),
		new LeafTint(1.00f, 1.00f, 1.00f),
		new LeafTint(1.20f, 0.58f, 0.20f),
		new LeafTint(0.73f, 0.80f, 0.67f),
	};

	private TreeSeasonColors() {
	}

	static LeafTint tint(@Nullable TreeSeasonSnapshot snapshot) {
		if (snapshot == null) {
			// Without a snapshot the unit tint (1, 1, 1) is used.
			return PALETTE[1];
		}

		// floorMod wraps any id into 0..3, for example -1 maps to 3.
		int current = Math.floorMod(snapshot.seasonId(), PALETTE.length);
		// The mask equals modulo 4 only while PALETTE has exactly four entries.
		int next = (current + 1) & 3;
		// Blending starts at progress 0.55 and completes at 1.0. Progress 0.775 gives x 0.5 and
		// blend 0.5.
		float x = clamp01((snapshot.seasonProgress() - 0.55f) / 0.45f);
		float blend = x * x * (3.0f - (2.0f * x));
		LeafTint a = PALETTE[current];
		LeafTint b = PALETTE[next];
		return new LeafTint(
			mix(a.red(), b.red(), blend),
			mix(a.green(), b.green(), blend),
			mix(a.blue(), b.blue(), blend));
	}

	private static float mix(float a, float b, float amount) {
		return a + ((b - a) * amount);
	}

	private static float clamp01(float value) {
		return Math.max(0.0f, Math.min(1.0f, value));
	}

	record LeafTint(float red, float green, float blue) {
	}
}
