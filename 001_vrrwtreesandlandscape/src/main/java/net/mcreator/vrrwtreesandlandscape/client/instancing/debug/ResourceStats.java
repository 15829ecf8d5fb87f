/*
 * Collects a debug snapshot as an ordered list of key/value lines by polling static counters and
 * debug-stat strings from the tree registry, chunk spatial index, mesh worker, impostor atlas,
 * several renderers and the fire and cobweb registries. snapshot() queries each source once in a
 * fixed order, so keys appear in the same order on every call. A guarded source that throws simply
 * drops its lines. Nothing is cached, and every call reads current values.
 */
package net.mcreator.vrrwtreesandlandscape.client.instancing.debug;

import java.util.ArrayList;
import java.util.List;

import net.mcreator.vrrwtreesandlandscape.client.instancing.render.CobwebBlockRegistry;
import net.mcreator.vrrwtreesandlandscape.client.instancing.render.FireBlockRegistry;
import net.mcreator.vrrwtreesandlandscape.client.instancing.render.TerrainHorizonShadowSystem;
import net.mcreator.vrrwtreesandlandscape.client.instancing.render.tree.ChunkSpatialIndex;
import net.mcreator.vrrwtreesandlandscape.client.instancing.render.tree.ImpostorTextureAtlas;
import net.mcreator.vrrwtreesandlandscape.client.instancing.render.tree.ObjTreeRenderer;
import net.mcreator.vrrwtreesandlandscape.client.instancing.render.tree.TreeImpostorRenderer;
import net.mcreator.vrrwtreesandlandscape.client.instancing.render.tree.TreeMeshWorker;
import net.mcreator.vrrwtreesandlandscape.client.instancing.render.tree.TreePositionRegistry;
import net.mcreator.vrrwtreesandlandscape.client.instancing.render.tree.TreeSilhouetteShadowRenderer;
import net.mcreator.vrrwtreesandlandscape.client.instancing.render.waterfall.WaterfallRenderer;

/**
 * Live resource-population snapshot for debug display. Every line produced
 * here is a quick value ({@code heavy == false}).
 */
public final class ResourceStats {
    private ResourceStats() {}

    /**
     * One display row: a dotted key, an already formatted value, and a heavy flag that every row
     * built in this class sets to false.
     */
    public record Line(String key, String value, boolean heavy) {}

    /** Quick resource counters. Entries whose subsystem throws while being
     *  queried are silently skipped. */
    public static List<Line> snapshot() {
        // Up to fourteen rows can be added (four counters, two worker rows, one atlas row and
        // seven stats strings), so an initial capacity of 16 avoids regrowth.
        List<Line> out = new ArrayList<>(16);

        // Trees
        out.add(new Line("trees.registered", String.format("%,d", safeTreeCount()), false));

        // Instancing chunks (spatial index)
        out.add(new Line("chunks.buckets", String.format("%,d", ChunkSpatialIndex.getBucketCount()), false));
        // The %,d pattern inserts the default locale's grouping separator, so a total of 1234567
        // shows as 1,234,567 in an English locale.
        out.add(new Line("chunks.treeVerts", String.format("%,d", ChunkSpatialIndex.getTotalVertexCount()), false));
        out.add(new Line("chunks.trees", String.format("%,d", ChunkSpatialIndex.getTotalTreeCount()), false));

        // Background mesh worker
        try {
            // Both counts are read before either row is added, so if the second read throws,
            // neither worker row appears and the pair stays together.
            int pending = TreeMeshWorker.getPendingTaskCount();
            int active = TreeMeshWorker.getActiveTaskCount();
            out.add(new Line("worker.pending", String.format("%,d", pending), false));
            out.add(new Line("worker.active", String.format("%,d", active), false));
        } catch (Throwable ignored) {
            // Worker not initialized yet
        }

        // Impostor atlas
        try {
            // The atlas row is left out entirely, rather than shown as -1, when the query throws.
            int atlasRegions = ImpostorTextureAtlas.getRegionCount();
            out.add(new Line("impostor.atlasRegions", String.format("%,d", atlasRegions), false));
        } catch (Throwable ignored) {
        }

        // Detailed per-renderer stats lines
        try {
            // Each stats string is added only when it is non-null and not blank, so an idle or
            // uninitialized renderer leaves its key out instead of showing an empty value; the
            // blocks below follow the same pattern.
            String treeStats = ObjTreeRenderer.getDebugStats();
            if (treeStats != null && !treeStats.isBlank()) {
                out.add(new Line("trees.objStats", treeStats, false));
            }
        } catch (Throwable ignored) {
            // Tree renderer not initialized yet
        }
        try {
            String impStats = TreeImpostorRenderer.getDebugStats();
            if (impStats != null && !impStats.isBlank()) {
                out.add(new Line("trees.impStats", impStats, false));
            }
        } catch (Throwable ignored) {
            // Impostor renderer not initialized yet
        }
        try {
            String shadowStats = TreeSilhouetteShadowRenderer.getDebugStats();
            if (shadowStats != null && !shadowStats.isBlank()) {
                out.add(new Line("trees.shadowStats", shadowStats, false));
            }
        } catch (Throwable ignored) {
            // Shadow renderer not initialized yet
        }
        try {
            String terrainShadowStats = TerrainHorizonShadowSystem.getDebugStats();
            if (terrainShadowStats != null && !terrainShadowStats.isBlank()) {
                out.add(new Line("terrain.horizonShadow", terrainShadowStats, false));
            }
        } catch (Throwable ignored) {
            // Terrain shadow system not initialized yet
        }
        try {
            String waterfallStats = WaterfallRenderer.getDebugStats();
            if (waterfallStats != null && !waterfallStats.isBlank()) {
                out.add(new Line("waterfall", waterfallStats, false));
            }
        } catch (Throwable ignored) {
            // Waterfall renderer not initialized yet
        }
        try {
            String fireStats = FireBlockRegistry.getDebugStats();
            if (fireStats != null && !fireStats.isBlank()) {
                out.add(new Line("fire.registry", fireStats, false));
            }
        } catch (Throwable ignored) {
            // Fire registry not initialized yet
        }
        try {
            String webStats = CobwebBlockRegistry.getDebugStats();
            if (webStats != null && !webStats.isBlank()) {
                out.add(new Line("cobwebs.registry", webStats, false));
            }
        } catch (Throwable ignored) {
            // Cobweb registry not initialized yet
        }

        // The caller receives a fresh mutable ArrayList on each call.
        return out;
    }

    /**
     * Returns -1 when the registry query throws anything, including errors, so the first row is
     * always present even before the registry is ready.
     */
    private static int safeTreeCount() {
        try {
            return TreePositionRegistry.getTreeCount();
        } catch (Throwable t) {
            return -1;
        }
    }
}
