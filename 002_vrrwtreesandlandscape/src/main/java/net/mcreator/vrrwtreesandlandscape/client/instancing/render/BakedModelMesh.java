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

/**
 * Utility to build an ObjMesh GL buffer set from a BakedModel by collecting quads.
 * This creates a simple, static mesh (positions + uvs + normals).
 */
public final class BakedModelMesh {

    private BakedModelMesh() {}

    /**
     * Build a static ObjMesh from the supplied BakedModel. If model is null returns null.
     */
    public static ObjMesh build(BakedModel model) {
        // A null model returns before any GL object is created, so nothing needs deleting.
        if (model == null) return null;

        List<Float> vertex = new ArrayList<>();
        List<Integer> indices = new ArrayList<>();

        // A fixed seed makes models that choose quads at random give the same mesh on every build.
        RandomSource rand = RandomSource.create(0L);

        // Collect general quads, then the quads of each face direction
        appendQuads(vertex, indices, model.getQuads(null, null, rand, ModelData.EMPTY, null));
        // The null-side call gives the quads not tied to a face. Each direction then adds that
        // face's quads, so every quad is included once.
        for (Direction dir : Direction.values()) {
            appendQuads(vertex, indices, model.getQuads(null, dir, rand, ModelData.EMPTY, null));
        }

        // Create GL buffers
        int vao = GL33C.glGenVertexArrays();
        // The VAO is bound first so the element buffer binding and the attribute pointers below
        // are stored in it.
        GL33C.glBindVertexArray(vao);

        int vbo = GL33C.glGenBuffers();
        GL33C.glBindBuffer(GL33C.GL_ARRAY_BUFFER, vbo);
        // This is 4 bytes per float. The native block is freed right after glBufferData, which
        // copies the data into the GL buffer.
        ByteBuffer vb = MemoryUtil.memAlloc(vertex.size() * 4);
        FloatBuffer fb = vb.asFloatBuffer();
        for (float f : vertex) fb.put(f);
        fb.flip();
        GL33C.glBufferData(GL33C.GL_ARRAY_BUFFER, vb, GL33C.GL_STATIC_DRAW);
        MemoryUtil.memFree(vb);

        int ibo = GL33C.glGenBuffers();
        GL33C.glBindBuffer(GL33C.GL_ELEMENT_ARRAY_BUFFER, ibo);
        // Choose index type width
        int maxIndex = indices.stream().mapToInt(Integer::intValue).max().orElse(0);
        int indexType;
        // Indices up to 65535 fit in unsigned shorts, which halves index memory. For example, 1000
        // quads give 6000 vertices, so the largest index is 5999.
        if (maxIndex <= 0xFFFF) {
            indexType = GL33C.GL_UNSIGNED_SHORT;
            ByteBuffer ib = MemoryUtil.memAlloc(indices.size() * 2);
            ShortBuffer sbuf = ib.asShortBuffer();
            // The mask keeps the low 16 bits. Indices above 32767 become negative Java shorts, but
            // GL reads them as unsigned.
            for (int i : indices) sbuf.put((short) (i & 0xFFFF));
            sbuf.flip();
            GL33C.glBufferData(GL33C.GL_ELEMENT_ARRAY_BUFFER, ib, GL33C.GL_STATIC_DRAW);
            MemoryUtil.memFree(ib);
        } else {
            indexType = GL33C.GL_UNSIGNED_INT;
            ByteBuffer ib = MemoryUtil.memAlloc(indices.size() * 4);
            IntBuffer ibuf = ib.asIntBuffer();
            for (int i : indices) ibuf.put(i);
            ibuf.flip();
            GL33C.glBufferData(GL33C.GL_ELEMENT_ARRAY_BUFFER, ib, GL33C.GL_STATIC_DRAW);
            MemoryUtil.memFree(ib);
        }

        // Vertex layout: position(3) uv(2) normal(3) = 8 floats per vertex
        int stride = 8 * 4;
        // Position attrib
        GL33C.glEnableVertexAttribArray(0);
        // Byte offsets within the 32-byte stride are: position at 0, UV at 12, normal at 20.
        GL33C.glVertexAttribPointer(0, 3, GL33C.GL_FLOAT, false, stride, 0L);
        // UV attrib
        GL33C.glEnableVertexAttribArray(1);
        GL33C.glVertexAttribPointer(1, 2, GL33C.GL_FLOAT, false, stride, 3 * 4L);
        // Normal attrib
        GL33C.glEnableVertexAttribArray(2);
        GL33C.glVertexAttribPointer(2, 3, GL33C.GL_FLOAT, false, stride, 5 * 4L);

        // The VAO is unbound before returning so that later buffer binds cannot change its
        // recorded state.
        GL33C.glBindVertexArray(0);

        return ObjMesh.newFromGL(vao, vbo, ibo, indices.size(), indexType);
    }

