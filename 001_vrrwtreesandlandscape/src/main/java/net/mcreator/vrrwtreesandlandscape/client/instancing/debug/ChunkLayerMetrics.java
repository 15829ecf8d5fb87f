/*
 * Gathers per-layer terrain draw and index counts for one sampled frame and publishes them as
 * arrays and summary strings for debug display. beginFrame arms sampling for a frame id and zeroes
 * the pending counters. claimLayerSample lets each of the four layers be claimed once for that id,
 * and recordLayer and recordSolidCapabilityCohorts fill the pending fields. publishWindow then
 * copies pending into published state and rebuilds both strings. All state is static, so every
 * caller shares one set of counters, and readers see only what the last publishWindow produced.
 */
package net.mcreator.vrrwtreesandlandscape.client.instancing.debug;

import java.util.Arrays;
import java.util.Locale;

/**
 * Fixed-size per-frame terrain layer counters.
 *
 * <p>The sampled frame records into plain fields; {@link #publishWindow()} copies
 * them into the published arrays and rebuilds the summary strings.
 */
public final class ChunkLayerMetrics {
    /**
     * Layer ids serve both as array indices and as bit positions in the layer masks, so each must
     * stay below LAYER_COUNT.
     */
    public static final int SOLID = 0;
    public static final int CUTOUT_MIPPED = 1;
    public static final int CUTOUT = 2;
    public static final int TRANSLUCENT = 3;
    public static final int LAYER_COUNT = 4;

    private static final int[] pendingDraws = new int[LAYER_COUNT];
    private static final long[] pendingIndices = new long[LAYER_COUNT];
    private static final int[] publishedDraws = new int[LAYER_COUNT];
    private static final long[] publishedIndices = new long[LAYER_COUNT];
    /**
     * Solid cohort buckets: 0 to 31 are counted as cohorts in the compact summary, 32 as unknown
     * and 33 as invalid. recordSolidCapabilityCohorts also requires arrays of exactly this length.
     */
    private static final int[] pendingSolidCohortDraws = new int[34];
    private static final long[] pendingSolidCohortIndices = new long[34];
    private static final int[] publishedSolidCohortDraws = new int[34];
    private static final long[] publishedSolidCohortIndices = new long[34];

    /**
     * claimLayerSample rejects every claim whose id differs from this one; Long.MIN_VALUE marks
     * that no frame is armed.
     */
    private static long sampleFrameId = Long.MIN_VALUE;
    /**
     * claimedLayerMask tracks which layers were claimed this frame. recordedLayerMask tracks which
     * layers actually recorded data; it becomes the published mask that decides whether a layer
     * prints values or "-".
     */
    private static int claimedLayerMask;
    private static int recordedLayerMask;
    private static int pendingVisibleSections;
    private static boolean pendingSolidCohorts;
    private static volatile int publishedVisibleSections;
    private static volatile int publishedLayerMask;
    private static volatile String compactSummary = "";
    private static volatile String exactSummary = "";

    private ChunkLayerMetrics() {
    }

    public static void beginFrame(long frameId, boolean sampleThisFrame) {
        // When the frame is not sampled, only the frame id is cleared. Pending counters keep their
        // earlier values, and a later publishWindow publishes them again.
        if (!sampleThisFrame) {
            sampleFrameId = Long.MIN_VALUE;
            return;
        }
        sampleFrameId = frameId;
        claimedLayerMask = 0;
        recordedLayerMask = 0;
        pendingVisibleSections = 0;
        java.util.Arrays.fill(pendingDraws, 0);
        java.util.Arrays.fill(pendingIndices, 0L);
        pendingSolidCohorts = false;
        java.util.Arrays.fill(pendingSolidCohortDraws, 0);
        java.util.Arrays.fill(pendingSolidCohortIndices, 0L);
    }

