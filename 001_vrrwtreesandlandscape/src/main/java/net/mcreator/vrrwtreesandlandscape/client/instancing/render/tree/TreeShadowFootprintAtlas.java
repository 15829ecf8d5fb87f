/*
 * Builds, once and lazily, a texture atlas of top-down coverage masks, one per distinct tree mesh
 * or variant of the current locked mode. buildIfNeeded produces each mask by rasterising geometry
 * projected onto the XZ plane into a Frame fitted to the tree's silhouette bounds. OBJ trees
 * contribute their triangles; Bezier trees contribute branch bands, start squares and leaf
 * squares. The masks are packed into a near-square grid of padded cells and uploaded as a
 * registered dynamic texture. getRegion hands out each cell's UV rectangle only while the atlas
 * matches the requested mode. cleanup resets everything so the next buildIfNeeded starts over.
 */
package net.mcreator.vrrwtreesandlandscape.client.instancing.render.tree;

import com.mojang.blaze3d.platform.NativeImage;

import java.util.LinkedHashMap;
import java.util.Map;

import net.mcreator.vrrwtreesandlandscape.client.instancing.config.ClientConfig;
import net.mcreator.vrrwtreesandlandscape.client.instancing.render.ObjMesh;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Top-down footprints of the trees of the locked tree mode, for the silhouette shadows when the
 * sun is overhead. Each footprint covers the tree's bounds rectangle as TreeSilhouetteShadowRenderer
 * lays it out: U across (local Z, centre +- halfExtentZ), V along (local X, centre +- halfExtentX).
 * Built on the render thread, one square cell per OBJ model or Bezier variant.
 */
public final class TreeShadowFootprintAtlas {
    private static final Logger LOGGER = LoggerFactory.getLogger("TreeShadowFootprintAtlas");
    /**
     * Each cell is 64 pixels, and its mask fills the inner 60x60 (CELL - 2 * PADDING). The 2-pixel
     * ring around it is never written, so blurred sampling at a region's edge reaches this ring
     * rather than the neighbouring cell.
     */
    private static final int CELL = 64;
    private static final int PADDING = 2;
    private static final String[] TREE_TYPES = {
            "oak", "birch", "spruce", "jungle", "dark_oak", "acacia", "cherry", "mangrove"
    };
    private static final ResourceLocation LOCATION = ResourceLocation.fromNamespaceAndPath(
            "vrrw_trees_and_landscape", "dynamic/tree_shadow_footprint_atlas");

    /**
     * u0/v0 is the normalised top-left of a cell's inner area, and scaleU/scaleV is its normalised
     * size. A footprint coordinate t in [0,1] therefore lands at u0 + t * scaleU.
     */
    public record AtlasRegion(float u0, float v0, float scaleU, float scaleV) {}

    private static DynamicTexture texture;
    /**
     * Replaced wholesale by an immutable copy, so a reader sees either the empty map or the
     * complete set of regions, never a partly filled one.
     */
    private static volatile Map<String, AtlasRegion> regions = Map.of();
    private static volatile boolean built = false;
    /**
     * Latches after a build that found no geometry, so buildIfNeeded stops retrying every call
     * until cleanup clears it.
     */
    private static volatile boolean failed = false;
    /**
     * Mode the current atlas was built for; getRegion refuses lookups made for the other mode
     * because its keys would not match.
     */
    private static boolean builtObjMode;
    private static String status = "not built";

    private TreeShadowFootprintAtlas() {}

    public static boolean isBuilt() {
        return built;
    }

    public static ResourceLocation getAtlasTexture() {
        return built ? LOCATION : null;
    }

    public static int getAtlasTextureId() {
        return texture != null ? texture.getId() : 0;
    }

    public static String getDebugStatus() {
        return status;
    }

