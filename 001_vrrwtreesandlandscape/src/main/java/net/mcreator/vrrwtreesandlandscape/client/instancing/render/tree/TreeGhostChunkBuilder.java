/*
 * Turns the trees listed in a chunk bucket into render data for three uses: 16-float impostor
 * instance records per tree, a deduplicated atlas-mapped copy of an OBJ tree mesh, and Bezier
 * branch geometry drawn as six-sided cylinders plus crossed leaf quads. buildImpostorQuads makes
 * one chunk's records with X/Z relative to the chunk origin. buildImpostorBatch later joins
 * several chunks' records, moves X/Z onto a batch origin and packs a page slot with the light
 * level into the last float. Model bounding boxes are computed once per tree type and kept in
 * concurrent caches that both impostor sizing and silhouette profiles read. Bezier geometry reads
 * block-atlas UVs cached by prepareBezierTextureUvs, so that call must succeed first, and the
 * returned mesh objects own native buffers that the caller must close.
 */
package net.mcreator.vrrwtreesandlandscape.client.instancing.render.tree;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexFormat;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.function.BooleanSupplier;

import net.mcreator.vrrwtreesandlandscape.client.instancing.render.ObjMesh;
import net.mcreator.vrrwtreesandlandscape.world.tree.TreeInstanceTransform;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.level.LightLayer;

import org.joml.Vector3f;

/**
 * Holds only static members; the private constructor blocks instances.
 */
public final class TreeGhostChunkBuilder {
    /**
     * Number of sides on each branch cylinder; each side is one quad, so a segment emits 6 × 4 =
     * 24 bark vertices.
     */
    private static final int CYLINDER_SEGMENTS = 6;
    /**
     * Both tables hold CYLINDER_SEGMENTS + 1 entries so the last side can read index i + 1 and
     * land on angle 2π, closing the ring without a modulo.
     */
    private static final float[] COS_TABLE = new float[CYLINDER_SEGMENTS + 1];
    private static final float[] SIN_TABLE = new float[CYLINDER_SEGMENTS + 1];
    /**
     * Sentinel cached for types whose bounds can't be computed; ConcurrentHashMap.computeIfAbsent
     * stores nothing when the function returns null, so a null result would be recomputed on every
     * lookup. Callers compare by identity and turn it back into null.
     */
    private static final TreeBounds INVALID_BOUNDS = new TreeBounds(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F);
    /**
     * Keyed by the resolved OBJ mesh key, so variants that resolve to the same mesh share one
     * entry.
     */
    private static final ConcurrentMap<String, TreeBounds> OBJ_IMPOSTOR_BOUNDS = new ConcurrentHashMap<>();
    /**
     * Keyed by lowercased wood type plus "_" plus variant id, e.g. "birch_3".
     */
    private static final ConcurrentMap<String, TreeBounds> BEZIER_IMPOSTOR_BOUNDS = new ConcurrentHashMap<>();
    /**
     * prepareBezierTextureUvs treats the cache as complete only when it holds an entry for each of
     * these names; a Bezier tree whose wood type is not listed never finds UVs and is skipped by
     * buildBezierGeometry.
     */
    private static final String[] BEZIER_TEXTURE_TYPES = {
            "oak", "birch", "spruce", "jungle", "dark_oak", "acacia", "cherry", "mangrove"
    };
    /**
     * Replaced as a whole immutable map rather than changed in place, and volatile, so a reader on
     * another thread sees either the old map or the new one, never a half-filled one.
     */
    private static volatile Map<String, BezierTextureUvs> BEZIER_TEXTURE_UVS = Map.of();
    /**
     * Record layout: 0 X, 1 centre Y, 2 Z, 3 height scale, 4–7 view 0 u0/v0/scaleU/scaleV, 8–11
     * the same for view 2, 12 and 13 half widths for views 0 and 2, 14 packed yaw and wind, 15
     * block light in chunk data or page slot plus light × 64 in batch data.
     */
    public static final int IMPOSTOR_INSTANCE_FLOATS = 16;
    /**
     * ImpostorChunkData.vertexCount multiplies the instance count by this, e.g. 30 trees give 120
     * vertices.
     */
    private static final int IMPOSTOR_GPU_VERTICES_PER_INSTANCE = 4;
    /**
     * Index of the last float, which buildImpostorBatch rewrites with the slot and light packing.
     */
    private static final int IMPOSTOR_PAGE_SLOT_FLOAT = 15;

    static {
        // The angle step is 2π / 6, i.e. 60°; i = 1 gives cos 0.5 and sin about 0.866.
        for (int i = 0; i <= CYLINDER_SEGMENTS; i++) {
            double angle = (double)i * Math.PI * 2.0 / (double)CYLINDER_SEGMENTS;
            COS_TABLE[i] = (float)Math.cos(angle);
            SIN_TABLE[i] = (float)Math.sin(angle);
        }
    }

    private TreeGhostChunkBuilder() {}

    /**
     * Axis-aligned box in unscaled model units: centre X/Z, vertical range and half extents;
     * callers multiply by the tree scale.
     */
    private record TreeBounds(float centerX, float centerZ, float minY, float maxY, float halfExtentX, float halfExtentZ) {
        float height() {
            // Clamped to at least 0.01 so a flat box still yields a positive height.
            return Math.max(0.01f, this.maxY - this.minY);
        }

        /**
         * Length of the box's space diagonal; e.g. half extents 2 and 1.5 with height 12 give
         * sqrt(16 + 144 + 9) = 13.
         */
        float diagonal() {
            float width = this.halfExtentX * 2.0f;
            float depth = this.halfExtentZ * 2.0f;
            float height = this.height();
            return (float) Math.sqrt(width * width + height * height + depth * depth);
        }
    }

    /**
     * Box of a tree in world units, already multiplied by its scale: centre offsets from the base,
     * bottom offset, height and half extents.
     */
    public record TreeSilhouetteProfile(float centerOffsetX, float centerOffsetZ, float bottomOffset, float height, float halfExtentX, float halfExtentZ) {}

    /**
     * Block-atlas UV rectangles of one wood type's bark and leaf sprites; when no leaf sprite
     * resolved, the leaf fields are zero and hasLeaf is false.
     */
    private record BezierTextureUvs(float barkU0, float barkU1, float barkV0, float barkV1,
                                    float leafU0, float leafU1, float leafV0, float leafV1, boolean hasLeaf) {}

    /**
     * Vertices use 5 floats each (x, y, z, atlas u, atlas v); indices list all bark triangles
     * first, then all leaf triangles, and the two counts mark the split.
     */
    public record SharedObjMeshData(float[] vertices, int[] indices, int barkIndexCount, int leafIndexCount) {}

    /**
     * Pairs a finished MeshData with the ByteBufferBuilder that backs it so one close releases
     * both; after close, mesh() returns null.
     */
    public static final class OwnedMeshData implements AutoCloseable {
        private MeshData mesh;
        private ByteBufferBuilder backing;

        private OwnedMeshData(MeshData mesh, ByteBufferBuilder backing) {
            this.mesh = mesh;
            this.backing = backing;
        }

        public MeshData mesh() {
            return this.mesh;
        }

