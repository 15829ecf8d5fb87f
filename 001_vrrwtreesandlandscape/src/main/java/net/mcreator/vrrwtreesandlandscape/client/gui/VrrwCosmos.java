package net.mcreator.vrrwtreesandlandscape.client.gui;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

/**
 * CLIENT-ONLY cosmic backdrop for the VRRW front menu: deep space, a
 * Milky-Way glow band, two planets labelled with save names, twinkling
 * stars (some with cross-shaped flares) and shooting stars.
 *
 * The star field is derived from a fixed seed, so the same stars are
 * shown every time.
 */
public final class VrrwCosmos {
	private VrrwCosmos() {
	}

	private static final int STAR_COUNT = 260;

	private static final float[] STAR_X = new float[STAR_COUNT];
	private static final float[] STAR_Y = new float[STAR_COUNT];
	private static final float[] STAR_PHASE = new float[STAR_COUNT];
	private static final float[] STAR_SPEED = new float[STAR_COUNT];
	private static final float[] STAR_BASE = new float[STAR_COUNT];
	private static final int[] STAR_TINT = new int[STAR_COUNT];
	private static final boolean[] STAR_BIG = new boolean[STAR_COUNT];

	static {
		// Changing the seed, or the order of next() calls below, reshuffles every star.
		long seed = 0x5DEECE66DL;
		for (int i = 0; i < STAR_COUNT; i++) {
			seed = next(seed);
			STAR_X[i] = frac(seed);
			seed = next(seed);
			// Squeeze stars towards the vertical middle of the sky.
			float v = frac(seed);
			// v = 0 gives 0.225, v = 0.5 gives 0.5, and v near 1 gives nearly 1.0, so the lower
			// half is squeezed harder than the upper.
			STAR_Y[i] = 0.50f + (v - 0.5f) * (0.55f + 0.45f * v);
			seed = next(seed);
			STAR_PHASE[i] = frac(seed) * (float) (Math.PI * 2);
			seed = next(seed);
			STAR_SPEED[i] = 0.6f + frac(seed) * 2.4f;
			seed = next(seed);
			STAR_BASE[i] = 0.45f + frac(seed) * 0.55f;
			seed = next(seed);
			float t = frac(seed);
			// Alpha is left 0 here for drawStars to OR in. About 70% of stars are white, 18%
			// blue-white and 12% warm.
			STAR_TINT[i] = t < 0.7f ? 0x00FFFFFF : t < 0.88f ? 0x00BFD8FF : 0x00FFE3B0;
			seed = next(seed);
			// About 10% of stars are big.
			STAR_BIG[i] = frac(seed) > 0.9f;
		}
	}

	private static long next(long s) {
		// 48-bit linear congruential step. Since + binds tighter than &, this is (s * M + 0xB)
		// masked to 48 bits.
		return s * 0x5DEECE66DL + 0xBL & 0xFFFFFFFFFFFFL;
	}

	private static float frac(long s) {
		// Takes state bits 16 to 39 and divides by 2^24, giving a value in [0, 1).
		return ((s >>> 16) & 0xFFFFFFL) / (float) 0x1000000;
	}

	/** Maximum number of columns the Milky-Way band is drawn in. */
	private static final int BAND_COLUMNS = 72;

	// ======================================================================
	//  Drawing
	// ======================================================================

	public static void draw(GuiGraphics g, int width, int height) {
		if (width <= 0 || height <= 0) {
			return;
		}
		// On any exception the flat backdrop is painted over whatever layers were already drawn.
		try {
			// The hour wrap keeps the float seconds small. At the wrap every animation jumps once.
			float t = (Util.getMillis() % 3_600_000L) / 1000.0f;
			// Each layer paints over the previous one, so the call order is the depth order.
			drawSpace(g, width, height);
			drawMilkyWay(g, width, height, t);
			// Planets behind the stars.
			drawPlanets(g, width, height, t);
			drawStars(g, width, height, t);
			drawMeteors(g, width, height, t);
			// Darkening strip along the bottom quarter.
			VrrwUiKit.drawVerticalGradient(g, 0, height * 3 / 4, width, Math.max(1, height / 4), 0x00000000, 0xAA000000, 24);
		} catch (Throwable ignored) {
			VrrwUiKit.drawFlatBackdrop(g, width, height);
		}
	}

	private static void drawSpace(GuiGraphics g, int width, int height) {
		VrrwUiKit.drawVerticalGradient(g, 0, 0, width, height, 0xFF05070F, 0xFF010206, 32);
		// A faint haze across the top third of the sky.
		VrrwUiKit.drawVerticalGradient(g, 0, 0, width, Math.max(1, height / 3), 0x14203A80, 0x00000000, 24);
	}

