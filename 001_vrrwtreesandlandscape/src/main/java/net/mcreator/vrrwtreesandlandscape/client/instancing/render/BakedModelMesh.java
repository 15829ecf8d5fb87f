package net.mcreator.vrrwtreesandlandscape.client.instancing.render;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.neoforged.neoforge.client.model.data.ModelData;

import org.lwjgl.opengl.GL33C;
import org.lwjgl.system.MemoryUtil;

/// Converts a Minecraft BakedModel into an ObjMesh for the instancing pipeline.
///
/// Vertex format matches ObjMesh: position(vec3) + UV(vec2) + normal(vec3) = 8 floats per vertex.
///
/// Each baked quad is split into two triangles (6 vertices), each with its own
/// flat normal. The mesh is then uploaded to GPU as a VAO with EBO.
public final class BakedModelMesh {

    private BakedModelMesh() {}

    /// Builds an ObjMesh from a BakedModel.
    /// Returns null if the model has no usable geometry.
    public static ObjMesh build(BakedModel model) {
        if (model == null) return null;

        List<Float> vertex = new ArrayList<>();
        List<Integer> indices = new ArrayList<>();

        // Fixed seed, so every build asks the model for the same quads.
        RandomSource rand = RandomSource.create(0);

        // Process both culled and non-culled quads
        appendQuads(vertex, indices, model.getQuads(null, null, rand, ModelData.EMPTY, null));
        for (Direction dir : Direction.values()) {
            appendQuads(vertex, indices, model.getQuads(null, dir, rand, ModelData.EMPTY, null));
        }

        // Returns before any GL object is created, so an empty model allocates nothing.
        if (indices.isEmpty() || vertex.isEmpty()) return null;

        // ─── Upload to GPU ────────────────────────────────────────
        int vao = GL33C.glGenVertexArrays();
        GL33C.glBindVertexArray(vao);

        int vbo = GL33C.glGenBuffers();
        GL33C.glBindBuffer(GL33C.GL_ARRAY_BUFFER, vbo);
        // 4 bytes per float; the native buffer is freed right after glBufferData has copied it.
        ByteBuffer vb = MemoryUtil.memAlloc(vertex.size() * 4);
        FloatBuffer fb = vb.asFloatBuffer();
        for (float f : vertex) fb.put(f);
        fb.flip();
        GL33C.glBufferData(GL33C.GL_ARRAY_BUFFER, vb, GL33C.GL_STATIC_DRAW);
        MemoryUtil.memFree(vb);

        int ibo = GL33C.glGenBuffers();
        GL33C.glBindBuffer(GL33C.GL_ELEMENT_ARRAY_BUFFER, ibo);

        // Determine index type from max index value
        int maxIdx = 0;
        for (int idx : indices) if (idx > maxIdx) maxIdx = idx;
        // Short indices halve the index buffer when possible. For example, 100 quads give 600
        // vertices, max index 599, so GL_UNSIGNED_SHORT is used.
        final int indexType = maxIdx <= 0xFFFF ? GL33C.GL_UNSIGNED_SHORT : GL33C.GL_UNSIGNED_INT;

        if (indexType == GL33C.GL_UNSIGNED_SHORT) {
            ByteBuffer ib = MemoryUtil.memAlloc(indices.size() * 2);
            ShortBuffer sbuf = ib.asShortBuffer();
            // The mask keeps the low 16 bits; 40000 becomes a negative short but is read by GL as
            // unsigned 40000.
            for (int i : indices) sbuf.put((short)(i & 0xFFFF));
            sbuf.flip();
            GL33C.glBufferData(GL33C.GL_ELEMENT_ARRAY_BUFFER, ib, GL33C.GL_STATIC_DRAW);
            MemoryUtil.memFree(ib);
        } else {
            ByteBuffer ib = MemoryUtil.memAlloc(indices.size() * 4);
            IntBuffer ibuf2 = ib.asIntBuffer();
            for (int i : indices) ibuf2.put(i);
            ibuf2.flip();
            GL33C.glBufferData(GL33C.GL_ELEMENT_ARRAY_BUFFER, ib, GL33C.GL_STATIC_DRAW);
            MemoryUtil.memFree(ib);
        }

        // Vertex attributes: position(vec3), uv(vec2), normal(vec3) = stride 32
        int stride = 32;
        GL33C.glEnableVertexAttribArray(0); // position
        GL33C.glVertexAttribPointer(0, 3, GL33C.GL_FLOAT, false, stride, 0L);
        GL33C.glEnableVertexAttribArray(1); // uv
        GL33C.glVertexAttribPointer(1, 2, GL33C.GL_FLOAT, false, stride, 12L);
        GL33C.glEnableVertexAttribArray(2); // normal
        GL33C.glVertexAttribPointer(2, 3, GL33C.GL_FLOAT, false, stride, 20L);

        // The element buffer binding is recorded in the VAO, so the VAO is unbound while the
        // element buffer is still bound.
        GL33C.glBindVertexArray(0);

        // The count passed here is the index count, not the float or vertex count.
        return ObjMesh.newFromGL(vao, vbo, ibo, indices.size(), indexType);
    }

