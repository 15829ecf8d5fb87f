/*
 * Checks and unpacks a section's int payload: a four-word header holding magic, record count, hash
 * and flags, followed by eight-word records. Any failed check increments a profiler counter and
 * returns null, a null or empty array returns null without counting, and zero records return the
 * shared EMPTY. Each record carries four vertex positions as fixed-point pairs plus light, flags,
 * seed, tint, flow and turbulence fields. Output is 16 floats per panel with geometry in the first
 * three slots of each group of four and metadata in the fourth, together with world-space bounds
 * padded by 2.25 blocks.
 */
package net.mcreator.vrrwtreesandlandscape.client.instancing.render.waterfall;

import net.mcreator.vrrwtreesandlandscape.client.instancing.debug.ProfilerCounters;
import net.minecraft.core.SectionPos;

/** Decodes a section's packed waterfall panel quads into instance data. */
final class WaterfallPayload {
    static final int MAGIC_V1 = 0x57463101;
    static final int HEADER_WORDS = 4;
    static final int RECORD_WORDS = 8;
    static final int MAX_RECORDS = 256;
    /**
     * Flag bit in header word 3; it is only counted and does not stop decoding.
     */
    private static final int HEADER_TRUNCATED = 1;
    /**
     * Flag bit in each record's flags byte; a single record without it rejects the whole payload.
     */
    private static final int PANEL_FALLING = 64;
    private static final double VFX_BOUNDS_PADDING = 2.25;

    private WaterfallPayload() {}

    static Decoded decode(long sectionKey, int[] payload) {
        if (payload == null || payload.length == 0) return null;
        if (payload.length < HEADER_WORDS || payload[0] != MAGIC_V1) {
            ProfilerCounters.inc("waterfall.payload.badHeader");
            return null;
        }
        final int count = payload[1];
        if (count < 0 || count > MAX_RECORDS
                || payload.length != HEADER_WORDS + count * RECORD_WORDS) {
            ProfilerCounters.inc("waterfall.payload.badLength");
            return null;
        }
        int hash = 1;
        // Same recurrence as java.util.Arrays.hashCode, taken over the record words only.
        for (int i = HEADER_WORDS; i < payload.length; i++) hash = 31 * hash + payload[i];
        if (hash != payload[2]) {
            ProfilerCounters.inc("waterfall.payload.badHash");
            return null;
        }
        if ((payload[3] & HEADER_TRUNCATED) != 0) ProfilerCounters.inc("waterfall.payload.truncated");
        if (count == 0) return Decoded.EMPTY;

        // Converts the packed section key to the block coordinates of the section origin that
        // vertices are relative to.
        final int sectionX = SectionPos.sectionToBlockCoord(SectionPos.x(sectionKey));
        final int sectionY = SectionPos.sectionToBlockCoord(SectionPos.y(sectionKey));
        final int sectionZ = SectionPos.sectionToBlockCoord(SectionPos.z(sectionKey));
        float[] instances = new float[count * 16];
        double minX = Double.POSITIVE_INFINITY, minY = Double.POSITIVE_INFINITY, minZ = Double.POSITIVE_INFINITY;
        double maxX = Double.NEGATIVE_INFINITY, maxY = Double.NEGATIVE_INFINITY, maxZ = Double.NEGATIVE_INFINITY;
        float[] q = new float[12];
        for (int i = 0; i < count; i++) {
            int source = HEADER_WORDS + i * RECORD_WORDS;
            unpackQuad(payload, source, q);
            // Bounds are taken over all four vertices in world coordinates.
            for (int vertex = 0; vertex < 4; vertex++) {
                int o = vertex * 3;
                double wx = sectionX + q[o], wy = sectionY + q[o + 1], wz = sectionZ + q[o + 2];
                minX = Math.min(minX, wx); minY = Math.min(minY, wy); minZ = Math.min(minZ, wz);
                maxX = Math.max(maxX, wx); maxY = Math.max(maxY, wy); maxZ = Math.max(maxZ, wz);
            }
            int md = payload[source + 6];
            // Record word 6 holds light in bits 0-7, flags in bits 8-15 and seed in bits 16-31.
            int light = md & 0xff;
            int flags = (md >>> 8) & 0xff;
            if ((flags & PANEL_FALLING) == 0) {
                ProfilerCounters.inc("waterfall.payload.notFalling");
                return null;
            }
            int seed = (md >>> 16) & 0xffff;
            // Record word 7 holds a 24-bit tint, flow in bits 24-27 and turbulence in bits 28-31.
            int color = payload[source + 7];
            int tint = color & 0x00ffffff;
            int flow = (color >>> 24) & 0x0f;
            int turbulence = (color >>> 28) & 0x0f;
            int out = i * 16;
            orientAndEncode(q, instances, out);
            // These integers are at most 24 bits wide, so storing them as float keeps them exact.
            instances[out + 3] = seed;
            instances[out + 7] = tint;
            instances[out + 11] = light | (flow << 8) | (turbulence << 12);
            instances[out + 15] = flags;
        }
        return new Decoded(payload[2], instances, count,
                minX - VFX_BOUNDS_PADDING, minY - VFX_BOUNDS_PADDING, minZ - VFX_BOUNDS_PADDING,
                maxX + VFX_BOUNDS_PADDING, maxY + VFX_BOUNDS_PADDING, maxZ + VFX_BOUNDS_PADDING);
    }