    /**
     * Only the first claim of each layer within the sampled frame succeeds, so
     * later claims must not overwrite or double-count that layer's metrics.
     */
    public static boolean claimLayerSample(int layer, long frameId) {
        // Example: with sampleFrameId 120, claiming CUTOUT (2) for frame 120 sets bit 4 and
        // returns true. A second CUTOUT claim, or any claim for frame 121, returns false.
        if (sampleFrameId != frameId || layer < 0 || layer >= LAYER_COUNT) {
            return false;
        }
        int bit = 1 << layer;
        if ((claimedLayerMask & bit) != 0) {
            return false;
        }
        claimedLayerMask |= bit;
        return true;
    }

    /**
     * Stores the counts without checking the armed frame id and marks the layer as recorded. A
     * repeat call for the same layer overwrites its draws and indices.
     */
    public static void recordLayer(int layer, int visibleSections, int draws, long indexCount) {
        if (layer < 0 || layer >= LAYER_COUNT) {
            return;
        }
        // Visible sections keep the largest value any layer reports, not a sum: solid 120 followed
        // by translucent 80 publishes vis=120.
        pendingVisibleSections = Math.max(pendingVisibleSections, visibleSections);
        pendingDraws[layer] = draws;
        pendingIndices[layer] = indexCount;
        recordedLayerMask |= 1 << layer;
    }

    /** Exclusive solid-terrain cohorts. The final two buckets represent Unknown/Invalid. */
    public static void recordSolidCapabilityCohorts(int[] draws, long[] indices) {
        // Arrays of any other length are ignored, which leaves the earlier pending cohorts and
        // flag as they were.
        if (draws == null || indices == null
            || draws.length != 34
            || indices.length != 34) {
            return;
        }
        // The values are copied, so the caller may reuse its arrays after the call.
        System.arraycopy(draws, 0, pendingSolidCohortDraws, 0, draws.length);
        System.arraycopy(indices, 0, pendingSolidCohortIndices, 0, indices.length);
        pendingSolidCohorts = true;
    }

    public static void publishWindow() {
        publishedVisibleSections = pendingVisibleSections;
        publishedLayerMask = recordedLayerMask;
        // The arrays are copied before the empty check, so snapshot reflects pending data even
        // when no layer was recorded.
        System.arraycopy(pendingDraws, 0, publishedDraws, 0, LAYER_COUNT);
        System.arraycopy(pendingIndices, 0, publishedIndices, 0, LAYER_COUNT);
        System.arraycopy(pendingSolidCohortDraws, 0, publishedSolidCohortDraws, 0, 34);
        System.arraycopy(pendingSolidCohortIndices, 0, publishedSolidCohortIndices, 0, 34);
        // With no layer recorded, both summaries are empty, even if cohort data was recorded.
        if (recordedLayerMask == 0) {
            compactSummary = "";
            exactSummary = "";
            return;
        }
        compactSummary = "vis=" + publishedVisibleSections
            + " S=" + compactLayer(SOLID)
            + " CM=" + compactLayer(CUTOUT_MIPPED)
            + " C=" + compactLayer(CUTOUT)
            + " T=" + compactLayer(TRANSLUCENT);
        exactSummary = "vis=" + publishedVisibleSections
            + " solid=" + exactLayer(SOLID)
            + " cutout_mipped=" + exactLayer(CUTOUT_MIPPED)
            + " cutout=" + exactLayer(CUTOUT)
            + " translucent=" + exactLayer(TRANSLUCENT);
        // Cohort text is added only if cohorts were recorded since the last sampled beginFrame or
        // reset.
        if (pendingSolidCohorts) {
            exactSummary += " solid_cohorts=" + exactSolidCohorts();
            compactSummary += " MDI=" + compactSolidCohorts();
        }
    }

    public static String compactSummary() {
        return compactSummary;
    }

    public static String exactSummary() {
        return exactSummary;
    }

