/*
 * Keeps the client's waterfall panel instances as one float array per world section, checks each
 * incoming payload against limits on section count, panel count and bytes, and records which
 * regions need rebuilding. Each region covers 4×4 chunk columns at every height. apply, remove,
 * removeChunk and clear change the sections map and its per-region mirror together, update the
 * running totals and the revision, then add the region to an urgent or a normal dirty queue. A
 * consumer calls pollDirtyRegionKey and then snapshotRegion for that key. findInside looks for the
 * nearest panel around the camera.
 */
package net.mcreator.vrrwtreesandlandscape.client.instancing.render.waterfall;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.TreeMap;

import net.mcreator.vrrwtreesandlandscape.client.instancing.debug.ProfilerCounters;
import net.minecraft.core.SectionPos;
import net.minecraft.world.phys.Vec3;

/**
 * Client-side store of waterfall panel instances per section. Sections are the only replacement unit;
 * changes are tracked per region in a coalesced dirty queue.
 */
public final class WaterfallSectionStore {
    /**
     * Each panel takes 16 floats. updateNearestPanel reads 0–2 as the origin offset, 3 as the
     * seed, 4–6, 8–10 and 12–14 as three edge vectors, and does not read 7, 11 or 15.
     */
    public static final int INSTANCE_FLOATS = 16;
    /**
     * 16 floats × 4 bytes. The constructor needs a byte limit of at least one panel.
     */
    public static final int INSTANCE_BYTES = 64;
    public static final long NO_DIRTY_REGION = Long.MIN_VALUE;
    /**
     * Section x and z are chunk coordinates, so shifting by 2 groups 4 chunks per axis. The shift
     * is arithmetic, so it rounds down: chunk -5 >> 2 = -2, and chunks -8 to -5 share region -2.
     */
    private static final int REGION_CHUNK_SHIFT = 2;
    private static final int MAX_SECTIONS = 8_192;
    /**
     * 16 × 1024 × 1024 = 16,777,216 bytes, which is exactly MAX_PANELS × 64, so both limits are
     * reached together at full panels.
     */
    public static final long MAX_CPU_BYTES = 16L * 1024L * 1024L;
    public static final int MAX_PANELS = 262_144;

    public enum ApplyResult {
        NO_CHANGE,
        ADDED,
        REPLACED,
        REMOVED,
        REJECTED_BUDGET,
        REJECTED_INVALID
    }

    /**
     * The authoritative map from section key to entry. regions holds the same entries grouped by
     * region.
     */
    private final Map<Long, SectionEntry> sections = new HashMap<>();
    /**
     * Buckets are removed as soon as they empty, so every bucket kept here holds at least one
     * section.
     */
    private final Map<Long, RegionBucket> regions = new HashMap<>();
    /**
     * A region key sits in at most one of the two queues, because markRegionDirty moves it from
     * normal to urgent.
     */
    private final LinkedHashSet<Long> dirtyRegions = new LinkedHashSet<>();
    private final LinkedHashSet<Long> urgentDirtyRegions = new LinkedHashSet<>();
    /**
     * One scratch object is reused by every findInside call, so calls must not overlap.
     */
    private final PanelHitScratch insideScratch = new PanelHitScratch();
    private final int maxSections;
    private final int maxPanels;
    private final long maxCpuBytes;
    /**
     * Rises on each add, replace and remove and on a clear that had content. It does not change on
     * NO_CHANGE or on a rejection that removes nothing.
     */
    private long revision;
    private int panelCount;
    private long cpuBytes;

    public WaterfallSectionStore() {
        this(MAX_SECTIONS, MAX_PANELS, MAX_CPU_BYTES);
    }

    /**
     * Custom limits are allowed here. Zero or negative counts, or a byte limit smaller than one
     * panel, throw.
     */
    WaterfallSectionStore(int maxSections, int maxPanels, long maxCpuBytes) {
        if (maxSections <= 0
                || maxPanels <= 0
                || maxCpuBytes < INSTANCE_BYTES) {
            throw new IllegalArgumentException("Waterfall store limits must be positive");
        }
        this.maxSections = maxSections;
        this.maxPanels = maxPanels;
        this.maxCpuBytes = maxCpuBytes;
    }