    private static void appendQuads(List<Float> vertex, List<Integer> indices, List<BakedQuad> quads) {
        if (quads == null || quads.isEmpty()) return;
        for (BakedQuad q : quads) {
            intArrayToTriangles(q, vertex, indices);
        }
    }

    private static void intArrayToTriangles(BakedQuad q, List<Float> outVertex, List<Integer> outIndices) {
        // BakedQuad gives a 4-vertex quad. We need to triangulate.
        int[] data = q.getVertices();
        // Reconstruct position and UV only. Each vertex spans 8 ints:
        // position at offsets 0-2, UV at offsets 4-5 (raw float bits)
        float[] p = new float[12]; // 4 vertices * 3 floats
        float[] uv = new float[8]; // 4 vertices * 2

        for (int v = 0; v < 4; v++) {
            int base = v * 8;
            // positions stored as raw float bits
            float x = Float.intBitsToFloat(data[base]);
            float y = Float.intBitsToFloat(data[base + 1]);
            float z = Float.intBitsToFloat(data[base + 2]);
            // UVs at offset +4
            float u = Float.intBitsToFloat(data[base + 4]);
            float vv = Float.intBitsToFloat(data[base + 5]);
            p[v * 3] = x; p[v * 3 + 1] = y; p[v * 3 + 2] = z;
            uv[v * 2] = u; uv[v * 2 + 1] = vv;
        }

        // Triangulate quad: (0,1,2) and (2,3,0)
        // Use per-face normal; fall back to a simple up vector if degenerate.
        float[] n1 = flatNormal(p[0], p[1], p[2], p[3], p[4], p[5], p[6], p[7], p[8]);
        // The second triangle gets its own normal from vertices 2, 3 and 0, so a non-planar quad
        // is shaded per triangle.
        float[] n2 = flatNormal(p[6], p[7], p[8], p[9], p[10], p[11], p[0], p[1], p[2]);

        // Each vertex takes 8 floats, so the float count divided by 8 is the next vertex index.
        // Vertices are never shared: each quad adds 6 vertices and 6 indices.
        int baseIndex = outVertex.size() / 8;
        // First triangle (0,1,2)
        appendVertex(outVertex, p[0], p[1], p[2], uv[0], uv[1], n1);
        appendVertex(outVertex, p[3], p[4], p[5], uv[2], uv[3], n1);
        appendVertex(outVertex, p[6], p[7], p[8], uv[4], uv[5], n1);
        outIndices.add(baseIndex);
        outIndices.add(baseIndex + 1);
        outIndices.add(baseIndex + 2);
        // Second triangle (2,3,0)
        baseIndex = outVertex.size() / 8;
        appendVertex(outVertex, p[6], p[7], p[8], uv[4], uv[5], n2);
        appendVertex(outVertex, p[9], p[10], p[11], uv[6], uv[7], n2);
        appendVertex(outVertex, p[0], p[1], p[2], uv[0], uv[1], n2);
        outIndices.add(baseIndex);
        outIndices.add(baseIndex + 1);
        outIndices.add(baseIndex + 2);
    }

    private static void appendVertex(List<Float> out, float x, float y, float z, float u, float v, float[] n) {
        out.add(x); out.add(y); out.add(z);
        out.add(u); out.add(v);
        out.add(n[0]); out.add(n[1]); out.add(n[2]);
    }

    private static float[] flatNormal(float ax, float ay, float az, float bx, float by, float bz, float cx, float cy, float cz) {
        // u = b - a, v = c - a; n = u x v
        float ux = bx - ax, uy = by - ay, uz = bz - az;
        float vx = cx - ax, vy = cy - ay, vz = cz - az;
        float nx = uy * vz - uz * vy;
        float ny = uz * vx - ux * vz;
        float nz = ux * vy - uy * vx;
        float len = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
        // A zero-length cross product means collinear or coincident points, where normalizing
        // would divide by zero.
        if (len < 1.0e-6f) return new float[]{0.0f, 1.0f, 0.0f};
        return new float[]{nx / len, ny / len, nz / len};
    }
}