    public static Snapshot snapshot() {
        // The arrays are cloned, so holders of a Snapshot cannot change the published counts.
        return new Snapshot(publishedVisibleSections, publishedLayerMask,
            publishedDraws.clone(), publishedIndices.clone());
    }

    /**
     * Also disarms the frame id, so no claim succeeds until the next sampled beginFrame.
     */
    public static void reset() {
        sampleFrameId = Long.MIN_VALUE;
        claimedLayerMask = 0;
        recordedLayerMask = 0;
        pendingVisibleSections = 0;
        publishedVisibleSections = 0;
        publishedLayerMask = 0;
        java.util.Arrays.fill(pendingDraws, 0);
        java.util.Arrays.fill(pendingIndices, 0L);
        java.util.Arrays.fill(publishedDraws, 0);
        java.util.Arrays.fill(publishedIndices, 0L);
        pendingSolidCohorts = false;
        java.util.Arrays.fill(pendingSolidCohortDraws, 0);
        java.util.Arrays.fill(pendingSolidCohortIndices, 0L);
        java.util.Arrays.fill(publishedSolidCohortDraws, 0);
        java.util.Arrays.fill(publishedSolidCohortIndices, 0L);
        compactSummary = "";
        exactSummary = "";
    }

    private static String compactLayer(int layer) {
        if ((publishedLayerMask & (1 << layer)) == 0) {
            return "-";
        }
        return publishedDraws[layer] + "/" + compactCount(publishedIndices[layer]);
    }

    private static String exactLayer(int layer) {
        if ((publishedLayerMask & (1 << layer)) == 0) {
            return "-";
        }
        return publishedDraws[layer] + "/" + publishedIndices[layer];
    }

    /**
     * Examples: 999 gives "999", 12345 gives "12.3K", 1234567 gives "1.23M". Locale.ROOT keeps the
     * decimal point independent of the user's locale.
     */
    private static String compactCount(long value) {
        if (value >= 1_000_000_000L) {
            return String.format(Locale.ROOT, "%.2fG", value / 1_000_000_000.0);
        }
        if (value >= 1_000_000L) {
            return String.format(Locale.ROOT, "%.2fM", value / 1_000_000.0);
        }
        if (value >= 1_000L) {
            return String.format(Locale.ROOT, "%.1fK", value / 1_000.0);
        }
        return Long.toString(value);
    }

    private static String exactSolidCohorts() {
        StringBuilder out = new StringBuilder(128);
        // Buckets with zero draws are skipped, and entries read label:draws/indices separated by
        // commas. If every bucket is empty the result is "none".
        for (int bucket = 0; bucket < 34; bucket++) {
            int draws = publishedSolidCohortDraws[bucket];
            if (draws == 0) {
                continue;
            }
            if (!out.isEmpty()) {
                out.append(',');
            }
            out.append(SolidSectionCapabilityKey.labelForBucket(bucket))
                .append(':').append(draws).append('/').append(publishedSolidCohortIndices[bucket]);
        }
        return out.isEmpty() ? "none" : out.toString();
    }

    private static String compactSolidCohorts() {
        int cohorts = 0;
        int ready = 0;
        // Example: bucket 3 with 5 draws, bucket 7 with 2 draws and bucket 32 with 1 draw give
        // "2c/7r/1u/0x".
        int unknown = publishedSolidCohortDraws[32];
        int invalid = publishedSolidCohortDraws[33];
        for (int bucket = 0; bucket < 32; bucket++) {
            if (publishedSolidCohortDraws[bucket] != 0) {
                cohorts++;
                ready += publishedSolidCohortDraws[bucket];
            }
        }
        return cohorts + "c/" + ready + "r/" + unknown + "u/" + invalid + "x";
    }

    /**
     * layerMask has bit 1 << layer set for each layer whose draws and indices were recorded.
     */
    public record Snapshot(int visibleSections, int layerMask, int[] draws, long[] indices) {
    }
}
