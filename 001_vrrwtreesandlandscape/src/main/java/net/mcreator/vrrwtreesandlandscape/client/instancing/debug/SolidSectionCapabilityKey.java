/*
 * Defines a capability key as a 5-bit mask: three payload bits derived per vertex, then
 * explicit-index and 32-bit-index bits, giving 32 keys, plus two extra buckets for unknown and
 * invalid results. It also turns a bucket into a readable label. includeVertex is folded over
 * every vertex to OR in the payload bits.
 */
package net.mcreator.vrrwtreesandlandscape.client.instancing.debug;

/**
 * Capability key for opaque sections: SurfaceNet, PBR-marker and lava-marker
 * payload bits plus index storage and index width bits. Negative values are
 * classification failures.
 */
public final class SolidSectionCapabilityKey {
    public static final int UNKNOWN = -1;
    public static final int NON_BLOCK_FORMAT = -2;
    public static final int NON_QUAD_MODE = -3;
    public static final int INVALID_VERTEX_BUFFER = -4;
    public static final int INVALID_INDEX_BUFFER = -5;

    public static final int SURFACE_NET = 1;
    public static final int PBR_MARKER = 2;
    public static final int LAVA_MARKER = 4;
    public static final int EXPLICIT_INDEX = 8;
    public static final int INDEX_U32 = 16;

    public static final int KEY_COUNT = 32;
    public static final int UNKNOWN_BUCKET = KEY_COUNT;
    public static final int INVALID_BUCKET = KEY_COUNT + 1;
    public static final int BUCKET_COUNT = KEY_COUNT + 2;

    private SolidSectionCapabilityKey() {
    }

    public static int includeVertex(int key, int uvXBits, int uvYBits, int colorAlpha) {
        float u = Float.intBitsToFloat(uvXBits);
        float v = Float.intBitsToFloat(uvYBits);
        // Both UV components must be negative, and -0.0f and NaN don't count; a SurfaceNet vertex
        // skips the alpha checks entirely.
        boolean surfaceNet = u < 0.0f && v < 0.0f;
        if (surfaceNet) return key | SURFACE_NET;

        int alpha = colorAlpha & 0xFF;
        // Alpha 224 to 247 marks PBR and exactly 249 marks lava; 248 and 250 to 255 add nothing.
        if (alpha >= 224 && alpha < 248) {
            key |= PBR_MARKER;
        } else if (alpha == 249) {
            key |= LAVA_MARKER;
        }
        return key;
    }

    public static int bucket(int key) {
        if (key >= 0 && key < KEY_COUNT) return key;
        // Any negative key other than UNKNOWN, and any value of 32 or more, falls into the invalid
        // bucket.
        return key == UNKNOWN ? UNKNOWN_BUCKET : INVALID_BUCKET;
    }

    public static String labelForBucket(int bucket) {
        if (bucket == UNKNOWN_BUCKET) return "unknown";
        if (bucket == INVALID_BUCKET) return "invalid";
        if (bucket < 0 || bucket >= KEY_COUNT) return "bad-bucket";

        // The low three bits name the payload; for example, bucket 27 (16+8+3) reads
        // sn+pbr/ebo-u32.
        String payload = switch (bucket & 7) {
            case 0 -> "plain";
            case 1 -> "sn";
            case 2 -> "pbr";
            case 3 -> "sn+pbr";
            case 4 -> "lava";
            case 5 -> "sn+lava";
            case 6 -> "pbr+lava";
            default -> "sn+pbr+lava";
        };
        String storage = (bucket & EXPLICIT_INDEX) != 0 ? "ebo" : "seq";
        String width = (bucket & INDEX_U32) != 0 ? "u32" : "u16";
        return payload + "/" + storage + "-" + width;
    }
}