    /// Appends quads from a BakedModel to the vertex/index arrays.
    /// Each quad is 4 vertices → decomposed into 2 triangles (6 vertices, 6 indices).
    private static void appendQuads(List<Float> vertex, List<Integer> indices, List<BakedQuad> quads) {
        if (quads == null || quads.isEmpty()) return;
        for (BakedQuad quad : quads) {
            int[] quadVertices = quad.getVertices();
            // BakedQuad has 4 vertices, 8 ints each; position is read from ints 0-2, UV from ints 4-5
            float[] pos = new float[12];  // 4 × (x,y,z)
            float[] uv = new float[8];    // 4 × (u,v)

            for (int i = 0; i < 4; i++) {
                int base = i * 8;
                float x = Float.intBitsToFloat(quadVertices[base]);
                float y = Float.intBitsToFloat(quadVertices[base + 1]);
                float z = Float.intBitsToFloat(quadVertices[base + 2]);
                float u = Float.intBitsToFloat(quadVertices[base + 4]);
                float v = Float.intBitsToFloat(quadVertices[base + 5]);
                pos[i * 3] = x; pos[i * 3 + 1] = y; pos[i * 3 + 2] = z;
                uv[i * 2] = u; uv[i * 2 + 1] = v;
            }

            // Compute one flat normal per triangle
            float[] n1 = flatNormal(pos[0], pos[1], pos[2], pos[3], pos[4], pos[5], pos[6], pos[7], pos[8]);
            float[] n2 = flatNormal(pos[6], pos[7], pos[8], pos[9], pos[10], pos[11], pos[0], pos[1], pos[2]);

            // Triangle 1: 0, 1, 2
            int base = vertex.size() / 8;
            appendVertex(vertex, pos[0], pos[1], pos[2], uv[0], uv[1], n1);
            appendVertex(vertex, pos[3], pos[4], pos[5], uv[2], uv[3], n1);
            appendVertex(vertex, pos[6], pos[7], pos[8], uv[4], uv[5], n1);
            indices.add(base); indices.add(base + 1); indices.add(base + 2);

            // Triangle 2: 2, 3, 0  (second half of quad)
            base = vertex.size() / 8;
            appendVertex(vertex, pos[6], pos[7], pos[8], uv[4], uv[5], n2);
            appendVertex(vertex, pos[9], pos[10], pos[11], uv[6], uv[7], n2);
            appendVertex(vertex, pos[0], pos[1], pos[2], uv[0], uv[1], n2);
            indices.add(base); indices.add(base + 1); indices.add(base + 2);
        }
    }

    private static void appendVertex(List<Float> out, float x, float y, float z,
                                      float u, float v, float[] n) {
        out.add(x); out.add(y); out.add(z);
        out.add(u); out.add(v);
        out.add(n[0]); out.add(n[1]); out.add(n[2]);
    }

    private static float[] flatNormal(float x0, float y0, float z0, float x1, float y1, float z1,
                                       float x2, float y2, float z2) {
        float ax = x1 - x0, ay = y1 - y0, az = z1 - z0;
        float bx = x2 - x0, by = y2 - y0, bz = z2 - z0;
        // The cross product follows the vertex winding, so the normal direction depends on the
        // quad's vertex order.
        float nx = ay * bz - az * by;
        float ny = az * bx - ax * bz;
        float nz = ax * by - ay * bx;
        float len = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
        // A zero-area triangle would divide by zero; it gets an up normal instead.
        if (len < 1e-6f) return new float[]{0, 1, 0};
        return new float[]{nx / len, ny / len, nz / len};
    }
}
