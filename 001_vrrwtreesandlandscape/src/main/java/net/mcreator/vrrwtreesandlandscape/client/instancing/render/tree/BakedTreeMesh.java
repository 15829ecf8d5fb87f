/*
 * Turns a list of tree segments and leaf planes into two static GPU vertex buffers: one of
 * six-sided tapered tubes textured with a wood log sprite, and one of crossed vertical leaf quads
 * tinted green. bake() first releases any earlier buffers through close(), then computes height
 * and width from the segments, looks up sprites on the block atlas by wood type, and builds each
 * buffer by filling a BufferBuilder, building MeshData and uploading it to a VertexBuffer. The
 * instance owns both buffers until close() or the next bake. valid is true only when the bark
 * buffer exists; the leaf buffer may still be null.
 */
package net.mcreator.vrrwtreesandlandscape.client.instancing.render.tree;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.InventoryMenu;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

/**
 * === BAKED TREE MESH ===
 * * Container per un albero completamente baked.
 * * Separa l'albero in due parti renderizzabili indipendentemente:
 * 1. Tronco/Rami (wood block texture)
 * 2. Chioma/Foglie (leaves block texture)
 */
public class BakedTreeMesh implements AutoCloseable {

    // === CYLINDER COMPILATION CONSTANTS ===
    private static final int CYLINDER_SEGMENTS = 6;
    /**
     * Both tables hold CYLINDER_SEGMENTS + 1 entries so compileCylinder can read index i + 1 for
     * the last face; entry 6 is the angle 2π, which closes the ring back at the start of entry 0.
     */
    private static final float[] COS_TABLE = new float[CYLINDER_SEGMENTS + 1];
    private static final float[] SIN_TABLE = new float[CYLINDER_SEGMENTS + 1];

    static {
        // Pre-computa trigonometric tables
        for (int i = 0; i <= CYLINDER_SEGMENTS; i++) {
            // Splits the full circle into equal steps of 60 degrees; for example i = 1 gives π/3,
            // cos 0.5 and sin about 0.866.
            double angle = (i * Math.PI * 2.0) / CYLINDER_SEGMENTS;
            COS_TABLE[i] = (float) Math.cos(angle);
            SIN_TABLE[i] = (float) Math.sin(angle);
        }
    }

    /**
     * Datastructure for segment data used in compilation.
     */
    public static class SegmentData {
        /**
         * Start and end centres of one tube with the radius at each end; bakeBarkMesh raises these
         * radii to minimums before use.
         */
        public final float startX, startY, startZ, startRadius;
        public final float endX, endY, endZ, endRadius;
        /**
         * Orients the cylinder rings; a vector shorter than 0.001 makes compileCylinder use the
         * segment's own direction instead.
         */
        public final float branchDirX, branchDirY, branchDirZ;
        public final boolean isBranch;

        public SegmentData(float sx, float sy, float sz, float sr, 
                           float ex, float ey, float ez, float er,
                           boolean branch, float bdx, float bdy, float bdz) {
            this.startX = sx; this.startY = sy; this.startZ = sz; this.startRadius = sr;
            this.endX = ex; this.endY = ey; this.endZ = ez; this.endRadius = er;
            this.isBranch = branch; this.branchDirX = bdx; this.branchDirY = bdy; this.branchDirZ = bdz;
        }
    }

    /**
     * Data for a leaf plane.
     */
    public static class LeafPlaneData {
        /**
         * Centre of a crossed leaf pair; size is the span on both X and Z of each diagonal, while
         * the height is fixed at 1.0 by addLeafQuad.
         */
        public final float x, y, z;
        public final float size;

        public LeafPlaneData(float x, float y, float z, float size) {
            this.x = x; this.y = y; this.z = z;
            this.size = size;
        }
    }

    // === IDENTITÀ ===
    private final String woodType;      // "oak", "spruce", etc.
    private final int variantId;        // ID variante

    // === MESHES BAKED ===
    @Nullable private VertexBuffer barkBuffer;   // Cilindri (tronco + rami)
    /**
     * Both stay null until a successful bake and are set back to null by close().
     */
    @Nullable private VertexBuffer leafBuffer;   // Piani (chioma)

    // === BOUNDING INFO ===
    private float treeHeight = 0.0f;  // Altezza max
    /**
     * Set only by calculateBounds; close() does not reset them, so a bake with no segments leaves
     * the previous values.
     */
    private float treeWidth = 0.0f;   // Larghezza max

    // === STATO ===
    private boolean valid = false;

    public BakedTreeMesh(String woodType, int variantId) {
        this.woodType = woodType;
        this.variantId = variantId;
    }