    /**
     * Empty arrays are deliberate idempotent remove requests; they never enter the decoder.
     * Invalid network payloads therefore cannot mutate the store.
     */
    public ApplyResult apply(long sectionKey, int[] payload) {
        // Null and empty payloads skip the decoder. They report REMOVED only if the section
        // existed.
        if (payload == null || payload.length == 0) {
            return remove(sectionKey) ? ApplyResult.REMOVED : ApplyResult.NO_CHANGE;
        }

        // A null result means the payload did not decode, and the store is left exactly as it was.
        WaterfallPayload.Decoded decoded = WaterfallPayload.decode(sectionKey, payload);
        if (decoded == null) {
            ProfilerCounters.inc("waterfall.store.rejectInvalid");
            return ApplyResult.REJECTED_INVALID;
        }
        // A payload that decodes to zero panels is handled the same way as an empty one.
        if (decoded.panelCount() == 0) {
            return remove(sectionKey) ? ApplyResult.REMOVED : ApplyResult.NO_CHANGE;
        }

        // All three checks (hash, count and full array equality) must match before a resend is
        // ignored. Then nothing is marked dirty and the revision does not move.
        SectionEntry previous = sections.get(sectionKey);
        if (previous != null
                && previous.contentHash == decoded.contentHash()
                && previous.panelCount == decoded.panelCount()
                && Arrays.equals(previous.instances, decoded.instances())) {
            return ApplyResult.NO_CHANGE;
        }

        // The totals are worked out as deltas. For example, 1,000 panels stored, 40 in the old
        // entry and 100 incoming gives 1,060.
        int nextPanels = panelCount - (previous == null ? 0 : previous.panelCount) + decoded.panelCount();
        long nextBytes = cpuBytes - (previous == null ? 0L : previous.cpuBytes()) + decoded.cpuBytes();
        // The section-count limit applies only to new keys, because a replacement does not add a
        // section.
        if ((previous == null && sections.size() >= maxSections) || nextPanels > maxPanels || nextBytes > maxCpuBytes) {
            ProfilerCounters.inc("waterfall.store.rejectBudget");
            // Do not let an oversized replacement leave stale geometry visible.
            if (previous != null) remove(sectionKey);
            return ApplyResult.REJECTED_BUDGET;
        }

        SectionEntry replacement = new SectionEntry(
                sectionKey,
                decoded.contentHash(),
                decoded.instances(),
                decoded.panelCount(),
                decoded.minX(),
                decoded.minY(),
                decoded.minZ(),
                decoded.maxX(),
                decoded.maxY(),
                decoded.maxZ());
        // Both maps get the same entry object, so the region snapshot and the section lookup
        // agree.
        sections.put(sectionKey, replacement);
        long regionKey = regionKeyForSection(sectionKey);
        regions.computeIfAbsent(regionKey, ignored -> new RegionBucket()).sections.put(sectionKey, replacement);
        markRegionDirty(regionKey, previous != null); // replacements are urgent, plain adds stay normal
        // The totals and the revision change only after both maps hold the entry.
        panelCount = nextPanels;
        cpuBytes = nextBytes;
        revision++;
        updateGauges();
        return previous == null ? ApplyResult.ADDED : ApplyResult.REPLACED;
    }

    public boolean remove(long sectionKey) {
        SectionEntry removed = sections.remove(sectionKey);
        if (removed == null) return false;
        long regionKey = regionKeyForSection(sectionKey);
        RegionBucket bucket = regions.get(regionKey);
        // With the maps in step this bucket exists. The null check keeps remove working either
        // way.
        if (bucket != null) {
            bucket.sections.remove(sectionKey);
            // Dropping an empty bucket lets snapshotRegion return the empty array for this region.
            if (bucket.sections.isEmpty()) regions.remove(regionKey);
        }
        // The region is queued even when its bucket is now gone, so the consumer's snapshot comes
        // back empty and the old geometry can be dropped.
        markRegionDirty(regionKey, true); // removal -> urgent
        panelCount -= removed.panelCount;
        cpuBytes -= removed.cpuBytes();
        revision++;
        updateGauges();
        return true;
    }