        @Override
        public synchronized void close() {
            MeshData ownedMesh = this.mesh;
            ByteBufferBuilder ownedBacking = this.backing;
            this.mesh = null;
            this.backing = null;
            try {
                // The finally block makes sure the backing buffer is closed even if closing the
                // mesh throws.
                if (ownedMesh != null) ownedMesh.close();
            } finally {
                if (ownedBacking != null) ownedBacking.close();
            }
        }
    }

    /**
     * Returns null when the tree atlas is not built, the mesh or its raw arrays are missing, or it
     * has no materials. Source vertices use 9 floats each with the material index in float 8. Each
     * triangle takes the material of its first corner, its UVs are moved into that material's
     * atlas region, and vertices are deduplicated per material. Triangles whose material has no
     * atlas region or whose corners point outside the vertex array are dropped.
     */
    public static SharedObjMeshData buildSharedObjMesh(ObjMesh mesh) {
        if (!TreeTextureAtlas.isBuilt() || mesh == null || mesh.rawVertices == null || mesh.rawIndices == null) return null;
        float[] sourceVertices = mesh.rawVertices;
        int[] sourceIndices = mesh.rawIndices;
        TreeTextureAtlas.AtlasRegion[] materialRegions = resolveMaterialRegions(mesh);
        if (materialRegions.length == 0) return null;
        boolean[] leafMaterials = new boolean[materialRegions.length];
        for (int materialIndex = 0; materialIndex < leafMaterials.length; materialIndex++) {
            leafMaterials[materialIndex] = isLeafMaterial(mesh, materialIndex);
        }

        // Sized for the worst case, where every corner produces a new vertex; the array is trimmed
        // to vertexCount * 5 at the end.
        float[] remappedVertices = new float[sourceIndices.length * 5];
        int[] barkIndices = new int[sourceIndices.length];
        int[] leafIndices = new int[sourceIndices.length];
        // Maps material-and-source-vertex keys to output vertex numbers; the default return of -1
        // marks a key not yet seen.
        Long2IntOpenHashMap vertexRemap = new Long2IntOpenHashMap(Math.max(16, mesh.vertexCount * 2));
        vertexRemap.defaultReturnValue(-1);
        int vertexCount = 0;
        int barkIndexCount = 0;
        int leafIndexCount = 0;
        // Steps one triangle at a time; one or two trailing indices that do not form a full
        // triangle are ignored.
        for (int i = 0; i + 2 < sourceIndices.length; i += 3) {
            int firstSourceVertex = sourceIndices[i];
            int firstOffset = firstSourceVertex * 9;
            // Offset + 8 is the material float, so the first corner must have all 9 floats
            // present; negative indices give negative offsets and are skipped too.
            if (firstOffset < 0 || firstOffset + 8 >= sourceVertices.length) continue;
            int materialIndex = (int)sourceVertices[firstOffset + 8];
            if (materialIndex < 0 || materialIndex >= materialRegions.length) continue;
            TreeTextureAtlas.AtlasRegion region = materialRegions[materialIndex];
            if (region == null) continue;

            // All three corners are checked before any is emitted, so a bad triangle never leaves
            // one or two orphan indices in the output lists.
            boolean validTriangle = true;
            for (int corner = 0; corner < 3; corner++) {
                int sourceVertex = sourceIndices[i + corner];
                int sourceOffset = sourceVertex * 9;
                if (sourceOffset < 0 || sourceOffset + 8 >= sourceVertices.length) {
                    validTriangle = false;
                    break;
                }
            }
            if (!validTriangle) continue;

            boolean leafTriangle = leafMaterials[materialIndex];

            for (int corner = 0; corner < 3; corner++) {
                int sourceVertex = sourceIndices[i + corner];
                int sourceOffset = sourceVertex * 9;
                // Material index in the high 32 bits, vertex index in the low 32, e.g. material 2
                // and vertex 7 give key (2 << 32) ^ 7. A vertex shared by triangles of two
                // materials becomes two output vertices, because each needs UVs in a different
                // atlas region.
                long remapKey = ((long)materialIndex << 32) ^ ((long)sourceVertex & 0xFFFFFFFFL);
                int targetVertex = vertexRemap.get(remapKey);
                if (targetVertex < 0) {
                    targetVertex = vertexCount++;
                    vertexRemap.put(remapKey, targetVertex);
                    int targetOffset = targetVertex * 5;
                    remappedVertices[targetOffset] = sourceVertices[sourceOffset];
                    remappedVertices[targetOffset + 1] = sourceVertices[sourceOffset + 1];
                    remappedVertices[targetOffset + 2] = sourceVertices[sourceOffset + 2];
                    // Source UVs are scaled into the region; e.g. u0 0.25, scaleU 0.125 and source
                    // u 0.5 give 0.25 + 0.0625 = 0.3125.
                    remappedVertices[targetOffset + 3] = region.u0() + sourceVertices[sourceOffset + 3] * region.scaleU();
                    remappedVertices[targetOffset + 4] = region.v0() + sourceVertices[sourceOffset + 4] * region.scaleV();
                }
                // Corners go to separate lists by the triangle's material, which later gives the
                // bark-then-leaf index order.
                if (leafTriangle) {
                    leafIndices[leafIndexCount++] = targetVertex;
                } else {
                    barkIndices[barkIndexCount++] = targetVertex;
                }
            }
        }

        int indexCount = barkIndexCount + leafIndexCount;
        // Null when every triangle was dropped.
        if (vertexCount == 0 || indexCount == 0) return null;

        int[] remappedIndices = new int[indexCount];
        // Bark indices first, then leaf indices, so indices [0, barkIndexCount) are bark and the
        // rest are leaf.
        System.arraycopy(barkIndices, 0, remappedIndices, 0, barkIndexCount);
        System.arraycopy(leafIndices, 0, remappedIndices, barkIndexCount, leafIndexCount);
        return new SharedObjMeshData(Arrays.copyOf(remappedVertices, vertexCount * 5), remappedIndices,
                barkIndexCount, leafIndexCount);
    }

    /**
     * A material counts as foliage when its lowercased name, or failing that its texture path,
     * contains a foliage word; a null name, or a name with no mapped texture, counts as bark.
     */
    private static boolean isLeafMaterial(ObjMesh mesh, int materialIndex) {
        String materialName = mesh.materialNames.get(materialIndex);
        if (materialName == null) return false;
        String material = materialName.toLowerCase(Locale.ROOT);
        // The name is tested first, so a foliage word in the name wins whatever the texture is.
        if (containsFoliageToken(material)) return true;
        ResourceLocation texture = mesh.materialTextures.get(materialName);
        if (texture == null) return false;
        String path = texture.getPath().toLowerCase(Locale.ROOT);
        return containsFoliageToken(path);
    }

    /**
     * Plain substring tests, so a name such as "oak_leaf_01" or a path ending in "pine_needles"
     * matches.
     */
    private static boolean containsFoliageToken(String value) {
        return value.contains("leaf") || value.contains("leaves") || value.contains("foliage")
                || value.contains("canopy") || value.contains("needle") || value.contains("frond");
    }

