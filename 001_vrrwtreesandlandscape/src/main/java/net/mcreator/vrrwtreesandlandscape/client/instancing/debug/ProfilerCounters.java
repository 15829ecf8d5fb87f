package net.mcreator.vrrwtreesandlandscape.client.instancing.debug;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * In-process counter/timer store for the instancing hot paths. A disabled
 * profiler costs one volatile boolean read per {@link #inc}/{@link #addTime}
 * call site.
 *
 * Thread model: counters tolerate concurrent increments (compute-if-absent via
 * ConcurrentHashMap + AtomicLong — allocates the atomic ONCE per key, so
 * steady-state increments are allocation-free). Window rolls and the published
 * per-window numbers are plain fields after the roll.
 */
public final class ProfilerCounters {
	private ProfilerCounters() {
	}

	/**
	 * Volatile so the one-read check on every hot-path call sees a toggle made on another thread.
	 */
	private static volatile boolean enabled;
	private static final Map<String, java.util.concurrent.atomic.AtomicLong> COUNTERS = new ConcurrentHashMap<>();
	private static final Map<String, java.util.concurrent.atomic.AtomicLong> TIMERS_NS = new ConcurrentHashMap<>();

	// Totals published by the last completed window.
	private static final Map<String, Long> LAST_COUNTS = new LinkedHashMap<>();
	private static final Map<String, Long> LAST_TIME_NS = new LinkedHashMap<>();
	private static final Map<String, Long> LAST_MAX_NS = new HashMap<>();
	private static final Map<String, java.util.concurrent.atomic.AtomicLong> MAX_NS = new ConcurrentHashMap<>();

	/** Publish window length in frames; counted per roll call, no clock reads. */
	private static final int FRAMES_PER_WINDOW = 50;
	private static int frameInWindow;

	public static void setEnabled(boolean on) {
		if (enabled == on) {
			return;
		}
		// Turning off clears every accumulator and published total, so a later enable starts from
		// empty windows.
		enabled = on;
		if (!on) {
			reset();
		}
	}

	public static boolean isEnabled() {
		return enabled;
	}

	/** Cheap count increment; one boolean read + one CHM lookup when enabled. */
	public static void inc(String key) {
		add(key, 1L);
	}

	public static void add(String key, long delta) {
		if (!enabled) {
			return;
		}
		COUNTERS.computeIfAbsent(key, k -> new java.util.concurrent.atomic.AtomicLong()).addAndGet(delta);
	}

	/** Current accumulated value of a counter in the open window. */
	public static long get(String key) {
		if (!enabled) {
			return 0L;
		}
		java.util.concurrent.atomic.AtomicLong v = COUNTERS.get(key);
		return v == null ? 0L : v.get();
	}

	/** Set (rather than increment) a level value, e.g. for gauges. */
	public static void set(String key, long value) {
		if (!enabled) {
			return;
		}
		COUNTERS.computeIfAbsent(key, k -> new java.util.concurrent.atomic.AtomicLong()).set(value);
	}

	/** Accumulate a span's nanos and track the longest single span. */
	public static void addTime(String key, long nanos) {
		if (!enabled) {
			return;
		}
		TIMERS_NS.computeIfAbsent(key, k -> new java.util.concurrent.atomic.AtomicLong()).addAndGet(nanos);
		// CAS loop that retries only while this span is still longer than the stored max. A larger
		// value written concurrently ends the loop.
		java.util.concurrent.atomic.AtomicLong max = MAX_NS.computeIfAbsent(key, k -> new java.util.concurrent.atomic.AtomicLong());
		long prev;
		do {
			prev = max.get();
		} while (nanos > prev && !max.compareAndSet(prev, nanos));
	}

	/**
	 * Time a span with a lambda. The system clock is ONLY read when profiling is
	 * enabled — disabled is a direct call, no nanos, no boxing.
	 */
	public static void timed(String key, Runnable body) {
		if (!enabled) {
			body.run();
			return;
		}
		long start = System.nanoTime();
		try {
			body.run();
		} finally {
			// In finally, so a body that throws is still timed.
			addTime(key, System.nanoTime() - start);
		}
	}

	/** Advance the window; every {@link #FRAMES_PER_WINDOW}th call folds the accumulators into the published totals. Once per frame. */
	public static void rollWindow() {
		if (!enabled) {
			return;
		}
		// Only every 50th call publishes. Calls 1 to 49 of a window return here.
		frameInWindow++;
		if (frameInWindow < FRAMES_PER_WINDOW) {
			return;
		}
		frameInWindow = 0;
		for (Map.Entry<String, java.util.concurrent.atomic.AtomicLong> e : COUNTERS.entrySet()) {
			String key = e.getKey();
			// getAndSet zeroes in one step, so an increment racing with the roll lands in the next
			// window instead of being lost.
			long win = e.getValue().getAndSet(0L);
			if (key.startsWith("gauge.")) {
				// gauges keep their value into the next window instead of restarting at zero
				LAST_COUNTS.put(key, win);
				COUNTERS.get(key).set(win);
			} else {
				LAST_COUNTS.put(key, win);
			}
		}
		// Keys are never removed by a roll, so a timer idle for a whole window publishes 0 instead
		// of disappearing.
		for (Map.Entry<String, java.util.concurrent.atomic.AtomicLong> e : TIMERS_NS.entrySet()) {
			String key = e.getKey();
			long win = e.getValue().getAndSet(0L);
			LAST_TIME_NS.put(key, win);
		}
		for (Map.Entry<String, java.util.concurrent.atomic.AtomicLong> e : MAX_NS.entrySet()) {
			String key = e.getKey();
			LAST_MAX_NS.put(key, e.getValue().getAndSet(0L));
		}
	}

	/** Per-frame microseconds for a timer over the last published window. */
	public static double microsPerFrame(String key) {
		Long total = LAST_TIME_NS.get(key);
		if (total == null) {
			return 0;
		}
		// For example, 25,000,000 ns over a 50-frame window gives 25,000 µs / 50 = 500 µs per
		// frame.
		return total / 1000.0 / FRAMES_PER_WINDOW;
	}

	/** Per-frame count for a counter over the last published window. */
	public static double perFrame(String key) {
		Long total = LAST_COUNTS.get(key);
		if (total == null) {
			return 0;
		}
		// For example, 100 counts over 50 frames gives 2.0 per frame.
		return total / (double) FRAMES_PER_WINDOW;
	}

	/** Raw last-window total (gauges / point counts, not per-frame). */
	public static long lastValue(String key) {
		Long v = LAST_COUNTS.get(key);
		return v == null ? 0L : v;
	}

	/** Worst single-span microseconds in the last window — spike visibility averages hide. */
	public static double peakMicros(String key) {
		Long v = LAST_MAX_NS.get(key);
		return v == null ? 0 : v / 1000.0;
	}

	/**
	 * Leaves the enabled flag as it is. Only the data and the frame position are cleared.
	 */
	public static void reset() {
		COUNTERS.clear();
		TIMERS_NS.clear();
		MAX_NS.clear();
		LAST_COUNTS.clear();
		LAST_TIME_NS.clear();
		LAST_MAX_NS.clear();
		frameInWindow = 0;
	}

	/** Last-window timer keys sorted by per-frame cost, descending. */
	public static List<Map.Entry<String, Double>> sortedTimings() {
		List<Map.Entry<String, Double>> out = new ArrayList<>();
		for (String key : LAST_TIME_NS.keySet()) {
			out.add(Map.entry(key, microsPerFrame(key)));
		}
		// Negated so that larger costs sort first.
		out.sort(java.util.Comparator.<Map.Entry<String, Double>>comparingDouble(e -> -e.getValue()));
		return out;
	}

	/** Last-window counter keys sorted by per-frame rate, descending. */
	public static List<Map.Entry<String, Double>> sortedCounters() {
		List<Map.Entry<String, Double>> out = new ArrayList<>();
		for (String key : LAST_COUNTS.keySet()) {
			out.add(Map.entry(key, perFrame(key)));
		}
		out.sort(java.util.Comparator.<Map.Entry<String, Double>>comparingDouble(e -> -e.getValue()));
		return out;
	}

	public static int windowFrames() {
		return FRAMES_PER_WINDOW;
	}
}
