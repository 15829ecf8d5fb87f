package net.mcreator.vrrwtreesandlandscape.client.instancing.render;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.mcreator.vrrwtreesandlandscape.client.instancing.config.ClientConfig;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Blob Shadow Renderer
 * 
 * Renders simple stylized "blob" shadows under trees, shadow-casting blocks
 * and entities.
 * 
 * Key optimizations:
 * - Pre-computed blob vertex positions (never recalculated)
 * - Shadow sources are cached per chunk and rescanned when the camera changes
 *   chunk or the cache period expires
 */
public final class BlobShadowRenderer {

    private static final Logger LOGGER = LoggerFactory.getLogger("BlobShadowRenderer");

    private static final int BLOB_SEGMENTS = 16; // Circle detail

    // Frame counter for periodic updates
    private static int frameCount = 0;

    // Pre-computed circle vertices (unit circle - never changes)
    private static final float[] BLOB_VERTS_X = new float[BLOB_SEGMENTS * 3];
    private static final float[] BLOB_VERTS_Z = new float[BLOB_SEGMENTS * 3];
    private static final int[] BLOB_ALPHA_TYPE = new int[BLOB_SEGMENTS * 3]; // 0=center, 1=edge

    // Tree-specific shadow profiles (radius and elongation based on tree type)
    private static final Map<String, TreeShadowData> TREE_SHADOW_DATA = new HashMap<>();

    // Block IDs that should have shadows
    private static final Set<String> SHADOW_CASTING_BLOCKS = new HashSet<>();

    // Shadow caching
    private static final Map<Long, List<ShadowSource>> CHUNK_SHADOW_CACHE = new ConcurrentHashMap<>();
    /**
     * Zero time and MIN_VALUE chunk coordinates make the first call always count as expired and
     * moved, so it scans.
     */
    private static long lastCacheClearTime = 0;
    private static final long CACHE_DURATION_MS = 2000; // Rescan nearby chunks every 2 seconds

    // Track last camera chunk to detect movement
    private static int lastCamChunkX = Integer.MIN_VALUE;
    private static int lastCamChunkZ = Integer.MIN_VALUE;

    // PERFORMANCE: Reuse collections to reduce GC pressure
    private static final net.minecraft.core.BlockPos.MutableBlockPos REUSE_BLOCK_POS = new net.minecraft.core.BlockPos.MutableBlockPos();
    private static final List<ShadowSource> REUSE_SOURCES_LIST = new ArrayList<>(64);

    // Tree shadow data holder
    private static class TreeShadowData {
        final float crownRadius; // Radius of the leaf crown shadow
        final float trunkWidth; // Width of trunk shadow
        final float trunkHeight; // How far trunk shadow extends toward sun

        TreeShadowData(float crownRadius, float trunkWidth, float trunkHeight) {
            this.crownRadius = crownRadius;
            this.trunkWidth = trunkWidth;
            this.trunkHeight = trunkHeight;
        }
    }

    // Shadow source data
    private static class ShadowSource {
        final float x, y, z;
        final boolean isTree;
        final TreeShadowData treeData;