    // ==================================================================================
    //                          COMPILATION (Dati  VertexBuffer)
    // ==================================================================================

    /**
     * Compila i segmenti dell'albero in mesh GPU.
     * * @param segments Lista di SegmentData con raggi per disegnare cilindri
     * @param leafPlanes Lista di piani per le foglie
     */
    public void bake(List<SegmentData> segments, List<LeafPlaneData> leafPlanes) {
        // Clearing first means a rebake never leaks the old GPU buffers, and every early return
        // below leaves both buffers null and valid false.
        close();

        // With no segments nothing is built and the bounds keep their earlier values.
        if (segments.isEmpty()) {
            this.valid = false;
            return;
        }

        calculateBounds(segments);  // Calcola bounds

        // A null woodType throws NullPointerException here, from toLowerCase in getBarkTexture.
        TextureAtlasSprite barkSprite = getSprite(getBarkTexture(woodType));
        if (barkSprite == null) {
            this.valid = false;
            return;
        }

        // Can return null when the builder produced no vertices, which happens when every segment
        // is shorter than 0.001.
        this.barkBuffer = bakeBarkMesh(segments, barkSprite);

        // Compila leaf mesh
        if (!leafPlanes.isEmpty()) {
            // Leaves are optional: an empty list or a missing leaf sprite leaves leafBuffer null
            // without affecting validity.
            TextureAtlasSprite leafSprite = getSprite(getLeafTexture(woodType));
            if (leafSprite != null) {
                this.leafBuffer = bakeLeafMesh(leafPlanes, leafSprite);
            }
        }

        // Validity depends only on the bark buffer.
        this.valid = barkBuffer != null;
    }

    /**
     * Height is the greatest endpoint Y, never below 0 because maxY starts at 0. Width treats the
     * X = 0, Z = 0 axis as the centre and doubles the largest |x| + radius or |z| + radius.
     * Example: an end at x = -1.5 with radius 0.25 gives 1.75, so the width is 3.5.
     */
    private void calculateBounds(List<SegmentData> segments) {
        float maxY = 0;
        float maxXZ = 0;

        for (SegmentData seg : segments) {
            maxY = Math.max(maxY, Math.max(seg.startY, seg.endY));
            maxXZ = Math.max(maxXZ, Math.abs(seg.startX) + seg.startRadius);
            maxXZ = Math.max(maxXZ, Math.abs(seg.endX) + seg.endRadius);
            maxXZ = Math.max(maxXZ, Math.abs(seg.startZ) + seg.startRadius);
            maxXZ = Math.max(maxXZ, Math.abs(seg.endZ) + seg.endRadius);
        }

        this.treeHeight = maxY;
        this.treeWidth = maxXZ * 2.0f;  // Diametro
    }

    // === VBO BARK COMPILATION ===

    private VertexBuffer bakeBarkMesh(List<SegmentData> segments, TextureAtlasSprite sprite) {
        // 4 vertici per faccia × 6 facce per segmento cilindro
        int estimatedQuads = segments.size() * CYLINDER_SEGMENTS;

        // The initial capacity covers six quads of four BLOCK-format vertices for each segment,
        // which is what compileCylinder writes for any segment that is not degenerate.
        try (ByteBufferBuilder byteBuffer = new ByteBufferBuilder(
                estimatedQuads * 4 * DefaultVertexFormat.BLOCK.getVertexSize())) {

            var builder = new BufferBuilder(byteBuffer,
                    VertexFormat.Mode.QUADS,
                    DefaultVertexFormat.BLOCK);

            // These are the sprite's corners inside the block atlas; each cylinder face takes a
            // vertical slice of this U range.
            float u0 = sprite.getU0();
            float u1 = sprite.getU1();
            float v0 = sprite.getV0();
            float v1 = sprite.getV1();

            for (SegmentData seg : segments) {
                // Raising the radii to at least 0.05 and 0.02 keeps tips from collapsing to a
                // line. For example, a start radius of 0 becomes 0.05.
                float r1 = Math.max(seg.startRadius, 0.05f);
                float r2 = Math.max(seg.endRadius, 0.02f);

                compileCylinder(builder, seg, r1, r2, u0, u1, v0, v1);
            }

            // build() gives null when no vertex was added. The MeshData is closed by
            // try-with-resources once its contents have been uploaded.
            try (MeshData meshData = builder.build()) {
                if (meshData == null) return null;

                var vertexBuffer = new VertexBuffer(VertexBuffer.Usage.STATIC);
                // If bind or upload throws, the finally block unbinds and then closes the new
                // buffer, so no GPU object is left behind. The nested finally still closes the
                // buffer if unbind itself throws. On success the caller owns the buffer.
                boolean success = false;
                try {
                    vertexBuffer.bind();
                    vertexBuffer.upload(meshData);
                    VertexBuffer.unbind();
                    success = true;
                    return vertexBuffer;
                } finally {
                    if (!success) {
                        try {
                            VertexBuffer.unbind();
                        } finally {
                            vertexBuffer.close();
                        }
                    }
                }
            }
        }
    }