    public int removeChunk(int chunkX, int chunkZ, int minSection, int maxSection) {
        int removed = 0;
        // The Y range is inclusive: minSection -4 and maxSection 19 try 24 keys. All of them fall
        // in one region, and the marks for it merge into a single entry.
        for (int sectionY = minSection; sectionY <= maxSection; sectionY++) {
            if (remove(SectionPos.asLong(chunkX, sectionY, chunkZ))) removed++;
        }
        return removed;
    }

    public void clear() {
        // Returning early on an empty store keeps the revision and the queues unchanged.
        if (sections.isEmpty() && panelCount == 0 && cpuBytes == 0L) return;
        // Every region is marked before regions.clear(), because after it the keys are no longer
        // available to mark.
        for (long regionKey : regions.keySet()) {
            markRegionDirty(regionKey, true);
        }
        sections.clear();
        regions.clear();
        panelCount = 0;
        cpuBytes = 0L;
        revision++;
        updateGauges();
    }

    /**
     * Region marking is global and coalesced; a region is queued at most once. Urgent marks (removals
     * and replacements) are drained before normal ones (adds) and move a region out of the normal
     * queue. Re-marking a region already urgent keeps it urgent.
     */
    private void markRegionDirty(long regionKey, boolean urgent) {
        if (urgent) {
            // Taking the key out of the normal queue keeps it in one queue only.
            dirtyRegions.remove(regionKey);
            urgentDirtyRegions.add(regionKey);
        } else if (!urgentDirtyRegions.contains(regionKey)) {
            dirtyRegions.add(regionKey);
        }
        ProfilerCounters.set("gauge.waterfall.dirtyRegions", dirtyRegionCount());
    }

    /** Polls ONE dirty region: urgent first, else normal, each in FIFO order. */
    public long pollDirtyRegionKey() {
        // Urgent regions are drained first. A normal region waits until the urgent queue is empty.
        Long regionKey = pollFirst(urgentDirtyRegions);
        if (regionKey == null) regionKey = pollFirst(dirtyRegions);
        ProfilerCounters.set("gauge.waterfall.dirtyRegions", dirtyRegionCount());
        return regionKey == null ? NO_DIRTY_REGION : regionKey;
    }

    /**
     * A zero-length array, so one instance serves every region that has no bucket.
     */
    private static final SectionEntry[] EMPTY_REGION = new SectionEntry[0];

    /**
     * Returns only this region's own sections as a small array, in ascending sectionKey order so the
     * result is stable across rebuilds.
     */
    public SectionEntry[] snapshotRegion(long regionKey) {
        RegionBucket bucket = regions.get(regionKey);
        // TreeMap values come out in ascending key order. Each call fills a new array.
        return bucket == null ? EMPTY_REGION : bucket.sections.values().toArray(SectionEntry[]::new);
    }

    public int dirtyRegionCount() {
        return dirtyRegions.size() + urgentDirtyRegions.size();
    }

    /** Drops all pending dirty regions. */
    void discardDirtyRegionJournal() {
        // Only the pending marks are dropped. Sections, totals and the revision stay as they are.
        dirtyRegions.clear();
        urgentDirtyRegions.clear();
        ProfilerCounters.set("gauge.waterfall.dirtyRegions", 0L);
    }

    /** Copies the keys of all stored sections. */
    public long[] snapshotKeys() {
        // The keys come out in HashMap iteration order, not sorted.
        long[] keys = new long[sections.size()];
        int index = 0;
        for (long key : sections.keySet()) keys[index++] = key;
        return keys;
    }

    public long revision() {
        return revision;
    }

    public int sectionCount() {
        return sections.size();
    }

    public boolean containsSection(long sectionKey) {
        return sections.containsKey(sectionKey);
    }

    public int panelCount() {
        return panelCount;
    }

    public long cpuBytes() {
        return cpuBytes;
    }

