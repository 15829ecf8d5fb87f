/*
 * Holds the stateless rules that decide whether the block atlas is stored as BC7, along with the
 * block arithmetic those rules need. Request strings become an AUTO, OFF or FORCE request. That
 * request, the atlas size and precomputed byte budgets then decide whether BC7 is tried, and
 * whether the GPU encoder is used. Sub-image rectangles are checked against, or widened to, the
 * 4x4 block grid. Byte and block counts use saturating math, so an overflow becomes Long.MAX_VALUE
 * and then fails every limit comparison rather than wrapping to a small number. A final check
 * judges a sampled quality measurement.
 */
package net.mcreator.vrrwtreesandlandscape.client.instancing.util;

import java.util.Locale;

/**
 * Dependency-free policy for BC7 compression of the block atlas.
 *
 * <p>Keeping the policy separate from the GL mixins makes its fail-closed
 * contract directly testable without a GPU or Minecraft.</p>
 */
public final class AtlasTextureStoragePolicy {
    public static final String BC7_PROPERTY = "vrrw.atlasBc7";
    public static final String BC7_DIRECT_PROPERTY = "vrrw.atlasBc7Direct";
    public static final int BLOCK_TEXELS = 4;
    public static final int BC7_BYTES_PER_BLOCK = 16;
    public static final int RGBA8_BYTES_PER_TEXEL = 4;

    // Minimum atlas edge for automatic BC7.
    public static final int MIN_AUTO_ATLAS_DIMENSION = 4096;
    /**
     * 256 MiB, that is 268,435,456 bytes.
     */
    public static final long MAX_SINGLE_STAGING_BYTES = 256L * 1024L * 1024L;
    public static final long MAX_BOUNDARY_SHADOW_BYTES = 256L * 1024L * 1024L;

    private AtlasTextureStoragePolicy() {
    }

    /** Requested BC7 mode; absent or unknown values mean OFF. */
    public enum Request {
        AUTO,
        OFF,
        FORCE
    }

    /**
     * Input is trimmed and lower-cased first; for example "  Force " gives FORCE, and "yes" falls
     * to the default and gives OFF.
     */
    public static Request request(String value) {
        if (value == null || value.isBlank()) {
            return Request.OFF;
        }
        return switch (value.trim().toLowerCase(Locale.ROOT)) {
            case "auto" -> Request.AUTO;
            case "true", "on", "force" -> Request.FORCE;
            case "false", "off", "0", "rgba8" -> Request.OFF;
            default -> Request.OFF;
        };
    }

    public static boolean experimentalBc7OptIn(String value) {
        // AUTO is not an opt-in here; only the forcing spellings count.
        return request(value) == Request.FORCE;
    }

    /** Whether the GPU encoder was explicitly selected. */
    public static boolean directComputeOptIn(String value) {
        // Also accepts "compute", which request() would treat as OFF.
        if (value == null || value.isBlank()) {
            return false;
        }
        return switch (value.trim().toLowerCase(Locale.ROOT)) {
            case "true", "on", "force", "compute" -> true;
            default -> false;
        };
    }

    /**
     * Direct compute is used only when explicitly requested and supported, and
     * when the RGBA8 input fits both the staging limit and the SSBO limit.
     */
    public static boolean shouldUseDirectCompute(boolean explicitlyRequested,
                                                 boolean computeSupported,
                                                 long maximumInputBytes,
                                                 long maximumSsboBytes) {
        // A zero or saturated input size is rejected. For example, 300 MiB of input fails the
        // staging limit even when the SSBO limit is larger.
        return explicitlyRequested
                && computeSupported
                && maximumInputBytes > 0L
                && maximumInputBytes <= MAX_SINGLE_STAGING_BYTES
                && maximumInputBytes <= maximumSsboBytes;
    }

