package net.mcreator.vrrwtreesandlandscape.client.instancing.render.tree;

/**
 * The leaf-litter timeline as a pure function of a {@link TreeSeasonSnapshot}:
 *
 * <ul>
 *   <li><b>Autumn, from 55% on</b> — litter fades in, reaching full
 *       coverage at the end of autumn.</li>
 *   <li><b>Winter</b> — the litter fades out again and is gone at 85% of
 *       winter.</li>
 *   <li><b>Every other season</b> — zero.</li>
 * </ul>
 */
final class TreeLeafLitter {

    /**
     * These values must match the seasonId numbering used by TreeSeasonSnapshot.
     */
    private static final int AUTUMN = 2;
    private static final int WINTER = 3;

    /** Autumn progress at which litter starts to appear. */
    private static final float HANDOVER = 0.55f;

    /** Winter progress at which the litter is gone. */
    private static final float DECAY_END = 0.85f;

    private TreeLeafLitter() {
    }

    /**
     * Litter coverage in {@code [0, 1]} for a snapshot — 0 outside
     * autumn/winter and for a null snapshot.
     */
    static float coverage(TreeSeasonSnapshot snapshot) {
        if (snapshot == null) {
            return 0f;
        }
        float progress = snapshot.seasonProgress();
        // Coverage is continuous across the change of season: the end of autumn and the start of
        // winter both give 1. For example, autumn at 0.775 gives 0.5 and winter at 0.425 gives
        // 0.5.
        return switch (snapshot.seasonId()) {
            // Fades in from the handover to the end of autumn.
            case AUTUMN -> progress <= HANDOVER
                    ? 0f : smoothstep((progress - HANDOVER) / (1f - HANDOVER));
            // Fades out over winter, gone by DECAY_END.
            case WINTER -> progress >= DECAY_END
                    ? 0f : 1f - smoothstep(progress / DECAY_END);
            default -> 0f;
        };
    }

    /**
     * Whether leaves are falling: autumn past the handover point.
     */
    static boolean isFalling(TreeSeasonSnapshot snapshot) {
        // Uses > HANDOVER like coverage does, so leaves fall exactly while autumn coverage is
        // above 0.
        return snapshot != null && snapshot.seasonId() == AUTUMN
                && snapshot.seasonProgress() > HANDOVER;
    }

    private static float smoothstep(float x) {
        float t = Math.max(0f, Math.min(1f, x));
        return t * t * (3f - 2f * t);
    }
}
