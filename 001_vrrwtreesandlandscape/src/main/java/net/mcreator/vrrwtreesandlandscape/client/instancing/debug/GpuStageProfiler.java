/*
 * Measures GPU time between points in a rendered frame using OpenGL timestamp queries, and
 * averages it over windows of sampled frames. beginFrame claims a ring slot and writes an opening
 * timestamp; beginStage, endStage and markSegment add labelled timestamps; endFrame writes a
 * closing one and marks the slot pending. On a later profiled beginFrame, collectAvailableFrames
 * reads pending slots back oldest first, once they are old enough and all results are ready.
 * consume turns consecutive timestamps into per-label intervals, and rollWindow publishes averages
 * every fifty read-back frames. A frame that is not profiled tears all of this down.
 */
package net.mcreator.vrrwtreesandlandscape.client.instancing.debug;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.lwjgl.opengl.ARBTimerQuery;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL15C;
import org.lwjgl.opengl.GL33C;
import org.lwjgl.opengl.GLCapabilities;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Opt-in OpenGL timestamp sequence profiler with a small ring of submitted frames.
 *
 * <p>A submitted frame's timestamps are read back only after at least four
 * later frames have begun; a frame is skipped while its ring slot is still
 * pending.</p>
 */
public final class GpuStageProfiler {

    private static final Logger LOGGER = LoggerFactory.getLogger("VrrwGpuProfiler");

    /**
     * Eight slots with a four-frame delay usually let a slot be read back before the cursor
     * returns to it; a slot that is still pending is skipped, not overwritten.
     */
    public static final int QUERY_RING_FRAMES = 8;
    public static final int MIN_READBACK_DELAY_FRAMES = 4;
    public static final int WINDOW_SAMPLES = 50;

    /**
     * Per-slot capacity: up to 31 opening and stage timestamps plus one final timestamp.
     */
    private static final int MAX_QUERY_POINTS = 32;

    private static final FrameSlot[] RING = new FrameSlot[QUERY_RING_FRAMES];
    /**
     * Per-label nanosecond sums and interval counts for the current window; rollWindow and cleanup
     * clear them.
     */
    private static final Map<String, Long> windowTotalsNanos = new HashMap<>();
    private static final Map<String, Long> windowCounts = new HashMap<>();
    private static volatile List<StageStat> lastSnapshot = List.of();
    private static volatile double lastWorldMillis;
    private static volatile int lastWindowSamples;
    /**
     * skippedBusyFrames counts frames dropped because their slot was still pending.
     * incompleteFrames counts read-back frames that consume rejected. Only cleanupOnRenderThread
     * resets them.
     */
    private static volatile long skippedBusyFrames;
    private static volatile long incompleteFrames;

    /**
     * A failed check leaves supportChecked true and timerQueriesSupported false, so
     * ensureInitialized does not retry until cleanup clears both. coreTimerQueries chooses the GL
     * 3.3 entry points over the ARB extension ones.
     */
    private static boolean initialized;
    private static boolean supportChecked;
    private static boolean timerQueriesSupported;
    private static boolean coreTimerQueries;

    private static boolean frameProfiling;
    private static FrameSlot activeSlot;
    /**
     * writeCursor moves only when endFrame submits a slot.
     */
    private static int writeCursor;
    private static long frameSequence;
    private static int samplesInWindow;
    private static long worldNanosInWindow;

    static {
        for (int index = 0; index < RING.length; index++) {
            RING[index] = new FrameSlot();
        }
    }

    private GpuStageProfiler() {
    }