    public static boolean shouldTryBc7(Request request,
                                       boolean blockAtlas,
                                       int width,
                                       int height,
                                       boolean bptcSupported,
                                       long maximumStagingBytes,
                                       long boundaryShadowBytes) {
        // Hard preconditions apply to every request: OFF, a non-block atlas, no BPTC support or an
        // empty size all reject.
        if (request == Request.OFF || !blockAtlas || !bptcSupported || width <= 0 || height <= 0) {
            return false;
        }
        // Only AUTO needs the longer edge to be at least 4096; for example 2048x8192 passes and
        // 2048x2048 does not. FORCE skips this size check.
        if (request == Request.AUTO && Math.max(width, height) < MIN_AUTO_ATLAS_DIMENSION) {
            return false;
        }
        // Both byte budgets must fit their caps; a saturated Long.MAX_VALUE budget always fails.
        return maximumStagingBytes <= MAX_SINGLE_STAGING_BYTES
                && boundaryShadowBytes <= MAX_BOUNDARY_SHADOW_BYTES;
    }

    /** Base dimension for a mip level's dimension, saturating on overflow. */
    public static long baseDimension(int levelDimension, int level) {
        if (levelDimension <= 0 || level < 0) {
            return 0L;
        }
        // Java masks long shift counts to six bits, so shifting by 63 or more cannot be done
        // directly and is reported as Long.MAX_VALUE.
        if (level >= 63) {
            return Long.MAX_VALUE;
        }
        // For example, a level-4 dimension of 16 gives a base of 256. A shift that turns the sign
        // bit on gives a non-positive value and returns Long.MAX_VALUE.
        long value = (long) levelDimension << level;
        return value > 0L ? value : Long.MAX_VALUE;
    }

    /** Offsets must be block-aligned; partial 4x4 blocks are allowed only at the texture's right/bottom edge. */
    public static boolean validBc7SubImage(int x, int y, int width, int height,
                                           int textureWidth, int textureHeight) {
        // The long casts keep x + width from wrapping to a negative int near Integer.MAX_VALUE.
        if (x < 0 || y < 0 || width <= 0 || height <= 0 || textureWidth <= 0 || textureHeight <= 0
                || (long) x + width > textureWidth
                || (long) y + height > textureHeight) {
            return false;
        }
        // For example, x=8 and width=6 is valid in a 14-wide texture because it ends at the edge,
        // but is rejected in a 16-wide one.
        return (x & 3) == 0 && (y & 3) == 0
                && ((width & 3) == 0 || x + width == textureWidth)
                && ((height & 3) == 0 || y + height == textureHeight);
    }

    /**
     * Clears the low two bits; for example 7 gives 4.
     */
    public static int alignDown4(int value) {
        return value & ~3;
    }

    public static int alignUp4(int value) {
        // Non-positive values give 0, and values within 3 of the int maximum return
        // Integer.MAX_VALUE instead of wrapping. For example 5 gives 8 and 8 stays 8.
        if (value <= 0) {
            return Math.max(0, value);
        }
        if (value > Integer.MAX_VALUE - 3) {
            return Integer.MAX_VALUE;
        }
        return (value + 3) & ~3;
    }

    /**
     * The block footprint rewritten by an arbitrary RGBA8 sub-image. A partial
     * upload near the right/bottom texture edge owns that edge's partial block
     * only up to the texture dimension.
     */
    public record Rect(int x, int y, int width, int height) {
        /**
         * Zero-sized, so valid() reports false.
         */
        public static final Rect INVALID = new Rect(0, 0, 0, 0);

        public boolean valid() {
            return width > 0 && height > 0;
        }
    }

    public static Rect alignedBc7Rect(int x, int y, int width, int height,
                                      int textureWidth, int textureHeight) {
        if (x < 0 || y < 0 || width <= 0 || height <= 0
                || (long) x + width > textureWidth
                || (long) y + height > textureHeight) {
            return Rect.INVALID;
        }
        // Example in a 10x16 texture with x=5, y=2, w=6, h=3: x0=4, y0=0, x1=min(10,12)=10,
        // y1=min(16,8)=8, giving Rect(4,0,6,8).
        int x0 = alignDown4(x);
        int y0 = alignDown4(y);
        // Clamping to the texture size keeps a right- or bottom-edge partial block from extending
        // past the texture.
        int x1 = Math.min(textureWidth, alignUp4(x + width));
        int y1 = Math.min(textureHeight, alignUp4(y + height));
        return new Rect(x0, y0, x1 - x0, y1 - y0);
    }