    /**
     * Returns one atlas region per material index, in materialNames order, so it lines up with the
     * material index stored in each vertex. Entries stay null where no texture is mapped, and an
     * empty array means no materials.
     */
    private static TreeTextureAtlas.AtlasRegion[] resolveMaterialRegions(ObjMesh mesh) {
        if (mesh.materialNames == null || mesh.materialNames.isEmpty()) {
            return new TreeTextureAtlas.AtlasRegion[0];
        }
        TreeTextureAtlas.AtlasRegion[] regions = new TreeTextureAtlas.AtlasRegion[mesh.materialNames.size()];
        for (int i = 0; i < mesh.materialNames.size(); i++) {
            ResourceLocation texture = mesh.materialTextures.get(mesh.materialNames.get(i));
            if (texture != null) {
                regions[i] = TreeTextureAtlas.getRegion(texture);
            }
        }
        return regions;
    }

    /**
     * Instances follow the 16-float layout with X/Z relative to the chunk origin; the min/max box
     * uses the same chunk-relative X/Z with absolute Y and includes each tree's half width plus a
     * wind margin.
     */
    public record ImpostorChunkData(float[] instances, int instanceCount, float minX, float minY, float minZ,
                                    float maxX, float maxY, float maxZ) {
        public int vertexCount() {
            return this.instanceCount * IMPOSTOR_GPU_VERTICES_PER_INSTANCE;
        }
    }

    /**
     * chunkOriginX/Z are the world coordinates that the chunk's X/Z were made relative to;
     * buildImpostorBatch uses them to shift records and to pick a page slot.
     */
    public record ImpostorBatchSource(double chunkOriginX, double chunkOriginZ, ImpostorChunkData data) {}

    /**
     * Same 16-float layout, but X/Z are relative to the batch origin and float 15 holds slot +
     * light × 64.
     */
    public record ImpostorBatchData(float[] instances, int instanceCount) {}

    /**
     * Convenience overload that never cancels.
     */
    public static ImpostorChunkData buildImpostorQuads(ChunkSpatialIndex.ChunkTreeBucket bucket) {
        return buildImpostorQuads(bucket, () -> false);
    }

    /**
     * Returns null for an empty bucket, when cancelled between trees, or when no tree produced a
     * record. Each tree needs render data and both atlas views 0 and 2. The quad is then sized
     * from cached model bounds or a per-type height estimate, its centre is placed relative to the
     * chunk, and the chunk bounding box grows to cover it.
     */
    public static ImpostorChunkData buildImpostorQuads(ChunkSpatialIndex.ChunkTreeBucket bucket, BooleanSupplier cancelled) {
        if (bucket.treePositions.isEmpty()) {
            return null;
        }

        // Copied to an array first so the loop runs over a fixed snapshot of the bucket's
        // positions.
        BlockPos[] positions = bucket.treePositions.toArray(new BlockPos[0]);
        // Worst-case size; trees skipped below leave the tail unused until the trim at the end.
        float[] instances = new float[positions.length * IMPOSTOR_INSTANCE_FLOATS];
        int cursor = 0;
        float minX = Float.POSITIVE_INFINITY;
        float minY = Float.POSITIVE_INFINITY;
        float minZ = Float.POSITIVE_INFINITY;
        float maxX = Float.NEGATIVE_INFINITY;
        float maxY = Float.NEGATIVE_INFINITY;
        float maxZ = Float.NEGATIVE_INFINITY;

        for (BlockPos pos : positions) {
            if (cancelled.getAsBoolean()) {
                return null;
            }
            // Positions without registered render data produce no record.
            TreePositionRegistry.TreeRenderData data = TreePositionRegistry.getTreeData(pos);
            if (data == null) continue;

            // Same "<lowercase wood type>_<variant>" key form as the Bezier bounds cache; objMode
            // selects the OBJ or the Bezier impostor regions.
            String typeVariantKey = data.woodType.toLowerCase() + "_" + data.variantId;
            boolean objMode = data.renderMode == TreePositionRegistry.TreeRenderMode.OBJ;
            ImpostorTextureAtlas.AtlasRegion view0 = ImpostorTextureAtlas.getRegion(typeVariantKey, 0, objMode);
            ImpostorTextureAtlas.AtlasRegion view2 = ImpostorTextureAtlas.getRegion(typeVariantKey, 2, objMode);
            // Both views are needed because the record carries UVs and half widths for each.
            if (view0 == null || view2 == null) continue;

            // May be null when the type's bounds could not be computed; that case falls back to an
            // estimated height below.
            TreeBounds bounds = objMode ? getObjImpostorBounds(data.woodType, data.variantId)
                    : getBezierImpostorBounds(data.woodType, data.variantId);
            float treeScale = Math.max(0.01f, data.scale);
            // OBJ trees are centred on the block (+0.5), while Bezier trees are placed from the
            // block corner, as buildBezierGeometry also does.
            float baseX = objMode ? pos.getX() + 0.5f : (float) pos.getX();
            float baseZ = objMode ? pos.getZ() + 0.5f : (float) pos.getZ();
            float centerOffsetX = bounds != null ? bounds.centerX * treeScale : 0.0f;
            float centerOffsetZ = bounds != null ? bounds.centerZ * treeScale : 0.0f;
            // Only OBJ trees get a position-derived yaw; Bezier records use yaw code 0, so their
            // centre offset is never rotated.
            int yawCode = objMode ? TreeInstanceTransform.yawCode(pos) : 0;
            if (objMode && (centerOffsetX != 0.0f || centerOffsetZ != 0.0f)) {
                // Rotate the bounds center by the tree's yaw.
                float yawCos = TreeInstanceTransform.yawCosine(yawCode);
                float yawSin = TreeInstanceTransform.yawSine(yawCode);
                // Standard 2D rotation in the XZ plane; with cos 0 and sin 1, an offset of (1, 0)
                // becomes (0, 1).
                float rotatedCenterX = centerOffsetX * yawCos - centerOffsetZ * yawSin;
                centerOffsetZ = centerOffsetX * yawSin + centerOffsetZ * yawCos;
                centerOffsetX = rotatedCenterX;
            }

            float frameWorldSpan;
            float centerY;
            if (bounds != null) {
                // OBJ frames take a factor of 1.3 on the diagonal and Bezier frames 1.2; the
                // result is the world span of the full impostor frame.
                float frameDiagonalScale = objMode ? 1.3f : 1.2f;
                frameWorldSpan = ImpostorProjection.frameWorldSpan(bounds.diagonal(), treeScale, frameDiagonalScale);
                // The vertical centre of the model box, scaled, is added to the base Y; e.g. minY
                // 0 and maxY 12 at scale 1 put the centre 6 blocks above pos.
                float modelCenterY = (bounds.minY + bounds.maxY) * 0.5f * treeScale;
                centerY = pos.getY() + modelCenterY;
            } else {
                // Fallback: the estimated height fills the taller of the two projections; e.g.
                // spruce at scale 1 is 10 high, and projection heights 0.8 and 0.5 give a frame
                // span of 10 / 0.8 = 12.5 with the centre 5 above pos.
                float estimatedHeight = estimateTreeHeight(data.woodType) * treeScale;
                // The 1/65536 floor keeps an empty projection from causing a division by zero.
                float largestProjectionHeight = Math.max(1.0f / 65536.0f,
                        Math.max(view0.projectionHeight(), view2.projectionHeight()));
                frameWorldSpan = estimatedHeight / largestProjectionHeight;
                centerY = pos.getY() + estimatedHeight * 0.5f;
            }
            // World-space size of the cropped part of each view; maxHeight is used only for the
            // bounding box.
            float height0 = ImpostorProjection.croppedWorldSpan(frameWorldSpan, view0.projectionHeight());
            float height2 = ImpostorProjection.croppedWorldSpan(frameWorldSpan, view2.projectionHeight());
            float maxHeight = Math.max(height0, height2);
            float halfWidth0 = ImpostorProjection.croppedWorldSpan(frameWorldSpan, view0.projectionWidth()) * 0.5f;
            float halfWidth2 = ImpostorProjection.croppedWorldSpan(frameWorldSpan, view2.projectionWidth()) * 0.5f;
            // Frame span times view 0's projection height, divided by its V scale, with the same
            // 1/65536 floor against zero.
            float heightScale = frameWorldSpan * view0.projectionHeight()
                    / Math.max(1.0f / 65536.0f, view0.scaleV());

            // Chunk-relative X/Z keep the floats small, so precision holds far from the world
            // origin.
            float cx = (float)(baseX + centerOffsetX - bucket.chunkOriginX);
            float cz = (float)(baseZ + centerOffsetZ - bucket.chunkOriginZ);
            // Yaw and wind codes both come from the position, so a tree gets the same values on
            // every rebuild.
            float packedYawWind = TreeInstanceTransform.packYawAndWind(yawCode, TreeInstanceTransform.windCode(pos));
            int offset = cursor;
            instances[cursor++] = cx;
            instances[cursor++] = centerY;
            instances[cursor++] = cz;
            instances[cursor++] = heightScale;
            instances[cursor++] = view0.u0();
            instances[cursor++] = view0.v0();
            instances[cursor++] = view0.scaleU();
            instances[cursor++] = view0.scaleV();
            instances[cursor++] = view2.u0();
            instances[cursor++] = view2.v0();
            instances[cursor++] = view2.scaleU();
            instances[cursor++] = view2.scaleV();
            instances[cursor++] = halfWidth0;
            instances[cursor++] = halfWidth2;
            instances[cursor++] = packedYawWind;
            // Last float holds the block light just above the tree base (0..15).
            int impostorTorch = 0;
            ClientLevel impostorLevel = Minecraft.getInstance().level;
            if (impostorLevel != null) {
                impostorTorch = Math.min(15, Math.max(0, impostorLevel.getBrightness(LightLayer.BLOCK, pos.above())));
            }
            instances[cursor++] = impostorTorch;

            float maxHalfWidth = Math.max(halfWidth0, halfWidth2);
            // Scales with height and is clamped to 0.06..0.45; e.g. maxHeight 10 gives 0.18, while
            // height 2 gives 0.036, which is raised to 0.06.
            float windMargin = Math.min(0.45f, Math.max(0.06f, maxHeight * 0.018f));
            // The larger of the two half widths, plus the wind margin, pads both X and Z around
            // the tree centre.
            minX = Math.min(minX, instances[offset] - maxHalfWidth - windMargin);
            maxX = Math.max(maxX, instances[offset] + maxHalfWidth + windMargin);
            minY = Math.min(minY, centerY - maxHeight * 0.5f);
            maxY = Math.max(maxY, centerY + maxHeight * 0.5f);
            minZ = Math.min(minZ, instances[offset + 2] - maxHalfWidth - windMargin);
            maxZ = Math.max(maxZ, instances[offset + 2] + maxHalfWidth + windMargin);
        }

        // Trees skipped along the way leave the array longer than needed, so it is trimmed to the
        // floats actually written.
        int instanceCount = cursor / IMPOSTOR_INSTANCE_FLOATS;
        if (instanceCount == 0) {
            return null;
        }
        if (cursor != instances.length) {
            instances = Arrays.copyOf(instances, cursor);
        }
        return new ImpostorChunkData(instances, instanceCount, minX, minY, minZ, maxX, maxY, maxZ);
    }

