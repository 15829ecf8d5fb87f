package net.mcreator.vrrwtreesandlandscape.client.instancing.render.tree;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.mcreator.vrrwtreesandlandscape.client.instancing.render.ObjMesh;
import net.minecraft.core.Direction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Caches collision data for OBJ tree meshes by analyzing actual geometry.
 */
public class ObjTreeCollisionCache {

    private static final Logger LOGGER = LoggerFactory.getLogger("ObjTreeCollisionCache");

    // Collision segment representing a trunk/branch section
    public static class CollisionSegment {
        public final int relX, relY, relZ;
        public final net.minecraft.core.Direction.Axis axis;
        
        public CollisionSegment(int relX, int relY, int relZ, net.minecraft.core.Direction.Axis axis) {
            this.relX = relX;
            this.relY = relY;
            this.relZ = relZ;
            this.axis = axis;
        }
        
        public net.minecraft.core.BlockPos toWorldPos(net.minecraft.core.BlockPos origin) {
            return origin.offset(relX, relY, relZ);
        }
    }
    
    // Cache: variantKey -> list of collision segments
    private static final Map<String, List<CollisionSegment>> COLLISION_CACHE = new HashMap<>();
    
    // Leaf material name keywords to filter out
    private static final Set<String> LEAF_MATERIAL_KEYWORDS = Set.of(
        "leaf", "leaves", "foliage", "needle", "needles", 
        "frond", "blossom", "flower"
    );
    
    private static boolean initialized = false;
    
    /**
     * Initialize collision cache for all variants.
     * Should be called after ObjTreeMeshCache is initialized.
     */
    public static void initialize() {
        if (initialized) return;
        
        LOGGER.info("[ObjTreeCollisionCache] Initializing - analyzing OBJ meshes for collision...");
        long startTime = System.currentTimeMillis();
        
        // Process all wood types and variants
        String[] woodTypes = {"oak", "birch", "spruce", "jungle", "dark_oak", "acacia", "cherry", "mangrove"};
        
        for (String woodType : woodTypes) {
            // A wood type reporting zero variants gets no entries, so lookups for it return an
            // empty list.
            int variantCount = ObjTreeMeshCache.getVariantCount(woodType);
            for (int variantId = 0; variantId < variantCount; variantId++) {
                generateCollisionForVariant(woodType, variantId);
            }
        }
        
        long elapsed = System.currentTimeMillis() - startTime;
        LOGGER.info("[ObjTreeCollisionCache] Initialized in {}ms - {} variants cached", elapsed, COLLISION_CACHE.size());
        // The flag is set only after every variant is processed, so calls before that point re-run
        // initialization.
        initialized = true;
    }
    
    /**
     * Generate collision data for a specific wood type and variant.
     */
    private static void generateCollisionForVariant(String woodType, int variantId) {
        // Lowercasing lets getCollisionSegments find the entry whatever case the caller uses.
        String key = woodType.toLowerCase() + "_" + variantId;
        
        ObjMesh mesh = ObjTreeMeshCache.getTreeMesh(woodType, variantId);
        if (mesh == null || mesh.rawVertices == null) {
            LOGGER.warn("[ObjTreeCollisionCache] No mesh data for {}", key);
            // A fallback is cached so a missing mesh still yields a trunk column under this key.
            COLLISION_CACHE.put(key, generateFallbackCollision(woodType));
            return;
        }
        
        // Analyze mesh geometry to find trunk/branch segments
        List<CollisionSegment> segments = analyzeMeshForCollision(mesh, woodType);
        COLLISION_CACHE.put(key, segments);
        
        LOGGER.info("[ObjTreeCollisionCache] Generated {} collision segments for {}", segments.size(), key);
    }
    