    public static void beginFrame(boolean profileThisFrame) {
        // The sequence advances on every call, including skipped frames, so the readback delay
        // counts those frames too.
        frameSequence++;
        frameProfiling = false;
        activeSlot = null;

        // Skipping profiling for even one frame deletes the queries and discards the window, the
        // published snapshot and both counters. The next profiled frame then starts from "warming"
        // again.
        if (!profileThisFrame || !RenderProfiler.isFrameActive()) {
            // Not profiling this frame: release all queries and accumulated state.
            if (initialized) {
                cleanupOnRenderThread();
            }
            return;
        }
        if (!ensureInitialized()) {
            return;
        }
        // Readback runs before a slot is chosen, so a slot that becomes readable in this frame can
        // be reused at once.
        collectAvailableFrames();

        FrameSlot slot = RING[writeCursor];
        if (slot.pending) {
            skippedBusyFrames++;
            return;
        }

        slot.resetForWrite();
        activeSlot = slot;
        // The opening timestamp has no label because no earlier point exists to measure from. If
        // it cannot be written, the frame is not profiled.
        frameProfiling = addTimestamp(slot, null);
        if (!frameProfiling) {
            activeSlot = null;
        }
    }

    public static void beginStage(RenderLevelStageEvent.Stage stage) {
        FrameSlot slot = activeSlot;
        if (!frameProfiling || slot == null) {
            return;
        }
        // A label names the interval that ends at its timestamp, so "world.solid" times the GPU
        // work since the previous point. The AFTER_LEVEL point is remembered as the end of the
        // world span.
        int index = addTimestampReturningIndex(slot, pipelineLabel(stage));
        if (stage == RenderLevelStageEvent.Stage.AFTER_LEVEL && index >= 0) {
            slot.worldEndIndex = index;
        }
    }

    public static void endStage(RenderLevelStageEvent.Stage stage) {
        FrameSlot slot = activeSlot;
        if (!frameProfiling || slot == null) {
            return;
        }
        // Only four stages produce an end point, and its label covers the interval since the
        // preceding timestamp.
        String label = customLabel(stage);
        if (label != null) {
            addTimestamp(slot, label);
        }
    }

    public static void markSegment(String name) {
        FrameSlot slot = activeSlot;
        if (!frameProfiling || slot == null || name == null || name.isEmpty()) {
            return;
        }
        addTimestamp(slot, name);
    }

    public static void endFrame() {
        FrameSlot slot = activeSlot;
        if (!frameProfiling || slot == null) {
            frameProfiling = false;
            activeSlot = null;
            return;
        }
        if (addFinalTimestamp(slot)) {
            // The frame's own sequence is stored: a frame submitted at 10 is first read back at
            // the beginFrame of frame 14.
            slot.submittedSequence = frameSequence;
            slot.pending = true;
            writeCursor = (writeCursor + 1) % RING.length;
        }
        frameProfiling = false;
        activeSlot = null;
    }

    public static List<StageStat> snapshot() {
        return lastSnapshot;
    }

    public static double lastWorldMillis() {
        return lastWorldMillis;
    }

    public static int lastWindowSamples() {
        return lastWindowSamples;
    }

    public static long skippedBusyFrames() {
        return skippedBusyFrames;
    }

    public static long incompleteFrames() {
        return incompleteFrames;
    }

    public static String compactSummary(int maximumStages) {
        List<StageStat> stages = lastSnapshot;
        // Returns "warming" until the first window has rolled.
        if (stages.isEmpty() || lastWindowSamples == 0) {
            return "warming";
        }

        StringBuilder summary = new StringBuilder(96);
        summary.append(String.format("%.2fms", lastWorldMillis));
        // Stages are already sorted slowest first, so this prints the maximumStages costliest
        // ones.
        for (int index = 0; index < Math.min(maximumStages, stages.size()); index++) {
            StageStat stat = stages.get(index);
            summary.append(index == 0 ? " [" : ", ");
            summary.append(stat.name()).append('=')
                .append(String.format("%.2f", stat.millisPerFrame())).append("ms");
        }
        if (!stages.isEmpty() && maximumStages > 0) {
            summary.append(']');
        }
        return summary.toString();
    }

