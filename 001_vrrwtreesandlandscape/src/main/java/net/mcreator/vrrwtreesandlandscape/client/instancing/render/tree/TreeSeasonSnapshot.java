package net.mcreator.vrrwtreesandlandscape.client.instancing.render.tree;

/**
 * Immutable, source-neutral season state. Only primitive copies cross the API
 * boundary; a provider instance never reaches the renderer.
 */
public record TreeSeasonSnapshot(
        /** 0=spring, 1=summer, 2=autumn, 3=winter. */
        int seasonId,
        /** Progress through the active season, clamped to [0,1]. */
        float seasonProgress,
        /** Position in the complete [0,1) year. */
        float yearProgress,
        /** Day counter from which the revision is derived. */
        long absoluteDay,
        /** Provider-aware identity built from the day and the source. */
        long revision,
        TreeSeasonSnapshot.Source source
) {
    public enum Source {
        DAY_TIME_FALLBACK(0),
        AI_REBORN(1);

        private final int revisionBit;

        Source(int revisionBit) {
            this.revisionBit = revisionBit;
        }
    }

    /** Defensive normalisation keeps every field inside its contract. */
    static TreeSeasonSnapshot create(
            int seasonId, float seasonProgress, float yearProgress, long absoluteDay,
            Source source) {
        // A null source is treated as the fallback.
        Source safeSource = source == null ? Source.DAY_TIME_FALLBACK : source;
        // floorMod maps any int onto 0..3, for example -1 to 3 and 5 to 1.
        int safeSeason = Math.floorMod(seasonId, 4);
        float safeSeasonProgress = clamp01(seasonProgress);
        float safeYearProgress = wrap01(yearProgress);
        // For example, day 10 gives revision 20 from the fallback and 21 from AI Reborn.
        // absoluteDay itself is stored unchanged.
        long revision = (absoluteDay * 2L) + safeSource.revisionBit;
        return new TreeSeasonSnapshot(
                safeSeason, safeSeasonProgress, safeYearProgress,
                absoluteDay, revision, safeSource);
    }

    private static float clamp01(float value) {
        // NaN and infinities become 0.
        if (!Float.isFinite(value)) return 0.0F;
        return Math.max(0.0F, Math.min(1.0F, value));
    }

    private static float wrap01(float value) {
        if (!Float.isFinite(value)) return 0.0F;
        // For example, -0.25 becomes 0.75 and 1.0 becomes 0.
        float wrapped = value - (float) Math.floor(value);
        // value - floor can round up to 1.0 for tiny negative inputs, so that case is folded to 0
        // to keep the range [0,1).
        return wrapped >= 1.0F ? 0.0F : Math.max(0.0F, wrapped);
    }
}