    /**
     * Returns null for no sources, no instances, or a total beyond the cap, and throws when fixed
     * page slots are requested with a side that is not 1, 2, 4 or 8. Copies every whole 16-float
     * record, shifts X/Z from chunk-relative to batch-relative and rewrites float 15 as slot +
     * light × 64. Without fixed slots the slot part is 0.
     */
    public static ImpostorBatchData buildImpostorBatch(List<ImpostorBatchSource> sources, int batchOriginX,
                                                       int batchOriginZ, boolean encodeFixedPageSlots,
                                                       int fixedPageSide) {
        if (sources == null || sources.isEmpty()) {
            return null;
        }
        // A power of two whose square is at most 64 leaves only 1, 2, 4 and 8, so the slot mask
        // works and every slot is below 64.
        if (encodeFixedPageSlots && (fixedPageSide <= 0 || (fixedPageSide & (fixedPageSide - 1)) != 0 || fixedPageSide * fixedPageSide > 64)) {
            throw new IllegalArgumentException("Fixed impostor page side must be a power of two with at most 64 slots");
        }
        long totalInstances = 0L;
        for (ImpostorBatchSource source : sources) {
            if (source == null || source.data() == null) {
                continue;
            }
            // Null sources and null data are skipped and negative counts count as zero, matching
            // the copy loop below.
            totalInstances += Math.max(0, source.data().instanceCount());
        }
        // Keeps totalInstances * IMPOSTOR_INSTANCE_FLOATS within int range.
        if (totalInstances <= 0L || totalInstances > 134217727L) {
            return null;
        }

        // Sized from the declared counts; if a source's array is shorter, fewer floats are copied
        // and the trim below removes the rest.
        float[] batched = new float[(int)totalInstances * IMPOSTOR_INSTANCE_FLOATS];
        int cursor = 0;
        // Batch origin in chunk units; Java int division truncates toward zero, as does the double
        // cast used for each source below.
        int pageChunkX = batchOriginX / 16;
        int pageChunkZ = batchOriginZ / 16;
        for (ImpostorBatchSource source : sources) {
            if (source == null || source.data() == null) {
                continue;
            }
            ImpostorChunkData data = source.data();
            float[] chunkInstances = data.instances();
            if (chunkInstances == null) {
                continue;
            }
            // Never read past the floats actually present in the source array.
            int sourceFloats = Math.min(chunkInstances.length, Math.max(0, data.instanceCount()) * IMPOSTOR_INSTANCE_FLOATS);
            // With side 4, a chunk offset of (3, -1) from the page chunk gives X slot 3 and Z slot
            // -1 & 3 = 3, so the slot is 3 | 3 × 4 = 15.
            int sourceChunkX = (int)(source.chunkOriginX() / 16.0);
            int sourceChunkZ = (int)(source.chunkOriginZ() / 16.0);
            // Slot index within the fixed page, wrapped by the page side.
            int slot = encodeFixedPageSlots
                    ? ((sourceChunkX - pageChunkX) & (fixedPageSide - 1))
                    | (((sourceChunkZ - pageChunkZ) & (fixedPageSide - 1)) * fixedPageSide)
                    : 0;
            // Shift from chunk-relative to batch-relative; e.g. chunk origin X 48 with batch
            // origin X 32 adds 16 to every record's X.
            float offsetX = (float)(source.chunkOriginX() - batchOriginX);
            float offsetZ = (float)(source.chunkOriginZ() - batchOriginZ);
            // Only complete records are copied; a partial record at the end of a source array is
            // ignored.
            for (int sourceOffset = 0; sourceOffset + IMPOSTOR_INSTANCE_FLOATS <= sourceFloats; sourceOffset += IMPOSTOR_INSTANCE_FLOATS) {
                System.arraycopy(chunkInstances, sourceOffset, batched, cursor, IMPOSTOR_INSTANCE_FLOATS);
                batched[cursor] += offsetX;
                batched[cursor + 2] += offsetZ;
                // Negative light is clamped to 0; e.g. slot 15 with light 12 stores 15 + 768 =
                // 783, so the slot is the remainder by 64 and the light is the quotient.
                float impostorTorch = Math.max(0.0f, chunkInstances[sourceOffset + IMPOSTOR_PAGE_SLOT_FLOAT]);
                batched[cursor + IMPOSTOR_PAGE_SLOT_FLOAT] = slot + impostorTorch * 64.0f;
                cursor += IMPOSTOR_INSTANCE_FLOATS;
            }
        }
        // Trimmed when sources held fewer whole records than their counts claimed.
        int instanceCount = cursor / IMPOSTOR_INSTANCE_FLOATS;
        if (instanceCount == 0) {
            return null;
        }
        if (cursor != batched.length) {
            batched = Arrays.copyOf(batched, cursor);
        }
        return new ImpostorBatchData(batched, instanceCount);
    }