    public static long rgbaBytes(int width, int height) {
        // For example 16x16 gives 1024 bytes.
        return width <= 0 || height <= 0
                ? 0L
                : saturatingMultiply(saturatingMultiply(width, height), RGBA8_BYTES_PER_TEXEL);
    }

    public static long bc7Bytes(int width, int height) {
        if (width <= 0 || height <= 0) {
            return 0L;
        }
        // Rounds up to whole blocks; for example 10x6 gives 3x2 blocks, or 96 bytes.
        long blocksX = (width + (long) BLOCK_TEXELS - 1L) / BLOCK_TEXELS;
        long blocksY = (height + (long) BLOCK_TEXELS - 1L) / BLOCK_TEXELS;
        return saturatingMultiply(saturatingMultiply(blocksX, blocksY), BC7_BYTES_PER_BLOCK);
    }

    /**
     * Counts the 4x4 blocks touched by a sub-image that it covers only partially.
     * Fully covered interior blocks are excluded.
     */
    public static long boundaryBlockCount(int x, int y, int width, int height) {
        // Invalid input returns Long.MAX_VALUE so that any budget check using it fails.
        if (x < 0 || y < 0 || width <= 0 || height <= 0) {
            return Long.MAX_VALUE;
        }
        long xEnd = (long) x + width;
        long yEnd = (long) y + height;
        if (xEnd > Integer.MAX_VALUE || yEnd > Integer.MAX_VALUE) {
            return Long.MAX_VALUE;
        }
        // allX counts every block column touched, and fullX counts only the columns that lie
        // wholly inside [x, xEnd), computed as floor(xEnd/4) minus ceil(x/4).
        long allX = (alignUp4((int) xEnd) - alignDown4(x)) / BLOCK_TEXELS;
        long allY = (alignUp4((int) yEnd) - alignDown4(y)) / BLOCK_TEXELS;
        long fullX = Math.max(0L, ((int) xEnd / BLOCK_TEXELS) - ((long) x + BLOCK_TEXELS - 1L) / BLOCK_TEXELS);
        long fullY = Math.max(0L, ((int) yEnd / BLOCK_TEXELS) - ((long) y + BLOCK_TEXELS - 1L) / BLOCK_TEXELS);
        long all = saturatingMultiply(allX, allY);
        long full = saturatingMultiply(fullX, fullY);
        // Example with x=2, width=8, y=0, height=4: allX=3 and fullX=1, while allY=1 and fullY=1.
        // That gives 3-1 = 2 partial blocks, the ones at columns 0-3 and 8-11.
        return Math.max(0L, all - full);
    }

    public static long saturatingAdd(long a, long b) {
        // A negative operand or an overflowing sum gives Long.MAX_VALUE.
        return a >= 0L && b >= 0L && Long.MAX_VALUE - a >= b ? a + b : Long.MAX_VALUE;
    }

    public static long saturatingMultiply(long a, long b) {
        // The a == 0 test avoids dividing by zero; a negative operand or an overflowing product
        // gives Long.MAX_VALUE.
        return a >= 0L && b >= 0L && (a == 0L || b <= Long.MAX_VALUE / a) ? a * b : Long.MAX_VALUE;
    }

    public static boolean acceptableSampleQuality(long sampledPixels,
                                                  long alpha128Flips,
                                                  double rgbMeanAbsoluteError,
                                                  double alphaMeanAbsoluteError) {
        // An empty sample never passes, so a missing readback cannot count as acceptable quality.
        if (sampledPixels <= 0L) {
            return false;
        }
        // For example, with 10,000 sampled pixels, 50 alpha128Flips gives exactly 0.005 and
        // passes, while 51 fails.
        double flipRate = (double) alpha128Flips / sampledPixels;
        return flipRate <= 0.005D
                && rgbMeanAbsoluteError <= 12.0D
                && alphaMeanAbsoluteError <= 8.0D;
    }
}
