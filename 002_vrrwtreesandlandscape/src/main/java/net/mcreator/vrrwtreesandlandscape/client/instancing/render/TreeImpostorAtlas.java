package net.mcreator.vrrwtreesandlandscape.client.instancing.render;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tree Impostor Atlas - Uses block atlas for proper leaf textures
 * Renders trees as billboards using existing leaf block textures
 *
 * Initialization can be deferred by a number of frames via scheduleInit/tickInit
 */
public final class TreeImpostorAtlas {
    private static final Logger LOGGER = LoggerFactory.getLogger("TreeImpostorAtlas");

    // Tree mesh IDs
    private static final List<ResourceLocation> TREE_MESHES = List.of(
            ResourceLocation.fromNamespaceAndPath("vrrw_trees_and_landscape", "models/block/oaktree1.obj"),
            ResourceLocation.fromNamespaceAndPath("vrrw_trees_and_landscape", "models/block/oaktree2.obj"),
            ResourceLocation.fromNamespaceAndPath("vrrw_trees_and_landscape", "models/block/birchtree1.obj"),
            ResourceLocation.fromNamespaceAndPath("vrrw_trees_and_landscape", "models/block/acacciatree.obj"),
            ResourceLocation.fromNamespaceAndPath("vrrw_trees_and_landscape", "models/block/darkoaktree.obj"),
            ResourceLocation.fromNamespaceAndPath("vrrw_trees_and_landscape", "models/block/jungletree.obj"),
            ResourceLocation.fromNamespaceAndPath("vrrw_trees_and_landscape", "models/block/sprucetree1.obj")
    );

    // Map each tree to its corresponding Minecraft leaf texture
    private static final Map<ResourceLocation, ResourceLocation> TREE_LEAF_TEXTURES = Map.of(
            TREE_MESHES.get(0), ResourceLocation.withDefaultNamespace("block/oak_leaves"),       // oaktree1
            TREE_MESHES.get(1), ResourceLocation.withDefaultNamespace("block/oak_leaves"),       // oaktree2
            TREE_MESHES.get(2), ResourceLocation.withDefaultNamespace("block/birch_leaves"),     // birchtree1
            TREE_MESHES.get(3), ResourceLocation.withDefaultNamespace("block/acacia_leaves"),    // acacciatree
            TREE_MESHES.get(4), ResourceLocation.withDefaultNamespace("block/dark_oak_leaves"),  // darkoaktree
            TREE_MESHES.get(5), ResourceLocation.withDefaultNamespace("block/jungle_leaves"),    // jungletree
            TREE_MESHES.get(6), ResourceLocation.withDefaultNamespace("block/spruce_leaves")     // sprucetree1
    );

    // Tree dimensions (width, height, yOffset)
    private static final Map<ResourceLocation, float[]> TREE_DIMENSIONS = Map.of(
            TREE_MESHES.get(0), new float[]{6.0f, 8.0f, 2.0f},   // oaktree1: width, height, yOffset
            TREE_MESHES.get(1), new float[]{5.0f, 7.0f, 2.0f},   // oaktree2
            TREE_MESHES.get(2), new float[]{4.0f, 9.0f, 3.0f},   // birchtree1
            TREE_MESHES.get(3), new float[]{5.0f, 6.0f, 2.0f},   // acacciatree
            TREE_MESHES.get(4), new float[]{7.0f, 10.0f, 2.0f},  // darkoaktree
            TREE_MESHES.get(5), new float[]{8.0f, 12.0f, 3.0f},  // jungletree
            TREE_MESHES.get(6), new float[]{4.0f, 10.0f, 2.0f}   // sprucetree1
    );

    // State
    private static boolean initialized = false;
    private static boolean pendingInit = false;
    private static int initDelayFrames = 0;
    private static final Map<ResourceLocation, Integer> TREE_INDEX = new ConcurrentHashMap<>();
    private static int tickCounter;

    static {
        // Indices follow TREE_MESHES order, which getUVsForView and the renderer's treeIndex
        // depend on. Map.of above throws at class load if any two mesh IDs are equal.
        for (int i = 0; i < TREE_MESHES.size(); i++) {
            TREE_INDEX.put(TREE_MESHES.get(i), i);
        }
        LOGGER.info("[TreeImpostorAtlas] Static init - registered {} tree meshes", TREE_MESHES.size());
        tickCounter = 0;
    }
    
    /**
     * Schedule initialization for later
     */
    public static void scheduleInit() {
        // Repeated calls while pending or already initialized are ignored, so the 60-frame
        // countdown is never restarted.
        if (!initialized && !pendingInit) {
            pendingInit = true;
            initDelayFrames = 60; // Wait 60 frames before init
            LOGGER.info("[TreeImpostorAtlas] Scheduled initialization");
        }
    }
    
