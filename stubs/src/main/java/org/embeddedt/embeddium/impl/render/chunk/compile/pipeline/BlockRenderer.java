// Stand-in for Embeddium's class org.embeddedt.embeddium.impl.render.chunk.compile.pipeline.BlockRenderer: writes a
// block's model quads into a chunk's mesh buffers. The stand-in has no baked models: it writes the block's top face.
package org.embeddedt.embeddium.impl.render.chunk.compile.pipeline;

import net.minecraft.core.BlockPos;

import org.embeddedt.embeddium.api.render.chunk.BlockRenderContext;
import org.embeddedt.embeddium.impl.render.chunk.compile.ChunkBuildBuffers;
import org.embeddedt.embeddium.impl.render.chunk.terrain.material.Material;
import org.embeddedt.embeddium.impl.render.chunk.vertex.builder.ChunkMeshBufferBuilder;
import org.embeddedt.embeddium.impl.render.chunk.vertex.format.ChunkVertexEncoder;

public class BlockRenderer {
    private final Material material = new Material();
    private ChunkVertexEncoder.Vertex[] vertices = ChunkVertexEncoder.Vertex.uninitializedQuad();

    public void renderModel(BlockRenderContext ctx, ChunkBuildBuffers buffers) {
        BlockPos pos = ctx.pos();
        for (int i = 0; i < 4; i++) {
            vertices[i].x = pos.getX() + (i == 1 || i == 2 ? 1 : 0);
            vertices[i].y = pos.getY() + 1;
            vertices[i].z = pos.getZ() + (i >= 2 ? 1 : 0);
            vertices[i].color = 0xFFFFFFFF;
        }
        writeGeometry(buffers.get(material), material);
    }

    private void writeGeometry(ChunkMeshBufferBuilder builder, Material material) {
        builder.push(vertices, material);
    }
}