    /** Scalar locals only in the inside query; allocations remain independent of panel count. */
    public InsideHit findInside(Vec3 camera, double maximumDistance) {
        // The floor is taken before the int cast so negative positions land in the right section:
        // x = -0.5 gives -1 and section -1, where a plain cast would give 0 and section 0.
        int sectionX = SectionPos.blockToSectionCoord((int) Math.floor(camera.x));
        int sectionY = SectionPos.blockToSectionCoord((int) Math.floor(camera.y));
        int sectionZ = SectionPos.blockToSectionCoord((int) Math.floor(camera.z));

        PanelHitScratch scratch = insideScratch;
        // The search starts with the squared maximum distance, so only panels strictly closer than
        // maximumDistance are accepted. Fields that reset leaves alone are read only when found is
        // set.
        scratch.reset(maximumDistance * maximumDistance);
        // Searches the camera's section and its 26 neighbours.
        for (int dz = -1; dz <= 1; dz++) {
            for (int dy = -1; dy <= 1; dy++) {
                for (int dx = -1; dx <= 1; dx++) {
                    SectionEntry entry = sections.get(SectionPos.asLong(sectionX + dx, sectionY + dy, sectionZ + dz));
                    // A section is skipped when even its bounding box is farther away than the
                    // best panel so far. distanceSq shrinks as hits are found, so later sections
                    // get pruned more.
                    if (entry == null || entry.distanceToBoundsSq(camera) > scratch.distanceSq) continue;
                    entry.updateNearestPanel(camera, scratch);
                }
            }
        }
        // When nothing is within range, the shared NONE result is returned and nothing is
        // allocated.
        if (!scratch.found) return InsideHit.NONE;
        return new InsideHit(
                true,
                Math.sqrt(scratch.distanceSq),
                scratch.sectionKey,
                scratch.centerX,
                scratch.centerY,
                scratch.centerZ,
                scratch.fallX,
                scratch.fallY,
                scratch.fallZ,
                scratch.normalX,
                scratch.normalY,
                scratch.normalZ,
                scratch.seed);
    }

    private void updateGauges() {
        ProfilerCounters.set("gauge.waterfall.sections", sections.size());
        ProfilerCounters.set("gauge.waterfall.panels", panelCount);
        ProfilerCounters.set("gauge.waterfall.cpuBytes", cpuBytes);
        ProfilerCounters.set("gauge.waterfall.dirtyRegions", dirtyRegionCount());
    }

    private static Long pollFirst(LinkedHashSet<Long> regions) {
        // LinkedHashSet iterates in insertion order, and adding a key that is already present does
        // not move it. So a region re-marked while waiting keeps its original place.
        Iterator<Long> iterator = regions.iterator();
        if (!iterator.hasNext()) return null;
        Long regionKey = iterator.next();
        iterator.remove();
        return regionKey;
    }

    public static long regionKeyForSection(long sectionKey) {
        // Section x and z are divided by 4, rounding down, before packing.
        return regionKey(SectionPos.x(sectionKey) >> REGION_CHUNK_SHIFT, SectionPos.z(sectionKey) >> REGION_CHUNK_SHIFT);
    }

    public static long regionKey(int regionX, int regionZ) {
        // X goes in the high 32 bits and Z in the low 32. The mask stops a negative Z from
        // sign-extending over X. For example, (1, -1) packs to 0x0000_0001_FFFF_FFFF.
        return ((long) regionX << 32) | ((long) regionZ & 0xFFFF_FFFFL);
    }

    public static int regionX(long regionKey) {
        // The arithmetic shift brings back the signed X.
        return (int) (regionKey >> 32);
    }

    public static int regionZ(long regionKey) {
        // The cast keeps the low 32 bits, which gives back the signed Z.
        return (int) regionKey;
    }

    private static final class RegionBucket {
        /**
         * Sorted by section key so that snapshotRegion has a stable order.
         */
        final TreeMap<Long, SectionEntry> sections = new TreeMap<>();
    }

    /**
     * One decoded section. The min/max bounds are compared directly with camera coordinates, so
     * they are in the same space as the camera.
     */
    public static final class SectionEntry {
        public final long sectionKey;
        public final int contentHash;
        public final float[] instances;
        public final int panelCount;
        public final double minX;
        public final double minY;
        public final double minZ;
        public final double maxX;
        public final double maxY;
        public final double maxZ;

