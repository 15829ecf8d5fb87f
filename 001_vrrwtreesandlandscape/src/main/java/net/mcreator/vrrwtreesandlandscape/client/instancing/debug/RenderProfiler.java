/*
 * Measures render-thread CPU time for named sections over windows of 50 profiled frames and logs
 * each window's averages. beginFrame decides whether the frame is profiled: the config must be on,
 * renderLevel must be true and a client level must exist. It also switches ProfilerCounters and
 * ObjanimProfilerBridge to match. section and endSection add nanoseconds to running per-name
 * totals. endFrame counts the frame and, once the window fills, turns the totals into per-frame
 * averages, stores them in the last-window maps, logs summary lines and clears the totals. All
 * state is static and shared, so each frame must follow the order begin, sections, end.
 */
package net.mcreator.vrrwtreesandlandscape.client.instancing.debug;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.mcreator.vrrwtreesandlandscape.client.instancing.config.ClientConfig;
import net.minecraft.client.Minecraft;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Render-thread frame profiler.
 *
 * Intended use in rendering code:
 * <pre>
 * RenderProfiler.beginFrame(true);
 * try (RenderProfiler.Section s = RenderProfiler.section("world.exactSolid")) {
 *     // ...
 * }
 * ...
 * RenderProfiler.endFrame();
 * </pre>
 *
 * Enabled through {@code ClientConfig.ENABLE_RENDER_PROFILER}. Results are
 * printed to the log every {@link #WINDOW_FRAMES} frames and can also be
 * polled via {@link #snapshot()}.
 *
 * Design goals:
 *   - single-threaded (all calls must be on the render thread),
 *   - cheap disabled fast-path for sections (single boolean check).
 */
public final class RenderProfiler {
	private static final Logger LOGGER = LoggerFactory.getLogger("VrrwProfiler");
	/**
	 * Window length in profiled frames and also the divisor for every average, so changing it
	 * changes both how often results are logged and the scale of each average.
	 */
	public static final int WINDOW_FRAMES = 50;

	/**
	 * Nanoseconds accumulated per section name in the current window; cleared when a window is
	 * published or discarded.
	 */
	private static final Map<String, Long> sectionTotals = new HashMap<>();
	/**
	 * How many times each section was closed in the current window, always merged and cleared
	 * together with sectionTotals.
	 */
	private static final Map<String, Long> sectionCounts = new HashMap<>();
	/**
	 * Published µs-per-frame averages from the last completed window. Not cleared at window end,
	 * so a section that stops running keeps its last value until reset; snapshot and
	 * totalMicrosPerFrame read from here.
	 */
	private static final Map<String, Double> lastAvgMicros = new HashMap<>();
	/**
	 * Call counts published alongside lastAvgMicros under the same keys.
	 */
	private static final Map<String, Long> lastCounts = new HashMap<>();

	/**
	 * Profiled frames finished in the current window, from 0 to WINDOW_FRAMES - 1 between calls;
	 * only endFrame advances it.
	 */
	private static int frameInWindow = 0;
	/**
	 * Taken only on the first frame of a window, so the measured window includes the time between
	 * frames, not just time inside them.
	 */
	private static long windowStartNanos = 0L;
	private static long frameStartNanos = 0L;
	/**
	 * Increments on every beginFrame, profiled or not, so it keeps numbering render frames while
	 * profiling is off; it is passed to ChunkLayerMetrics.
	 */
	private static long renderFrameId = 0L;
	/**
	 * True from a profiled beginFrame until the next beginFrame or reset; section and endFrame do
	 * nothing while it is false.
	 */
	private static boolean frameActive = false;
	/**
	 * Volatile so other threads can read the latest window results without locking; written only
	 * at window end and in reset.
	 */
	private static volatile double lastMeasuredFps = 0.0;
	private static volatile double lastAverageFrameMillis = 0.0;

	/**
	 * Name of the one section being timed, or null; sections do not nest.
	 */
	private static String openSection = null;
	private static long openStart = 0L;

	private RenderProfiler() {}

	/**
	 * Must run once per frame before any section. If the frame is not profiled, any partial window
	 * is dropped and the helper profilers are switched off before returning.
	 */
	public static void beginFrame(boolean renderLevel) {
		renderFrameId++;
		boolean active = isEnabled() && renderLevel && Minecraft.getInstance().level != null;
		if (!active) {
			// Do not attribute partial samples if profiling is toggled mid-window.
			if (frameActive || frameInWindow != 0 || openSection != null) discardPartialWindow();
			frameActive = false;
			ObjanimProfilerBridge.syncEnabled(false);
			ProfilerCounters.setEnabled(false);
			ChunkLayerMetrics.beginFrame(renderFrameId, false);
			return;
		}

		frameActive = true;
		ProfilerCounters.setEnabled(true);
		ObjanimProfilerBridge.syncEnabled(true);
		// The flag is true only on the frame whose endFrame will complete the window, the 50th,
		// when frameInWindow is 49.
		ChunkLayerMetrics.beginFrame(renderFrameId, frameInWindow == WINDOW_FRAMES - 1);
		if (frameInWindow == 0) {
			windowStartNanos = System.nanoTime();
		}
		// Start of the current profiled frame; it is cleared again by discardPartialWindow.
		frameStartNanos = System.nanoTime();
	}

	/**
	 * Returns at once for unprofiled frames, so a skipped frame never counts toward the window.
	 */
	public static void endFrame() {
		if (!frameActive) return;
		frameInWindow++;
		// After 50 profiled frames, averages are published and the window restarts at 0.
		if (frameInWindow >= WINDOW_FRAMES) {
			long totalFrameNanos = System.nanoTime() - windowStartNanos;
			// Example: a window lasting 1,000,000,000 ns gives 1e9 / 1e6 / 50 = 20.00 ms per
			// frame, and 50 * 1e9 / 1e9 = 50.0 FPS. The zero check leaves FPS at 0.0 instead of
			// dividing by zero.
			lastAverageFrameMillis = totalFrameNanos / 1_000_000.0 / WINDOW_FRAMES;
			lastMeasuredFps = totalFrameNanos > 0L ? ((double) WINDOW_FRAMES * 1_000_000_000.0 / totalFrameNanos) : 0.0;
			for (Map.Entry<String, Long> e : sectionTotals.entrySet()) {
				String name = e.getKey();
				long totalNanos = e.getValue();
				// The default of 1 applies only if a total has no count; endSection always updates
				// both maps together.
				long count = sectionCounts.getOrDefault(name, 1L);
				// The average is per window frame, not per call. For example, 5,000,000 ns in
				// total becomes 5000 µs / 50 = 100 µs per frame, whether the section ran once or
				// fifty times.
				double avgMicrosPerFrame = (totalNanos / 1000.0) / WINDOW_FRAMES;
				lastAvgMicros.put(name, avgMicrosPerFrame);
				lastCounts.put(name, count);
			}
			ChunkLayerMetrics.publishWindow();
			// Sums every published section, including older entries kept from earlier windows, the
			// same way totalMicrosPerFrame does.
			double totalMicros = lastAvgMicros.values().stream().mapToDouble(Double::doubleValue).sum();
			String chunkLayers = ChunkLayerMetrics.exactSummary();
			LOGGER.info(
				"[VrrwProfiler] frame={} ms, measured={} FPS, VRRW={} \u00b5s/frame. CPU top: {}. GPU: {}. Chunk layers(draws/indices): {}",
				String.format("%.2f", lastAverageFrameMillis),
				String.format("%.1f", lastMeasuredFps),
				String.format("%.1f", totalMicros),
				topSectionsString(3),
				GpuStageProfiler.compactSummary(4),
				chunkLayers.isEmpty() ? "no world sample" : chunkLayers
			);
			// Each detailed logger returns early when its counters show no activity, so these add
			// lines only for active subsystems.
			logGrassPhases();
			logSolidFramePhases();
			logSolidCompaction();
			logObjanimPhases();
			// lastAvgMicros and lastCounts are kept, so snapshot keeps returning this window until
			// the next one is published.
			sectionTotals.clear();
			sectionCounts.clear();
			frameInWindow = 0;
		}
	}

	/** Returns a shared AutoCloseable that ends the named section on close. */
	public static Section section(String name) {
		// Unprofiled frames get the shared no-op handle, so closing it has no effect.
		if (!frameActive) return NOOP_SECTION;
		if (openSection != null) {
			// Only one section can be open at a time; opening another one
			// ends the previous section first.
			endSection();
		}
		// Sections are keyed by name, so reopening the same name within a window adds to the same
		// total and count.
		openSection = name;
		openStart = System.nanoTime();
		// Every profiled call returns the same handle, and closing it ends whatever section is
		// open at that moment.
		return SECTION_CLOSE;
	}

	/**
	 * Adds the elapsed nanoseconds and one call to the open section's entries, then clears it;
	 * with nothing open it returns at once.
	 */
	public static void endSection() {
		if (openSection == null) return;
		long dt = System.nanoTime() - openStart;
		sectionTotals.merge(openSection, dt, Long::sum);
		sectionCounts.merge(openSection, 1L, Long::sum);
		openSection = null;
	}

	/**
	 * Read on every beginFrame, so a config change takes effect on the next frame, and turning it
	 * off mid-window discards the partial window.
	 */
	public static boolean isEnabled() {
		return ClientConfig.safe(ClientConfig.ENABLE_RENDER_PROFILER, false);
	}

	public static boolean isFrameActive() {
		return frameActive;
	}

	/**
	 * Counts every beginFrame, whether or not the frame was profiled.
	 */
	public static long getRenderFrameId() {
		return renderFrameId;
	}

	public static double lastMeasuredFps() {
		return lastMeasuredFps;
	}

	public static double lastAverageFrameMillis() {
		return lastAverageFrameMillis;
	}

	/** Copy of the last window's averages, most expensive section first. */
	public static List<SectionStat> snapshot() {
		// Builds new records on each call, so callers may keep or change the list without touching
		// the profiler's maps.
		List<SectionStat> out = new ArrayList<>(lastAvgMicros.size());
		for (Map.Entry<String, Double> e : lastAvgMicros.entrySet()) {
			// The count falls back to 0 if a name has an average but no published count.
			out.add(new SectionStat(e.getKey(), e.getValue(), lastCounts.getOrDefault(e.getKey(), 0L)));
		}
		// Negating the key sorts by microsPerFrame in descending order; ties have no defined order
		// because the source is a HashMap.
		out.sort(Comparator.comparingDouble((SectionStat s) -> -s.microsPerFrame));
		return out;
	}

	/**
	 * The same sum as the logged VRRW total; 0.0 before any window has been published or after
	 * reset.
	 */
	public static double totalMicrosPerFrame() {
		return lastAvgMicros.values().stream().mapToDouble(Double::doubleValue).sum();
	}

	private static void logGrassPhases() {
		double scan = ProfilerCounters.microsPerFrame("grass.phase.scanQueue");
		double draw = ProfilerCounters.microsPerFrame("grass.phase.draw");
		double sort = ProfilerCounters.microsPerFrame("grass.phase.residentSort");
		double delta = ProfilerCounters.microsPerFrame("grass.phase.sortedDelta");
		double desired = ProfilerCounters.microsPerFrame("grass.phase.refreshDesired");
		// Skipped when both the scan and draw averages are 0 or less, even if other grass counters
		// or gauges have values.
		if (scan <= 0.0 && draw <= 0.0) return;
		LOGGER.info(
			"[VrrwProfiler] grass phases \u00b5s/frame: scanQueue={} (peak {}), draw={} [visibility={}, sort={}, submit={}], desiredRefresh={}, sortedDelta={}, chunkSubUploads={}/frame, queues=owned:{}/mainTokens:{} retryOwned={} near:{}/visible:{}/upgradeTokens:{} watch={}/{}, residentInstances={}, visibleInstances={}, drawCalls={}",
			String.format("%.0f", scan),
			String.format("%.0f", ProfilerCounters.peakMicros("grass.phase.scanQueue")),
			String.format("%.0f", draw),
			String.format("%.0f", ProfilerCounters.microsPerFrame("grass.phase.visibility")),
			String.format("%.0f", sort),
			String.format("%.0f", ProfilerCounters.microsPerFrame("grass.phase.submit")),
			String.format("%.0f", desired),
			String.format("%.0f", delta),
			String.format("%.2f", ProfilerCounters.perFrame("grass.chunkSubUploads")),
			ProfilerCounters.lastValue("gauge.grass.scanQueue"),
			ProfilerCounters.lastValue("gauge.grass.scanMainTokens"),
			ProfilerCounters.lastValue("gauge.grass.surfaceRetryQueue"),
			ProfilerCounters.lastValue("gauge.grass.surfaceUrgentRetry"),
			ProfilerCounters.lastValue("gauge.grass.surfaceVisibleRetry"),
			ProfilerCounters.lastValue("gauge.grass.surfaceUpgradeTokens"),
			ProfilerCounters.lastValue("gauge.grass.surfaceWatch"),
			ProfilerCounters.lastValue("gauge.grass.surfaceWatchTokens"),
			ProfilerCounters.lastValue("gauge.grass.residentInstances"),
			ProfilerCounters.lastValue("gauge.grass.visibleInstances"),
			ProfilerCounters.lastValue("gauge.grass.drawCalls")
		);
	}

	private static void logSolidFramePhases() {
		double stageInclusive = ProfilerCounters.microsPerFrame("world.solid.cpu");
		double snapshot = ProfilerCounters.microsPerFrame("exact.phase.visibilitySnapshot");
		double rebuild = ProfilerCounters.microsPerFrame("exact.phase.visibilityRebuild");
		double maintenance = ProfilerCounters.microsPerFrame("exact.phase.maintenance");
		double stream = ProfilerCounters.microsPerFrame("exact.phase.streamPrepare");
		double persistent = ProfilerCounters.microsPerFrame("exact.phase.persistentPrepare");
		double draw = ProfilerCounters.microsPerFrame("exact.phase.draw");
		double exactSolid = lastAvgMicros.getOrDefault("exact.solid", 0.0);
		// Example: stageInclusive 3000, snapshot 400 and exact.solid 1500 µs give 1100 µs; if the
		// parts add up to more than the stage, the estimate clamps to 0. exact.solid comes from
		// this class's own section averages, the rest from ProfilerCounters.
		double vanillaEstimate = Math.max(0.0, stageInclusive - snapshot - exactSolid);
		// Skipped only when all the phase averages add up to 0 or less.
		if (stageInclusive + snapshot + rebuild + maintenance + stream + persistent + draw <= 0.0) return;
		LOGGER.info(
			"[VrrwProfiler] solid phases us/frame: stageInclusive={} (peak {}), vanillaEstimate={}, exactSnapshot={}, exactVisibility={} (lists={}/frame, indexMap={}/{} rebuild/reuse), exactMaintenance={}, streamPrepare={}, persistentPrepare={}, exactDraw={}; visibleSections={}, visibleUpload={} KiB/frame, persistentUpload={} KiB/frame, commandUpload={} KiB/frame",
			String.format("%.0f", stageInclusive),
			String.format("%.0f", ProfilerCounters.peakMicros("world.solid.cpu")),
			String.format("%.0f", vanillaEstimate),
			String.format("%.0f", snapshot),
			String.format("%.0f", rebuild),
			String.format("%.2f", ProfilerCounters.perFrame("exact.visibilityRebuilds")),
			String.format("%.2f", ProfilerCounters.perFrame("exact.visibilityIndexMapRebuilds")),
			String.format("%.2f", ProfilerCounters.perFrame("exact.visibilityIndexMapReuses")),
			String.format("%.0f", maintenance),
			String.format("%.0f", stream),
			String.format("%.0f", persistent),
			String.format("%.0f", draw),
			ProfilerCounters.lastValue("gauge.exact.vanillaVisibleSections"),
			String.format("%.1f", ProfilerCounters.perFrame("exactCutout.visibleBytesUploaded") / 1024.0),
			String.format("%.1f", ProfilerCounters.perFrame("exactCutout.persistentBytesUploaded") / 1024.0),
			String.format("%.1f", ProfilerCounters.perFrame("exactCutout.persistentCommandBytes") / 1024.0)
		);
	}

	private static void logSolidCompaction() {
		long sourceVertices = ProfilerCounters.lastValue("meshCompact.solid.sourceVertices");
		long packedVertices = ProfilerCounters.lastValue("meshCompact.solid.packedVertices");
		long sourceIndices = ProfilerCounters.lastValue("meshCompact.solid.sourceIndices");
		long keptIndices = ProfilerCounters.lastValue("meshCompact.solid.keptIndices");
		double build = ProfilerCounters.microsPerFrame("meshCompact.solid.build");
		double attempts = ProfilerCounters.perFrame("meshCompact.solid.attempts");
		// Logged when any attempt or any build time was recorded in the window.
		if (attempts <= 0.0 && build <= 0.0) return;
		// Ratios are percentages of the source size: 800 packed out of 1000 source vertices gives
		// 80.0%. With no source data, both read 100%.
		double vertexRatio = sourceVertices > 0 ? 100.0 * packedVertices / sourceVertices : 100.0;
		double indexRatio = sourceIndices > 0 ? 100.0 * keptIndices / sourceIndices : 100.0;
		LOGGER.info(
			"[VrrwProfiler] SOLID compaction: attempts={}/frame, success={}/frame, noGain={}/frame, build={} us/frame (peak {} us), vertices={}%, indices={}%, sampleReject={}/frame, fastReject={}/frame",
			String.format("%.2f", attempts),
			String.format("%.2f", ProfilerCounters.perFrame("meshCompact.solid.success")),
			String.format("%.2f", ProfilerCounters.perFrame("meshCompact.solid.noGain")),
			String.format("%.0f", build),
			String.format("%.0f", ProfilerCounters.peakMicros("meshCompact.solid.build")),
			String.format("%.1f", vertexRatio),
			String.format("%.1f", indexRatio),
			String.format("%.2f", ProfilerCounters.perFrame("meshCompact.solid.sampleReject")),
			String.format("%.2f", ProfilerCounters.perFrame("meshCompact.solid.fastReject"))
		);
	}

	/**
	 * Can log up to three lines. The first sum gates all three, and the detail and cache lines
	 * each also need their own nonzero sum.
	 */
	private static void logObjanimPhases() {
		double meshBuild = ProfilerCounters.microsPerFrame(ObjanimProfilerBridge.MESH_BUILD);
		double sectionScan = ProfilerCounters.microsPerFrame(ObjanimProfilerBridge.SECTION_SCAN);
		double density = ProfilerCounters.microsPerFrame(ObjanimProfilerBridge.MESH_DENSITY);
		double surfaceVertices = ProfilerCounters.microsPerFrame(ObjanimProfilerBridge.MESH_SURFACE_VERTICES);
		double grassCells = ProfilerCounters.microsPerFrame(ObjanimProfilerBridge.MESH_GRASS_CELLS);
		double faces = ProfilerCounters.microsPerFrame(ObjanimProfilerBridge.MESH_FACES);
		double vboBake = ProfilerCounters.microsPerFrame(ObjanimProfilerBridge.VBO_BAKE);
		double vboDraw = ProfilerCounters.microsPerFrame(ObjanimProfilerBridge.VBO_DRAW);
		double collision = ProfilerCounters.microsPerFrame(ObjanimProfilerBridge.ENTITY_COLLISION);
		double playerSdf = ProfilerCounters.microsPerFrame(ObjanimProfilerBridge.PLAYER_SDF);
		// If these top-level times add up to 0 or less, the method returns before the detail and
		// cache lines, even if those counters have values.
		if (meshBuild + sectionScan + density + surfaceVertices + grassCells + faces + vboBake + vboDraw + collision + playerSdf <= 0.0) return;
		LOGGER.info(
			"[VrrwProfiler] OBJANIM accumulated worker CPU us/render-frame: meshBuild={} ({}/frame), sectionScan={}, density={}, surfaceVerts={}, grassCells={}, faces={}, vboBake={}, vboDraw={}, entityCollision={}, playerSdf={}",
			String.format("%.0f", meshBuild),
			String.format("%.2f", ProfilerCounters.perFrame(ObjanimProfilerBridge.MESH_BUILD_CALLS)),
			String.format("%.0f", sectionScan),
			String.format("%.0f", density),
			String.format("%.0f", surfaceVertices),
			String.format("%.0f", grassCells),
			String.format("%.0f", faces),
			String.format("%.0f", vboBake),
			String.format("%.0f", vboDraw),
			String.format("%.0f", collision),
			String.format("%.0f", playerSdf)
		);
		double boundaryCapture = ProfilerCounters.microsPerFrame(ObjanimProfilerBridge.MESH_BOUNDARY_CAPTURE);
		double paletteProof = ProfilerCounters.microsPerFrame(ObjanimProfilerBridge.MESH_PALETTE_PROOF);
		double buriedFallback = ProfilerCounters.microsPerFrame(ObjanimProfilerBridge.MESH_BURIED_FALLBACK);
		double materialGrid = ProfilerCounters.microsPerFrame(ObjanimProfilerBridge.MESH_MATERIAL_GRID);
		double lightGrid = ProfilerCounters.microsPerFrame(ObjanimProfilerBridge.MESH_LIGHT_GRID);
		double lightQuery = ProfilerCounters.microsPerFrame(ObjanimProfilerBridge.MESH_LIGHT_QUERY);
		double faceSelect = ProfilerCounters.microsPerFrame(ObjanimProfilerBridge.MESH_FACE_SELECT);
		double spriteLookup = ProfilerCounters.microsPerFrame(ObjanimProfilerBridge.MESH_SPRITE_LOOKUP);
		double materialFace = ProfilerCounters.microsPerFrame(ObjanimProfilerBridge.MESH_MATERIAL_FACE);
		double materialVertex = ProfilerCounters.microsPerFrame(ObjanimProfilerBridge.MESH_MATERIAL_VERTEX);
		double quadEmit = ProfilerCounters.microsPerFrame(ObjanimProfilerBridge.MESH_QUAD_EMIT);
		double fineNodes = ProfilerCounters.microsPerFrame(ObjanimProfilerBridge.MESH_FINE_NODES);
		double fineVertices = ProfilerCounters.microsPerFrame(ObjanimProfilerBridge.MESH_FINE_VERTICES);
		double fineQuads = ProfilerCounters.microsPerFrame(ObjanimProfilerBridge.MESH_FINE_QUADS);
		double cacheAlloc = ProfilerCounters.microsPerFrame(ObjanimProfilerBridge.MESH_CACHE_RECORDER_ALLOC);
		double cacheGrow = ProfilerCounters.microsPerFrame(ObjanimProfilerBridge.MESH_CACHE_RECORDER_GROW);
		double cacheTrim = ProfilerCounters.microsPerFrame(ObjanimProfilerBridge.MESH_CACHE_TRIM_COPY);
		// The fine-node call and empty counts are printed on this line but are not part of its
		// gate.
		if (boundaryCapture + paletteProof + buriedFallback + materialGrid + lightGrid + lightQuery
			+ faceSelect + spriteLookup + materialFace + materialVertex + quadEmit + fineNodes
			+ fineVertices + fineQuads + cacheAlloc + cacheGrow + cacheTrim > 0.0) {
			LOGGER.info(
				"[VrrwProfiler] OBJANIM mesh-build detail us/render-frame: boundary={}, palette={}, buriedFallback={}, materialGrid={}, lightGrid={} (queries={}), faceSelect={}, spriteLookup={}, materialFace={}, materialVertex={}, quadEmitInclusive={}, fineNodes={} ({}/frame, empty={}/frame), fineVertices={}, fineQuads={}, cacheAlloc={}, cacheGrow={}, cacheTrimCopy={}",
				String.format("%.0f", boundaryCapture),
				String.format("%.0f", paletteProof),
				String.format("%.0f", buriedFallback),
				String.format("%.0f", materialGrid),
				String.format("%.0f", lightGrid),
				String.format("%.0f", lightQuery),
				String.format("%.0f", faceSelect),
				String.format("%.0f", spriteLookup),
				String.format("%.0f", materialFace),
				String.format("%.0f", materialVertex),
				String.format("%.0f", quadEmit),
				String.format("%.0f", fineNodes),
				String.format("%.2f", ProfilerCounters.perFrame(ObjanimProfilerBridge.MESH_FINE_NODES_CALLS)),
				String.format("%.2f", ProfilerCounters.perFrame(ObjanimProfilerBridge.MESH_FINE_EMPTY)),
				String.format("%.0f", fineVertices),
				String.format("%.0f", fineQuads),
				String.format("%.0f", cacheAlloc),
				String.format("%.0f", cacheGrow),
				String.format("%.0f", cacheTrim)
			);
		}
		double cacheHits = ProfilerCounters.perFrame(ObjanimProfilerBridge.MESH_CACHE_HITS);
		double cacheDirect = ProfilerCounters.perFrame(ObjanimProfilerBridge.MESH_CACHE_DIRECT);
		double cacheFarDirect = ProfilerCounters.perFrame(ObjanimProfilerBridge.MESH_CACHE_FAR_DIRECT);
		double cacheCaptures = ProfilerCounters.perFrame(ObjanimProfilerBridge.MESH_CACHE_CAPTURES);
		double cacheStale = ProfilerCounters.perFrame(ObjanimProfilerBridge.MESH_CACHE_STALE);
		double cacheUnattached = ProfilerCounters.perFrame(ObjanimProfilerBridge.MESH_CACHE_UNATTACHED);
		double cacheEvictions = ProfilerCounters.perFrame(ObjanimProfilerBridge.MESH_CACHE_LRU_EVICTIONS);
		// These are per-frame event counts rather than times, and are gated separately from the
		// timing lines.
		if (cacheHits + cacheDirect + cacheFarDirect + cacheCaptures + cacheStale + cacheUnattached + cacheEvictions > 0.0) {
			LOGGER.info(
				"[VrrwProfiler] OBJANIM mesh-cache events/frame: hits={}, directFirst={}, farDirect={}, captures={}, staleRejected={}, unattached={}, lruEvictions={}",
				String.format("%.2f", cacheHits),
				String.format("%.2f", cacheDirect),
				String.format("%.2f", cacheFarDirect),
				String.format("%.2f", cacheCaptures),
				String.format("%.2f", cacheStale),
				String.format("%.2f", cacheUnattached),
				String.format("%.2f", cacheEvictions)
			);
		}
	}

	/**
	 * Takes the first n entries of the sorted snapshot: an n above the list size yields every
	 * entry, and an n of 0 or less yields an empty string.
	 */
	public static String topSectionsString(int n) {
		List<SectionStat> snap = snapshot();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < Math.min(n, snap.size()); i++) {
			SectionStat s = snap.get(i);
			if (i > 0) sb.append(", ");
			// The cast truncates toward zero, so 99.9 µs prints as 99µs.
			sb.append(s.name).append("=").append((int) s.microsPerFrame).append("\u00b5s");
		}
		return sb.toString();
	}

	/**
	 * Unlike discardPartialWindow, this also clears published results and FPS; renderFrameId keeps
	 * counting.
	 */
	public static void reset() {
		ObjanimProfilerBridge.reset();
		sectionTotals.clear();
		sectionCounts.clear();
		lastAvgMicros.clear();
		lastCounts.clear();
		ChunkLayerMetrics.reset();
		frameInWindow = 0;
		frameActive = false;
		openSection = null;
		lastMeasuredFps = 0.0;
		lastAverageFrameMillis = 0.0;
	}

	/**
	 * Drops only the window in progress; published averages, FPS and frame time stay readable.
	 */
	private static void discardPartialWindow() {
		sectionTotals.clear();
		sectionCounts.clear();
		frameInWindow = 0;
		windowStartNanos = 0L;
		frameStartNanos = 0L;
		openSection = null;
		openStart = 0L;
	}

	/**
	 * One published section: its average µs per window frame and how many times it was closed in
	 * that window.
	 */
	public record SectionStat(String name, double microsPerFrame, long callCount) {}

	/** AutoCloseable section handle so that try-with-resources closes properly. */
	public interface Section extends AutoCloseable {
		/**
		 * Redeclares close without a checked exception, so try-with-resources needs no catch
		 * block.
		 */
		@Override void close();
	}

	/**
	 * Shared by every profiled section call and holds no state of its own; it simply calls
	 * endSection.
	 */
	private static final Section SECTION_CLOSE = () -> endSection();
	/**
	 * Returned for unprofiled frames so that section stays a single boolean check when profiling
	 * is off.
	 */
	private static final Section NOOP_SECTION = () -> {};
}