    /** OBJ keys resolve to their model file as ObjTreeMeshCache does; Bezier keys are type_variant. */
    public static AtlasRegion getRegion(String typeVariantKey, boolean objMode) {
        // A null result covers four cases: no atlas yet, an atlas built for the other mode, a null
        // key, or a key with no cell.
        if (!built || objMode != builtObjMode || typeVariantKey == null) return null;
        String key = typeVariantKey.toLowerCase();
        if (objMode) {
            // Splits on the last underscore so multi-word types survive, e.g. "dark_oak_2" gives
            // type "dark_oak" and variant 2. A key with no underscore makes substring(0, -1)
            // throw, and a non-numeric suffix makes parseInt throw; both are caught below as "not
            // a key".
            int underscore = key.lastIndexOf('_');
            try {
                key = ObjTreeMeshCache.resolveMeshKey(key.substring(0, underscore), Integer.parseInt(key.substring(underscore + 1)));
            } catch (RuntimeException notTypeVariant) {
                return null;
            }
        }
        // Bezier keys are used directly, lower-cased to match the type_variant keys built below.
        return regions.get(key);
    }

    public static void buildIfNeeded() {
        if (built || failed) return;
        // Mode 0 selects OBJ footprints; every other value builds Bezier footprints.
        boolean objMode = ClientConfig.getLockedTreeMode() == 0;
        // Returns without setting failed, so a later call retries once the variant registry is
        // ready.
        if (!objMode && !TreeVariantRegistry.isInitialized()) return;

        // footprint key -> coverage mask of CELL - 2 * PADDING squared
        Map<String, boolean[]> masks = new LinkedHashMap<>();
        for (String type : TREE_TYPES) {
            int variants = objMode ? ObjTreeMeshCache.getVariantCount(type) : TreeVariantRegistry.getVariantsPerType();
            for (int variant = 0; variant < variants; variant++) {
                String key = objMode ? ObjTreeMeshCache.resolveMeshKey(type, variant) : type + "_" + variant;
                // Several OBJ variants can resolve to the same mesh key; only the first is
                // rasterised, giving one cell per distinct mesh.
                if (masks.containsKey(key)) continue;
                boolean[] mask = objMode ? objFootprint(type, variant) : bezierFootprint(type, variant);
                // Types or variants without geometry yield null and get no cell, so getRegion
                // returns null for them.
                if (mask != null) masks.put(key, mask);
            }
        }
        if (masks.isEmpty()) {
            failed = true;
            status = "failed: no tree geometry";
            LOGGER.warn("[TreeShadowFootprintAtlas] No tree geometry for mode {}", objMode ? "OBJ" : "Bezier");
            return;
        }

        // Example: 10 masks give columns = ceil(sqrt(10)) = 4 and rows = (10 + 3) / 4 = 3. The
        // image is then 256x192, with the last two cells unused.
        int columns = (int) Math.ceil(Math.sqrt(masks.size()));
        int rows = (masks.size() + columns - 1) / columns;
        int width = columns * CELL, height = rows * CELL, inner = CELL - 2 * PADDING;
        NativeImage image = new NativeImage(width, height, true);
        Map<String, AtlasRegion> placed = new LinkedHashMap<>();
        int index = 0;
        for (Map.Entry<String, boolean[]> entry : masks.entrySet()) {
            // Cells fill row by row. Example: index 5 with 4 columns is column 1, row 1, so its
            // inner area starts at x0 = 66, y0 = 66.
            int x0 = (index % columns) * CELL + PADDING, y0 = (index / columns) * CELL + PADDING;
            // Mask row y becomes image row y and mask column x becomes image column x. V therefore
            // runs along local X and U across local Z. Covered pixels are opaque white; the rest
            // are fully transparent white.
            for (int y = 0; y < inner; y++)
                for (int x = 0; x < inner; x++)
                    image.setPixelRGBA(x0 + x, y0 + y, entry.getValue()[y * inner + x] ? 0xFFFFFFFF : 0x00FFFFFF);
            // Example: x0 = 66 in a 256-wide atlas gives u0 = 66/256 ≈ 0.258 and scaleU = 60/256 ≈
            // 0.234.
            placed.put(entry.getKey(), new AtlasRegion((float) x0 / width, (float) y0 / height,
                    (float) inner / width, (float) inner / height));
            index++;
        }

        texture = new DynamicTexture(image);
        Minecraft.getInstance().getTextureManager().register(LOCATION, texture);
        // Blur on and mipmaps off: the mask edges are smoothed, and no mip level exists to mix
        // neighbouring cells.
        texture.setFilter(true, false);
        regions = Map.copyOf(placed);
        builtObjMode = objMode;
        // built is volatile and written last. A thread that reads built as true also sees the
        // regions, builtObjMode and texture written before it.
        built = true;
        status = placed.size() + " footprints " + width + "x" + height + " (" + (objMode ? "OBJ" : "Bezier") + ")";
        LOGGER.info("[TreeShadowFootprintAtlas] Built {}", status);
    }