        private SectionEntry(
                long sectionKey,
                int contentHash,
                float[] instances,
                int panelCount,
                double minX,
                double minY,
                double minZ,
                double maxX,
                double maxY,
                double maxZ) {
            this.sectionKey = sectionKey;
            this.contentHash = contentHash;
            this.instances = instances;
            this.panelCount = panelCount;
            this.minX = minX;
            this.minY = minY;
            this.minZ = minZ;
            this.maxX = maxX;
            this.maxY = maxY;
            this.maxZ = maxZ;
        }

        public long cpuBytes() {
            // 4 bytes per float. For example, 3 panels make 48 floats, which is 192 bytes.
            return instances.length * 4L;
        }

        public double centerDistanceSq(Vec3 camera) {
            // Squared distance from the camera to the centre of the bounding box.
            double dx = ((minX + maxX) * 0.5D) - camera.x;
            double dy = ((minY + maxY) * 0.5D) - camera.y;
            double dz = ((minZ + maxZ) * 0.5D) - camera.z;
            return (dx * dx) + (dy * dy) + (dz * dz);
        }

        private double distanceToBoundsSq(Vec3 point) {
            // The per-axis gap is zero inside the range, so a point inside the box gets 0.
            double dx = axisDistance(point.x, minX, maxX);
            double dy = axisDistance(point.y, minY, maxY);
            double dz = axisDistance(point.z, minZ, maxZ);
            return (dx * dx) + (dy * dy) + (dz * dz);
        }

        private void updateNearestPanel(Vec3 point, PanelHitScratch hit) {
            // The section coordinates are turned into block coordinates, and each panel origin is
            // an offset from them.
            double sectionBaseX = SectionPos.sectionToBlockCoord(SectionPos.x(sectionKey));
            double sectionBaseY = SectionPos.sectionToBlockCoord(SectionPos.y(sectionKey));
            double sectionBaseZ = SectionPos.sectionToBlockCoord(SectionPos.z(sectionKey));
            // The loop steps one panel, 16 floats, at a time.
            for (int offset = 0; offset < instances.length; offset += INSTANCE_FLOATS) {
                double ox = sectionBaseX + instances[offset];
                double oy = sectionBaseY + instances[offset + 1];
                double oz = sectionBaseZ + instances[offset + 2];
                double sx = instances[offset + 4];
                double sy = instances[offset + 5];
                double sz = instances[offset + 6];
                double fx = instances[offset + 8];
                double fy = instances[offset + 9];
                double fz = instances[offset + 10];
                double wx = instances[offset + 12];
                double wy = instances[offset + 13];
                double wz = instances[offset + 14];
                double px = point.x - ox;
                double py = point.y - oy;
                double pz = point.z - oz;

                // The quad has corners 0, s, s+f+w and f relative to its origin. It is split into
                // triangles (0, s, c) and (0, c, f) along the diagonal to the far corner.
                double cx = sx + fx + wx;
                double cy = sy + fy + wy;
                double cz = sz + fz + wz;
                double firstSq = pointTriangleDistanceSq(px, py, pz, 0.0D, 0.0D, 0.0D, sx, sy, sz, cx, cy, cz);
                double secondSq = pointTriangleDistanceSq(px, py, pz, 0.0D, 0.0D, 0.0D, cx, cy, cz, fx, fy, fz);
                double candidateSq = Math.min(firstSq, secondSq);
                // Using >= keeps the earlier panel on an exact tie.
                if (candidateSq >= hit.distanceSq) continue;

                // The two edge directions are each averaged with half the offset w at the far
                // corner.
                double acrossX = sx + (wx * 0.5D);
                double acrossY = sy + (wy * 0.5D);
                double acrossZ = sz + (wz * 0.5D);
                double downX = fx + (wx * 0.5D);
                double downY = fy + (wy * 0.5D);
                double downZ = fz + (wz * 0.5D);
                double downLengthSq = squared(downX, downY, downZ);
                // A fall direction of near-zero length falls back to straight down, the same as
                // the NONE default.
                if (downLengthSq <= 1.0e-16D) {
                    downX = 0.0D;
                    downY = -1.0D;
                    downZ = 0.0D;
                    downLengthSq = 1.0D;
                }
                double inverseDown = 1.0D / Math.sqrt(downLengthSq);
                // The normal is across × down. If that collapses, it falls back to +Z, as NONE
                // does.
                double normalX = (acrossY * downZ) - (acrossZ * downY);
                double normalY = (acrossZ * downX) - (acrossX * downZ);
                double normalZ = (acrossX * downY) - (acrossY * downX);
                double normalLengthSq = squared(normalX, normalY, normalZ);
                if (normalLengthSq <= 1.0e-16D) {
                    normalX = 0.0D;
                    normalY = 0.0D;
                    normalZ = 1.0D;
                    normalLengthSq = 1.0D;
                }
                double inverseNormal = 1.0D / Math.sqrt(normalLengthSq);

                hit.distanceSq = candidateSq;
                hit.sectionKey = sectionKey;
                // The average of the four corners: (0 + s + f + (s+f+w)) / 4 = s/2 + f/2 + w/4.
                hit.centerX = ox + (sx * 0.5D) + (fx * 0.5D) + (wx * 0.25D);
                hit.centerY = oy + (sy * 0.5D) + (fy * 0.5D) + (wy * 0.25D);
                hit.centerZ = oz + (sz * 0.5D) + (fz * 0.5D) + (wz * 0.25D);
                hit.fallX = (float) (downX * inverseDown);
                hit.fallY = (float) (downY * inverseDown);
                hit.fallZ = (float) (downZ * inverseDown);
                hit.normalX = (float) (normalX * inverseNormal);
                hit.normalY = (float) (normalY * inverseNormal);
                hit.normalZ = (float) (normalZ * inverseNormal);
                // The seed is divided by 65,535, so a stored value of 65,535 gives 1.0.
                hit.seed = instances[offset + 3] * (1.0F / 65_535.0F);
                hit.found = true;
            }
        }

