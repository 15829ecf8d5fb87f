/*
 * Holds the OpenGL handles and index info for an uploaded triangle mesh, and builds such a mesh
 * from a Wavefront OBJ resource. load parses v, vt, vn and f lines, fan-triangulates each face and
 * writes every triangle corner as its own interleaved 8-float vertex. It then creates a VAO with a
 * vertex buffer and an index buffer that uses 16-bit or 32-bit indices. A missing resource or any
 * exception returns null, and the shared LOGGED_MISSING set limits logging to once per location.
 * Because load makes GL calls, it needs a current OpenGL context on the calling thread.
 */
package net.mcreator.vrrwtreesandlandscape.client.instancing.render;

import java.util.Optional;

public final class ObjMesh {
    public final int vao;
    public final int vbo;
    public final int ibo;
    public final int indexCount;
    /**
     * Set by load to GL_UNSIGNED_SHORT when the largest index fits in 16 bits, otherwise to
     * GL_UNSIGNED_INT.
     */
    public final int indexType; // GL_UNSIGNED_SHORT or GL_UNSIGNED_INT

    private ObjMesh(int vao, int vbo, int ibo, int indexCount, int indexType) {
        this.vao = vao;
        this.vbo = vbo;
        this.ibo = ibo;
        this.indexCount = indexCount;
        this.indexType = indexType;
    }

    /**
     * Stores the given handles as they are, with no GL calls and no checks.
     */
    public static ObjMesh newFromGL(int vao, int vbo, int ibo, int indexCount, int indexType) {
        return new ObjMesh(vao, vbo, ibo, indexCount, indexType);
    }

    // Static helpers for OBJ loading
    private static final org.slf4j.Logger LOGGER = org.slf4j.LoggerFactory.getLogger("ObjMesh");
    /**
     * Because add returns true only the first time, each location is logged at most once. This set
     * is shared by the not-found and failure paths, so a location already reported as missing will
     * not have a later load error logged.
     */
    private static final java.util.Set<net.minecraft.resources.ResourceLocation> LOGGED_MISSING = java.util.concurrent.ConcurrentHashMap.newKeySet();

