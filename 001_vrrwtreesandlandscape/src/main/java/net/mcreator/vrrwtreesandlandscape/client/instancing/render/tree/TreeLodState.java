package net.mcreator.vrrwtreesandlandscape.client.instancing.render.tree;

/**
 * Engine-level LOD state machine: decides whether a chunk shows the full mesh
 * or the impostor (billboard) proxy.
 *
 * <p><strong>Scale-aware hysteresis:</strong> The overlap zone is a fixed
 * fraction of {@code geoDist} rather than a fixed number of chunks.
 *
 * <p>Enforced invariant: {@code rOverlapEnd == rMesh} always.  This means no
 * impostor chunk can ever sit strictly outside the full-mesh geometry radius,
 * eliminating any gap where a tree would be visually absent.
 */
public final class TreeLodState {

    public enum LodMode {
        MESH_ACTIVE,
        IMPOSTOR_ACTIVE
    }

    /**
     * Mesh radius in chunks. Every other threshold is derived from it, so updateThresholds
     * recomputes all of them together.
     */
    private static double rMesh;
    private static double hysteresisH;

    private static double rOverlapStart;
    /**
     * Equals {@code rMesh} — enforced so the impostor band never exceeds
     * the mesh render radius.
     */
    private static double rOverlapEnd;

    /**
     * Squared copies, so callers can compare squared distances without a square root.
     */
    private static double rOverlapStartSq;
    private static double rOverlapEndSq;

    /**
     * Minimum absolute hysteresis floor expressed in chunks.
     */
    private static final double MIN_HYSTERESIS_CHUNKS = 2.0;

    static {
        // Defaults until updateThresholds runs: band 18 to 26 chunks, squared 324 and 676.
        rMesh = 26;
        hysteresisH = 8;
        rOverlapStart = rMesh - hysteresisH;
        rOverlapEnd = rMesh;
        rOverlapStartSq = rOverlapStart * rOverlapStart;
        rOverlapEndSq = rOverlapEnd * rOverlapEnd;
    }

    private TreeLodState() {
    }

    /**
     * Updates the internal thresholds.
     *
     * Hysteresis hysteresisH = clamp(hysteresisFactor * rMesh, MIN_HYSTERESIS_CHUNKS, rMesh * 0.5).
     * This ensures the overlap band is always a fixed fraction of the total
     * render distance instead of a fixed number of chunks.
     *
     * @param geoDist           the configured render distance in chunks
     * @param hysteresisFactor  fraction of rMesh used as the overlap band (0 – 0.5)
     */
    public static void updateThresholds(int geoDist, double hysteresisFactor) {
        // Example: geoDist 12 and factor 0.25 give rMesh 14 and hysteresis min(7, 3.5) = 3.5, so
        // the overlap starts at 10.5. The 2-chunk floor is applied last, so it still wins when
        // half of rMesh is below 2.
        rMesh = geoDist + 2.0;
        hysteresisH = Math.max(MIN_HYSTERESIS_CHUNKS, Math.min(rMesh * 0.5, hysteresisFactor * rMesh));
        rOverlapStart = rMesh - hysteresisH;
        rOverlapEnd = rMesh; // enforced: no impostor band beyond mesh radius
        rOverlapStartSq = rOverlapStart * rOverlapStart;
        rOverlapEndSq = rOverlapEnd * rOverlapEnd;
    }

    public static double getOverlapStart() {
        return rOverlapStart;
    }

    public static double getOverlapEnd() {
        return rOverlapEnd;
    }

    public static double getOverlapStartSq() {
        return rOverlapStartSq;
    }

    public static double getOverlapEndSq() {
        return rOverlapEndSq;
    }

    public static double getHysteresisH() {
        return hysteresisH;
    }

    public static double getRMesh() {
        return rMesh;
    }

    /**
     * Computes the desired LOD mode for a chunk given current state + distance.
     * Pure function — no side effects.
     */
    public static LodMode evaluate(LodMode currentState, double chunkEdgeDistSq,
                                   boolean meshReady, boolean impostorReady) {
        // A null state means the chunk was never evaluated. If neither representation is ready it
        // starts as mesh.
        if (currentState == null) {
            // First visit
            // If the chunk lies beyond the overlap band or the mesh is not ready,
            // start with IMPOSTOR_ACTIVE.
            if (impostorReady && (!meshReady || chunkEdgeDistSq > rOverlapEndSq)) {
                return LodMode.IMPOSTOR_ACTIVE;
            }
            return LodMode.MESH_ACTIVE;
        }

        return switch (currentState) {
            // The switch to impostor happens only beyond the band end, and the switch back only
            // inside the band start. Inside the band the current mode is kept, which stops flicker
            // at one radius.
            case MESH_ACTIVE -> {
                // Mesh not ready yet → defer to impostor while mesh uploads.
                if (!meshReady && impostorReady) {
                    yield LodMode.IMPOSTOR_ACTIVE;
                }
                // Normal switch: beyond mesh band → hand off to impostor.
                if (chunkEdgeDistSq > rOverlapEndSq && impostorReady) {
                    yield LodMode.IMPOSTOR_ACTIVE;
                }
                yield LodMode.MESH_ACTIVE;
            }
            case IMPOSTOR_ACTIVE -> {
                // Without a ready impostor the chunk falls back to mesh at any distance, even if
                // the mesh is not ready.
                if (!impostorReady) {
                    yield LodMode.MESH_ACTIVE;
                }
                // Closer than the overlap start AND mesh is ready → mesh.
                if (chunkEdgeDistSq < rOverlapStartSq && meshReady) {
                    yield LodMode.MESH_ACTIVE;
                }
                yield LodMode.IMPOSTOR_ACTIVE;
            }
        };
    }
}
