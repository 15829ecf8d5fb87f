// Stand-in for Embeddium's interface org.embeddedt.embeddium.impl.render.chunk.vertex.format.ChunkVertexEncoder:
// writes chunk vertices; its Vertex is one vertex before encoding.
package org.embeddedt.embeddium.impl.render.chunk.vertex.format;

public interface ChunkVertexEncoder {
    class Vertex {
        public float x;
        public float y;
        public float z;
        /** ABGR colour. */
        public int color;

        public static Vertex[] uninitializedQuad() {
            Vertex[] quad = new Vertex[4];
            for (int i = 0; i < quad.length; i++) {
                quad[i] = new Vertex();
            }
            return quad;
        }
    }
}