    /**
     * Returns cached bounds, computing them on first use; null when the mesh is missing or
     * degenerate.
     */
    private static TreeBounds getObjImpostorBounds(String woodType, int variantId) {
        String resolvedMesh = ObjTreeMeshCache.resolveMeshKey(woodType, variantId);
        TreeBounds bounds = OBJ_IMPOSTOR_BOUNDS.computeIfAbsent(resolvedMesh,
                ignored -> computeObjImpostorBounds(woodType, variantId));
        return bounds == INVALID_BOUNDS ? null : bounds;
    }

    /**
     * Scans the positions of the raw OBJ vertices (9 floats each, xyz first) into an axis-aligned
     * box.
     */
    private static TreeBounds computeObjImpostorBounds(String woodType, int variantId) {
        ObjMesh mesh = ObjTreeMeshCache.getTreeMesh(woodType, variantId);
        if (mesh == null || mesh.rawVertices == null || mesh.rawVertices.length < 3) {
            return INVALID_BOUNDS;
        }
        float minX = Float.POSITIVE_INFINITY;
        float minY = Float.POSITIVE_INFINITY;
        float minZ = Float.POSITIVE_INFINITY;
        float maxX = Float.NEGATIVE_INFINITY;
        float maxY = Float.NEGATIVE_INFINITY;
        float maxZ = Float.NEGATIVE_INFINITY;
        // The offset + 2 test only needs the three position floats of the last vertex to be
        // present.
        for (int offset = 0; offset + 2 < mesh.rawVertices.length; offset += 9) {
            float x = mesh.rawVertices[offset];
            float y = mesh.rawVertices[offset + 1];
            float z = mesh.rawVertices[offset + 2];
            minX = Math.min(minX, x);
            maxX = Math.max(maxX, x);
            minY = Math.min(minY, y);
            maxY = Math.max(maxY, y);
            minZ = Math.min(minZ, z);
            maxZ = Math.max(maxZ, z);
        }
        // No vertex read (min still infinite) or zero height marks the type invalid; half extents
        // are floored at 0.01 so a flat model still gets a size.
        if (!Float.isFinite(minX) || maxY <= minY) {
            return INVALID_BOUNDS;
        }
        return new TreeBounds((minX + maxX) * 0.5f, (minZ + maxZ) * 0.5f, minY, maxY,
                Math.max(0.01f, (maxX - minX) * 0.5f), Math.max(0.01f, (maxZ - minZ) * 0.5f));
    }

    /**
     * Same caching and null-for-invalid rule as the OBJ version, with the key built from wood type
     * and variant.
     */
    private static TreeBounds getBezierImpostorBounds(String woodType, int variantId) {
        String key = woodType.toLowerCase() + "_" + variantId;
        TreeBounds bounds = BEZIER_IMPOSTOR_BOUNDS.computeIfAbsent(key,
                ignored -> computeBezierImpostorBounds(woodType, variantId));
        return bounds == INVALID_BOUNDS ? null : bounds;
    }

    /**
     * Builds the box from every branch segment and leaf plane of the variant; a null variant or no
     * block segments gives the invalid sentinel.
     */
    private static TreeBounds computeBezierImpostorBounds(String woodType, int variantId) {
        TreeVariantRegistry.TreeVariantData variant = TreeVariantRegistry.getVariantData(woodType, variantId);
        if (variant == null || variant.blockSegments.isEmpty()) {
            return INVALID_BOUNDS;
        }
        float minX = Float.POSITIVE_INFINITY;
        float minY = Float.POSITIVE_INFINITY;
        float minZ = Float.POSITIVE_INFINITY;
        float maxX = Float.NEGATIVE_INFINITY;
        float maxY = Float.NEGATIVE_INFINITY;
        float maxZ = Float.NEGATIVE_INFINITY;
        for (TreeVariantRegistry.BlockSegmentData block : variant.blockSegments) {
            for (BakedTreeMesh.SegmentData segment : block.segments) {
                // Same radius floors as addCylinderToBuffer (0.05 start, 0.02 end), so the box
                // covers the cylinders that are actually drawn. Padding each endpoint by its
                // radius on every axis encloses the ring however the segment is oriented.
                float startRadius = Math.max(segment.startRadius, 0.05f);
                float endRadius = Math.max(segment.endRadius, 0.02f);
                minX = Math.min(minX, Math.min(segment.startX - startRadius, segment.endX - endRadius));
                maxX = Math.max(maxX, Math.max(segment.startX + startRadius, segment.endX + endRadius));
                minY = Math.min(minY, Math.min(segment.startY - startRadius, segment.endY - endRadius));
                maxY = Math.max(maxY, Math.max(segment.startY + startRadius, segment.endY + endRadius));
                minZ = Math.min(minZ, Math.min(segment.startZ - startRadius, segment.endZ - endRadius));
                maxZ = Math.max(maxZ, Math.max(segment.startZ + startRadius, segment.endZ + endRadius));
            }
            // Matches addLeafToBuffer: size wide on X and Z around the plane centre, and one block
            // tall.
            if (block.leafPlane != null) {
                float half = block.leafPlane.size * 0.5f;
                minX = Math.min(minX, block.leafPlane.x - half);
                maxX = Math.max(maxX, block.leafPlane.x + half);
                minY = Math.min(minY, block.leafPlane.y - 0.5f);
                maxY = Math.max(maxY, block.leafPlane.y + 0.5f);
                minZ = Math.min(minZ, block.leafPlane.z - half);
                maxZ = Math.max(maxZ, block.leafPlane.z + half);
            }
        }
        if (!Float.isFinite(minX) || maxY <= minY) {
            return INVALID_BOUNDS;
        }
        return new TreeBounds((minX + maxX) * 0.5f, (minZ + maxZ) * 0.5f, minY, maxY,
                Math.max(0.01f, (maxX - minX) * 0.5f), Math.max(0.01f, (maxZ - minZ) * 0.5f));
    }