    public static ObjMesh load(net.minecraft.resources.ResourceLocation loc) {
        try {
            net.minecraft.server.packs.resources.ResourceManager rm = net.minecraft.client.Minecraft.getInstance().getResourceManager();
            Optional<net.minecraft.server.packs.resources.Resource> opt = rm.getResource(loc);
            if (opt.isEmpty()) {
                if (LOGGED_MISSING.add(loc)) LOGGER.warn("[ObjMesh] Resource not found: {}", loc);
                return null;
            }
            net.minecraft.server.packs.resources.Resource res = opt.get();
            java.util.List<float[]> positions = new java.util.ArrayList<>();
            java.util.List<float[]> uvs = new java.util.ArrayList<>();
            java.util.List<float[]> norms = new java.util.ArrayList<>();
            // A flat float list with 8 floats per vertex: position (3), uv (2) and normal (3).
            java.util.List<Float> vertex = new java.util.ArrayList<>();
            java.util.List<Integer> indices = new java.util.ArrayList<>();

            try (java.io.BufferedReader br = new java.io.BufferedReader(new java.io.InputStreamReader(res.open()))) {
                String line;
                while ((line = br.readLine()) != null) {
                    line = line.trim();
                    // Lines with any other keyword, such as o, g, s or usemtl, fall through every
                    // branch and are ignored.
                    if (line.isEmpty() || line.startsWith("#")) continue;
                    if (line.startsWith("v ")) {
                        // Only the first three components are read. A line with fewer tokens, or
                        // an unparsable number, throws, and the catch below turns that into a null
                        // result.
                        String[] s = line.split("\\s+");
                        positions.add(new float[]{Float.parseFloat(s[1]), Float.parseFloat(s[2]), Float.parseFloat(s[3])});
                    } else if (line.startsWith("vt ")) {
                        String[] s = line.split("\\s+");
                        uvs.add(new float[]{Float.parseFloat(s[1]), Float.parseFloat(s[2])});
                    } else if (line.startsWith("vn ")) {
                        String[] s = line.split("\\s+");
                        norms.add(new float[]{Float.parseFloat(s[1]), Float.parseFloat(s[2]), Float.parseFloat(s[3])});
                    } else if (line.startsWith("f ")) {
                        String[] s = line.split("\\s+");
                        // fan-triangulate polygons
                        for (int i = 1; i + 2 < s.length; i++) {
                            int[] a = parseRef(s[1]);
                            int[] b = parseRef(s[i + 1]);
                            int[] c = parseRef(s[i + 2]);
                            // flat face normal, replaced by file normals where present
                            float[] na = getNormal(positions, norms, a, b, c);
                            float[] nb = na, nc = na;
                            // A corner takes the file normal only when its normal index is in
                            // range. Otherwise it keeps the flat normal computed above.
                            if (a[2] >= 0 && a[2] < norms.size()) na = norms.get(a[2]);
                            if (b[2] >= 0 && b[2] < norms.size()) nb = norms.get(b[2]);
                            if (c[2] >= 0 && c[2] < norms.size()) nc = norms.get(c[2]);
                            // append vertices
                            int base = vertex.size() / 8; // position(3) + uv(2) + normal(3)
                            appendVertex(vertex, positions, uvs, a, na);
                            appendVertex(vertex, positions, uvs, b, nb);
                            appendVertex(vertex, positions, uvs, c, nc);
                            indices.add(base);
                            indices.add(base + 1);
                            indices.add(base + 2);
                        }
                    }
                }
            }

            // Upload buffers
            int vao = org.lwjgl.opengl.GL33C.glGenVertexArrays();
            org.lwjgl.opengl.GL33C.glBindVertexArray(vao);

            int vbo = org.lwjgl.opengl.GL33C.glGenBuffers();
            org.lwjgl.opengl.GL33C.glBindBuffer(org.lwjgl.opengl.GL33C.GL_ARRAY_BUFFER, vbo);
            // The buffer is allocated off-heap and freed right after glBufferData copies it. fb is
            // a float view over vb, so vb keeps position 0 and all vertex.size() × 4 bytes are
            // uploaded.
            java.nio.ByteBuffer vb = org.lwjgl.system.MemoryUtil.memAlloc(vertex.size() * 4);
            java.nio.FloatBuffer fb = vb.asFloatBuffer();
            for (float f : vertex) fb.put(f);
            fb.flip();
            org.lwjgl.opengl.GL33C.glBufferData(org.lwjgl.opengl.GL33C.GL_ARRAY_BUFFER, vb, org.lwjgl.opengl.GL33C.GL_STATIC_DRAW);
            org.lwjgl.system.MemoryUtil.memFree(vb);

            int ibo = org.lwjgl.opengl.GL33C.glGenBuffers();
            // Binding the element buffer while the VAO is bound records it in the VAO, so drawing
            // with the VAO alone finds the indices.
            org.lwjgl.opengl.GL33C.glBindBuffer(org.lwjgl.opengl.GL33C.GL_ELEMENT_ARRAY_BUFFER, ibo);
            // choose index type based on max index
            int maxIndex = 0; for (Integer idx : indices) if (idx > maxIndex) maxIndex = idx;
            int indexType = maxIndex <= 65535 ? org.lwjgl.opengl.GL33C.GL_UNSIGNED_SHORT : org.lwjgl.opengl.GL33C.GL_UNSIGNED_INT;
            if (indexType == org.lwjgl.opengl.GL33C.GL_UNSIGNED_SHORT) {
                java.nio.ByteBuffer ib = org.lwjgl.system.MemoryUtil.memAlloc(indices.size() * 2);
                java.nio.ShortBuffer sbuf = ib.asShortBuffer();
                // Values above 32,767 become negative Java shorts, but their bits are unchanged
                // and GL reads them as unsigned.
                for (int i : indices) sbuf.put((short) (i & 0xFFFF));
                sbuf.flip();
                org.lwjgl.opengl.GL33C.glBufferData(org.lwjgl.opengl.GL33C.GL_ELEMENT_ARRAY_BUFFER, ib, org.lwjgl.opengl.GL33C.GL_STATIC_DRAW);
                org.lwjgl.system.MemoryUtil.memFree(ib);
            } else {
                java.nio.ByteBuffer ib = org.lwjgl.system.MemoryUtil.memAlloc(indices.size() * 4);
                java.nio.IntBuffer ibuf = ib.asIntBuffer();
                for (int idx : indices) ibuf.put(idx);
                ibuf.flip();
                org.lwjgl.opengl.GL33C.glBufferData(org.lwjgl.opengl.GL33C.GL_ELEMENT_ARRAY_BUFFER, ib, org.lwjgl.opengl.GL33C.GL_STATIC_DRAW);
                org.lwjgl.system.MemoryUtil.memFree(ib);
            }

            // VAO attributes: location 0 pos, 1 uv, 2 normal
            int stride = 8 * 4;
            org.lwjgl.opengl.GL33C.glEnableVertexAttribArray(0);
            org.lwjgl.opengl.GL33C.glVertexAttribPointer(0, 3, org.lwjgl.opengl.GL33C.GL_FLOAT, false, stride, 0L);
            org.lwjgl.opengl.GL33C.glEnableVertexAttribArray(1);
            org.lwjgl.opengl.GL33C.glVertexAttribPointer(1, 2, org.lwjgl.opengl.GL33C.GL_FLOAT, false, stride, 12L);
            org.lwjgl.opengl.GL33C.glEnableVertexAttribArray(2);
            org.lwjgl.opengl.GL33C.glVertexAttribPointer(2, 3, org.lwjgl.opengl.GL33C.GL_FLOAT, false, stride, 20L);

            // Unbinding the VAO stops later buffer binds from changing its recorded state.
            org.lwjgl.opengl.GL33C.glBindVertexArray(0);

            return new ObjMesh(vao, vbo, ibo, indices.size(), indexType);
        } catch (Exception e) {
            if (LOGGED_MISSING.add(loc)) LOGGER.error("[ObjMesh] Failed to load OBJ: {}", loc, e);
            return null;
        }
    }