    /**
     * Writes six quads joining a ring of radius r1 at the start centre to a ring of radius r2 at
     * the end centre; different radii give a taper.
     */
    private void compileCylinder(BufferBuilder builder, SegmentData seg, 
                                 float r1, float r2, float u0, float u1, float v0, float v1) {
        float x1 = seg.startX, y1 = seg.startY, z1 = seg.startZ;
        float x2 = seg.endX, y2 = seg.endY, z2 = seg.endZ;

        float dx = x2 - x1, dy = y2 - y1, dz = z2 - z1;
        float length = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);

        // Segments shorter than 0.001 add no geometry, which also avoids dividing by a near-zero
        // length below.
        if (length < 0.001f) return;

        // Direzione normalizzata
        float dirX = dx / length;
        float dirY = dy / length;
        float dirZ = dz / length;

        // Branch direction (orienta gli anelli del cilindro; fallback sulla direzione del segmento)
        float bdx = seg.branchDirX, bdy = seg.branchDirY, bdz = seg.branchDirZ;
        // The branch direction is normalised before use; if it is near zero, the segment direction
        // takes its place.
        float bdLen = (float) Math.sqrt(bdx * bdx + bdy * bdy + bdz * bdz);
        if (bdLen < 0.001f) {
            bdx = dirX; bdy = dirY; bdz = dirZ;
        } else {
            bdx /= bdLen; bdy /= bdLen; bdz /= bdLen;
        }

        // The rings lie in the plane perpendicular to this vector rather than to the segment axis,
        // so the two coincide only when branchDir matches the segment direction.
        Vector3f branchDir = new Vector3f(bdx, bdy, bdz);

        // Crea perpendicolare stabile per orientamento anelli cilindro
        Vector3f up = new Vector3f(0, 1, 0);
        // The cross product with world up gives the first ring axis. For a vertical branchDir
        // (0,1,0) the result is zero, so the fallback crosses with X instead: (0,1,0)×(1,0,0) =
        // (0,0,-1), and perp2 then becomes (-1,0,0).
        Vector3f perp1 = new Vector3f(branchDir).cross(up);
        float perpLen = perp1.length();

        // Se branchDir quasi parallelo a up, usa fallback
        if (perpLen < 0.01f) {
            perp1 = new Vector3f(branchDir).cross(new Vector3f(1, 0, 0));
            perpLen = perp1.length();
        }
        // If both crosses were degenerate, the code uses a fixed X axis so that perp2 below still
        // has a basis to build from.
        if (perpLen > 0.0001f) {
            perp1.div(perpLen);
        } else {
            perp1.set(1, 0, 0);
        }

        // perp2 is perpendicular to both branchDir and perp1, so together with perp1 it forms the
        // ring basis.
        Vector3f perp2 = new Vector3f(branchDir).cross(perp1).normalize();