	/**
	 * Milky Way: a luminous band across the sky, drawn as vertical
	 * columns whose centre and thickness follow slow sine curves. Three
	 * stacked translucent layers per column make the core brighter than
	 * the edges.
	 */
	private static void drawMilkyWay(GuiGraphics g, int width, int height, float t) {
		// The step rounds down. Width 500 gives step 6 and 84 columns, the last one running past
		// the right edge.
		int step = Math.max(1, width / BAND_COLUMNS);
		float drift = t * 1.5f;
		for (int x = 0; x < width; x += step) {
			float u = (float) x / width;
			float centre = 0.46f + 0.10f * Mth.sin(u * 2.4f + 0.6f);
			float thick = 0.16f + 0.05f * Mth.sin(u * 3.7f + drift * 0.05f);
			int cy = (int) (centre * height);
			int half = Math.max(2, (int) (thick * height * 0.5f));
			for (int layer = 0; layer < 3; layer++) {
				// With half = 30, the spreads are 30, 20 and 10 at alphas 0x0A, 0x13 and 0x1C, so
				// the overlap is brightest at the core.
				int spread = half - layer * (half / 3);
				if (spread <= 0) {
					continue;
				}
				int alpha = 0x0A + layer * 0x09;
				g.fill(x, cy - spread, x + step, cy + spread, (alpha << 24) | 0x6C8CD8);
			}
		}
	}

	/**
	 * Two planets slowly drifting across the sky in opposite directions:
	 * a blue world in the upper part and a smaller rust moon lower down,
	 * each labelled with the name of a save folder.
	 */
	private static void drawPlanets(GuiGraphics g, int width, int height, float t) {
		String[] worlds = worldNames();
		// Main world: upper area, drifting left.
		int x1 = (int) (width * (0.82f - (t * 0.004f % 1.4f)) + width * 0.20f);
		int y1 = (int) (height * 0.24f);
		int r1 = Math.max(16, height / 9);
		planet(g, x1, y1, r1, 0xFF4A6EA8, 0xFF9FC6FF);
		planetLabel(g, worlds.length > 0 ? worlds[0] : null, x1, y1 - r1 - 12, 0xFF9FC6FF);
		// The moon drifts slowly to the right.
		int x2 = (int) (width * (0.18f + (t * 0.0025f % 1.4f)) - width * 0.20f);
		int y2 = (int) (height * 0.70f);
		int r2 = Math.max(10, height / 16);
		planet(g, x2, y2, r2, 0xFF8A5A3C, 0xFFE0A878);
		planetLabel(g, worlds.length > 1 ? worlds[1] : null, x2, y2 - r2 - 12, 0xFFE0A878);
	}

	/**
	 * Faint world name above each body — the planets carry the player's
	 * own save names. Centred on the planet; skipped when fully
	 * off-screen.
	 */
	private static void planetLabel(GuiGraphics g, String name, int cx, int y, int accent) {
		if (name == null || name.isEmpty()) {
			return;
		}
		Font font = Minecraft.getInstance().font;
		int w = font.width(name);
		if (cx + w / 2 < 0 || cx - w / 2 > g.guiWidth()) {
			return;
		}
		g.fill(cx - w / 2 - 5, y - 3, cx + w / 2 + 5, y + 11, 0x66000000);
		g.fill(cx - w / 2 - 5, y - 3, cx - w / 2 - 4, y + 11, accent);
		g.drawString(font, Component.literal(name), cx - w / 2, y, accent, false);
	}

	/** Cached world-directory names for the planet labels. */
	private static String[] cachedWorlds;

	private static String[] worldNames() {
		// Filled once per session, so saves created or deleted later don't change the labels. The
		// fallback pair is cached too.
		String[] cached = cachedWorlds;
		if (cached != null) {
			return cached;
		}
		List<String> found = new ArrayList<>();
		try {
			Path dir = Minecraft.getInstance().getLevelSource().getBaseDir();
			try (Stream<Path> stream = Files.list(dir)) {
				// At most 8 folders in Files.list order. Only the first two become labels.
				stream.filter(Files::isDirectory).limit(8)
						.forEach(p -> found.add(p.getFileName().toString()));
			}
		} catch (Throwable ignored) {
			// no dir listing available yet — keep the fallbacks
		}
		if (found.isEmpty()) {
			found.add("New World");
			found.add("Unexplored");
		}
		cached = found.toArray(new String[0]);
		cachedWorlds = cached;
		return cached;
	}