    /**
     * Called each render frame to handle deferred init
     */
    public static void tickInit() {
        tickCounter++;
        if (pendingInit && !initialized) {
            // Counts down only while pending. pendingInit is cleared before init runs, so an init
            // that finds no level leaves neither flag set, and another scheduleInit is needed to
            // retry.
            initDelayFrames--;
            if (initDelayFrames <= 0) {
                pendingInit = false;
                init();
            }
        }
    }

    /**
     * Initialize - just marks as ready, no texture creation needed
     * Uses block atlas directly for leaf textures
     */
    public static void init() {
        if (initialized) return;

        Minecraft mc = Minecraft.getInstance();
        // Without a level, init returns with initialized still false, and every impostor query
        // then reports not ready.
        if (mc.level == null) {
            LOGGER.warn("[TreeImpostorAtlas] Cannot init - no level loaded");
            return;
        }

        // No texture creation needed - we use the block atlas directly
        initialized = true;
        LOGGER.info("[TreeImpostorAtlas] Initialized - using block atlas for leaf textures");
    }
    
    /**
     * Get the block atlas texture ID
     */
    public static int getBlockAtlasTexture() {
        Minecraft mc = Minecraft.getInstance();
        TextureAtlas atlas = mc.getModelManager().getAtlas(TextureAtlas.LOCATION_BLOCKS);
        return atlas.getId();
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static boolean isTreeMesh(ResourceLocation meshId) {
        return TREE_INDEX.containsKey(meshId);
    }

    public static int getTreeIndex(ResourceLocation meshId) {
        // Unknown meshes map to -1, which collectImpostor treats as not a tree and drops.
        return TREE_INDEX.getOrDefault(meshId, -1);
    }

    /**
     * Get the leaf texture sprite for a tree
     */
    public static TextureAtlasSprite getLeafSprite(ResourceLocation meshId) {
        ResourceLocation leafTex = TREE_LEAF_TEXTURES.get(meshId);
        // A mesh without an entry falls back to oak leaves, so a missing mapping never reaches the
        // atlas lookup as null.
        if (leafTex == null) {
            // Default to oak leaves
            leafTex = ResourceLocation.withDefaultNamespace("block/oak_leaves");
        }
        
        Minecraft mc = Minecraft.getInstance();
        TextureAtlas atlas = mc.getModelManager().getAtlas(TextureAtlas.LOCATION_BLOCKS);
        return atlas.getSprite(leafTex);
    }
    
    /**
     * Get tree dimensions for rendering
     * @param meshId The tree mesh ID
     * @return [width, height, yOffset]
     */
    public static float[] getTreeDimensions(ResourceLocation meshId) {
        float[] dims = TREE_DIMENSIONS.get(meshId);
        // Unknown meshes get a fresh default array. Known ones return the shared table entry,
        // which callers must not modify or the dimensions change for every later lookup.
        if (dims == null) {
            return new float[]{5.0f, 8.0f, 2.0f}; // Default dimensions
        }
        return dims;
    }

    /**
     * Get the block atlas texture ID
     */
    public static int getAtlasTexture() {
        return getBlockAtlasTexture();
    }

    /**
     * Get UV coordinates for rendering a tree impostor
     * Returns: [minU, minV, maxU, maxV]
     */
    public static float[] getUVsForView(int treeIndex, float cameraAngle) {
        // Valid indices are 0 up to TREE_MESHES.size() - 1. Null is returned before init, for an
        // out-of-range index, or when no sprite comes back.
        if (!initialized || treeIndex < 0 || treeIndex >= TREE_MESHES.size()) {
            return null;
        }
        
        ResourceLocation meshId = TREE_MESHES.get(treeIndex);
        TextureAtlasSprite sprite = getLeafSprite(meshId);
        
        if (sprite == null) {
            return null;
        }
        
        // Return UV coordinates from sprite
        return new float[] {
            sprite.getU0(),
            sprite.getV0(),
            sprite.getU1(),
            sprite.getV1()
        };
    }

    /**
     * Cleanup - resets the init state
     */
    public static void cleanup() {
        // TREE_INDEX and the tables are kept and only the init flags reset, so isTreeMesh still
        // answers after cleanup.
        initialized = false;
        pendingInit = false;
        LOGGER.info("[TreeImpostorAtlas] Cleaned up");
    }

    /**
     * Force re-init
     */
    public static void reload() {
        // init only succeeds with a level loaded, so a reload without one leaves the atlas
        // uninitialized.
        cleanup();
        init();
    }
}