        // Genera i 6 quad del cilindro (una faccia per segmento)
        for (int i = 0; i < CYLINDER_SEGMENTS; i++) {
            // Face i spans the angles i·60° to (i+1)·60°, read from the precomputed tables.
            float cos1 = COS_TABLE[i];
            float sin1 = SIN_TABLE[i];
            float cos2 = COS_TABLE[i + 1];
            float sin2 = SIN_TABLE[i + 1];

            // Vertici sull'anello start
            float sx1 = x1 + (perp1.x * cos1 + perp2.x * sin1) * r1;
            // A ring point is the centre plus (cos·perp1 + sin·perp2)·radius; the end-ring lines
            // repeat this with the end centre and r2.
            float sy1 = y1 + (perp1.y * cos1 + perp2.y * sin1) * r1;
            float sz1 = z1 + (perp1.z * cos1 + perp2.z * sin1) * r1;

            float sx2 = x1 + (perp1.x * cos2 + perp2.x * sin2) * r1;
            float sy2 = y1 + (perp1.y * cos2 + perp2.y * sin2) * r1;
            float sz2 = z1 + (perp1.z * cos2 + perp2.z * sin2) * r1;

            // Vertici sull'anello end
            float ex1 = x2 + (perp1.x * cos1 + perp2.x * sin1) * r2;
            float ey1 = y2 + (perp1.y * cos1 + perp2.y * sin1) * r2;
            float ez1 = z2 + (perp1.z * cos1 + perp2.z * sin1) * r2;

            float ex2 = x2 + (perp1.x * cos2 + perp2.x * sin2) * r2;
            float ey2 = y2 + (perp1.y * cos2 + perp2.y * sin2) * r2;
            float ez2 = z2 + (perp1.z * cos2 + perp2.z * sin2) * r2;

            // Normale media della faccia (punta verso l'esterno)
            float avgCos = (cos1 + cos2) / 2.0f;
            float avgSin = (sin1 + sin2) / 2.0f;
            // The normal is the radial direction at the face's mid-angle, with no component along
            // the axis. It is not renormalised: for i = 0, avgCos is 0.75 and avgSin is about
            // 0.433, giving a length of about 0.866.
            float nx = perp1.x * avgCos + perp2.x * avgSin;
            float ny = perp1.y * avgCos + perp2.y * avgSin;
            float nz = perp1.z * avgCos + perp2.z * avgSin;

            // UV varia lungo la circonferenza (wrappa texture)
            float segU0 = u0 + (u1 - u0) * i / CYLINDER_SEGMENTS;
            float segU1 = u0 + (u1 - u0) * (i + 1) / CYLINDER_SEGMENTS;

            // Quad: 4 vertici CCW visti dall'esterno
            builder.addVertex(sx2, sy2, sz2).setColor(255, 255, 255, 255).setUv(segU1, v0).setUv2(240, 240).setNormal(nx, ny, nz);
            builder.addVertex(ex2, ey2, ez2).setColor(255, 255, 255, 255).setUv(segU1, v1).setUv2(240, 240).setNormal(nx, ny, nz);
            builder.addVertex(ex1, ey1, ez1).setColor(255, 255, 255, 255).setUv(segU0, v1).setUv2(240, 240).setNormal(nx, ny, nz);
            builder.addVertex(sx1, sy1, sz1).setColor(255, 255, 255, 255).setUv(segU0, v0).setUv2(240, 240).setNormal(nx, ny, nz);
        }
    }

    // === VBO LEAF COMPILATION ===
    private VertexBuffer bakeLeafMesh(List<LeafPlaneData> leafPlanes, TextureAtlasSprite sprite) {
        // 2 piani × 4 vertici × 2 lati = 16 vertici per leaf block
        try (ByteBufferBuilder byteBuffer = new ByteBufferBuilder(
                leafPlanes.size() * 8 * DefaultVertexFormat.BLOCK.getVertexSize())) {

            var builder = new BufferBuilder(byteBuffer,
                    VertexFormat.Mode.QUADS,
                    DefaultVertexFormat.BLOCK);

            float u0 = sprite.getU0();
            float u1 = sprite.getU1();
            float v0 = sprite.getV0();
            float v1 = sprite.getV1();

            // Colore verde delle foglie
            int r = 100, g = 180, b = 80;

            for (LeafPlaneData leaf : leafPlanes) {
                float x = leaf.x, y = leaf.y, z = leaf.z;
                // Each diagonal runs from centre − half to centre + half on both X and Z, so its
                // horizontal length is size·√2. For example, size 2 gives corners at (x−1, z−1)
                // and (x+1, z+1), about 2.83 apart.
                float half = leaf.size / 2.0f;

                // Primo piano diagonale (da -X-Z a +X+Z)
                addLeafQuad(builder, 
                        x - half, y, z - half, x + half, y, z + half,
                        u0, u1, v0, v1, r, g, b);

                // Secondo piano diagonale (da -X+Z a +X-Z)
                addLeafQuad(builder,
                        x - half, y, z + half, x + half, y, z - half,
                        u0, u1, v0, v1, r, g, b);
            }

            // Same upload and cleanup-on-failure path as bakeBarkMesh.
            try (MeshData meshData = builder.build()) {
                if (meshData == null) return null;

                var vertexBuffer = new VertexBuffer(VertexBuffer.Usage.STATIC);
                boolean success = false;
                try {
                    vertexBuffer.bind();
                    vertexBuffer.upload(meshData);
                    VertexBuffer.unbind();
                    success = true;
                    return vertexBuffer;
                } finally {
                    if (!success) {
                        try {
                            VertexBuffer.unbind();
                        } finally {
                            vertexBuffer.close();
                        }
                    }
                }
            }
        }
    }

    /**
     * Writes a vertical quad from (x1,z1) to (x2,z2), spanning y − 0.5 to y + 0.5, then the same
     * quad with reversed winding so that both sides face the viewer. The normals are the vertical
     * ±Y rather than perpendicular to the plane. The r, g, b vertex colour multiplies the leaf
     * texture.
     */
    private void addLeafQuad(BufferBuilder builder, 
                             float x1, float y1, float z1, float x2, float y2, float z2,
                             float u0, float u1, float v0, float v1,
                             int r, int g, int b) {
        // Fronte (A) - piano verticale alto 1.0
        // Quad Frontale (Normale +Y)
        builder.addVertex(x1, y1 - 0.5f, z1).setColor(r, g, b, 255).setUv(u0, v1).setUv2(240, 240).setNormal(0, 1, 0);
        builder.addVertex(x1, y1 + 0.5f, z1).setColor(r, g, b, 255).setUv(u0, v0).setUv2(240, 240).setNormal(0, 1, 0);
        builder.addVertex(x2, y2 + 0.5f, z2).setColor(r, g, b, 255).setUv(u1, v0).setUv2(240, 240).setNormal(0, 1, 0);
        builder.addVertex(x2, y2 - 0.5f, z2).setColor(r, g, b, 255).setUv(u1, v1).setUv2(240, 240).setNormal(0, 1, 0);

        // Retro (B) - stesso piano, ordine dei vertici invertito
        // Quad Posteriore (Normale -Y)
        builder.addVertex(x2, y2 - 0.5f, z2).setColor(r, g, b, 255).setUv(u1, v1).setUv2(240, 240).setNormal(0, -1, 0);
        builder.addVertex(x2, y2 + 0.5f, z2).setColor(r, g, b, 255).setUv(u1, v0).setUv2(240, 240).setNormal(0, -1, 0);
        builder.addVertex(x1, y1 + 0.5f, z1).setColor(r, g, b, 255).setUv(u0, v0).setUv2(240, 240).setNormal(0, -1, 0);
        builder.addVertex(x1, y1 - 0.5f, z1).setColor(r, g, b, 255).setUv(u0, v1).setUv2(240, 240).setNormal(0, -1, 0);
    }

    // ==================================================================================
    //                          GETTERS
    // ==================================================================================

    public boolean isValid() { return valid; }
    public String getWoodType() { return woodType; }
    public int getVariantId() { return variantId; }
    public float getTreeHeight() { return treeHeight; }
    public float getTreeWidth() { return treeWidth; }

    /**
     * The returned buffers remain owned by this mesh, and close() or the next bake closes them, so
     * callers should not hold them past either.
     */
    @Nullable public VertexBuffer getBarkBuffer() { return barkBuffer; }
    @Nullable public VertexBuffer getLeafBuffer() { return leafBuffer; }

    // === CLEANUP ===
    @Override
    public void close() {
        // Nulling each field after closing it makes repeated close() calls harmless.
        if (barkBuffer != null) { barkBuffer.close(); barkBuffer = null; }
        if (leafBuffer != null) { leafBuffer.close(); leafBuffer = null; }
        valid = false;
    }

    // ==================================================================================
    //                          HELPERS
    // ==================================================================================

    private static TextureAtlasSprite getSprite(ResourceLocation texture) {
        var atlas = Minecraft.getInstance().getTextureAtlas(InventoryMenu.BLOCK_ATLAS);
        return atlas.apply(texture);
    }

    private static ResourceLocation getBarkTexture(String woodType) {
        // Matching ignores case, so "Birch" also selects birch; any unlisted name falls back to
        // the oak textures.
        String path = switch (woodType.toLowerCase()) {
            case "birch" -> "birch_log";
            case "spruce" -> "spruce_log";
            case "dark_oak" -> "dark_oak_log";
            case "jungle" -> "jungle_log";
            case "acacia" -> "acacia_log";
            case "cherry" -> "cherry_log";
            case "mangrove" -> "mangrove_log";
            default -> "oak_log";
        };
        // For example, "spruce" resolves to minecraft:block/spruce_log on the block atlas.
        return ResourceLocation.withDefaultNamespace("block/" + path);
    }

    private static ResourceLocation getLeafTexture(String woodType) {
        String path = switch (woodType.toLowerCase()) {
            case "birch" -> "birch_leaves";
            case "spruce" -> "spruce_leaves";
            case "dark_oak" -> "dark_oak_leaves";
            case "jungle" -> "jungle_leaves";
            case "acacia" -> "acacia_leaves";
            case "cherry" -> "cherry_leaves";
            case "mangrove" -> "mangrove_leaves";
            default -> "oak_leaves";
        };
        return ResourceLocation.withDefaultNamespace("block/" + path);
    }
}