    public static void cleanup() {
        frameProfiling = false;
        activeSlot = null;
        // GL query deletion has to run on the thread that owns the context. Calls from elsewhere
        // are deferred, while the frame flags are cleared at once.
        if (!RenderSystem.isOnRenderThread()) {
            RenderSystem.recordRenderCall(GpuStageProfiler::cleanupOnRenderThread);
            return;
        }
        cleanupOnRenderThread();
    }

    private static boolean ensureInitialized() {
        if (initialized) {
            return true;
        }
        if (supportChecked && !timerQueriesSupported) {
            return false;
        }
        supportChecked = true;
        try {
            GLCapabilities capabilities = GL.getCapabilities();
            coreTimerQueries = capabilities.OpenGL33;
            timerQueriesSupported = coreTimerQueries || capabilities.GL_ARB_timer_query;
            if (!timerQueriesSupported) {
                LOGGER.warn("[VrrwGpuProfiler] GL timestamp queries unavailable; GPU stage timing disabled");
                return false;
            }
            for (FrameSlot slot : RING) {
                // Each slot gets all 32 query names up front and reuses them every frame.
                GL15C.glGenQueries(slot.queries);
            }
            initialized = true;
            LOGGER.info("[VrrwGpuProfiler] Delayed GPU timestamps active (ring={} frames, readback>={} frames)",
                QUERY_RING_FRAMES, MIN_READBACK_DELAY_FRAMES);
            return true;
        } catch (Throwable error) {
            // A failure partway through releases any queries already generated. It then marks
            // support as absent, so later frames do not retry until cleanup resets the flags.
            cleanupOnRenderThread();
            supportChecked = true;
            timerQueriesSupported = false;
            LOGGER.warn("[VrrwGpuProfiler] Could not initialize GPU timestamp queries; CPU profiler remains active", error);
            return false;
        }
    }

    private static void collectAvailableFrames() {
        // Handles at most one ring's worth of slots, oldest submission first. It stops at the
        // first slot that is too recent or not fully available, so frames enter the window in
        // submission order.
        for (int collected = 0; collected < RING.length; collected++) {
            FrameSlot oldest = null;
            for (FrameSlot slot : RING) {
                if (slot.pending && (oldest == null || slot.submittedSequence < oldest.submittedSequence)) {
                    oldest = slot;
                }
            }
            if (oldest == null) {
                return;
            }
            if (frameSequence - oldest.submittedSequence < MIN_READBACK_DELAY_FRAMES) {
                return;
            }
            if (!allResultsAvailable(oldest)) {
                return;
            }
            consume(oldest);
            oldest.pending = false;
        }
    }

    private static boolean allResultsAvailable(FrameSlot slot) {
        for (int index = 0; index < slot.queryCount; index++) {
            if (GL15C.glGetQueryObjecti(slot.queries[index], GL15C.GL_QUERY_RESULT_AVAILABLE) != GL11C.GL_TRUE) {
                return false;
            }
        }
        return true;
    }

    private static void consume(FrameSlot slot) {
        // A usable frame needs the opening point, an AFTER_LEVEL point after it and a later final
        // point. Otherwise the frame counts as incomplete and adds nothing.
        if (slot.queryCount < 2 || slot.worldEndIndex <= 0 || slot.worldEndIndex >= slot.queryCount) {
            incompleteFrames++;
            return;
        }

        for (int index = 0; index < slot.queryCount; index++) {
            slot.timestamps[index] = queryResult(slot.queries[index]);
            // Any timestamp earlier than the one before it rejects the whole frame before any
            // interval reaches the window.
            if (index > 0 && slot.timestamps[index] < slot.timestamps[index - 1]) {
                incompleteFrames++;
                return;
            }
        }

        long first = slot.timestamps[0];
        long worldEnd = slot.timestamps[slot.worldEndIndex];
        for (int index = 1; index < slot.queryCount; index++) {
            String label = slot.labels[index];
            if (label != null) {
                // Example: timestamps 1000, 1400 and 2100 with labels null, "world.sky" and
                // "world.solid" add 400 ns to world.sky and 700 ns to world.solid.
                windowTotalsNanos.merge(label, slot.timestamps[index] - slot.timestamps[index - 1], Long::sum);
                windowCounts.merge(label, 1L, Long::sum);
            }
        }
        if (worldEnd < first) {
            incompleteFrames++;
            return;
        }
        // The world span runs from the opening point to the AFTER_LEVEL point.
        worldNanosInWindow += worldEnd - first;
        if (++samplesInWindow >= WINDOW_SAMPLES) {
            rollWindow();
        }
    }