    /**
     * Analyze raw mesh vertices to determine collision boxes.
     * Filters out leaf material vertices and groups by block.
     */
    private static List<CollisionSegment> analyzeMeshForCollision(ObjMesh mesh, String woodType) {
        // Use a Set to avoid duplicate segments in the same location
        Set<Long> occupiedBlocks = new HashSet<>(); 
        
        float[] vertices = mesh.rawVertices;
        // Each vertex takes 9 floats: position at offsets 0-2 and the material index, stored as a
        // float, at offset 8. Any trailing partial vertex is dropped by the integer division.
        int vertexCount = vertices.length / 9;
        
        // Calculate bounds first
        float minY = Float.MAX_VALUE, maxY = Float.MIN_VALUE;
        
        for (int i = 0; i < vertexCount; i++) {
            float y = vertices[i * 9 + 1];
            minY = Math.min(minY, y);
            maxY = Math.max(maxY, y);
        }

        for (int i = 0; i < vertexCount; i++) {
            int materialIdx = (int) vertices[i * 9 + 8];
            
            // Filter out leaf materials
            if (isLeafMaterial(mesh, materialIdx)) continue;
            
            float x = vertices[i * 9 + 0];
            // Bounds include leaf vertices, so the lowest vertex of the whole mesh becomes Y 0. X
            // and Z are not shifted, so the model origin column becomes the trunk column at 0,0.
            float y = vertices[i * 9 + 1] - minY; // Normalize Y relative to base
            float z = vertices[i * 9 + 2];

            // Convert to block coordinates (relative to tree origin)
            // Round to nearest block
            int blockX = Math.round(x);
            int blockY = Math.round(y);
            int blockZ = Math.round(z);
            
            long packed = packBlockPos(blockX, blockY, blockZ);
            // The set collapses all vertices that fall in the same block into one segment.
            occupiedBlocks.add(packed);
        }

        // Convert set to segments
        List<CollisionSegment> segments = new ArrayList<>();
        for (long packed : occupiedBlocks) {
            int[] coords = unpackBlockPos(packed);
            // Determine axis based on neighbors for branches
            Direction.Axis axis = determineAxisFromContext(occupiedBlocks, coords[0], coords[1], coords[2]);
            
            segments.add(new CollisionSegment(coords[0], coords[1], coords[2], axis));
        }
        
        // Limit max collision boxes (max 60 per tree)
        if (segments.size() > 60) {
            segments = pruneSegments(segments, 60);
        }
        
        // Ensure at least some collision exists
        if (segments.isEmpty()) {
            LOGGER.warn("[ObjTreeCollisionCache] No collision segments found for mesh, using fallback");
            // This also covers meshes whose vertices all use leaf materials.
            return generateFallbackCollision(woodType);
        }
        
        return segments;
    }
    
