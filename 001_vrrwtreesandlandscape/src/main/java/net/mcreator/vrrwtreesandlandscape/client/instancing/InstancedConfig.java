package net.mcreator.vrrwtreesandlandscape.client.instancing;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import net.mcreator.vrrwtreesandlandscape.client.instancing.config.ClientConfig;
import net.mcreator.vrrwtreesandlandscape.client.instancing.render.ObjModelIndex;
import net.minecraft.resources.ResourceLocation;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Which blocks are drawn by the instanced batch, with which OBJ mesh, and the LOD band thresholds.
 * The block table is replaced as a whole, so the chunk-build threads read it without locking.
 */
public final class InstancedConfig {

    private static final Logger LOGGER = LoggerFactory.getLogger("InstancedConfig");

    public enum Band { NEAR, MID, FAR, ULTRA }

    /**
     * getMeshForBlock falls back to this for any block not in the table; getting a mesh does not
     * mean the block is instanced, isInstancingEnabled decides that.
     */
    private static final ResourceLocation DEFAULT_MESH =
            ResourceLocation.fromNamespaceAndPath("vrrw_trees_and_landscape", "models/instancing/block.obj");

    // block id -> mesh id
    private static volatile Map<ResourceLocation, ResourceLocation> meshes = Collections.emptyMap();

    private InstancedConfig() {}

    // LOD thresholds in blocks: the Performance screen's sliders (ClientConfig.LOD_T1..3)
    public static double t1() { return ClientConfig.safeDouble(ClientConfig.LOD_T1, 16.0); }
    public static double t2() { return ClientConfig.safeDouble(ClientConfig.LOD_T2, 32.0); }
    public static double t3() { return ClientConfig.safeDouble(ClientConfig.LOD_T3, 48.0); }

    /**
     * One volatile read of the current table. A concurrent load or seed swaps the whole map, so
     * this sees the old table or the new one, never a mix.
     */
    public static boolean isInstancingEnabled(ResourceLocation blockId) {
        return meshes.containsKey(blockId);
    }

    public static ResourceLocation getMeshForBlock(ResourceLocation blockId) {
        return meshes.getOrDefault(blockId, DEFAULT_MESH);
    }

    /**
     * Every block whose block model is an OBJ model (ObjModelIndex) is instanced with the mesh of that
     * model: the OBJ file its block model names.
     */
    public static synchronized void load() {
        // Filled privately and published only at the end.
        Map<ResourceLocation, ResourceLocation> m = new HashMap<>();
        try {
            ObjModelIndex.reload();
            m.putAll(ObjModelIndex.snapshotObjBlocks());
        } catch (Throwable t) {
            LOGGER.warn("Failed to scan OBJ block models: {}", t.getMessage());
        }
        meshes = Collections.unmodifiableMap(m);
        LOGGER.info("Instancing enabled for {} OBJ blocks", m.size());
    }

    /** If the scan found nothing, the catalogued OBJ blocks with their meshes are the defaults. */
    public static synchronized void seedDefaultsIfEmpty() {
        // Defaults only replace an empty table; they are never merged into scanned entries.
        if (!meshes.isEmpty()) return;
        Map<ResourceLocation, ResourceLocation> m = new HashMap<>();
        for (HighPolyCutoutObjCatalog.Spec spec : HighPolyCutoutObjCatalog.specs().values()) {
            // If two specs name the same block, the one iterated last keeps its mesh.
            m.put(spec.blockId(), spec.objModel());
        }
        meshes = Collections.unmodifiableMap(m);
        LOGGER.info("Seeded instancing defaults for {} blocks", m.size());
    }
}
