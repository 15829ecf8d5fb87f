/*
 * Runs a fixed sequence of assertion groups over the tree-season helpers from a plain main method,
 * with no test framework and no rendering state. Each group calls the static helpers or the
 * snapshot factory and passes boolean results to require, which counts the check and throws
 * AssertionError on the first false one. That aborts main before the OK line prints. The two
 * nested API classes give the bridge one accepted provider shape and one rejected one.
 */
package net.mcreator.vrrwtreesandlandscape.client.instancing.render.tree;

import net.minecraft.server.level.ServerLevel;

/**
 * Framework-free verification for the optional tree-season boundary. It checks
 * the deterministic fallback clock, colour rule, source policy, revision
 * contract, bound-API sampling, ABI-version rejection, leaf litter and leaf
 * scatter without constructing Minecraft rendering state.
 */
public final class TreeSeasonSelfTest {
    /**
     * Shared by every group, and reported only when all checks pass.
     */
    private static int checks;

    private TreeSeasonSelfTest() {}

    /**
     * Declared to throw Throwable because providerBinding does.
     */
    public static void main(String[] args) throws Throwable {
        fallbackClock();
        providerPolicy();
        providerBinding();
        revisionContract();
        colourCurve();
        litterCurve();
        leafScatter();
        System.out.println("TreeSeasonSelfTest: OK (" + checks + " checks)");
    }

    /**
     * Falling leaves must not tile, must not move between queries, and must
     * spread over the fall.
     */
    private static void leafScatter() {
        // The same arguments must give the same offset, so a leaf's resting spot is a pure
        // function of its inputs.
        require(close(TreeLeafScatter.restingX(12, -7, 3), TreeLeafScatter.restingX(12, -7, 3))
                && close(TreeLeafScatter.restingZ(12, -7, 3), TreeLeafScatter.restingZ(12, -7, 3)),
                "a resting leaf must not move between queries");
        // Two leaves in one cell must not pick the same spot.
        require(!close(TreeLeafScatter.restingX(12, -7, 3), TreeLeafScatter.restingX(12, -7, 4)),
                "two leaves in one cell must not share a spot");
        require(!close(TreeLeafScatter.restingX(12, -7, 3), TreeLeafScatter.restingX(13, -7, 3)),
                "neighbouring cells must not repeat the same pattern");
        // Sixty-four samples at (i, 7i, i) must stay inside [0,1) on both axes, the cell-local
        // range.
        for (int index = 0; index < 64; index++) {
            float x = TreeLeafScatter.restingX(index, index * 7, index);
            float z = TreeLeafScatter.restingZ(index, index * 7, index);
            require(x >= 0.0F && x < 1.0F && z >= 0.0F && z < 1.0F,
                    "resting offset left the cell: " + index);
        }
        // Landed leaves sit exactly on their fixed spot with no residual sway.
        require(close(TreeLeafScatter.swayX(0.3F, 1.0F), 0.0F)
                && close(TreeLeafScatter.swayZ(0.3F, 1.0F), 0.0F),
                "a landed leaf must sit on its resting spot");
        require(close(TreeLeafScatter.tilt(0.3F, 1.0F), 0.0F), "a landed leaf must lie flat");
        // Height runs from the given 6.0 at last argument 0 down to 0 at last argument 1.
        require(close(TreeLeafScatter.fallHeight(6.0F, 1.0F), 0.0F), "a landed leaf must reach the ground");
        require(close(TreeLeafScatter.fallHeight(6.0F, 0.0F), 6.0F), "a leaf must start at the branch");
        // At first argument 0 and last argument 0.35, the lateral offset must exceed 0.05 in
        // magnitude.
        require(Math.abs(TreeLeafScatter.swayX(0.0F, 0.35F)) > 0.05F, "the descent is a straight drop, not a glide");
        // Descent progress stays within [0,1).
        for (int step = 0; step < 32; step++) {
            // Times 0, 0.9 … 27.9 with a fixed second argument must each map into [0,1), so
            // progress repeats rather than growing with time.
            float progress = TreeLeafScatter.descent(step * 0.9F, 0.37F);
            require(progress >= 0.0F && progress < 1.0F, "descent left [0,1): " + step);
        }
        // At the same time, different second arguments must give different progress.
        require(!close(TreeLeafScatter.descent(0.0F, 0.1F), TreeLeafScatter.descent(0.0F, 0.6F)),
                "leaves must be spread over the fall, not dropped in waves");
    }

