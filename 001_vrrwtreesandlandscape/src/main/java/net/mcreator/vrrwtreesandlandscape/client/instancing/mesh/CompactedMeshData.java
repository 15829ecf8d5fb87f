/*
 * Declares a single hook through which a mesh object takes over already compacted vertex and index
 * buffers plus their draw state.
 */
package net.mcreator.vrrwtreesandlandscape.client.instancing.mesh;

import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.MeshData;

import org.jetbrains.annotations.Nullable;

public interface CompactedMeshData {
    void vrrw$adoptCompactedBuffers(@Nullable ByteBufferBuilder vertexBuffer, ByteBufferBuilder.Result result,
            ByteBufferBuilder indexBuffer, MeshData.DrawState drawState);
}
