package net.mcreator.vrrwtreesandlandscape.client.instancing.render.tree;

/**
 * Deterministic math for falling leaves: hashed resting spots, plus the
 * sway, height and tilt of a leaf over one 0→1 descent.
 *
 * <p>Sway and tilt fade to zero as the descent reaches 1, and the fall
 * height drops from {@code startHeight} to 0. A non-finite descent is
 * treated as 0.
 */
final class TreeLeafScatter {

    /** Duration of one fall cycle in seconds. */
    static final float FALL_SECONDS = 6.0f;

    private static final float SWAY_RADIUS = 0.55f;   // sway amplitude at the start of the descent
    private static final float SWAY_TURNS = 2.4f;     // sway revolutions over one descent
    private static final float CROSS_RATE = 0.63f;    // z sway runs at a different rate: a lissajous

    private TreeLeafScatter() {
    }

    /**
     * Stable 24-bit integer hash in [0, 1) from (cardX, cardZ, index, channel).
     */
    static float hash01(int cardX, int cardZ, int index, int channel) {
        // The products overflow and wrap, which Java defines, so the hash is the same on every run
        // and platform.
        int h = cardX * 668265261 + cardZ * 374761393 + index * -1640531535 + channel * -2048144789;
        h ^= h >>> 15;
        h *= 739982445;
        h ^= h >>> 12;
        // Keeps 24 bits, which a float holds exactly. The largest result is 16777215/16777216, so
        // the value is always below 1.
        return (h & 0x00FFFFFF) / 16777216.0f;
    }

    /** X offset of the resting spot in [0, 1), from hash channel 0. */
    static float restingX(int cardX, int cardZ, int cubeIndex) {
        return hash01(cardX, cardZ, cubeIndex, 0);
    }

    /** Z twin of {@link #restingX}, from hash channel 1. */
    static float restingZ(int cardX, int cardZ, int cubeIndex) {
        return hash01(cardX, cardZ, cubeIndex, 1);
    }

    /**
     * Lateral offset while descending: an orbit whose amplitude shrinks
     * linearly to zero at the end of the descent.
     */
    static float swayX(float phase, float descent) {
        float t = clamp01(descent);
        return (float) Math.sin((phase + t * SWAY_TURNS) * (2.0 * Math.PI))
                * SWAY_RADIUS * (1f - t);
    }

    static float swayZ(float phase, float descent) {
        float t = clamp01(descent);
        // Turns 2.4 × 0.63 = 1.512 times per descent, against 2.4 times for x. At descent 0 with
        // phase 0, x is 0 and z is 0.55.
        return (float) Math.cos((phase + t * SWAY_TURNS * CROSS_RATE) * (2.0 * Math.PI))
                * SWAY_RADIUS * (1f - t);
    }

    /**
     * Height while descending: lerps from {@code startHeight} down to 0.
     * Identity at descent 0.
     */
    static float fallHeight(float startHeight, float descent) {
        return startHeight * (1f - clamp01(descent));
    }

    /**
     * Tilt while descending, in step with the sway; its amplitude fades to
     * zero at the end of the descent.
     */
    static float tilt(float phase, float descent) {
        float t = clamp01(descent);
        // Cosine of the same angle as swayX, so the tilt peaks where the x sway crosses zero.
        return (float) Math.cos((phase + t * SWAY_TURNS) * (2.0 * Math.PI))
                * (1f - t);
    }

    /** Descent progress in [0, 1): cycles every {@link #FALL_SECONDS}, offset by phase. */
    static float descent(float timeSeconds, float phase) {
        float cycles = timeSeconds / FALL_SECONDS + phase;
        // floor keeps the result in [0, 1) for negative times too. For example, 9 s with phase
        // 0.25 gives 1.75, so 0.75. At the wrap the height jumps back to startHeight.
        return cycles - (float) Math.floor(cycles);
    }

    private static float clamp01(float value) {
        // NaN and infinity are treated as 0, the start of the descent.
        if (!Float.isFinite(value)) {
            return 0f;
        }
        return Math.max(0f, Math.min(1f, value));
    }
}