    /**
     * Null data gives null; otherwise delegates with the data's type, variant, mode and scale.
     */
    public static TreeSilhouetteProfile getTreeSilhouetteProfile(TreePositionRegistry.TreeRenderData data) {
        if (data == null) {
            return null;
        }
        return getTreeSilhouetteProfile(data.woodType, data.variantId, data.renderMode, data.scale);
    }

    /**
     * Returns the scaled box of the type or, when bounds are missing, an estimate centred on the
     * base; null when wood type or render mode is null.
     */
    public static TreeSilhouetteProfile getTreeSilhouetteProfile(String woodType, int variantId,
                                                                 TreePositionRegistry.TreeRenderMode renderMode,
                                                                 float requestedScale) {
        if (woodType == null || renderMode == null) {
            return null;
        }
        boolean objMode = renderMode == TreePositionRegistry.TreeRenderMode.OBJ;
        TreeBounds bounds = objMode ? getObjImpostorBounds(woodType, variantId)
                : getBezierImpostorBounds(woodType, variantId);
        float scale = Math.max(0.01f, requestedScale);
        // Fallback: half extents are 0.38 of the estimated height; e.g. birch at scale 1.5 is 12
        // high with half extents 4.56.
        if (bounds == null) {
            float estimatedHeight = estimateTreeHeight(woodType) * scale;
            float estimatedHalfExtent = estimatedHeight * 0.38f;
            return new TreeSilhouetteProfile(0.0f, 0.0f, 0.0f, estimatedHeight,
                    estimatedHalfExtent, estimatedHalfExtent);
        }
        // Every field is the model-space value times the clamped scale, so bottomOffset is nonzero
        // when the model does not start at y = 0.
        return new TreeSilhouetteProfile(bounds.centerX * scale, bounds.centerZ * scale,
                bounds.minY * scale, bounds.height() * scale,
                bounds.halfExtentX * scale, bounds.halfExtentZ * scale);
    }

    /**
     * Both bounds caches are emptied, invalid sentinels included, so the next lookup recomputes
     * from the current meshes and variants.
     */
    public static void clearImpostorBoundsCaches() {
        OBJ_IMPOSTOR_BOUNDS.clear();
        BEZIER_IMPOSTOR_BOUNDS.clear();
    }

    /**
     * Caches the block-atlas UVs of the bark and leaf sprites for each Bezier wood type.
     * Returns whether every type resolved a bark sprite.
     */
    public static boolean prepareBezierTextureUvs() {
        // Skips all work only when every listed type already has UVs; otherwise all types are
        // resolved again from scratch.
        if (BEZIER_TEXTURE_UVS.size() == BEZIER_TEXTURE_TYPES.length) {
            return true;
        }
        Map<String, BezierTextureUvs> prepared = new HashMap<>();
        for (String type : BEZIER_TEXTURE_TYPES) {
            TextureAtlasSprite bark = getSprite(getBarkTexture(type));
            // A type without a bark sprite gets no entry at all, so its trees are skipped by
            // buildBezierGeometry.
            if (bark == null) {
                continue;
            }
            TextureAtlasSprite leaf = getSprite(getLeafTexture(type));
            prepared.put(type, new BezierTextureUvs(bark.getU0(), bark.getU1(), bark.getV0(), bark.getV1(),
                    leaf != null ? leaf.getU0() : 0.0f, leaf != null ? leaf.getU1() : 0.0f,
                    leaf != null ? leaf.getV0() : 0.0f, leaf != null ? leaf.getV1() : 0.0f,
                    leaf != null));
        }
        // Published even when incomplete, so resolved types can already render; the return value
        // reports whether the set is complete.
        BEZIER_TEXTURE_UVS = Map.copyOf(prepared);
        return prepared.size() == BEZIER_TEXTURE_TYPES.length;
    }

    /**
     * After this, buildBezierGeometry skips every tree until prepareBezierTextureUvs runs again.
     */
    public static void clearBezierTextureUvs() {
        BEZIER_TEXTURE_UVS = Map.of();
    }

    /**
     * Holds the bark and leaf meshes of one chunk; either may be null when its builder produced
     * nothing.
     */
    public static final class BezierGeometryPair implements AutoCloseable {
        private final OwnedMeshData bark;
        private final OwnedMeshData leaves;

        private BezierGeometryPair(OwnedMeshData bark, OwnedMeshData leaves) {
            this.bark = bark;
            this.leaves = leaves;
        }

        public MeshData barkMesh() {
            return this.bark != null ? this.bark.mesh() : null;
        }

        public MeshData leafMesh() {
            return this.leaves != null ? this.leaves.mesh() : null;
        }

        @Override
        public void close() {
            // The finally block closes the leaf mesh even when closing the bark mesh throws.
            try {
                if (this.bark != null) this.bark.close();
            } finally {
                if (this.leaves != null) this.leaves.close();
            }
        }
    }

    /**
     * Convenience overload that never cancels.
     */
    public static BezierGeometryPair buildBezierGeometry(ChunkSpatialIndex.ChunkTreeBucket bucket) {
        return buildBezierGeometry(bucket, () -> false);
    }