        /**
         * Returns the squared distance from p to the closest point of triangle abc. It tests the
         * vertex, edge and face regions in turn, using dot products of the edges with the vectors
         * from each vertex to p.
         */
        private static double pointTriangleDistanceSq(
                double px,
                double py,
                double pz,
                double ax,
                double ay,
                double az,
                double bx,
                double by,
                double bz,
                double cx,
                double cy,
                double cz) {
            double abx = bx - ax;
            double aby = by - ay;
            double abz = bz - az;
            double acx = cx - ax;
            double acy = cy - ay;
            double acz = cz - az;
            double apx = px - ax;
            double apy = py - ay;
            double apz = pz - az;
            double nx = (aby * acz) - (abz * acy);
            double ny = (abz * acx) - (abx * acz);
            double nz = (abx * acy) - (aby * acx);
            // A near-zero cross product means the triangle has collapsed to a line or a point.
            // Then the closest of its three edges is used.
            if ((nx * nx) + (ny * ny) + (nz * nz) <= 1.0e-16D) {
                return Math.min(
                        pointSegmentDistanceSq(px, py, pz, ax, ay, az, bx, by, bz),
                        Math.min(
                                pointSegmentDistanceSq(px, py, pz, bx, by, bz, cx, cy, cz),
                                pointSegmentDistanceSq(px, py, pz, cx, cy, cz, ax, ay, az)));
            }

            double d1 = (abx * apx) + (aby * apy) + (abz * apz);
            double d2 = (acx * apx) + (acy * apy) + (acz * apz);
            // p lies beyond vertex a on both edges, so a is the closest point.
            if (d1 <= 0.0D && d2 <= 0.0D) return apx * apx + apy * apy + apz * apz;

            double bpx = px - bx;
            double bpy = py - by;
            double bpz = pz - bz;
            double d3 = (abx * bpx) + (aby * bpy) + (abz * bpz);
            double d4 = (acx * bpx) + (acy * bpy) + (acz * bpz);
            // Vertex b is the closest point.
            if (d3 >= 0.0D && d4 <= d3) return bpx * bpx + bpy * bpy + bpz * bpz;

            double vc = (d1 * d4) - (d3 * d2);
            // The closest point lies on edge ab, at the fraction v along it.
            if (vc <= 0.0D && d1 >= 0.0D && d3 <= 0.0D) {
                double v = d1 / (d1 - d3);
                return squared(px - (ax + (v * abx)), py - (ay + (v * aby)), pz - (az + (v * abz)));
            }

            double cpx = px - cx;
            double cpy = py - cy;
            double cpz = pz - cz;
            double d5 = (abx * cpx) + (aby * cpy) + (abz * cpz);
            double d6 = (acx * cpx) + (acy * cpy) + (acz * cpz);
            // Vertex c is the closest point.
            if (d6 >= 0.0D && d5 <= d6) return cpx * cpx + cpy * cpy + cpz * cpz;

            double vb = (d5 * d2) - (d1 * d6);
            // The closest point lies on edge ac, at the fraction w along it.
            if (vb <= 0.0D && d2 >= 0.0D && d6 <= 0.0D) {
                double w = d2 / (d2 - d6);
                return squared(px - (ax + (w * acx)), py - (ay + (w * acy)), pz - (az + (w * acz)));
            }

            double va = (d3 * d6) - (d5 * d4);
            // The closest point lies on edge bc.
            if (va <= 0.0D && (d4 - d3) >= 0.0D && (d5 - d6) >= 0.0D) {
                double w = (d4 - d3) / ((d4 - d3) + (d5 - d6));
                return squared(
                        px - (bx + (w * (cx - bx))), py - (by + (w * (cy - by))), pz - (bz + (w * (cz - bz))));
            }

            // p projects onto the face itself. v and w are the barycentric weights of b and c.
            double inverse = 1.0D / (va + vb + vc);
            double v = vb * inverse;
            double w = vc * inverse;
            return squared(
                    px - (ax + (abx * v) + (acx * w)),
                    py - (ay + (aby * v) + (acy * w)),
                    pz - (az + (abz * v) + (acz * w)));
        }

