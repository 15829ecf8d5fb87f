/*
 * Picks a level of detail for each chunk's tree bucket near the camera once per client tick and
 * stores it in the bucket's shared `lodState`. The tick reads the config and runtime toggles,
 * updates the `TreeLodState` thresholds, and queries `ChunkSpatialIndex` for buckets in range. For
 * each bucket it measures the horizontal distance from the camera to the chunk square and checks
 * whether the mesh and impostor data are ready. It then lets `TreeLodState.evaluate` move the
 * bucket from its previous mode to the next one. Outside OBJ mode, it also frees curve geometry
 * for far buckets. `reset` clears every stored mode.
 */
package net.mcreator.vrrwtreesandlandscape.client.instancing.render;

import java.util.List;

import net.mcreator.vrrwtreesandlandscape.client.instancing.config.ClientConfig;
import net.mcreator.vrrwtreesandlandscape.client.instancing.debug.ProfilerCounters;
import net.mcreator.vrrwtreesandlandscape.client.instancing.debug.RuntimeToggles;
import net.mcreator.vrrwtreesandlandscape.client.instancing.render.tree.ChunkSpatialIndex;
import net.mcreator.vrrwtreesandlandscape.client.instancing.render.tree.ObjTreeRenderer;
import net.mcreator.vrrwtreesandlandscape.client.instancing.render.tree.TreeImpostorRenderer;
import net.mcreator.vrrwtreesandlandscape.client.instancing.render.tree.TreeLodState;
import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;

public final class TreeLodManager {

    private TreeLodManager() {}

    /**
     * Does nothing until both a level and a player exist, so bucket states stay unchanged while no
     * world is loaded.
     */
    public static void onClientTick() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) return;

        boolean meshPassEnabled = !RuntimeToggles.DISABLE_TREES;
        int impostorDist = Math.max(0, ClientConfig.safeInt(ClientConfig.TREE_IMPOSTOR_DISTANCE, 192));
        boolean impostorPassEnabled = !RuntimeToggles.DISABLE_IMPOSTORS && impostorDist > 0;
        // With both passes off, only the bucket gauge is zeroed; no `lodState` is evaluated or
        // changed.
        if (!meshPassEnabled && !impostorPassEnabled) {
            ProfilerCounters.set("gauge.treeLod.buckets", 0L);
            return;
        }

        long startedNanos = System.nanoTime();
        int geoDist = ClientConfig.safeInt(ClientConfig.TREE_GEOMETRY_DISTANCE, 32);
        double factor = ClientConfig.safeDouble(ClientConfig.LOD_HYSTERESIS_FACTOR, 0.12);
        TreeLodState.updateThresholds(geoDist, factor);

        Vec3 camPos = mc.gameRenderer.getMainCamera().getPosition();
        // Locked tree mode 0 is the OBJ renderer
        boolean objMode = ClientConfig.getLockedTreeMode() == 0;
        // The query radius reaches 16 blocks past the mesh overlap end and 32 past the impostor
        // distance, so buckets are evaluated a little before they come into view; with the default
        // 192, impostors need 224.
        double meshRange = meshPassEnabled ? TreeLodState.getOverlapEnd() + 16.0 : 0.0;
        double impostorRange = impostorPassEnabled ? impostorDist + 32.0 : 0.0;
        double maxDist = Math.max(meshRange, impostorRange);
        // Outside OBJ mode the radius also covers every loaded chunk plus two; for example, render
        // distance 12 gives (12+2)*16 = 224 blocks.
        if (!objMode && meshPassEnabled) {
            int clientRenderDistanceChunks = Math.max(2, mc.options.renderDistance().get());
            double loadedChunkRange = (clientRenderDistanceChunks + 2) * 16.0;
            maxDist = Math.max(maxDist, loadedChunkRange);
        }
        double impostorMaxDistSq = (double) impostorDist * impostorDist;
        // The query takes a squared radius with a minimum of 0, so it returns every bucket within
        // maxDist on XZ.
        List<ChunkSpatialIndex.ChunkTreeBucket> activeBuckets = ChunkSpatialIndex.getBucketsInRangeReadOnly(camPos.x, camPos.z, 0.0, maxDist * maxDist);
        boolean impostorPathReady = impostorPassEnabled && TreeImpostorRenderer.isRenderPathReady();

        for (ChunkSpatialIndex.ChunkTreeBucket bucket : activeBuckets) {
            // Buckets the index no longer treats as current, or that hold no trees, keep their old
            // `lodState`.
            if (!ChunkSpatialIndex.isCurrentBucket(bucket) || bucket.treePositions.isEmpty()) continue;

            double bMinX = bucket.chunkX * 16.0, bMaxX = bMinX + 16.0;
            double bMinZ = bucket.chunkZ * 16.0, bMaxZ = bMinZ + 16.0;
            // Gives the distance to the nearest edge of the 16-block chunk square, or 0 inside it;
            // camera x = 40 against chunk 0 (0..16) gives dx = 24.
            double dx = camPos.x < bMinX ? bMinX - camPos.x : camPos.x > bMaxX ? camPos.x - bMaxX : 0;
            double dz = camPos.z < bMinZ ? bMinZ - camPos.z : camPos.z > bMaxZ ? camPos.z - bMaxZ : 0;
            double distSq = dx * dx + dz * dz;

            long impostorRevision = bucket.impostorContentRevision();
            // Impostor data counts as ready only if the VBO is up and both the data and page
            // revisions match the bucket's current content revision. The page must also be the
            // same object as the data, so stale or half-swapped data is never chosen.
            boolean impostorReady = impostorPathReady
                && bucket.impostorVboReady
                && bucket.impostorData != null
                && bucket.impostorDataContentRevision == impostorRevision
                && bucket.impostorPageContentRevision == impostorRevision
                && bucket.impostorPageData == bucket.impostorData;
            // In OBJ mode, a bucket beyond the overlap end counts as mesh-ready even if the OBJ
            // renderer has not prepared it, so `evaluate` is not held back waiting for a mesh
            // there.
            boolean meshReady = meshPassEnabled
                && (objMode
                    ? distSq > TreeLodState.getOverlapEndSq()
                        || ObjTreeRenderer.isReadyForBucket(bucket)
                    : bucket.geometryVboReady);

            TreeLodState.LodMode previousState = bucket.lodState;
            TreeLodState.LodMode nextState = TreeLodState.evaluate(previousState, distSq, meshReady, impostorReady);
            bucket.lodState = nextState;

            boolean stableFarImpostor = previousState == TreeLodState.LodMode.IMPOSTOR_ACTIVE
                && nextState == TreeLodState.LodMode.IMPOSTOR_ACTIVE;
            boolean beyondConfiguredVisibility = distSq > impostorMaxDistSq;
            // Curve geometry is released only past the overlap end, and only once the impostor has
            // held for two ticks in a row or the bucket lies beyond impostor visibility.
            if (!objMode && distSq > TreeLodState.getOverlapEndSq()
                && (stableFarImpostor || beyondConfiguredVisibility)) {
                ChunkSpatialIndex.releaseBezierGeometryForImpostor(bucket);
            }
        }
        ProfilerCounters.set("gauge.treeLod.buckets", activeBuckets.size());
        ProfilerCounters.addTime("tree.lodTick", System.nanoTime() - startedNanos);
    }

    /**
     * With `lodState` set to null, the next tick evaluates every bucket from a null previous
     * state.
     */
    public static void reset() {
        for (ChunkSpatialIndex.ChunkTreeBucket bucket : ChunkSpatialIndex.getAllBuckets()) bucket.lodState = null;
    }
}