    /**
     * Returns null for an empty bucket, on cancellation, when no tree had both variant data and
     * cached UVs, or when both builders stay empty. Until the pair is returned, every buffer or
     * mesh is held in a local that the finally block closes. Each local is set to null once
     * ownership moves on, so nothing is closed twice or left open.
     */
    public static BezierGeometryPair buildBezierGeometry(ChunkSpatialIndex.ChunkTreeBucket bucket, BooleanSupplier cancelled) {
        if (bucket.treePositions.isEmpty()) return null;

        int treeEstimate = bucket.treePositions.size();
        ByteBufferBuilder barkByteBuffer = null;
        ByteBufferBuilder leafByteBuffer = null;
        OwnedMeshData barkMesh = null;
        OwnedMeshData leafMesh = null;
        try {
            // Starting capacities scale with tree count: bark with 50 × CYLINDER_SEGMENTS × 4
            // vertices per tree, leaves with 10 × 8 vertices per tree.
            barkByteBuffer = new ByteBufferBuilder(treeEstimate * 50 * CYLINDER_SEGMENTS * 4 * DefaultVertexFormat.BLOCK.getVertexSize());
            BufferBuilder barkBuilder = new BufferBuilder(barkByteBuffer, VertexFormat.Mode.QUADS, DefaultVertexFormat.BLOCK);
            leafByteBuffer = new ByteBufferBuilder(treeEstimate * 10 * 8 * DefaultVertexFormat.BLOCK.getVertexSize());
            BufferBuilder leafBuilder = new BufferBuilder(leafByteBuffer, VertexFormat.Mode.QUADS, DefaultVertexFormat.BLOCK);

            // Counts trees that passed the data, variant and UV checks, even if they emitted no
            // vertices.
            int treesAdded = 0;
            for (BlockPos pos : bucket.treePositions) {
                if (cancelled.getAsBoolean()) {
                    return null;
                }
                TreePositionRegistry.TreeRenderData data = TreePositionRegistry.getTreeData(pos);
                if (data == null) continue;

                TreeVariantRegistry.TreeVariantData variantData = TreeVariantRegistry.getVariantData(data.woodType, data.variantId);
                if (variantData == null) continue;

                // X/Z are relative to the chunk origin and Y is absolute; the tree is placed from
                // the block corner.
                float offsetX = (float)(pos.getX() - bucket.chunkOriginX);
                float offsetY = (float)pos.getY();
                float offsetZ = (float)(pos.getZ() - bucket.chunkOriginZ);

                // Looked up by lowercased wood type in the map prepared by
                // prepareBezierTextureUvs.
                BezierTextureUvs textureUvs = BEZIER_TEXTURE_UVS.get(data.woodType.toLowerCase());
                if (textureUvs == null) continue;

                for (TreeVariantRegistry.BlockSegmentData block : variantData.blockSegments) {
                    // Checked per block as well as per tree, so a large tree can be abandoned
                    // partway through.
                    if (cancelled.getAsBoolean()) {
                        return null;
                    }
                    for (BakedTreeMesh.SegmentData seg : block.segments) {
                        addCylinderToBuffer(barkBuilder, seg, offsetX, offsetY, offsetZ,
                                textureUvs.barkU0(), textureUvs.barkU1(), textureUvs.barkV0(), textureUvs.barkV1());
                    }
                    // Leaf planes are skipped when the type has no leaf sprite, while its bark is
                    // still drawn.
                    if (block.leafPlane != null && textureUvs.hasLeaf()) {
                        addLeafToBuffer(leafBuilder, block.leafPlane, offsetX, offsetY, offsetZ,
                                textureUvs.leafU0(), textureUvs.leafU1(), textureUvs.leafV0(), textureUvs.leafV1());
                    }
                }
                treesAdded++;
            }

            if (treesAdded == 0) return null;

            // finishOwnedMesh takes ownership of the backing buffer whether or not it returns a
            // mesh, so the local is cleared right after.
            barkMesh = finishOwnedMesh(barkBuilder, barkByteBuffer);
            barkByteBuffer = null;
            leafMesh = finishOwnedMesh(leafBuilder, leafByteBuffer);
            leafByteBuffer = null;
            // Both builders empty gives null; nothing is left to close because both results are
            // null.
            if (barkMesh == null && leafMesh == null) return null;
            BezierGeometryPair result = new BezierGeometryPair(barkMesh, leafMesh);
            barkMesh = null;
            leafMesh = null;
            return result;
        } finally {
            // Reached on every exit; only resources whose ownership was not passed on are still
            // non-null here.
            if (barkMesh != null) barkMesh.close();
            if (leafMesh != null) leafMesh.close();
            if (barkByteBuffer != null) barkByteBuffer.close();
            if (leafByteBuffer != null) leafByteBuffer.close();
        }
    }

    /**
     * Finishes the builder and wraps the mesh with its backing buffer. Takes ownership of backing:
     * on a null build it closes it and returns null, and on success the OwnedMeshData owns both.
     */
    private static OwnedMeshData finishOwnedMesh(BufferBuilder builder, ByteBufferBuilder backing) {
        MeshData mesh = null;
        try {
            mesh = builder.build();
            if (mesh == null) {
                backing.close();
                return null;
            }
            // mesh is cleared after the hand-off, so the finally block closes it only if creating
            // the wrapper failed.
            OwnedMeshData owned = new OwnedMeshData(mesh, backing);
            mesh = null;
            return owned;
        } finally {
            if (mesh != null) mesh.close();
        }
    }

    /**
     * Appends one tapered six-sided tube from the segment start (radius r1) to its end (radius
     * r2), one quad per side, in coordinates offset by the tree position. The ring plane is
     * perpendicular to the branch direction, or to the segment itself when no branch direction is
     * set.
     */
    private static void addCylinderToBuffer(BufferBuilder builder, BakedTreeMesh.SegmentData seg,
                                             float offsetX, float offsetY, float offsetZ,
                                             float u0, float u1, float v0, float v1) {
        float x1 = seg.startX + offsetX;
        float y1 = seg.startY + offsetY;
        float z1 = seg.startZ + offsetZ;
        float x2 = seg.endX + offsetX;
        float y2 = seg.endY + offsetY;
        float z2 = seg.endZ + offsetZ;
        // Radii are floored so very thin twigs still have visible width.
        float r1 = Math.max(seg.startRadius, 0.05f);
        float r2 = Math.max(seg.endRadius, 0.02f);

        float dx = seg.endX - seg.startX;
        float dy = seg.endY - seg.startY;
        float dz = seg.endZ - seg.startZ;
        float length = (float)Math.sqrt(dx * dx + dy * dy + dz * dz);
        // Segments shorter than 0.001 are skipped because their direction cannot be normalized.
        if (length < 0.001f) return;

        float bdx = seg.branchDirX;
        float bdy = seg.branchDirY;
        float bdz = seg.branchDirZ;
        float bdLen = (float)Math.sqrt(bdx * bdx + bdy * bdy + bdz * bdz);
        // A near-zero branch direction falls back to the unit segment direction; otherwise the
        // branch direction is normalized.
        if (bdLen < 0.001f) {
            bdx = dx / length;
            bdy = dy / length;
            bdz = dz / length;
        } else {
            bdx /= bdLen;
            bdy /= bdLen;
            bdz /= bdLen;
        }

        Vector3f branchDir = new Vector3f(bdx, bdy, bdz);
        Vector3f up = new Vector3f(0, 1, 0);
        // dir × up gives a horizontal vector perpendicular to the branch for any branch that is
        // not vertical.
        Vector3f perp1 = new Vector3f(branchDir).cross(up);
        float perpLen = perp1.length();
        // A nearly vertical branch makes the cross product with up almost zero, so the X axis is
        // used instead; the final set(1, 0, 0) covers any remaining zero length.
        if (perpLen < 0.01f) {
            perp1 = new Vector3f(branchDir).cross(new Vector3f(1, 0, 0));
            perpLen = perp1.length();
        }
        if (perpLen > 0.0001f) {
            perp1.div(perpLen);
        } else {
            perp1.set(1, 0, 0);
        }
        // The second axis completes an orthonormal pair with perp1 around the branch, since both
        // are perpendicular to the unit direction.
        Vector3f perp2 = new Vector3f(branchDir).cross(perp1).normalize();

        // Side i spans the angles of table entries i and i + 1; each corner is the ring centre
        // plus (perp1 cos + perp2 sin) times the radius at that end.
        for (int i = 0; i < CYLINDER_SEGMENTS; i++) {
            float cos1 = COS_TABLE[i];
            float sin1 = SIN_TABLE[i];
            float cos2 = COS_TABLE[i + 1];
            float sin2 = SIN_TABLE[i + 1];

            float sx1 = x1 + (perp1.x() * cos1 + perp2.x() * sin1) * r1;
            float sy1 = y1 + (perp1.y() * cos1 + perp2.y() * sin1) * r1;
            float sz1 = z1 + (perp1.z() * cos1 + perp2.z() * sin1) * r1;

            float sx2 = x1 + (perp1.x() * cos2 + perp2.x() * sin2) * r1;
            float sy2 = y1 + (perp1.y() * cos2 + perp2.y() * sin2) * r1;
            float sz2 = z1 + (perp1.z() * cos2 + perp2.z() * sin2) * r1;

            float ex1 = x2 + (perp1.x() * cos1 + perp2.x() * sin1) * r2;
            float ey1 = y2 + (perp1.y() * cos1 + perp2.y() * sin1) * r2;
            float ez1 = z2 + (perp1.z() * cos1 + perp2.z() * sin1) * r2;

            float ex2 = x2 + (perp1.x() * cos2 + perp2.x() * sin2) * r2;
            float ey2 = y2 + (perp1.y() * cos2 + perp2.y() * sin2) * r2;
            float ez2 = z2 + (perp1.z() * cos2 + perp2.z() * sin2) * r2;

            // The normal points at the side's middle angle; averaging two unit vectors 60° apart
            // gives a length of cos 30°, about 0.866.
            float avgCos = (cos1 + cos2) / 2.0f;
            float avgSin = (sin1 + sin2) / 2.0f;
            float nx = perp1.x() * avgCos + perp2.x() * avgSin;
            float ny = perp1.y() * avgCos + perp2.y() * avgSin;
            float nz = perp1.z() * avgCos + perp2.z() * avgSin;

            // The bark sprite's U range is split evenly over the six sides; e.g. u0 0 and u1 0.06
            // give side 2 the range 0.02 to 0.03.
            float segU0 = u0 + (u1 - u0) * i / CYLINDER_SEGMENTS;
            float segU1 = u0 + (u1 - u0) * (i + 1) / CYLINDER_SEGMENTS;

            // Each quad runs from start to end along the second edge, then back along the first; V
            // runs from v0 at the start ring to v1 at the end ring. The colour is opaque white and
            // the light value is fixed at 240, 240.
            builder.addVertex(sx2, sy2, sz2).setColor(255, 255, 255, 255).setUv(segU1, v0).setUv2(240, 240).setNormal(nx, ny, nz);
            builder.addVertex(ex2, ey2, ez2).setColor(255, 255, 255, 255).setUv(segU1, v1).setUv2(240, 240).setNormal(nx, ny, nz);
            builder.addVertex(ex1, ey1, ez1).setColor(255, 255, 255, 255).setUv(segU0, v1).setUv2(240, 240).setNormal(nx, ny, nz);
            builder.addVertex(sx1, sy1, sz1).setColor(255, 255, 255, 255).setUv(segU0, v0).setUv2(240, 240).setNormal(nx, ny, nz);
        }
    }