        /**
         * Returns the squared distance from p to segment ab. A segment of near-zero length uses t
         * = 0, which is the distance to a.
         */
        private static double pointSegmentDistanceSq(
                double px,
                double py,
                double pz,
                double ax,
                double ay,
                double az,
                double bx,
                double by,
                double bz) {
            double dx = bx - ax;
            double dy = by - ay;
            double dz = bz - az;
            double lengthSq = (dx * dx) + (dy * dy) + (dz * dz);
            // Clamping to [0, 1] keeps the point on the segment. A projection at 1.7 is measured
            // from b.
            double t = lengthSq > 1.0e-16D
                    ? clamp01((((px - ax) * dx) + ((py - ay) * dy) + ((pz - az) * dz)) / lengthSq)
                    : 0.0D;
            return squared(px - (ax + (t * dx)), py - (ay + (t * dy)), pz - (az + (t * dz)));
        }

        private static double squared(double x, double y, double z) {
            return (x * x) + (y * y) + (z * z);
        }

        private static double axisDistance(double value, double min, double max) {
            if (value < min) return min - value;
            if (value > max) return value - max;
            return 0.0D;
        }

        private static double clamp01(double value) {
            return Math.max(0.0D, Math.min(1.0D, value));
        }
    }

    /**
     * Result of findInside. distance is the actual distance, the square root of the best squared
     * value.
     */
    public record InsideHit(
            boolean inside,
            double distance,
            long sectionKey,
            double centerX,
            double centerY,
            double centerZ,
            float fallX,
            float fallY,
            float fallZ,
            float normalX,
            float normalY,
            float normalZ,
            float seed) {
        /**
         * The no-hit value: infinite distance, a Long.MIN_VALUE key, and fall and normal set to
         * the same fallbacks updateNearestPanel uses.
         */
        private static final InsideHit NONE = new InsideHit(
                false,
                Double.POSITIVE_INFINITY,
                Long.MIN_VALUE,
                0.0D, 0.0D, 0.0D,
                0.0F, -1.0F, 0.0F,
                0.0F, 0.0F, 1.0F,
                0.0F);
    }

    /**
     * Holds the best hit so far during one findInside call.
     */
    private static final class PanelHitScratch {
        double distanceSq;
        long sectionKey;
        double centerX;
        double centerY;
        double centerZ;
        float fallX;
        float fallY;
        float fallZ;
        float normalX;
        float normalY;
        float normalZ;
        float seed;
        boolean found;

        void reset(double maximumDistanceSq) {
            // The search radius becomes the first threshold a panel must beat.
            distanceSq = maximumDistanceSq;
            sectionKey = Long.MIN_VALUE;
            found = false;
        }
    }
}
