package net.mcreator.vrrwtreesandlandscape.client.instancing;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.mcreator.vrrwtreesandlandscape.client.instancing.render.ObjModelIndex;
import net.mcreator.vrrwtreesandlandscape.client.instancing.util.StateTransform;
import net.minecraft.client.renderer.ItemBlockRenderTypes;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * Collection of queued instances, grouped by pass and 16^3 section.
 */
public final class InstancedRegistry {

    public enum Pass { SOLID, CUTOUT, TRANSLUCENT }

    /** An instanced instance: model + sprite + mesh + light + sprite ID. */
    public static final class Instance {
        public final Matrix4f model;
        public final TextureAtlasSprite sprite;
        public final ResourceLocation meshId;
        public final float light;
        public final float spriteId;
        public final long section; // packed 16^3 key (SectionPos.asLong) for bucketing
        public final Pass pass;
        public final InstancedConfig.Band band;

        public Instance(Matrix4f m, TextureAtlasSprite s, ResourceLocation meshId, float l, float sid, long sec, Pass p, InstancedConfig.Band b) {
            this.model = m; this.sprite = s; this.meshId = meshId; this.light = l; this.spriteId = sid; this.section = sec; this.pass = p; this.band = b;
        }
    }

    /** Bucket per 16^3 section. */
    public static final class SectionBucket {
        public final long section; // SectionPos.asLong packed key
        public final ArrayList<Instance> instances = new ArrayList<>();
        SectionBucket(long s) { section = s; }
    }

    // One map per pass
    private static final Map<Pass, Map<Long, SectionBucket>> BUCKETS = new EnumMap<>(Pass.class);
    static {
        for (Pass p : Pass.values()) BUCKETS.put(p, new ConcurrentHashMap<>());
    }

    /** Call once per frame before collection. */
    public static void clearFrame() {
        // Lists are emptied, but the buckets stay in the maps. That way later frames reuse them,
        // and snapshot skips the empty ones. Use clearAll or pruneEmpty to drop the buckets
        // themselves.
        for (Map<Long, SectionBucket> m : BUCKETS.values()) {
            for (SectionBucket b : m.values()) {
                synchronized (b) { b.instances.clear(); }
            }
        }
    }

    /** Compute lighting; currently always 1.0. */
    private static float computeLight(BlockAndTintGetter level, BlockPos pos) {
        return 1.0f;
    }

    /** Decide a pass from RenderType. */
    private static Pass classifyPass(BlockState state) {
        RenderType rt = ItemBlockRenderTypes.getChunkRenderType(state);
        // These are identity comparisons against the RenderType singletons. Any type not matched
        // here is treated as SOLID.
        if (rt == RenderType.translucent()) return Pass.TRANSLUCENT;
        if (rt == RenderType.cutout() || rt == RenderType.cutoutMipped()) return Pass.CUTOUT;
        return Pass.SOLID;
    }

    /**
     * Prefer model-provided renderHint to choose pass, fallback to vanilla.
     */
    private static Pass classifyPass(ResourceLocation meshId, BlockState state) {
        ObjModelIndex.ModelInfo info = ObjModelIndex.getInfo(meshId);
        // A model's renderHint overrides the block's vanilla render type. Without ModelInfo or a
        // hint, the vanilla check decides.
        if (info != null && info.renderHint != null) {
            switch (info.renderHint) {
                case TRANSLUCENT -> { return Pass.TRANSLUCENT; }
                case CUTOUT, CUTOUT_MIPPED -> { return Pass.CUTOUT; }
                case SOLID -> { return Pass.SOLID; }
                default -> { return Pass.SOLID; }
            }
        }
        return classifyPass(state);
    }

    /** Add one queued instance to the registry (bucketing by 16^3 section). */
    public static void add(TextureAtlasSprite sprite, ResourceLocation meshId, BlockAndTintGetter level, BlockPos pos, BlockState state, InstancedConfig.Band band, float lightFactor) {
        float lt = lightFactor;
        Matrix4f m = StateTransform.modelFor(state, pos.getX(), pos.getY(), pos.getZ());
        // blockToSectionCoord floors, so negative blocks land in the section below zero. Block x =
        // -1 gives section -1, and x = 17 gives 1. This key must match the one used by
        // clearSection and sweepOutsideCap.
        long sec = SectionPos.asLong(
                SectionPos.blockToSectionCoord(pos.getX()),
                SectionPos.blockToSectionCoord(pos.getY()),
                SectionPos.blockToSectionCoord(pos.getZ())
        );
        Pass pass = classifyPass(meshId, state);
        Instance inst = new Instance(m, sprite, meshId, lt, 0f, sec, pass, band);
        Map<Long, SectionBucket> map = BUCKETS.get(pass);
        // computeIfAbsent on the ConcurrentHashMap is atomic per key, so two threads adding to the
        // same section get the same bucket.
        SectionBucket bucket = map.computeIfAbsent(sec, SectionBucket::new);
        // The bucket's ArrayList is not thread-safe. Every read or write of instances locks on the
        // bucket itself, and every method here follows that rule.
        synchronized (bucket) {
            bucket.instances.add(inst);
        }
    }

    /** Copy of the non-empty buckets of a pass. */
    public static Map<Long, SectionBucket> snapshot(Pass pass) {
        Map<Long, SectionBucket> src = BUCKETS.get(pass);
        // This copies each non-empty list under its lock, so the caller can iterate without
        // holding locks. Only the list is new: the Instance objects and their Matrix4f are shared
        // with the registry.
        var out = new HashMap<Long, SectionBucket>(src.size());
        for (var e : src.entrySet()) {
            var orig = e.getValue();
            synchronized (orig) {
                if (!orig.instances.isEmpty()) {
                    var copy = new SectionBucket(orig.section);
                    copy.instances.addAll(orig.instances);
                    out.put(e.getKey(), copy);
                }
            }
        }
        return out;
    }