    private static void rollWindow() {
        int samples = samplesInWindow;
        List<StageStat> stats = new ArrayList<>(windowTotalsNanos.size());
        for (Map.Entry<String, Long> entry : windowTotalsNanos.entrySet()) {
            // Totals are divided by the number of sampled frames, not by occurrences, so a label
            // seen twice per frame reports its combined cost. Example: 100000000 ns over 50
            // samples gives 2.00 ms.
            stats.add(new StageStat(
                entry.getKey(),
                entry.getValue() / 1_000_000.0 / samples,
                windowCounts.getOrDefault(entry.getKey(), 0L)
            ));
        }
        // Sorted costliest first, which compactSummary relies on.
        stats.sort(Comparator.comparingDouble(StageStat::millisPerFrame).reversed());
        lastSnapshot = List.copyOf(stats);
        lastWorldMillis = worldNanosInWindow / 1_000_000.0 / samples;
        lastWindowSamples = samples;
        windowTotalsNanos.clear();
        windowCounts.clear();
        worldNanosInWindow = 0L;
        samplesInWindow = 0;
    }

    private static boolean addTimestamp(FrameSlot slot, String label) {
        return addTimestampReturningIndex(slot, label) >= 0;
    }

    // Keeps the last query point free for the frame's final timestamp.
    private static int addTimestampReturningIndex(FrameSlot slot, String label) {
        // Index 31 stays free for addFinalTimestamp. Once queryCount reaches 31, further stage
        // points are dropped with -1, but the frame can still close.
        if (slot.queryCount >= MAX_QUERY_POINTS - 1) {
            return -1;
        }
        int index = slot.queryCount++;
        slot.labels[index] = label;
        queryCounter(slot.queries[index]);
        return index;
    }

    private static boolean addFinalTimestamp(FrameSlot slot) {
        if (slot.queryCount >= MAX_QUERY_POINTS) {
            return false;
        }
        int index = slot.queryCount++;
        // The final point has no label, so GPU time after the last labelled point is not assigned
        // to any stage.
        slot.labels[index] = null;
        queryCounter(slot.queries[index]);
        return true;
    }

    private static void queryCounter(int query) {
        if (coreTimerQueries) {
            GL33C.glQueryCounter(query, GL33C.GL_TIMESTAMP);
        } else {
            ARBTimerQuery.glQueryCounter(query, ARBTimerQuery.GL_TIMESTAMP);
        }
    }

    private static long queryResult(int query) {
        // Results are read as unsigned 64-bit nanosecond values through the same API family that
        // wrote them.
        return coreTimerQueries
            ? GL33C.glGetQueryObjectui64(query, GL15C.GL_QUERY_RESULT)
            : ARBTimerQuery.glGetQueryObjectui64(query, GL15C.GL_QUERY_RESULT);
    }