    public static void cleanup() {
        // Cleared first, so getRegion and getAtlasTexture stop handing out the atlas before its
        // texture is released.
        built = false;
        // Clearing failed lets the next buildIfNeeded try again, for example after the locked mode
        // changes.
        failed = false;
        regions = Map.of();
        if (texture != null) {
            try {
                // Release errors are swallowed; the reference is dropped regardless, so cleanup
                // always completes.
                Minecraft.getInstance().getTextureManager().release(LOCATION);
            } catch (Throwable ignored) {
            }
            texture = null;
        }
        status = "not built";
    }

    // ---- Footprints: geometry seen from above, mapped onto the bounds rectangle ----

    private record Frame(float minX, float minZ, float sizeX, float sizeZ, boolean[] mask) {
        static Frame of(String type, int variant, TreePositionRegistry.TreeRenderMode mode) {
            // The bounds come from the silhouette profile at scale 1.0. The min corner is the
            // centre offset minus the half extent, and the size is twice the half extent. The new
            // mask starts all false.
            TreeGhostChunkBuilder.TreeSilhouetteProfile p = TreeGhostChunkBuilder.getTreeSilhouetteProfile(type, variant, mode, 1.0f);
            int inner = CELL - 2 * PADDING;
            return new Frame(p.centerOffsetX() - p.halfExtentX(), p.centerOffsetZ() - p.halfExtentZ(),
                    p.halfExtentX() * 2f, p.halfExtentZ() * 2f, new boolean[inner * inner]);
        }

        // {column, row} in the cell: column across local Z, row along local X
        float[] cell(float x, float z) {
            int inner = CELL - 2 * PADDING;
            // Example: minZ = -2, sizeZ = 4 and z = 0 give column (2 / 4) * 60 = 30. Points
            // outside the bounds map outside 0..60 and are clipped by triangle.
            return new float[]{(z - minZ) / sizeZ * inner, (x - minX) / sizeX * inner};
        }

        void triangle(float[] a, float[] b, float[] c) {
            int inner = CELL - 2 * PADDING;
            // Twice the signed area. Near-degenerate triangles are skipped because the barycentric
            // weights below divide by it.
            float area = (b[0] - a[0]) * (c[1] - a[1]) - (b[1] - a[1]) * (c[0] - a[0]);
            if (Math.abs(area) < 1e-6f) return;
            // The triangle's bounding box is clamped to the mask, so off-cell geometry costs
            // nothing and never indexes out of range.
            int minC = Math.max(0, (int) Math.floor(Math.min(a[0], Math.min(b[0], c[0]))));
            int maxC = Math.min(inner - 1, (int) Math.ceil(Math.max(a[0], Math.max(b[0], c[0]))));
            int minR = Math.max(0, (int) Math.floor(Math.min(a[1], Math.min(b[1], c[1]))));
            int maxR = Math.min(inner - 1, (int) Math.ceil(Math.max(a[1], Math.max(b[1], c[1]))));
            for (int r = minR; r <= maxR; r++) {
                for (int col = minC; col <= maxC; col++) {
                    // Each pixel is tested at its centre. Dividing by the signed area normalises
                    // the weights' sign, so either winding order passes the test.
                    float px = col + 0.5f, py = r + 0.5f;
                    float w0 = ((b[0] - px) * (c[1] - py) - (b[1] - py) * (c[0] - px)) / area;
                    float w1 = ((c[0] - px) * (a[1] - py) - (c[1] - py) * (a[0] - px)) / area;
                    // w0 and w1 are barycentric weights, and the third is 1 - w0 - w1; all three
                    // must be non-negative. Pixels are only ever set true, so overlapping
                    // triangles merge into their union.
                    if (w0 >= 0 && w1 >= 0 && w0 + w1 <= 1f) mask[r * inner + col] = true;
                }
            }
        }