    // ------------------------------------------------------------
    // DEBUG / STATS / MAINTENANCE HELPERS
    // ------------------------------------------------------------

    public static final class Stats {
        public final int solidSections, cutoutSections, translucentSections;
        public final int solidInstances, cutoutInstances, translucentInstances;
        public final int totalSections, totalInstances;

        Stats(int ss, int cs, int ts, int si, int ci, int ti) {
            this.solidSections = ss;
            this.cutoutSections = cs;
            this.translucentSections = ts;
            this.solidInstances = si;
            this.cutoutInstances = ci;
            this.translucentInstances = ti;
            this.totalSections = ss + cs + ts;
            this.totalInstances = si + ci + ti;
        }
    }

    /** Returns a snapshot of how many sections/instances we have. */
    public static Stats stats() {
        int ss = 0, cs = 0, ts = 0;
        int si = 0, ci = 0, ti = 0;

        var sm = BUCKETS.get(Pass.SOLID);
        var cm = BUCKETS.get(Pass.CUTOUT);
        var tm = BUCKETS.get(Pass.TRANSLUCENT);

        if (sm != null) {
            // The count includes buckets left empty by clearFrame. The three passes are read one
            // after another, so the totals are not taken at a single moment.
            ss = sm.size();
            for (var b : sm.values()) synchronized (b) { si += b.instances.size(); }
        }
        if (cm != null) {
            cs = cm.size();
            for (var b : cm.values()) synchronized (b) { ci += b.instances.size(); }
        }
        if (tm != null) {
            ts = tm.size();
            for (var b : tm.values()) synchronized (b) { ti += b.instances.size(); }
        }

        return new Stats(ss, cs, ts, si, ci, ti);
    }

    /** Hard clear all buckets in all passes. */
    public static void clearAll() {
        for (var m : BUCKETS.values()) m.clear();
    }

    /** Remove any empty buckets (no instances). */
    public static void pruneEmpty() {
        for (var map : BUCKETS.values()) {
            var it = map.entrySet().iterator();
            while (it.hasNext()) {
                var en = it.next();
                var b = en.getValue();
                synchronized (b) {
                    // Removing through the iterator is supported by ConcurrentHashMap while other
                    // threads keep adding.
                    if (b.instances.isEmpty()) it.remove();
                }
            }
        }
    }

    // ------------------------------------------------------------
    // LIFECYCLE / EVICTION HELPERS
    // ------------------------------------------------------------

    /**
     * Remove a single 16^3 section from all passes.
     * @param section the SectionPos.asLong(...) key of the section to purge.
     */
    public static void clearSection(long section) {
        for (var m : BUCKETS.values()) {
            m.remove(section);
        }
    }

    /**
     * Remove all sections in the given XZ column between two vertical section coordinates (inclusive).
     *
     * @param chunkX section X
     * @param chunkZ section Z
     * @param yMinSec minimum vertical section coordinate
     * @param yMaxSec maximum vertical section coordinate
     */
    public static void clearChunk(int chunkX, int chunkZ, int yMinSec, int yMaxSec) {
        // Both bounds are inclusive. The arguments are section coordinates, not block coordinates.
        for (int y = yMinSec; y <= yMaxSec; y++) {
            long sec = SectionPos.asLong(chunkX, y, chunkZ);
            clearSection(sec);
        }
    }

    /**
     * Utility to compute the 16^3 section key for an arbitrary block.
     *
     * @param sectionMin a world-space BlockPos inside the 16^3 section (usually the min corner)
     * @return the packed 16^3 key for SectionPos.asLong(...)
     */
    public static long toSectionLong(BlockPos sectionMin) {
        return SectionPos.asLong(
                SectionPos.blockToSectionCoord(sectionMin.getX()),
                SectionPos.blockToSectionCoord(sectionMin.getY()),
                SectionPos.blockToSectionCoord(sectionMin.getZ())
        );
    }

    // ------------------------------------------------------------
    // CAMERA-BASED CAP ENFORCEMENT
    // ------------------------------------------------------------

    /**
     * Drop any 16^3 section whose center lies farther than the cap radius from the camera.
     *
     * This is a spherical (Euclidean) cull using the section center vs. camera.
     *
     * If you set capBlocks <= 0, this is a no-op.
     *
     * @param camPos camera position (world space)
     * @param capBlocks block radius cap
     */
    public static void sweepOutsideCap(Vec3 camPos, int capBlocks) {
        if (capBlocks <= 0) return;
        // The square is taken in double because capBlocks * capBlocks in int overflows above
        // 46340.
        final double cap2 = (double) capBlocks * capBlocks;

        for (var passMap : BUCKETS.values()) {
            var it = passMap.entrySet().iterator();
            while (it.hasNext()) {
                var e = it.next();
                long sec = e.getKey();

                // Section center world pos:
                int sx = SectionPos.x(sec) << 4;
                int sy = SectionPos.y(sec) << 4;
                int sz = SectionPos.z(sec) << 4;

                double dx = (sx + 8.0) - camPos.x;
                double dy = (sy + 8.0) - camPos.y;
                double dz = (sz + 8.0) - camPos.z;

                // For example, with the camera at the origin and capBlocks = 64 (cap2 = 4096),
                // section (4,0,0) has its center at (72,8,8). Then d2 = 5184 + 64 + 64 = 5312, so
                // it is removed.
                double d2 = dx*dx + dy*dy + dz*dz;
                if (d2 > cap2) {
                    // Outside cap: dump the whole section
                    it.remove();
                }
            }
        }
    }
}
