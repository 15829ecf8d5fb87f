/*
 * Pure, stateless helpers for sizing tree impostor captures. CropBounds is an inclusive pixel
 * rectangle. centeredUnion merges visible rectangles into one crop that is symmetric about the
 * centre of the square frame. The span functions turn a bounds diagonal, scales and pixel
 * fractions into world sizes, clamping tiny or non-finite inputs.
 */
package net.mcreator.vrrwtreesandlandscape.client.instancing.render.tree;

/**
 * Pure geometry used to place tree impostors.
 */
public final class ImpostorProjection {
    /**
     * Capture-frame width/height relative to the conservative vegetation diagonal.
     */
    public static final float OBJ_FRAME_DIAGONAL_SCALE = 1.3f;

    /**
     * Capture-frame width/height relative to the diagonal for Bezier trees.
     */
    public static final float BEZIER_FRAME_DIAGONAL_SCALE = 1.2f;

    private ImpostorProjection() {
    }

    /**
     * All four bounds are inclusive, so (0,0,0,0) is a single pixel with width 1; negative
     * minimums and inverted ranges are rejected.
     */
    public record CropBounds(int minX, int minY, int maxX, int maxY) {
        public CropBounds {
            if (minX < 0 || minY < 0 || maxX < minX || maxY < minY) {
                throw new IllegalArgumentException("Invalid impostor crop bounds");
            }
        }

        public int width() {
            return maxX - minX + 1;
        }

        public int height() {
            return maxY - minY + 1;
        }

        /**
         * A null argument gives false.
         */
        public boolean contains(CropBounds other) {
            return other != null
                    && minX <= other.minX
                    && minY <= other.minY
                    && maxX >= other.maxX
                    && maxY >= other.maxY;
        }
    }

    /**
     * Chooses one crop whose centre is the source-frame centre.
     *
     * <p>Pixels remain inside the source frame. Returns null when no visible bounds are given.</p>
     *
     * @param frameSize square source resolution
     * @param safetyPixels foliage-free pixels kept around the visible union
     */
    public static CropBounds centeredUnion(int frameSize, int safetyPixels, CropBounds... visibleBounds) {
        if (frameSize <= 0) {
            throw new IllegalArgumentException("frameSize must be positive");
        }
        if (visibleBounds == null || visibleBounds.length == 0) {
            return null;
        }
        // Starting the minimums at frameSize and the maximums at -1 means that if every entry is
        // null, the inverted-range check below returns null.
        int minX = frameSize;
        int minY = frameSize;
        int maxX = -1;
        int maxY = -1;
        for (CropBounds bounds : visibleBounds) {
            if (bounds == null) {
                continue;
            }
            // Only the maximums need checking, because the CropBounds constructor already keeps
            // the minimums at 0 or above.
            if (bounds.maxX >= frameSize || bounds.maxY >= frameSize) {
                throw new IllegalArgumentException("Crop exceeds source frame");
            }
            minX = Math.min(minX, bounds.minX);
            minY = Math.min(minY, bounds.minY);
            maxX = Math.max(maxX, bounds.maxX);
            maxY = Math.max(maxY, bounds.maxY);
        }
        if (maxX < minX || maxY < minY) {
            return null;
        }

        // A negative margin counts as zero, and the padded box is clipped to the frame.
        int safety = Math.max(0, safetyPixels);
        int last = frameSize - 1;
        int safeMinX = Math.max(0, minX - safety);
        int safeMinY = Math.max(0, minY - safety);
        int safeMaxX = Math.min(last, maxX + safety);
        int safeMaxY = Math.min(last, maxY + safety);
        // Taking the smaller of the left and right margins keeps the crop equally far from both
        // edges. Example: frameSize 64, union x 10..40, safety 2 gives 8..42; the right margin is
        // 63 − 42 = 21, so the crop is x 8..55, centred at 31.5.
        int centeredMinX = Math.max(0, Math.min(safeMinX, last - safeMaxX));
        int centeredMinY = Math.max(0, Math.min(safeMinY, last - safeMaxY));
        return new CropBounds(centeredMinX, centeredMinY, last - centeredMinX, last - centeredMinY);
    }

    /**
     * Fraction of the frame covered by the given pixels, at least one pixel.
     */
    public static float pixelFraction(int pixels, int frameSize) {
        if (frameSize <= 0) {
            throw new IllegalArgumentException("frameSize must be positive");
        }
        // Zero or negative pixel counts count as one pixel; for example, 0 pixels in a 128 frame
        // gives 0.0078125.
        return Math.max(1, pixels) / (float) frameSize;
    }

    public static float frameWorldSpan(float boundsDiagonal, float treeScale, float diagonalScale) {
        // A non-finite diagonal becomes 0.01 and non-finite scales become 1; each factor is at
        // least 0.01. Example: diagonal 5, scale 1 and OBJ_FRAME_DIAGONAL_SCALE 1.3 give 6.5.
        float diagonal = Float.isFinite(boundsDiagonal) ? Math.max(0.01f, boundsDiagonal) : 0.01f;
        float scale = Float.isFinite(treeScale) ? Math.max(0.01f, treeScale) : 1.0f;
        float frameScale = Float.isFinite(diagonalScale) ? Math.max(0.01f, diagonalScale) : 1.0f;
        return diagonal * scale * frameScale;
    }

    public static float croppedWorldSpan(float frameWorldSpan, float frameFraction) {
        float span = Float.isFinite(frameWorldSpan) ? Math.max(0.01f, frameWorldSpan) : 0.01f;
        // The fraction is held between 1/65536 and 1, with a non-finite value taken as 1; for
        // example, a span of 6.5 with fraction 0.5 gives 3.25.
        float fraction = Float.isFinite(frameFraction) ? Math.max(1.0f / 65536.0f, Math.min(1.0f, frameFraction)) : 1.0f;
        return span * fraction;
    }
}