    /**
     * Litter stays at 0 until the colour handover and is continuous across the
     * autumn/winter and winter/spring boundaries.
     */
    private static void litterCurve() {
        require(close(TreeLeafLitter.coverage(at(0, 0.5F)), 0.0F), "spring must be bare");
        require(close(TreeLeafLitter.coverage(at(1, 0.99F)), 0.0F), "no litter before the leaves turn");
        // At autumn progress 0.55 coverage must still be exactly zero; this is the point the test
        // treats as the colour handover.
        require(close(TreeLeafLitter.coverage(at(2, 0.55F)), 0.0F), "the drop must start exactly at the colour handover");
        require(TreeLeafLitter.coverage(at(2, 0.8F)) > 0.0F, "late autumn must be dropping");
        // The end of autumn must equal the start of winter, and the end of winter the start of
        // spring, so coverage never jumps.
        require(close(TreeLeafLitter.coverage(at(2, 1.0F)), TreeLeafLitter.coverage(at(3, 0.0F))),
                "autumn/winter litter boundary is not continuous");
        require(close(TreeLeafLitter.coverage(at(3, 1.0F)), TreeLeafLitter.coverage(at(0, 0.0F))),
                "winter/spring litter boundary is not continuous");
        require(TreeLeafLitter.coverage(at(3, 0.2F)) > TreeLeafLitter.coverage(at(3, 0.6F)), "litter must decay through winter");
        // Leaves only fall in late autumn.
        require(!TreeLeafLitter.isFalling(at(2, 0.2F)), "early autumn must not rain leaves");
        require(TreeLeafLitter.isFalling(at(2, 0.9F)), "late autumn must rain leaves");
        require(!TreeLeafLitter.isFalling(at(3, 0.1F)), "winter must not rain leaves");
        // A null snapshot must return false rather than throw.
        require(!TreeLeafLitter.isFalling(null), "a missing season must not rain leaves");
    }

    /**
     * Fixes yearProgress 0 and day 0 with the fallback source, so only season and seasonProgress
     * vary; create still floor-mods the season and clamps the progress.
     */
    private static TreeSeasonSnapshot at(int season, float progress) {
        return TreeSeasonSnapshot.create(season, progress, 0.0F, 0L,
                TreeSeasonSnapshot.Source.DAY_TIME_FALLBACK);
    }

    /**
     * Inputs are ticks at 24000 per day: 92 × 24000 is the start of day 92 and must be summer, and
     * 365 × 24000 must give season 0 and year progress 0 again.
     */
    private static void fallbackClock() {
        TreeSeasonSnapshot start = TreeSeasonDayTimeFallback.sample(0L);
        require(start.seasonId() == 0, "year must begin in spring");
        require(close(start.yearProgress(), 0.0F), "year must begin at zero");

        TreeSeasonSnapshot summer = TreeSeasonDayTimeFallback.sample(92L * 24000L);
        require(summer.seasonId() == 1, "day 92 must be summer");

        TreeSeasonSnapshot wrapped = TreeSeasonDayTimeFallback.sample(365L * 24000L);
        require(wrapped.seasonId() == 0 && close(wrapped.yearProgress(), 0.0F),
                "365-day clock did not wrap exactly");

        // Negative time floor-wraps into the end of the previous year.
        TreeSeasonSnapshot negative = TreeSeasonDayTimeFallback.sample(-1L);
        // Tick -1 must land in winter, the last tick of the previous year, not a negative index.
        require(negative.seasonId() == 3, "negative time must floor-wrap to winter");
    }

    /**
     * select returns AI_REBORN only when both flags are true; these cases are absent API, bound
     * API without an integrated server, and both present.
     */
    private static void providerPolicy() {
        require(TreeSeasonSourcePolicy.select(false, false)
                == TreeSeasonSnapshot.Source.DAY_TIME_FALLBACK,
                "absent API did not select fallback");
        require(TreeSeasonSourcePolicy.select(true, false)
                == TreeSeasonSnapshot.Source.DAY_TIME_FALLBACK,
                "remote multiplayer tried to read ServerLevel on the client");
        require(TreeSeasonSourcePolicy.select(true, true)
                == TreeSeasonSnapshot.Source.AI_REBORN,
                "integrated AI provider was not selected");
    }

