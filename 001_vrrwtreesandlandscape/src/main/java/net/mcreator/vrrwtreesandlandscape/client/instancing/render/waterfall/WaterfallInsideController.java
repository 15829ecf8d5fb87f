/*
 * Tracks whether the camera is inside a waterfall and how near one is for audio, using
 * WaterfallSectionStore.findInside. The visual query runs once per game tick with hysteresis,
 * setting a target strength plus a falling-direction and normal basis and a seed for the hit
 * panel. The audio query runs every 5 ticks within 12 blocks and publishes proximity, section key,
 * center position and a growing revision that WaterfallAudioController reads. Every update call
 * returns strength eased toward the target by wall-clock time, so it can be called per frame while
 * queries stay per tick. The invalidate methods let section changes drop stale hits, and reset
 * restores all defaults.
 */
package net.mcreator.vrrwtreesandlandscape.client.instancing.render.waterfall;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;

public final class WaterfallInsideController {
    private static final long AUDIO_QUERY_INTERVAL_TICKS = 5;
    /**
     * Entering needs the camera within 0.58 but staying only within 0.72, so small movements at
     * the edge do not toggle the state.
     */
    private static final double INSIDE_ENTER_DISTANCE = 0.58;
    private static final double INSIDE_EXIT_DISTANCE = 0.72;
    private static final double AUDIO_DISTANCE = 12.0;
    /**
     * Caps one smoothing step so a long pause between calls cannot jump strength in one frame.
     */
    private static final double MAX_SMOOTH_DELTA_SECONDS = 0.1;
    private static final double ENTER_TIME_CONSTANT_SECONDS = 0.085;
    private static final double EXIT_TIME_CONSTANT_SECONDS = 0.14;

    private static long lastInsideQueryTick = Long.MIN_VALUE;
    private static long nextAudioQueryTick = Long.MIN_VALUE;
    private static long lastUpdateNanos = Long.MIN_VALUE;
    private static boolean insideLatched;
    private static float targetStrength;
    private static float strength;
    private static float audioProximity;
    private static long insideSectionKey = Long.MIN_VALUE;
    private static long audioSectionKey = Long.MIN_VALUE;
    /**
     * Not cleared by clearAudioHit, so it keeps growing across hits and the audio controller
     * always sees a change.
     */
    private static long audioSourceRevision;
    private static double audioSourceX;
    private static double audioSourceY;
    private static double audioSourceZ;
    private static float fallX;
    /**
     * Default basis is falling straight down with the normal along +Z.
     */
    private static float fallY = -1f;
    private static float fallZ;
    private static float normalX;
    private static float normalY;
    private static float normalZ = 1f;
    private static float seed;

    private WaterfallInsideController() {
    }

