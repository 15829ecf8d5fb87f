/*
 * Measures client frame times while a level is being rendered and logs one summary line per window
 * of ten seconds or more. onFrame hands each frame to the nested State holder, whose static fields
 * keep the sampled level, the window start, the previous frame timestamp and a growing array of
 * frame durations. Stopping rendering, or switching to another level, clears the window. When a
 * window ends it is summarised into FPS, 1%-low, p99, heap and world figures, and sampling
 * restarts.
 */
package net.mcreator.vrrwtreesandlandscape.client.instancing.debug;

import java.util.Arrays;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Rd32Benchmark {

	/**
	 * Read once when the class initialises: true only if the variable is exactly "1", while an
	 * unset variable, any other value or a SecurityException gives false.
	 */
	public static final boolean ENABLED = readEnabledFlag();

	private Rd32Benchmark() {
	}

	public static void onFrame(boolean renderLevel) {
		State.onFrame(renderLevel);
	}

	private static boolean readEnabledFlag() {
		try {
			return "1".equals(System.getenv("VRRW_RD32_BENCHMARK"));
		} catch (SecurityException ignored) {
			return false;
		}
	}

	/**
	 * Kept in a nested class so the logger and the sample array are created on the first onFrame
	 * call, not when ENABLED is read.
	 */
	private static final class State {

		private static final Logger LOGGER = LoggerFactory.getLogger("VrrwRd32Benchmark");
		private static final long WINDOW_NANOS = 10_000_000_000L;
		private static final int INITIAL_SAMPLE_CAPACITY = 2048;

		private static ClientLevel sampledLevel;
		private static long windowStartNanos;
		private static long previousFrameNanos;
		// Frame times of the current window; grows by doubling when full.
		private static long[] frameNanos = new long[INITIAL_SAMPLE_CAPACITY];
		private static int sampleCount;

		private static void onFrame(boolean renderLevel) {
			Minecraft minecraft = Minecraft.getInstance();
			ClientLevel level = minecraft.level;
			long now = System.nanoTime();
			// Setting sampledLevel to null makes the next rendered frame take the new-level branch
			// and start fresh.
			if (!renderLevel || level == null) {
				reset(null);
				return;
			}
			// The first frame in a new level only stamps times, since the gap to the previous
			// frame belongs to another level.
			if (level != sampledLevel) {
				reset(level);
				windowStartNanos = now;
				previousFrameNanos = now;
				LOGGER.info("[VRRW-RD32] sampling started: dimension={}, RD={}", level.dimension().location(), minecraft.options.renderDistance().get());
				return;
			}
			if (previousFrameNanos != 0L) {
				long elapsed = now - previousFrameNanos;
				// Zero or negative gaps are dropped rather than stored as samples.
				if (elapsed > 0L) {
					append(elapsed);
				}
			}
			previousFrameNanos = now;
			if (windowStartNanos == 0L) {
				windowStartNanos = now;
				return;
			}

			long windowElapsed = now - windowStartNanos;
			// At 60 FPS a window holds about 600 samples; clearing the count keeps the grown array
			// for reuse.
			if (windowElapsed >= WINDOW_NANOS && sampleCount > 0) {
				publish(minecraft, level, windowElapsed);
				sampleCount = 0;
				windowStartNanos = now;
			}
		}

		private static void append(long elapsedNanos) {
			if (sampleCount == frameNanos.length) {
				// Capacity doubles, for example from 2048 to 4096 slots.
				frameNanos = Arrays.copyOf(frameNanos, frameNanos.length << 1);
			}
			frameNanos[sampleCount++] = elapsedNanos;
		}

		private static void publish(Minecraft minecraft, ClientLevel level, long windowElapsedNanos) {
			long totalFrameNanos = 0L;
			for (int i = 0; i < sampleCount; i++) {
				totalFrameNanos += frameNanos[i];
			}

			long[] sorted = Arrays.copyOf(frameNanos, sampleCount);
			Arrays.sort(sorted);
			// The slowest 1% of frames (at least one) make up the 1%-low figure.
			int worstFrameCount = Math.max(1, (sampleCount + 99) / 100);
			long worstFrameNanos = 0L;
			for (int i = sampleCount - worstFrameCount; i < sampleCount; i++) {
				worstFrameNanos += sorted[i];
			}
			// For example, 2048 samples give ceil(2027.52) - 1 = 2027, the 2028th smallest frame;
			// the clamps keep the index inside the array.
			int p99Index = Math.min(sampleCount - 1, Math.max(0, (int)Math.ceil((double)sampleCount * 0.99D) - 1));

			double averageFrameNanos = (double)totalFrameNanos / sampleCount;
			double averageFps = 1_000_000_000.0D / averageFrameNanos;
			// The mean of the slowest frames, converted to FPS.
			double onePercentLowFps = 1_000_000_000.0D / ((double)worstFrameNanos / worstFrameCount);
			double averageFrameMillis = averageFrameNanos / 1_000_000.0D;
			double p99FrameMillis = sorted[p99Index] / 1_000_000.0D;

			Runtime runtime = Runtime.getRuntime();
			// Shifting by 20 converts bytes to MiB and drops the fraction.
			long heapUsedMiB = (runtime.totalMemory() - runtime.freeMemory()) >> 20;
			long heapCommittedMiB = runtime.totalMemory() >> 20;
			long heapMaxMiB = runtime.maxMemory() >> 20;
			String playerPosition = minecraft.player == null
				? "n/a"
				: Math.round(minecraft.player.getX()) + "," + Math.round(minecraft.player.getY()) + "," + Math.round(minecraft.player.getZ());

			LOGGER.info(
				"[VRRW-RD32] window={}s, frames={}, avg={} FPS, 1%-low={} FPS, frame-avg={}ms, frame-p99={}ms, mc-fps={}, RD={}, client-chunks={}, heap={}/{}/{} MiB (used/committed/max), dimension={}, player={}",
				round2(windowElapsedNanos / 1_000_000_000.0D),
				sampleCount,
				round1(averageFps),
				round1(onePercentLowFps),
				round2(averageFrameMillis),
				round2(p99FrameMillis),
				minecraft.getFps(),
				minecraft.options.renderDistance().get(),
				level.getChunkSource().getLoadedChunksCount(),
				heapUsedMiB,
				heapCommittedMiB,
				heapMaxMiB,
				level.dimension().location(),
				playerPosition
			);
		}

		/**
		 * Only the count is cleared; old values stay in the array and are overwritten by later
		 * samples.
		 */
		private static void reset(ClientLevel level) {
			sampledLevel = level;
			windowStartNanos = 0L;
			previousFrameNanos = 0L;
			sampleCount = 0;
		}

		private static double round1(double value) {
			// Math.rint rounds halves to the even neighbour, for example 2.25 becomes 2.2.
			return Math.rint(value * 10.0D) / 10.0D;
		}

		private static double round2(double value) {
			return Math.rint(value * 100.0D) / 100.0D;
		}
	}
}
