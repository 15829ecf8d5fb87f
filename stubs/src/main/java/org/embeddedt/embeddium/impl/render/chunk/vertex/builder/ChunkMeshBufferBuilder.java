// Stand-in for Embeddium's class org.embeddedt.embeddium.impl.render.chunk.vertex.builder.ChunkMeshBufferBuilder:
// the vertex buffer of one part of a chunk mesh; the stand-in counts the vertices pushed instead of encoding them.
package org.embeddedt.embeddium.impl.render.chunk.vertex.builder;

import org.embeddedt.embeddium.impl.render.chunk.terrain.material.Material;
import org.embeddedt.embeddium.impl.render.chunk.vertex.format.ChunkVertexEncoder;

public class ChunkMeshBufferBuilder {
    private int count;

    public void push(ChunkVertexEncoder.Vertex[] vertices, Material material) {
        count += vertices.length;
    }
}