    /**
     * Emits two one-block-tall quads that cross in an X, each running diagonally across the size ×
     * size square around the plane centre, so each quad is size × √2 wide.
     */
    private static void addLeafToBuffer(BufferBuilder builder, BakedTreeMesh.LeafPlaneData leaf,
                                         float offsetX, float offsetY, float offsetZ,
                                         float u0, float u1, float v0, float v1) {
        float x = leaf.x + offsetX;
        float y = leaf.y + offsetY;
        float z = leaf.z + offsetZ;
        float half = leaf.size / 2.0f;
        // Fixed tint applied to every leaf vertex.
        int r = 100;
        int g = 180;
        int b = 80;

        // The first quad runs from (-half, -half) to (+half, +half) in X/Z; all leaf normals point
        // straight up.
        builder.addVertex(x - half, y - 0.5f, z - half).setColor(r, g, b, 255).setUv(u0, v1).setUv2(240, 240).setNormal(0, 1, 0);
        builder.addVertex(x - half, y + 0.5f, z - half).setColor(r, g, b, 255).setUv(u0, v0).setUv2(240, 240).setNormal(0, 1, 0);
        builder.addVertex(x + half, y + 0.5f, z + half).setColor(r, g, b, 255).setUv(u1, v0).setUv2(240, 240).setNormal(0, 1, 0);
        builder.addVertex(x + half, y - 0.5f, z + half).setColor(r, g, b, 255).setUv(u1, v1).setUv2(240, 240).setNormal(0, 1, 0);

        // The second quad runs along the other diagonal, from (-half, +half) to (+half, -half).
        builder.addVertex(x - half, y - 0.5f, z + half).setColor(r, g, b, 255).setUv(u0, v1).setUv2(240, 240).setNormal(0, 1, 0);
        builder.addVertex(x - half, y + 0.5f, z + half).setColor(r, g, b, 255).setUv(u0, v0).setUv2(240, 240).setNormal(0, 1, 0);
        builder.addVertex(x + half, y + 0.5f, z - half).setColor(r, g, b, 255).setUv(u1, v0).setUv2(240, 240).setNormal(0, 1, 0);
        builder.addVertex(x + half, y - 0.5f, z - half).setColor(r, g, b, 255).setUv(u1, v1).setUv2(240, 240).setNormal(0, 1, 0);
    }

    /**
     * Looks up the sprite on the block atlas for the given texture location.
     */
    private static TextureAtlasSprite getSprite(ResourceLocation texture) {
        return Minecraft.getInstance().getTextureAtlas(InventoryMenu.BLOCK_ATLAS).apply(texture);
    }

    /**
     * Maps a wood type to its vanilla log texture under "minecraft:block/", with oak as the
     * default for any other name.
     */
    private static ResourceLocation getBarkTexture(String woodType) {
        String textureName = switch (woodType.toLowerCase()) {
            case "birch" -> "birch_log";
            case "spruce" -> "spruce_log";
            case "dark_oak" -> "dark_oak_log";
            case "jungle" -> "jungle_log";
            case "acacia" -> "acacia_log";
            case "cherry" -> "cherry_log";
            case "mangrove" -> "mangrove_log";
            default -> "oak_log";
        };
        return ResourceLocation.withDefaultNamespace("block/" + textureName);
    }

    /**
     * Same mapping to the vanilla leaves texture, with oak leaves as the default.
     */
    private static ResourceLocation getLeafTexture(String woodType) {
        String textureName = switch (woodType.toLowerCase()) {
            case "birch" -> "birch_leaves";
            case "spruce" -> "spruce_leaves";
            case "dark_oak" -> "dark_oak_leaves";
            case "jungle" -> "jungle_leaves";
            case "acacia" -> "acacia_leaves";
            case "cherry" -> "cherry_leaves";
            case "mangrove" -> "mangrove_leaves";
            default -> "oak_leaves";
        };
        return ResourceLocation.withDefaultNamespace("block/" + textureName);
    }

    /**
     * Height in blocks assumed when no model bounds exist; the type is compared
     * case-insensitively, and any type not listed gets 7.
     */
    static float estimateTreeHeight(String treeType) {
        return switch (treeType.toLowerCase()) {
            case "birch" -> 8;
            case "spruce" -> 10;
            case "jungle" -> 12;
            case "dark_oak" -> 6;
            default -> 7;
        };
    }
}