    /**
     * Converts a face reference to zero-based [position, uv, normal] indices, using −1 for a
     * missing part. For example, "5//2" gives [4, −1, 1] and "7" gives [6, −1, −1].
     */
    private static int[] parseRef(String token) {
        String[] p = token.split("/");
        int v = Integer.parseInt(p[0]) - 1;
        int t = -1, n = -1;
        if (p.length >= 2 && !p[1].isEmpty()) t = Integer.parseInt(p[1]) - 1;
        if (p.length >= 3 && !p[2].isEmpty()) n = Integer.parseInt(p[2]) - 1;
        return new int[]{v, t, n};
    }

    /**
     * Writes one 8-float vertex. A missing or out-of-range uv becomes (0, 0), while an
     * out-of-range position index throws.
     */
    private static void appendVertex(java.util.List<Float> out, java.util.List<float[]> pos, java.util.List<float[]> uv, int[] ref, float[] normal) {
        float[] P = pos.get(ref[0]);
        float u = 0, v = 0;
        if (ref[1] >= 0 && ref[1] < uv.size()) { u = uv.get(ref[1])[0]; v = uv.get(ref[1])[1]; }
        out.add(P[0]); out.add(P[1]); out.add(P[2]);
        out.add(u); out.add(v);
        out.add(normal[0]); out.add(normal[1]); out.add(normal[2]);
    }

    /**
     * Returns the normalised cross product (B−A) × (C−A). For example, A = (0,0,0), B = (1,0,0)
     * and C = (0,0,1) give (0, −1, 0).
     */
    private static float[] getNormal(java.util.List<float[]> pos, java.util.List<float[]> norms, int[] a, int[] b, int[] c) {
        // Flat face normal of the triangle; the file normals are not used here.
        float[] A = pos.get(a[0]);
        float[] B = pos.get(b[0]);
        float[] C = pos.get(c[0]);
        float ux = B[0]-A[0], uy = B[1]-A[1], uz = B[2]-A[2];
        float vx = C[0]-A[0], vy = C[1]-A[1], vz = C[2]-A[2];
        float nx = uy*vz - uz*vy;
        float ny = uz*vx - ux*vz;
        float nz = ux*vy - uy*vx;
        float len = (float)Math.sqrt(nx*nx+ny*ny+nz*nz);
        // Degenerate triangles, whose cross product is almost zero length, get a straight-up
        // normal instead of being divided by zero.
        if (len < 1e-6) return new float[]{0,1,0};
        return new float[]{nx/len, ny/len, nz/len};
    }
}