	private static void planet(GuiGraphics g, int cx, int cy, int r, int body, int limb) {
		// Skip planets that are well off-screen.
		if (cx + r * 2 < 0 || cx - r * 2 > g.guiWidth()) {
			return;
		}
		// Soft atmosphere halo: a few widening rim passes of the limb
		// colour at falling alpha.
		for (int i = 4; i >= 1; i--) {
			int rr = r + i * Math.max(2, r / 6);
			// Outermost pass i = 4 has alpha 6, and innermost i = 1 has 21. Rows step 2 px and
			// each fill is 2 px tall.
			int alpha = 0x1A - i * 5;
			for (int dy = -rr; dy <= rr; dy += 2) {
				int dx = (int) Math.sqrt(Math.max(0, rr * rr - dy * dy));
				if (dx > 0) {
					g.fill(cx - dx, cy + dy, cx + dx, cy + dy + 2, (alpha << 24) | (limb & 0xFFFFFF));
				}
			}
		}
		// The disc: 6 segments per row carry a lit→shadow grade from the
		// upper left towards the lower right.
		for (int dy = -r; dy <= r; dy++) {
			int dx = (int) Math.sqrt(Math.max(0, r * r - dy * dy));
			if (dx <= 0) {
				continue;
			}
			int y = cy + dy;
			for (int seg = 0; seg < 6; seg++) {
				int x0 = cx - dx + (2 * dx * seg) / 6;
				int x1 = cx - dx + (2 * dx * (seg + 1)) / 6;
				if (x1 <= x0) {
					continue;
				}
				float u = (seg + 0.5f) / 6.0f; // 0 = sun-left, 1 = shadow-right
				// Top-left segment: 1.15 − 0.125 + 0.45 ≈ 1.48, clamped to 1. Bottom-right: 1.15 −
				// 1.375 − 0.45 < 0, clamped to 0.
				float lit = Mth.clamp(1.15f - u * 1.5f - (dy / (float) r) * 0.45f, 0f, 1f);
				int col = VrrwUiKit.lerpColor(body, 0xFF000308, 0.55f);
				col = VrrwUiKit.lerpColor(col, limb, lit);
				g.fill(x0, y, x1, y + 1, col);
			}
		}
		// Bright rim on the left edge, down to a third below the centre.
		for (int dy = -r; dy <= r; dy++) {
			int dx = (int) Math.sqrt(Math.max(0, r * r - dy * dy));
			if (dx > 1 && dy <= r / 3) {
				g.fill(cx - dx, cy + dy, cx - dx + 2, cy + dy + 1, 0x96000000 | (limb & 0xFFFFFF));
			}
		}
		VrrwUiKit.drawGlowRect(g, cx - r, cy - r, r * 2, r * 2, limb, 0.80f);
	}

	/** Shooting stars: rare, fast, leaving short fading tails. */
	private static void drawMeteors(GuiGraphics g, int width, int height, float t) {
		for (int i = 0; i < 3; i++) {
			float period = 7.0f + i * 4.3f;
			// Meteor i is visible only for the first 1.1 s of its 7.0, 11.3 or 15.6 s period.
			float phase = (t + i * 2.7f) % period;
			float life = 1.1f;
			if (phase > life) {
				continue; // most of the time: quiet sky
			}
			float p = phase / life;
			float sx = (0.12f + i * 0.31f) % 1.0f;
			float startX = width * (sx + 0.35f * p) + width * 0.05f;
			float startY = height * (0.10f + i * 0.22f) + height * 0.30f * p;
			int len = Math.max(18, width / 26);
			float fade = 1.0f - p;
			for (int s = 0; s < len; s++) {
				float f = 1.0f - (float) s / len;
				// Tail alpha falls with the square of the distance along the tail and linearly
				// with the meteor's age.
				int a = (int) (0xD7 * fade * f * f);
				if (a < 6) {
					continue;
				}
				int x = (int) (startX - s * 1.9f);
				int y = (int) (startY - s * 0.85f);
				if (x < 0 || y < 0 || x >= width || y >= height) {
					continue;
				}
				g.fill(x, y, x + 2, y + 2, (a << 24) | 0xEAF4FF);
			}
		}
	}

	private static void drawStars(GuiGraphics g, int width, int height, float t) {
		float scroll = t * 0.012f;
		for (int i = 0; i < STAR_COUNT; i++) {
			float fx = (STAR_X[i] + scroll * (STAR_BIG[i] ? 1.6f : 1.0f));
			// fx is never negative, so truncation here equals floor and keeps the fraction in [0,
			// 1).
			fx -= (int) fx;
			int x = (int) (fx * width);
			int y = (int) (STAR_Y[i] * height);
			if (y < 0 || y >= height) {
				continue;
			}
			// Twinkle ranges over [0.1, 1.0].
			float twinkle = 0.55f + 0.45f * Mth.sin(t * STAR_SPEED[i] + STAR_PHASE[i]);
			int alpha = (int) (STAR_BASE[i] * twinkle * 255);
			if (alpha < 8) {
				continue;
			}
			int colour = (Math.min(255, alpha) << 24) | STAR_TINT[i];
			if (STAR_BIG[i]) {
				g.fill(x, y, x + 2, y + 2, colour);
				// Only the brightest big stars (alpha above 190) get the cross flare.
				if (alpha > 190) {
					int soft = (alpha / 3) << 24 | STAR_TINT[i];
					g.fill(x - 2, y, x + 4, y + 1, soft);
					g.fill(x, y - 2, x + 1, y + 4, soft);
				}
			} else {
				g.fill(x, y, x + 1, y + 1, colour);
			}
		}
	}
}