    public static float update(WaterfallSectionStore store, boolean visualsEnabled, boolean audioEnabled) {
        Minecraft mc = Minecraft.getInstance();
        // Without a level all queries are dropped and strength decays toward 0.
        if (mc.level == null) {
            clearQueries();
            return smoothStrength();
        }

        long tick = mc.level.getGameTime();
        Vec3 camera = null;
        if (visualsEnabled) {
            // Frames within the same game tick skip the query and only smooth.
            if (tick != lastInsideQueryTick) {
                lastInsideQueryTick = tick;
                camera = mc.gameRenderer.getMainCamera().getPosition();
                // Hysteresis: a latched state is tested against the larger exit distance.
                double enterDistance = insideLatched ? INSIDE_EXIT_DISTANCE : INSIDE_ENTER_DISTANCE;
                WaterfallSectionStore.InsideHit hit = store.findInside(camera, enterDistance);
                if (hit.inside()) {
                    boolean entering = !insideLatched;
                    insideLatched = true;
                    insideSectionKey = hit.sectionKey();
                    // On entry the basis and seed snap to the hit; while staying the basis is
                    // blended to avoid sudden jumps.
                    if (entering) setBasis(hit); else blendBasis(hit);
                    if (entering) seed = hit.seed();
                    // Smoothstep of depth gives a target of 0.36 to 1; at distance 0.36, depth is
                    // 0.5, eased is 0.5 and the target is 0.68.
                    float depth = clamp01(1f - (float)(hit.distance() / INSIDE_EXIT_DISTANCE));
                    float eased = depth * depth * (3f - 2f * depth);
                    targetStrength = 0.36f + 0.64f * eased;
                } else {
                    insideLatched = false;
                    insideSectionKey = Long.MIN_VALUE;
                    targetStrength = 0f;
                }
            }
        } else {
            insideLatched = false;
            insideSectionKey = Long.MIN_VALUE;
            lastInsideQueryTick = Long.MIN_VALUE;
            targetStrength = 0f;
        }

        if (audioEnabled) {
            // Between audio queries the method returns early, leaving the previous audio hit in
            // place.
            if (nextAudioQueryTick != Long.MIN_VALUE && tick < nextAudioQueryTick) return smoothStrength();
            nextAudioQueryTick = tick + AUDIO_QUERY_INTERVAL_TICKS;
            // Reuses the camera fetched by the visual query when it ran this call.
            if (camera == null) camera = mc.gameRenderer.getMainCamera().getPosition();
            WaterfallSectionStore.InsideHit hit = store.findInside(camera, AUDIO_DISTANCE);
            if (hit.inside()) {
                // Smoothstep over 12 blocks; a hit 6 blocks away gives 0.5 proximity.
                float distance = clamp01(1f - (float)(hit.distance() / AUDIO_DISTANCE));
                audioProximity = distance * distance * (3f - 2f * distance);
                audioSectionKey = hit.sectionKey();
                audioSourceX = hit.centerX();
                audioSourceY = hit.centerY();
                audioSourceZ = hit.centerZ();
                audioSourceRevision++;
            } else {
                clearAudioHit();
            }
        } else {
            nextAudioQueryTick = Long.MIN_VALUE;
            clearAudioHit();
        }
        return smoothStrength();
    }

    public static boolean isInside() {
        // Based on the smoothed value, so it stays true briefly while strength fades out.
        return strength > 0.01f;
    }

    public static float strength() {
        return strength;
    }

    public static float audioProximity() {
        return audioProximity;
    }

    /** Section of the inside hit if there is one, otherwise the audio section. */
    public static long sectionKey() {
        return insideSectionKey != Long.MIN_VALUE ? insideSectionKey : audioSectionKey;
    }

    static long insideSectionKey() { return insideSectionKey; }
    static long audioSectionKey() { return audioSectionKey; }

    public static double audioSourceX() { return audioSourceX; }
    public static double audioSourceY() { return audioSourceY; }
    public static double audioSourceZ() { return audioSourceZ; }
    public static long audioSourceRevision() { return audioSourceRevision; }

    public static float fallX() { return fallX; }
    public static float fallY() { return fallY; }
    public static float fallZ() { return fallZ; }
    public static float normalX() { return normalX; }
    public static float normalY() { return normalY; }
    public static float normalZ() { return normalZ; }
    public static float seed() { return seed; }

    public static void reset() {
        lastInsideQueryTick = Long.MIN_VALUE;
        nextAudioQueryTick = Long.MIN_VALUE;
        lastUpdateNanos = Long.MIN_VALUE;
        insideLatched = false;
        targetStrength = 0f;
        strength = 0f;
        audioProximity = 0f;
        insideSectionKey = Long.MIN_VALUE;
        audioSectionKey = Long.MIN_VALUE;
        audioSourceX = 0.0;
        audioSourceY = 0.0;
        audioSourceZ = 0.0;
        audioSourceRevision = 0;
        fallX = 0f; fallY = -1f; fallZ = 0f;
        normalX = 0f; normalY = 0f; normalZ = 1f;
        seed = 0f;
    }

    /** Drops the inside hit if it belongs to the given section, so the next
     * update queries again. */
    static boolean invalidateInsideSection(long key) {
        if (insideSectionKey != key) return false;
        insideLatched = false;
        insideSectionKey = Long.MIN_VALUE;
        lastInsideQueryTick = Long.MIN_VALUE;
        targetStrength = 0f;
        return true;
    }

    /**
     * Clears the audio hit only if it belongs to the given section and forces a new audio query on
     * the next update.
     */
    static boolean invalidateAudioSection(long key) {
        if (audioSectionKey != key) return false;
        nextAudioQueryTick = Long.MIN_VALUE;
        clearAudioHit();
        return true;
    }