    /**
     * Each word holds two signed 16-bit values with the low half first, divided by 256; 0x0180
     * gives 1.5 and 0xff00 gives -1.0.
     */
    private static void unpackQuad(int[] p, int source, float[] q) {
        int w = 0;
        for (int i = 0; i < 6; i++) {
            int word = p[source + i];
            q[w++] = (short)(word & 0xffff) / 256f;
            q[w++] = (short)(word >>> 16) / 256f;
        }
    }

    /**
     * Picks the corner whose edges to its previous corner and from its next corner both drop in
     * height, preferring the largest average drop. For corner heights 2, 2, 0, 0 that is corner 0,
     * so the F edge points from corner 0 down to corner 3. The origin, S and F edges are then
     * stored, with c holding the far corner's offset from a parallelogram, which is zero for a
     * flat parallelogram.
     */
    private static void orientAndEncode(float[] q, float[] out, int o) {
        int p = 0;
        float bestEdge = Float.NEGATIVE_INFINITY;
        boolean bestDownward = false;
        for (int c = 0; c < 4; c++) {
            int c1 = (c + 1) & 3, c2 = (c + 2) & 3, c3 = (c + 3) & 3;
            float left = q[c * 3 + 1] - q[c3 * 3 + 1];
            float right = q[c1 * 3 + 1] - q[c2 * 3 + 1];
            boolean down = left >= 0f && right >= 0f && (left > 0f || right > 0f);
            float edge = down ? 0.5f * (left + right) : left;
            if ((down && !bestDownward) || (down == bestDownward && edge > bestEdge)) {
                p = c;
                bestEdge = edge;
                bestDownward = down;
            }
        }
        int p1 = (p + 1) & 3, p2 = (p + 2) & 3, p3 = (p + 3) & 3;
        int origin = p * 3, edgeS = p1 * 3, edgeF = p3 * 3, far = p2 * 3;
        float ox = q[origin], oy = q[origin + 1], oz = q[origin + 2];
        float sx = q[edgeS] - ox, sy = q[edgeS + 1] - oy, sz = q[edgeS + 2] - oz;
        float fx = q[edgeF] - ox, fy = q[edgeF + 1] - oy, fz = q[edgeF + 2] - oz;
        float cx = q[far] - (ox + sx + fx);
        float cy = q[far + 1] - (oy + sy + fy);
        float cz = q[far + 2] - (oz + sz + fz);
        out[o] = ox; out[o + 1] = oy; out[o + 2] = oz;
        out[o + 4] = sx; out[o + 5] = sy; out[o + 6] = sz;
        out[o + 8] = fx; out[o + 9] = fy; out[o + 10] = fz;
        out[o + 12] = cx; out[o + 13] = cy; out[o + 14] = cz;
    }

    record Decoded(int contentHash, float[] instances, int panelCount,
                          double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        /**
         * Hash 1 equals the hash of zero record words.
         */
        private static final Decoded EMPTY = new Decoded(1, new float[0], 0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0);

        /**
         * Counts only the instance float array.
         */
        long cpuBytes() { return (long) instances.length * Float.BYTES; }
    }
}