    /**
     * sample(null) passes no ServerLevel; the fake getters ignore it and return season 2, progress
     * 0.375 and day 731, which must come back unchanged with the AI_REBORN source.
     */
    private static void providerBinding() throws Throwable {
        TreeSeasonApiBridge bridge = TreeSeasonApiBridge.bind(FakeSeasonApi.class);
        require(bridge != null, "valid SeasonApi v1 did not bind");
        TreeSeasonSnapshot snapshot = bridge.sample(null);
        require(snapshot.source() == TreeSeasonSnapshot.Source.AI_REBORN,
                "bound API did not identify its source");
        require(snapshot.seasonId() == 2 && close(snapshot.seasonProgress(), 0.375F),
                "bound API primitive getters were not sampled");
        require(snapshot.absoluteDay() == 731L,
                "bound API absolute-day revision input was lost");
        require(TreeSeasonApiBridge.bind(BadSeasonApi.class) == null,
                "unsupported visual ABI was accepted");
    }

    /**
     * create sets revision to absoluteDay × 2 plus the source bit (0 fallback, 1 AI), so day d
     * gives 2d from the fallback and 2d + 1 from the provider. The runtime's uniform stamp
     * compares revisions, so this difference forces one tint rewrite on handoff. Ticks 0 and 23999
     * must share a revision, and tick 24000 must not.
     */
    private static void revisionContract() {
        TreeSeasonSnapshot a = TreeSeasonDayTimeFallback.sample(0L);
        TreeSeasonSnapshot b = TreeSeasonDayTimeFallback.sample(23999L);
        TreeSeasonSnapshot c = TreeSeasonDayTimeFallback.sample(24000L);
        require(a.revision() == b.revision(), "fallback revision changed inside one visual day");
        require(c.revision() != b.revision(), "fallback revision did not advance with the day");

        TreeSeasonSnapshot ai = TreeSeasonSnapshot.create(
                a.seasonId(), a.seasonProgress(), a.yearProgress(), a.absoluteDay(),
                TreeSeasonSnapshot.Source.AI_REBORN);
        require(ai.revision() != a.revision(),
                "provider handoff must invalidate the uniform once");
    }

    private static void colourCurve() {
        // Each season's tint at progress 1 must match the next season's at progress 0; (season +
        // 1) & 3 wraps winter (3) to spring (0), closing the yearly loop.
        for (int season = 0; season < 4; season++) {
            TreeSeasonColors.LeafTint end = TreeSeasonColors.tint(TreeSeasonSnapshot.create(
                    season, 1.0F, 0.0F, 0L, TreeSeasonSnapshot.Source.DAY_TIME_FALLBACK));
            TreeSeasonColors.LeafTint next = TreeSeasonColors.tint(TreeSeasonSnapshot.create(
                    (season + 1) & 3, 0.0F, 0.0F, 0L, TreeSeasonSnapshot.Source.DAY_TIME_FALLBACK));
            require(close(end.red(), next.red())
                    && close(end.green(), next.green())
                    && close(end.blue(), next.blue()),
                    "season boundary is not colour-continuous: " + season);
            require(finite(end), "season tint is non-finite: " + season);
        }

        // Summer at progress 0 with year progress 0.25 must give exactly 1 on all three channels.
        TreeSeasonColors.LeafTint summer = TreeSeasonColors.tint(TreeSeasonSnapshot.create(
                1, 0.0F, 0.25F, 0L, TreeSeasonSnapshot.Source.DAY_TIME_FALLBACK));
        require(close(summer.red(), 1.0F)
                && close(summer.green(), 1.0F)
                && close(summer.blue(), 1.0F),
                "summer must preserve the authored tree texture");
    }

    private static boolean finite(TreeSeasonColors.LeafTint tint) {
        return Float.isFinite(tint.red())
                && Float.isFinite(tint.green())
                && Float.isFinite(tint.blue());
    }

    /**
     * Absolute tolerance of 1e-5 absorbs float rounding in the curve maths.
     */
    private static boolean close(float a, float b) {
        return Math.abs(a - b) <= 1.0e-5F;
    }

    /**
     * Counts the check before testing it, then fails fast.
     */
    private static void require(boolean condition, String message) {
        checks++;
        if (!condition) throw new AssertionError(message);
    }

    /**
     * bind receives the class itself, so the provider is modelled as public static getters taking
     * a ServerLevel; it reports ABI version 1.
     */
    public static final class FakeSeasonApi {
        public static int getVisualAbiVersion() { return 1; }
        public static int getVisualSeasonId(ServerLevel ignored) { return 2; }
        public static float getSeasonProgress(ServerLevel ignored) { return 0.375F; }
        public static float getYearProgress(ServerLevel ignored) { return 0.625F; }
        public static long getAbsoluteDay(ServerLevel ignored) { return 731L; }
    }

    /**
     * Reports ABI version 2 and has no getters; bind must return null for it.
     */
    public static final class BadSeasonApi {
        public static int getVisualAbiVersion() { return 2; }
    }
}
