// Stand-in for Embeddium's class org.embeddedt.embeddium.impl.render.chunk.compile.pipeline.FluidRenderer: writes a
// fluid's surface quads into a chunk's mesh buffers. The stand-in writes the top face of the fluid's block.
package org.embeddedt.embeddium.impl.render.chunk.compile.pipeline;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.material.FluidState;

import org.embeddedt.embeddium.impl.model.quad.ModelQuad;
import org.embeddedt.embeddium.impl.model.quad.ModelQuadViewMutable;
import org.embeddedt.embeddium.impl.render.chunk.compile.ChunkBuildBuffers;
import org.embeddedt.embeddium.impl.render.chunk.terrain.material.Material;
import org.embeddedt.embeddium.impl.render.chunk.vertex.builder.ChunkMeshBufferBuilder;
import org.embeddedt.embeddium.impl.render.chunk.vertex.format.ChunkVertexEncoder;
import org.embeddedt.embeddium.impl.world.WorldSlice;

public class FluidRenderer {
    private final Material material = new Material();
    private final ModelQuad quad = new ModelQuad();
    private final ChunkVertexEncoder.Vertex[] vertices = ChunkVertexEncoder.Vertex.uninitializedQuad();

    /** Writes the fluid at blockPos; offset is its position inside the chunk section. */
    public void render(WorldSlice world, FluidState fluidState, BlockPos blockPos, BlockPos offset,
            ChunkBuildBuffers buffers) {
        ModelQuadViewMutable target = quad;
        for (int i = 0; i < 4; i++) {
            target.setX(i, offset.getX() + (i == 1 || i == 2 ? 1.0F : 0.0F));
            target.setY(i, offset.getY() + 1.0F);
            target.setZ(i, offset.getZ() + (i >= 2 ? 1.0F : 0.0F));
        }
        writeQuad(buffers.get(material), material, quad);
    }

    private void writeQuad(ChunkMeshBufferBuilder builder, Material material, ModelQuad quad) {
        for (int i = 0; i < 4; i++) {
            vertices[i].x = quad.getX(i);
            vertices[i].y = quad.getY(i);
            vertices[i].z = quad.getZ(i);
            vertices[i].color = 0xFFFFFFFF;
        }
        builder.push(vertices, material);
    }
}