        ShadowSource(float x, float y, float z, boolean isTree, TreeShadowData treeData) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.isTree = isTree;
            this.treeData = treeData;
        }
    }

    // Static block to pre-compute blob shadow vertex positions
    static {
        // Pre-compute all vertex positions and alpha types
        for (int i = 0; i <= BLOB_SEGMENTS; i++) {
            double angle = (i * 2.0 * Math.PI) / BLOB_SEGMENTS;
            float cos = (float) Math.cos(angle);
            float sin = (float) Math.sin(angle);

            if (i < BLOB_SEGMENTS) {
                int idx = i * 3;
                // Triangle from center to edge
                BLOB_VERTS_X[idx] = 0;
                BLOB_VERTS_Z[idx] = 0;
                BLOB_ALPHA_TYPE[idx] = 0; // center

                BLOB_VERTS_X[idx + 1] = cos;
                BLOB_VERTS_Z[idx + 1] = sin;
                BLOB_ALPHA_TYPE[idx + 1] = 1; // edge

                double nextAngle = ((i + 1) * 2.0 * Math.PI) / BLOB_SEGMENTS;
                BLOB_VERTS_X[idx + 2] = (float) Math.cos(nextAngle);
                BLOB_VERTS_Z[idx + 2] = (float) Math.sin(nextAngle);
                BLOB_ALPHA_TYPE[idx + 2] = 1; // edge
            }
        }

        // Initialize tree shadow profiles
        TREE_SHADOW_DATA.put("oaktree_1", new TreeShadowData(2.2f, 0.3f, 3.0f));
        TREE_SHADOW_DATA.put("oaktree_2", new TreeShadowData(2.2f, 0.3f, 3.0f));
        TREE_SHADOW_DATA.put("birch_tree_1", new TreeShadowData(1.6f, 0.2f, 4.0f));
        TREE_SHADOW_DATA.put("acaccia_tree_1", new TreeShadowData(2.0f, 0.25f, 3.5f));
        TREE_SHADOW_DATA.put("darkoak_tree_1", new TreeShadowData(2.5f, 0.35f, 2.5f));
        TREE_SHADOW_DATA.put("jungle_tree_1", new TreeShadowData(2.8f, 0.35f, 5.0f));
        TREE_SHADOW_DATA.put("spruce_tree_1", new TreeShadowData(1.4f, 0.2f, 5.0f));

        // Initialize block types that cast shadows
        SHADOW_CASTING_BLOCKS.add("vrrw_trees_and_landscape:oaktree_1");
        SHADOW_CASTING_BLOCKS.add("vrrw_trees_and_landscape:oaktree_2");
        SHADOW_CASTING_BLOCKS.add("vrrw_trees_and_landscape:birch_tree_1");
        SHADOW_CASTING_BLOCKS.add("vrrw_trees_and_landscape:acaccia_tree_1");
        SHADOW_CASTING_BLOCKS.add("vrrw_trees_and_landscape:darkoak_tree_1");
        SHADOW_CASTING_BLOCKS.add("vrrw_trees_and_landscape:jungle_tree_1");
        SHADOW_CASTING_BLOCKS.add("vrrw_trees_and_landscape:spruce_tree_1");
        SHADOW_CASTING_BLOCKS.add("vrrw_trees_and_landscape:bush_1");
        SHADOW_CASTING_BLOCKS.add("vrrw_trees_and_landscape:bush_2");
        SHADOW_CASTING_BLOCKS.add("vrrw_trees_and_landscape:bush_3");
        SHADOW_CASTING_BLOCKS.add("vrrw_trees_and_landscape:bush_4");
        SHADOW_CASTING_BLOCKS.add("vrrw_trees_and_landscape:bush_4big");
        // Base Minecraft blocks
        SHADOW_CASTING_BLOCKS.add("minecraft:oak_leaves");
        SHADOW_CASTING_BLOCKS.add("minecraft:birch_leaves");
        SHADOW_CASTING_BLOCKS.add("minecraft:spruce_leaves");
        SHADOW_CASTING_BLOCKS.add("minecraft:jungle_leaves");
        SHADOW_CASTING_BLOCKS.add("minecraft:acacia_leaves");
        SHADOW_CASTING_BLOCKS.add("minecraft:dark_oak_leaves");
        SHADOW_CASTING_BLOCKS.add("minecraft:cherry_leaves");
        SHADOW_CASTING_BLOCKS.add("minecraft:mangrove_leaves");
        SHADOW_CASTING_BLOCKS.add("minecraft:azalea_leaves");
        SHADOW_CASTING_BLOCKS.add("minecraft:flowering_azalea_leaves");

        // Initialize cached sun direction
        cachedSunDirX = 0;
        cachedSunDirZ = 1;
        cachedPerpX = 1;
        cachedPerpZ = 0;
    }

    private static TreeShadowData getTreeShadowData(String blockId) {
        // Check for specific tree types
        for (Map.Entry<String, TreeShadowData> entry : TREE_SHADOW_DATA.entrySet()) {
            if (blockId.contains(entry.getKey())) {
                return entry.getValue();
            }
        }
        // Check for generic tree/bush
        if (blockId.contains("tree") || blockId.contains("Tree")) {
            return new TreeShadowData(2.0f, 0.25f, 3.0f);
        }
        if (blockId.contains("bush") || blockId.contains("Bush")) {
            return new TreeShadowData(1.0f, 0.15f, 1.5f);
        }
        // Check for leaves
        if (blockId.contains("leaves")) {
            // Leaves should be very subtle - tiny shadow directly under
            return new TreeShadowData(0.4f, 0.0f, 0.0f); // crownRadius small, no elongation
        }
        // Default for unknown blocks
        return new TreeShadowData(0.6f, 0.1f, 1.0f);
    }

    private BlobShadowRenderer() {
        // Utility class
    }

    /**
     * Get effective shadow distance - uses render distance when shadow distance is at max (256)
     */
    public static int getEffectiveShadowDistance() {
        int configDist = ClientConfig.safeInt(ClientConfig.SHADOW_MAX_DISTANCE, 64);
        // If shadow distance is set to max (256) or higher, use render distance instead
        if (configDist >= 256) {
            Minecraft mc = Minecraft.getInstance();
            int renderDist = mc.options.renderDistance().get();
            return renderDist * 16; // Convert chunks to blocks
        }
        return configDist;
    }

    /**
     * Render blob shadows for nearby trees, shadow-casting blocks and entities.
     */
    public static void render(PoseStack poseStack, Matrix4f projectionMatrix) {
        // Check if blob shadows are enabled
        if (!ClientConfig.safe(ClientConfig.ENABLE_BLOB_SHADOWS, true)) {
            return;
        }

        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) {
            return;
        }

        // Counted before the daytime check, so the log below only fires when frame 1, 601, 1201
        // and so on also reaches the end.
        frameCount++;

        // Only render during daytime
        if (!SunShadowSystem.isDaytime()) {
            return;
        }

        Vec3 camPos = mc.gameRenderer.getMainCamera().getPosition();
        Vector3f sunDir = SunShadowSystem.getSunDirection();

        if (sunDir.y < 0.1f) {
            return;
        }

        // Update sun direction cache (expensive sqrt done once)
        updateCachedSunDirection(sunDir);

        // Get config settings
        float shadowIntensity = (float) ClientConfig.safeDouble(ClientConfig.SHADOW_INTENSITY, 0.4);
        float treeSizeMultiplier = (float) ClientConfig.safeDouble(ClientConfig.TREE_SHADOW_SIZE, 1.0);
        float blockSizeMultiplier = (float) ClientConfig.safeDouble(ClientConfig.BLOCK_SHADOW_SIZE, 1.2);
        float offsetScale = (float) ClientConfig.safeDouble(ClientConfig.SHADOW_OFFSET_SCALE, 1.0);
        boolean sunMovement = ClientConfig.safe(ClientConfig.ENABLE_SHADOW_SUN_MOVEMENT, true);
        boolean treeShadows = ClientConfig.safe(ClientConfig.ENABLE_TREE_SHADOWS, true);
        boolean blockShadows = ClientConfig.safe(ClientConfig.ENABLE_BLOCK_SHADOWS, true);
        // Use render distance when shadow distance is at max (256)
        int maxDist = getEffectiveShadowDistance();
        double maxDist2 = maxDist * maxDist;

        // Calculate shadow direction based on sun position
        float shadowOffsetX = 0;
        float shadowOffsetZ = 0;
        if (sunMovement && sunDir.y > 0.01f) {
            // Shadow length grows as the sun lowers, in the direction opposite the sun's
            // horizontal component. For example, scale 1 and sunY 0.5 give 1.5 blocks. Trees use
            // twice this, trunks and entities half.
            float shadowLength = offsetScale * (1.0f - sunDir.y) * 3.0f;
            shadowOffsetX = -sunDir.x * shadowLength;
            shadowOffsetZ = -sunDir.z * shadowLength;
        }

        // GL setup for shadow rendering - gradient shadows for realism
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableCull();
        // No depth writes, so overlapping translucent shadows do not hide each other. The depth
        // test stays on so terrain in front still occludes them.
        RenderSystem.depthMask(false); // Don't write to depth buffer
        RenderSystem.enableDepthTest(); // Enable depth test for proper occlusion

        // Use gradient shader for better shadows (positionColor)
        RenderSystem.setShader(GameRenderer::getPositionColorShader);

        // Fade shadows based on sun height
        float dayFactor = Math.min(1.0f, sunDir.y * 3.0f);
        int alpha = (int) (shadowIntensity * dayFactor * 255);

        // At alpha below 10 nothing is drawn. The depth mask and cull state changed above must be
        // restored before leaving.
        if (alpha < 10) {
            RenderSystem.depthMask(true); // CRITICAL: Restore depth mask
            RenderSystem.enableCull(); // Restore cull state
            return;
        }

        // Begin immediate mode rendering with POSITION_COLOR for gradient
        Matrix4f viewMatrix = poseStack.last().pose();
        // The buffer is begun before any shadow is known. build() can then return null when
        // nothing was added, hence the null check before drawing.
        BufferBuilder buffer = Tesselator.getInstance().begin(
                VertexFormat.Mode.TRIANGLES,
                DefaultVertexFormat.POSITION_COLOR);

        int shadowCount = 0;

        // Update shadow cache for nearby chunks
        updateShadowCache(mc.level, camPos, maxDist);

        // Render shadows from cached data (skip if both tree and block shadows are
        // disabled)
        if (treeShadows || blockShadows) {
            // The cap counts sources, not triangles. ConcurrentHashMap order is not by distance,
            // so when it is reached the dropped shadows are not necessarily the farthest.
            for (Map.Entry<Long, List<ShadowSource>> chunkEntry : CHUNK_SHADOW_CACHE.entrySet()) {
                for (ShadowSource source : chunkEntry.getValue()) {
                    // Distance check
                    double dx = source.x - camPos.x;
                    double dy = source.y - camPos.y;
                    double dz = source.z - camPos.z;
                    double dist2 = dx * dx + dy * dy + dz * dz;

                    if (dist2 > maxDist2)
                        continue;

                    // Check individual type toggles
                    if (source.isTree && !treeShadows)
                        continue;
                    if (!source.isTree && !blockShadows)
                        continue;

                    float radius, trunkWidth = 0;
                    float shadowY;

                    // Different parameters for trees vs blocks
                    float shadowOffsetXAdjusted, shadowOffsetZAdjusted;
                    if (source.isTree) {
                        // Trees: larger radius, elongated shadow, slight offset for tilt effect
                        radius = source.treeData.crownRadius * treeSizeMultiplier;
                        trunkWidth = source.treeData.trunkWidth * treeSizeMultiplier;
                        // Tree shadows sit 0.02 above the floor of the source block's Y to avoid
                        // z-fighting. Block shadows go one block lower: y=70 gives 69.02.
                        shadowY = (float) Math.floor(source.y) + 0.02f;
                        // Trees cast longer shadows (tilt)
                        shadowOffsetXAdjusted = shadowOffsetX * 2.0f;
                        shadowOffsetZAdjusted = shadowOffsetZ * 2.0f;
                    } else {
                        // Blocks: small shadow one block below, with the base sun offset
                        radius = 0.6f * blockSizeMultiplier;
                        shadowY = (float) Math.floor(source.y) - 0.98f;
                        shadowOffsetXAdjusted = shadowOffsetX;
                        shadowOffsetZAdjusted = shadowOffsetZ;
                    }

                    // Shadow position with offset
                    float shadowX = source.x + shadowOffsetXAdjusted;
                    float shadowZ = source.z + shadowOffsetZAdjusted;
                    float relX = (float) (shadowX - camPos.x);
                    float relY = (float) (shadowY - camPos.y);
                    float relZ = (float) (shadowZ - camPos.z);

                    // Add terrain-conforming blob shadow (follows slopes)
                    addTerrainConformingShadow(buffer, viewMatrix, relX, relY, relZ, radius, alpha,
                            mc.level, shadowX, shadowY, shadowZ);

                    // Add terrain-conforming trunk shadow for trees
                    if (source.isTree && trunkWidth > 0.1f) {
                        // The trunk uses half the base sun offset, not the doubled tree offset, so
                        // it stays nearer the source than the crown blob.
                        float trunkRelX = (float) ((source.x + shadowOffsetX * 0.5f) - camPos.x);
                        float trunkRelZ = (float) ((source.z + shadowOffsetZ * 0.5f) - camPos.z);
                        addTerrainConformingTrunkShadow(buffer, viewMatrix, trunkRelX, relY, trunkRelZ,
                                trunkWidth, alpha >> 1, mc.level,
                                source.x + shadowOffsetX * 0.5f, shadowY, source.z + shadowOffsetZ * 0.5f);
                    }

                    shadowCount++;

                    if (shadowCount > 800)
                        break; // Performance limit
                }

                if (shadowCount > 800)
                    break;
            }
        }

        // Render entity shadows (players and mobs)
        boolean entityShadows = ClientConfig.safe(ClientConfig.ENABLE_ENTITY_SHADOWS, true);
        if (entityShadows) {
            shadowCount += renderEntityShadows(buffer, viewMatrix, mc.level, camPos, shadowOffsetX, shadowOffsetZ, alpha,
                    maxDist2);
        }

        // Draw all shadows at once
        MeshData meshData = buffer.build();
        if (meshData != null) {
            BufferUploader.drawWithShader(meshData);
        }

        if (frameCount % 600 == 1) {
            LOGGER.info("[Shadows] Rendered {} shadows (blocks+entities), sunY={}, alpha={}, cached chunks={}",
                    shadowCount, String.format("%.2f", sunDir.y), alpha, CHUNK_SHADOW_CACHE.size());
        }

        // Restore GL state
        RenderSystem.depthMask(true);
        RenderSystem.enableCull();
        RenderSystem.disableBlend();
    }

    /**
     * Update the shadow cache for nearby chunks
     * PERFORMANCE: Optimized to reuse collections and limit block scanning
     */
    private static void updateShadowCache(Level level, Vec3 camPos, int maxDist) {
        long now = System.currentTimeMillis();

        // Calculate current camera chunk
        int camChunkX = ((int) Math.floor(camPos.x)) >> 4;
        int camChunkZ = ((int) Math.floor(camPos.z)) >> 4;

        // Only update if player moved chunks OR cache expired
        // This prevents constant re-scanning of chunks
        boolean playerMovedChunks = (camChunkX != lastCamChunkX) || (camChunkZ != lastCamChunkZ);
        boolean cacheExpired = (now - lastCacheClearTime) > CACHE_DURATION_MS;

        // The scan runs at most once per CACHE_DURATION_MS unless the camera crosses a chunk
        // border. Shadows of newly placed or broken blocks can lag by up to 2 seconds.
        if (!cacheExpired && !playerMovedChunks) {
            // Cache is still valid, no need to update
            return;
        }

        // Remove only chunks that are now outside the shadow radius
        int chunkRadius = (maxDist >> 4) + 1;
        CHUNK_SHADOW_CACHE.keySet().removeIf(key -> {
            // Mirrors chunkKey. The shift gives cx back, and the int cast of the low word restores
            // a negative cz (0xFFFFFFFF becomes -1).
            int cx = (int) (key >> 32);
            int cz = (int) (key & 0xFFFFFFFFL);
            return Math.abs(cx - camChunkX) > chunkRadius || Math.abs(cz - camChunkZ) > chunkRadius;
        });

        lastCacheClearTime = now;
        lastCamChunkX = camChunkX;
        lastCamChunkZ = camChunkZ;

        int minY = level.getMinBuildHeight();
        int maxY = level.getMaxBuildHeight();

        // PERFORMANCE: Scan chunks and add missing ones
        for (int cx = camChunkX - chunkRadius; cx <= camChunkX + chunkRadius; cx++) {
            for (int cz = camChunkZ - chunkRadius; cz <= camChunkZ + chunkRadius; cz++) {
                // Skip if already cached and the cache has not expired
                long chunkKey = chunkKey(cx, cz);
                // While the cache is still fresh, only chunks without an entry are scanned. Chunks
                // that yielded no sources never get an entry, so they are rescanned on every
                // update pass.
                if (!cacheExpired && CHUNK_SHADOW_CACHE.containsKey(chunkKey))
                    continue;
                // When the cache has expired, the old entry goes first. A chunk that now has no
                // sources, or is no longer loaded, then stops drawing its stale shadows.
                CHUNK_SHADOW_CACHE.remove(chunkKey);

                if (!level.hasChunk(cx, cz))
                    continue;

                LevelChunk chunk = level.getChunk(cx, cz);
                // Shared static scratch list. Its contents are only meaningful between this clear
                // and the copy below.
                REUSE_SOURCES_LIST.clear();

                int startX = cx << 4;
                int startZ = cz << 4;

                // PERFORMANCE: Use heightmap to only scan from surface level
                net.minecraft.world.level.levelgen.Heightmap heightmap = chunk
                        .getOrCreateHeightmapUnprimed(net.minecraft.world.level.levelgen.Heightmap.Types.WORLD_SURFACE);

                for (int x = 0; x < 16; x++) {
                    for (int z = 0; z < 16; z++) {
                        // Get surface height for this column
                        int surfaceY = heightmap.getFirstAvailable(x, z);

                        // Scan from 2 blocks below surface to 24 blocks above (covers tree crowns)
                        int scanStart = Math.max(minY, surfaceY - 2);
                        int scanEnd = Math.min(surfaceY + 24, maxY);

                        for (int y = scanStart; y < scanEnd; y++) {
                            REUSE_BLOCK_POS.set(startX + x, y, startZ + z);
                            net.minecraft.world.level.block.state.BlockState state = chunk
                                    .getBlockState(REUSE_BLOCK_POS);

                            if (state.isAir())
                                continue;

                            // Get block ID
                            net.minecraft.resources.ResourceLocation blockId = state
                                    .getBlockHolder().unwrapKey()
                                    .map(k -> k.location())
                                    .orElse(null);

                            if (blockId == null)
                                continue;

                            String blockIdStr = blockId.toString();
                            String blockPath = blockId.getPath();

                            // Check if this block casts shadows (trees always cast shadows)
                            boolean isTree = blockPath.contains("tree") || blockPath.contains("Tree") ||
                                    blockPath.contains("bush") || blockPath.contains("Bush");

                            if (SHADOW_CASTING_BLOCKS.contains(blockIdStr) || blockPath.contains("tree") || blockPath.contains("Tree") ||
                                    blockPath.contains("bush") || blockPath.contains("Bush")) {
                                // Each matching block at every scanned height adds its own source,
                                // so one tree made of several blocks draws several blobs. The
                                // lookup uses the path without namespace and matches by substring.
                                // HashMap order is unspecified, so a path containing two profile
                                // keys has no fixed winner.
                                TreeShadowData treeData = getTreeShadowData(blockPath);
                                REUSE_SOURCES_LIST.add(new ShadowSource(
                                        startX + x + 0.5f,
                                        y,
                                        startZ + z + 0.5f,
                                        isTree,
                                        treeData));
                            }
                        }
                    }
                }

                // Only cache if we found something
                if (!REUSE_SOURCES_LIST.isEmpty()) {
                    // The list is copied because REUSE_SOURCES_LIST is cleared for the next chunk.
                    // Storing it directly would make every cached entry share one list.
                    CHUNK_SHADOW_CACHE.put(chunkKey, new ArrayList<>(REUSE_SOURCES_LIST));
                }
            }
        }
    }

    /**
     * Render shadows for entities (players and mobs)
     * 
     * @return number of entity shadows rendered
     */
    private static int renderEntityShadows(BufferBuilder buffer, Matrix4f viewMatrix, Level level,
            Vec3 camPos, float shadowOffsetX, float shadowOffsetZ,
            int baseAlpha, double maxDist2) {
        int count = 0;
        // Smaller radius for more realistic shadows
        float entityShadowSize = 0.4f;

        // Get entities from nearby chunks
        AABB searchBox = new AABB(
                camPos.x - 48, camPos.y - 32, camPos.z - 48,
                camPos.x + 48, camPos.y + 32, camPos.z + 48);

        // A null excluded entity means the local player is included too.
        for (Entity entity : level.getEntities((Entity) null, searchBox)) {
            if (entity.isInvisible())
                continue;

            if (entity instanceof ItemEntity)
                continue;

            double dx = entity.getX() - camPos.x;
            double dy = entity.getY() - camPos.y;
            double dz = entity.getZ() - camPos.z;
            double distSq = dx * dx + dy * dy + dz * dz;
            if (distSq > maxDist2)
                continue;

            // Determine shadow parameters based on entity type
            float radius;
            int alpha = baseAlpha;

            if (entity instanceof Player) {
                radius = 0.35f; // Player shadow radius (smaller for realism)
                alpha = (int) (baseAlpha * 0.9f);
            } else if (entity instanceof LivingEntity) {
                LivingEntity living = (LivingEntity) entity;
                // Scale shadow based on entity size
                float entityWidth = living.getBbWidth();
                // Half the width plus 0.2, capped at 1.5. Width 0.6 gives 0.5, and the cap applies
                // from width 2.6.
                radius = Math.min(1.5f, entityWidth * 0.5f + 0.2f); // Cap at 1.5 for large mobs
                alpha = (int) (baseAlpha * 0.8f);
            } else {
                // Non-living entities get no shadow
                continue;
            }

            // Calculate ground Y position
            float groundY = findGroundY(level, entity);
            float shadowY = groundY + 0.02f;

            // Apply sun offset
            float shadowX = (float) (entity.getX() + shadowOffsetX * 0.5f);
            float shadowZ = (float) (entity.getZ() + shadowOffsetZ * 0.5f);

            float relX = (float) (shadowX - camPos.x);
            float relY = (float) (shadowY - camPos.y);
            float relZ = (float) (shadowZ - camPos.z);

            // Fade shadow if entity is far above ground
            float heightAboveGround = (float) (entity.getY() - groundY);
            // Height 3 gives fade 0.7 and radius x1.15. The 0.2 floor is reached at height 8.
            if (heightAboveGround > 0.5f) {
                float fadeFactor = Math.max(0.2f, 1.0f - heightAboveGround * 0.1f);
                alpha = (int) (alpha * fadeFactor);
                radius *= (1.0f + heightAboveGround * 0.05f); // Shadow spreads when elevated
            }

            if (alpha > 5) {
                // Use simpler disc shadow for entities (less overhead)
                addBlobShadow(buffer, viewMatrix, relX, relY, relZ, radius, alpha);
                count++;
            }

            // Limit entity shadows for performance
            if (count > 100)
                break;
        }

        return count;
    }

    /**
     * Find the Y position of the ground below an entity
     */
    private static float findGroundY(Level level, Entity entity) {
        net.minecraft.core.BlockPos.MutableBlockPos mpos = new net.minecraft.core.BlockPos.MutableBlockPos(
                (int) Math.floor(entity.getX()),
                (int) Math.floor(entity.getY()) - 1,
                (int) Math.floor(entity.getZ()));

        // Starts one block under the entity's feet and looks down up to 16 blocks. Only full
        // render shapes count here, unlike sampleGroundY, which also accepts sturdy tops.
        for (int i = 0; i < 16; i++) {
            net.minecraft.world.level.block.state.BlockState state = level.getBlockState(mpos);
            if (!state.isAir() && state.isSolidRender(level, mpos)) {
                return mpos.getY() + 1.0f;
            }
            mpos.setY(mpos.getY() - 1);
            if (mpos.getY() < level.getMinBuildHeight()) {
                break;
            }
        }

        return (float) entity.getY();
    }

    /**
     * Compute a unique key for a chunk position
     */
    private static long chunkKey(int cx, int cz) {
        // Packs cx into the high 32 bits and cz into the low 32. The mask keeps a negative cz from
        // sign-extending over cx. For example, cx=1, cz=-1 gives 0x00000001_FFFFFFFF. The decode
        // in updateShadowCache depends on this exact layout.
        return ((long) cx << 32) | (cz & 0xFFFFFFFFL);
    }

    /**
     * Add a simple flat circular blob shadow (disc)
     * Uses the pre-computed triangles for the circle
     */
    private static void addBlobShadow(BufferBuilder buffer, Matrix4f viewMatrix, float cx, float cy, float cz,
            float radius, int alpha) {
        // No terrain conforming
        addTerrainConformingShadow(buffer, viewMatrix, cx, cy, cz, radius, alpha, null, 0, 0, 0);
    }
    
    /**
     * Add a terrain-conforming blob shadow that follows ground slopes
     * Uses actual ground heights at vertex positions instead of flat Y level
     * PERFORMANCE: Samples the center only once per shadow
     */
    private static void addTerrainConformingShadow(BufferBuilder buffer, Matrix4f viewMatrix, 
            float cx, float cy, float cz, float radius, int alpha,
            Level level, double worldCx, double worldCy, double worldCz) {
        // Center alpha at 120% strength for fade-out effect toward edges
        int centerAlpha = Math.min(255, (int) (alpha * 1.2f)); 
        int edgeAlpha = alpha / 3; // Fade to 33% at edges (smooth gradient)

        // Center Y - sample once
        float centerY = cy;
        if (level != null) {
            // Converts the absolute ground height to camera-relative. worldCy is the absolute
            // height of the plane cy is relative to. For example, ground 63, worldCy 64.02, cy
            // -5.98 gives 63.02-64.02-5.98 = -6.98.
            centerY = sampleGroundY(level, worldCx, worldCy, worldCz) + 0.02f - (float)worldCy + cy;
        }

        for (int i = 0; i < BLOB_SEGMENTS; i++) {
            int idx = i * 3;

            // Center vertex - use sampled center Y
            float x0 = cx + BLOB_VERTS_X[idx] * radius;
            float z0 = cz + BLOB_VERTS_Z[idx] * radius;
            
            // Calculate outer vertex Y positions using ground detection
            float y1, y2;
            
            if (level != null) {
                // Sample ground at outer vertices for terrain-conforming shadow
                float v1OffsetX = BLOB_VERTS_X[idx + 1] * radius;
                float v1OffsetZ = BLOB_VERTS_Z[idx + 1] * radius;
                float v2OffsetX = BLOB_VERTS_X[idx + 2] * radius;
                float v2OffsetZ = BLOB_VERTS_Z[idx + 2] * radius;
                
                // Sample ground height at each vertex position
                float groundY1 = sampleGroundY(level, worldCx + v1OffsetX, worldCy, worldCz + v1OffsetZ);
                float groundY2 = sampleGroundY(level, worldCx + v2OffsetX, worldCy, worldCz + v2OffsetZ);
                
                // Convert to relative Y
                y1 = groundY1 + 0.02f - (float)worldCy + cy;
                y2 = groundY2 + 0.02f - (float)worldCy + cy;
            } else {
                y1 = cy;
                y2 = cy;
            }

            // Add triangle: center (alpha 1.2) -> v1 -> v2 (alpha 1/3 each)
            buffer.addVertex(viewMatrix, x0, centerY, z0).setColor(0, 0, 0, centerAlpha);
            buffer.addVertex(viewMatrix, cx + BLOB_VERTS_X[idx + 1] * radius, y1, cz + BLOB_VERTS_Z[idx + 1] * radius)
                    .setColor(0, 0, 0, edgeAlpha);
            buffer.addVertex(viewMatrix, cx + BLOB_VERTS_X[idx + 2] * radius, y2, cz + BLOB_VERTS_Z[idx + 2] * radius)
                    .setColor(0, 0, 0, edgeAlpha);
        }
    }
    
    /**
     * Sample ground height at a world position
     * Returns the Y coordinate of the top of the first solid block below
     */
    private static float sampleGroundY(Level level, double worldX, double worldY, double worldZ) {
        int bx = (int) Math.floor(worldX);
        int by = (int) Math.floor(worldY);
        int bz = (int) Math.floor(worldZ);
        
        // Search downward up to 8 blocks
        for (int y = 0; y >= -8; y--) {
            BlockPos pos = new BlockPos(bx, by + y, bz);
            BlockState state = level.getBlockState(pos);
            
            if (!state.isAir()) {
                net.minecraft.world.level.material.FluidState fluid = state.getFluidState();
                if (fluid.isEmpty() && (state.isSolidRender(level, pos) || 
                                    state.isFaceSturdy(level, pos, Direction.UP))) {
                    // Return the Y of the TOP of this block (where thing sits on it)
                    return (float) (pos.getY() + 1.0f);
                }
            }
        }

        // With no ground found, the vertex stays at the shadow's own height plus the 0.02 the
        // callers add.
        return (float) worldY; // Fallback
    }

    // PERFORMANCE: Pre-computed shadow direction (cached when sun position changes)
    private static float cachedSunDirX = 0, cachedSunDirZ = 1;
    private static float cachedPerpX = 1, cachedPerpZ = 0;

    /**
     * Update cached sun direction vectors (called once per rendered frame)
     */
    private static void updateCachedSunDirection(Vector3f sunDir) {
        // Only update if the sun has a usable horizontal direction
        float dirX = -sunDir.x;
        float dirZ = -sunDir.z;
        // Squared horizontal length. Below 0.0001, that is a horizontal length under 0.01 with the
        // sun nearly overhead, the previous direction is kept, starting at +Z.
        float len = dirX * dirX + dirZ * dirZ;

        if (len > 0.0001f) {
            float invLen = 1.0f / (float) Math.sqrt(len);
            cachedSunDirX = dirX * invLen;
            cachedSunDirZ = dirZ * invLen;
            // Pre-compute perpendicular direction
            cachedPerpX = -cachedSunDirZ;
            cachedPerpZ = cachedSunDirX;
        }
    }

    /**
     * Add elongated triangle for trunk shadow
     * PERFORMANCE: Uses cached sun direction
     */
    private static void addTrunkShadow(BufferBuilder buffer, Matrix4f viewMatrix, float cx, float cy, float cz,
            float width, int alpha) {
        // No terrain conforming
        addTerrainConformingTrunkShadow(buffer, viewMatrix, cx, cy, cz, width, alpha, null, 0, 0, 0);
    }
    
    /**
     * Add elongated trunk shadow that follows terrain
     */
    private static void addTerrainConformingTrunkShadow(BufferBuilder buffer, Matrix4f viewMatrix, 
            float cx, float cy, float cz, float width, int alpha,
            Level level, double worldCx, double worldCy, double worldCz) {
        // The base is `width` across, centred on the trunk, with the tip 2*width along the shadow
        // direction. Width 0.3 puts the tip 0.6 away.
        float length = width * 2f;

        // Use cached direction vectors - no sqrt needed
        float halfWidth = width * 0.5f;
        float px = cachedPerpX * halfWidth;
        float pz = cachedPerpZ * halfWidth;
        float dx = cachedSunDirX * length;
        float dz = cachedSunDirZ * length;

        // Higher alpha at start of shadow with fade toward tip
        int startAlpha = Math.min(200, (int) (alpha * 0.8f));
        int endAlpha = alpha >> 2; // Fade to 25%
        
        // Sample ground at trunk vertices for terrain-conforming shadow
        float y1 = cy, y2 = cy, y3 = cy;
        
        if (level != null) {
            float groundY1 = sampleGroundY(level, worldCx - px, worldCy, worldCz - pz) + 0.02f - (float)worldCy + cy;
            float groundY2 = sampleGroundY(level, worldCx + px, worldCy, worldCz + pz) + 0.02f - (float)worldCy + cy;
            float groundY3 = sampleGroundY(level, worldCx + dx, worldCy, worldCz + dz) + 0.02f - (float)worldCy + cy;
            y1 = groundY1;
            y2 = groundY2;
            y3 = groundY3;
        }

        buffer.addVertex(viewMatrix, cx - px, y1, cz - pz).setColor(0, 0, 0, startAlpha);
        buffer.addVertex(viewMatrix, cx + px, y2, cz + pz).setColor(0, 0, 0, startAlpha);
        buffer.addVertex(viewMatrix, cx + dx, y3, cz + dz).setColor(0, 0, 0, endAlpha);
    }
}