    /**
     * Check if material is a leaf material that should be filtered.
     */
    private static boolean isLeafMaterial(ObjMesh mesh, int materialIdx) {
        // A null name list or an out-of-range index counts as wood, so those vertices still
        // produce collision.
        if (mesh.materialNames == null || materialIdx < 0 || materialIdx >= mesh.materialNames.size()) {
            return false;
        }
        
        // Matching is a case-insensitive substring test, so any name containing a keyword is
        // treated as leaves.
        String materialName = mesh.materialNames.get(materialIdx).toLowerCase();
        for (String leafKeyword : LEAF_MATERIAL_KEYWORDS) {
            if (materialName.contains(leafKeyword)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Determine axis based on surrounding blocks.
     * Horizontal branches have neighbors on X/Z axes; vertical trunks have neighbors on Y.
     */
    private static Direction.Axis determineAxisFromContext(Set<Long> occupied, int x, int y, int z) {
        boolean hasAbove = occupied.contains(packBlockPos(x, y + 1, z));
        boolean hasBelow = occupied.contains(packBlockPos(x, y - 1, z));
        
        // If no vertical neighbors and height is at least 3, treat as branch
        if (!hasAbove && !hasBelow && y >= 3) {
            boolean hasXNeighbor = occupied.contains(packBlockPos(x + 1, y, z)) 
                                || occupied.contains(packBlockPos(x - 1, y, z));
            boolean hasZNeighbor = occupied.contains(packBlockPos(x, y, z + 1)) 
                                || occupied.contains(packBlockPos(x, y, z - 1));
            
            // A block is horizontal only when it has neighbours along exactly one of X or Z.
            if (hasXNeighbor && !hasZNeighbor) return Direction.Axis.X;
            if (hasZNeighbor && !hasXNeighbor) return Direction.Axis.Z;
            return Direction.Axis.Y; // Default fallback
        }
        
        // Default to Y (upright)
        return Direction.Axis.Y;
    }
    
    /**
     * Prune segments to a reasonable count while preserving structure.
     */
    private static List<CollisionSegment> pruneSegments(List<CollisionSegment> segments, int targetCount) {
        // Sort by Y (bottom to top)
        segments.sort(Comparator.comparingInt(s -> s.relY));
        
        // Keep main trunk segments (at X=0, Z=0)
        List<CollisionSegment> trunk = new ArrayList<>();
        List<CollisionSegment> branches = new ArrayList<>();
        
        for (CollisionSegment seg : segments) {
            // Only the exact 0,0 column counts as trunk, and all of it is kept regardless of
            // targetCount.
            if (seg.relX == 0 && seg.relZ == 0) {
                trunk.add(seg);
            } else {
                branches.add(seg);
            }
        }
        
        // Prioritize trunk
        int maxBranches = targetCount - trunk.size();
        if (branches.size() > maxBranches && maxBranches > 0) {
            // Shuffle to vary which branches are kept
            Collections.shuffle(branches);
            branches = branches.subList(0, maxBranches);
        }
        
        List<CollisionSegment> result = new ArrayList<>(trunk);
        result.addAll(branches);
        return result;
    }
    
    /**
     * Generate fallback collision when mesh analysis fails.
     */
    private static List<CollisionSegment> generateFallbackCollision(String woodType) {
        List<CollisionSegment> segments = new ArrayList<>();
        // Jungle, for example, gives 10 segments at Y 0..9 in the origin column.
        int height = switch (woodType.toLowerCase()) {
            case "jungle" -> 10;
            case "spruce" -> 8;
            case "birch" -> 7;
            default -> 6;
        };
        
        // Simple trunk column
        for (int y = 0; y < height; y++) {
            segments.add(new CollisionSegment(0, y, 0, Direction.Axis.Y));
        }
        return segments;
    }
    
    // Packing/Unpacking helpers for efficiency
    private static long packBlockPos(int x, int y, int z) {
        // 10 bits per axis, with offsets for negative coords
        return ((long)(x + 512) << 20) | ((long)(y + 64) << 10) | (long)(z + 512);
    }
    
    /**
     * Each field is 10 bits, so this round-trips only for x and z in -512..511 and y in -64..959.
     * For example, (1, 2, -3) packs as (513 << 20) | (66 << 10) | 509.
     */
    private static int[] unpackBlockPos(long packed) {
        int x = (int)((packed >> 20) & 0x3FF) - 512;
        int y = (int)((packed >> 10) & 0x3FF) - 64;
        int z = (int)(packed & 0x3FF) - 512;
        return new int[]{x, y, z};
    }
    
    /**
     * Get collision segments for a specific wood type and variant.
     */
    public static List<CollisionSegment> getCollisionSegments(String woodType, int variantId) {
        // The first lookup triggers the full mesh analysis if it has not run yet.
        if (!initialized) initialize();
        
        String key = woodType.toLowerCase() + "_" + variantId;
        List<CollisionSegment> segments = COLLISION_CACHE.get(key);
        
        if (segments == null) {
            // Fallback to variant 0
            segments = COLLISION_CACHE.get(woodType.toLowerCase() + "_0");
        }
        
        // The cached list itself is returned, so changes made by callers alter the cache.
        return segments != null ? segments : Collections.emptyList();
    }
    
    /**
     * Check if the cache is initialized.
     */
    public static boolean isInitialized() {
        return initialized;
    }
    
    /**
     * Clear all cached data.
     */
    public static void clear() {
        COLLISION_CACHE.clear();
        // Resetting the flag makes the next getCollisionSegments call rebuild everything.
        initialized = false;
    }
    
    /**
     * Get debug info about cached collision.
     */
    public static String getDebugStats() {
        int totalSegments = COLLISION_CACHE.values().stream()
            .mapToInt(List::size).sum();
        return String.format("ObjCollision: %d variants, %d total segments", 
            COLLISION_CACHE.size(), totalSegments);
    }
}