    private static String pipelineLabel(RenderLevelStageEvent.Stage stage) {
        if (stage == RenderLevelStageEvent.Stage.AFTER_SKY) {
            return "world.sky";
        }
        if (stage == RenderLevelStageEvent.Stage.AFTER_SOLID_BLOCKS) {
            return "world.solid";
        }
        if (stage == RenderLevelStageEvent.Stage.AFTER_CUTOUT_MIPPED_BLOCKS_BLOCKS) {
            return "world.cutout_mip";
        }
        if (stage == RenderLevelStageEvent.Stage.AFTER_CUTOUT_BLOCKS) {
            return "world.cutout";
        }
        if (stage == RenderLevelStageEvent.Stage.AFTER_ENTITIES) {
            return "world.entities";
        }
        if (stage == RenderLevelStageEvent.Stage.AFTER_BLOCK_ENTITIES) {
            return "world.block_entities";
        }
        if (stage == RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) {
            return "world.translucent";
        }
        if (stage == RenderLevelStageEvent.Stage.AFTER_TRIPWIRE_BLOCKS) {
            return "world.tripwire";
        }
        if (stage == RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
            return "world.particles";
        }
        if (stage == RenderLevelStageEvent.Stage.AFTER_WEATHER) {
            return "world.weather";
        }
        if (stage == RenderLevelStageEvent.Stage.AFTER_LEVEL) {
            return "world.finish";
        }
        // All stages not listed here share this label, so their intervals add up under one name.
        return "world.custom_stage";
    }

    private static String customLabel(RenderLevelStageEvent.Stage stage) {
        if (stage == RenderLevelStageEvent.Stage.AFTER_SKY) {
            return "vrrw.sky";
        }
        if (stage == RenderLevelStageEvent.Stage.AFTER_CUTOUT_BLOCKS) {
            return "vrrw.cutout_rest";
        }
        if (stage == RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) {
            return "vrrw.translucent";
        }
        if (stage == RenderLevelStageEvent.Stage.AFTER_BLOCK_ENTITIES) {
            return "vrrw.trees";
        }
        // Null means endStage writes no point for this stage.
        return null;
    }

    private static void cleanupOnRenderThread() {
        for (FrameSlot slot : RING) {
            // A non-zero first name marks a slot whose queries were generated. The names are
            // zeroed after deletion, so a repeated cleanup skips them.
            if (slot.queries[0] != 0) {
                GL15C.glDeleteQueries(slot.queries);
                java.util.Arrays.fill(slot.queries, 0);
            }
        }
        for (FrameSlot slot : RING) {
            slot.resetCompletely();
        }
        initialized = false;
        // Clearing supportChecked makes the next profiled frame check capabilities again and
        // regenerate the queries.
        supportChecked = false;
        timerQueriesSupported = false;
        coreTimerQueries = false;
        frameProfiling = false;
        activeSlot = null;
        writeCursor = 0;
        windowTotalsNanos.clear();
        windowCounts.clear();
        samplesInWindow = 0;
        worldNanosInWindow = 0L;
        lastSnapshot = List.of();
        lastWorldMillis = 0.0;
        lastWindowSamples = 0;
        skippedBusyFrames = 0L;
        incompleteFrames = 0L;
    }

    /**
     * millisPerFrame is the window's average per sampled frame; occurrenceCount is how many
     * intervals carried the name in that window.
     */
    public record StageStat(String name, double millisPerFrame, long occurrenceCount) {
    }

    private static final class FrameSlot {
        private final int[] queries = new int[MAX_QUERY_POINTS];
        private final long[] timestamps = new long[MAX_QUERY_POINTS];
        private final String[] labels = new String[MAX_QUERY_POINTS];
        private int queryCount;
        /**
         * worldEndIndex stays -1 until an AFTER_LEVEL point is written; while it is -1, consume
         * rejects the frame.
         */
        private int worldEndIndex = -1;
        private long submittedSequence;
        private boolean pending;

        private void resetForWrite() {
            // Only labels below the previous count can be non-null, so only those are cleared. The
            // query names are kept for reuse, and pending is left alone because only non-pending
            // slots are rewritten.
            java.util.Arrays.fill(labels, 0, queryCount, null);
            queryCount = 0;
            worldEndIndex = -1;
            submittedSequence = 0L;
        }

        private void resetCompletely() {
            java.util.Arrays.fill(labels, null);
            queryCount = 0;
            worldEndIndex = -1;
            submittedSequence = 0L;
            pending = false;
        }
    }
}
