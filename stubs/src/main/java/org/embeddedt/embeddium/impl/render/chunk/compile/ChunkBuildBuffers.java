// Stand-in for Embeddium's class org.embeddedt.embeddium.impl.render.chunk.compile.ChunkBuildBuffers: the mesh
// buffers a chunk section is built into, one per material.
package org.embeddedt.embeddium.impl.render.chunk.compile;

import java.util.HashMap;
import java.util.Map;

import org.embeddedt.embeddium.impl.render.chunk.terrain.material.Material;
import org.embeddedt.embeddium.impl.render.chunk.vertex.builder.ChunkMeshBufferBuilder;

public class ChunkBuildBuffers {
    private final Map<Material, ChunkMeshBufferBuilder> builders = new HashMap<>();

    public ChunkMeshBufferBuilder get(Material material) {
        return builders.computeIfAbsent(material, m -> new ChunkMeshBufferBuilder());
    }
}