        void square(float x, float z, float half) {
            // Corners of an axis-aligned square of side 2 * half centred at (x, z), split along
            // the a-c diagonal into two triangles.
            float[] a = cell(x - half, z - half), b = cell(x + half, z - half), c = cell(x + half, z + half), d = cell(x - half, z + half);
            triangle(a, b, c);
            triangle(a, c, d);
        }
    }

    private static boolean[] objFootprint(String type, int variant) {
        ObjMesh mesh = ObjTreeMeshCache.getTreeMesh(type, variant);
        // Null when the mesh or its raw arrays are missing, so buildIfNeeded gives this variant no
        // cell.
        if (mesh == null || mesh.rawVertices == null || mesh.rawIndices == null) return null;
        Frame frame = Frame.of(type, variant, TreePositionRegistry.TreeRenderMode.OBJ);
        float[] v = mesh.rawVertices;
        int[] indices = mesh.rawIndices;
        // A trailing incomplete index triple is ignored.
        for (int i = 0; i + 2 < indices.length; i += 3) {
            // The vertex stride is 9 floats. Offset 0 is X and offset 2 is Z; Y is dropped, which
            // is the top-down projection.
            int a = indices[i] * 9, b = indices[i + 1] * 9, c = indices[i + 2] * 9;
            // Triangles whose positions would run past the vertex array are skipped.
            if (a + 2 >= v.length || b + 2 >= v.length || c + 2 >= v.length) continue;
            frame.triangle(frame.cell(v[a], v[a + 2]), frame.cell(v[b], v[b + 2]), frame.cell(v[c], v[c + 2]));
        }
        return frame.mask();
    }

    // Branches as bands of their radius (a square at each start covers upright ones), leaf planes as the squares they cross
    private static boolean[] bezierFootprint(String type, int variant) {
        TreeVariantRegistry.TreeVariantData data = TreeVariantRegistry.getVariantData(type, variant);
        // Variants without data or segments get no cell.
        if (data == null || data.blockSegments.isEmpty()) return null;
        Frame frame = Frame.of(type, variant, TreePositionRegistry.TreeRenderMode.PROCEDURAL);
        for (TreeVariantRegistry.BlockSegmentData block : data.blockSegments) {
            for (BakedTreeMesh.SegmentData seg : block.segments) {
                // Radii have lower bounds of 0.05 and 0.02 so thin twigs still reach pixel size.
                float r1 = Math.max(seg.startRadius, 0.05f), r2 = Math.max(seg.endRadius, 0.02f);
                // The start square alone stands for near-vertical segments, which have no
                // horizontal length and skip the band below.
                frame.square(seg.startX, seg.startZ, r1);
                float dx = seg.endX - seg.startX, dz = seg.endZ - seg.startZ;
                float len = (float) Math.sqrt(dx * dx + dz * dz);
                if (len < 1e-4f) continue;
                // (nx, nz) is the unit normal to the segment's horizontal direction. Example: a
                // segment from (0,0) to (3,0) gives n = (0,1). The quad then runs from (0, ±r1) to
                // (3, ±r2), tapering from the start radius to the end radius.
                float nx = -dz / len, nz = dx / len;
                float[] a = frame.cell(seg.startX + nx * r1, seg.startZ + nz * r1);
                float[] b = frame.cell(seg.startX - nx * r1, seg.startZ - nz * r1);
                float[] c = frame.cell(seg.endX - nx * r2, seg.endZ - nz * r2);
                float[] d = frame.cell(seg.endX + nx * r2, seg.endZ + nz * r2);
                frame.triangle(a, b, c);
                frame.triangle(a, c, d);
            }
            if (block.leafPlane != null) {
                // The leaf plane covers a square of its full size centred on (x, z).
                frame.square(block.leafPlane.x, block.leafPlane.z, block.leafPlane.size / 2.0f);
            }
        }
        return frame.mask();
    }
}