    private static float smoothStrength() {
        // Refreshing the timestamp while at rest keeps the next change from seeing a large elapsed
        // time.
        if (strength == targetStrength) {
            lastUpdateNanos = System.nanoTime();
            return strength;
        }
        long now = System.nanoTime();
        // The first step assumes one frame at 60 per second; negative or long gaps are clamped to
        // 0..0.1 s.
        double dt = lastUpdateNanos == Long.MIN_VALUE ? (1.0 / 60.0) : (now - lastUpdateNanos) * 1.0e-9;
        lastUpdateNanos = now;
        dt = Math.max(0.0, Math.min(MAX_SMOOTH_DELTA_SECONDS, dt));
        double time = targetStrength > strength ? ENTER_TIME_CONSTANT_SECONDS : EXIT_TIME_CONSTANT_SECONDS;
        // Frame-rate independent easing 1 - e^(-dt/τ); with dt 1/60 and the entering τ 0.085 the
        // blend is about 0.178.
        float blend = (float)(-Math.expm1(-dt / time));
        strength += (targetStrength - strength) * blend;
        // Snaps a fade-out to exactly 0, which then satisfies the at-rest check above.
        if (strength < 0.002f && targetStrength == 0f) strength = 0f;
        return strength;
    }

    private static void clearQueries() {
        lastInsideQueryTick = Long.MIN_VALUE;
        nextAudioQueryTick = Long.MIN_VALUE;
        insideLatched = false;
        targetStrength = 0f;
        insideSectionKey = Long.MIN_VALUE;
        clearAudioHit();
    }

    private static void clearAudioHit() {
        audioProximity = 0f;
        audioSectionKey = Long.MIN_VALUE;
        audioSourceX = 0.0;
        audioSourceY = 0.0;
        audioSourceZ = 0.0;
    }

    private static void setBasis(WaterfallSectionStore.InsideHit hit) {
        fallX = hit.fallX(); fallY = hit.fallY(); fallZ = hit.fallZ();
        normalX = hit.normalX(); normalY = hit.normalY(); normalZ = hit.normalZ();
    }

    /**
     * Flips the new normal into the same hemisphere as the current one so that blending does not
     * cancel toward zero length.
     */
    private static void blendBasis(WaterfallSectionStore.InsideHit hit) {
        float nextFallX = hit.fallX(), nextFallY = hit.fallY(), nextFallZ = hit.fallZ();
        float nextNormalX = hit.normalX(), nextNormalY = hit.normalY(), nextNormalZ = hit.normalZ();
        float normalDot = normalX * nextNormalX + normalY * nextNormalY + normalZ * nextNormalZ;
        if (normalDot < 0f) { nextNormalX = -nextNormalX; nextNormalY = -nextNormalY; nextNormalZ = -nextNormalZ; }
        // The fall direction moves 24% and the normal 20% per query, each renormalized; a
        // near-zero length falls back to the hit's own vector.
        float blend = 0.24f;
        float fx = fallX + (nextFallX - fallX) * blend;
        float fy = fallY + (nextFallY - fallY) * blend;
        float fz = fallZ + (nextFallZ - fallZ) * blend;
        float fl = fx * fx + fy * fy + fz * fz;
        float invF = fl > 1.0e-8f ? (float)(1.0 / Math.sqrt(fl)) : 1f;
        fallX = fl > 1.0e-8f ? fx * invF : nextFallX; fallY = fl > 1.0e-8f ? fy * invF : nextFallY; fallZ = fl > 1.0e-8f ? fz * invF : nextFallZ;
        float nx = normalX + (nextNormalX - normalX) * 0.20f;
        float ny = normalY + (nextNormalY - normalY) * 0.20f;
        float nz = normalZ + (nextNormalZ - normalZ) * 0.20f;
        float nl = nx * nx + ny * ny + nz * nz;
        float invN = nl > 1.0e-8f ? (float)(1.0 / Math.sqrt(nl)) : 1f;
        normalX = nl > 1.0e-8f ? nx * invN : nextNormalX; normalY = nl > 1.0e-8f ? ny * invN : nextNormalY; normalZ = nl > 1.0e-8f ? nz * invN : nextNormalZ;
    }

    private static float clamp01(float value) {
        return Math.max(0f, Math.min(1f, value));
    }
}
